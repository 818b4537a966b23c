package com.sun.patchpro.util;

/**
 * A session with a remote server or a local command that is driven by
 * sending strings and waiting for expected output.
 */
public interface InteractiveSession {

    public void send(String sendString) throws InteractiveSessionException;

    public void send(String sendString, int timeout) throws InteractiveSessionException;

    public boolean waitfor(String expString);

    public boolean waitfor(String expString, int timeout);

    public void waitfor(int interval);

    public boolean expectedResponse(String sendString, String expString);

    public boolean expectedResponse(String sendString, String expString, int timeout);

    public void expect(String pattern, String response);

    public void expectRemove(String pattern);

    public String getSessionMessages();

    public String getAllSessionMessages();

    public boolean getTerminateStatus();

    public void setTerminateStatus();
}
