package com.sun.patchpro.model;

/**
 * Marker interface for things that can be installed.
 * 
 *
 */
public interface Installable {
}
