package fr.talrira.core.types;

/** A quiz of a route's point. */
public interface Quiz extends Item {}
