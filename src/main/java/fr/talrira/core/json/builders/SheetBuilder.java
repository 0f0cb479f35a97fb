/*
 * Turns one JSON record into an immutable sheet object, either a light Overview or a full Detailed
 * view, and the two enum constants each name the class they stand for. Each constructor first
 * hands the identifiers and the JSON to its generic base class, then reads its own keys once into
 * final fields, so the getters only return stored values and never parse again. Detailed also
 * builds the small value classes declared at the bottom of the file for pictures, videos, prices,
 * opening hours and similar lists, dropping entries that lack their required strings. Missing keys
 * become fixed fallbacks: null strings, zero counts, NaN coordinates, empty arrays for most lists,
 * and null for the three opening-hours lists and for group capacity. Detailed.simplify rebuilds an
 * Overview from the source, parent id and JSON that its base class exposes, so both views can come
 * from one record.
 */
package fr.talrira.core.json.builders;

import android.content.res.Resources;
import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Prices;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Builder} implementation allowing to build {@link Sheet} instances.
 *
 */
public enum SheetBuilder implements Builder<Sheet> {

    /**
     * Instance being linked to the {@link fr.talrira.core.types.Sheet.Overview} class.
     */
    OVERVIEW(Overview.class),

    /**
     * Instance being linked to the {@link fr.talrira.core.types.Sheet.Detailed} class.
     */
    DETAILED(Detailed.class);

    /**
     * Matches a whole string made of two runs of decimal digits joined by one asterisk, capturing
     * each run as its own group; for example "640*480" gives group 1 "640" and group 2 "480",
     * while "640x480" or " 640*480" do not match because of the ^ and $ anchors.
     */
    private static final Pattern mSizePattern = Pattern.compile("^([0-9]+)\\*([0-9]+)$");

    /**
     * Sheet implementation class tied to this constant; set once by the enum constructor and then
     * only read, through getItemClass.
     */
    private Class<? extends Sheet> mClass;

    /**
     * Runs once per constant when the enum is loaded: OVERVIEW receives Overview.class and
     * DETAILED receives Detailed.class, so the binding is fixed for the life of the process.
     */
    private SheetBuilder(Class<? extends Sheet> theClass) {
        mClass = theClass;
    }

    /**
     * Returns the class given to this constant, letting the code that holds a Builder learn which
     * Sheet variant it produces without building one.
     */
    @Override
    public Class<? extends Sheet> getItemClass() {
        return mClass;
    }

    /**
     * {@link Sheet.Overview} implementation that fetches data from a JSON object.
     *
     */
    static class Overview extends GenericBuilder.Overview implements Sheet.Overview {

        /**
         * Category derived in the constructor from the "bordereau" code, plus the first subtheme
         * title for one code; NONE when the code is missing or is none of those the constructor
         * compares against.
         */
        private final Sheet.Category mCategory;
        private final String mDescription;
        /**
         * Sticker image URL taken from the first "subtheme" entry; null when the list is missing
         * or empty, its first element is not an object, or its URL text is empty.
         */
        private final String mSticker;
        /**
         * Review count read from "rated_count_not_older_than_one_year", a different key from the
         * "rated_count" that Detailed reads, so the two views of one record can report different
         * counts; 0 when "fairguest" is absent.
         */
        private final int mFairguestRatingReviewCount;
        private final float mFairguestRating;
        /**
         * True only when a "fairguest" object exists; its explicit "weighted_rating_is_valid" flag
         * wins, otherwise the value falls back to whether more than ten reviews were counted.
         */
        private final boolean mFairguestRatingValid;

        /**
         * Constructor.
         *
         * @param idSource the identifier of the parent source
         * @param idParent the identifier of the parent item
         * @param json     the data to parse
         */
        Overview(String idSource, String idParent, JSONObject json) {
            // The base class reads its shared fields from the same JSON before the keys specific
            // to this view are read below.
            super(idSource, idParent, json);

            // Stays null when the record has no "description" key; the null is passed as the
            // fallback argument of stringValue.
            mDescription = stringValue(json, "description", null);
            final String bordereau = stringValue(json, "bordereau", null);
            final Sheet.Category category;
            // Compares the code by exact, case-sensitive string equality, checking the branches
            // from top to bottom. For example "RES" gives DINING, "HOT" or "VIL" give
            // ACCOMMODATION, "ITI" gives ROUTE, and a code not listed here, including a lower-case
            // "res", falls to the final NONE branch just as a missing code does.
            if (bordereau == null)
                category = Sheet.Category.NONE;
            else if ("FMA".equals(bordereau))
                category = Sheet.Category.EVENT;
            else if ("RES".equals(bordereau))
                category = Sheet.Category.DINING;
            else if ("HPA".equals(bordereau) || "HLO".equals(bordereau) || "HOT".equals(bordereau) || "LOC".equals(bordereau) || "VIL".equals(bordereau))
                category = Sheet.Category.ACCOMMODATION;
            else if ("PCU".equals(bordereau)) {
                // This code is the only one whose category also depends on the subtheme list:
                // CLIPP_CITY when the first subtheme's title is exactly "ClippCity", and MONUMENT
                // when the list is missing, empty or has another first title. Detailed.isClippCity
                // makes the same title test for the app-link flag.
                JSONArray array = arrayValue(json, "subtheme", null);
                if (array == null || array.length() <= 0 || !"ClippCity".equals(stringValue(array.optJSONObject(0), "title")))
                    category = Sheet.Category.MONUMENT;
                else
                    category = Sheet.Category.CLIPP_CITY;
            } else if ("ASC".equals(bordereau) || "LOI".equals(bordereau) || "PNA".equals(bordereau) || "DEG".equals(bordereau) || "PRD".equals(bordereau))
                category = Sheet.Category.ACTIVITY;
            else if ("ORG".equals(bordereau))
                category = Sheet.Category.SERVICES;
            else if ("ITI".equals(bordereau))
                category = Sheet.Category.ROUTE;
            else
                category = Sheet.Category.NONE;

            // Assigned through a local variable because the branches above are a chain of
            // alternatives and a final field may only be set once.
            mCategory = category;
            // The subtheme list is read again here, independently of the category code, so a
            // sticker is kept for a record of any category and not only for the branch above that
            // looked at subthemes.
            final JSONArray subtheme = arrayValue(json, "subtheme", null);
            if (subtheme != null && subtheme.length() != 0) {
                final JSONObject obj = subtheme.optJSONObject(0);
                // The one-argument optString gives an empty string for a missing key in org.json,
                // and the next test folds that empty string into null, so callers only ever test
                // the sticker for null.
                String url = obj == null ? null : obj.optString("url");
                if (url == null || url.length() == 0)
                    url = null;

                mSticker = url;
            } else
                mSticker = null;

            // Each fairguest value falls back on its own: with no "fairguest" object the count is
            // 0, the rating 0.0f and the validity false; with the object present but a key
            // missing, that single value takes the same fallback.
            final JSONObject fairguest = objectValue(json, "fairguest", null);
            mFairguestRatingReviewCount = fairguest == null ? 0 : fairguest.optInt("rated_count_not_older_than_one_year", 0);
            mFairguestRating = fairguest == null ? 0.0f : (float) fairguest.optDouble("weighted_rating", 0.0);
            // The fallback reads mFairguestRatingReviewCount, which is why that field is assigned
            // first. Example: no "weighted_rating_is_valid" key with 11 counted reviews gives
            // true, with 10 gives false; an explicit flag in the JSON is used whatever the count
            // is.
            mFairguestRatingValid = fairguest != null && fairguest.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10);
        }

        /**
         * The getters below return the values fixed in the constructor; nothing is looked up again
         * in the JSON.
         */
        @Override
        public Sheet.Category getCategory() {
            return mCategory;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getStickerUrl() {
            return mSticker;
        }

        @Override
        public int getFairguestRatingReviewCount() {
            return mFairguestRatingReviewCount;
        }

        @Override
        public float getFairguestRating() {
            return mFairguestRating;
        }

        @Override
        public boolean isFairguestRatingValid() {
            return mFairguestRatingValid;
        }

    }

