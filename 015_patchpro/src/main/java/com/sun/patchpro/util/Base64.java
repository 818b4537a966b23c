package com.sun.patchpro.util;

/**
 * Base64 encoding (RFC 2045 alphabet) of credentials for HTTP headers.
 */
public class Base64 {

    /**
     * Encodes the bytes on one line, without line breaks, as an
     * "Authorization: Basic" header needs them.
     *
     * @param data the bytes to encode
     * @return the Base64 text
     */
    public String encodePart(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
