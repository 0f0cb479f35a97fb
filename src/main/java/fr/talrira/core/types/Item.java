package fr.talrira.core.types;

import fr.talrira.core.Events;

/** Anything the content server serves: an overview in a list, or the detailed item. */
public interface Item {
	String getSource();

	/** "source:/path", the id that the server answers for. */
	String getFullId();

	String getName();

	interface Overview extends Item {
		String getParentId();
		boolean canDisplayAsMenu();
		boolean isAvailableOffline();
		/** Milliseconds, 0 when none. */
		long getStartTime();
		long getEndTime();
		String getImageUrl();
		LabelRating[] getLabelRatings();
		/** NaN when the item has no position. */
		float getLatitude();
		float getLongitude();
		String getLocationName();
		/** -1 when unrated. */
		int getRating();
		int getRatingCount();
		/** A drawable, 0 when none. */
		int getStickerImageResourceId();
		boolean hasDeals();
	}

	interface Detailed extends Item {
		Comment[] getComments();
		Deal[] getDeals();
	}

	/** A placeholder for an item that has no content. */
	interface Missing {}

	interface LabelRating {
		int getRating();
		/** The glyph of the label in the icon font. */
		char getImageChar();
	}

	/** An offer of an item; times in milliseconds, 0 when none. */
	interface Deal {
		String getTitle();
		String getDescription();
		long getStartTime();
		long getEndTime();
	}

	/** A user's rating with a text or, when the text is null, an audio comment. */
	final class Comment {
		public enum UserProfile { ALONE, WITH_PARTNER, WITH_FAMILY, AS_A_GROUP, ON_BUSINESS, UNKNOWN }

		private final UserProfile mProfile;
		private final int mRating;
		private final long mDate;
		private final String mTitle, mAuthorName, mAuthorEmail, mTextMessage, mAudioUrl;
		private final boolean mItemEmails, mClientEmails;

		/** audioUrl is a "data:audio/x-aiff;base64," URL when the comment is sent. */
		public Comment(UserProfile profile, int rating, long date, String title, String authorName, String authorEmail,
				boolean allowItemEmails, boolean allowClientEmails, String textMessage, String audioUrl) {
			mProfile = profile;
			mRating = rating;
			mDate = date;
			mTitle = title;
			mAuthorName = authorName;
			mAuthorEmail = authorEmail;
			mItemEmails = allowItemEmails;
			mClientEmails = allowClientEmails;
			mTextMessage = textMessage;
			mAudioUrl = audioUrl;
		}

		public UserProfile getAuthorUserProfile() {
			return mProfile;
		}

		public int getRating() {
			return mRating;
		}

		public long getDate() {
			return mDate;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAuthorName() {
			return mAuthorName;
		}

		public String getAuthorEmail() {
			return mAuthorEmail;
		}

		public boolean allowItemEmails() {
			return mItemEmails;
		}

		public boolean allowClientEmails() {
			return mClientEmails;
		}

		public String getTextMessage() {
			return mTextMessage;
		}

		public String getAudioUrl() {
			return mAudioUrl;
		}
	}

	/** Asks the screens to open an item, from the item that it belongs to. */
	final class OverviewEvent implements Events.Event {
		public final Item item, parent;

		public OverviewEvent(Item item, Item parent) {
			this.item = item;
			this.parent = parent;
		}
	}
}
