/*
 * Declares the shape of a sheet as the app reads it: Overview carries what a list entry shows,
 * Detailed what the full view shows, and simplify turns a detailed sheet back into its overview.
 * The nested interfaces are plain value holders for the parts of a detailed sheet, each reached
 * through an array or single getter on Detailed. Only declarations are made here, with no
 * behavior.
 */
package fr.talrira.core.types;

import fr.talrira.core.Locales;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tourist offer: a place, an event, a restaurant... */
public interface Sheet extends Item {
	enum Category { NONE, EVENT, DINING, ACCOMMODATION, MONUMENT, CLIPP_CITY, ACTIVITY, SERVICES, ROUTE }

	/**
	 * The keys of getSocialMediaLinks; with an enum key, that map can only hold links for these
	 * six networks.
	 */
	enum SocialMedia { FACEBOOK, TWITTER, GOOGLE_PLUS, INSTAGRAM, PINTEREST, TRIP_ADVISOR }

	interface Overview extends Sheet, Item.Overview {
		Category getCategory();
		String getDescription();
		String getStickerUrl();
		int getFairguestRatingReviewCount();
		float getFairguestRating();
		boolean isFairguestRatingValid();
	}

	interface Detailed extends Sheet, Item.Detailed {
		/**
		 * Gives the list form of this sheet, as Route.Detailed.simplify does for routes.
		 */
		Sheet.Overview simplify();
		String getSubtitle();
		Picture[] getPictures();
		String[] getAudioUrls();
		Video[] getVideos();
		String getAddress();
		String getPhoneNumber();
		String getWebsiteUrl();
		String getEmailAddress();
		String getDescription();
		String getCatchphrase();
		String[] getPdfUrls();
		String getAvailabilityCalendarUrl();
		String getBookingUrl();
		long getStartTime();
		long getEndTime();
		float getLatitude();
		float getLongitude();
		int getRatingCount();
		int getRating();
		int getFairguestRatingReviewCount();
		float getFairguestRating();
		boolean isFairguestRatingValid();
		/**
		 * A LinkedHashMap, so its entries come back in the order they were put in, unlike a plain
		 * Map.
		 */
		LinkedHashMap<String, Integer> getFairguestExpressions();
		/** The counts of 5 to 1 stars, null without Fairguest. */
		int[] getFairguestRatings();
		LabelRating[] getLabelRatings();
		Logo[] getLogos();
		Service[] getServices();
		Accessibility[] getAccessibilities();
		Price[] getPrices();
		/**
		 * Three forms of opening hours side by side: dated entries with a label, per-day time
		 * ranges, and per-day texts.
		 */
		BusinessHours[] getBusinessHours();
		BusinessHours2[] getBusinessHours2();
		BusinessHours70[] getBusinessHours70();
		GroupCapacity getGroupCapacity();
		AcceptedPayment[] getAcceptedPayments();
		Locales.Languages[] getSpokenLanguages();
		Map<SocialMedia, String> getSocialMediaLinks();
		String getShareUrl();
		boolean canLinkToApp();
	}

	interface Picture {
		String getUrl();
		String getAuthor();
		String getCopyright();
	}

	interface Video {
		enum Origin { YOUTUBE, VIMEO, DAILYMOTION }

		String getName();
		String getOriginId();
		Origin getOrigin();
		String getUrl();
	}

	interface AcceptedPayment {
		String getName();
	}

	interface BusinessHours {
		String getDescription();
		String getLabel();
		long getStartTime();
		long getEndTime();
	}

	/** Opening periods with time ranges for each day. */
	interface BusinessHours2 {
		interface Period {
			/**
			 * Start and end are kept as text, not as times of day.
			 */
			String getStart();
			String getEnd();
		}

		long getStartTime();
		long getEndTime();
		String getText();
		Period[] getMondayPeriods();
		Period[] getTuesdayPeriods();
		Period[] getWednesdayPeriods();
		Period[] getThursdayPeriods();
		Period[] getFridayPeriods();
		Period[] getSaturdayPeriods();
		Period[] getSundayPeriods();
		/**
		 * Ranges that hold on every day, next to the per-weekday arrays.
		 */
		Period[] getEverydayPeriods();
	}

	/** Opening periods with a text for each day. */
	interface BusinessHours70 {
		long getStartTime();
		long getEndTime();
		String getText();
		String[] getMondayPeriods();
		String[] getTuesdayPeriods();
		String[] getWednesdayPeriods();
		String[] getThursdayPeriods();
		String[] getFridayPeriods();
		String[] getSaturdayPeriods();
		String[] getSundayPeriods();
		String[] getEverydayPeriods();
	}

	/** -1 where unknown. */
	interface GroupCapacity {
		int getMeetingsRoomsCapacity();
		int getMaxCapacity();
		String getDescription();
	}

	interface Price {
		String getDescription();
		String getValue();
	}

	interface Accessibility {
		String getCategory();
		String getValue();
	}

	interface Service {
		String getCategory();
		/**
		 * One category may hold several values, unlike Accessibility with a single value.
		 */
		String[] getValues();
	}

	interface Logo {
		String getImageUrl();
	}
}
