/*
 * Raised by Manipulator when a patch image cannot be found or none is current.
 */
package com.sun.patchpro.manipulators;

import java.io.IOException;

public class NoSuchImageException extends IOException {

	public NoSuchImageException(String aString) {
		super(aString);
	}
}
