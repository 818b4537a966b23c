package com.sun.patchpro.util;

/**
 * A whole-number percentage, from 0 to 100 inclusive, used to report how far a
 * long task (download, analysis, installation...) has gone.
 */
public class Percentage {

    private int percentage;

    /**
     * @param percentage the value, from 0 to 100
     * @exception NumberFormatException if the value is below 0 or above 100
     */
    public Percentage(int percentage) {
        setPercentage(percentage);
    }

    /**
     * @return the value, from 0 to 100
     */
    public int getPercentage() {
        return percentage;
    }

    /**
     * Changes the value in place.
     *
     * @param percentage the new value, from 0 to 100
     * @exception NumberFormatException if the value is below 0 or above 100;
     *            the old value is then kept
     */
    public void setPercentage(int percentage) {
        if (percentage < 0 || percentage > 100) {
            throw new NumberFormatException("A percentage must lie between 0 and 100: "
                                            + percentage);
        }
        this.percentage = percentage;
    }
}