    /**
     * {@link Sheet.Detailed} implementation that fetches data from a JSON object.
     *
     */
    static class Detailed extends GenericBuilder.Detailed implements Sheet.Detailed {

        /**
         * Every field below is final and set exactly once in the constructor, so a Detailed
         * instance never changes after it is built; the arrays and maps are handed out by the
         * getters as they are stored.
         */
        private final String mSubtitle;
        /**
         * Address text of one or two lines assembled from four separate keys; null only when all
         * four keys are absent.
         */
        private final String mAddress;
        private final String mPhoneNumber;
        /**
         * Website, availability and booking links pass through Web.Utils.fixEncode before being
         * stored; phone number and e-mail are stored exactly as read.
         */
        private final String mWebsite;
        private final String mEmail;
        private final String mDescription;
        private final String mCatchphrase;
        private final String mAvailabilityUrl;
        private final String mBookingUrl;
        /**
         * Start and end times as returned by Dates.longValue for "start_date" and "end_date", or 0
         * when the key is absent.
         */
        private final long mStart;
        private final long mEnd;
        /**
         * Coordinates are NaN, not 0, when "geolocation" or one of its keys is missing, so a
         * caller must test with Float.isNaN rather than against zero, and NaN never compares equal
         * to itself.
         */
        private final float mLatitude;
        private final float mLongitude;
        /**
         * Review count and average taken from "comment_summary" as ints; optInt truncates a
         * fractional average, so 4.7 is stored as 4, and both are 0 when the object is absent.
         */
        private final int mRatingCount;
        private final int mRating;
        private final int mFairguestRatingReviewCount;
        private final float mFairguestRating;
        private final boolean mFairguestRatingValid;
        /**
         * Expression text mapped to its count, in the order the JSON lists them; never null, since
         * every branch of the constructor assigns at least an empty map.
         */
        private final LinkedHashMap<String, Integer> mFairguestExpressions;
        /**
         * Five counts ordered from rating 5 down to rating 1, so index 0 holds the count of fives;
         * null when the record has no "fairguest" object.
         */
        private final int[] mFairguestRatings;
        /**
         * True when the record is flagged "can_link_to_museums" or carries the ClippCity subtheme.
         */
        private final boolean mCanLinkToApp;
        private final String mShareUrl;
        private final Item.LabelRating[] mLabelRatings;
        private final Sheet.Logo[] mLogos;
        private final Sheet.Video[] mVideos;
        private final Sheet.Picture[] mPictures;
        private final String[] mAudioUrls;
        private final String[] mPdfUrls;
        private final Sheet.Service[] mServices;
        private final Sheet.Accessibility[] mAccessibilities;
        private final Sheet.Price[] mPrices;
        /**
         * The three opening-hours arrays are null when their JSON key is absent and an array,
         * possibly empty, otherwise; the other list fields fall back to empty arrays instead, so
         * callers must null-check only these.
         */
        private final Sheet.BusinessHours2[] mDates2;
        /**
         * Null when "group_capacity" is absent; otherwise always an object, even when all three of
         * its inner keys are missing.
         */
        private final Sheet.GroupCapacity mGroupCapacity;
        private final Sheet.BusinessHours70[] mDates70;
        private final Sheet.BusinessHours[] mDates;
        private final Sheet.AcceptedPayment[] mPayments;
        private final Locales.Languages[] mLanguages;
        /**
         * Empty immutable map when "social" is absent, otherwise a HashMap holding up to six
         * entries, one per network that has a URL.
         */
        private final Map<Sheet.SocialMedia, String> mSocialMediaUrls;

        /**
         * Returns true only when the first element of "subtheme" is an object whose title is
         * exactly "ClippCity". getJSONObject throws JSONException when that element is not an
         * object, and the catch turns this into false, as a missing or empty array does.
         */
        private static boolean isClippCity(JSONObject json) {
            final JSONArray array = arrayValue(json, "subtheme", null);
            if (array != null && array.length() != 0)
                try {
                    final JSONObject obj = array.getJSONObject(0);
                    if (obj == null)
                        return false;

                    return "ClippCity".equals(stringValue(obj, "title", null));
                } catch (JSONException error) {
                    return false;
                }
            else
                return false;
        }

        /**
         * Constructor.
         *
         * @param idSource the identifier of the parent source
         * @param idParent the identifier of the parent item
         * @param json     the data to parse
         */
        Detailed(String idSource, String idParent, JSONObject json, Location location) {
            // The base class reads its shared fields from the same JSON before anything specific
            // to the detailed view is parsed.
            super(idSource, idParent, json);

            mSubtitle = stringValue(json, "subtitle", null);

            final String city = stringValue(json, "city", null);
            final String address = stringValue(json, "address", null);
            final String zipCode = stringValue(json, "zipcode", null);
            final String neighborHood = stringValue(json, "neighborhood", null);
            // With all four keys absent the address is null. Otherwise the first line is the
            // address and the second is zip code, upper-cased city and neighborhood in brackets.
            // Example: address "A", zipcode "Z", city "c" and neighborhood "N" give "A\nZ C (N)";
            // only neighborhood "N" and zipcode "Z" give "Z N". The zip code is only written
            // beside a city or neighborhood, so a record holding just a zip code yields an empty
            // string, not null.
            if (city == null && address == null && zipCode == null && neighborHood == null)
                mAddress = null;
            else {
                // The capacity of 255 is only a starting size; the builder grows as needed for
                // longer addresses.
                final StringBuilder builder = new StringBuilder(255);
                if (address != null) {
                    builder.append(address);
                    // The line break is written only when a second line will follow, so an address
                    // with no city or neighborhood has no trailing newline.
                    if (city != null || neighborHood != null)
                        builder.append('\n');
                }

                if (city != null || neighborHood != null) {
                    if (zipCode != null) {
                        builder.append(zipCode);
                        builder.append(' ');
                    }

                    if (city != null) {
                        // The no-argument toUpperCase uses the device's default locale, so the
                        // upper-cased city text can differ between locales.
                        builder.append(city.toUpperCase());
                        if (neighborHood != null) {
                            builder.append(" (");
                            builder.append(neighborHood);
                            builder.append(')');
                        }
                    } else
                        builder.append(neighborHood);
                }

                mAddress = builder.toString();
            }

            // Phone number kept as raw text; no formatting or validation is applied here.
            mPhoneNumber = stringValue(json, "telephone", null);
            final String webSite = stringValue(json, "website", null);
            mWebsite = webSite == null ? null : Web.Utils.fixEncode(webSite);
            mEmail = stringValue(json, "email", null);
            mDescription = stringValue(json, "description", null);
            mCatchphrase = stringValue(json, "catchphrase", null);
            final String availabilityLink = stringValue(json, "availability_url", null);
            mAvailabilityUrl = availabilityLink == null ? null : Web.Utils.fixEncode(availabilityLink);
            final String bookingLink = stringValue(json, "reservation_url", null);
            mBookingUrl = bookingLink == null ? null : Web.Utils.fixEncode(bookingLink);
            final String start = stringValue(json, "start_date", null);
            // Both dates use 0L as the value for a missing key; a present key is stored exactly as
            // Dates.longValue returns it.
            mStart = start == null ? 0L : Dates.longValue(start);
            final String end = stringValue(json, "end_date", null);
            mEnd = end == null ? 0L : Dates.longValue(end);
            final JSONObject geoLocation = objectValue(json, "geolocation", null);
            // The JSON doubles are narrowed to float, which keeps about seven significant digits
            // of each coordinate.
            mLatitude = geoLocation == null ? Float.NaN : (float) geoLocation.optDouble("latitude", Double.NaN);
            mLongitude = geoLocation == null ? Float.NaN : (float) geoLocation.optDouble("longitude", Double.NaN);

            final JSONObject commentSummary = objectValue(json, "comment_summary", null);
            mRatingCount = commentSummary == null ? 0 : commentSummary.optInt("count", 0);
            mRating = commentSummary == null ? 0 : commentSummary.optInt("average", 0);

            final JSONObject fairguest = objectValue(json, "fairguest", null);
            // Reads "rated_count", a different key from the one Overview reads, so simplify can
            // report another review count for the same record.
            mFairguestRatingReviewCount = fairguest == null ? 0 : fairguest.optInt("rated_count", 0);
            mFairguestRating = fairguest == null ? 0.0f : (float) fairguest.optDouble("weighted_rating", 0.0);
            // Same fallback as Overview: without an explicit "weighted_rating_is_valid" flag, 11
            // reviews give true and 10 give false; the count is assigned first because the
            // fallback reads it.
            mFairguestRatingValid = fairguest != null && fairguest.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10);
            // Without a fairguest object the expressions map is empty while the per-rating counts
            // stay null, so callers must null-check only the counts.
            if (fairguest == null) {
                mFairguestExpressions = new LinkedHashMap<>(0);
                mFairguestRatings = null;
            } else {
                // Always five elements when fairguest is present: index 0 is count_rating_5 and
                // index 4 is count_rating_1, with 0 for any missing key.
                mFairguestRatings = new int[]{
                        fairguest.optInt("count_rating_5", 0),
                        fairguest.optInt("count_rating_4", 0),
                        fairguest.optInt("count_rating_3", 0),
                        fairguest.optInt("count_rating_2", 0),
                        fairguest.optInt("count_rating_1", 0)
                };

                // The expressions object is looked up on the top-level record, not inside
                // fairguest, and only when fairguest exists; a missing "expressions" object or
                // "most" array gives an empty map.
                final JSONObject expressions = objectValue(json, "expressions", null);
                if (expressions == null)
                    mFairguestExpressions = new LinkedHashMap<>(0);
                else {
                    final JSONArray ratings = arrayValue(expressions, "most", null);
                    if (ratings == null)
                        mFairguestExpressions = new LinkedHashMap<>(0);
                    else {
                        // Entries are kept only with a count above 0. A repeated expression text
                        // overwrites the earlier count but keeps its first position, as
                        // LinkedHashMap does on re-insertion; for example [{a,3},{b,0},{a,5}]
                        // gives {a=5}.
                        mFairguestExpressions = new LinkedHashMap<>(ratings.length());
                        for (int i = 0; i < ratings.length(); ++i) {
                            final JSONObject rating = ratings.optJSONObject(i);
                            if (rating != null) {
                                final String expression = rating.optString("expression");
                                final int count = rating.optInt("count", 0);
                                if (expression != null && count > 0)
                                    mFairguestExpressions.put(expression, count);
                            }
                        }
                    }
                }
            }

