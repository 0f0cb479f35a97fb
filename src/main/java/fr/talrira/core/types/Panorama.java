package fr.talrira.core.types;

/** A 360° panorama of a route's point. */
public interface Panorama extends Item {}
