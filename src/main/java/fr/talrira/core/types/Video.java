package fr.talrira.core.types;

/** A video of a route's point. */
public interface Video extends Item {}
