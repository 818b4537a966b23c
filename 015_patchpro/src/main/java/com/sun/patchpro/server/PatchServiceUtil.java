package com.sun.patchpro.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * this class is for various static utility methods used across the package
 */

public class PatchServiceUtil {
	/**
 	* Convenience method that will take a string, look for embedded date syntax
 	* and create a time stamped string per user's specifications. The provided 
     * string must quote the in-string specifications with single quote. The string
 	* without the quote is the part of the generated string.
 	*
 	* @param s       The string to generate timestamp
 	* @return String time stamped according to string
 	*/
	public static String generateTimeStampedString(String s) {
       // Single quotes mark the parts of s that are date specifications. Quoted parts containing
       // "%" are formatted with the current time; all other parts are copied as they are.
       SimpleDateFormat sdfU2J = null; 

       String sTimeStamp = "";
       String sBlah = null;
       // The quote is used only as a delimiter and never appears in the result. With
       // "log_'%Y%m%d'.txt" the tokens are "log_", "%Y%m%d" and ".txt".
       StringTokenizer parser = new StringTokenizer(s, "'"); 
       // A string with no quote, or with only a single token between quotes, is returned
       // unchanged.
       if (parser.countTokens() == 1) {
          return s;
       }
       while (parser.hasMoreTokens()) {
           sBlah = parser.nextToken();
           // Any token containing "%" is taken as a date pattern, even one that came from outside
           // the quotes.
           if (sBlah.indexOf("%") != -1) {        
               sdfU2J = u2JFormat(sBlah);
               sTimeStamp = sTimeStamp + sdfU2J.format(new Date());
           } else {
               sTimeStamp = sTimeStamp + sBlah;
           }
       } 
       
       return sTimeStamp;
    }

	/**
 	* Method that converts a string with U*IX Time format characters to a JAVA 
     * SimpleDateFormat.
 	*
 	* @param s       The string in UNIX Time format 
 	* @return SimpleDateFormat 
 	*/
    private static SimpleDateFormat u2JFormat (String s) {
        // Only the first %Y, %m, %d, %T and %Z are converted, because replaceString replaces only
        // one occurrence. Any other letter after "%" is left in place and passed to
        // SimpleDateFormat as it stands.
        String sTemp = s;
        sTemp = replaceString(sTemp, "%Y", "yyyy");           
        sTemp = replaceString(sTemp, "%m", "MM");           
        sTemp = replaceString(sTemp, "%d", "dd");           
        // "kk" gives a 1 to 24 hour value, so midnight shows as 24 and not 00.
        sTemp = replaceString(sTemp, "%T", "kk:mm:ss");           
        sTemp = replaceString(sTemp, "%Z", "z");           

        SimpleDateFormat sdfu2j = new SimpleDateFormat(sTemp);
        return sdfu2j; 
    }

	/**
 	* Method that replaces the first occurrence of a string in a string
 	*
 	* @param s       The string to be processed 
 	* @param from    The from string 
 	* @param to      The replacement string 
 	* @return String The modified string 
 	*/
    private static String replaceString (String s, String from, String to) {
        // Replaces only the first occurrence of from; when from does not occur, s is returned
        // unchanged.
        int intIndex = s.indexOf(from);   
        if (intIndex ==  -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s);
        sb = sb.replace(intIndex, intIndex + from.length(), to);     
        return sb.toString();
    }

}
