/*
 * Builds the scrolling detail screen for one Sheet.Detailed record. The constructor inflates the
 * sheet layout once, and updateLayout fills each section of it from the record: it hides sections
 * whose data is null or empty and attaches click handlers that start activities, open dialogs on
 * the owning fragment's child fragment manager, or post analytics and bus events. updateLayout can
 * run again with another record, so most sections first remove the children added on a previous
 * pass, keeping their fixed first or last children, and explicitly set visibility in both
 * branches. The nested PictureAdapter supplies the photo pager and recycles its image views. The
 * bold span styles the leading label of price and opening-hour lines.
 */
package fr.talrira.ui.views;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.CompassActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.CouponFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.SocialLinksFragment;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.DealView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.FlowLayout;
import fr.talrira.ui.widgets.HTML5WebView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RatingBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Fiche d'une offre en vue simple
 */
public class SheetView extends ScrollView implements UpdatableView<Sheet.Detailed> {

    /**
     * Always prints exactly one decimal digit: 7.46 gives 7.5 and 8 gives 8.0. A DecimalFormat
     * built from a pattern uses the default locale's symbols, so the separator may be a comma. The
     * external guest rating below is written through this format unless it exceeds 9.95.
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");
    private int mRequestId = 0;

    /**
     * Inflates with attachToRoot false so that updateLayout fills the content while it is still
     * detached. The content becomes this ScrollView's only child afterwards, and the public
     * updateLayout later finds it again as child 0.
     */
    public SheetView(final Context context, final Sheet.Detailed sheet, final ItemFragment<?> fragment) {
        super(context);

        // Turns off the over-scroll effect. fillViewport stretches content shorter than the screen
        // to the full viewport height, which suits the MATCH_PARENT layout params used when the
        // content is added.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFillViewport(true);
        // A fixed id together with enabled saving lets the framework store and restore this
        // ScrollView's state, such as its scroll offset, under that id when the hierarchy is
        // saved.
        setSaveEnabled(true);
        setId(R.id.sheet);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View content = inflater.inflate(R.layout.sheet, this, false);

        // Clears any scroll offset carried by the freshly inflated content before its sections are
        // filled.
        content.scrollTo(0, 0);

        // update elements that depend on the layout and resources
        updateLayout(context, sheet, fragment, content);

        addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Asks the package manager for the named package's info. A NameNotFoundException means the
     * package is not installed, so the result is false; any successful lookup gives true. The
     * GET_ACTIVITIES flag only enlarges the returned info, which is discarded here.
     */
    private boolean appIsInstalled(final String packageName) {
        PackageManager pm = App.get().getPackageManager();
        boolean appInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Refills the existing content with a new or changed record by reusing the view added by the
     * constructor. The content must still be child 0 of this ScrollView.
     */
    @Override
    public void updateLayout(final Context context, final Sheet.Detailed sheet, final ItemFragment<?> fragment) {
        updateLayout(context, sheet, fragment, getChildAt(0));
    }

    /**
     * Fills the sections in a fixed top-to-bottom order. Each section follows the same pattern:
     * look up its container, hide it when the matching sheet data is null or empty, and otherwise
     * show it and fill it. Lookups are dereferenced without null checks except where a test is
     * written, so those ids must exist in the sheet layout.
     */
    private void updateLayout(final Context context, final Sheet.Detailed sheet, final ItemFragment<?> fragment, final View content) {
        // pré-calcul des tailles et couleurs
        sheet.getFullId();
        // The sheet's source selects the colour pair. main paints the banner, the footer and the
        // tinted backgrounds. color paints section titles and is passed to the deal and comment
        // view builders.
        final String source = sheet.getSource();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final Resources res = getResources();
        final int main = App.Colors.MAIN.getColor(source);
        final int color = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        // bannière supérieure
        final View banner = content.findViewById(R.id.top_banner);

        // bas de fiche
        final View footer = content.findViewById(R.id.footer);

        // couleurs de fond de la bannière et du bas de fiche
        banner.setBackgroundColor(main);
        // The banner and the footer share the main colour. Each holds its own copy of the phone,
        // e-mail, website and navigation buttons, which are wired further down.
        footer.setBackgroundColor(main);

        // texte de la bannière
        ((TextView) content.findViewById(R.id.title)).setText(sheet.getName());
        final TextView subtitle = (TextView) content.findViewById(R.id.subtitle);
        // Dates.format returns null when the sheet has no date range to show, and the subtitle is
        // then hidden. Otherwise the text's first letter is upper-cased before display.
        final String dateRange = Dates.format(res, sheet.getStartTime(), sheet.getEndTime());
        if (dateRange == null)
            subtitle.setVisibility(View.GONE);
        else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(Text.capitalizeFirstLetter(dateRange));
        }
        // This row and the address row below are set VISIBLE again in the non-null branch, because
        // a previous record may have hidden them.
        final TextView titleAlt = (TextView) content.findViewById(R.id.title_alt);
        final String titleAltText = sheet.getSubtitle();
        if (titleAltText == null)
            titleAlt.setVisibility(View.GONE);
        else {
            titleAlt.setVisibility(View.VISIBLE);
            titleAlt.setText(titleAltText);
        }
        final TextView address = (TextView) content.findViewById(R.id.location);
        final String addressText = sheet.getAddress();
        if (addressText == null)
            address.setVisibility(View.GONE);
        else {
            address.setVisibility(View.VISIBLE);
            address.setText(addressText);
        }

        // traitement du bouton favori
        final BookmarkImageView favorite = (BookmarkImageView) content.findViewById(R.id.bookmark);
        // The bookmark widget receives the simplified Item form of the sheet rather than the
        // detailed one.
        favorite.setItem(sheet.simplify());

        // Affichage d'un raccourci vers l'application associée
        final View appLinkView = content.findViewById(R.id.appLink);
        // The shortcut to the companion app is shown only when the sheet allows it. The click
        // handler resolves its targets from string resources that are looked up by name when the
        // click happens.
        if (sheet.canLinkToApp()) {
            appLinkView.setVisibility(View.VISIBLE);
            appLinkView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {
                    final String packageName = App.get().getPackageName();
                    // Looks up the string resource sheet_app_link_package by name in this app's
                    // package. getString throws Resources.NotFoundException for id 0, so that
                    // resource must exist whenever canLinkToApp is true.
                    final int packageNameId = getResources().getIdentifier("sheet_app_link_package", "string", packageName);
                    final String packageId = getResources().getString(packageNameId);

                    // There are three outcomes. If the app is installed and a deep-link prefix
                    // exists, the handler opens the prefix followed by the id. If it is installed
                    // without a prefix, it launches the app's entry activity. If it is not
                    // installed, it opens the app's store page.
                    if(appIsInstalled(packageId)) {
                        // getIdentifier returns 0 when no sheet_app_deep_link_prefix string is
                        // defined, which selects the plain launch branch below.
                        final int schemeNameId = getResources().getIdentifier("sheet_app_deep_link_prefix", "string", packageName);
                        if (schemeNameId != 0) {
                            final String schemeName = getResources().getString(schemeNameId);
                            try {
                                final String fullId = sheet.getFullId();
                                // Keeps the text after the last slash of the full id. For a/b/42
                                // the index is 4 and the id is 42. An id without a slash gives
                                // index 0, so the whole id is appended to the prefix.
                                final int deepIndex = fullId.lastIndexOf("/") + 1;
                                final String id = fullId.substring(deepIndex);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeName + id));
                                getContext().startActivity(intent);
                            } catch (final ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Launches the installed app's entry activity. An
                                // ActivityNotFoundException is only logged, and the screen stays
                                // as it is.
                                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageId);
                                getContext().startActivity(launchIntent);
                            } catch (final ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // The market scheme targets an installed store app. When no activity
                            // handles it, the same details page is requested over https so that a
                            // browser can open it instead.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                        } catch (final ActivityNotFoundException e) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                        }
                    }
                }
            });
        } else
            appLinkView.setVisibility(View.GONE);

        // traitement de la note (sous forme d'étoiles)
        final ImageView rating = (ImageView) content.findViewById(R.id.rating);
        // The star rating container is the parent of the rating image. When present it is always
        // hidden here, so this view never shows the star rating, and the count view is not filled.
        final TextView ratingCount = (TextView) content.findViewById(R.id.rating_count);
        final View ratingLayout = rating == null ? null : (View) rating.getParent();
        if (ratingLayout != null)
            ratingLayout.setVisibility(View.GONE);

        // traitement de la note Fairguest
        final View fairguestLayout = content.findViewById(R.id.fairguest);
        // The external guest-rating block is optional in the layout, so each view inside it is
        // null-checked. It is shown only when the sheet reports its rating as valid, and hidden
        // otherwise.
        if (fairguestLayout != null)
            if (sheet.isFairguestRatingValid()) {
                fairguestLayout.setVisibility(View.VISIBLE);

                // rating
                TextView ratingValue = ((TextView) fairguestLayout.findViewById(R.id.fairguest_rating));
                if (ratingValue != null) {
                    float r = sheet.getFairguestRating();
                    // Values above 9.95 are written as a bare 10 instead of the 10.0 the
                    // one-decimal format would produce. All other values are rounded to one
                    // decimal, so 9.21 shows as 9.2.
                    if (r > 9.95f) ratingValue.setText("10");
                    else {
                        // arrondi à une décimale
                        ratingValue.setText(FAIRGUEST_RATING_FORMAT.format(r));
                    }
                    // The colour bands follow the value as displayed: below 3.95 takes the first
                    // colour, below 6.95 the second, below 7.95 the third, below 8.95 the fourth,
                    // and anything higher the fifth. For example, 7.96 displays as 8.0 and takes
                    // the fourth colour, which matches the shown 8.0.
                    if (r < 3.95)
                        ratingValue.setTextColor(res.getColor(R.color.fairguest_1));
                    else if (r < 6.95)
                        ratingValue.setTextColor(res.getColor(R.color.fairguest_2));
                    else if (r < 7.95)
                        ratingValue.setTextColor(res.getColor(R.color.fairguest_3));
                    else if (r < 8.95)
                        ratingValue.setTextColor(res.getColor(R.color.fairguest_4));
                    else
                        ratingValue.setTextColor(res.getColor(R.color.fairguest_5));
                }

                // ratingCount
                ratingValue = ((TextView) fairguestLayout.findViewById(R.id.fairguest_rating_count));
                if (ratingValue != null) {
                    final int value = sheet.getFairguestRatingReviewCount();
                    // The plurals resource chooses the singular or plural wording from the count
                    // and also formats the count into the text, so a value of 1 picks the one
                    // form.
                    ratingValue.setText(res.getQuantityString(R.plurals.number_of_ratings, value, value));
                }

                // appréciation
                TextView appreciation = (TextView) fairguestLayout.findViewById(R.id.fairguest_appreciation_proportion);
                if (appreciation != null) {
                    // The scores array runs from five stars down to one star, and its first three
                    // entries count as positive. For {10,5,5,3,2} positive is 20 and total is 25,
                    // so the text reads 80% followed by the label. Math.round gives the nearest
                    // whole percent.
                    final int[] scores = sheet.getFairguestRatings();
                    final float positive = scores[0] + scores[1] + scores[2];
                    final float total = positive + scores[3] + scores[4];
                    appreciation.setText(Math.round((positive * 100f) / total) + "% " + res.getString(R.string.fairguest_appreciation_proportion));
                }

                // scores par nombre d'étoiles
                final int[] scores = sheet.getFairguestRatings();
                TextView score5 = (TextView) fairguestLayout.findViewById(R.id.count_rating_5);
                if (score5 != null) score5.setText(String.valueOf(scores[0]));
                TextView score4 = (TextView) fairguestLayout.findViewById(R.id.count_rating_4);
                if (score4 != null) score4.setText(String.valueOf(scores[1]));
                TextView score3 = (TextView) fairguestLayout.findViewById(R.id.count_rating_3);
                if (score3 != null) score3.setText(String.valueOf(scores[2]));
                TextView score2 = (TextView) fairguestLayout.findViewById(R.id.count_rating_2);
                if (score2 != null) score2.setText(String.valueOf(scores[3]));
                TextView score1 = (TextView) fairguestLayout.findViewById(R.id.count_rating_1);
                if (score1 != null) score1.setText(String.valueOf(scores[4]));
                // Sums all five counts. A zero sum is raised to 1, so each bar fraction below
                // becomes 0 instead of 0/0, which would be NaN.
                int total = 0;
                for (int i = 0; i < 5; i++) total += scores[i];
                if (total == 0) total++;

                // barres des scores (pourcentages)
                RatingBar ratingBar = (RatingBar) fairguestLayout.findViewById(R.id.bar_rating_5);
                if (ratingBar != null && score5 != null)
                    ratingBar.setValue(score5.getCurrentTextColor(), (float) scores[0] / total);
                ratingBar = (RatingBar) fairguestLayout.findViewById(R.id.bar_rating_4);
                if (ratingBar != null && score4 != null)
                    ratingBar.setValue(score4.getCurrentTextColor(), (float) scores[1] / total);
                ratingBar = (RatingBar) fairguestLayout.findViewById(R.id.bar_rating_3);
                if (ratingBar != null && score3 != null)
                    ratingBar.setValue(score3.getCurrentTextColor(), (float) scores[2] / total);
                ratingBar = (RatingBar) fairguestLayout.findViewById(R.id.bar_rating_2);
                if (ratingBar != null && score2 != null)
                    ratingBar.setValue(score2.getCurrentTextColor(), (float) scores[3] / total);
                ratingBar = (RatingBar) fairguestLayout.findViewById(R.id.bar_rating_1);
                if (ratingBar != null && score1 != null)
                    ratingBar.setValue(score1.getCurrentTextColor(), (float) scores[4] / total);

                // étiquettes
                final FlowLayout container = (FlowLayout) fairguestLayout.findViewById(R.id.expressions);
                if (container != null) {
                    // The expression chips are rebuilt from nothing on each update. The whole
                    // container and its label are hidden when the map is null or empty.
                    container.removeAllViews();
                    final TextView label = (TextView) fairguestLayout.findViewById(R.id.expressions_label);
                    final LinkedHashMap<String, Integer> expressions = sheet.getFairguestExpressions();
                    if (expressions == null || expressions.size() == 0) {
                        // cacher
                        container.setVisibility(View.GONE);
                        if (label != null) label.setVisibility(View.GONE);
                    } else {
                        // ajouter une étiquette par expression
                        int margin = res.getDimensionPixelSize(R.dimen.margin_6);
                        ViewGroup.MarginLayoutParams params;
                        // A LinkedHashMap keeps the order supplied by the sheet, so chips appear
                        // in that order. Each chip reads as the key followed by its count in
                        // parentheses, such as Clean (12). Its background is tinted with main
                        // using SRC_ATOP, which keeps the drawable's own alpha shape.
                        for (Map.Entry<String, Integer> entry : expressions.entrySet()) {
                            final TextView capsule = (TextView) inflater.inflate(R.layout.fairguest_expression, container, false);
                            capsule.setText(entry.getKey() + " (" + entry.getValue() + ")");
                            capsule.getBackground().setColorFilter(new PorterDuffColorFilter(main, PorterDuff.Mode.SRC_ATOP));
                            // Every chip gets the same margin on all four sides, taken from the
                            // margin_6 dimension, so neighbouring chips are separated by twice
                            // that margin.
                            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.rightMargin = margin;
                            params.leftMargin = margin;
                            params.bottomMargin = margin;
                            params.topMargin = margin;
                            container.addView(capsule, params);
                        }

                        container.setVisibility(View.VISIBLE);
                        if (label != null) label.setVisibility(View.VISIBLE);
                    }
                }
            } else
                fairguestLayout.setVisibility(View.GONE);

        final TextView labelRatingsText = (TextView) content.findViewById(R.id.label_ratings);
        // Clears the text first, so no symbols from a previous record remain when this sheet has
        // no label ratings.
        labelRatingsText.setText(null);
        final Item.LabelRating[] labels = sheet.getLabelRatings();
        if (labels.length == 0)
            labelRatingsText.setVisibility(View.GONE);
        else {
            labelRatingsText.setVisibility(View.VISIBLE);
            final StringBuilder buffer = new StringBuilder();
            // Each label adds its symbol character repeated as many times as its rating, one label
            // after another. Ratings 3 and 2 with characters A and B give AAABB. The text is
            // reassigned after each label, so the final text holds all of them.
            for (final Item.LabelRating labelRating : labels) {
                final char character = labelRating.getImageChar();
                for (int i = 0, n = labelRating.getRating(); i < n; i++)
                    buffer.append(character);
                labelRatingsText.setText(buffer.toString());
            }
        }

        // traitement de l'appel téléphonique
        boolean hasActions = false;
        // hasActions becomes true as soon as a phone number, an e-mail address, a website or
        // social link, or a location is available. Each action button exists both in the banner
        // and in the footer, and both copies share a single listener.
        final View topPhone = banner.findViewById(R.id.sheet_action_phonecall);
        final View bottomPhone = footer.findViewById(R.id.sheet_action_phonecall);
        final String phoneNumber = sheet.getPhoneNumber();
        if (phoneNumber == null) {
            topPhone.setVisibility(View.GONE);
            bottomPhone.setVisibility(View.GONE);
        } else {
            hasActions = true;
            topPhone.setVisibility(View.VISIBLE);
            bottomPhone.setVisibility(View.VISIBLE);
            final OnClickListener phoneCallListener = new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    // The analytics event is posted before the dialer is tried, so it is recorded
                    // even when no dialer can be opened.
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.CALL);
                    try {
                        // fromParts builds a tel URI from the raw number without parsing it. The
                        // same three flags are added to every external intent in this view, so the
                        // launched screen is kept out of this app's back history.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", phoneNumber, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    } catch (final Exception e) {
                        // Any failure, such as a device with no dialer, falls back to showing the
                        // number in a long toast, so the user can still read it.
                        Toast.makeText(context, phoneNumber, Toast.LENGTH_LONG).show();
                    }
                }
            };
            topPhone.setOnClickListener(phoneCallListener);
            bottomPhone.setOnClickListener(phoneCallListener);
        }

        // traitement de l'e-mail
        final View topEmail = banner.findViewById(R.id.sheet_action_email);
        final View bottomEmail = footer.findViewById(R.id.sheet_action_email);
        final String emailAddress = sheet.getEmailAddress();
        if (emailAddress == null) {
            topEmail.setVisibility(View.GONE);
            bottomEmail.setVisibility(View.GONE);
        } else {
            hasActions = true;
            topEmail.setVisibility(View.VISIBLE);
            bottomEmail.setVisibility(View.VISIBLE);
            final OnClickListener emailListener = new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.EMAIL);
                    try {
                        // ACTION_SENDTO with a mailto URI is answered only by apps that handle
                        // mailto links. If none can start, the address is shown in a long toast
                        // instead.
                        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    } catch (final Exception e) {
                        Toast.makeText(context, emailAddress, Toast.LENGTH_LONG).show();
                    }
                }
            };
            topEmail.setOnClickListener(emailListener);
            bottomEmail.setOnClickListener(emailListener);
        }

        // traitement du site web ou des médias sociaux
        final View topWeb = banner.findViewById(R.id.sheet_action_website);
        final View bottomWeb = footer.findViewById(R.id.sheet_action_website);
        final ImageView topWebImage = (ImageView) topWeb.findViewById(R.id.sheet_action_website_icon);
        final ImageView bottomWebImage = (ImageView) bottomWeb.findViewById(R.id.sheet_action_website_icon);
        final TextView topWebText = (TextView) topWeb.findViewById(R.id.sheet_action_website_text);
        final TextView bottomWebText = (TextView) bottomWeb.findViewById(R.id.sheet_action_website_text);
        final String websiteUrl = sheet.getWebsiteUrl();
        final Map<?, String> socialMediaLinks = sheet.getSocialMediaLinks();
        // Social links take priority. When any exist, the button becomes a more-info button that
        // opens a dialog. When there are none, a website URL gives a direct website button. With
        // neither, both copies are hidden.
        if (socialMediaLinks.isEmpty()) {
            if (websiteUrl == null) {
                // masquer le bouton
                topWeb.setVisibility(View.GONE);
                bottomWeb.setVisibility(View.GONE);
            } else {
                hasActions = true;
                // montrer le bouton de site web
                topWebImage.setImageResource(R.drawable.ic_website);
                bottomWebImage.setImageResource(R.drawable.ic_website);
                topWebText.setText(R.string.website);
                bottomWebText.setText(R.string.website);
                topWeb.setVisibility(View.VISIBLE);
                bottomWeb.setVisibility(View.VISIBLE);
                final OnClickListener webListener = new OnClickListener() {
                    @Override public void onClick(final View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
                        try {
                            // Opens the raw website URL with whatever app handles it. A malformed
                            // URL or a missing handler ends in a toast showing the URL.
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            context.startActivity(intent);
                        } catch (final Exception e) {
                            Toast.makeText(context, websiteUrl, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                topWeb.setOnClickListener(webListener);
                bottomWeb.setOnClickListener(webListener);
            }
        } else {
            hasActions = true;
            // plus d'informations
            topWebImage.setImageResource(R.drawable.ic_more_info);
            topWeb.setVisibility(View.VISIBLE);
            bottomWebImage.setImageResource(R.drawable.ic_more_info);
            bottomWeb.setVisibility(View.VISIBLE);
            topWebText.setText(R.string.more_info);
            bottomWebText.setText(R.string.more_info);
            final OnClickListener webListener = new OnClickListener() {
                @Override public void onClick(final View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
                    // The dialog's arguments hold the website and each network read below, each
                    // under a fixed key and only when present. Only these keys are passed on, so
                    // the dialog lists exactly the links found here.
                    final Bundle args = new Bundle();
                    if (websiteUrl != null) args.putString("WEBSITE", websiteUrl);
                    String link;
                    link = socialMediaLinks.get(Sheet.SocialMedia.FACEBOOK);
                    if (link != null) args.putString("FACEBOOK", link);
                    link = socialMediaLinks.get(Sheet.SocialMedia.TWITTER);
                    if (link != null) args.putString("TWITTER", link);
                    link = socialMediaLinks.get(Sheet.SocialMedia.GOOGLE_PLUS);
                    if (link != null) args.putString("GOOGLE_PLUS", link);
                    link = socialMediaLinks.get(Sheet.SocialMedia.INSTAGRAM);
                    if (link != null) args.putString("INSTAGRAM", link);
                    link = socialMediaLinks.get(Sheet.SocialMedia.PINTEREST);
                    if (link != null) args.putString("PINTEREST", link);
                    link = socialMediaLinks.get(Sheet.SocialMedia.TRIP_ADVISOR);
                    if (link != null) args.putString("TRIP_ADVISOR", link);
                    // The dialog is shown through the owning fragment's child fragment manager, so
                    // it belongs to that fragment. The tag lets the manager find it again.
                    final FragmentManager manager = fragment.getChildFragmentManager();
                    final SocialLinksFragment dialog = new SocialLinksFragment();
                    dialog.setArguments(args);
                    dialog.show(manager, "SOCIAL_LINKS_DIALOG");
                }
            };
            topWeb.setOnClickListener(webListener);
            bottomWeb.setOnClickListener(webListener);
        }

        // traitement de la navigation (bouton et map)
        final View topNav = banner.findViewById(R.id.sheet_action_navigation);
        final View bottomNav = footer.findViewById(R.id.sheet_action_navigation);
        final ViewGroup navMap = (ViewGroup) footer.findViewById(R.id.sheet_map_container);
        final float lat = sheet.getLatitude();
        final float lng = sheet.getLongitude();
        // NaN in either coordinate means the sheet has no location. Both navigation buttons and
        // the footer map are then hidden.
        if (Float.isNaN(lat) || Float.isNaN(lng)) {
            topNav.setVisibility(View.GONE);
            bottomNav.setVisibility(View.GONE);
            navMap.setVisibility(View.GONE);
        } else {
            hasActions = true;
            topNav.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.VISIBLE);
            navMap.setVisibility(View.VISIBLE);

            // montrer la carte
            final MapViewV2 mapView = (MapViewV2) navMap.getChildAt(0);
            // A fixed one-item adapter. Its only item is the sheet's coordinate, built again on
            // each call. Because the data never changes, registering and unregistering observers
            // does nothing.
            mapView.setAdapter(new MapViewV2.MapAdapter<Locations.Coordinates>() {
                @Override public int getCount() {
                    return 1;
                }

                @Override public Locations.Coordinates getItem(final int position) {
                    return new Locations.Coordinates(lat, lng);
                }

                @Override public Locations.Coordinates getCoordinates(final int position) {
                    return getCoordinates(getItem(position));
                }

                @Override public Locations.Coordinates getCoordinates(final Locations.Coordinates item) {
                    return item;
                }

                @Override public AnchoredDrawable getMarkerItemDrawable(final Locations.Coordinates item, final boolean selected) {
                    // Anchors the marker bitmap at horizontal 0.5 and vertical 1, so the bottom
                    // centre of the pin sits on the coordinate.
                    return new AnchoredDrawable(MapView.Pin.MARKER.createBitmap(source, 0, null, true), 0.5f, 1);
                }

                @Override public int getMarkerHeight() {
                    return 0;
                }

                @Override public int getMarkerAreaBottomPadding() {
                    return 0;
                }

                @Override public void registerDataSetObserver(final DataSetObserver observer) {
                }

                @Override public void unregisterDataSetObserver(final DataSetObserver observer) {
                }
            });
            // Centres the map on the sheet's point at zoom level 15.
            mapView.setCenterAndZoom(lat, lng, 15f);

            // action : redirection vers la boussole
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.COMPASS);
                    // The compass opens only once the CAMERA permission has been granted.
                    // Otherwise CameraPermissionActivity is started with NEW_TASK and without a
                    // transition animation.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        final Intent cameraPermissionIntent = new Intent(context, CameraPermissionActivity.class);
                        cameraPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        cameraPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(cameraPermissionIntent);
                    } else {
                        final Intent intent = new Intent(context, CompassActivity.class);
                        // The compass receives the latitude, the longitude and the sheet name as
                        // extras under the keys lat, lng and label.
                        intent.putExtra("lat", lat);
                        intent.putExtra("lng", lng);
                        intent.putExtra("label", sheet.getName());
                        context.startActivity(intent);
                    }
                }
            });

            // action : redirection vers l'application de navigation
            final OnClickListener navigationListener = new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.DIRECTIONS);
                    final Uri data = new Uri.Builder().scheme("http").authority("maps.google.com").path("maps")
                            .appendQueryParameter("daddr", lat + "," + lng).build();
                    final Intent intent = new Intent(Intent.ACTION_VIEW, data);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(intent);
                }
            };
            topNav.setOnClickListener(navigationListener);
            bottomNav.setOnClickListener(navigationListener);
        }
        // The shared actions block follows hasActions.
        content.findViewById(R.id.sheet_actions).setVisibility(hasActions ? View.VISIBLE : View.GONE);

        // photos d'illustration
        final ViewPager pager = (ViewPager) content.findViewById(R.id.photo_pager);
        final Sheet.Picture[] pictures = sheet.getPictures();
        final String urls[] = new String[pictures.length];
        final String authors[] = new String[pictures.length];
        final String copyrights[] = new String[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            final Sheet.Picture picture = pictures[i];
            urls[i] = picture.getUrl();
            authors[i] = picture.getAuthor();
            copyrights[i] = picture.getCopyright();
        }
        // The adapter adds one page after the photos for submitting a picture. With 3 photos the
        // pager has 4 pages, and page 3 is the submit page.
        pager.setAdapter(new PictureAdapter(urls));
        if (urls.length > 0)
            pager.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {
                    // Page views forward their clicks to the pager, so this listener decides by
                    // the current page. Index urls.length is the submit page, and any lower index
                    // opens the gallery.
                    final ViewPager pager = (ViewPager) v;
                    if (pager.getCurrentItem() == urls.length) {
                        // Submitting a picture needs a network connection. Without one, a short
                        // toast asks for internet access.
                        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) { // afficher la page de proposition d'une photo
                            final Intent intent = new Intent(context, SubmitPictureActivity.class);
                            intent.putExtra("FULLID", sheet.getFullId());
                            intent.putExtra("REFERENCE", sheet.getName());
                            context.startActivity(intent);
                        } else { // pas de connexion, disons-le
                            Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                        }
                    } else { // afficher la page des photos
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_PHOTOS);
                        final Intent intent = new Intent(context, PicturesActivity.class);
                        intent.putExtra("URLS", urls);
                        intent.putExtra("NAMES", authors);
                        intent.putExtra("COPYRIGHTS", copyrights);
                        intent.putExtra("FULLID", sheet.getFullId());
                        intent.putExtra("REFERENCE", sheet.getName());
                        context.startActivity(intent);
                    }
                }
            });
        else pager.setOnClickListener(new OnClickListener() {
            // With no photos the adapter's only page is the submit page, so every click leads to
            // picture submission.
            @Override public void onClick(final View v) {
                if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) { // afficher la page de proposition d'une photo
                    final Intent intent = new Intent(context, SubmitPictureActivity.class);
                    intent.putExtra("FULLID", sheet.getFullId());
                    intent.putExtra("REFERENCE", sheet.getName());
                    context.startActivity(intent);
                } else { // pas de connexion, disons-le
                    Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((ViewPagerIndicator) content.findViewById(R.id.photo_pager_indicator)).attach(pager);

        // boutons pour ajouter un nouveau commentaire (note)
        final boolean commentsDisabled = App.Options.COMMENTS_DISABLED.get();
        // The COMMENTS_DISABLED option hides both this row of stars for new comments and, further
        // down, the recent comments section.
        final View newCommentView = content.findViewById(R.id.new_comment_rating);
        final View newCommentText = content.findViewById(R.id.new_comment_rating_text);
        if (commentsDisabled) {
            newCommentView.setVisibility(View.GONE);
            newCommentText.setVisibility(View.GONE);
        } else {
            newCommentView.setVisibility(View.VISIBLE);
            newCommentText.setVisibility(View.VISIBLE);
            final View newCommentRating1 = newCommentView.findViewById(R.id.new_comment_rating_1);
            final View newCommentRating2 = newCommentView.findViewById(R.id.new_comment_rating_2);
            final View newCommentRating3 = newCommentView.findViewById(R.id.new_comment_rating_3);
            final View newCommentRating4 = newCommentView.findViewById(R.id.new_comment_rating_4);
            final View newCommentRating5 = newCommentView.findViewById(R.id.new_comment_rating_5);
            final OnClickListener newCommentCallback = new OnClickListener() {
                @Override public void onClick(final View v) {
                    // The score comes from the star that was tapped. The first four stars are
                    // compared by identity, and any other view counts as 5.
                    final int score = v == newCommentRating1 ? 1 // étoile 1
                            : v == newCommentRating2 ? 2 // étoile 2
                            : v == newCommentRating3 ? 3 // étoile 3
                            : v == newCommentRating4 ? 4 // étoile 4
                            : 5; // étoile 5
                    final Bundle args = new Bundle();
                    args.putString("FULLID", sheet.getFullId());
                    args.putString("REFERENCE", sheet.getName());
                    args.putInt("SCORE", score);
                    final FragmentManager manager = fragment.getChildFragmentManager();
                    final NewCommentFragment dialog = new NewCommentFragment();
                    dialog.setArguments(args);
                    dialog.show(manager, "NEW_COMMENT_DIALOG");
                }
            };
            newCommentRating1.setOnClickListener(newCommentCallback);
            newCommentRating2.setOnClickListener(newCommentCallback);
            newCommentRating3.setOnClickListener(newCommentCallback);
            newCommentRating4.setOnClickListener(newCommentCallback);
            newCommentRating5.setOnClickListener(newCommentCallback);
        }

        // les offres promotionnelles
        final ViewGroup dealsLayout = (ViewGroup) content.findViewById(R.id.sheet_deals);
        // Removes every child after the first, counting down from the last, so the section title
        // stays; with 4 children, indexes 3, 2 and 1 are removed. The same loop clears services,
        // accessibilities, prices, hours and languages.
        for (int index = dealsLayout.getChildCount(); index > 1; index--)
            dealsLayout.removeViewAt(index - 1);
        final Item.Deal deals[] = sheet.getDeals();
        if (deals.length == 0) {
            dealsLayout.setVisibility(View.GONE);
        } else {
            dealsLayout.setVisibility(View.VISIBLE);
            final TextView dealsHeader = (TextView) dealsLayout.findViewById(R.id.sheet_deals_title);
            // The deals title uses the navigation foreground colour. Each deal view is built by
            // DealView with both colours of the sheet's source.
            dealsHeader.setTextColor(color);
            for (final Item.Deal deal : deals) {
                final View dealView = DealView.createDealView(deal, inflater, dealsLayout, res, main, color);
                dealView.findViewById(R.id.deal_button).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_COUPON_DETAILS);
                        final Bundle args = new Bundle();
                        // The coupon dialog receives the sheet's name, source, address and label
                        // ratings together with the deal that was tapped.
                        CouponFragment.saveToBundle(args, sheet.getName(), sheet.getSource(), sheet.getAddress(), sheet.getLabelRatings(), deal);
                        final FragmentManager manager = fragment.getChildFragmentManager();
                        final CouponFragment dialog = new CouponFragment();
                        dialog.setArguments(args);
                        dialog.show(manager, "COUPON_DIALOG");
                    }
                });
                dealsLayout.addView(dealView);
            }
        }

        // document au format PDF
        final View pdfActionLayout = content.findViewById(R.id.download_pdf);
        final String[] pdfUrls = sheet.getPdfUrls();
        // The section is hidden for a null or empty array. Only the first PDF URL is opened, and
        // on failure that URL is shown in a long toast.
        if (pdfUrls == null || pdfUrls.length == 0) {
            pdfActionLayout.setVisibility(View.GONE);
        } else {
            pdfActionLayout.setVisibility(View.VISIBLE);
            pdfActionLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrls[0]));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, pdfUrls[0], Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // les derniers commentaires
        final ViewGroup commentsLayout = (ViewGroup) content.findViewById(R.id.sheet_comments);
        while (commentsLayout.getChildCount() > 2) commentsLayout.removeViewAt(commentsLayout.getChildCount() - 2);
        // The while above keeps the first and last children, removing the second-to-last one until
        // two remain. New comments are later inserted just before that last child.
        final Item.Comment[] comments = sheet.getComments();
        final int textColor;
        // textColor is set to main in every branch. It is also used later by the audio bars, the
        // opening-hour arrows and the booking button, so all of them share the main colour.
        if (comments.length == 0 || commentsDisabled) {
            textColor = main;
            commentsLayout.setVisibility(View.GONE);
        } else {
            commentsLayout.setVisibility(View.VISIBLE);
            final TextView commentsHeader = (TextView) commentsLayout.findViewById(R.id.sheet_comments_title);
            commentsHeader.setTextColor(color);
            final View commentAddButton = commentsLayout.findViewById(R.id.sheet_comments_add);
            if (commentAddButton != null) {
                textColor = main;
                // The add button's background is tinted with SRC_ATOP, which keeps the drawable's
                // shape and replaces its colour with textColor.
                commentAddButton.getBackground().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
            } else
                textColor = main;
            final TextView commentLink = (TextView) commentsLayout.findViewById(R.id.sheet_comments_all);
            if (commentLink != null) {
                commentLink.getBackground().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
            }
            // The counter is increased before the check, so at most two comments are added, and it
            // reaches 3 only when a third comment exists. With 2 comments it stays at 2, and with
            // 5 comments it stops at 3.
            int lastCommentIndex = 0;
            for (final Item.Comment comment : comments) {
                // ne garder que les deux premiers commentaires
                lastCommentIndex++;
                if (lastCommentIndex == 3)
                    break;

                // ajouter un nouveau commentaire dans la liste
                final View view = CommentView.createCommentView(sheet.getName(), comment, inflater, commentsLayout, res, textColor, color);
                // Inserting at childCount - 1 places each comment before the last child, so the
                // comments keep their array order above it.
                commentsLayout.addView(view, commentsLayout.getChildCount() - 1); // ajouter le nouveau commentaire en dernière position
            }
            if (commentAddButton != null)
                commentAddButton.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        // terminer sur une note
                        final Bundle args = new Bundle();
                        args.putString("FULLID", sheet.getFullId());
                        args.putString("REFERENCE", sheet.getName());
                        // The add button always opens the new-comment dialog preset to a score of
                        // 5.
                        args.putInt("SCORE", 5);
                        final FragmentManager manager = fragment.getChildFragmentManager();
                        final NewCommentFragment dialog = new NewCommentFragment();
                        dialog.setArguments(args);
                        dialog.show(manager, "NEW_COMMENT_DIALOG");
                    }
                });
            if (commentLink != null) {
                // The see-all link is shown only when more than two comments exist. Its label ends
                // with the total count, such as (5), and its dialog receives the whole comments
                // array.
                commentLink.setVisibility(lastCommentIndex < 3 ? View.GONE : View.VISIBLE);
                commentLink.setText(context.getString(R.string.see_all_comments) + " (" + comments.length + ')');
                commentLink.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.READ_COMMENTS);
                        final Bundle args = new Bundle();
                        AllCommentsFragment.saveToBundle(args, sheet.getName(), sheet.getSource(), comments);
                        final FragmentManager manager = fragment.getChildFragmentManager();
                        AllCommentsFragment dialog = new AllCommentsFragment();
                        dialog.setArguments(args);
                        dialog.show(manager, "ALL_COMMENTS_DIALOG");
                    }
                });
            }
        }

        // description et accroche
        final View descriptionLayout = content.findViewById(R.id.sheet_description);
        final String description = sheet.getDescription();
        final String catchphrase = sheet.getCatchphrase();
        // The section is hidden only when both the description and the catchphrase are null or
        // empty. Otherwise each of the two parts is shown or hidden on its own.
        if ((description == null || description.length() == 0)
                && (catchphrase == null || catchphrase.length() == 0))
            descriptionLayout.setVisibility(View.GONE);
        else {
            descriptionLayout.setVisibility(View.VISIBLE);
            final TextView descriptionHeader = (TextView) descriptionLayout.findViewById(R.id.sheet_description_title);
            final TextView descriptionBody = (TextView) descriptionLayout.findViewById(R.id.sheet_description_text);
            if (description == null || description.length() == 0) {
                descriptionHeader.setVisibility(View.GONE);
                descriptionBody.setVisibility(View.GONE);
            } else {
                descriptionHeader.setVisibility(View.VISIBLE);
                descriptionBody.setVisibility(View.VISIBLE);
                descriptionHeader.setTextColor(color);
                // Making the text clickable with LinkMovementMethod lets links inside it respond
                // to taps. The sheet_text_description_is_html flag decides whether the description
                // is parsed as HTML or shown as plain text.
                descriptionBody.setClickable(true);
                descriptionBody.setMovementMethod(LinkMovementMethod.getInstance());
                if (res.getBoolean(R.bool.sheet_text_description_is_html))
                    //noinspection deprecation
                    descriptionBody.setText(Html.fromHtml(description));
                else
                    descriptionBody.setText(description);
            }
            final TextView catchphraseBody = (TextView) descriptionLayout.findViewById(R.id.sheet_catchphrase);
            if (catchphrase == null || catchphrase.length() == 0)
                catchphraseBody.setVisibility(View.GONE);
            else {
                catchphraseBody.setVisibility(View.VISIBLE);
                catchphraseBody.setText(catchphrase);
            }
        }

        // audios descriptives
        final ViewGroup audioLayout = (ViewGroup) content.findViewById(R.id.sheet_audios);
        while (audioLayout.getChildCount() > 2) audioLayout.removeViewAt(audioLayout.getChildCount() - 2);
        // The while above keeps the first and last children. Each audio item is then inserted
        // before that last child, in the order of the URLs.
        final String[] audioUrls = sheet.getAudioUrls();
        if (audioUrls.length > 0) {
            audioLayout.setVisibility(View.VISIBLE);
            for (final String audioUrl : audioUrls) {
                final View audioItem = inflater.inflate(R.layout.audio_description, audioLayout, false);
                final View button = audioItem.findViewById(R.id.audio_description_button);
                final MediaSeekBar bar = (MediaSeekBar) audioItem.findViewById(R.id.audio_description_bar);
                // The progress bar takes textColor, which is main.
                bar.setColor(textColor);
                final TextView time = (TextView) audioItem.findViewById(R.id.audio_description_time);
                audioLayout.addView(audioItem, audioLayout.getChildCount() - 1);

                // The button's selected state records whether this item is playing. A selected tap
                // stops playback and resets the bar only when stopPlaying reports success. An
                // unselected tap starts playback.
                button.setSelected(false);
                button.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (button.isSelected()) {
                            if (Audio.INSTANCE.stopPlaying()) {
                                button.setSelected(false);
                                bar.stop();
                            }
                        } else {
                            // The listener subscribes itself to the main event bus before playback
                            // starts, so the duration event that follows reaches onEventMainThread
                            // below. It unsubscribes again if playback fails to start.
                            if (!Events.MAIN.isRegistered(this))
                                Events.MAIN.register(this);
                            if (Audio.INSTANCE.startPlaying(audioUrl))
                                button.setSelected(true);
                            else if (Events.MAIN.isRegistered(this))
                                Events.MAIN.unregister(this);
                        }
                    }

                    @SuppressWarnings("unused") // callback
                    public void onEventMainThread(Audio.AudioPlayDurationEvent event) {
                        if (Events.MAIN.isRegistered(this))
                            Events.MAIN.unregister(this);
                        if (event.url.equals(audioUrl)) {
                            bar.setDuration(event.duration, time, new Runnable() {
                                @Override public void run() {
                                    button.setSelected(false);
                                    bar.stop();
                                }
                            });
                            bar.start();
                        }
                    }
                });
            }

            // logo des crédits
            final ImageView creditsImage = (ImageView) audioLayout.findViewById(R.id.audio_credits_image);
            // Resolves the audio_credits drawable, following references. TYPE_NULL, for example a
            // resource defined as @null, gives id 0, and the credits image is then hidden.
            final TypedValue typedValue = new TypedValue();
            getResources().getValue(R.drawable.audio_credits, typedValue, true);
            int resId;
            if (typedValue.type == TypedValue.TYPE_NULL)
                resId = 0;
            else
                resId = typedValue.resourceId;
            if (resId == 0)
                creditsImage.setVisibility(View.GONE);
            else {
                creditsImage.setImageResource(resId);
                creditsImage.setVisibility(View.VISIBLE);
            }
        } else
            audioLayout.setVisibility(View.GONE);

        // calendrier de disponibilité
        final View calendarLayout = content.findViewById(R.id.sheet_calendar);
        final String availabilityCalendarUrl = sheet.getAvailabilityCalendarUrl();
        // A null or empty URL hides the calendar.
        if (availabilityCalendarUrl == null || availabilityCalendarUrl.length() == 0) {
            calendarLayout.setVisibility(View.GONE);
        } else {
            final TextView calendarHeader = (TextView) calendarLayout.findViewById(R.id.sheet_calendar_title);
            calendarHeader.setTextColor(color);

            calendarLayout.setVisibility(View.VISIBLE);
            // A new web view is created on each update with zoom turned off. It replaces whatever
            // the container held before, so only one calendar is ever attached.
            final HTML5WebView webView = new HTML5WebView(context);
            //noinspection deprecation
            webView.disableZoom();
            webView.loadUrl(availabilityCalendarUrl);

            final ViewGroup container = (ViewGroup) calendarLayout.findViewById(R.id.sheet_calendar_webview_container);
            container.removeAllViews();
            container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // services
        final ViewGroup servicesLayout = (ViewGroup) content.findViewById(R.id.sheet_services);
        for (int index = servicesLayout.getChildCount(); index > 1; index--)
            servicesLayout.removeViewAt(index - 1);
        final Sheet.Service[] services = sheet.getServices();
        if (services.length == 0) {
            servicesLayout.setVisibility(View.GONE);
        } else {
            final TextView servicesTitle = (TextView) servicesLayout.findViewById(R.id.sheet_services_title);
            servicesTitle.setTextColor(color);
            servicesLayout.setVisibility(View.VISIBLE);
            for (final Sheet.Service service : services) {
                // ajouter un nouveau service dans la liste
                final View serviceItem = inflater.inflate(R.layout.sheet_service, servicesLayout, false);
                final TextView serviceCategory = (TextView) serviceItem.findViewById(R.id.service_category);
                final TextView serviceValues = (TextView) serviceItem.findViewById(R.id.service_values);

                serviceCategory.setText(service.getCategory());
                // Joins the service values with a comma and a space, so {Wifi, Parking} becomes
                // Wifi, Parking.
                serviceValues.setText(TextUtils.join(", ", service.getValues()));

                servicesLayout.addView(serviceItem);
            }
        }

        // accessibilities
        final ViewGroup accessibilitiesLayout = (ViewGroup) content.findViewById(R.id.sheet_accessibilities);
        for (int index = accessibilitiesLayout.getChildCount(); index > 1; index--)
            accessibilitiesLayout.removeViewAt(index - 1);
        final Sheet.Accessibility[] accessibilities = sheet.getAccessibilities();
        if (accessibilities.length == 0) {
            accessibilitiesLayout.setVisibility(View.GONE);
        } else {
            final TextView accessibilitiesTitle = (TextView) accessibilitiesLayout.findViewById(R.id.sheet_accessibilities_title);
            accessibilitiesTitle.setTextColor(color);
            accessibilitiesLayout.setVisibility(View.VISIBLE);
            for (final Sheet.Accessibility accessibility : accessibilities) {
                // ajouter une nouvelle accessibilité dans la liste
                final View accessibilityItem = inflater.inflate(R.layout.sheet_accessibility, accessibilitiesLayout, false);
                final TextView accessibilityCategory = (TextView) accessibilityItem.findViewById(R.id.accessibility_category);
                final TextView accessibilityValue = (TextView) accessibilityItem.findViewById(R.id.accessibility_value);

                accessibilityCategory.setText(accessibility.getCategory());
                // An accessibility entry without a value shows only its category, and its value
                // view is hidden.
                String value = accessibility.getValue();
                if (value == null)
                    accessibilityValue.setVisibility(View.GONE);
                else {
                    accessibilityValue.setVisibility(View.VISIBLE);
                    accessibilityValue.setText(value);
                }

                accessibilitiesLayout.addView(accessibilityItem);
            }
        }

        // prices
        final ViewGroup pricesLayout = (ViewGroup) content.findViewById(R.id.sheet_prices);
        for (int index = pricesLayout.getChildCount(); index > 1; index--)
            pricesLayout.removeViewAt(index - 1);
        final Sheet.Price[] prices = sheet.getPrices();
        if (prices.length == 0) {
            pricesLayout.setVisibility(View.GONE);
        } else {
            final TextView pricesTitle = (TextView) pricesLayout.findViewById(R.id.sheet_prices_title);
            pricesTitle.setTextColor(color);
            pricesLayout.setVisibility(View.VISIBLE);
            for (final Sheet.Price price : prices) {
                // ajouter un nouveau tarif dans la liste
                final View priceItem = inflater.inflate(R.layout.sheet_price, servicesLayout, false);
                final TextView priceView = (TextView) priceItem.findViewById(R.id.price);

                String priceCategory = price.getDescription();
                // Hyphens in the separator resource become spaces. Spaces in the amount become
                // non-breaking (U+00A0), so the amount is never split across two lines.
                String priceSeparator = res.getString(R.string.separator).replace('-', ' ');
                String priceValue = price.getValue().replace(' ', '\u00A0');
                SpannableString fullPrice = new SpannableString(priceCategory + priceSeparator + priceValue);
                // The span covers everything before the amount. With a description of 5 characters
                // and a separator of 3, characters 0 to 7 are bold and the amount keeps the view's
                // normal style.
                fullPrice.setSpan(new RobotoBoldSpan(), 0, fullPrice.length() - priceValue.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                priceView.setText(fullPrice);

                pricesLayout.addView(priceItem);
            }
        }

        // horaires d'ouverture
        final ViewGroup hoursLayout = (ViewGroup) content.findViewById(R.id.sheet_business_hours);
        for (int index = hoursLayout.getChildCount(); index > 1; index--)
            hoursLayout.removeViewAt(index - 1);
        // Three opening-hour formats are checked in priority order: BusinessHours70, then
        // BusinessHours2, then BusinessHours. Only the first one that is non-null and non-empty is
        // shown, and the section is hidden when all three are empty.
        final Sheet.BusinessHours70[] businessHours70 = sheet.getBusinessHours70();
        final Sheet.BusinessHours2[] businessHours2 = sheet.getBusinessHours2();
        final Sheet.BusinessHours[] businessHours = sheet.getBusinessHours();
        if ((businessHours == null || businessHours.length == 0)
                && (businessHours2 == null || businessHours2.length == 0)
                && (businessHours70 == null || businessHours70.length == 0)) {
            hoursLayout.setVisibility(View.GONE);
        }
        if (businessHours70 != null && businessHours70.length > 0) {
            final TextView hoursTitle = (TextView) hoursLayout.findViewById(R.id.sheet_business_hours_title);
            hoursTitle.setTextColor(color);
            hoursLayout.setVisibility(View.VISIBLE);
            // Each period becomes one flipper page. setMeasureAllChildren(false) sizes the flipper
            // to the page being shown. Pages start as ViewStubs and are inflated only when they
            // become visible.
            final ViewFlipper flipper = new ViewFlipper(context);
            flipper.setMeasureAllChildren(false);
            final int count = businessHours70.length;
            for (final Sheet.BusinessHours70 hour : businessHours70) {
                // A stub inflates when it becomes VISIBLE. That happens either when the flipper
                // shows it as it is added, or when the next arrow of the page before it makes it
                // visible.
                final ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours70);
                stub.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override public void onInflate(final ViewStub stub, final View inflated) {
                        stub.setOnInflateListener(null); // release stub, we have the view now
                        // After inflation the view has taken the stub's place in the flipper, so
                        // this index is the period's position in businessHours70. It decides which
                        // of the previous and next arrows are shown.
                        final int index = flipper.indexOfChild(inflated);

                        // title
                        final TextView title = (TextView) inflated.findViewById(R.id.title);
                        // A start and end time of 0 and 0 means the period covers the whole year.
                        // Otherwise Dates.formatPeriod formats the range into the title.
                        if (hour.getStartTime() == 0 && hour.getEndTime() == 0)
                            title.setText(R.string.all_year);
                        else {
                            title.setText(Dates.formatPeriod(context.getResources(), hour.getStartTime(), hour.getEndTime()));
                        }

                        // previous and next buttons
                        final ImageView previous = (ImageView) inflated.findViewById(R.id.previous);
                        previous.setColorFilter(textColor);
                        // The arrows at the ends are made INVISIBLE rather than GONE, so the title
                        // keeps its place. previous is hidden on page 0, and next on page count -
                        // 1.
                        previous.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
                        previous.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(final View v) {
                                flipper.showPrevious();
                            }
                        });
                        final ImageView next = (ImageView) inflated.findViewById(R.id.next);
                        next.setColorFilter(textColor);
                        next.setVisibility(index == count - 1 ? View.INVISIBLE : View.VISIBLE);
                        next.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(final View v) {
                                // The next page may still be a stub, and making it visible
                                // inflates it before showNext displays it. Earlier pages are
                                // already inflated, so previous needs no such step.
                                flipper.getChildAt(index + 1).setVisibility(View.VISIBLE);
                                flipper.showNext();
                            }
                        });
                        ((View) next.getParent()).setVisibility(View.VISIBLE);

                        // text
                        final TextView text = (TextView) inflated.findViewById(R.id.text);
                        final String html = hour.getText();
                        // The period's text is shown as plain text, and hidden when it is null or
                        // empty.
                        if (html == null || html.length() == 0) {
                            // masquer
                            text.setVisibility(View.GONE);
                        } else {
                            // montrer
                            text.setText(html);
                            text.setVisibility(View.VISIBLE);
                        }

                        // monday
                        final View mondayLayout = inflated.findViewById(R.id.monday);
                        final TextView mondayLabel = (TextView) mondayLayout.findViewById(R.id.monday_label);
                        mondayLabel.setText(R.string.monday);
                        // A null array hides the day's row, while an empty array shows the row
                        // with empty text. Ranges are joined by tabs, so {09:00-12:00,
                        // 14:00-18:00} becomes 09:00-12:00, a tab, then 14:00-18:00. The other
                        // days and the everyday row repeat this pattern.
                        String[] mondayRanges = hour.getMondayPeriods();
                        if (mondayRanges == null) mondayLayout.setVisibility(View.GONE);
                        else {
                            mondayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < mondayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += mondayRanges[i];
                            }
                            final TextView mondayBody = (TextView) mondayLayout.findViewById(R.id.monday_values);
                            mondayBody.setText(range);
                        }
                        // tuesday
                        final View tuesdayLayout = inflated.findViewById(R.id.tuesday);
                        final TextView tuesdayLabel = (TextView) tuesdayLayout.findViewById(R.id.tuesday_label);
                        tuesdayLabel.setText(R.string.tuesday);
                        String[] tuesdayRanges = hour.getTuesdayPeriods();
                        if (tuesdayRanges == null) tuesdayLayout.setVisibility(View.GONE);
                        else {
                            tuesdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < tuesdayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += tuesdayRanges[i];
                            }
                            final TextView tuesdayBody = (TextView) tuesdayLayout.findViewById(R.id.tuesday_values);
                            tuesdayBody.setText(range);
                        }
                        // wednesday
                        final View wednesdayLayout = inflated.findViewById(R.id.wednesday);
                        final TextView wednesdayLabel = (TextView) wednesdayLayout.findViewById(R.id.wednesday_label);
                        wednesdayLabel.setText(R.string.wednesday);
                        String[] wednesdayRanges = hour.getWednesdayPeriods();
                        if (wednesdayRanges == null) wednesdayLayout.setVisibility(View.GONE);
                        else {
                            wednesdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < wednesdayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += wednesdayRanges[i];
                            }
                            final TextView wednesdayBody = (TextView) wednesdayLayout.findViewById(R.id.wednesday_values);
                            wednesdayBody.setText(range);
                        }
                        // thursday
                        final View thursdayLayout = inflated.findViewById(R.id.thursday);
                        final TextView thursdayLabel = (TextView) thursdayLayout.findViewById(R.id.thursday_label);
                        thursdayLabel.setText(R.string.thursday);
                        String[] thursdayRanges = hour.getThursdayPeriods();
                        if (thursdayRanges == null) thursdayLayout.setVisibility(View.GONE);
                        else {
                            thursdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < thursdayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += thursdayRanges[i];
                            }
                            final TextView thursdayBody = (TextView) thursdayLayout.findViewById(R.id.thursday_values);
                            thursdayBody.setText(range);
                        }
                        // friday
                        final View fridayLayout = inflated.findViewById(R.id.friday);
                        final TextView fridayLabel = (TextView) fridayLayout.findViewById(R.id.friday_label);
                        fridayLabel.setText(R.string.friday);
                        String[] fridayRanges = hour.getFridayPeriods();
                        if (fridayRanges == null) fridayLayout.setVisibility(View.GONE);
                        else {
                            fridayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < fridayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += fridayRanges[i];
                            }
                            final TextView fridayBody = (TextView) fridayLayout.findViewById(R.id.friday_values);
                            fridayBody.setText(range);
                        }
                        // saturday
                        final View saturdayLayout = inflated.findViewById(R.id.saturday);
                        final TextView saturdayLabel = (TextView) saturdayLayout.findViewById(R.id.saturday_label);
                        saturdayLabel.setText(R.string.saturday);
                        String[] saturdayRanges = hour.getSaturdayPeriods();
                        if (saturdayRanges == null) saturdayLayout.setVisibility(View.GONE);
                        else {
                            saturdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < saturdayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += saturdayRanges[i];
                            }
                            final TextView saturdayBody = (TextView) saturdayLayout.findViewById(R.id.saturday_values);
                            saturdayBody.setText(range);
                        }
                        // sunday
                        final View sundayLayout = inflated.findViewById(R.id.sunday);
                        final TextView sundayLabel = (TextView) sundayLayout.findViewById(R.id.sunday_label);
                        sundayLabel.setText(R.string.sunday);
                        String[] sundayRanges = hour.getSundayPeriods();
                        if (sundayRanges == null) sundayLayout.setVisibility(View.GONE);
                        else {
                            sundayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < sundayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += sundayRanges[i];
                            }
                            final TextView sundayBody = (TextView) sundayLayout.findViewById(R.id.sunday_values);
                            sundayBody.setText(range);
                        }
                        // everyday
                        final View everydayLayout = inflated.findViewById(R.id.everyday);
                        final TextView everydayLabel = (TextView) everydayLayout.findViewById(R.id.everyday_label);
                        everydayLabel.setText(R.string.everyday);
                        String[] everydayRanges = hour.getEverydayPeriods();
                        if (everydayRanges == null) everydayLayout.setVisibility(View.GONE);
                        else {
                            everydayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < everydayRanges.length; i++) {
                                if (i > 0) range += "\t";
                                range += everydayRanges[i];
                            }
                            final TextView everydayBody = (TextView) everydayLayout.findViewById(R.id.everyday_values);
                            everydayBody.setText(range);
                        }

                        // journée unique, hors toute l'année (0 et 0) : le titre remplace le libellé du premier jour visible
                        if ((hour.getStartTime() != 0 || hour.getEndTime() != 0) && Dates.isSameDay(hour.getStartTime(), hour.getEndTime())) {
                            // For a dated period that starts and ends on the same day, the title
                            // replaces the label of the first visible row from Monday to Sunday.
                            // If no day row is shown, the everyday row is made visible and given
                            // the title.
                            if (mondayLayout.getVisibility() == View.VISIBLE)
                                mondayLabel.setText(title.getText());
                            else if (tuesdayLayout.getVisibility() == View.VISIBLE)
                                tuesdayLabel.setText(title.getText());
                            else if (wednesdayLayout.getVisibility() == View.VISIBLE)
                                wednesdayLabel.setText(title.getText());
                            else if (thursdayLayout.getVisibility() == View.VISIBLE)
                                thursdayLabel.setText(title.getText());
                            else if (fridayLayout.getVisibility() == View.VISIBLE)
                                fridayLabel.setText(title.getText());
                            else if (saturdayLayout.getVisibility() == View.VISIBLE)
                                saturdayLabel.setText(title.getText());
                            else if (sundayLayout.getVisibility() == View.VISIBLE)
                                sundayLabel.setText(title.getText());
                            else {
                                everydayLayout.setVisibility(View.VISIBLE);
                                everydayLabel.setText(title.getText());
                            }
                            // When there is a single period and it falls on one day, the row
                            // holding the arrows is hidden, since there is no other page to flip
                            // to.
                            if (count == 1) ((View) next.getParent()).setVisibility(View.GONE);
                        }
                    }
                });
                // Adding the first stub makes the flipper display it, which inflates it at once.
                // Later stubs stay hidden and uninflated until someone reaches them.
                flipper.addView(stub);
            }
            // The first stub, inflated inside addView, leaves the flipper past its last page.
            flipper.setDisplayedChild(0);
            hoursLayout.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (businessHours2 != null && businessHours2.length > 0) {
            final TextView hoursTitle = (TextView) hoursLayout.findViewById(R.id.sheet_business_hours_title);
            hoursTitle.setTextColor(color);
            hoursLayout.setVisibility(View.VISIBLE);
            final ViewFlipper flipper = new ViewFlipper(context);
            flipper.setMeasureAllChildren(false);
            final int count = businessHours2.length;
            for (final Sheet.BusinessHours2 hour : businessHours2) {
                final ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours2);
                stub.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override public void onInflate(final ViewStub stub, final View inflated) {
                        stub.setOnInflateListener(null); // release stub, we have the view now
                        // Follows the same lazy paging scheme as the format above. This format has
                        // no day labels to set and no single-day title rule.
                        final int index = flipper.indexOfChild(inflated);

                        // title
                        final TextView title = (TextView) inflated.findViewById(R.id.title);
                        if (hour.getStartTime() == 0 && hour.getEndTime() == 0)
                            title.setText(R.string.all_year);
                        else {
                            title.setText(Dates.formatPeriod(context.getResources(), hour.getStartTime(), hour.getEndTime()));
                        }

                        // previous and next buttons
                        final ImageView previous = (ImageView) inflated.findViewById(R.id.previous);
                        previous.setColorFilter(textColor);
                        previous.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
                        previous.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(final View v) {
                                flipper.showPrevious();
                            }
                        });
                        final ImageView next = (ImageView) inflated.findViewById(R.id.next);
                        next.setColorFilter(textColor);
                        next.setVisibility(index == count - 1 ? View.INVISIBLE : View.VISIBLE);
                        next.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(final View v) {
                                flipper.getChildAt(index + 1).setVisibility(View.VISIBLE);
                                flipper.showNext();
                            }
                        });

                        // text
                        final TextView text = (TextView) inflated.findViewById(R.id.text);
                        final String html = hour.getText();
                        if (html == null || html.length() == 0) {
                            // masquer
                            text.setVisibility(View.GONE);
                        } else {
                            // montrer
                            text.setText(html);
                            text.setVisibility(View.VISIBLE);
                        }

                        // monday
                        final View mondayLayout = inflated.findViewById(R.id.monday);
                        Sheet.BusinessHours2.Period[] mondayRanges = hour.getMondayPeriods();
                        if (mondayRanges == null) mondayLayout.setVisibility(View.GONE);
                        else {
                            mondayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < mondayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = mondayRanges[i];
                                if (i > 0) range += "\t";
                                // Each period prints as start-end, and periods are separated by
                                // tabs, so 9:00 to 12:00 and 14:00 to 18:00 give 9:00-12:00, a
                                // tab, then 14:00-18:00. A null array hides the day's row.
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView mondayBody = (TextView) mondayLayout.findViewById(R.id.monday_values);
                            mondayBody.setText(range);
                        }
                        // tuesday
                        final View tuesdayLayout = inflated.findViewById(R.id.tuesday);
                        Sheet.BusinessHours2.Period[] tuesdayRanges = hour.getTuesdayPeriods();
                        if (tuesdayRanges == null) tuesdayLayout.setVisibility(View.GONE);
                        else {
                            tuesdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < tuesdayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = tuesdayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView tuesdayBody = (TextView) tuesdayLayout.findViewById(R.id.tuesday_values);
                            tuesdayBody.setText(range);
                        }
                        // wednesday
                        final View wednesdayLayout = inflated.findViewById(R.id.wednesday);
                        Sheet.BusinessHours2.Period[] wednesdayRanges = hour.getWednesdayPeriods();
                        if (wednesdayRanges == null) wednesdayLayout.setVisibility(View.GONE);
                        else {
                            wednesdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < wednesdayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = wednesdayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView wednesdayBody = (TextView) wednesdayLayout.findViewById(R.id.wednesday_values);
                            wednesdayBody.setText(range);
                        }
                        // thursday
                        final View thursdayLayout = inflated.findViewById(R.id.thursday);
                        Sheet.BusinessHours2.Period[] thursdayRanges = hour.getThursdayPeriods();
                        if (thursdayRanges == null) thursdayLayout.setVisibility(View.GONE);
                        else {
                            thursdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < thursdayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = thursdayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView thursdayBody = (TextView) thursdayLayout.findViewById(R.id.thursday_values);
                            thursdayBody.setText(range);
                        }
                        // friday
                        final View fridayLayout = inflated.findViewById(R.id.friday);
                        Sheet.BusinessHours2.Period[] fridayRanges = hour.getFridayPeriods();
                        if (fridayRanges == null) fridayLayout.setVisibility(View.GONE);
                        else {
                            fridayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < fridayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = fridayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView fridayBody = (TextView) fridayLayout.findViewById(R.id.friday_values);
                            fridayBody.setText(range);
                        }
                        // saturday
                        final View saturdayLayout = inflated.findViewById(R.id.saturday);
                        Sheet.BusinessHours2.Period[] saturdayRanges = hour.getSaturdayPeriods();
                        if (saturdayRanges == null) saturdayLayout.setVisibility(View.GONE);
                        else {
                            saturdayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < saturdayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = saturdayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView saturdayBody = (TextView) saturdayLayout.findViewById(R.id.saturday_values);
                            saturdayBody.setText(range);
                        }
                        // sunday
                        final View sundayLayout = inflated.findViewById(R.id.sunday);
                        Sheet.BusinessHours2.Period[] sundayRanges = hour.getSundayPeriods();
                        if (sundayRanges == null) sundayLayout.setVisibility(View.GONE);
                        else {
                            sundayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < sundayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = sundayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView sundayBody = (TextView) sundayLayout.findViewById(R.id.sunday_values);
                            sundayBody.setText(range);
                        }
                        // everyday
                        final View everydayLayout = inflated.findViewById(R.id.everyday);
                        Sheet.BusinessHours2.Period[] everydayRanges = hour.getEverydayPeriods();
                        if (everydayRanges == null) everydayLayout.setVisibility(View.GONE);
                        else {
                            everydayLayout.setVisibility(View.VISIBLE);
                            String range = "";
                            for (int i = 0; i < everydayRanges.length; i++) {
                                Sheet.BusinessHours2.Period period = everydayRanges[i];
                                if (i > 0) range += "\t";
                                range += period.getStart() + "-" + period.getEnd();
                            }
                            final TextView everydayBody = (TextView) everydayLayout.findViewById(R.id.everyday_values);
                            everydayBody.setText(range);
                        }
                    }
                });
                flipper.addView(stub);
            }
            // The first stub, inflated inside addView, leaves the flipper past its last page.
            flipper.setDisplayedChild(0);
            hoursLayout.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (businessHours != null && businessHours.length > 0) {
            final TextView hoursTitle = (TextView) hoursLayout.findViewById(R.id.sheet_business_hours_title);
            hoursTitle.setTextColor(color);
            hoursLayout.setVisibility(View.VISIBLE);
            for (final Sheet.BusinessHours hour : businessHours) {
                // ajouter une nouvelle période dans la liste
                final View hoursItem = inflater.inflate(R.layout.sheet_period, hoursLayout, false);
                final TextView hoursPeriod = (TextView) hoursItem.findViewById(R.id.period);

                String label = hour.getLabel();
                String separator = res.getString(R.string.separator).replace('-', ' ');
                // Dates.format returning null becomes an empty string. Without a label the row
                // shows only the date range. Otherwise it shows the label, the separator and the
                // range, with the bold span on the label and separator.
                String from = Dates.format(res, hour.getStartTime(), hour.getEndTime());
                if (from == null) {
                    from = "";
                } else {
                    from = Text.capitalizeFirstLetter(from);
                }
                if (label == null || label.length() == 0) {
                    hoursPeriod.setText(from);
                } else {
                    SpannableString fullRange = new SpannableString(label + separator + from);
                    fullRange.setSpan(new RobotoBoldSpan(), 0, fullRange.length() - from.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    hoursPeriod.setText(fullRange);
                }

                final TextView hoursDescription = (TextView) hoursItem.findViewById(R.id.period_description);
                // The optional description line below the period is hidden when it is null or
                // empty.
                final String periodDescription = hour.getDescription();
                if (periodDescription == null || periodDescription.length() == 0)
                    hoursDescription.setVisibility(View.GONE);
                else {
                    hoursDescription.setVisibility(View.VISIBLE);
                    hoursDescription.setText(periodDescription);
                }

                hoursLayout.addView(hoursItem);
            }
        }

        // paiements acceptés
        final ViewGroup acceptedPaymentsLayout = (ViewGroup) content.findViewById(R.id.sheet_accepted_payments);
        final Sheet.AcceptedPayment[] acceptedPayments = sheet.getAcceptedPayments();
        if (acceptedPayments.length == 0) {
            acceptedPaymentsLayout.setVisibility(View.GONE);
        } else {
            final TextView paymentsTitle = (TextView) acceptedPaymentsLayout.findViewById(R.id.sheet_accepted_payments_title);
            paymentsTitle.setTextColor(color);
            acceptedPaymentsLayout.setVisibility(View.VISIBLE);
            final TextView paymentsText = (TextView) acceptedPaymentsLayout.findViewById(R.id.sheet_accepted_payments_text);
            // Collects each payment's name and joins them with a comma and a space in the array's
            // order.
            final List<String> names = new ArrayList<String>(acceptedPayments.length);
            for (final Sheet.AcceptedPayment payment : acceptedPayments)
                names.add(payment.getName());
            paymentsText.setText(TextUtils.join(", ", names));
        }

        // langues parlées
        final FlowLayout languagesContainer = (FlowLayout) content.findViewById(R.id.sheet_languages);
        for (int index = languagesContainer.getChildCount(); index > 1; index--)
            languagesContainer.removeViewAt(index - 1);
        final Locales.Languages locales[] = sheet.getSpokenLanguages();
        if (locales.length == 0)
            languagesContainer.setVisibility(View.GONE);
        else {
            languagesContainer.setVisibility(View.VISIBLE);

            // Flag sizes scale with the screen density and are then multiplied by 1.5. At density
            // 2 the width is ceil(47.66) = 48, times 1.5 gives 72 px, and the height is 32 times
            // 1.5, which gives 48 px. The spacing is round(4 × 2) = 8 px.
            final float density = res.getDisplayMetrics().density;
            final int spacing = Math.round(4f * density);
            final int flagWidth = (int) (Math.ceil(23.83d * density) * 1.5d);
            final int flagHeight = (int) (Math.ceil(16f * density) * 1.5);
            for (final Locales.Languages lang : locales) {
                final ImageView flag = new ImageView(context);
                flag.setScaleType(ImageView.ScaleType.CENTER_CROP);
                flag.setImageResource(lang.drawableRes);
                flag.setAdjustViewBounds(true);
                final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(flagWidth, flagHeight);
                // The margins add one extra pixel on the left, top and bottom sides but not on the
                // right.
                params.setMargins(spacing + 1, spacing + 1, spacing, spacing + 1);
                flag.setLayoutParams(params);

                flag.setBackgroundResource(R.drawable.flag_background);
                // Each flag is cropped to its box and framed by the flag_background drawable
                // through 2 px of padding. The image itself is the drawable tied to the language
                // value.
                final int p = 2;
                flag.setPadding(p, p, p, p);

                languagesContainer.addView(flag);
            }
        }

        // logos labels etc.
        final FlowLayout logosLayout = (FlowLayout) content.findViewById(R.id.sheet_logos);
        // Unlike the sections above, every child is removed here, the first one included.
        for (int index = logosLayout.getChildCount(); index > 0; index--)
            logosLayout.removeViewAt(index - 1);
        final Sheet.Logo[] logos = sheet.getLogos();
        if (logos.length == 0) {
            logosLayout.setVisibility(View.GONE);
        } else {
            logosLayout.setVisibility(View.VISIBLE);
            final float density = res.getDisplayMetrics().density;
            final int spacing = Math.round(4f * density);
            final float fontSizeDimen = res.getDimension(R.dimen.adaptive_font_size_18);
            for (final Sheet.Logo logo : logos) {
                final String url = logo.getImageUrl();
                // Each logo is a square four times the adaptive font dimension, so a 36 px
                // dimension gives 144 by 144 px.
                final int width = Math.round(fontSizeDimen * 4f);
                final int height = Math.round(fontSizeDimen * 4f);
                final RequestFixedWidthImageView image = new RequestFixedWidthImageView(context);
                final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
                params.setMargins(spacing, spacing, spacing, spacing);
                image.setLayoutParams(params);
                logosLayout.addView(image);
                // The view is attached to the layout before setBitmapAsync starts loading its URL.
                image.setBitmapAsync(url, false);
            }
        }

        // vidéos associées
        final ViewGroup videosLayout = (ViewGroup) content.findViewById(R.id.sheet_videos);
        // Removes every child, the first one included, before the videos are rebuilt.
        for (int index = videosLayout.getChildCount(); index > 0; index--)
            videosLayout.removeViewAt(index - 1);
        final Sheet.Video[] videos = sheet.getVideos();
        if (videos.length == 0) {
            videosLayout.setVisibility(View.GONE);
        } else {
            videosLayout.setVisibility(View.VISIBLE);
            for (final Sheet.Video video : videos) {
                // ajouter une nouvelle vidéo dans la liste
                final View videoItem = inflater.inflate(R.layout.sheet_video, videosLayout, false);
                final RequestFixedWidthImageView thumbnail = (RequestFixedWidthImageView) videoItem.findViewById(R.id.sheet_video_thumbnail);
                final TextView videoName = (TextView) videoItem.findViewById(R.id.sheet_video_name);

                videoName.setText(video.getName());
                videoItem.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        try {
                            // Tapping a video opens its URL externally. Any failure shows the URL
                            // in a long toast instead.
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            context.startActivity(intent);
                        } catch (final Exception e) {
                            Toast.makeText(context, video.getUrl(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                videosLayout.addView(videoItem);

                // Resolving the thumbnail is deferred to a pre-draw pass, after layout.
                // Thumbnails.loadThumbnail reports a URL through its callback, which then loads
                // that URL into the thumbnail.
                thumbnail.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        videosLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
                            @Override public void onThumbnailUrl(String thumbnailUrl) {
                                thumbnail.setBitmapAsync(thumbnailUrl, true, videoItem, null, 0);
                            }
                        });
                        return true;
                    }
                });
            }
        }

        // réservation en ligne
        final View bookingLayout = content.findViewById(R.id.sheet_booking);
        final String bookingUrl = sheet.getBookingUrl();
        if (bookingUrl == null || bookingUrl.length() == 0) {
            bookingLayout.setVisibility(View.GONE);
        } else {
            bookingLayout.setVisibility(View.VISIBLE);
            final View bookNowButton = bookingLayout.findViewById(R.id.sheet_book_now);
            // A button that implements ConnectivityDependent is put in its online state before
            // being tinted with textColor.
            if (bookNowButton instanceof ConnectivityDependent)
                ((ConnectivityDependent) bookNowButton).online();
            bookNowButton.getBackground().setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
            bookNowButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.BOOK_ONLINE);
                    // When BOOKING_NEEDS_ACCOUNT is set, the booking URL is wrapped in a prebuilt
                    // web item with the key reserver and the online-booking title. It is then
                    // posted with the sheet as an OverviewEvent on the DATA bus. Otherwise the URL
                    // is opened externally.
                    if (App.Options.BOOKING_NEEDS_ACCOUNT.get()) {
                        final Web.Prebuilt web = Version.CURRENT
                                .createWeb(source, sheet.getFullId(), "reserver", context.getString(R.string.online_booking), bookingUrl, true);
                        Events.DATA.post(new Item.OverviewEvent(web, sheet));
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    }
                }
            });
        }

        // partager
        final View shareLayout = content.findViewById(R.id.sheet_share);
        final String shareUrl = sheet.getShareUrl();
        // The share button is hidden when the sheet has no share URL. The listener is attached
        // either way; it reads the URL when clicked and sends the sheet name as subject and the
        // URL as plain text.
        if (shareUrl == null) {
            shareLayout.setVisibility(View.GONE);
        } else {
            shareLayout.setVisibility(View.VISIBLE);
        }
        shareLayout.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sheet.getName());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sheet.getShareUrl());
                getContext().startActivity(sharingIntent);
            }
        });

        // group capacity
        final View capacityLayout = content.findViewById(R.id.sheet_group_capacity);
        final Sheet.GroupCapacity groupCapacity = sheet.getGroupCapacity();
        // A capacity of -1 or less stands for no value, and its row is hidden. Any other number is
        // shown followed by the people string, so 0 gives 0 and that string.
        capacityLayout.setVisibility(groupCapacity == null ? View.GONE : View.VISIBLE);
        if (groupCapacity != null) {
            final TextView capacityTitle = (TextView) capacityLayout.findViewById(R.id.sheet_group_capacity_title);
            capacityTitle.setTextColor(color);
            capacityLayout.setVisibility(View.VISIBLE);

            final TextView capacityDescription = (TextView) capacityLayout.findViewById(R.id.sheet_group_capacity_description);
            String capacityText = groupCapacity.getDescription();
            capacityDescription.setVisibility(capacityText == null ? View.GONE : View.VISIBLE);
            if (capacityText != null) capacityDescription.setText(capacityText);

            final TextView capacityRoom = (TextView) capacityLayout.findViewById(R.id.sheet_group_capacity_room);
            int roomCapacity = groupCapacity.getMeetingsRoomsCapacity();
            View roomParent = (View) capacityRoom.getParent();
            roomParent.setVisibility(roomCapacity > -1 ? View.VISIBLE : View.GONE);
            if (roomCapacity > -1)
                capacityRoom.setText(roomCapacity + " " + res.getString(R.string.people_s));

            final TextView capacityMax = (TextView) capacityLayout.findViewById(R.id.sheet_group_capacity_max);
            int maxCapacity = groupCapacity.getMaxCapacity();
            View maxParent = (View) capacityMax.getParent();
            maxParent.setVisibility(maxCapacity > -1 ? View.VISIBLE : View.GONE);
            if (maxCapacity > -1)
                capacityMax.setText(maxCapacity + " " + res.getString(R.string.people_s));
        }
    }

    /**
     * Pager adapter for the photo pages plus one trailing submit page. Photo views are recycled
     * through a stack, and every page forwards its clicks to the pager, whose listener chooses the
     * action.
     */
    static class PictureAdapter extends PagerAdapter {

        /**
         * Holds image views released by destroyItem and reuses them last in, first out, because
         * push and poll both work on the head of the list.
         */
        private LinkedList<RequestFixedWidthImageView> mRecycle = new LinkedList<RequestFixedWidthImageView>();
        private final String[] mUrls;

        public PictureAdapter(final String[] urls) {
            this.mUrls = urls;
        }

        @Override public int getCount() {
            // mUrls.length + 1 is never below 1, so the count is the number of photos plus the
            // submit page; 0 URLs give 1 page.
            return Math.max(1, mUrls.length + 1);
        }

        @Override public Object instantiateItem(final ViewGroup container, final int position) {
            final Context context = container.getContext();
            // Position mUrls.length, which is 0 when there are no URLs, is the submit page. It is
            // inflated fresh each time and never recycled.
            if (mUrls.length == 0 || position == mUrls.length) {
                final View view = LayoutInflater.from(context).inflate(R.layout.submit_picture, container, false);
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        container.performClick();
                    }
                });
                return view;
            } else {
                RequestFixedWidthImageView view = mRecycle.poll();
                if (view == null) view = new RequestFixedWidthImageView(context);
                {
                    final RequestFixedWidthImageView imageView = view;
                    // image par défaut si l'URL est absente
                    final String url = mUrls[position] == null ? App.Images.DEFAULT.getUrl() : mUrls[position];

                    // Loading waits for the view's pre-draw pass, after it has been added and laid
                    // out, so the image view has its size when the request starts. The listener
                    // removes itself on the first pass.
                    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override public boolean onPreDraw() {
                            imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            imageView.setBitmapAsync(url, true, container, null, 0);
                            return true;
                        }
                    });
                }
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(final View v) {
                        container.performClick();
                    }
                });
                return view;
            }
        }

        @Override public void destroyItem(final ViewGroup container, final int position, final Object item) {
            // Photo views are cleared, detached and pushed for reuse. Any other page view is
            // simply removed from the pager.
            if (item instanceof RequestFixedWidthImageView) {
                final RequestFixedWidthImageView image = (RequestFixedWidthImageView) item;
                image.setImageDrawable(null);
                container.removeView(image);
                mRecycle.push(image);
            } else if (item instanceof View)
                container.removeView((View) item);
        }

        @Override public boolean isViewFromObject(final View view, final Object object) {
            // A page's object is its own view, so identity matches it.
            return view == object;
        }

    }

    /**
     * Span that switches text to a bold asset typeface and a fixed dark grey. As a
     * MetricAffectingSpan it is applied both when measuring and when drawing, so line widths are
     * computed with the bold face.
     */
    private static class RobotoBoldSpan extends MetricAffectingSpan {

        /**
         * Shared by every instance, so all spans use the same colour.
         */
        private static int mColor = Color.parseColor("#444444");

        @Override public void updateDrawState(TextPaint tp) {
            apply(tp);
        }

        @Override public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        private static void apply(Paint tp) {
            // Takes the typeface from the shared instance that loads the bold font from the app's
            // assets.
            tp.setTypeface(AssetsTypeface.RobotoBold.INSTANCE.getTypeface());
            tp.setColor(mColor);
        }

    }

}
