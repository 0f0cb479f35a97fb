package fr.talrira.core.types;

/** Anything the content server serves: an overview in a list, or the detailed item. */
public interface Item {
	interface Overview extends Item {}

	interface Detailed extends Item {}
}
