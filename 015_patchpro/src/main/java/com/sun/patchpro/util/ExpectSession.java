package com.sun.patchpro.util;

/**
 * One pattern watched for in the output of an interactive session, with the
 * text sent back whenever the pattern appears. An empty response means the
 * pattern is watched without being answered.
 *
 * @see InteractiveSessionPrtl#expect(String, String)
 */
public class ExpectSession {

    private String pattern;
    private String response;

    /**
     * @param pattern the text to look for in the session output
     * @param response the text to send when it is seen, or "" for none
     */
    public ExpectSession(String pattern, String response) {
        this.pattern = pattern;
        this.response = response;
    }

    public String getPattern() {
        return pattern;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Replaces the answer to this pattern.
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
