package fr.talrira.ui.views.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;

/** The images of the markers on the maps: pins, and pictures loaded from the web. */
public final class MapView {
    private MapView() {
    }

    private static float density() {
        return App.get().getResources().getDisplayMetrics().density;
    }

    /** A pin: a disc on a point, with an optional label in the disc and an optional check mark. */
    public enum Pin {
        START(0xFF2E7D32), FINISH(0xFFC62828), DEFAULT(0), MARKER(0);

        private final int mColor;

        Pin(int color) {
            mColor = color;
        }

        public Bitmap createBitmap(String source, int color, String label, boolean pressed) {
            return createBitmap(source, color, label, pressed, false);
        }

        /**
         * The pin takes the given colour, else its own, else the source's main colour. A pressed
         * pin is white, with its colour as the border and the label.
         */
        public Bitmap createBitmap(String source, int color, String label, boolean pressed, boolean check) {
            final float density = density();
            final int fill = color != 0 ? color : mColor != 0 ? mColor : App.Colors.MAIN.getColor(source);
            final float radius = 16 * density;
            final Bitmap bitmap = Bitmap.createBitmap(Math.round(2 * radius), Math.round(44 * density), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            final Path pin = new Path();
            pin.addCircle(radius, radius, radius - density, Path.Direction.CW);
            pin.moveTo(radius * .35f, radius * 1.5f);
            pin.lineTo(radius, bitmap.getHeight());
            pin.lineTo(radius * 1.65f, radius * 1.5f);
            pin.close();

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(pressed ? Color.WHITE : fill);
            canvas.drawPath(pin, paint);
            paint.setColor(pressed ? fill : Color.WHITE);
            if (pressed) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                canvas.drawPath(pin, paint);
            }
            paint.setStyle(Paint.Style.FILL);

            if (label != null) {
                paint.setTextSize(14 * density);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
            }

            if (check) {
                // A green disc with a white tick, at the disc's top right corner.
                paint.setColor(0xFF2E7D32);
                canvas.drawCircle(radius * 1.6f, radius * .4f, radius * .4f, paint);
                final Path tick = new Path();
                tick.moveTo(radius * 1.4f, radius * .4f);
                tick.lineTo(radius * 1.55f, radius * .55f);
                tick.lineTo(radius * 1.8f, radius * .25f);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                canvas.drawPath(tick, paint);
            }
            return bitmap;
        }
    }

    /** Markers whose image is a picture from the web. */
    public enum Helper {
        INSTANCE;

        /** Posted on Events.MAPVIEW with the marker's new image. */
        public static final class DynamicMarkerReadyEvent implements Events.Event {
            public final Marker marker;
            public final Bitmap bitmapDescriptor;
            public final boolean selected;

            public DynamicMarkerReadyEvent(Marker marker, Bitmap bitmap, boolean selected) {
                this.marker = marker;
                this.bitmapDescriptor = bitmap;
                this.selected = selected;
            }
        }

        /** The colour that argb gives over white, opaque. */
        public int convertArgbWhiteToRgb(int argb) {
            final int alpha = Color.alpha(argb);
            return Color.rgb(overWhite(Color.red(argb), alpha), overWhite(Color.green(argb), alpha), overWhite(Color.blue(argb), alpha));
        }

        private static int overWhite(int channel, int alpha) {
            return (channel * alpha + 255 * (255 - alpha)) / 255;
        }

        /**
         * Loads the picture at the url and posts it, framed, for the marker. The marker's snippet
         * tells how: "selected" frames it in the source's main colour, "#colour:" in that colour,
         * and without either the frame is white. Nothing is posted when the picture cannot be had.
         */
        public void onDynamicMarkerRequested(final Marker marker, String url) {
            final String snippet = marker.getSnippet() == null ? "" : marker.getSnippet();
            final boolean selected = snippet.endsWith("selected");
            final int colon = snippet.indexOf(':');
            final int frame = selected ? App.Colors.MAIN.getColor(App.get().getSource())
                    : snippet.startsWith("#") && colon > 0 ? Integer.parseInt(snippet.substring(1, colon)) : Color.WHITE;
            final int size = Math.round(48 * density());

            Version.CURRENT.requestWebBitmap(url, size, size, true, Events.MAPVIEW, new Requests.EventCreator<Bitmap>() {
                @Override
                public Events.Event success(int requestId, Bitmap picture) {
                    final int border = Math.round(3 * density());
                    final Bitmap bitmap = Bitmap.createBitmap(size + 2 * border, size + 2 * border, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(frame);
                    canvas.drawBitmap(picture, null, new Rect(border, border, border + size, border + size), null);
                    // Maps change their markers on the main thread only.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Events.MAPVIEW.post(new DynamicMarkerReadyEvent(marker, bitmap, selected));
                        }
                    });
                    return Requests.BitmapEvent.CREATOR.success(requestId, picture);
                }

                @Override
                public Events.Event failure(int requestId) {
                    return Requests.BitmapEvent.CREATOR.failure(requestId);
                }
            });
        }
    }
}