            // The || short-circuits, so isClippCity is only evaluated when "can_link_to_museums"
            // is false or missing.
            mCanLinkToApp = booleanValue(json, "can_link_to_museums", false) || isClippCity(json);

            // The record id is used only to build the share URL below.
            final String id = stringValue(json, "id", null);
            final JSONObject canonicals = objectValue(json, "canonicals", null);
            // Preference order with "canonicals" present: its "website_prod" value; else the base
            // domain for the current source followed by "/allsheets/" and the id; else its
            // "website" value. Without "canonicals" only the base-domain form is tried, and the
            // URL is null when there is no base domain. Example: base "B" and id "42" give
            // "B/allsheets/42".
            if (canonicals != null) {

                String shareUrl = stringValue(canonicals, "website_prod", null);
                if (shareUrl == null) {
                    // The base domain is looked up with the application-wide source from
                    // App.get().getSource(), not with the idSource passed to this constructor.
                    String baseShareUrl = App.Names.DIFFUSION_DOMAINE.get(App.get().getSource());
                    if (baseShareUrl == null)
                        shareUrl = stringValue(canonicals, "website", null);
                    else
                        shareUrl = baseShareUrl + "/allsheets/" + id;
                }

                mShareUrl = shareUrl;
            } else {
                String baseShareUrl = App.Names.DIFFUSION_DOMAINE.get(App.get().getSource());
                if (baseShareUrl == null)
                    mShareUrl = null;
                else {
                    mShareUrl = baseShareUrl + "/allsheets/" + id;
                }
            }

            // A label rating is kept only with a score above 0 and a non-empty type; elements that
            // are not objects are skipped, and a missing "ratings" key gives an empty array.
            final JSONArray ratings = arrayValue(json, "ratings", null);
            if (ratings == null)
                mLabelRatings = new Item.LabelRating[0];
            else {
                List<Item.LabelRating> list = new ArrayList<>(ratings.length());
                for (int i = 0; i < ratings.length(); ++i) {
                    final JSONObject rating = ratings.optJSONObject(i);
                    if (rating != null) {
                        final int score = rating.optInt("score", 0);
                        // The two-argument optString returns the given null for a missing key,
                        // unlike the one-argument form, which returns an empty string.
                        final String type = rating.optString("type", null);
                        if (score > 0 && type != null && type.length() != 0)
                            list.add(new LabelRatingImpl(score, type));
                    }
                }

                // toArray fills the presized array and returns it, so the stored array has exactly
                // as many slots as entries were kept.
                mLabelRatings = list.toArray(new Item.LabelRating[list.size()]);
            }

            // Each logo needs a nested "img" object with a non-empty "url"; the URL is encoded by
            // LogoImpl rather than here.
            final JSONArray logos = arrayValue(json, "logos", null);
            if (logos == null)
                mLogos = new Sheet.Logo[0];
            else {
                List<Sheet.Logo> list = new ArrayList<>(logos.length());
                for (int i = 0; i < logos.length(); ++i) {
                    final JSONObject logo = logos.optJSONObject(i);
                    if (logo != null) {
                        final JSONObject img = logo.optJSONObject("img");
                        if (img != null) {
                            String imgURL = img.optString("url", null);
                            if (imgURL != null && imgURL.length() > 0) {
                                list.add(new LogoImpl(imgURL));
                            }
                        }
                    }
                }
                mLogos = list.toArray(new Sheet.Logo[list.size()]);
            }

            // A video is kept only when name, source, externalId and url are all non-empty and the
            // source is one of the three names mapped below; its URL is encoded by VideoImpl.
            final JSONArray videos = arrayValue(json, "videos", null);
            if (videos == null)
                mVideos = new Sheet.Video[0];
            else {
                List<Sheet.Video> list = new ArrayList<>(videos.length());
                for (int i = 0; i < videos.length(); ++i) {
                    final JSONObject video = videos.optJSONObject(i);
                    if (video != null) {
                        final String name = video.optString("name", null);
                        final String origin = video.optString("source", null);
                        final String externalId = video.optString("externalId", null);
                        final String url = video.optString("url", null);
                        final Sheet.Video.Origin nativeOrigin;
                        // The source comparison is case-sensitive, so "YouTube" or "Vimeo" leave
                        // nativeOrigin null and the video is dropped by the test below.
                        if ("youtube".equals(origin))
                            nativeOrigin = Sheet.Video.Origin.YOUTUBE;
                        else if ("vimeo".equals(origin))
                            nativeOrigin = Sheet.Video.Origin.VIMEO;
                        else if ("dailymotion".equals(origin))
                            nativeOrigin = Sheet.Video.Origin.DAILYMOTION;
                        else
                            nativeOrigin = null;

                        // Example: {"name":"n","source":"vimeo","externalId":"x","url":"u"} is
                        // kept with origin VIMEO; the same object with "externalId":"" or with no
                        // "url" is dropped.
                        if (name != null && name.length() > 0 && origin != null && origin.length() > 0 && externalId != null && externalId.length() > 0 && url != null && url.length() > 0 && nativeOrigin != null)
                            list.add(new VideoImpl(name, nativeOrigin, externalId, url));
                    }
                }

                mVideos = list.toArray(new Sheet.Video[list.size()]);
            }

