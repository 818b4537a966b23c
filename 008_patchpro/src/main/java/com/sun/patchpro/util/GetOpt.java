package com.sun.patchpro.util;

//
// Class GetOpt
//

	// Grouped options such as -putv are not split into
	// "-p -u -t -v"; they are not implemented.

public class GetOpt
{
	//
	// Member Variables
	//
	private int optind; // this is the index of the array that we are on.
	private String optarg; // this is the argument to the last option.
	private String [] argv;
	private int argc;
	private String optionString;


	//
	// Here is an explanation on how getNextOption and getOptionArg work.
	//
	// The getNextOption method starts with a - in the position given
	// by MINUS_POSITION. Then continues and checks the next character
	// to see if it is a valid option, by checking the optionString.
	// If it is not a valid option, it moves on to the next slot and
	// throws an exception.
	// If the option is a valid option, it checks to see if that option
	// may take an argument. If it may not, it moves on to the next
	// slot. If the option may take an argument and it is in the same
	// part of the array, it sets it as the remaining part of the
	// subtring in that array slot, starting at the
	// AFTER_OPTION_POSITION. Then moves to the next slot. If the
	// argument is not in the same slot, it looks to see if there is one
	// more slot. If there is not, it moves on and throws an exception
	// when the argument is mandatory. If there is one more slot and it
	// holds a valid option, it moves on and throws an exception when
	// the argument is mandatory. Otherwise the next slot is taken as
	// the option argument. Returns the option that was processed.
	//
	static int MINUS_POSITION = 0;
	static int OPTION_POSITION = MINUS_POSITION+1;
	static int AFTER_OPTION_POSITION = OPTION_POSITION+1;

	private static final String sccs_id =	"1.1";

	//
	// Constructor.
	//
	//
	// Constructs the defaults by setting the
	// - optind to 0 (arrays start at 0).
	// - argc to be the length of the array
	// - just sets the array
	// - sets the options
	//
	public GetOpt(String [] argvp, String optionsp)
	{
    		//
    		// Set the variables.
    		//
		optind = 0;
		argv = argvp;	// this is the Strings array we matched
				// against.
		optionString = optionsp;
		argc = argv.length;  //calculates length of array.
	}



	//
	// getNextOption
	//
	// This method returns the next option on the
	// command line. This accepts the arguments either
	// -oarg or -o arg.
	//
	// It returns -1 when there are no more options.
	//
	// It throws an exception when
	// - an illegal option is encountered (an option that is not in the
	//	optionsString)
	// - an option requires an argument but does not receive one
	// - an option that takes no argument is given one
	//
	public int getNextOption()
		throws IllegalArgumentException
	{
   		//
   		// No option argument to this option yet.
   		//
		optarg = null;

		// Only a word of at least two characters that starts with '-' is an option. Anything else
		// stops parsing with -1 and leaves optind at that word.
		if(	(optind < argc) &&
			(argv[optind].length() >= 2) &&
			(argv[optind].charAt(MINUS_POSITION) == '-'))
		{
			char option = argv[optind].charAt(OPTION_POSITION);

			if(isValidOption(option) == false)
			{
				// optind moves past the bad word before the throw, so a caller can catch the
				// exception and go on parsing.
				optind++;
				throw new IllegalArgumentException(
				"Illegal Option -- " +
				option);
			}

			// In optionString, a following ':' means the argument is required and a following ';'
			// means it is optional.
			if(isOptionArgAllowedByOption(option) == true)
			{
				//
				// Found the option and it may take
				// an arg. now need to determine 
				// if it is a mutifield option or not,
				// in order to do this check the length.  
				// If it is not multifield it will be
				// two characters long. 
				// Also know that if it is multifield
				// it will be followed by an argument.
				//
				if(argv[optind].length() != 2)
				{
					//
					// Multifield Option.
					//
					// Get the substring starting
					// after the option and '-'.
					//
					optarg = argv[optind].substring(
					AFTER_OPTION_POSITION);

					// The attached form, as in "-dvalue", uses one word.
					optind++;
				}
				else
				{
					//
					// This could be the last
					// argument so need to
					// make sure the index is valid.
					//
					if((optind+1) < argc)
					{
						//
						// This is not the
						// last argument,
						// Now process it.
						//
						//
						// Check to see
						// if next option
						// is really an option.
						// if it is you should
						// give an error.
						//

						if(	(argv[optind+1].length() >= 2) &&
							argv[optind+1].
							charAt(
							MINUS_POSITION) == '-')
						{
							// If the next word looks like a known option, it is not taken as this
							// option's argument.
							if(isValidOption(
							argv[optind+1].charAt(
							OPTION_POSITION)))
							{
								optind++;
								// optind already points at that next option, so it is parsed by
								// the following call.
								if(isOptionArgMandatoryByOption(option))
								{
									throw new IllegalArgumentException(
									"Option -- "
									+ option +
									" requires an argument");
								}
							}
							else
							{
								//
								// The Option argument
								// has begun with a - 
								// Just accept it.
								//
								optarg =
								argv[++optind];
								// Skips both the option word and its argument.
								optind++; // counting.
							}
						}
						else
						{
							//
							// Looks like it is 
							// a valid argument
							// Just accept it
							//
							optarg =
							argv[++optind];
							optind++; // counting.
						}
					}
					else
					{
						//
						// This is the last one,
						// so no argument follows.
						// Give an error if the
						// argument is mandatory,
						// otherwise return the option.
						//
						optind++;
					// With "abc;d:ef", a final "-d" throws, while a final "-c" returns 'c' with a
					// null argument.
					if(isOptionArgMandatoryByOption(option))
						throw new IllegalArgumentException(
						"Option requires an argument:"
						+ option);
					}
				}
			}
			else
			{
				//
				// Here we know that the option
				// does not include an argument.
				// Now we need to be sure that there 
				// is not extra options, if this option
				// is a multi-word option.
				//
				if(argv[optind].length() != 2)
				{
					//
					// There are too many 
					// options.
					//
					throw new IllegalArgumentException(
					"Option -- "
					+ option +
					" does not take an argument");
					
				}
				else
				{
					//
					// This means it is an option
					// with no args. and there 
					// are no other options in
					// this word. In this case
					// just get the next option.
					//
					optind++;
				}
			}
			// Returned as an int, so -1 can never clash with an option character.
			return(option);
		} //end of option processing.
        	else
		{
            		return(-1);
        	}
 	} // getNextOption()


