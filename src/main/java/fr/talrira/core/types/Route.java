package fr.talrira.core.types;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;

import java.util.LinkedHashMap;

/** A walk or a ride along tracks, with points of interest. */
public interface Route extends Item {
	enum Difficulty { VERY_EASY, EASY, MEDIUM, HARD, VERY_HARD, UNKNOWN }

	interface Overview extends Route, Item.Overview {}

	interface Detailed extends Route, Item.Detailed, Bundleable {
		Route.Overview simplify();
		Track[] getTracks();
		/** The parts of the route that the user can choose to follow. */
		Section[] getSections();
		Transportation[] getTransportations();
		/** Meters, 0 when unknown. */
		float getLength();
		Sheet.Picture[] getPictures();
		String getLongDescription();
		String getCatchphrase();
		String[] getGpxUrls();
		String[] getPdfUrls();
		int getRatingCount();
		boolean isFairguestRatingValid();
		float getFairguestRating();
		int getFairguestRatingReviewCount();
		/** The counts of 5 to 1 stars, null without Fairguest. */
		int[] getFairguestRatings();
		LinkedHashMap<String, Integer> getFairguestExpressions();
	}

	/** Some tracks of a route; its full id ends in "/selection". */
	interface Section extends Bundleable {
		String getFullId();
		/** The full id of the route. */
		String getParentId();
		Track[] getTracks();
	}

	interface Track {
		int getColor();
		Locations.Coordinates[] getCoordinates();
		PointOfInterest[] getPointsOfInterest();
	}

	interface Transportation {
		String getImageUrl();
		/** Minutes. */
		int getDuration();
		Difficulty getDifficulty();
	}

	interface PointOfInterest {
		String getRouteFullId();
		String getName();
		/** NaN when the point has no position. */
		float getLatitude();
		float getLongitude();
		/** The point's id within the route. */
		String getId();
		Item[] getItems();
		/** Meters. */
		int getTriggerDistance();
	}

	/** A point of interest that marks a stage of the route. */
	interface Stage extends PointOfInterest {
		/** The stage's short label on the map, such as "A". */
		String getLabel();
	}

	interface PointOfInterestItem {}
}
