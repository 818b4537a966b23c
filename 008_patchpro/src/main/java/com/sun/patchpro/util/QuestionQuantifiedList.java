package com.sun.patchpro.util;

/**
 * Specialized QuestionList object which makes all of the selections
 * integers instead of the usual boolean.
 *
 *  When instantiating, the caller needs to pass in a String question
 *  to be answered, an array of Strings used as labels for textfields
 *  to be displayed when the question is asked, and optionally 2 arrays of ints
 *  which specify the upper and lower bounds of what this question is valid
 *  for.
 *
 *  Two constructors are provided, if the second one is used and the 3rd and 4th
 *  arguments are null, then this question is not bounded and will return false to
 *  the boundsChecking method inputValuesAreBounded().
 */
public class QuestionQuantifiedList extends QuestionList
{
    private int [] upperValidLimit = null;
    private int [] lowerValidLimit = null;

    /**
     * @param java.lang.String question Standard definition (see QuestionList)
     * @param java.lang.String[] choices Standard
     */
    public QuestionQuantifiedList(String question, String[] choices)
    {
        // Quantified lists are always built with -1 as the third QuestionList argument.
        super(question, choices, -1);
    }

    /**
     * @param java.lang.String question Standard definition (see QuestionList)
     * @param java.lang.String[] choices Standard
     * @param java.int[] upperValidLimit Set a new upper limit for this question
     * @param java.int[] lowerValidLimit Set a new lower limit for this question
     */
    public QuestionQuantifiedList(String question, String[] choices,
                    int [] upperValidLimit, int [] lowerValidLimit)
    {
        this(question, choices);
      
        // set the upper and lower limits of what is valid to 
        // the ints passed in; a null array leaves that side unbounded.
        if (upperValidLimit != null)
        {
            // The array is kept by reference, not copied. It is indexed by choice, so it must be
            // at least as long as the choices array.
            this.upperValidLimit = upperValidLimit;
        }
        
        if (lowerValidLimit != null)
        {
            this.lowerValidLimit = lowerValidLimit;
        }
    }

    /**
     * sets the selection for the passed in index to the int passed
     * in.  The index must extant.   the int passed in must lie
     * within the limits if this question is bounded.
     * @param index int Index of question to set the selection for.
     * @param i int: The value for the choices[index].
     * @throws ArrayIndexOutOfBoundsException an illegal index was specified
     * @throws NumberOutOfRangeException the value is outside the limits
     */
    public void setSelection(int index, int i)
        throws ArrayIndexOutOfBoundsException, NumberOutOfRangeException
    {
        // The limits are inclusive: a value equal to the limit is accepted. An index past either
        // array throws ArrayIndexOutOfBoundsException.
        if ((upperValidLimit != null) && (i > upperValidLimit[index]))
        {
            throw new NumberOutOfRangeException("Provided value for selection "
                                                    + index + " is too high.");
        }

        if ((lowerValidLimit != null) && (i < lowerValidLimit[index]))
        {
            throw new NumberOutOfRangeException("Provided value for selection "
                                                    + index + " is too low.");
        }

        // The value is stored only after both limit checks pass.
        selections[index] = i;
    }
    
    public boolean inputValuesAreBounded()
    {
        // One limit array alone is enough for the question to count as bounded.
        if ((upperValidLimit == null) && (lowerValidLimit == null))
        {
            return false;
        }
        
        return true;
    }
}
