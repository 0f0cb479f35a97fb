package fr.talrira.core.types;

/**
 * The user's account on the content server. Signing in is a service that is not rebuilt here:
 * Connection.MANAGER is a plain stand-in with whom nobody is signed in.
 */
public interface Account {
	enum Connection {
		MANAGER;

		/** The signed-in user, or null. */
		public User getUser() {
			return null;
		}
	}

	final class User {
		public final String id;

		public User(String id) {
			this.id = id;
		}
	}
}
