/*
 * Keeps the selected route and route section in memory and mirrors them into a private preferences
 * file, so start can restore them on a later launch. Each object is turned into a Bundle, written
 * into a Parcel, marshalled to bytes and encoded as URL-safe base64, and start reverses those
 * steps. Setting or removing the section posts SelectedSectionChangeEvent on Events.DATA, while
 * route changes post nothing. getNextStage and its geometry helpers are static and read no stored
 * state: from a track and a location they pick the two stages the location lies between.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;

import fr.talrira.core.types.Route;

public enum Selection {
    MANAGER;

    private Route.Section mSection = null;
    private Route.Detailed mRoute = null;

    /**
     * Ids of the section's parent route and of its first and last points of interest, each stored
     * under its own key. They can outlive the section: removeRouteSection(false) keeps them, and
     * the route id is never removed.
     */
    private String mSectionRouteId = null;
    private String mSectionStartId = null;
    private String mSectionFinishId = null;

    /**
     * Created when the enum constant is first initialised, so App.get() must already return a
     * context by the time MANAGER is first touched.
     */
    private SharedPreferences mPrefs = App.get().getSharedPreferences("selection", Context.MODE_PRIVATE);

    private void clear() {
        mPrefs.edit().clear().apply();

        mRoute = null;
        mSection = null;
    }

    /**
     * Restores state from preferences; before it or a setter runs, the getters return null. A
     * missing blob key leaves the matching object field unchanged rather than forcing it to null.
     */
    public void start() {
        mSectionRouteId = mPrefs.getString("ROUTE_SECTION_ROUTE_ID", null);
        mSectionStartId = mPrefs.getString("ROUTE_SECTION_START_ID", null);
        mSectionFinishId = mPrefs.getString("ROUTE_SECTION_FINISH_ID", null);

        {
            String rawSection = mPrefs.getString("ROUTE_SECTION", null);

            if (rawSection != null) {
                byte[] serializedSection = B64.URL_SAFE.decodeToBytes(rawSection);

                Parcel parcel = Parcel.obtain();

                parcel.unmarshall(serializedSection, 0, serializedSection.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before readBundle or the read would start past the bytes.
                parcel.setDataPosition(0);

                Bundle sectionData = parcel.readBundle();
                parcel.recycle();

                if (sectionData != null) {
                    // The cast assumes the stored bundle was written by setRouteSection.
                    mSection = (Route.Section) Bundleable.Extractor.fromBundle(sectionData);
                }
            }
        }

        {
            String rawRoute = mPrefs.getString("ROUTE", null);

            if (rawRoute != null) {
                byte[] serializedRoute = B64.URL_SAFE.decodeToBytes(rawRoute);

                Parcel parcel = Parcel.obtain();

                parcel.unmarshall(serializedRoute, 0, serializedRoute.length);
                parcel.setDataPosition(0);

                Bundle routeData = parcel.readBundle();
                parcel.recycle();

                if (routeData != null) {
                    mRoute = (Route.Detailed) Bundleable.Extractor.fromBundle(routeData);
                }
            }
        }
    }

    public Route.Section getRouteSection() {
        return mSection;
    }

    public Route.Detailed getRoute() {
        return mRoute;
    }

    public String getRouteSectionRouteId() {
        return mSectionRouteId;
    }

    public String getRouteSectionStartId() {
        return mSectionStartId;
    }

    public String getRouteSectionFinishId() {
        return mSectionFinishId;
    }

    /**
     * Saves the section and derives its endpoint ids: the start is the first point of interest of
     * the first track that has any, the finish is the last one of the last track that has any.
     * Example: tracks with points [A, B], [] and [C] give start A and finish C. The code expects
     * at least one point of interest across the tracks, since both endpoints are dereferenced
     * below.
     */
    public void setRouteSection(Route.Section section) {
        Bundle sectionData = section.toBundle();
        Parcel parcel = Parcel.obtain();

        parcel.writeBundle(sectionData);
        String serializedSection = B64.URL_SAFE.encode(parcel.marshall());
        parcel.recycle();

        Route.PointOfInterest sectionStart = null;
        Route.PointOfInterest sectionFinish = null;

        for (Route.Track track : section.getTracks()) {
            Route.PointOfInterest[] pois = track.getPointsOfInterest();

            if (pois.length != 0) {
                if (sectionStart == null) {
                    sectionStart = pois[0];
                }

                sectionFinish = pois[pois.length-1];
            }
        }

        // Each putString argument also assigns the matching field, so memory and preferences
        // receive the same ids in one step.
        mPrefs.edit()
                .putString("ROUTE_SECTION", serializedSection)
                .putString("ROUTE_SECTION_ROUTE_ID", mSectionRouteId = section.getParentId())
                .putString("ROUTE_SECTION_START_ID", mSectionStartId = sectionStart.getId())
                .putString("ROUTE_SECTION_FINISH_ID", mSectionFinishId = sectionFinish.getId())
                .apply();

        mSection = section;
        // Posted after mSection is updated, so listeners calling getRouteSection see the new
        // value.
        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    /**
     * Always drops the stored section; removeIds also clears the start and finish ids, but the
     * route id key and field are kept either way.
     */
    public void removeRouteSection(boolean removeIds) {
        SharedPreferences.Editor editor = mPrefs.edit().remove("ROUTE_SECTION");

        if (removeIds) {
            editor.remove("ROUTE_SECTION_START_ID").remove("ROUTE_SECTION_FINISH_ID");
            mSectionStartId = mSectionFinishId = null;
        }

        editor.apply();
        mSection = null;
        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    /**
     * Uses the same Bundle, Parcel and base64 steps as setRouteSection, but posts no change event.
     */
    public void setRoute(Route.Detailed route) {
        Bundle routeData = route.toBundle();
        Parcel parcel = Parcel.obtain();

        parcel.writeBundle(routeData);
        String serializedRoute = B64.URL_SAFE.encode(parcel.marshall());
        parcel.recycle();

        mPrefs.edit()
                .putString("ROUTE", serializedRoute)
                .apply();

        mRoute = route;
    }

    public void removeRoute() {
        mPrefs.edit()
                .remove("ROUTE")
                .apply();

        mRoute = null;
    }

    /**
     * Picks the pair of consecutive stages the location lies between. Only Route.Stage points
     * count, and other points of interest are skipped. Returns null when the track has fewer than
     * two stages.
     */
    public static NextStageChangeEvent getNextStage(Route.Track track, Location location) {
        float[] output = new float[1];

        Route.PointOfInterest[] pois = track.getPointsOfInterest();

        int currentIndex = -1;

        // Indexes of the first two stages of the track
        int firstStageIndex = -1;
        int secondStageIndex = -1;

        // Index of the closest stage and of the stages right before and after it
        int closestIndex = -1;
        int nextIndex = -1;
        int previousIndex = -1;

        int lastStageIndex = -1;

        float closestStageDistance = Float.POSITIVE_INFINITY;

        Route.Stage firstStage = null, secondStage = null;
        Route.Stage closestStage = null;

        for (Route.PointOfInterest poi : pois) {
            currentIndex++;

            if (poi instanceof Route.Stage) {
                if (secondStageIndex == -1 && firstStageIndex != -1) secondStageIndex = currentIndex;
                if (firstStageIndex == -1) firstStageIndex = currentIndex;
                // nextIndex takes the first stage seen after the current closest one; each new
                // closest resets it to -1 so the following stage fills it. Trace with stages at
                // indexes 0, 2, 4 and distances 5, 3, 4: once index 2 is closest, previousIndex is
                // 0 and index 4 becomes nextIndex.
                if (nextIndex == -1) nextIndex = currentIndex;

                Route.Stage stage = (Route.Stage) poi;

                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(), stage.getLatitude(),
                        stage.getLongitude(), output
                );

                if (output[0] < closestStageDistance) {
                    closestStageDistance = output[0];
                    closestIndex = currentIndex;

                    closestStage = stage;
                    nextIndex = -1;
                    // lastStageIndex still holds the previous stage here, because it is updated
                    // only after this comparison.
                    previousIndex = lastStageIndex;
                }

                lastStageIndex = currentIndex;
            }
        }

        // Both hold exactly when the track has at least two stages; otherwise the stages stay null
        // and null is returned.
        if (closestIndex != -1 && secondStageIndex != -1) {
            // distanceBetween yields meters, so beyond 50 km the location counts as off the track
            // and the first two stages are used.
            if (closestStageDistance > 50000) {
                firstStage = (Route.Stage) pois[firstStageIndex];
                secondStage = (Route.Stage) pois[secondStageIndex];
            } else if (closestIndex == firstStageIndex) {
                firstStage = (Route.Stage) pois[closestIndex];
                secondStage = (Route.Stage) pois[nextIndex];
            } else if (closestIndex == lastStageIndex) {
                firstStage = (Route.Stage) pois[previousIndex];
                secondStage = (Route.Stage) pois[closestIndex];
            } else {
                // Projects the location onto the segments from the closest stage towards its
                // previous and next stages. A scale strictly between 0 and 1 means the foot falls
                // inside that segment; the segment the location projects into wins, and when both
                // or neither do, the smaller squared distance decides.
                Route.PointOfInterest current = pois[closestIndex];
                Route.PointOfInterest next = pois[nextIndex];
                Route.PointOfInterest previous = pois[previousIndex];

                float[] previousValues = project(
                        current.getLatitude(), current.getLongitude(), previous.getLatitude(),
                        previous.getLongitude(), location.getLatitude(), location.getLongitude()
                );
                float prevScale = previousValues[0];
                float prevDist = previousValues[1];

                float[] nextValues = project(
                        current.getLatitude(), current.getLongitude(), next.getLatitude(),
                        next.getLongitude(), location.getLatitude(), location.getLongitude()
                );
                float nextScale = nextValues[0];
                float nextDist = nextValues[1];

                if (prevScale < 1 && prevScale > 0) {
                    if (nextScale < 1 && nextScale > 0) {
                        if (prevDist < nextDist) {
                            firstStage = (Route.Stage) pois[previousIndex];
                            secondStage = (Route.Stage) pois[closestIndex];
                        } else {
                            firstStage = (Route.Stage) pois[closestIndex];
                            secondStage = (Route.Stage) pois[nextIndex];
                        }
                    } else {
                        firstStage = (Route.Stage) pois[previousIndex];
                        secondStage = (Route.Stage) pois[closestIndex];
                    }
                } else if (nextScale < 1 && nextScale > 0) {
                    firstStage = (Route.Stage) pois[closestIndex];
                    secondStage = (Route.Stage) pois[nextIndex];
                } else {
                    if (prevDist < nextDist) {
                        firstStage = (Route.Stage) pois[previousIndex];
                        secondStage = (Route.Stage) pois[closestIndex];
                    } else {
                        firstStage = (Route.Stage) pois[closestIndex];
                        secondStage = (Route.Stage) pois[nextIndex];
                    }
                }
            }
        }

        if (firstStage != null && secondStage != null) {
            // Repeats the 50 km test that chose the fallback to the first two stages.
            boolean far = closestStageDistance > 50000;
            return new NextStageChangeEvent(firstStage, secondStage, closestStage, location,
                    far);
        }

        return null;
    }

    /**
     * Treats latitude and longitude as plane coordinates. Example: a=(0,0), b=(2,0), c=(1,1) gives
     * dot 2, len_sq 4, scale 0.5, foot (1,0) and distance 1.
     */
    private static float[] project(double ax, double ay, double bx, double by, double cx, double cy) {
        double dot = (cx - ax) * (bx - ax) + (cy - ay) * (by - ay);
        double len_sq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);

        // Coincident endpoints would divide by zero, so the point is measured to a with scale 0.
        if (len_sq == 0) {
            return new float[] { 0, distance(cx, cy, ax, ay) };
        }

        double scale = dot / len_sq;

        double xx, yy;

        // Outside the segment the foot is clamped to the nearer endpoint and scale is reported as
        // exactly 0 or 1, which getNextStage's strict range test treats as not inside.
        if (scale < 0) {
            return new float[] { 0, distance(cx, cy, ax, ay) };
        } else if (scale > 1) {
            return new float[] { 1, distance(cx, cy, bx, by) };
        } else {
            xx = ax + scale * (bx - ax);
            yy = ay + scale * (by - ay);
        }

        return new float[] { (float) scale, distance(cx, cy, xx, yy) };
    }

    /**
     * Returns the squared distance without a square root; callers only compare results, and
     * squaring keeps their order.
     */
    private static float distance(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return (float) (dx * dx + dy * dy);
    }

    public enum SelectedSectionChangeEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Result of getNextStage: prevStage and nextStage are the chosen pair in track order,
     * closestStage the nearest stage, and far whether it lies more than 50000 m away.
     */
    public static class NextStageChangeEvent implements Events.Event {
        public final Route.Stage prevStage;
        public final Route.Stage nextStage;
        public final Route.Stage closestStage;
        public final Location location;
        public final boolean far;

        public NextStageChangeEvent(Route.Stage prevStage, Route.Stage nextStage, Route.Stage
                closestStage, Location location, boolean far) {
            this.prevStage = prevStage;
            this.nextStage = nextStage;
            this.closestStage = closestStage;
            this.location = location;
            this.far = far;
        }
    }
}
