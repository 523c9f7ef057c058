package com.solsanor.generic.utils;

import android.util.Patterns;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * Null and empty give false.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
