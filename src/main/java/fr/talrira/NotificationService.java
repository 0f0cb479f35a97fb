package fr.talrira;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Preferences;
import fr.talrira.core.Requests;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that downloads points of interest and triggers notifications when the user gets near one of them.
 *
 * Each start reschedules the service about 30 minutes later and fetches the points of interest again.
 */
public class NotificationService
        extends Service {

    /**
     * The notifications to process. May be empty.
     */
    private Notif[] mNotifs = new Notif[0];
    /**
     * Whether the active (GPS) location listener is registered, or {@code null} if no listener is registered.
     */
    private Boolean mGps = null;
    /**
     * Server to request the notifications points of interest from.
     */
    private JSONServer mJSONServer;
    
    @Override
    public void onCreate() {
        super.onCreate();

        App app = App.get();
        boolean testing = (app != null) && app.isTesting();
        try {
            testing = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Preferences.TESTING.key, (app == null) ? testing : app.isTesting());
        } catch (Exception ignored) {}
        mJSONServer = testing ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;
        Events.MAIN.register(this);
        Events.DATA.register(this);
        Events.GEOLOCATION.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent execution = PendingIntent.getService(this, 1, new Intent(this, NotificationService.class), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (PendingIntent.FLAG_IMMUTABLE) : 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis();
        am.cancel(execution);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API19+
            am.setWindow(AlarmManager.RTC, time + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_FIFTEEN_MINUTES, execution);
        } else {
            am.set(AlarmManager.RTC, time + AlarmManager.INTERVAL_HALF_HOUR, execution);
        }
        Events.MAIN.post(FetchNotificationRequestEvent.INSTANCE);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        Events.GEOLOCATION.unregister(this);
        if (mGps != null) {
            if (mGps) {
                Locations.LISTENER.unregisterActive();
            } else {
                Locations.LISTENER.unregister();
            }
        }

        super.onDestroy();
    }

    public void onEventBackgroundThread(FetchNotificationRequestEvent event) {
        final long time = System.currentTimeMillis();
        NetworkRequests.NOT_CACHED.postJSON(mJSONServer.getUrl(), null, null, null, null, new JSONParser<List<Notif>>() {
            @Override
            public List<Notif> parse(JSONObject json, int responseCode) {
                JSONArray notifications = json.optJSONArray("notifications");
                int length = notifications.length();
                if (length == 0) {
                    return Collections.emptyList();
                }
                List<Notif> ret = new ArrayList<Notif>(length);
                JSONObject notif;
                for (int i = 0; i < length; ++i) {
                    notif = notifications.optJSONObject(i);
                    if (notif == null) {
                        continue;
                    }
                    // Get the data
                    String id = notif.optString("id", null);
                    String name = notif.optString("name", null);
                    float latitude = (float) notif.optDouble("lat", Float.NaN);
                    float longitude = (float) notif.optDouble("lng", Float.NaN);
                    String startDate = notif.optString("start_date", null);
                    String endDate = notif.optString("end_date", null);
                    int triggerRadius = notif.optInt("radius_trigger", -1);
                    int forgetRadius = notif.optInt("radius_forget", -1);
                    String app = notif.optString("zone", null);
                    // Filter the data
                    if ((id == null) || (id.length() <= 0) || (name == null) || (name.length() <= 0) || (triggerRadius <= -1) || (forgetRadius <= -1)) {
                        continue;
                    }
                    long start = Dates.longValue(startDate);
                    long end = Dates.longValue(endDate);
                    if (((start <= time) || Dates.isSameDay(time, start)) && ((end >= time) || Dates.isSameDay(time, end))) {
                        ret.add(new Notif(fullId(NotificationService.this, id, app), name, latitude, longitude, triggerRadius, forgetRadius));
                    }
                }
                return ret;
            }
        }, new Requests.EventCreator<List<Notif>>() {
            @Override
            public Events.Event success(int requestId, List<Notif> data) {
                return new NotificationsEvent(time, data);
            }

            @Override
            public Events.Event failure(int requestId) {
                return FailureEvent.INSTANCE;
            }
        }, 0, false);
    }

    /**
     * Generates the full id from the provided informations.
     * @param context Context of the task.
     * @param id the id of the place, can be prefixed with the source and slash.
     * @param app Optional source app of the place or {@code null}.
     * @return The full id.
     */
    static String fullId(Context context, String id, String app) {
        int split = id.indexOf(':');
        if (split != -1) {
            int slash = id.indexOf('/');
            if (slash > split) {
                if (id.length() - 1 == slash) {
                    return id + "home";
                }
                return id;
            }
            if (slash == -1) {
                return id.substring(0, split) + ":/home";
            }
        }
        if (id.length() == 0) {
            return getDefaultSource(context) + ":/home";
        }
        if (id.charAt(0) != '/') {
            return (app == null) ? ((id.length() == 0) ? (getDefaultSource(context) + ":/home") : (getDefaultSource(context) + ":/" + id)) : (app + ":/" + id);
        }
        return (app == null) ? ((id.length() == 1) ? (getDefaultSource(context) + ":/home") : (getDefaultSource(context) + ":" + id)) : ((id.length() == 1) ? (app + ":/home") : (app + ":" + id));
    }

    /**
     * Triggers a notification for the provided point of interest.
     * @param notif The point of interest to trigger notification for.
     */
    @SuppressWarnings("deprecation")
    private void trigger(final Notif notif) {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setStyle(new NotificationCompat.InboxStyle().setSummaryText(notif.name));
        builder.setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())));

        builder.setContentText(notif.name);
        builder.setSmallIcon(R.drawable.ic_notification_deals);
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setColor(0xFFE79C18);

        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra("NOTIFICATION", true);
        mainActivity.setData(Uri.parse(notif.fullId));
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 1, mainActivity, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT));

        nmc.notify(notif.fullId, 2, builder.build());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("NOTIFICATION_" + notif.fullId.replaceAll("/", "_"), System.currentTimeMillis()).apply();
    }

    /**
     * Cancels a notification that has not been trigger before the user moves to far away.
     * @param notif The point of interest to remove notification for.
     */
    private void dismiss(final Notif notif) {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        nmc.cancel(notif.fullId, 2);
    }

    /**
     * Returns the default source id to use if none is provided.
     * @param context Context of the task.
     * @return The default source id.
     */
    private static String getDefaultSource(Context context) {
        return context.getString(R.string.app);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onEventMainThread(NotificationsEvent event) {
        List<Notif> notifications = event.notifications;
        if (notifications.size() == 0) {
            mNotifs = new Notif[0];
            stopSelf();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Location location = Locations.LISTENER.getLocation(event.time, 1000 * 60 * 15);
        List<Notif> watched = new ArrayList<Notif>(notifications.size());
        float[] results = new float[1];
        String key;
        long time;
        Boolean gps = null;
        for (Notif notif : notifications) {
            if (Float.isNaN(notif.latitude) || Float.isNaN(notif.longitude)) {
                trigger(notif); // always trigger if the point has no coordinates
                continue;
            }
            if (location == null) {
                continue;
            }
            key = "NOTIFICATION_" + notif.fullId.replaceAll("/", "_");
            time = preferences.getLong(key, 0);
            if ((event.time - time) > (1000 * 60 * 60 * 6)) {
                if (time != 0) {
                    preferences.edit().remove(key).apply();
                }
            } else {
                continue;
            }
            Location.distanceBetween(notif.latitude, notif.longitude, location.getLatitude(), location.getLongitude(), results);
            if (results[0] < notif.triggerRadius) {
                trigger(notif);
            }
            if (results[0] > notif.forgetRadius) {
                dismiss(notif);
            }
            watched.add(notif);
            if (gps == null) {
                gps = false;
            }
            if (!gps && (results[0] < 1000)) {
                gps = true;
            }
        }
        mNotifs = watched.toArray(new Notif[watched.size()]);
        if (mGps != null) {
            if (gps == null) {
                if (mGps) {
                    Locations.LISTENER.unregisterActive();
                } else {
                    Locations.LISTENER.unregister();
                }
            } else if (mGps != gps) {
                if (gps) {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                } else {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        } else if (gps != null) {
            if (gps) {
                Locations.LISTENER.registerActive();
            } else {
                Locations.LISTENER.register();
            }
        }
        mGps = gps;
        if (gps == null) {
            stopSelf();
        }
    }

    public void onEventMainThread(Locations.Event event) {
        Location location = event.location;
        float[] results = new float[1];
        Boolean gps = null;
        for (Notif notif : mNotifs) {
            Location.distanceBetween(notif.latitude, notif.longitude, location.getLatitude(), location.getLongitude(), results);
            if (results[0] < notif.triggerRadius) {
                trigger(notif);
            }
            if (results[0] > notif.forgetRadius) {
                dismiss(notif);
            }
            if (gps == null) {
                gps = false;
            }
            if (!gps && (results[0] < 1000)) {
                gps = true;
            }
        }
        if (mGps != null) {
            if (gps == null) {
                if (mGps) {
                    Locations.LISTENER.unregisterActive();
                } else {
                    Locations.LISTENER.unregister();
                }
            } else if (mGps != gps) {
                if (gps) {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                } else {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        } else if (gps != null) {
            if (gps) {
                Locations.LISTENER.registerActive();
            } else {
                Locations.LISTENER.register();
            }
        }
        mGps = gps;
        if (gps == null) {
            stopSelf();
        }
    }

    public void onEventMainThread(FailureEvent event) {
        stopSelf();
    }

    /**
     * POJO describing a notification to trigger.
     * This is not an event !
     */
    private static class Notif {

        /**
         * The full id of the notification.
         * @see NotificationService#fullId(Context, String, String)
         */
        public final String fullId;
        /**
         * The name of the point of interest.
         */
        public final String name;
        /**
         * The latitude of the point of interest.
         */
        public final float latitude;
        /**
         * The longitude of the point of interest.
         */
        public final float longitude;
        /**
         * The trigger radius of the point of interest.
         */
        public final int triggerRadius;
        /**
         * The forget radius of the point of interest.
         */
        public final int forgetRadius;

        /**
         * Constructor.
         * @param fullId See {@link #fullId}.
         * @param name See {@link #name}.
         * @param latitude See {@link #latitude}.
         * @param longitude See {@link #longitude}.
         * @param triggerRadius See {@link #triggerRadius}.
         * @param forgetRadius See {@link #forgetRadius}.
         */
        public Notif(String fullId, String name, float latitude, float longitude, int triggerRadius, int forgetRadius) {
            this.fullId = fullId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.triggerRadius = triggerRadius;
            this.forgetRadius = forgetRadius;
        }
    }

    /**
     * Event carrying the downloaded notifications.
     */
    private class NotificationsEvent
            implements Events.Event {

        /**
         * See {@link Notif}.
         */
        public final List<Notif> notifications;
        /**
         * Current time of the request.
         */
        public final long time;

        /**
         * Constructor.
         * @param time Current time of the request.
         * @param notifications See {@link #notifications}.
         */
        public NotificationsEvent(long time, List<Notif> notifications) {
            this.notifications = notifications;
            this.time = time;
        }
    }

    /**
     * Event to notify to fetch the notifications from the server.
     */
    private static enum FetchNotificationRequestEvent
            implements Events.Event {
        INSTANCE
    }

    /**
     * Event to notify that the request to download notification point of interest failed.
     */
    private static enum FailureEvent
            implements Events.Event {
        INSTANCE
    }

    /**
     * Servers definitions.
     */
    private static enum JSONServer {
        PRODUCTION_SERVER("notifications.prod.example", 80, "/notifications.php"),
        PRE_PRODUCTION_SERVER("notifications.preprod.example", 80, "/notifications.php");

        /**
         * Server hostname or ip address.
         */
        private final String server;
        /**
         * Optional server port, set to 80 for default ({@code :80} won't be in the url).
         */
        private final int port;
        /**
         * Server action path, starting with a slash (/).
         */
        private final String path;
        /**
         * Device selector for the GET request.
         */
        private final String device;
        /**
         * Source app of the points of interest.
         */
        private final String app;

        /**
         * Constructor.
         */
        private JSONServer(String server, int port, String path) {
            this.server = server;
            this.port = port;
            this.path = path;
            App app = App.get();
            this.device = app.getDeviceSelector();
            this.app = app.getSource();

        }

        /**
         * Generates the url to request.
         * @return The url to request.
         */
        public String getUrl() {

            StringBuilder url = new StringBuilder(128);
            url.append("http://");
            url.append(server);
            if (port != 80) {
                url.append(':');
                url.append(port);
            }
            url.append(path);
            url.append("?app=");
            url.append(app);
            url.append("&lang=");
            url.append(Locales.toCode());
            url.append("&device=");
            url.append(device);
            url.append("&version=82");
            return url.toString();
        }
    }
}
