/*
 * SunOSInstaller provides helpers shared by installers that drive an external patch process. Two
 * private helpers each start a thread that echoes the process's standard output or error to the
 * console, line by line. clearArray zeroes the start of a char array. postInstall cleans up after
 * an install by purging the patch directory and, unless retention is configured, deleting the
 * manipulator's current image.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * SunOSInstaller is the class responsible for installing an image into the operating system.
 * This superclass has code shared by all installers.
 * 
 */
public abstract class SunOSInstaller extends Installer {
	protected File patchDirectoryFile = null ;
	protected Process patchInstallProcess = null ;

	public SunOSInstaller(Manipulator aManipulator, PatchProProperties properties) throws InstallFailedException {
		super(aManipulator, properties);
	}
	/**
	 * patchInstallProcess must be set before this is called, because the thread reads the field
	 * when it runs.
	 */
	private void readStdout() {
		new Thread(
			new Runnable() {
				public void run() {
			
					BufferedReader stdout = new BufferedReader(
							new InputStreamReader(patchInstallProcess.getInputStream() ));

					String line = null;
					System.out.println("Start to read stdout...");

					try {
						while( ( line = stdout.readLine() ) != null ) {
							System.out.println("On stdout, read: " + line);
			
						}
						stdout.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		).start();
	}

	private void readStderr() {
		new Thread(
			new Runnable() {
				public void run() {
					BufferedReader stderr = new BufferedReader(
							new InputStreamReader(patchInstallProcess.getErrorStream() ));

					String line = null;
					try {
						while( ( line = stderr.readLine() ) != null ) {
							System.out.println("On stderr, read: " + line);
						}
						stderr.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		).start();
	}

	/**
	 * Sets the first elements entries to zero. A count larger than the array length throws
	 * ArrayIndexOutOfBoundsException, and zero or a negative count leaves the array unchanged.
	 */
	protected void clearArray(char[] array, int elements) {
		int i = 0;
		while( i < elements ) {
			array[i++] = (char)0;
		}
		return;
	}

	protected void postInstall() {
		boolean retain = false;

		if (patchDirectoryFile != null) {
			purgeFile(patchDirectoryFile);
		}

		// Retention needs the exact string true; any other value lets the image be deleted.
		retain = properties.getProperty("patchpro.retain.patch", "false").compareTo("true") == 0;

		if( ! retain ) {
			try {
				// Deletes only the manipulator's current image and makes any stored copy current;
				// an IOException here is caught and dropped, so postInstall does not report it.
				manipulator.delete();
			} catch(IOException ioe) {
		
			}
		}
	}

}