            final JSONArray pictures = arrayValue(json, "pictures", null);
            if (pictures == null) {
                final JSONObject img = objectValue(json, "img", null);
                final String url = img == null ? null : stringValue(img, "url", null);
                mPictures = url == null ? new Sheet.Picture[0] : new Sheet.Picture[]{
                        new PictureImpl(Web.Utils.fixEncode(url))
                };
            } else {
                List<Sheet.Picture> list = new ArrayList<>(pictures.length());
                for (int i = 0; i < pictures.length(); ++i) {
                    final JSONObject picture = pictures.optJSONObject(i);
                    if (picture != null) {
                        final String url = picture.optString("url", null);
                        final String author = picture.optString("author", null);
                        final String copyright = picture.optString("copyright", null);
                        if (url != null && url.length() != 0)
                            list.add(new PictureImpl(Web.Utils.fixEncode(url), author, copyright));
                    }
                }

                if (list.size() == 0) {
                    final JSONObject img = objectValue(json, "img", null);
                    final String url = img == null ? null : stringValue(img, "url", null);
                    // Same fallback as the missing-list branch above, applied when every gallery
                    // entry was skipped; this fallback checks the URL for null only, not for empty
                    // text.
                    mPictures = url == null ? new Sheet.Picture[0] : new Sheet.Picture[]{
                            new PictureImpl(Web.Utils.fixEncode(url))
                    };
                } else
                    mPictures = list.toArray(new Sheet.Picture[list.size()]);
            }

            // Audio URLs are kept when non-empty and stored already encoded; a missing key gives
            // an empty array.
            final JSONArray audios = arrayValue(json, "audios", null);
            if (audios == null)
                mAudioUrls = new String[0];
            else {
                List<String> list = new ArrayList<>(audios.length());
                for (int i = 0; i < audios.length(); ++i) {
                    final JSONObject audio = audios.optJSONObject(i);
                    if (audio != null) {
                        final String url = audio.optString("url", null);
                        if (url != null && url.length() != 0)
                            list.add(Web.Utils.fixEncode(url));
                    }
                }

                mAudioUrls = list.toArray(new String[list.size()]);
            }

            // PDF links come from the "pdf" key, with the same rules as the audio list: non-empty
            // URLs only, each passed through fixEncode.
            final JSONArray pdfs = arrayValue(json, "pdf", null);
            if (pdfs == null)
                mPdfUrls = new String[0];
            else {
                List<String> list = new ArrayList<>(pdfs.length());
                for (int i = 0; i < pdfs.length(); ++i) {
                    final JSONObject pdf = pdfs.optJSONObject(i);
                    if (pdf != null) {
                        final String url = pdf.optString("url", null);
                        if (url != null && url.length() != 0)
                            list.add(Web.Utils.fixEncode(url));
                    }
                }

                mPdfUrls = list.toArray(new String[list.size()]);
            }

            // A service needs a non-empty label and a non-empty "values" array; empty value
            // strings are then dropped one by one, so a service whose values are all empty text is
            // still kept, with zero values.
            final JSONArray services = arrayValue(json, "services", null);
            if (services == null)
                mServices = new Sheet.Service[0];
            else {
                ArrayList<Sheet.Service> list = new ArrayList<>(services.length());
                for (int i = 0; i < services.length(); ++i) {
                    final JSONObject service = services.optJSONObject(i);
                    if (service != null) {
                        final String label = service.optString("label", null);
                        final JSONArray values = service.optJSONArray("values");
                        if (label != null && label.length() > 0 && values != null && values.length() > 0) {
                            List<String> strings = new ArrayList<>(values.length());
                            for (int j = 0; j < values.length(); ++j) {
                                final String item = values.optString(j);
                                if (item != null && item.length() > 0)
                                    strings.add(item);
                            }

                            list.add(new ServiceImpl(label, strings.toArray(new String[strings.size()])));
                        }
                    }
                }

                mServices = list.toArray(new Sheet.Service[list.size()]);
            }

            // Unlike the other lists, every object element becomes an entry with no filtering, so
            // label or value may be null.
            final JSONArray accessibility = arrayValue(json, "accessibility", null);
            if (accessibility == null)
                mAccessibilities = new Sheet.Accessibility[0];
            else {
                ArrayList<Sheet.Accessibility> list = new ArrayList<>(accessibility.length());
                for (int i = 0; i < accessibility.length(); ++i) {
                    final JSONObject item = accessibility.optJSONObject(i);
                    if (item != null) {
                        final String label = item.optString("label", null);
                        final String value = item.optString("value", null);
                        list.add(new AccessibilityImpl(label, value));
                    }
                }

                mAccessibilities = list.toArray(new Sheet.Accessibility[list.size()]);
            }

            final JSONArray prices = arrayValue(json, "prices", null);
            if (prices == null)
                mPrices = new Sheet.Price[0];
            else {
                // Resources are fetched once, and only when the record has prices, because
                // Prices.format needs them for every entry.
                final Resources resources = App.get().getResources();
                ArrayList<Sheet.Price> list = new ArrayList<>(prices.length());
                for (int i = 0; i < prices.length(); ++i) {
                    final JSONObject price = prices.optJSONObject(i);
                    if (price != null) {
                        String description = price.optString("label", null);
                        final String categoryName = price.optString("name", null);
                        final String descriptionName = price.optString("description", null);
                        final String minPrice = price.optString("min_price", null);
                        final String maxPrice = price.optString("max_price", null);
                        String value = price.optString("regular_price", null);
                        // A price needs a "label". Its description is then built from label L,
                        // name N and description D: with all three "N(L) - D"; without N "L - D";
                        // without D "N(L)"; with only L just "L".
                        if (description != null) {
                            if (categoryName == null) {
                                if (descriptionName != null)
                                    description += " - " + descriptionName;
                            } else {
                                if (descriptionName == null)
                                    description = categoryName + "(" + description + ")";
                                else
                                    description = categoryName + "(" + description + ") - " + descriptionName;
                            }

                            // The value is the regular price; when that is missing it is
                            // Prices.format of the min and max prices; when both exist it becomes
                            // the regular price, "; ", then the formatted range, e.g. "10; "
                            // followed by Prices.format(resources, "5", null).
                            if (value == null)
                                value = Prices.format(resources, minPrice, maxPrice);
                            else if (minPrice != null || maxPrice != null)
                                value += "; " + Prices.format(resources, minPrice, maxPrice);
                            list.add(new PriceImpl(description, value));
                        }
                    }
                }

                mPrices = list.toArray(new Sheet.Price[list.size()]);
            }

