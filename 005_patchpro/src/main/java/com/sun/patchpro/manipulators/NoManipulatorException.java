/*
 * An IOException subtype that carries only the message it is given.
 */
package com.sun.patchpro.manipulators;

import java.io.IOException;

public class NoManipulatorException extends IOException {

	public NoManipulatorException(String aString) {
		super(aString);
	}
}
