package com.sun.patchpro.interpreter;

/**
 * <p>This exception is thrown when parse errors are encountered.
 * You can explicitly create objects of this exception type by
 * calling the method generateParseException in the generated
 * parser.</p>
 *
 * <p>You can modify this class to customize your error reporting
 * mechanisms so long as you retain the public fields.</p>
 */
public class ParseException extends Exception {

    /**
     * This constructor is used by the method "generateParseException"
     * in the generated parser.  Calling this constructor generates
     * a new object of this type with the fields "currentToken",
     * "expectedTokenSequences", and "tokenImage" set.  The boolean
     * flag "specialConstructor" is also set to true to indicate that
     * this constructor was used to create this object.
     *
     * @param currentToken this is the current Token.
     * @param expectedTokenSequences this is the sequence of tokens.
     * @param tokenImage this is the token image.
     */
  public ParseException(Token currentToken, int[][] expectedTokenSequences,
                         String[] tokenImage) {
    // The message is built lazily in getMessage from the fields below, so the stored detail
    // message stays empty.
    super("");
    specialConstructor = true;
    this.currentToken = currentToken;
    this.expectedTokenSequences = expectedTokenSequences;
    this.tokenImage = tokenImage;
  }

    /**
     * <p>The following constructors are for use by you for whatever purpose
     * you can think of.  Constructing the exception in this manner makes the
     * exception behave in the normal way - i.e., as documented in the class
     * "Throwable".  The fields "currentToken", "expectedTokenSequences", and
     * "tokenImage" do not contain relevant information.</p>
     */

  public ParseException() {
    super();
    specialConstructor = false;
  }

    /**
     * @param message this is a message.
     */
  public ParseException(String message) {
    super(message);
    specialConstructor = false;
  }

    /**
     * This variable determines which constructor was used to create
     * this object and thereby affects the semantics of the
     * "getMessage" method (see below).
     */
  protected boolean specialConstructor;

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * followng this token will (therefore) be the first error token.
   */
  public Token currentToken;

   /**
    * Each entry in this array is an array of integers.  Each array
    * of integers represents a sequence of tokens (by their ordinal
    * values) that is expected at this point of the parse.
    */
  public int[][] expectedTokenSequences;

   /**
    * This is a reference to the "tokenImage" array of the generated
    * parser within which the parse error occurred.  This array is
    * defined in the generated ...Constants interface.
    */
  public String[] tokenImage;

  /**
   * This method has the standard behavior when this object has been
   * created using the standard constructors.  Otherwise, it uses
   * "currentToken" and "expectedTokenSequences" to generate a parse
   * error message and returns it.  If this object has been created
   * due to a parse error, and you do not catch it (it gets thrown
   * from the parser), then this method is called during the printing
   * of the final stack trace, and hence the correct error message
   * gets displayed.
   *
   * @return message this is the created message.
   */
  public String getMessage() {
    // Exceptions made through the plain constructors carry no token data, so they fall back to the
    // ordinary Throwable message.
    if (!specialConstructor)
      return super.getMessage();
    // Each expected sequence gets one line of its token images; maxSize records the longest so
    // that as many tokens of the actual input are echoed back.
    String expected = "";
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length)
        maxSize = expectedTokenSequences[i].length;
      for (int j = 0; j < expectedTokenSequences[i].length; j++)
        expected += tokenImage[expectedTokenSequences[i][j]] + " ";
      // A sequence whose last token is not kind 0 (end of input) can continue, so "..." marks it
      // as a prefix.
      if (expectedTokenSequences[i][expectedTokenSequences[i].length -
                                     1] != 0)
        expected += "...";
      expected += eol + "    ";
    }
    String retval = "Encountered \"";
    // currentToken is the last good token, so the offending input starts at its successor; a null
    // successor here would throw.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0)
        retval += " ";
      // Kind 0 is end of input; its image is printed once and the echo stops, since nothing
      // follows it.
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }

      retval += add_escapes(tok.image);
      tok = tok.next;
    }
    // The position reported is where the first unexpected token begins, not where currentToken
    // ended.
    retval += "\" at line " + currentToken.next.beginLine + ", column " +
      currentToken.next.beginColumn;
    retval += "." + eol;
    // The wording depends only on how many alternatives there are, so a single sequence reads "Was
    // expecting:".
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    return retval + expected;
  }

  /**
   * The end of line string for this machine.
   */
  protected String eol = System.getProperty("line.separator", "\n");

  /**
   * Used to convert raw characters to their escaped versions.
   *
   * @param str this is the raw text.
   * @return buffer this is the string buffer.
   */
  protected String add_escapes(String str) {
      // Escapes the token text so that control and non-ASCII characters show up readably inside
      // the quoted message.
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < str.length(); i++) {
          switch (str.charAt(i)) {
          // NUL characters are dropped entirely rather than escaped.
          case 0:
              continue;
          case '\b':
              buffer.append("\\b");
              continue;
          case '\t':
              buffer.append("\\t");
              continue;
          case '\n':
              buffer.append("\\n");
              continue;
          case '\f':
              buffer.append("\\f");
              continue;
          case '\r':
              buffer.append("\\r");
              continue;
          case '"':
              buffer.append("\\\"");
              continue;
          case '\'':
              buffer.append("\\\'");
              continue;
          case '\\':
              buffer.append("\\\\");
	      continue;
	  default:
              char c = str.charAt(i);
              if ((c < 0x20) || (c > 0x7e)) {
                  String s = "0000" + Integer.toString(c, 16);
                  buffer.append("\\u" + s.substring(s.length() - 4, s.length()));
              } else {
                  buffer.append(c);
              }
              continue;
          }
      }
      return buffer.toString();
  }
}
