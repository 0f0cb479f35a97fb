package fr.talrira.core.types;

/** A picture gallery of a route's point. */
public interface Pictures extends Item {}
