/*
 * Fills one inflated route layout with the data of a Route.Detailed: a map preview of its tracks,
 * up to three transportation modes, length, a photo pager, a bookmark, a rating breakdown with
 * expression chips, a comment entry and preview, GPX and PDF buttons, a description and a list of
 * points of interest. The constructor inflates the layout once, and the public updateLayout
 * refills that same child, so each section resets its own visibility, listeners and added child
 * views on every pass. Clicks either open dialog fragments through the host fragment's child
 * fragment manager or start activities with string extras. A private Adapter merges the points of
 * interest of all tracks and adds start and finish entries when any track has coordinates; the map
 * markers and the inline list both read from it.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.FlowLayout;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RatingBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements UpdatableView so that new route data can be pushed into a view that already exists.
 * All content lives in the single child at index 0.
 */
public class RouteView extends ScrollView implements UpdatableView<Route.Detailed>
{
    /**
     * Pattern with one decimal digit for the rating score. Scores above 9.95 skip this pattern and
     * are written as "10" (see the rating block below).
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");

    private int mRequestId = 0;

    /**
     * Builds the scroll container, inflates the route layout and fills it before attaching it. The
     * fragment is kept by the click listeners, which use it to show dialogs.
     */
    public RouteView(final Context context, final Route.Detailed route, final ItemFragment<?> fragment)
    {
        super(context);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Stretches the child to the viewport height when the route content is shorter than the
        // screen.
        setFillViewport(true);
        setSaveEnabled(true);
        // Android saves and restores a view's state only when the view has an id, so
        // setSaveEnabled needs this id to have any effect.
        setId(R.id.route);
        // Inflated with attachToRoot false so that addView below can attach it with MATCH_PARENT
        // parameters. It is filled before it is attached.
        final View view = LayoutInflater.from(context).inflate(R.layout.route, this, false);
        view.scrollTo(0, 0);
        updateLayout(context, route, fragment, view);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateLayout(final Context context, final Route.Detailed route, final ItemFragment<?> fragment)
    {
        // Relies on the constructor having added the inflated layout as the only child, at index
        // 0.
        updateLayout(context, route, fragment, getChildAt(0));
    }

    /**
     * Fills every section of the given layout from the route. It can run more than once on the
     * same view, so each section sets visibility both ways, and the sections that add child views
     * first remove the ones left from the previous pass. Colours come from the route's source, so
     * routes from different sources are themed differently.
     */
    private void updateLayout(final Context context, final Route.Detailed route, final ItemFragment<?> fragment,
                              final View view)
    {
        route.getFullId();
        final String source = route.getSource();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final Resources resources = getResources();
        // mainColor tints the banner, buttons, chips and the POI title. navigationColor is used
        // for section titles and the map button text.
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int navigationColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        view.findViewById(R.id.top_banner).setBackgroundColor(mainColor);
        // A new adapter is built on each update. The map markers and the POI list further down
        // share this one instance.
        final Adapter adapter = new Adapter(route, fragment);

        // Map
        final ViewGroup mapContainer = (ViewGroup)view.findViewById(R.id.route_map_container);
        final ViewGroup mapButton = (ViewGroup)mapContainer.findViewById(R.id.route_map_button);
        // The inline map only serves as a preview. Tapping this button opens the full route map as
        // a dialog.
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final Bundle arguments = new Bundle();
                // The route is passed to the dialog through its arguments bundle rather than a
                // constructor, which is the usual way for fragments that the system may recreate.
                RouteMapFragment.saveToBundle(arguments, route);
                // Uses the host fragment's child fragment manager, so the dialog is tied to the
                // route fragment rather than the activity.
                final FragmentManager fm = fragment.getChildFragmentManager();
                final RouteMapFragment dialogFragment = new RouteMapFragment();
                dialogFragment.setArguments(arguments);
                dialogFragment.show(fm, RouteMapFragment.TAG);
            }
        });
        ((TextView)mapButton.getChildAt(0)).setTextColor(navigationColor);
        // The cast depends on the map widget being the first child of the container.
        final MapViewV2 mapView = (MapViewV2)mapContainer.getChildAt(0);
        mapView.setSaveEnabled(true);
        // getDimension returns pixels, already scaled for the screen density.
        final float lineWidth = resources.getDimension(R.dimen.route_line_width);
        mapView.clearShapes();
        for (final Route.Track track : route.getTracks())
        {
            // Adds one polyline per track, drawn in that track's own colour, with a vertex for
            // each coordinate in track order.
            final PolylineOptions shape = new PolylineOptions().color(track.getColor()).width(lineWidth);
            for (final Locations.Coordinates coordinates : track.getCoordinates())
                shape.add(new LatLng(coordinates.latitude, coordinates.longitude));
            mapView.addShape(shape, true);
        }
        mapView.setAdapter(adapter);
        mapView.setCompass(false);
        mapView.setMyLocationEnabled(false);
        mapView.fit(false);
        // Disabled after it is filled; the full map is reached through the button above.
        mapView.setEnabled(false);

        // Title
        ((TextView)view.findViewById(R.id.title)).setText(route.getName());

        // Transportation
        final int[] iconIds = {R.id.transportation_img1, R.id.transportation_img2, R.id.transportation_img3};
        final int[] textIds = {R.id.transportation_text1, R.id.transportation_text2, R.id.transportation_text3};
        final Route.Transportation[] transportations = route.getTransportations();
        for (int index = 0; index < 3; ++index)
        {
            final RequestFixedWidthImageView iconView =
                    (RequestFixedWidthImageView)view.findViewById(iconIds[index]);
            final View textView = view.findViewById(textIds[index]);
            // An empty slot hides both its icon and its text, so the remaining slots close up.
            if (transportations.length <= index)
            {
                iconView.setVisibility(GONE);
                textView.setVisibility(GONE);
            }
            else
            {
                final Route.Transportation transportation = transportations[index];
                iconView.setBitmapAsync(transportation.getImageUrl(), false);
                iconView.setVisibility(VISIBLE);
                ((TextView)textView.findViewById(R.id.duration)).setText(
                        Times.formatDuration(transportation.getDuration()));
                final TextView difficultyText = (TextView)textView.findViewById(R.id.difficulty);
                // Maps each difficulty level to a localised label.
                switch (transportation.getDifficulty())
                {
                    case VERY_EASY:
                        difficultyText.setText(R.string.very_easy);
                        break;
                    case EASY:
                        difficultyText.setText(R.string.easy);
                        break;
                    case MEDIUM:
                        difficultyText.setText(R.string.medium);
                        break;
                    case HARD:
                        difficultyText.setText(R.string.hard);
                        break;
                    case VERY_HARD:
                        difficultyText.setText(R.string.very_hard);
                        break;
                    // Any other difficulty value leaves the label blank while the slot stays
                    // visible.
                    default:
                        difficultyText.setText("");
                        break;
                }
                textView.setVisibility(VISIBLE);
            }
        }

        // Length
        final TextView lengthView = (TextView)view.findViewById(R.id.length);
        // The visibility switch applies to the parent, so the label and its surrounding indicator
        // show or hide together.
        final View lengthIndicator = (View)lengthView.getParent();
        final float length = route.getLength();
        // A length of zero or less counts as unknown.
        if (length > 0.0f)
        {
            lengthIndicator.setVisibility(VISIBLE);
            lengthView.setText(Locations.formatDistance(length));
        }
        else
        {
            // INVISIBLE, not GONE, so the indicator keeps its space and the header layout does not
            // shift.
            lengthIndicator.setVisibility(INVISIBLE);
            lengthView.setText("");
        }

        // Photos
        final ViewPager pager = (ViewPager)view.findViewById(R.id.photo_pager);
        final Sheet.Picture[] pictures = route.getPictures();
        final String[] pictureUrls = new String[pictures.length];
        final String[] pictureAuthors = new String[pictures.length];
        final String[] pictureCopyrights = new String[pictures.length];
        for (int index = 0; index < pictures.length; ++index)
        {
            final Sheet.Picture picture = pictures[index];
            pictureUrls[index] = picture.getUrl();
            pictureAuthors[index] = picture.getAuthor();
            pictureCopyrights[index] = picture.getCopyright();
        }
        pager.setAdapter(new SheetView.PictureAdapter(pictureUrls));
        // With no pictures, the pager's container is hidden, and the click handler below goes
        // straight to the submit screen.
        if (pictures.length > 0)
        {
            ((View)pager.getParent()).setVisibility(VISIBLE);
            pager.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // A current page equal to the number of pictures, one past the last picture
                    // index, opens the picture submission screen instead of the gallery.
                    if (((ViewPager)view).getCurrentItem() == pictureUrls.length)
                    {
                        // Submitting needs a connection. When offline, only a short toast is
                        // shown.
                        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected())
                        {
                            final Intent intent = new Intent(context, SubmitPictureActivity.class);
                            intent.putExtra("FULLID", route.getFullId());
                            intent.putExtra("REFERENCE", route.getName());
                            context.startActivity(intent);
                        }
                        else
                            Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The view-photos event is posted before the gallery starts. It is posted
                        // only on this branch, not when submitting.
                        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.VIEW_PHOTOS);
                        final Intent intent = new Intent(context, PicturesActivity.class);
                        // The gallery receives the three parallel arrays plus the route id and
                        // name. Index i of each array describes the same picture.
                        intent.putExtra("URLS", pictureUrls);
                        intent.putExtra("NAMES", pictureAuthors);
                        intent.putExtra("COPYRIGHTS", pictureCopyrights);
                        intent.putExtra("FULLID", route.getFullId());
                        intent.putExtra("REFERENCE", route.getName());
                        context.startActivity(intent);
                    }
                }
            });
        }
        else
        {
            ((View)pager.getParent()).setVisibility(GONE);
            // Same submission path as the one-past-the-end page above, for a route without
            // pictures.
            pager.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected())
                    {
                        final Intent intent = new Intent(context, SubmitPictureActivity.class);
                        intent.putExtra("FULLID", route.getFullId());
                        intent.putExtra("REFERENCE", route.getName());
                        context.startActivity(intent);
                    }
                    else
                        Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                }
            });
        }
        ((ViewPagerIndicator)view.findViewById(R.id.photo_pager_indicator)).attach(pager);

        // Bookmark
        ((BookmarkImageView)view.findViewById(R.id.bookmark)).setItem(route.simplify());

        // Rating
        final ImageView ratingImageView = (ImageView)view.findViewById(R.id.rating);
        final TextView ratingTextView = (TextView)view.findViewById(R.id.rating_count);
        // The lookups are null-checked, so layouts without this block still work. When the block
        // exists, it is always hidden.
        final View ratingView = ratingImageView == null ? null : (View)ratingImageView.getParent();
        if (ratingView != null)
            ratingView.setVisibility(View.GONE);

        // Fairguest
        final View fairguestView = view.findViewById(R.id.fairguest);
        // The inner if has no braces, so the else further down pairs with the validity check. The
        // section is hidden only when it exists and the rating is not valid. When the view is
        // absent, nothing happens.
        if (fairguestView != null)
            if (route.isFairguestRatingValid())
            {
                fairguestView.setVisibility(View.VISIBLE);

                final TextView fairguestRatingTextView =
                        (TextView)fairguestView.findViewById(R.id.fairguest_rating);
                if (fairguestRatingTextView != null)
                {
                    final float fairguestRating = route.getFairguestRating();
                    // DecimalFormat("0.0") would turn 9.96 into "10.0". Scores above 9.95 are
                    // written as "10" instead, while 7.34 gives "7.3".
                    if (fairguestRating > 9.95f)
                        fairguestRatingTextView.setText("10");
                    else
                        fairguestRatingTextView.setText(FAIRGUEST_RATING_FORMAT.format(fairguestRating));
                    // Five colour bands: below 4, 4 to under 7, 7 to under 8, 8 to under 9, and 9
                    // or more. For example, 8.5 gets fairguest_4.
                    if (fairguestRating < 4.0f)
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_1));
                    else if(fairguestRating < 7.0f)
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_2));
                    else if(fairguestRating < 8.0f)
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_3));
                    else if(fairguestRating < 9.0f)
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_4));
                    else
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_5));
                }

                final TextView fairguestRatingCountTextView =
                        (TextView)fairguestView.findViewById(R.id.fairguest_rating_count);
                if (fairguestRatingCountTextView != null)
                {
                    // The plural form is chosen from the review count, and the same count fills
                    // the placeholder. For example, 1 gives the singular string and 12 the plural.
                    final int fairguestRatingCount = route.getFairguestRatingReviewCount();
                    fairguestRatingCountTextView.setText(resources.getQuantityString(
                            R.plurals.number_of_ratings, fairguestRatingCount, fairguestRatingCount));
                }

                final TextView fairguestAppreciationProportion = (TextView) fairguestView.findViewById(R.id.fairguest_appreciation_proportion);

                if( fairguestAppreciationProportion != null )
                {
                    // Index 0 holds the top score (it feeds count_rating_5), so the first three
                    // entries are the three highest bands. For counts [5,3,2,1,1], 100×10/12 =
                    // 83.3 rounds to "83% " plus the label. When all five counts are zero, the
                    // float division is NaN and Math.round gives 0.
                    final int[] fairguestRatings = route.getFairguestRatings();
                    fairguestAppreciationProportion.setText( Math.round( (100f * (fairguestRatings[0] + fairguestRatings[1] + fairguestRatings[2] ) / (
                            fairguestRatings[0] + fairguestRatings[1] + fairguestRatings[2] + fairguestRatings[3] + fairguestRatings[4] )) ) + "% " + resources.getString(R.string.fairguest_appreciation_proportion ) );
                }

                // Same array fetched again. Entries 0 to 4 go to count_rating_5 down to
                // count_rating_1.
                final int[] fairguestRatings = route.getFairguestRatings();
                final TextView fairguestRatingCountTextView5 =
                        (TextView)fairguestView.findViewById(R.id.count_rating_5);
                if (fairguestRatingCountTextView5 != null)
                    fairguestRatingCountTextView5.setText(String.valueOf(fairguestRatings[0]));
                final TextView fairguestRatingCountTextView4 =
                        (TextView)fairguestView.findViewById(R.id.count_rating_4);
                if (fairguestRatingCountTextView4 != null)
                    fairguestRatingCountTextView4.setText(String.valueOf(fairguestRatings[1]));
                final TextView fairguestRatingCountTextView3 =
                        (TextView)fairguestView.findViewById(R.id.count_rating_3);
                if (fairguestRatingCountTextView3 != null)
                    fairguestRatingCountTextView3.setText(String.valueOf(fairguestRatings[2]));
                final TextView fairguestRatingCountTextView2 =
                        (TextView)fairguestView.findViewById(R.id.count_rating_2);
                if (fairguestRatingCountTextView2 != null)
                    fairguestRatingCountTextView2.setText(String.valueOf(fairguestRatings[3]));
                final TextView fairguestRatingCountTextView1 =
                        (TextView)fairguestView.findViewById(R.id.count_rating_1);
                if (fairguestRatingCountTextView1 != null)
                    fairguestRatingCountTextView1.setText(String.valueOf(fairguestRatings[4]));
                // Total of the five bands, used as the denominator for the bar fractions. A zero
                // total becomes 1, so every bar gets 0/1 = 0 instead of dividing by zero.
                int ratingCount = 0;
                for (int index = 0; index < 5; ++index)
                    ratingCount += fairguestRatings[index];
                if (ratingCount == 0)
                    ratingCount += 1;
                final RatingBar fairguestRatingBar5 =
                        (RatingBar)fairguestView.findViewById(R.id.bar_rating_5);
                // Each bar takes its colour from the matching count text, as styled in the layout,
                // and its fraction from that band's share. For counts [5,3,2,1,1], bar 5 gets 5/12
                // ≈ 0.42. A bar is set only when both views exist.
                if (fairguestRatingBar5 != null && fairguestRatingCountTextView5 != null)
                    fairguestRatingBar5.setValue(fairguestRatingCountTextView5.getCurrentTextColor(),
                            (float)fairguestRatings[0] / ratingCount);
                final RatingBar fairguestRatingBar4 =
                        (RatingBar)fairguestView.findViewById(R.id.bar_rating_4);
                if (fairguestRatingBar4 != null && fairguestRatingCountTextView4 != null)
                    fairguestRatingBar4.setValue(fairguestRatingCountTextView4.getCurrentTextColor(),
                            (float)fairguestRatings[1] / ratingCount);
                final RatingBar fairguestRatingBar3 =
                        (RatingBar)fairguestView.findViewById(R.id.bar_rating_3);
                if (fairguestRatingBar3 != null && fairguestRatingCountTextView3 != null)
                    fairguestRatingBar3.setValue(fairguestRatingCountTextView3.getCurrentTextColor(),
                            (float)fairguestRatings[2] / ratingCount);
                final RatingBar fairguestRatingBar2 =
                        (RatingBar)fairguestView.findViewById(R.id.bar_rating_2);
                if (fairguestRatingBar2 != null && fairguestRatingCountTextView2 != null)
                    fairguestRatingBar2.setValue(fairguestRatingCountTextView2.getCurrentTextColor(),
                            (float)fairguestRatings[3] / ratingCount);
                final RatingBar fairguestRatingBar1 =
                        (RatingBar)fairguestView.findViewById(R.id.bar_rating_1);
                if (fairguestRatingBar1 != null && fairguestRatingCountTextView1 != null)
                    fairguestRatingBar1.setValue(fairguestRatingCountTextView1.getCurrentTextColor(),
                            (float)fairguestRatings[4] / ratingCount);

                final FlowLayout expressionsLayout = (FlowLayout)fairguestView.findViewById(R.id.expressions);

                if( expressionsLayout != null)
                {
                    // Clears the chips from any earlier update before they are rebuilt or hidden.
                    expressionsLayout.removeAllViews();

                    final TextView expressionsLabel = (TextView)fairguestView.findViewById(R.id.expressions_label);
                    final LinkedHashMap<String, Integer> expressions = route.getFairguestExpressions();
                    // A null or empty map hides both the chip layout and its label, if the label
                    // is present.
                    if (expressions == null || expressions.size() == 0)
                    {
                        expressionsLayout.setVisibility(View.GONE);
                        if (expressionsLabel != null)
                            expressionsLabel.setVisibility(View.GONE);

                    }
                    else
                    {
                        // The same pixel margin is applied on all four sides of every chip.
                        final int margin = resources.getDimensionPixelSize(R.dimen.margin_6);

                        // LinkedHashMap iteration keeps the order in which the route supplied the
                        // expressions. Each chip reads as key and count, for example "Calm (4)".
                        for (Map.Entry<String, Integer> expression : expressions.entrySet())
                        {
                            final TextView expressionView = (TextView)inflater.inflate(
                                    R.layout.fairguest_expression, expressionsLayout, false);
                            expressionView.setText(expression.getKey() + " (" + expression.getValue() + ")");
                            // SRC_ATOP tints the chip background with the main colour while
                            // keeping the drawable's shape.
                            expressionView.getBackground().setColorFilter(new PorterDuffColorFilter(
                                    mainColor, PorterDuff.Mode.SRC_ATOP));

                            final ViewGroup.MarginLayoutParams layoutParams =
                                    new ViewGroup.MarginLayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.rightMargin = margin;
                            layoutParams.leftMargin = margin;
                            layoutParams.bottomMargin = margin;
                            layoutParams.topMargin = margin;
                            expressionsLayout.addView(expressionView, layoutParams);
                        }
                        expressionsLayout.setVisibility(View.VISIBLE);
                        if (expressionsLabel != null)
                            expressionsLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
                fairguestView.setVisibility(View.GONE);

        // User ratings (detailed)
        final boolean areCommentsDisabled = App.Options.COMMENTS_DISABLED.get();
        final View newCommentDetailed = view.findViewById(R.id.new_comment_rating);
        final View newCommentDetailedTitle = view.findViewById(R.id.new_comment_rating_text);
        if (areCommentsDisabled)
        {
            // When comments are disabled, the entry row and its title are both hidden.
            newCommentDetailed.setVisibility(View.GONE);
            newCommentDetailedTitle.setVisibility(View.GONE);
        }
        else
        {
            newCommentDetailed.setVisibility(View.VISIBLE);
            final View newCommentRating1 = newCommentDetailed.findViewById(R.id.new_comment_rating_1);
            final View newCommentRating2 = newCommentDetailed.findViewById(R.id.new_comment_rating_2);
            final View newCommentRating3 = newCommentDetailed.findViewById(R.id.new_comment_rating_3);
            final View newCommentRating4 = newCommentDetailed.findViewById(R.id.new_comment_rating_4);
            final View newCommentRating5 = newCommentDetailed.findViewById(R.id.new_comment_rating_5);
            final View.OnClickListener ratingClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // The score comes from which of the five views was tapped, compared by
                    // identity. Any other view falls through to 5.
                    final int rating = view == newCommentRating1 ? 1 : (view == newCommentRating2 ? 2 : (
                            view == newCommentRating3 ? 3 : (view == newCommentRating4 ? 4 : 5)));
                    final Bundle arguments = new Bundle();
                    arguments.putString("FULLID", route.getFullId());
                    arguments.putString("REFERENCE", route.getName());
                    // The tapped score is passed to the new-comment dialog along with the route id
                    // and name.
                    arguments.putInt("SCORE", rating);
                    final FragmentManager fm = fragment.getChildFragmentManager();
                    final NewCommentFragment dialogFragment = new NewCommentFragment();
                    dialogFragment.setArguments(arguments);
                    dialogFragment.show(fm, "NEW_COMMENT_DIALOG");
                }
            };
            newCommentRating1.setOnClickListener(ratingClickListener);
            newCommentRating2.setOnClickListener(ratingClickListener);
            newCommentRating3.setOnClickListener(ratingClickListener);
            newCommentRating4.setOnClickListener(ratingClickListener);
            newCommentRating5.setOnClickListener(ratingClickListener);
        }

        // Comments list
        final ViewGroup commentsParent = (ViewGroup)view.findViewById(R.id.route_comments);
        // Comment views are inserted just before the last child. Removing at index count−2 until
        // two children remain strips the previous comments while keeping the first and last fixed
        // children.
        while (commentsParent.getChildCount() > 2)
            commentsParent.removeViewAt(commentsParent.getChildCount() - 2);
        final Item.Comment[] comments = route.getComments();
        // The list is hidden when there are no comments or when comments are disabled. The option
        // takes precedence even when comments exist.
        if (comments.length == 0 || areCommentsDisabled)
            commentsParent.setVisibility(View.GONE);
        else
        {
            commentsParent.setVisibility(View.VISIBLE);
            final TextView commentsTitle = (TextView)commentsParent.findViewById(R.id.route_comments_title);
            commentsTitle.setTextColor(navigationColor);
            final View addButton = commentsParent.findViewById(R.id.route_comments_add);
            if (addButton != null)
                addButton.getBackground().setColorFilter(new PorterDuffColorFilter(
                        mainColor, PorterDuff.Mode.SRC_ATOP));
            final TextView allButton = (TextView)commentsParent.findViewById(R.id.route_comments_all);
            if (allButton != null)
                allButton.getBackground().setColorFilter(new PorterDuffColorFilter(
                        mainColor, PorterDuff.Mode.SRC_ATOP));
            // count is incremented before the check, so at most two comments are added. It reaches
            // 3 only when a third comment exists. With five comments, two are shown and count is
            // 3. With two comments, both are shown and count ends at 2.
            int count = 0;
            for (final Item.Comment comment : comments)
            {
                ++ count;
                if (count == 3)
                    break;
                final View commentView = CommentView.createCommentView(route.getName(), comment, inflater,
                        commentsParent, resources, mainColor, navigationColor);
                // Inserted before the last child, which keeps that child at the bottom and lets
                // the cleanup loop above find these views on the next update.
                commentsParent.addView(commentView, commentsParent.getChildCount() - 1);
            }
            if (addButton != null)
                addButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        final Bundle arguments = new Bundle();
                        arguments.putString("FULLID", route.getFullId());
                        arguments.putString("REFERENCE", route.getName());
                        // The add button opens the same dialog as the rating row, with the score
                        // preset to 5.
                        arguments.putInt("SCORE", 5);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final NewCommentFragment dialogFragment = new NewCommentFragment();
                        dialogFragment.setArguments(arguments);
                        dialogFragment.show(fm, "NEW_COMMENT_DIALOG");
                    }
                });
            if (allButton != null)
            {
                // "See all" appears only when a third comment exists.
                allButton.setVisibility(count == 3 ? View.VISIBLE : View.GONE);
                // The number in brackets is the route's rating count, not the length of the
                // comments array.
                allButton.setText(context.getString(R.string.see_all_comments) +
                        " (" + route.getRatingCount() + ")");
                allButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.READ_COMMENTS);

                        final Bundle arguments = new Bundle();
                        // The dialog receives the full comments array captured from this update,
                        // not only the two shown here.
                        AllCommentsFragment.saveToBundle(arguments, route.getName(), route.getSource(), comments);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final AllCommentsFragment dialogFragment = new AllCommentsFragment();
                        dialogFragment.setArguments(arguments);
                        dialogFragment.show(fm, "ALL_COMMENTS_DIALOG");
                    }
                });
            }
        }

        // GPX
        final View gpxView = view.findViewById(R.id.download_gpx);
        // Tinted before the visibility check, so the background colour is also set when the button
        // is hidden.
        gpxView.getBackground().setColorFilter(new PorterDuffColorFilter(
                mainColor, PorterDuff.Mode.SRC_ATOP));

        final String[] gpxUrls = route.getGpxUrls();
        // A null or empty URL array hides the button.
        if (gpxUrls == null || gpxUrls.length == 0)
            gpxView.setVisibility(View.GONE);
        else
        {
            gpxView.setVisibility(View.VISIBLE);
            gpxView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    try
                    {
                        // Only the first URL is opened, handed to any app that handles ACTION_VIEW
                        // for it.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gpxUrls[0]));
                        // The viewer opens as a separate task and document and is left out of the
                        // back history.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(intent);
                    }
                    catch (final Exception exception)
                    {
                        Toast.makeText(context, gpxUrls[0], Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // PDF
        final View pdfView = view.findViewById(R.id.download_pdf);
        // Same pattern as the GPX button: tinted first, hidden when there are no URLs, and only
        // the first URL opened.
        pdfView.getBackground().setColorFilter(new PorterDuffColorFilter(
                mainColor, PorterDuff.Mode.SRC_ATOP));

        final String[] pdfUrls = route.getPdfUrls();
        if (pdfUrls == null || pdfUrls.length == 0)
            pdfView.setVisibility(View.GONE);
        else
        {
            pdfView.setVisibility(View.VISIBLE);
            pdfView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    try
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrls[0]));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(intent);
                    }
                    catch (final Exception exception)
                    {
                        Toast.makeText(context, pdfUrls[0], Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // Description/catchphrase
        final View descriptionView = view.findViewById(R.id.route_description);
        final String description = route.getLongDescription(), catchphrase = route.getCatchphrase();
        // The whole block is hidden only when both the description and the catchphrase are null or
        // empty. Otherwise, each part is shown or hidden on its own.
        if ((description == null || description.length() == 0) &&
                (catchphrase == null || catchphrase.length() == 0))
            descriptionView.setVisibility(View.GONE);
        else
        {
            descriptionView.setVisibility(View.VISIBLE);
            final TextView descriptionTitle = (TextView)descriptionView.findViewById(R.id.route_description_title);
            final TextView descriptionText = (TextView)descriptionView.findViewById(R.id.route_description_text);
            // The title and text are hidden together, so a route with only a catchphrase shows no
            // empty description title.
            if (description == null || description.length() == 0)
            {
                descriptionTitle.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
            }
            else
            {
                descriptionTitle.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
                descriptionTitle.setTextColor(navigationColor);
                descriptionText.setText(description);
            }
            final TextView descriptionCatchphrase = (TextView)descriptionView.findViewById(R.id.route_catchphrase);
            if (catchphrase == null || catchphrase.length() == 0)
                descriptionCatchphrase.setVisibility(View.GONE);
            else
            {
                descriptionCatchphrase.setVisibility(View.VISIBLE);
                descriptionCatchphrase.setText(catchphrase);
            }
        }

        // POI list
        final ViewGroup poisList = (ViewGroup)view.findViewById(R.id.route_list_pois);
        // Cleared first because repeated updates reuse this container.
        poisList.removeAllViews();
        final TextView poisTitle = (TextView)view.findViewById(R.id.route_pois_title);
        poisTitle.setTextColor(mainColor);
        // Row height of 84 dp converted to pixels. At density 2.0 this gives 168 px.
        final int itemHeight = Math.round(84.0f * resources.getDisplayMetrics().density);
        final int count = adapter.getCount();
        // The count includes the start and finish entries when the route has coordinates, so the
        // list shows once there is at least one real point. Without coordinates, it needs three
        // points.
        poisTitle.setVisibility(count > 2 ? VISIBLE : GONE);
        poisList.setVisibility(count > 2 ? VISIBLE : GONE);
        for (int index = 0; index < count; ++index)
        {
            final Route.PointOfInterest poi = adapter.getItem(index);
            // Rows come from the adapter with a null convertView, so each one is freshly inflated.
            final View poiView = adapter.getView(index, null, poisList);
            // Alpha is reset to fully opaque and a stateful background is applied to each inline
            // row.
            poiView.setAlpha(1.0f);
            poiView.setBackgroundResource(R.drawable.stateful);
            poisList.addView(poiView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight));
            // Replaces the click listener that getPagerView set on the same view. Inline rows use
            // this one, with the emptiness check and the child fragment manager.
            poiView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Only points of interest with items open a dialog
                    if(poi.getItems().length > 0)
                    {
                        final Bundle arguments = new Bundle();
                        // The point is identified by its id. The final argument is false, as in
                        // the adapter's own listener.
                        PointOfInterestFragment.saveToBundle(arguments, route, poi.getId(), false);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final PointOfInterestFragment dialogFragment = new PointOfInterestFragment();
                        dialogFragment.setArguments(arguments);
                        dialogFragment.show(fm, "POI_DIALOG");
                    }
                }
            });
        }
    }

    /**
     * Serves the route's points of interest both as list rows and as map markers. When any track
     * has coordinates, index 0 is a start entry and the last index a finish entry, with the real
     * points in between in track order.
     */
    private static class Adapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest>
    {
        private final ItemFragment<?> mFragment;
        private final Route.Detailed mRoute;
        private final String mSource;
        private final Route.PointOfInterest[] mItems;
        /**
         * True when no track has a single coordinate. Decides whether start and finish entries
         * exist and how pins are numbered.
         */
        private final boolean mNoCoordinates;
        /**
         * Observers registered through the ListAdapter methods are notified by
         * notifyDataSetChanged.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        /**
         * Tracks with two and three points give five points. With coordinates, mItems has seven
         * entries: start at 0, points at 1 to 5, finish at 6.
         */
        public Adapter(final Route.Detailed route, final ItemFragment<?> fragment)
        {
            mFragment = fragment;
            mRoute = route;
            mSource = route.getSource();
            // First pass only sums the sizes, so the merged array can be allocated once. The
            // second pass copies each track's points after the previous ones.
            int itemCount = 0, coordCount = 0;
            final Route.Track[] tracks = route.getTracks();
            for (final Route.Track track : tracks)
            {
                itemCount += track.getPointsOfInterest().length;
                coordCount += track.getCoordinates().length;
            }
            final Route.PointOfInterest[] items = new Route.PointOfInterest[itemCount];
            itemCount = 0;
            for (final Route.Track track : tracks)
            {
                final Route.PointOfInterest[] trackPois = track.getPointsOfInterest();
                System.arraycopy(trackPois, 0, items, itemCount, trackPois.length);
                itemCount += trackPois.length;
            }
            mNoCoordinates = coordCount == 0;
            // Two extra slots are reserved for start and finish. The real points are shifted by
            // one so that start can take index 0.
            mItems = new Route.PointOfInterest[mNoCoordinates ? itemCount : itemCount + 2];
            if (mNoCoordinates)
                System.arraycopy(items, 0, mItems, 0, items.length);
            else
                System.arraycopy(items, 0, mItems, 1, items.length);

            // Create items for start and finish
            if (!mNoCoordinates)
            {
                // Names are read from the application context because the adapter holds no Context
                // of its own.
                final String startName = App.get().getString(R.string.route_start);
                final String finishName = App.get().getString(R.string.route_end);
                // The start is the first coordinate of the first track that has any and the finish
                // is the last coordinate of the last such track, so with several tracks it is the
                // outer ends of the whole route that get pins.
                int first = 0, last = tracks.length - 1;
                while (tracks[first].getCoordinates().length == 0) first++;
                while (tracks[last].getCoordinates().length == 0) last--;
                // coordCount > 0 guarantees at least one track with coordinates, so both while
                // loops above stop inside the array.
                final Locations.Coordinates startCoordinates = tracks[first].getCoordinates()[0];
                final Locations.Coordinates finishCoordinates = tracks[last].getCoordinates()[
                        tracks[last].getCoordinates().length - 1];
                // Start entry built from the first coordinate. It has no items, so tapping its
                // inline row opens nothing, and its id is "start".
                mItems[0] = new Route.PointOfInterest()
                {
                    @Override
                    public String getRouteFullId()
                    {
                        return route.getFullId();
                    }

                    @Override
                    public String getName()
                    {
                        return startName;
                    }

                    @Override
                    public float getLatitude()
                    {
                        return startCoordinates.latitude;
                    }

                    @Override
                    public float getLongitude()
                    {
                        return startCoordinates.longitude;
                    }

                    @Override
                    public String getId()
                    {
                        return "start";
                    }

                    @Override
                    public Item[] getItems()
                    {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance()
                    {
                        return 30;
                    }
                };
                // Finish entry at 1 + items.length, the last index. It mirrors the start entry
                // with the last coordinate and the id "finish".
                mItems[1 + items.length] = new Route.PointOfInterest()
                {
                    @Override
                    public String getRouteFullId()
                    {
                        return route.getFullId();
                    }

                    @Override
                    public String getName()
                    {
                        return finishName;
                    }

                    @Override
                    public float getLatitude()
                    {
                        return finishCoordinates.latitude;
                    }

                    @Override
                    public float getLongitude()
                    {
                        return finishCoordinates.longitude;
                    }

                    @Override
                    public String getId()
                    {
                        return "finish";
                    }

                    @Override
                    public Item[] getItems()
                    {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance()
                    {
                        return 30;
                    }
                };
            }
        }

        /**
         * Matches by reference, not equals, so only instances held by this adapter are found.
         * Anything else gives −1.
         */
        public int indexOf(final Route.PointOfInterest item)
        {
            final int count = mItems.length;
            for (int index = 0; index < count; ++index)
                if (mItems[index] == item)
                    return index;
            return -1;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(final int position)
        {
            return true;
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver dataSetObserver)
        {
            mDataSetObservable.registerObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver dataSetObserver)
        {
            mDataSetObservable.unregisterObserver(dataSetObserver);
        }

        @Override
        public boolean isEmpty()
        {
            // True only when there are no points and no track has coordinates, since start and
            // finish otherwise make the count at least 2.
            return getCount() == 0;
        }

        public void notifyDataSetChanged()
        {
            mDataSetObservable.notifyChanged();
        }

        @Override
        public int getCount()
        {
            // Includes the start and finish entries when present.
            return mItems.length;
        }

        @Override
        public Route.PointOfInterest getItem(final int position)
        {
            return mItems[position];
        }

        @Override
        public Locations.Coordinates getCoordinates(final int position)
        {
            return getCoordinates(getItem(position));
        }

        /**
         * A NaN latitude or longitude marks a point with no position and yields null instead of
         * coordinates.
         */
        @Override
        public Locations.Coordinates getCoordinates(final Route.PointOfInterest item)
        {
            final float latitude = item.getLatitude();
            if (Float.isNaN(latitude))
                return null;
            final float longitude = item.getLongitude();
            if (Float.isNaN(longitude))
                return null;
            return new Locations.Coordinates(latitude, longitude);
        }

        /**
         * Picks the pin for a point: the start pin at index 0 and the finish pin at the last
         * index, both only when coordinates exist. Other points get the default pin with a stage
         * label or a number, plus a quiz flag.
         */
        @Override
        public AnchoredDrawable getMarkerItemDrawable(final Route.PointOfInterest item, final boolean selected)
        {
            final int index = indexOf(item);
            final String label;
            final Bitmap bitmap;
            if (index == 0 && !mNoCoordinates)
            {
                bitmap = MapView.Pin.START.createBitmap(mSource, 0, null, selected);
                return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }
            else if (index == mItems.length - 1 && !mNoCoordinates)
            {
                bitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
                return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }
            else
            {
                // The pin notes whether any of the point's items is a quiz. The loop stops at the
                // first one.
                boolean hasQuiz = false;
                for (Item poiItem : item.getItems())
                {
                    if( poiItem instanceof Quiz )
                    {
                        hasQuiz = true;
                        break;
                    }
                }

                // Only stages can supply a label. Other points always fall back to a number.
                if (item instanceof Route.Stage)
                    label = ((Route.Stage)item).getLabel();
                else
                    label = null;

                // Numbering starts at 1 either way. With coordinates, the start entry takes index
                // 0, so the first real point at index 1 shows "1". Without them, index 0 becomes
                // "1" through index + 1.
                if (label == null || label.length() == 0)
                    bitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0, String.valueOf(mNoCoordinates ?
                            index + 1 : index), selected, hasQuiz);
                else
                    bitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0, label, selected, hasQuiz);
                return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }
        }

        @Override
        public int getMarkerAreaBottomPadding()
        {
            return 0;
        }

        @Override
        public int getMarkerHeight()
        {
            return 0;
        }

        @Override
        public long getItemId(final int position)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            return getPagerView(position, convertView, parent);
        }

        /**
         * Binds one row: title, pin image and one icon per content type found among the point's
         * items.
         */
        public View getPagerView(final int position, final View convertView, final ViewGroup parent)
        {
            final Route.PointOfInterest item = getItem(position);
            final Context context = parent.getContext();
            // A supplied convertView is reused as is. Otherwise map_poi is inflated without
            // attaching it to the parent.
            final View view = convertView == null ? LayoutInflater.from(context).inflate(
                    R.layout.map_poi, parent, false) : convertView;
            final ImageView poiItemMessage = (ImageView) view.findViewById(R.id.poi_text);
            final ImageView poiItemPictures = (ImageView) view.findViewById(R.id.poi_picture);
            final ImageView poiItemAudio = (ImageView) view.findViewById(R.id.poi_audio);
            final ImageView poiItemVideo = (ImageView) view.findViewById(R.id.poi_video);
            final ImageView poiItemQuiz = (ImageView) view.findViewById(R.id.poi_quiz);
            final ImageView poiItemSheet = (ImageView) view.findViewById(R.id.poi_sheet);
            final ImageView poiItemPanorama = (ImageView) view.findViewById(R.id.poi_360);

            ((TextView)view.findViewById(R.id.page_title)).setText(item.getName());
            final ImageView pin = (ImageView)view.findViewById(R.id.page_pin);
            // Uses the unselected marker, so the row shows the same pin as the map.
            final AnchoredDrawable drawable = getMarkerItemDrawable(item, false);
            // Uses the bitmap when the drawable has one, otherwise falls back to its drawable
            // resource.
            if (drawable.bitmap != null)
                pin.setImageBitmap(drawable.bitmap);
            else
                pin.setImageResource(drawable.drawableRes);

            // decide which icon should appear
            boolean hasMessage = false, hasPictures = false, hasAudio = false, hasVideo = false, hasQuiz = false, hasSheet = false, hasPanorama = false;

            // Each flag turns on at the first item of its type. The else-if chain assigns each
            // item to at most one flag, and the !has guards let later items of an already-seen
            // type fall through to the next checks.
            for (Item poiItem : item.getItems()) {

                if (!hasMessage && poiItem instanceof Message) {
                    hasMessage = true;
                } else if (!hasPictures && poiItem instanceof Pictures) {
                    hasPictures = true;
                } else if (!hasAudio && poiItem instanceof Audio) {
                    hasAudio = true;
                } else if (!hasVideo && poiItem instanceof Video) {
                    hasVideo = true;
                } else if (!hasQuiz && poiItem instanceof Quiz) {
                    hasQuiz = true;
                } else if (!hasSheet && poiItem instanceof Sheet){
                    hasSheet = true;
                } else if (!hasPanorama && poiItem instanceof Panorama){
                    hasPanorama = true;
                }
            }

            // Create a graphical summary of POI content (at least one of each item type in the POI).
            poiItemMessage.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
            poiItemPictures.setVisibility(hasPictures ? View.VISIBLE : View.GONE);
            poiItemAudio.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
            poiItemVideo.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
            poiItemQuiz.setVisibility(hasQuiz ? View.VISIBLE : View.GONE);
            poiItemSheet.setVisibility(hasSheet? View.VISIBLE : View.GONE);
            poiItemPanorama.setVisibility(hasPanorama? View.VISIBLE : View.GONE);

            // Listener for rows shown by other users of this adapter. RouteView's inline list
            // replaces it with its own listener.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    final Bundle arguments = new Bundle();
                    PointOfInterestFragment.saveToBundle(arguments, mRoute, item.getId(), false);
                    // Unlike the inline list, this listener uses the fragment's own fragment
                    // manager rather than its child fragment manager, and opens the dialog even
                    // for points without items.
                    final FragmentManager fm = mFragment.getFragmentManager();
                    final PointOfInterestFragment dialogFragment = new PointOfInterestFragment();
                    dialogFragment.setArguments(arguments);
                    dialogFragment.show(fm, "POI_DIALOG");
                }
            });

            return view;
        }

        @Override
        public int getItemViewType(final int position)
        {
            return 1;
        }

        @Override
        public int getViewTypeCount()
        {
            // A single row layout, map_poi, serves every position.
            return 1;
        }
    }
}