	//
	// getOptionArg
	//
	// If the option just processed with getNextOption
	// required an argument, this can be called to retrieve it.
	//
	public String getOptionArg()
	{
		// This is null when the last option had no argument. It is reset on every getNextOption
		// call.
		return(optarg);
	}

	//
	// Private Methods
	//

	//
	// isValidOption
	//
	// returns true if option is inside of the optionsString
	// return false if else (including if the option is a ':'
	private boolean isValidOption(char option)
	{
		// ':' is a marker in optionString, so it is never accepted as an option letter.
		if(	(option == ':') ||  
			(optionString.indexOf(option) == -1))
		{
			return(false);
		}
		else
		{
			return(true);
		}
	}


	//
	// isOptionArgMandatoryByOption
	//
	// Takes the option and determines if it needs an argument
	// by checking whether the option is followed by a ':' in
	// the optionsString.
	//
	private boolean isOptionArgMandatoryByOption(char option)
	{
		char cmp = option;
	
		// Looks only at the character after the first occurrence of the option in optionString.
		if(	(isValidOption(option)) &&
			(optionString.length() >
			(optionString.indexOf(option)+1)) &&
			(optionString.charAt(
			(optionString.indexOf(option)+1)) == ':'))
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}


	//
	// getNextOptionIndex
	//
	// returns the index pointing to the next option character
	// in the array that needs to be processed.
	//
	public int getNextOptionIndex()
	{
		// After parsing ends, this is the index of the first word that is not an option.
		return(optind);
	}

	//
	// isOptionArgAllowed
	//
	// Returns true if this option is followed by one of
	// ':', ';' in the optionsString, otherwise false.
	//
	private boolean isOptionArgAllowedByOption(char option)
	{
		char cmp = option;

		if(	(isValidOption(option)) &&
			(optionString.length() >
			(optionString.indexOf(option)+1)) &&
			(	(optionString.charAt(
			(optionString.indexOf(option)+1)) == ':') ||
			(	optionString.charAt(
			(optionString.indexOf(option)+1)) == ';')))
		{
			return(true);
		}
		else
		{
			return(false);
		}

	}


	//
	// Main Method.
	//
	// added for testing.
	//
	public static void main(String [] args)
	{
		// In this set, c takes an optional argument and d a required one.
		GetOpt gopt = new GetOpt(args,"abc;d:ef");

		try
		{
			int next;
			while((next = gopt.getNextOption()) != -1)
			{
				switch(next)
				{
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						System.out.println((char)next +
								" happened with optarg:" +
								gopt.getOptionArg() +
								":" + gopt.getNextOptionIndex());
						break;
					default:
						System.out.println("How did this happen");
						break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("optind:" + gopt.getNextOptionIndex());
			e.printStackTrace();
		}
	}


	//
	// getClassVersion
	//
	// Returns the version number of this class.
	//
	public String getClassVersion()
	{
		return(sccs_id);
	}
}
