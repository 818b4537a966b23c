/*
 * Finishes at once without collecting anything. run sends one progress event and then one done
 * event to registered listeners, on the calling thread, and percentComplete returns 100 whatever
 * has run. Listeners must therefore be added before run, or they miss both events.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class SunOSHostScanner implements BaseDataDetector {
    
    Host host;
    PatchProLog log;
    LocalizedMessages catalog;
    Locale locale;
    Vector listeners = new Vector();
    PatchProProperties properties = PatchProProperties.getInstance();
    /**
     * Built at construction from the properties locale and separate from catalog, which getMessage
     * uses.
     */
    LocalizedMessages msgcat = new LocalizedMessages (properties.getLocale());
    
    public SunOSHostScanner() {
        this(null,null);
    }
    /**
     * Null host and locale are both accepted; a null locale keeps the English catalog.
     */
    public SunOSHostScanner(Host host,Locale locale) {
        log = PatchProLog.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        initializeProgress();
        setHost(host);
        setLocale(locale);
        initializeProgress();
    }
    public void setHost(Host host) {
        this.host = host;
    }
    public void setLocale(Locale locale) {
        if (locale != null) catalog = new LocalizedMessages(locale);
    }
    public void run() {
        // This is, in fact, a non-functional stub
        dispatchProgressEvent(new DetectorEvent(this));
        dispatchDoneEvent(new DetectorEvent(this));
    }
    public String getMessage() {
        return catalog.getMessage(
                "SunOSHostScanner",
                "Looking for associated hosts.");
    }
    public Percentage percentComplete() {
        // Reports 100 even before run, so a caller polling percentages sees this scanner as
        // complete from the start.
        return new Percentage(100);
    }
    /**
     * Add and remove lock the Vector; dispatch enumerates it without the lock.
     */
    public void addListener(DetectorListener detectorlistener) {
        synchronized(listeners) {
            listeners.addElement(detectorlistener);
        }
    }
    public void removeListener(DetectorListener detectorlistener) {
        synchronized(listeners) {
            listeners.removeElement(detectorlistener);
        }
    }
    private void initializeProgress() {
        // This is really just a non-functional stub.
    }
    private void dispatchProgressEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorProgress(detector);
    }
    private void dispatchDoneEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorDone(detector);
    }
    /**
     * Sends failure events to every listener.
     */
    private void dispatchErrorEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorFailed(detector);
    }
}
