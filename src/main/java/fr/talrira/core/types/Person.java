package fr.talrira.core.types;

/** A member of the app's community, shown on listing maps. */
public interface Person extends Item {
	interface Overview extends Person, Item.Overview {
		int getUnreadCount();
		SocialStatus getSocialStatus();
	}

	interface SocialStatus {
		boolean isProAdvisor();
	}
}
