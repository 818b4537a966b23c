package com.sun.patchpro.util;

/**
 * Process-wide singleton that prints progress dots on a background thread.
 */
public class Spinner {

    private static Spinner mySpinner;
    private SpinnerDisplayer displayer = new SpinnerDisplayer();

    private Spinner() { }

    /**
     * Lazy creation is unsynchronized, so two threads calling this at the same time on first use
     * may get different instances.
     */
    public static final Spinner getInstance() {

	if (mySpinner == null) {
	    mySpinner = new Spinner();
	}
	return mySpinner;
    }

    public void start() {
	// The displayer is reused across calls, so each call to start launches one more thread over
	// the same Runnable.

	// Add a thread that prints a dot every interval.
	displayer.spinnerOn = true;
	(new Thread(displayer)).start();
    }

    /**
     * stop, setInterval and setDefaultInterval also work before start: the displayer exists from
     * the start, so an installer can set the interval of a spinner no front end has started.
     */
    public void stop() {
	// Printing ends only after the current sleep finishes, so up to one interval later; spinnerOn
	// is not volatile.
	displayer.off();
    }
  
    public void setInterval(int intervalInSeconds) {
	displayer.setInterval(intervalInSeconds);
    }
    
    public void setDefaultInterval() {
	displayer.setDefaultInterval();
    }

    /**
     * Runnable that prints a dot every interval seconds until turned off.
     */
    class SpinnerDisplayer implements Runnable {
	boolean spinnerOn = true;
	final static int DEFAULT_INTERVAL = 3;
	int interval = DEFAULT_INTERVAL;
    
	public void run() {

	    // Wrap the line after every 52 dots.
	    int wrap = 0;
	
	    while (spinnerOn) {
		try {
		    // Locking System.out keeps a dot and its line break together when other threads print
		    // on the same lock.
		    synchronized (System.out) {
			System.out.print(".");
			// wrap is tested before it is incremented, so the newline comes after the 52nd dot.
			if (wrap++ > 50) {
			    System.out.println();
			    wrap = 0;
			}
		    }
		    // Don't print too often.
		    Thread.sleep(interval * 1000);
		}
		catch (Exception e) { }
		
	    }
	    System.out.flush();
	}
    
	public void off() {
	    spinnerOn = false;
	}
    
	public void setInterval(int intervalInSeconds) {
	    interval = intervalInSeconds;
	}
	
	public void setDefaultInterval() {
	    interval = DEFAULT_INTERVAL;
	}	
    } 


    /**
     * Demo that prints a line every 5 seconds with the spinner running and stops after 9 passes.
     */
    public static void main(String args[]) {

	Spinner mySpinner = Spinner.getInstance();

	mySpinner.start();

	int count = 0;
	while (true) {
	    try {
		count++;
		if (count == 10) {
		    break;
		}
		Thread.sleep(5000);
		
	    }
	    catch (Exception e) { }

	    System.out.println("Bla bla bla");
	}
	mySpinner.stop();

    }

}
