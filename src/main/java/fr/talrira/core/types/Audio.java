package fr.talrira.core.types;

/** An audio clip of a route's point. */
public interface Audio extends Item {
	String getUrl();
}
