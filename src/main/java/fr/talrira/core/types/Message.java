package fr.talrira.core.types;

/** A text message of a route's point. */
public interface Message extends Item {
	String getText();
}
