package com.sun.patchpro.util;

/**
 * A prompt that a device command may print and the reply to type when it does,
 * for example the "(y/n)" confirmation of a DSP command and "y".
 */
public class CmdInput {

    private String prompt;
    private String reply;

    /**
     * @param prompt the prompt text to watch for
     * @param reply the reply to send, without the line end
     */
    public CmdInput(String prompt, String reply) {
        this.prompt = prompt;
        this.reply = reply;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getReply() {
        return reply;
    }
}
