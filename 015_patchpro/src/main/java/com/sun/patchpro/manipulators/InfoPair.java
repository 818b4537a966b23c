package com.sun.patchpro.manipulators;

/**
 * A pair of related items of device information.
 */
public class InfoPair {
}
