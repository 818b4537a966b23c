/*
 * Installs one patch by extracting it, building a patchadd command line and running it as a child
 * process, then reporting any non-zero exit through issueFail with the collected output. Progress
 * runs from 0 to 4, with one step each for extraction, launch and the start of the wait, and a
 * final step at the end. In debug mode the command is only printed, and two steps stand in for
 * launch and wait. A failure during extraction or launch reports an error and returns early.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * A Installer for patch that are patched with patchadd
 */
public class SunOSSunPatchInstaller extends SunOSInstaller {
	
	// process representing the installation.  Stored here so we can poll it for state.
	Process patchInstallProcess = null;

	/**
	 * public SunOSSunPatchInstaller  (Manipulator parent, PatchProProperties p) throws InstallFailedException
	 * @param parent A Manipulator to refer developers to
	 * @param p A PatchProProperties to tell it where things are
	 * @throws InstallFailedException Never */
	public SunOSSunPatchInstaller (Manipulator parent, PatchProProperties p) throws InstallFailedException 
	{
		super (parent, p);
	}

	// Reads the given stream to its end on a separate thread, collecting the text.
	private Thread drain (final BufferedReader r, final StringBuffer into)
	{
		// Reads 256-char chunks until end of stream. An IOException just ends the loop and keeps
		// whatever text was already appended.
		Thread t = new Thread() {
			public void run() {
				char[] b = new char[256];
				int n;
				try {
					while ((n = r.read(b, 0, b.length)) != -1) {
						into.append(b, 0, n);
					}
				} catch (IOException e) {
				}
			}
		};
		t.start();
		return t;
	}
		
	/**
	 * public void install()
	 * Install the patch. Progress range is 0 to 4.
	 * @see Installable.install()
	 */
	public void install()  
	{
		super.initializeProgress(0, 4);
		try {
			// The extracted directory is kept in the inherited field. Any exception fails with
			// code 57 before progress moves.
			patchDirectoryFile = extractPatch();
			} catch (Exception e) {
				log.printStackTrace (this, 2, e);
				issueFail (new PatchInstallFailedException (57));
				return;
			}
		
		// We finished step 1
		incrementProgress (1);

		Runtime runtime = Runtime.getRuntime();
		String patchadd = properties.getProperty ("SunOS.command.install.patch",
				"/usr/sbin/patchadd");
		String patchaddu = properties.getProperty ("SunOS.command.install_u.patch",
				"/usr/sbin/patchadd -u");
		String backoutDir = "";
		// The -B option is added only when a backout directory is set. Otherwise the empty string
		// leaves extra spaces, which the tokenizer later drops.
		if (backoutDirectory != null ) {
			backoutDir = new String("-B " + backoutDirectory.getPath ());
		}
		// A null source directory is replaced in the field by the current directory, so -M is
		// always passed.
		if ( sourceDirectory == null) sourceDirectory = new File(".");
		String sourceDir = new String("-M " + sourceDirectory);
	
		String patchNumber = activePatch.getPatchID().getPatchID();
		String command = new String();
		String arguments = new String();
	
		// Patch IDs beginning with 114591, after trimming, use the "patchadd -u" command. For
		// example, "114591-20" gives "/usr/sbin/patchadd -u -B <dir> -M . 114591-20".
		if (patchNumber.trim().startsWith ("114591")) {
			command = patchaddu + " " + backoutDir + " " + sourceDir + " " + patchNumber;
		}
		else {
			command = patchadd + " " + backoutDir + " " + sourceDir + " " + patchNumber;
		}
	
		if (debug == false) {
			// Splitting on whitespace makes each word of the command, including flags inside the
			// configured command such as "-u", a separate argument, so exec runs the program
			// without a shell.
			StringTokenizer st = new StringTokenizer (command);
			String cmd [] = new String [st.countTokens ()];
			for (int c = 0; c < cmd.length; c++) {
				cmd [c] = st.nextToken ();
			}
			
			try {
				patchInstallProcess = runtime.exec (cmd);
				incrementProgress (1);
			} catch (java.io.IOException e) {
				log.println (this, 2, "Recieved java.io.IOException while installing a patch");
				log.printStackTrace (this, 2, e);
				issueFail (new PatchInstallFailedException (56));
				return;
			}
			BufferedReader	out =
				new BufferedReader( new InputStreamReader( patchInstallProcess.getInputStream() ) );	
			BufferedReader	err =
				new BufferedReader( new InputStreamReader( patchInstallProcess.getErrorStream() ) );	
				
			try {
				incrementProgress (1);
				final StringBuffer outText = new StringBuffer();
				final StringBuffer errText = new StringBuffer();
				// Both streams are drained at the same time as waitFor, so the child cannot block
				// on a full pipe. The joins make sure both buffers are complete before they are
				// used.
				Thread outThread = drain(out, outText);
				Thread errThread = drain(err, errText);
				int waited = patchInstallProcess.waitFor ();
				outThread.join();
				errThread.join();
				
				if (waited != 0) { // the install failed somehow
					log.println (this, 7, "Patch install (patchadd) returned: " + waited);
					StringBuffer sb = new StringBuffer(8192);
					// The failure text is the standard output followed by the standard error.
					sb.append(outText).append(errText);
					
					// Open readers on those streams.
					InputStreamReader out1 = new InputStreamReader(patchInstallProcess.getInputStream());
					InputStreamReader out2 = new InputStreamReader(patchInstallProcess.getErrorStream());
					
					boolean done = false;
					char[] thisByte = new char[256];
					
					try
					{
						do 
						{
							int i = 0;
							done = true;
							
							try 
							{
								clearArray(thisByte, thisByte.length);
								
								if((out1 != null) && (out1.ready())) 
								{
									while((i = out1.read(thisByte, 0, thisByte.length)) != -1) 
									{
										done = true;
										for(int j = 0; j < i; j++) 
										{
											sb.append(thisByte[j]);
										}
										clearArray(thisByte, thisByte.length);
									}
								}
								
								// Now do the it for the err messages
								if((out2 != null) && (out2.ready())) 
								{
									while((i = out2.read(thisByte, 0, thisByte.length)) != -1) 
									{
										done = true;
										for(int j = 0; j < i; j++) 
										{
											sb.append(thisByte[j]);
										}
										
										clearArray(thisByte, thisByte.length);
									}
								}
							} 
							catch(IOException e) 
							{
								done = true;
								System.out.println("IOException " + e + " thrown by out/err read.");
							}
						} while(done == false);
						
						out1.close();
						out2.close();
					} 
					catch (Exception e) 
					{
						System.err.println("Sun OS Installer: Failed to read output in reader thread.");
						e.printStackTrace();
					}
					
					switch (waited) {
						case 0:
							waited = 0;
						case 1:
							waited = 1;
							break;
						case 2:
							waited = 2;
							break;
						case 9:
							waited = 9;
							break;
						case 18:
							waited = 18;
							break;
						case 3:
							waited = 3; 
							break;
						case 5:
							waited = 5;
							break;
						case 4:
							waited = 4;
							break;
					}
					// The exit status itself becomes the failure code, and it is sent together
					// with the combined output.
					issueFail (new PatchInstallFailedException (waited, sb.toString ()));
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting or joining fails with code 57, but the final progress
				// step still runs.
				log.printStackTrace (this, 2, e);
				issueFail (new PatchInstallFailedException (57));
			}
					} else {
				System.out.println ("Install command string: " + command);
				incrementProgress (2);
			}
		
		// We finished step 4
		incrementProgress (1);
	}
}
