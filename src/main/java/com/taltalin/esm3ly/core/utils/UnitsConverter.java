/*
 * Turns counts into short display labels. Values below 1000 show as plain digits, larger ones get
 * one decimal with a K or M suffix, and from one billion up the label is "Super". fromString
 * parses text and passes the result to fromInt.
 */
package com.taltalin.esm3ly.core.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class UnitsConverter
{
    /**
     *
     * @param number
     * Number of like/comment/listener/subscriber.
     * @return
     * UI formated number.
     */
    public static String fromInt(int number)
    {
        String result = "";

        // Zero and negative numbers also land here and print as plain digits, e.g. -5 gives "-5".
        if (number < 1000)
            result += number;
        else if (number >= 1000 && number < 999950)
        {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(1);
            decimalFormat.setMinimumFractionDigits(1);

            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            // Forces a dot as the decimal mark whatever the device locale, so a locale that uses a
            // comma still gives "1.3K".
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

            // Gives one fixed decimal, e.g. 1250 becomes "1.3K" and 1000 becomes "1.0K". From
            // 999950, which would round to "1,000.0K", the million unit is used.
            result += decimalFormat.format(number/1000f) + "K";
        }
        else if (number >= 999950 && number <1000000000)
        {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(1);
            decimalFormat.setMinimumFractionDigits(1);

            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

            // Divides by one million and keeps one fixed decimal, e.g. 1,500,000 becomes "1.5M".
            result += decimalFormat.format(number/1000000f) + "M";
        }
        else
        {
            // Applies to 1,000,000,000 and above.
            result = "Super";
        }

        return result;
    }

    public static String fromString(String number)
    {
        // Null or empty text gives "0". Text that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        if(number != null && number.length() > 0)
         return fromInt(Integer.parseInt(number));

        return "0";
    }
}
