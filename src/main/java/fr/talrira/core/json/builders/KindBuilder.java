/*
 * Each constant names, through getItemClass, the class that reads one kind of content held by a
 * route's points of interest. Every class is a GenericBuilder.Overview over the same JSON, so each
 * kind gets the name, position, dates and ratings that overviews read, plus at most one getter of
 * its own.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Video;

import org.json.JSONObject;

/** Builds what the points of interest of a route hold, by the JSON's "type": "audio", "message"... */
public enum KindBuilder implements Builder<Item> {
	/**
	 * The panorama, pictures, quiz and video classes add no getter, so only the interface each
	 * implements sets them apart.
	 */
	AUDIO(AudioItem.class), MESSAGE(MessageItem.class), PANORAMA(PanoramaItem.class), PICTURES(PicturesItem.class),
	QUIZ(QuizItem.class), VIDEO(VideoItem.class);

	private final Class<? extends Item> mClass;

	KindBuilder(Class<? extends Item> theClass) {
		mClass = theClass;
	}

	@Override
	public Class<? extends Item> getItemClass() {
		return mClass;
	}

	static class AudioItem extends GenericBuilder.Overview implements Audio {
		AudioItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}

		@Override
		public String getUrl() {
			// Null when "url" is missing, null or empty, as stringValue gives.
			return stringValue(getJSON(), "url");
		}
	}

	static class MessageItem extends GenericBuilder.Overview implements Message {
		MessageItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}

		@Override
		public String getText() {
			// Null, like the url, when "text" is missing or empty.
			return stringValue(getJSON(), "text");
		}
	}

	static class PanoramaItem extends GenericBuilder.Overview implements Panorama {
		PanoramaItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}
	}

	static class PicturesItem extends GenericBuilder.Overview implements Pictures {
		PicturesItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}
	}

	static class QuizItem extends GenericBuilder.Overview implements Quiz {
		QuizItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}
	}

	static class VideoItem extends GenericBuilder.Overview implements Video {
		VideoItem(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}
	}
}
