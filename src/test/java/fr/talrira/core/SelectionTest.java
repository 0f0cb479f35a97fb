/*
 * The Answers rule loads route 12 through Version.CURRENT. One test sets a route and a section on
 * Selection.MANAGER, restarts it, and checks that start() rebuilds both from what was kept, and
 * that clearing them leaves nothing after the next restart. The other asks Selection.getNextStage
 * which stages of a track surround a location.
 */
package fr.talrira.core;

import android.location.Location;

import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
	@Rule
	public final Answers answers = new Answers();

	private static Location at(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void keepsTheRouteAndSectionAcrossRestartsAndListingsFollowTheSection() throws Exception {
		Route.Detailed route = answers.load("/routes/12");
		try {
			Selection.MANAGER.setRoute(route);
			Selection.MANAGER.setRouteSection(route.getSections()[0]);
			// Waits for the section change event before start() so the reload sees the section
			// just set.
			answers.next(Selection.SelectedSectionChangeEvent.class);
			Selection.MANAGER.start();
			Route.Section section = Selection.MANAGER.getRouteSection();
			// start() rebuilds the section as a new object; its full id, its four-point track and
			// the start and finish ids show it is the selected part of the route.
			assertNotSame(route.getSections()[0], section);
			assertEquals("talrira:/routes/12/presquile/selection", section.getFullId());
			assertEquals(4, section.getTracks()[0].getCoordinates().length);
			assertEquals("talrira:/routes/12", Selection.MANAGER.getRouteSectionRouteId());
			assertEquals("a", Selection.MANAGER.getRouteSectionStartId());
			assertEquals("b", Selection.MANAGER.getRouteSectionFinishId());
			assertEquals(route.getName(), Selection.MANAGER.getRoute().getName());
			// A listing loaded while the section is selected has two entries.
			assertEquals(2, answers.<Listing.Detailed>load("/listings/places").getCount());
		} finally {
			// Cleared in finally, so later tests in the same run start without a selection even
			// when an assertion fails.
			Selection.MANAGER.removeRouteSection(true);
			Selection.MANAGER.removeRoute();
		}
		// Removing the selection posts another change event, and after a restart every getter
		// gives null.
		answers.next(Selection.SelectedSectionChangeEvent.class);
		Selection.MANAGER.start();
		assertNull(Selection.MANAGER.getRouteSection());
		assertNull(Selection.MANAGER.getRoute());
		assertNull(Selection.MANAGER.getRouteSectionStartId());
	}

	@Test
	public void findsTheNextStage() throws Exception {
		Route.Detailed route = answers.load("/routes/12");
		// A point between stages a and b of the first track: a before it, b after it and closest,
		// and not far.
		Selection.NextStageChangeEvent near = Selection.getNextStage(route.getTracks()[0], at(45.7637, 4.8357));
		assertEquals("a", near.prevStage.getId());
		assertEquals("b", near.nextStage.getId());
		assertEquals("b", near.closestStage.getId());
		assertFalse(near.far);
		Selection.NextStageChangeEvent start = Selection.getNextStage(route.getTracks()[1], at(45.7651, 4.8291));
		assertEquals("c", start.prevStage.getId());
		assertEquals("d", start.nextStage.getId());
		// About three degrees of latitude from the track, well over 300 km, counts as far.
		assertTrue(Selection.getNextStage(route.getTracks()[0], at(48.85, 2.35)).far);
		// A track with a single stage has no pair to give, near it or far from it.
		final Route.PointOfInterest[] stageC = {route.getTracks()[1].getPointsOfInterest()[0]};
		Route.Track oneStage = new Route.Track() {
			@Override public int getColor() { return 0; }
			@Override public Locations.Coordinates[] getCoordinates() { return null; }
			@Override public Route.PointOfInterest[] getPointsOfInterest() { return stageC; }
		};
		// The single-stage track gives null at both the near and the far point.
		assertNull(Selection.getNextStage(oneStage, at(45.7651, 4.8291)));
		assertNull(Selection.getNextStage(oneStage, at(48.85, 2.35)));
	}
}
