package com.sun.patchpro.util;

/**
 * Parses single-letter options in the style of POSIX getopt, one parameter at a time from index 0,
 * and stops at the first parameter that is not an option. Grouped letters such as "-ab" are not
 * split. "-ab" is read as option a with argument "b", or as an error if a takes no argument.
 */
public class GetOpt {
    // argc and argv are the number of args and the array referring
    // to the args repectively
    private int optind = 0;
    private String optarg;
    private String[] argv;
    private int argc;
    private String optionString;

    // Option String should contain all the permitted Options.
    // Syntax for Option String is very similar to Option String for
    // Posix Getopt
    // optionString := option*
    // option := <optionletter> | <optionletter>':'|<optionletter>';'
    // optionletter:= [a-zA-Z]
    /* e.g. optionString "b:cd;") */
    // ':' indicates that the option letter by it has a mandatory Arg
    // ';' indicates that the options letter has an optional argument

    // Optind points to the next argument to be checked for the options.
    // Initially set to 0, it always points to the next option to be checked
    static int MINUS_POSITION = 0; // The Position of Minus
    static int OPTION_POSITION = 1; // The Position of Option

    // The next option starts after a minus and the option
    static int AFTER_OPTION_POSITION = 2;

    /**
     * sccs_id string for SCCS
     */
    private static final String sccs_id = "1.4";

    /**
     * Creates a GetOpt object to parse the parameters. It sets the internal
     * parameters appropriately
     *
     * @param param
     *            Parameters to be parsed
     * @param oString
     *            String Containing Options to be matched
     */
    public GetOpt(String[] param, String oString) {
        argv = param;
        optionString = oString;
        argc = param.length;
    }

    /**
     * Checks for the options in the parameters. Throws a GetOptException if it
     * encounters an invalid option. If it does not encounter any option or
     * after the parameters have exhausted for options it returns -1. If an
     * option argument is present, it will take it as the option Argument. Else
     * if optind points to the next option letter when getNextOption is called,
     * then optind will be incremented by 1.
     *
     * @exception GetOptException
     *                Thrown if an invalid option was present
     */
    public int getNextOption() throws GetOptException {
        // Reset the optarg
        optarg = null;
        // The argument looked at should be an option of lenght at least 2, and
        // must begin with a minus
        if ((optind < argc) && (argv[optind].length() >= 2)
                && (argv[optind].charAt(MINUS_POSITION) == '-')) {
            // Only the letter right after the minus names the option. Anything after it is either
            // an attached argument or an error.
            char tempOption = argv[optind].charAt(OPTION_POSITION);
            if (!isValidOption(tempOption)) {
                // optind moves past the bad parameter before the throw, so a caller that catches
                // the exception can keep calling and resume at the next parameter.
                optind++;
                throw new GetOptException("Illegal Option -- " + tempOption);
            }
            // If optind has not yet exhausted Arguments
            // optind is incremented after setting OptArg accordingly
            else if (isOptionArgAllowedByOption(tempOption)) {
                // The option argument is attached directly to the option letter
                if (argv[optind].length() != 2) {
                    // An attached argument takes the rest of the parameter. With "d:", "-dfoo"
                    // gives optarg "foo".
                    optarg = argv[optind].substring(AFTER_OPTION_POSITION);
                    optind++;
                } else if (optind + 1 >= argc) {
                    // The next argument is not present, but Option Arg can be
                    // optional
                    optind++;
                    // optind has already moved past the option when this throws. For an optional
                    // ';' option the call just returns with optarg null.
                    if (isOptionArgMandatoryByOption(tempOption)) {
                        throw new GetOptException("Option requires an argument:"
                                + tempOption);
                    }
                } else {
                    // If the next parameter is itself a valid option, it is not used as this
                    // option's argument. A parameter such as "-z", where z is not in the option
                    // string, is still taken as the argument.
                    if (argv[optind + 1].length() >= 2
                            && argv[optind + 1].charAt(MINUS_POSITION) == '-'
                            && isValidOption(argv[optind + 1]
                                    .charAt(OPTION_POSITION))) {
                        optind++;
                        if (isOptionArgMandatoryByOption(tempOption)) {
                            throw new GetOptException("Option -- "
                                    + tempOption + " requires an argument");
                        }
                    } else {
                        // The separate argument is used up together with the option, so optind
                        // moves forward by 2 in total.
                        optarg = argv[++optind];
                        optind++;
                    }
                }
            } else {
                // An option that takes no argument must stand alone in its
                // parameter, otherwise it is an error.
                if (argv[optind].length() != 2) {
                    // optind is not moved here, so calling again throws the same exception for the
                    // same parameter.
                    throw new GetOptException("Option -- " + tempOption
                            + " does not take an argument");
                } else {
                    optind++;
                }
            }
            // The char widens to its int code. Option letters never equal -1, so the caller can
            // use -1 to mark the end.
            return tempOption;
        } else {
            // A lone "-", an empty string or a word without a minus ends parsing.
            // getNextOptionIndex then gives the first operand.
            return -1;
        }
    }

    /**
     * Returns the Argument of the Option. This has to be called immediately
     * after the getNextOption, else the results will not be determined
     */
    public String getOptionArg() {
        return optarg;
    }

    /**
     * Returns whether this is a valid Option
     *
     * @return boolean - True if present in the option string else false
     */
    private boolean isValidOption(char option) {
        // ':' is a marker in the option string, not a letter, so "-:" must not match it. ';' is
        // not excluded the same way.
        if ((option != ':')
                && (optionString.indexOf(option) != -1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether this option requires an argument to be mandatory
     *
     * @return boolean - True if option requires an argument to be present else
     *         false
     */
    private boolean isOptionArgMandatoryByOption(char option) {
        if (isValidOption(option)) {
            // Only the first place the letter appears is checked. Bounds are checked first so that
            // an option letter at the end of the string does not read past it.
            if ((optionString.length() > (optionString.indexOf(option) + 1))
                    && (optionString.charAt(optionString.indexOf(option) + 1) == ':')) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns whether this option allows an argument
     *
     * @return boolean - True: if the option can have an argument Else False
     *         option can have no argument
     */
    private boolean isOptionArgAllowedByOption(char option) {
        if (isValidOption(option)) {
            // Both ':' (mandatory) and ';' (optional) allow an argument. The mandatory check is
            // made separately by the caller.
            if ((optionString.length() > (optionString.indexOf(option) + 1))
                    && ((optionString.charAt(optionString.indexOf(option) + 1)
                    == ':')
                    || (optionString.charAt(optionString.indexOf(option) + 1) == ';'))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getNextOptionIndex() {
        // This is to change optind a private data to a public data
        // again
        return optind;
    }

    // /////////
    //  Main method for test purposes only
    // /////////

    public static void main(String[] pp) {
        int i;
        GetOpt go;

        // Here c takes an optional argument and d a mandatory one. The other letters take none.
        go = new GetOpt(pp, "abc;d:ef");

        try {
            while ((i = go.getNextOption()) != -1) {
                switch (i) {
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    System.out.println((char) i
                            + " happened with optarg:" + go.getOptionArg()
                            + ":" + go.getNextOptionIndex());
                    break;
                default:
                    System.out.println("How did this happen");
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("optind:" + go.getNextOptionIndex());
            e.printStackTrace();
        }
    }

    public String getClassVersion() {
        return sccs_id;
    }

}
