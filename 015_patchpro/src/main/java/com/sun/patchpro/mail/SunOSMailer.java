/*
 * Sends an e-mail by writing the body to a unique temporary file under /tmp, then running mailx
 * through /usr/bin/sh with that file as its standard input. The subject, the cc list and each
 * recipient word are quoted by the two helpers, so each one reaches mailx as a literal argument.
 * Each failure is logged and rethrown as ErrorSendingEmailException.
 */
package com.sun.patchpro.mail;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SunOSMailer implements Mailer {
    public static final String className = "com.sun.patchpro.mail.SunOSMailer";
    PatchProLog log = PatchProLog.getInstance();
    protected PatchProProperties properties = PatchProProperties.getInstance();
    
        /**
         * The temporary file must exist before the command is built, because the command redirects
         * mailx input from that file's path.
         */
        public void send(String subject, String[] cc, String to, String body)
	throws ErrorSendingEmailException {
        String mailCmdStr = "/usr/bin/mailx";
        StringBuffer cCStrBdy = null;
        String ccList = null;
        String TmpFileName = "/tmp/" + className + ".txt";
        File f = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd@kk:mm:ss:z");

        // make unique Tmp File Name
        try {
            // createTempFile picks a name that does not already exist in /tmp, so two sends do not
            // share a body file.
            f = File.createTempFile(className, ".txt", new File("/tmp"));
            TmpFileName = f.getPath();
        }
        catch(IOException e) {
            log.println(this, 3, "Error: IOException.\n"+e.getMessage());
            e.printStackTrace(); // unexpected
            throw new ErrorSendingEmailException(e.toString());
        }

        // create the cc list
        if (cc.length > 0) {
            cCStrBdy = new StringBuffer();
            for (int i = 0; i < cc.length; i++) {
                if (i > 0) {
                    cCStrBdy.append(',');
                }
                cCStrBdy.append(cc[i]);
            }
            ccList = cCStrBdy.toString();
        }
        else {
            ccList = "";
        }
        // For example, subject "Hi" with to "a@x b@y" builds: /usr/bin/mailx -s 'Hi' -c '' 'a@x'
        // 'b@y' < /tmp/<name>.txt.
        mailCmdStr += " -s " + shellQuote(subject) + " -c " +
		shellQuote(ccList) + " " + shellQuoteWords(to) + " < " + TmpFileName;

        f = new File(TmpFileName);
        if (! f.exists()) {
            try {
                f.createNewFile();
            }
            catch(IOException e) {
                log.println(this, 3, "Error: IOException.\n"+e.getMessage());
                e.printStackTrace(); // unexpected
                throw new ErrorSendingEmailException(e.toString());
            }
        }

        PrintWriter p = null;
        try {
            p = new PrintWriter(new FileOutputStream(TmpFileName));
        }
        catch(FileNotFoundException e) {
            log.println(this, 3, "Error: File Not found.\n"+e.getMessage());
            e.printStackTrace(); // unexpected
            throw new ErrorSendingEmailException(e.toString());
        }
        // The body is written and the writer closed before the shell starts, so mailx reads the
        // complete text.
        p.println(body);
        p.close();

        log.println(this, 7, "com.sun.patchpro.mail.SunOSMailer: mailCmdStr: "+mailCmdStr);
        String s[] = {
            "/usr/bin/sh",
            "-c",
            mailCmdStr
        };

        Runtime r = Runtime.getRuntime();
        Process pr = null;
        try {
            pr = r.exec(s);
            InputStream in = pr.getInputStream();
            InputStream err = pr.getErrorStream();
            // Blocks until the shell running mailx exits, so the file is not deleted while mailx
            // may still be reading it.
            pr.waitFor();
            if (in != null) {
                in.close();
            }
            if (err != null) {
                err.close();
            }
        }
        catch(IOException e) {
            log.println(this, 3, "Error: with runtime.exec.\n"+e.getMessage());
            e.printStackTrace(); // unexpected
            throw new ErrorSendingEmailException(e.toString());
        }
        catch(InterruptedException e) {
            log.println(this, 4,
                "Warning: E-Mail may not have been sent since the process spawned to send e-mail was interrupted.");
            e.printStackTrace(); // unexpected
            throw new ErrorSendingEmailException(e.toString());
        } finally
            {
                // Runs after the process completes or fails, so the body file is removed on both
                // paths.
                f.delete();
            }
    }

    /** Quotes a value as a single shell word. */
    private static String shellQuote(String value) {
        // Each single quote becomes '\'' so it cannot end the quoted word, e.g. it's becomes
        // 'it'\''s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /** Quotes each whitespace-separated part of a value as its own shell word. */
    private static String shellQuoteWords(String value) {
        StringBuffer words = new StringBuffer();
        // trim() keeps a leading empty part out of the split. A blank value still yields one empty
        // part, which the length check skips, giving "".
        String[] parts = String.valueOf(value).trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                if (words.length() > 0) {
                    words.append(' ');
                }
                words.append(shellQuote(parts[i]));
            }
        }
        return words.toString();
    }
}
