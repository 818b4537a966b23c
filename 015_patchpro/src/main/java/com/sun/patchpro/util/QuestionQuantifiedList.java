package com.sun.patchpro.util;

/**
 * A QuestionQuantifiedList is a QuestionList with an added twist:
 * it can have upper and lower validity limits for each entry.
 * The specifications for these validity limits are arrays
 * of integers the same length as the arrays for the
 * entry_strings (descriptors) and prompt strings (input names).
 * This class overrides the setSelection method.
 *
 *
 */
public class QuestionQuantifiedList extends QuestionList {

	private int upperValidLimit[] = null;
	private int lowerValidLimit[] = null;

	/**
	 * These are the methods almost identical to the basic
	 * QuestionList (all but the last two arguments).
	 * They align limit indices with the prompt strings indices.
	 * The ranges (maximum and minimum) are inclusive.
	 */
	public QuestionQuantifiedList(String question_string, String [] entry_strings) {
		/*  Call the normal list */
		super(question_string, entry_strings, -1);
	}


	public QuestionQuantifiedList(String question_string, String[] entry_strings,
	int[] upperValidLimit, int[] lowerValidLimit) {
		this(question_string, entry_strings);
		// A null array leaves that side unchecked, so upper and lower bounds can be supplied
		// independently.
		if (upperValidLimit != null) {
			this.upperValidLimit = upperValidLimit;
		}

		if (lowerValidLimit != null) {
			this.lowerValidLimit = lowerValidLimit;
		}
	}

	public void setSelection(int index, int input_number) throws
	ArrayIndexOutOfBoundsException, NumberOutOfRangeException {
		if (upperValidLimit != null) {
			// Limits are inclusive, so a value equal to the limit is accepted; index must also
			// fall within the limit array.
			if (input_number > upperValidLimit[index]) {
				throw (new NumberOutOfRangeException(
				"Provided value for selection " + index + " is too high."));
			}
		}

		if (lowerValidLimit != null) {
			if (input_number < lowerValidLimit[index]) {
				throw (new NumberOutOfRangeException(
				"Provided value for selection " + index + " is too low."));
			}
		}

		/*  Insert the new selection. */
		selections[index] = input_number;
		return;
	}

	public boolean inputValuesAreBounded() {
		// Reports true as soon as either bound exists, even if only one side is limited.
		if ((upperValidLimit != null) || (lowerValidLimit != null)) {
			return (true);
		} else {
			return (false);
		}
	}

}
