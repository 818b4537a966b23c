/*
 * Splits a configuration string at the first occurrence of a settable delimiter, "=" by default,
 * into a name and a value, throwing InvalidParamException when the delimiter is absent. Each
 * getInstance call returns a new parser, so setDelimiter affects only that instance.
 */
package com.sun.patchpro.util;

/*******************************************************
 * This is a parsing class for parsing configuration
 * parameters given as parameter=value strings.
 *
 *******************************************************/
public class ParamParser {

private static final String DELIMITER = "=";

private String delimiter = DELIMITER;


public void setDelimiter(String aDelimiter) {
   delimiter = aDelimiter;
}

public String getDelimiter() {
   return delimiter;
}

private ParamParser() {
}

public static ParamParser getInstance() {
  return (new ParamParser());
}


public String[] getNameValuePair(String aParam) throws InvalidParamException {
   String result[] = new String[2];
   // indexOf finds the first delimiter, so "a=b=c" gives name "a" and value "b=c".
   int delimite = aParam.indexOf(delimiter);

   if (delimite == -1) {
      String args[] = { aParam };
      String defaultMessage = "Invalid parameter: "+aParam;
      throw new InvalidParamException("paramparser.invalid.param",
                                      args, defaultMessage);
   } else {
      result[0] = aParam.substring(0,delimite);
      // A trailing delimiter, as in "name=", yields an empty value.
      if (aParam.length() == delimite+delimiter.length()) {
                 //so extra = at end of string
         result[1] = "";
      } else {
         result[1] = aParam.substring(delimite+delimiter.length());
      }
   }
   return result;
}

}
