package com.solsanor.generic.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Short forms for counts shown in the UI.
 */
public class Units {

    private static final String[] SUFFIXES = {"", "K", "M", "B"};

    /**
     * 999 gives "999", 1234 gives "1.2K", 1000 gives "1K" and 2500000 gives "2.5M". The decimal is
     * cut, not rounded, so 999999 gives "999.9K".
     */
    public static String formatNumber(int number) {
        double value = number;
        int suffix = 0;
        while (value >= 1000 && suffix < SUFFIXES.length - 1) {
            value /= 1000;
            suffix++;
        }
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(value) + SUFFIXES[suffix];
    }
}
