/*
 * Checks ParamParser.getNameValuePair: a parameter splits at the first delimiter only, a trailing
 * delimiter leaves an empty value, text without a delimiter throws InvalidParamException, and
 * setDelimiter changes where the split happens.
 */
package com.sun.patchpro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The name=value parsing rules of ParamParser. */
public class ParamParserTest {

    @Test
    public void splitsAtTheFirstDelimiterOnly() throws Exception {
        ParamParser parser = ParamParser.getInstance();
        // Example: "a=b=c" splits only at the first "=", so the value "b=c" keeps its own
        // delimiter.
        assertArrayEquals(new String[] { "a", "b=c" }, parser.getNameValuePair("a=b=c"));
        assertArrayEquals(new String[] { "name", "" }, parser.getNameValuePair("name="));
        try {
            parser.getNameValuePair("name");
            fail("a parameter without delimiter is invalid");
        } catch (InvalidParamException expected) {
        }
    }

    @Test
    public void usesTheDelimiterThatWasSet() throws Exception {
        ParamParser parser = ParamParser.getInstance();
        parser.setDelimiter("::");
        assertArrayEquals(new String[] { "host", "a=b" }, parser.getNameValuePair("host::a=b"));
    }
}
