package com.sun.patchpro.util;

/* Class representing the command line options to GetOpt

*/
public class GetOpt {
    /**
     * optind is the index of the next argv entry to parse, and getNextOptionIndex reports it, so
     * after -1 it points at the first operand.
     */
    private int optind = 0;
    private String optarg;
    private String []argv;
    private int argc;
    private String optionString;
    static int MINUS_POSITION      = 0;
    static int OPTION_POSITION     = 1;
    static int AFTER_OPTION_POSITION = 2;
    private static final String sccs_id = "1.1";


    public GetOpt (String[] argv, String optionString) {
	this.argv = argv; this.optionString = optionString;
	argc = argv.length;
    }

    /**
     *  Parses the next option.
     * @return the next option character, or -1 when no options remain
     */
    public int getNextOption() throws IllegalArgumentException {
	optarg = null;
	/* check if we reached the last option
	   Allow for spaces between options and arguments - and for longer gaps
	   between options if we deal with missing arguments
	*/
	if ((optind >= argc)||
	    ( argv[optind].length() < 2 ) ||
	    ((argv[optind]).charAt(MINUS_POSITION) != '-') ){
	    /* we have finished parsing options;
	       Ideally the clien application itself needs to know
	       this fact.
	    */
	    return -1;
	}

	/* The first char is starting option */
	char currentChar = argv[optind].charAt(OPTION_POSITION);

	// optind is moved past a bad option before the throw, so the caller can go on parsing after
	// catching it.
	if ((!isValidOption(currentChar)) ) {
	    /* skip the illegal option and report it */
	    optind ++;
	    throw new IllegalArgumentException( "Illegal Option -- " + currentChar);
	}

	// ok we are good
	if (isOptionArgAllowedByOption (currentChar)) {

	    /* check if we have continous string followed by the option */
	    if ((argv[optind].length() != 2)) {
		optarg = argv[optind].substring(AFTER_OPTION_POSITION);
		optind ++;

	    } else {
		/* The checking is complicated because if the intended optarg is -ve
		   then it can be mistaken for an option

		*/
		if (optind + 1 >= argc) {
		    optind++;
		    if (isOptionArgMandatoryByOption (currentChar)) {
			throw new IllegalArgumentException("Option requires an argument:" + currentChar);
		    }
		}else if (argv[optind + 1].length() < 2 ||
			  (argv[optind + 1]).charAt(MINUS_POSITION) != '-' ||
			  ! isValidOption(argv[optind + 1].charAt(OPTION_POSITION))) {
		    // The next string has either no dash or the next string is a -ve argument
		    // ToDo: Its dicey. We need to get clear rulebook for all this jungle
		    optind ++;
		    optarg = argv[optind];
		    optind++;
		} else {
		    // This option has missed its optional argument and the next argument is
		    // an option
		    optind ++;
		    if (isOptionArgMandatoryByOption (currentChar)) {
			throw new IllegalArgumentException("Option -- " + currentChar + " requires an argument");
		    }
		}
	    }

	} else {
	    // This option takes no argument, so nothing may follow it
	    if (argv[optind].length () == 2) {
		optind ++;
	    }else {
		optind ++;
		throw new IllegalArgumentException("Option -- " + currentChar + " does not take an argument");
	    }
	}

	return currentChar;

    }


    public String getOptionArg () {
	return optarg;
    }

    private boolean isValidOption (char currentChar) {
	// ':' can never be an option, since in optionString it only marks an argument.
	if (currentChar == ':'   || optionString.indexOf(currentChar)==-1 ) {
	    return false;
	}else return true;
    }

    private boolean isOptionArgMandatoryByOption (char currentChar) {
	if (isValidOption (currentChar)) {
	    if ((optionString.length() > optionString.indexOf(currentChar) + 1) &&
		optionString.charAt(optionString.indexOf(currentChar) + 1) == ':') {
		return true;
	    }
	}
	return false;
    }

    public int getNextOptionIndex () {
	return optind;
    }

    private boolean isOptionArgAllowedByOption (char currentChar) {
	if (isValidOption (currentChar)) {
	    if ((optionString.length() > optionString.indexOf(currentChar) + 1) &&
                ((optionString.charAt(optionString.indexOf(currentChar) + 1)) == ':' ||
		 optionString.charAt(optionString.indexOf(currentChar) + 1) == ';') ) {
		return true;
	    }
	}
	return false;
    }


    public static void main (String[] argv) {
	GetOpt opt = new GetOpt(argv, "abc;d:ef");

	int i ;
	try {
	    while ( (i = opt.getNextOption() ) != -1) {
		switch (i) {
		case 'b':
		case 'a':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
		    System.out.println((char)i + " happened with optarg:" +
				       opt.getOptionArg() + ":" +
				       opt.getNextOptionIndex() );
		    break;
		case 'g':
		default:
		    System.out.println("How did this happen");
		}

	    }
	} catch (Exception e) {
	    System.out.println("optind:" + opt.getNextOptionIndex());
	    e.printStackTrace();
	}

    }

    public String getClassVersion() {
	return sccs_id;
    }


}