            // Business hours (hours2).
            final JSONArray hours2 = arrayValue(json, "hours2", null);
            // The hours2 list stays null when the key is absent, and is an array otherwise, even
            // if every entry is skipped.
            if (hours2 == null)
                mDates2 = null;
            else {
                List<Sheet.BusinessHours2> list = new ArrayList<>(hours2.length());
                for (int i = 0; i < hours2.length(); ++i) {
                    final JSONObject hour2 = hours2.optJSONObject(i);
                    if (hour2 != null) {
                        final String start2Json = stringValue(hour2, "start_date", null);
                        final String end2Json = stringValue(hour2, "end_date", null);
                        // The whole-year check reads only the text suffixes, so the dates are not
                        // parsed and a start ending "-01-01" paired with an end ending "-12-31"
                        // qualifies even when the two years differ.
                        final long start2, end2;
                        // A period covering a whole year is stored without dates
                        if (start2Json != null && end2Json != null && start2Json.endsWith("-01-01") && end2Json.endsWith("-12-31"))
                            start2 = end2 = 0;
                        else {
                            // Outside the whole-year case, a missing date becomes -1 so that the
                            // test below can tell it apart from the 0 used for a whole year.
                            start2 = start2Json == null ? -1 : Dates.longValue(start2Json);
                            end2 = end2Json == null ? -1 : Dates.longValue(end2Json);
                        }

                        // An entry is dropped when its start is -1 or lower, which includes a
                        // missing "start_date"; a missing "end_date" stays -1 and passes, since -1
                        // is not below -1, and whole-year entries pass with 0 and 0.
                        if (start2 <= -1 || end2 < -1)
                            continue;

                        // Free text of the period, null when absent; it is stored beside the
                        // per-day periods and not derived from them.
                        final String text2 = stringValue(hour2, "text", null);
                        final JSONArray monday2 = arrayValue(hour2, "monday", null);
                        final JSONArray tuesday2 = arrayValue(hour2, "tuesday", null);
                        final JSONArray wednesday2 = arrayValue(hour2, "wednesday", null);
                        final JSONArray thursday2 = arrayValue(hour2, "thursday", null);
                        final JSONArray friday2 = arrayValue(hour2, "friday", null);
                        final JSONArray saturday2 = arrayValue(hour2, "saturday", null);
                        final JSONArray sunday2 = arrayValue(hour2, "sunday", null);
                        final JSONArray everyday2 = arrayValue(hour2, "everyday", null);
                        // The eight day keys, "everyday" included, are parsed the same way below;
                        // a missing key gives null rather than an empty array, so callers can tell
                        // "no key" from "no periods".
                        final Sheet.BusinessHours2.Period[] mondayPeriods;
                        final Sheet.BusinessHours2.Period[] tuesdayPeriods;
                        final Sheet.BusinessHours2.Period[] wednesdayPeriods;
                        final Sheet.BusinessHours2.Period[] thursdayPeriods;
                        final Sheet.BusinessHours2.Period[] fridayPeriods;
                        final Sheet.BusinessHours2.Period[] saturdayPeriods;
                        final Sheet.BusinessHours2.Period[] sundayPeriods;
                        final Sheet.BusinessHours2.Period[] everydayPeriods;

                        // Monday
                        if (monday2 == null)
                            mondayPeriods = null;
                        else {
                            // One slot per JSON element keeps the indexes aligned with the JSON;
                            // an element that is not an object leaves a null slot, and the
                            // one-argument optString gives "" for a missing "start_time" or
                            // "end_time".
                            mondayPeriods = new Sheet.BusinessHours2.Period[monday2.length()];
                            for (int j = 0; j < monday2.length(); ++j) {
                                final JSONObject mondayPeriod = monday2.optJSONObject(j);
                                if (mondayPeriod == null)
                                    mondayPeriods[j] = null;
                                else {
                                    final String periodStart = mondayPeriod.optString("start_time");
                                    final String periodEnd = mondayPeriod.optString("end_time");
                                    mondayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Tuesday
                        if (tuesday2 == null)
                            tuesdayPeriods = null;
                        else {
                            // Parsed exactly like Monday; any change to the period format must be
                            // repeated in each of the eight day blocks.
                            tuesdayPeriods = new Sheet.BusinessHours2.Period[tuesday2.length()];
                            for (int j = 0; j < tuesday2.length(); ++j) {
                                final JSONObject tuesdayPeriod = tuesday2.optJSONObject(j);
                                if (tuesdayPeriod == null)
                                    tuesdayPeriods[j] = null;
                                else {
                                    final String periodStart = tuesdayPeriod.optString("start_time");
                                    final String periodEnd = tuesdayPeriod.optString("end_time");
                                    tuesdayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Wednesday
                        if (wednesday2 == null)
                            wednesdayPeriods = null;
                        else {
                            wednesdayPeriods = new Sheet.BusinessHours2.Period[wednesday2.length()];
                            for (int j = 0; j < wednesday2.length(); ++j) {
                                final JSONObject wednesdayPeriod = wednesday2.optJSONObject(j);
                                if (wednesdayPeriod == null)
                                    wednesdayPeriods[j] = null;
                                else {
                                    final String periodStart = wednesdayPeriod.optString("start_time");
                                    final String periodEnd = wednesdayPeriod.optString("end_time");
                                    wednesdayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Thursday
                        if (thursday2 == null)
                            thursdayPeriods = null;
                        else {
                            thursdayPeriods = new Sheet.BusinessHours2.Period[thursday2.length()];
                            for (int j = 0; j < thursday2.length(); ++j) {
                                final JSONObject thursdayPeriod = thursday2.optJSONObject(j);
                                if (thursdayPeriod == null)
                                    thursdayPeriods[j] = null;
                                else {
                                    final String periodStart = thursdayPeriod.optString("start_time");
                                    final String periodEnd = thursdayPeriod.optString("end_time");
                                    thursdayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Friday
                        if (friday2 == null)
                            fridayPeriods = null;
                        else {
                            fridayPeriods = new Sheet.BusinessHours2.Period[friday2.length()];
                            for (int j = 0; j < friday2.length(); ++j) {
                                final JSONObject fridayPeriod = friday2.optJSONObject(j);
                                if (fridayPeriod == null)
                                    fridayPeriods[j] = null;
                                else {
                                    final String periodStart = fridayPeriod.optString("start_time");
                                    final String periodEnd = fridayPeriod.optString("end_time");
                                    fridayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Saturday
                        if (saturday2 == null)
                            saturdayPeriods = null;
                        else {
                            saturdayPeriods = new Sheet.BusinessHours2.Period[saturday2.length()];
                            for (int j = 0; j < saturday2.length(); ++j) {
                                final JSONObject saturdayPeriod = saturday2.optJSONObject(j);
                                if (saturdayPeriod == null)
                                    saturdayPeriods[j] = null;
                                else {
                                    final String periodStart = saturdayPeriod.optString("start_time");
                                    final String periodEnd = saturdayPeriod.optString("end_time");
                                    saturdayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Sunday
                        if (sunday2 == null)
                            sundayPeriods = null;
                        else {
                            sundayPeriods = new Sheet.BusinessHours2.Period[sunday2.length()];
                            for (int j = 0; j < sunday2.length(); ++j) {
                                final JSONObject sundayPeriod = sunday2.optJSONObject(j);
                                if (sundayPeriod == null)
                                    sundayPeriods[j] = null;
                                else {
                                    final String periodStart = sundayPeriod.optString("start_time");
                                    final String periodEnd = sundayPeriod.optString("end_time");
                                    sundayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // Everyday
                        if (everyday2 == null)
                            everydayPeriods = null;
                        else {
                            everydayPeriods = new Sheet.BusinessHours2.Period[everyday2.length()];
                            for (int j = 0; j < everyday2.length(); ++j) {
                                final JSONObject everydayPeriod = everyday2.optJSONObject(j);
                                if (everydayPeriod == null)
                                    everydayPeriods[j] = null;
                                else {
                                    final String periodStart = everydayPeriod.optString("start_time");
                                    final String periodEnd = everydayPeriod.optString("end_time");
                                    everydayPeriods[j] = new BusinessHours2Impl.PeriodImpl(periodStart, periodEnd);
                                }
                            }
                        }

                        // The eleven values are stored as given; BusinessHours2Impl keeps these
                        // very arrays, null slots and null days included.
                        list.add(new BusinessHours2Impl(start2, end2, text2, mondayPeriods, tuesdayPeriods, wednesdayPeriods, thursdayPeriods, fridayPeriods, saturdayPeriods, sundayPeriods, everydayPeriods));
                    }
                }

                // Entries skipped by continue, and elements that are not objects, are left out, so
                // this array can be shorter than the JSON list.
                mDates2 = list.toArray(new Sheet.BusinessHours2[list.size()]);
            }

            // Both capacities pass -1 as the fallback for a missing key and the description passes
            // null; the object is built whenever "group_capacity" exists.
            final JSONObject groupCapacity = objectValue(json, "group_capacity", null);
            if (groupCapacity == null)
                mGroupCapacity = null;
            else {
                final int group_capacity_meeting = intValue(groupCapacity, "group_meeting_rooms_capacity_person", -1);
                final int group_capacity_max_capacity = intValue(groupCapacity, "group_capacity_max", -1);
                final String group_description = stringValue(groupCapacity, "group_description", null);
                mGroupCapacity = new GroupCapacityImpl(group_capacity_meeting, group_capacity_max_capacity, group_description);
            }

            // The hours70 list uses the same date rules as hours2: null when the key is absent,
            // whole-year entries stored with 0 and 0, and entries without a start skipped.
            final JSONArray hours70 = arrayValue(json, "hours70", null);
            if (hours70 == null)
                mDates70 = null;
            else {
                List<Sheet.BusinessHours70> list = new ArrayList<>(hours70.length());
                for (int i = 0; i < hours70.length(); ++i) {
                    final JSONObject hour70 = hours70.optJSONObject(i);
                    if (hour70 != null) {
                        final String hour70StartJSON = stringValue(hour70, "start_date", null);
                        final String hour70EndJSON = stringValue(hour70, "end_date", null);
                        final long start70, end70;
                        // Same suffix test as hours2, so mixed years also count as a whole year
                        // here.
                        if (hour70StartJSON != null && hour70EndJSON != null && hour70StartJSON.endsWith("-01-01") && hour70EndJSON.endsWith("-12-31"))
                            start70 = end70 = 0;
                        else {
                            start70 = hour70StartJSON == null ? -1 : Dates.longValue(hour70StartJSON);
                            end70 = hour70EndJSON == null ? -1 : Dates.longValue(hour70EndJSON);
                        }
                        // Same skip rule as hours2: a missing start drops the entry, a missing end
                        // is kept as -1.
                        if (start70 <= -1 || end70 < -1)
                            continue;

                        final String text70 = stringValue(hour70, "text", null);
                        final JSONArray mondayPeriods70 = arrayValue(hour70, "monday", null);
                        final JSONArray tuesdayPeriods70 = arrayValue(hour70, "tuesday", null);
                        final JSONArray wednesdayPeriods70 = arrayValue(hour70, "wednesday", null);
                        final JSONArray thursdayPeriods70 = arrayValue(hour70, "thursday", null);
                        final JSONArray fridayPeriods70 = arrayValue(hour70, "friday", null);
                        final JSONArray saturdayPeriods70 = arrayValue(hour70, "saturday", null);
                        final JSONArray sundayPeriods70 = arrayValue(hour70, "sunday", null);
                        final JSONArray everydayPeriods70 = arrayValue(hour70, "everyday", null);
                        // Monday
                        final String[] finalMondayPeriods70;
                        if (mondayPeriods70 == null)
                            finalMondayPeriods70 = null;
                        else {
                            // Unlike hours2, each day here is a plain string per JSON element,
                            // converted by optString, which turns a nested object into its JSON
                            // text instead of parsing it; the array length matches the JSON array.
                            finalMondayPeriods70 = new String[mondayPeriods70.length()];
                            for (int j = 0; j < mondayPeriods70.length(); ++j) {
                                finalMondayPeriods70[j] = mondayPeriods70.optString(j);
                            }
                        }

                        // Tuesday
                        final String[] finalTuesdayPeriods70;
                        if (tuesdayPeriods70 == null)
                            finalTuesdayPeriods70 = null;
                        else {
                            finalTuesdayPeriods70 = new String[tuesdayPeriods70.length()];
                            for (int j = 0; j < tuesdayPeriods70.length(); ++j) {
                                finalTuesdayPeriods70[j] = tuesdayPeriods70.optString(j);
                            }
                        }

                        // Wednesday
                        final String[] finalWednesdayPeriods70;
                        if (wednesdayPeriods70 == null)
                            finalWednesdayPeriods70 = null;
                        else {
                            finalWednesdayPeriods70 = new String[wednesdayPeriods70.length()];
                            for (int j = 0; j < wednesdayPeriods70.length(); ++j) {
                                finalWednesdayPeriods70[j] = wednesdayPeriods70.optString(j);
                            }
                        }

                        // thursday
                        final String[] finalThursdayPeriods70;
                        if (thursdayPeriods70 == null)
                            finalThursdayPeriods70 = null;
                        else {
                            finalThursdayPeriods70 = new String[thursdayPeriods70.length()];
                            for (int j = 0; j < thursdayPeriods70.length(); ++j) {
                                finalThursdayPeriods70[j] = thursdayPeriods70.optString(j);
                            }
                        }

                        // Friday
                        final String[] finalFridayPeriods70;
                        if (fridayPeriods70 == null)
                            finalFridayPeriods70 = null;
                        else {
                            finalFridayPeriods70 = new String[fridayPeriods70.length()];
                            for (int j = 0; j < fridayPeriods70.length(); ++j) {
                                finalFridayPeriods70[j] = fridayPeriods70.optString(j);
                            }
                        }

                        // Saturday
                        final String[] finalSaturdayPeriods70;
                        if (saturdayPeriods70 == null)
                            finalSaturdayPeriods70 = null;
                        else {
                            finalSaturdayPeriods70 = new String[saturdayPeriods70.length()];
                            for (int j = 0; j < saturdayPeriods70.length(); ++j) {
                                finalSaturdayPeriods70[j] = saturdayPeriods70.optString(j);
                            }
                        }

                        // Sunday
                        final String[] finalSundayPeriods70;
                        if (sundayPeriods70 == null)
                            finalSundayPeriods70 = null;
                        else {
                            finalSundayPeriods70 = new String[sundayPeriods70.length()];
                            for (int j = 0; j < sundayPeriods70.length(); ++j) {
                                finalSundayPeriods70[j] = sundayPeriods70.optString(j);
                            }
                        }

                        // Everyday
                        final String[] finalEverydayPeriods70;
                        if (everydayPeriods70 == null)
                            finalEverydayPeriods70 = null;
                        else {
                            finalEverydayPeriods70 = new String[everydayPeriods70.length()];
                            for (int j = 0; j < everydayPeriods70.length(); ++j) {
                                finalEverydayPeriods70[j] = everydayPeriods70.optString(j);
                            }
                        }

                        // The day arrays are stored as built, with null for any day key the entry
                        // lacks.
                        list.add(new BusinessHours70Impl(start70, end70, text70, finalMondayPeriods70, finalTuesdayPeriods70, finalWednesdayPeriods70, finalThursdayPeriods70, finalFridayPeriods70, finalSaturdayPeriods70, finalSundayPeriods70, finalEverydayPeriods70));

                    }
                }

                mDates70 = list.toArray(new Sheet.BusinessHours70[list.size()]);
            }

            // Business hours.
            final JSONArray hours = arrayValue(json, "hours", null);
            // The hours list is null when the key is absent; within it, missing dates become 0L
            // and an entry is kept only when at least one date is above 0, so an entry with only
            // an end date is kept with start 0.
            if (hours == null)
                mDates = null;
            else {
                List<Sheet.BusinessHours> list = new ArrayList<>(hours.length());
                for (int i = 0; i < hours.length(); ++i) {
                    final JSONObject date = hours.optJSONObject(i);

                    if (date != null) {
                        final String startDate = stringValue(date, "start_date", null);
                        final long hourStart = startDate == null ? 0L : Dates.longValue(startDate);
                        final String endDate = stringValue(date, "end_date", null);
                        final long hourEnd = endDate == null ? 0L : Dates.longValue(endDate);
                        final String description = stringValue(date, "description", null);
                        final String label = stringValue(date, "label", null);
                        if (hourStart > 0L || hourEnd > 0L)
                            list.add(new BusinessHoursImpl(description, label, hourStart, hourEnd));
                    }
                }

                mDates = list.toArray(new Sheet.BusinessHours[list.size()]);
            }

            // Payments
            final JSONArray payments = arrayValue(json, "payments", null);
            // A payment is kept only with a non-empty "title"; a missing key gives an empty array.
            if (payments == null)
                mPayments = new Sheet.AcceptedPayment[0];
            else {
                ArrayList<Sheet.AcceptedPayment> list = new ArrayList<>(payments.length());
                for (int i = 0; i < payments.length(); ++i) {
                    final JSONObject payment = payments.optJSONObject(i);
                    if (payment != null) {
                        final String title = payment.optString("title", null);
                        if (title != null && title.length() > 0)
                            list.add(new PaymentImpl(title));
                    }
                }

                mPayments = list.toArray(new Sheet.AcceptedPayment[list.size()]);
            }

            // Languages spoken.
            final JSONArray languages = arrayValue(json, "spoken_languages", null);
            // Each code is passed to Locales.Languages.fromCode; codes for which it returns null
            // are dropped, order follows the JSON, and a repeated code appears as often as it is
            // listed.
            if (languages == null)
                mLanguages = new Locales.Languages[0];
            else {
                ArrayList<Locales.Languages> list = new ArrayList<>(languages.length());
                for (int i = 0; i < languages.length(); ++i) {
                    final String strLanguage = languages.optString(i);
                    if (strLanguage != null) {
                        final Locales.Languages language = Locales.Languages.fromCode(strLanguage);
                        if (language != null)
                            list.add(language);
                    }
                }

                mLanguages = list.toArray(new Locales.Languages[list.size()]);
            }

            // Social media URLs.
            final JSONObject social = objectValue(json, "social", null);
            // Collections.emptyMap is immutable, so callers must not put entries into the returned
            // map.
            if (social == null)
                mSocialMediaUrls = Collections.emptyMap();
            else {
                // Capacity 8 leaves room for the six networks read below; only non-null values are
                // stored, and other keys of "social" are ignored.
                mSocialMediaUrls = new HashMap<>(8);
                final String facebook = stringValue(social, "facebook", null);
                if (facebook != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.FACEBOOK, facebook);

                final String twitter = stringValue(social, "twitter", null);
                if (twitter != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.TWITTER, twitter);

                final String google_plus = stringValue(social, "google_plus", null);
                if (google_plus != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.GOOGLE_PLUS, google_plus);

                final String instagram = stringValue(social, "instagram", null);
                if (instagram != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.INSTAGRAM, instagram);

                final String pinterest = stringValue(social, "pinterest", null);
                if (pinterest != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.PINTEREST, pinterest);

                final String trip_advisor = stringValue(social, "trip_advisor", null);
                if (trip_advisor != null)
                    mSocialMediaUrls.put(Sheet.SocialMedia.TRIP_ADVISOR, trip_advisor);
            }
        }

        /**
         * Builds a new Overview from the values returned by getSource, getParentId and getJSON, so
         * category and sticker are worked out again, and the review count comes from the key that
         * Overview reads, which can differ from this object's count.
         */
        @Override
        public Sheet.Overview simplify() {
            return new SheetBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        @Override
        public String getSubtitle() {
            return mSubtitle;
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return mPictures;
        }

        @Override
        public String[] getAudioUrls() {
            return mAudioUrls;
        }

        @Override
        public Sheet.Video[] getVideos() {
            return mVideos;
        }

        @Override
        public String getAddress() {
            return mAddress;
        }

        @Override
        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        @Override
        public String getWebsiteUrl() {
            return mWebsite;
        }

        @Override
        public String getEmailAddress() {
            return mEmail;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getCatchphrase() {
            return mCatchphrase;
        }

        @Override
        public String[] getPdfUrls() {
            return mPdfUrls;
        }

        @Override
        public String getAvailabilityCalendarUrl() {
            return mAvailabilityUrl;
        }

        @Override
        public String getBookingUrl() {
            return mBookingUrl;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public float getLatitude() {
            return mLatitude;
        }

        @Override
        public float getLongitude() {
            return mLongitude;
        }

        @Override
        public int getRatingCount() {
            return mRatingCount;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public int getFairguestRatingReviewCount() {
            return mFairguestRatingReviewCount;
        }

        @Override
        public float getFairguestRating() {
            return mFairguestRating;
        }

        @Override
        public boolean isFairguestRatingValid() {
            return mFairguestRatingValid;
        }

        /**
         * Returns the stored map itself, so a caller that changes it changes this sheet.
         */
        @Override
        public LinkedHashMap<String, Integer> getFairguestExpressions() {
            return mFairguestExpressions;
        }

        /**
         * Null when the record had no "fairguest" object, unlike the expressions, which fall back
         * to an empty map.
         */
        @Override
        public int[] getFairguestRatings() {
            return mFairguestRatings;
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return mLabelRatings;
        }

        @Override
        public Sheet.Logo[] getLogos() {
            return mLogos;
        }

        @Override
        public Sheet.Service[] getServices() {
            return mServices;
        }

        @Override
        public Sheet.Accessibility[] getAccessibilities() {
            return mAccessibilities;
        }

        @Override
        public Sheet.Price[] getPrices() {
            return mPrices;
        }

        /**
         * Null when the "hours" key was absent; check before iterating.
         */
        @Override
        public Sheet.BusinessHours[] getBusinessHours() {
            return mDates;
        }

        /**
         * Null when the "hours2" key was absent.
         */
        @Override
        public Sheet.BusinessHours2[] getBusinessHours2() {
            return mDates2;
        }

        /**
         * Null when the "hours70" key was absent.
         */
        @Override
        public Sheet.BusinessHours70[] getBusinessHours70() {
            return mDates70;
        }

        /**
         * Null when "group_capacity" was absent.
         */
        @Override
        public Sheet.GroupCapacity getGroupCapacity() {
            return mGroupCapacity;
        }

        @Override
        public Sheet.AcceptedPayment[] getAcceptedPayments() {
            return mPayments;
        }

        @Override
        public Locales.Languages[] getSpokenLanguages() {
            return mLanguages;
        }

        /**
         * May be the immutable empty map, so callers must not add entries to it.
         */
        @Override
        public Map<Sheet.SocialMedia, String> getSocialMediaLinks() {
            return mSocialMediaUrls;
        }

        @Override
        public String getShareUrl() {
            return mShareUrl;
        }

        @Override
        public boolean canLinkToApp() {
            return mCanLinkToApp;
        }
    }

    /**
     * Stores its URL as given; Detailed encodes picture URLs before calling, whereas VideoImpl and
     * LogoImpl encode their own.
     */
    private static class PictureImpl implements Sheet.Picture {

        private final String mUrl;
        private final String mAuthor;
        private final String mCopyright;

        public PictureImpl(String url, String author, String copyright) {
            mUrl = url;
            mAuthor = author;
            mCopyright = copyright;
        }

        public PictureImpl(String url) {
            this(url, null, null);
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public String getAuthor() {
            return mAuthor;
        }

        @Override
        public String getCopyright() {
            return mCopyright;
        }

    }

    /**
     * Holds one video whose origin has already been mapped from its source name by Detailed.
     */
    private static class VideoImpl implements Sheet.Video {

        private final String mName;
        private final Sheet.Video.Origin mOrigin;
        private final String mId;
        private final String mUrl;

        public VideoImpl(String name, Sheet.Video.Origin origin, String id, String url) {
            mName = name;
            mOrigin = origin;
            mId = id;
            // The URL is encoded here, so callers pass the raw text from the JSON.
            mUrl = Web.Utils.fixEncode(url);
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getOriginId() {
            return mId;
        }

        @Override
        public Sheet.Video.Origin getOrigin() {
            return mOrigin;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

    }

    private static class PaymentImpl implements Sheet.AcceptedPayment {

        private final String mName;

        /**
         * Holds only the payment title, already checked as non-empty by Detailed.
         */
        public PaymentImpl(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

    }

    private static class BusinessHoursImpl implements Sheet.BusinessHours {

        private final long mStart;
        private final long mEnd;
        private final String mDescription;
        private final String mLabel;

        /**
         * The arguments come in the order description, label, start, end, which differs from the
         * field order; a start or end of 0 means its date was missing.
         */
        public BusinessHoursImpl(String description, String label, long start, long end) {
            mStart = start;
            mEnd = end;
            mDescription = description;
            mLabel = label;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

    }

    /**
     * Holds one opening period with its per-day time ranges; any day array may be null when its
     * key was missing, and its slots may be null for elements that were not objects.
     */
    private static class BusinessHours2Impl implements Sheet.BusinessHours2 {

        private final long mStart;
        private final long mEnd;
        private final String mText;
        private final Sheet.BusinessHours2.Period[] mMonday;
        private final Sheet.BusinessHours2.Period[] mTuesday;
        private final Sheet.BusinessHours2.Period[] mWednesday;
        private final Sheet.BusinessHours2.Period[] mThursday;
        private final Sheet.BusinessHours2.Period[] mFriday;
        private final Sheet.BusinessHours2.Period[] mSaturday;
        private final Sheet.BusinessHours2.Period[] mSunday;
        private final Sheet.BusinessHours2.Period[] mEveryday;

        /**
         * Stores the arrays it receives as they are; nothing is copied or checked.
         */
        public BusinessHours2Impl(long start, long end, String text, Sheet.BusinessHours2.Period[] monday, Sheet.BusinessHours2.Period[] tuesday, Sheet.BusinessHours2.Period[] wednesday, Sheet.BusinessHours2.Period[] thursday, Sheet.BusinessHours2.Period[] friday, Sheet.BusinessHours2.Period[] saturday, Sheet.BusinessHours2.Period[] sunday, Sheet.BusinessHours2.Period[] everyday) {
            mStart = start;
            mEnd = end;
            mText = text;
            mMonday = monday;
            mTuesday = tuesday;
            mWednesday = wednesday;
            mThursday = thursday;
            mFriday = friday;
            mSaturday = saturday;
            mSunday = sunday;
            mEveryday = everyday;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getMondayPeriods() {
            return mMonday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getTuesdayPeriods() {
            return mTuesday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getWednesdayPeriods() {
            return mWednesday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getThursdayPeriods() {
            return mThursday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getFridayPeriods() {
            return mFriday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getSaturdayPeriods() {
            return mSaturday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getSundayPeriods() {
            return mSunday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getEverydayPeriods() {
            return mEveryday;
        }

        /**
         * Keeps the start and end times as raw text from the JSON, "" when missing; no time
         * parsing is done.
         */
        private static class PeriodImpl implements Sheet.BusinessHours2.Period {

            private final String mStart;
            private final String mEnd;

            public PeriodImpl(String start, String end) {
                mStart = start;
                mEnd = end;
            }

            @Override
            public String getStart() {
                return mStart;
            }

            @Override
            public String getEnd() {
                return mEnd;
            }

        }

    }

    /**
     * Same shape as BusinessHours2Impl, except that each day holds plain strings instead of start
     * and end pairs.
     */
    private static class BusinessHours70Impl implements Sheet.BusinessHours70 {

        private final long mStart;
        private final long mEnd;
        private final String mText;
        private final String[] mMonday;
        private final String[] mTuesday;
        private final String[] mWednesday;
        private final String[] mThursday;
        private final String[] mFriday;
        private final String[] mSaturday;
        private final String[] mSunday;
        private final String[] mEveryday;

        public BusinessHours70Impl(long start, long end, String text, String[] monday, String[] tuesday, String[] wednesday, String[] thursday, String[] friday, String[] saturday, String[] sunday, String[] everyday) {
            mStart = start;
            mEnd = end;
            mText = text;
            mMonday = monday;
            mTuesday = tuesday;
            mWednesday = wednesday;
            mThursday = thursday;
            mFriday = friday;
            mSaturday = saturday;
            mSunday = sunday;
            mEveryday = everyday;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public String[] getMondayPeriods() {
            return mMonday;
        }

        @Override
        public String[] getTuesdayPeriods() {
            return mTuesday;
        }

        @Override
        public String[] getWednesdayPeriods() {
            return mWednesday;
        }

        @Override
        public String[] getThursdayPeriods() {
            return mThursday;
        }

        @Override
        public String[] getFridayPeriods() {
            return mFriday;
        }

        @Override
        public String[] getSaturdayPeriods() {
            return mSaturday;
        }

        @Override
        public String[] getSundayPeriods() {
            return mSunday;
        }

        @Override
        public String[] getEverydayPeriods() {
            return mEveryday;
        }

    }

    /**
     * Either capacity is -1 when its key was missing, a value that stands apart from a real 0; the
     * description may be null.
     */
    private static class GroupCapacityImpl implements Sheet.GroupCapacity {

        private final int mMeetingsRoomCapacity;
        private final int mMaxCapacity;
        private final String mDescription;

        public GroupCapacityImpl(int meetingsRoomsCapacity, int maxCapacity, String description) {
            mMeetingsRoomCapacity = meetingsRoomsCapacity;
            mMaxCapacity = maxCapacity;
            mDescription = description;
        }

        @Override
        public int getMeetingsRoomsCapacity() {
            return mMeetingsRoomCapacity;
        }

        @Override
        public int getMaxCapacity() {
            return mMaxCapacity;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

    }

    /**
     * Description and value arrive already composed by Detailed from label, name, description and
     * prices.
     */
    private static class PriceImpl implements Sheet.Price {

        private final String mDescription;
        private final String mValue;

        public PriceImpl(String description, String value) {
            mDescription = description;
            mValue = value;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getValue() {
            return mValue;
        }

    }

    /**
     * Either value may be null, since Detailed keeps every object element of the list without
     * checking its strings.
     */
    private static class AccessibilityImpl implements Sheet.Accessibility {

        private final String mCategory;
        private final String mValue;

        public AccessibilityImpl(String category, String value) {
            mCategory = category;
            mValue = value;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public String getValue() {
            return mValue;
        }

    }

    /**
     * Values never contain empty strings, but the array itself may be empty.
     */
    private static class ServiceImpl implements Sheet.Service {

        private final String mCategory;
        private final String[] mValues;

        public ServiceImpl(String category, String[] values) {
            mCategory = category;
            mValues = values;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public String[] getValues() {
            return mValues;
        }

    }

    /**
     * Holds one logo; its URL is encoded in the constructor, so callers pass the raw text.
     */
    private static class LogoImpl implements Sheet.Logo {

        private final String mUrl;

        public LogoImpl(String url) {
            mUrl = Web.Utils.fixEncode(url);
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }

    }

    /**
     * Holds the score from the JSON, kept only when above 0, together with the raw type text.
     */
    private static class LabelRatingImpl implements Item.LabelRating {

        private final int mCount;
        private final String mType;

        public LabelRatingImpl(int count, String type) {
            mCount = count;
            mType = type;
        }

        /**
         * Returns the stored score; the field is named as a count but holds the "score" value.
         */
        @Override
        public int getRating() {
            return mCount;
        }

        /**
         * Maps each of the four known type texts to its own fixed character by case-sensitive
         * comparison; any other type, or "Star" in another case, gives a space.
         */
        @Override
        public char getImageChar() {
            if ("star".equals(mType))
                return '\ue651';
            else if ("key".equals(mType))
                return '\ue650';
            else if ("ear".equals(mType))
                return '\ue64e';
            else if ("flower".equals(mType))
                return '\ue64f';
            else
                return ' ';
        }

    }

}
