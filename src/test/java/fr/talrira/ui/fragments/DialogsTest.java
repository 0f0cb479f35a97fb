/*
 * Opens sheets through Screens.item and drives the dialogs and activities that their buttons open.
 * dialog() clicks a view, idles the main looper so the dialog fragment gets added, then finds it
 * by tag among the shown fragment's children. started() checks that the intent MainActivity
 * started last names the expected class, builds that activity from the same intent, and drains
 * what it starts while opening, so a later getNextStartedActivity sees only new intents. Results
 * are checked on the views, and also on the server's copy of the item, loaded again through
 * answers.
 */
package fr.talrira.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.LocationPermissionActivity;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.Screens;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.views.SheetView;
import fr.talrira.ui.widgets.MapViewV2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comment, picture, deal, link and permission screens, each opened from its button on a sheet of the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends Screens {
	private SheetView sheet(String fullId) throws InterruptedException {
		// The sheet is the first child of the shown item's view, waited for by Screens.view.
		return item(fullId, SheetView.class);
	}

	/** The dialog that a tap on view opened under tag. */
	private AlertDialog dialog(View view, String tag) {
		// performClick returns true only when the view has a click listener, so a button that does
		// nothing fails here.
		assertTrue(view.performClick());
		shadowOf(getMainLooper()).idle();
		// The dialog fragment lives in the shown item fragment's child manager; an unknown tag
		// gives null and the cast call fails.
		return (AlertDialog) ((DialogFragment) shown().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The activity that a tap on view started. */
	private <A extends Activity> A started(View view, Class<A> type) {
		assertTrue(view.performClick());
		return started(type);
	}

	/** The activity that was started last, opened; what it starts on opening is left aside. */
	private <A extends Activity> A started(Class<A> type) {
		// getNextStartedActivity takes the intent off the shadow's queue; with no intent started
		// it returns null and the next line fails.
		final Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The intent is reused unchanged, so the new activity sees the extras and data the sheet
		// set.
		final A activity = Robolectric.buildActivity(type, intent).setup().get();
		while(shadowOf(activity).getNextStartedActivity() != null);
		// The loop with an empty body has already emptied the new activity's queue of started
		// intents.
		return activity;
	}

	@Test
	public void aCommentGoesWithItsFieldsAndShowsOnTheSheet() throws Exception {
		final SheetView view = sheet("talrira:/1003");
		// The fourth rating star both opens the dialog and sets the rating, shown later as four
		// stars.
		final AlertDialog dialog = dialog(view.findViewById(R.id.new_comment_rating_4), "NEW_COMMENT_DIALOG");
		((TextView) dialog.findViewById(R.id.new_comment_title)).setText("Très calme");
		((TextView) dialog.findViewById(R.id.new_comment_author)).setText("Léa");
		((TextView) dialog.findViewById(R.id.new_comment_email)).setText("lea@example.org");
		((Spinner) dialog.findViewById(R.id.new_comment_profile)).setSelection(Item.Comment.UserProfile.WITH_PARTNER.ordinal());
		((CheckBox) dialog.findViewById(R.id.new_comment_item_emails)).setChecked(true);
		((TextView) dialog.findViewById(R.id.new_comment_text)).setText("Chambre sur cour.");
		// The positive button sends the comment with every field set above.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The sheet shows it, newest first, once the server took it.
		final ViewGroup comments = (ViewGroup) view.findViewById(R.id.sheet_comments);
		// The newest comment sits at child 1 of the container; the null check keeps text() from
		// failing while child 1 is not yet a comment row.
		await(() -> comments.getChildAt(1).findViewById(R.id.comment_title) != null
				&& text(comments.getChildAt(1), R.id.comment_title).equals("Très calme"));
		final View first = comments.getChildAt(1);
		assertEquals("★★★★", text(first, R.id.comment_rating));
		assertEquals("Chambre sur cour.", text(first, R.id.comment_text));
		// The profile chosen in the spinner must reach the server, read back as its first comment.
		assertEquals(Item.Comment.UserProfile.WITH_PARTNER, answers.<Sheet.Detailed>load("/1003").getComments()[0].getAuthorUserProfile());
	}

	@Test
	public void allCommentsShowsEveryComment() throws Exception {
		// Three comments are sent directly, each waited on until the server answered, so the sheet
		// opened below already has them.
		for(String title : new String[]{"Un", "Deux", "Trois"}) {
			Version.CURRENT.submitComment("talrira:/1004", new Item.Comment(Item.Comment.UserProfile.UNKNOWN, 3, System.currentTimeMillis(), title,
					title.equals("Un") ? "" : "Jo", "", false, false, "Bien.", null));
			assertTrue(answers.next(Requests.SubmitEvent.class).success);
		}
		// The count comes from the server, so the test holds whatever comments the item already
		// had.
		final int count = answers.<Sheet.Detailed>load("/1004").getComments().length;
		final View all = sheet("talrira:/1004").findViewById(R.id.sheet_comments_all);
		// The dialog's custom area holds a ScrollView whose only child holds one row per comment.
		final ScrollView scroll = (ScrollView) ((ViewGroup) dialog(all, "ALL_COMMENTS_DIALOG").findViewById(android.R.id.custom)).getChildAt(0);
		final ViewGroup comments = (ViewGroup) scroll.getChildAt(0);
		assertEquals(count, comments.getChildCount());
		// Newest first: "Trois", sent last, is at row 0 and "Un" at row 2.
		assertEquals("Trois", text(comments.getChildAt(0), R.id.comment_title));
		assertEquals("Un", text(comments.getChildAt(2), R.id.comment_title));
		// A comment without an author shows only its date.
		assertEquals(text(comments.getChildAt(0), R.id.comment_author), "Jo, " + text(comments.getChildAt(2), R.id.comment_author));
	}

	@Test
	public void couponShowsTheDealWithItsItemAndLabels() throws Exception {
		final SheetView view = sheet("talrira:/1001");
		final AlertDialog dialog = dialog(view.findViewById(R.id.deal_button), "COUPON_DIALOG");
		// The message is read from the window's decor view through android.R.id.message.
		final String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
		assertTrue(message, message.contains("Le Bouchon des Traboules") && message.contains("12 rue des Capucins"));

		// The hotel's label ratings come along, each glyph once a point.
		final android.os.Bundle args = new android.os.Bundle();
		// The ratings of item 1003 go with a deal of item 1001; one glyph each point gives 7
		// characters, so those ratings add up to 7.
		CouponFragment.saveToBundle(args, "Hôtel", "talrira", null, answers.<Sheet.Detailed>load("/1003").getLabelRatings(),
				answers.<Sheet.Detailed>load("/1001").getDeals()[0]);
		assertEquals(7, args.getString("LABEL_RATINGS").length());
		// The same bundle is reused: an empty array must clear the earlier value rather than leave
		// it.
		CouponFragment.saveToBundle(args, "Bouchon", "talrira", null, new Item.LabelRating[0], answers.<Sheet.Detailed>load("/1001").getDeals()[0]);
		assertNull(args.getString("LABEL_RATINGS"));
	}

	@Test
	public void socialLinksOpenTheirPages() throws Exception {
		final View website = sheet("talrira:/1001").findViewById(R.id.footer).findViewById(R.id.sheet_action_website);
		final AlertDialog dialog = dialog(website, "SOCIAL_LINKS_DIALOG");
		assertEquals("Website", dialog.getListView().getItemAtPosition(0));
		// Tapping the first entry opens the website; the space in its address arrives
		// percent-encoded.
		dialog.getListView().performItemClick(null, 0, 0);
		assertEquals("https://www.bouchon-traboules.example/la%20carte", shadowOf(mController.get()).getNextStartedActivity().getDataString());
		// TripAdvisor is the last entry, whatever the number of links above it.
		final int last = dialog.getListView().getCount() - 1;
		assertEquals("TripAdvisor", dialog.getListView().getItemAtPosition(last));
		dialog.getListView().performItemClick(null, last, last);
		assertEquals("https://www.tripadvisor.fr/bouchon-traboules.example", shadowOf(mController.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void galleryShowsEachPictureWithItsAuthor() throws Exception {
		// A tap on the photo strip starts PicturesActivity for the sheet's pictures.
		final PicturesActivity gallery = started(sheet("talrira:/1001").findViewById(R.id.photo_pager), PicturesActivity.class);
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pictures_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(text(gallery.getWindow().getDecorView(), R.id.pictures_caption).startsWith("Claire M. © "));
		// The picture loads asynchronously, so the test waits until the pager's only page shows a
		// drawable.
		await(() -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void aPictureGoesAndShowsOnTheSheet() throws Exception {
		final ViewPager strip = (ViewPager) sheet("talrira:/1003").findViewById(R.id.photo_pager);
		// A new adapter instance once the sheet comes back tells that its pictures were reloaded.
		final Object before = strip.getAdapter();
		// On the strip's last page a tap starts SubmitPictureActivity; on page 0, further down, it
		// starts the gallery.
		strip.setCurrentItem(strip.getAdapter().getCount() - 1);
		final SubmitPictureActivity submit = started(strip, SubmitPictureActivity.class);
		// MainActivity is paused and stopped, as it would be when covered, so restart() later
		// replays the return to it.
		mController.pause().stop();
		submit.findViewById(R.id.submit_picture_pick).performClick();
		final Intent pick = shadowOf(submit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked file comes back as the result of the ACTION_GET_CONTENT request, its path
		// relative to the working directory.
		shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/data/media/place.png"))));
		((TextView) submit.findViewById(R.id.submit_picture_title)).setText("Façade");
		((TextView) submit.findViewById(R.id.submit_picture_author)).setText("Marc");
		submit.findViewById(R.id.submit_picture_send).performClick();
		// The submit screen finishes only after sending.
		await(submit::isFinishing);

		// Returning to MainActivity lets the sheet load the item again.
		mController.restart().start().resume();
		await(() -> strip.getAdapter() != before);
		strip.setCurrentItem(0);
		assertTrue(strip.performClick());
		// The gallery's NAMES extra lists the authors, the new picture's last.
		final String[] authors = shadowOf(mController.get()).getNextStartedActivity().getStringArrayExtra("NAMES");
		assertEquals("Marc", authors[authors.length - 1]);
	}

	@Test
	public void aRefusedPictureOrCommentIsTold() throws Exception {
		// Item 9999 is one whose submissions are refused.
		final SubmitPictureActivity submit = Robolectric.buildActivity(SubmitPictureActivity.class, new Intent().putExtra("FULLID", "talrira:/9999")).setup().get();
		submit.findViewById(R.id.submit_picture_pick).performClick();
		shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/data/media/place.png"))));
		submit.findViewById(R.id.submit_picture_send).performClick();
		// The refusal shows as a toast, waited for since sending happens asynchronously.
		await(() -> "Could not send it: try again later".equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open after a refusal.
		assertFalse(submit.isFinishing());

		// A comment's refusal is told by the item's screen, the dialog being gone.
		ShadowToast.reset();
		// A sheet is opened so that an item's screen is there to tell the refusal.
		sheet("talrira:/1002");
		// The comment goes straight to the server, without the dialog.
		Version.CURRENT.submitComment("talrira:/9999", new Item.Comment(Item.Comment.UserProfile.UNKNOWN, 3, System.currentTimeMillis(), "Un", "Jo", "", false, false, "Bien.", null));
		await(() -> "Could not send it: try again later".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void permissionScreensAskThenLetTheirCallerGoOn() throws Exception {
		final SheetView view = sheet("talrira:/1001");
		// The map view is the first child of the sheet's map container.
		final MapViewV2<?> map = (MapViewV2<?>) ((ViewGroup) view.findViewById(R.id.sheet_map_container)).getChildAt(0);
		// A tap on the map starts CameraPermissionActivity, which asks for the camera.
		final CameraPermissionActivity camera = started(map, CameraPermissionActivity.class);
		assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA);
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED; the activity then finishes.
		camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
		assertTrue(camera.isFinishing());

		// The map's location layer asks for the location first.
		map.setMyLocationEnabled(true);
		// No tap here: enabling the location layer started the activity itself, taken from
		// MainActivity's queue.
		final LocationPermissionActivity location = started(LocationPermissionActivity.class);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		location.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
		assertTrue(location.isFinishing());
		// With the location granted, enabling the layer again must start nothing.
		map.setMyLocationEnabled(true);
		assertNull(shadowOf(mController.get()).getNextStartedActivity());
	}
}
