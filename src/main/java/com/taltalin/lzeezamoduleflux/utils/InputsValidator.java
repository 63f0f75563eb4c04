/*
 * Checks user-entered text against one of five input kinds by dispatching from validate to a rule
 * for that kind. Usernames must be non-empty and longer than four characters, and emails must be
 * non-empty and match a pattern. Passwords, mobile numbers and plain fields only need to be
 * non-null and non-empty. InputType is a fixed set of constants with a private constructor,
 * compared by their integer code, and fromInt turns a code back into its constant.
 */
package com.taltalin.lzeezamoduleflux.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputsValidator {

    public static boolean validate(String text, InputType inputType){
        boolean isDataValid;

        // Kinds are matched by integer code rather than identity, and an input type with a code
        // outside 1 to 5 throws IllegalArgumentException; a null inputType throws
        // NullPointerException at getType.
        if(InputType.USERNAME.getType() == inputType.getType())
            isDataValid = validateUsername(text);
        else if(InputType.PASSWORD.getType() == inputType.getType())
            isDataValid = validatePassword(text);
        else if(InputType.EMAIL.getType() == inputType.getType())
            isDataValid = validateEmail(text);
        else if(InputType.MOBILE_NUMBER.getType() == inputType.getType())
            isDataValid = validatePhoneNumber(text);
        else if(InputType.NOT_EMPTY.getType() == inputType.getType())
            isDataValid = validateNotEmpty(text);
        else
            throw new IllegalArgumentException("The input type is not defined");

        return isDataValid;
    }

    private static boolean validateUsername(String text){

        if(!validateNotEmpty(text))
            return false;

        return isValidUsername(text);
    }

    private static boolean validatePassword(String text){
        return validateNotEmpty(text);
    }

    private static boolean validateEmail(String text){
        if(!validateNotEmpty(text))
            return false;

        return isEmailValid(text);
    }

    private static boolean validatePhoneNumber(String text){
        return validateNotEmpty(text);
    }

    private static boolean validateNotEmpty(String text){
        return !(text == null || text.isEmpty());

    }

    /**
     * Returns false for null; length must exceed four, so "abcd" fails and "abcde" passes.
     */
    public static boolean isValidUsername(String username){

        boolean flag=false;
        if (username != null)
        {
            if (username.length() > 4)
                flag = true;
        }
        Log.d("isValidUsername", flag +"k");
        return flag;
    }

    /**
     * Has no null check of its own, so a null email throws in matcher; validateEmail screens null
     * and empty text before calling it.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static class InputType {

        public static final InputType EMAIL = new InputType(1);
        public static final InputType USERNAME = new InputType(2);
        public static final InputType MOBILE_NUMBER = new InputType(3);
        public static final InputType PASSWORD = new InputType(4);
        public static final InputType NOT_EMPTY = new InputType(5);

        private int mType = 0;

        private InputType(int type){
            this.mType = type;
        }

        /**
         * Returns null for any code other than the five defined ones.
         */
        public static InputType fromInt(int type){
            return USERNAME.getType() == type ? USERNAME :
                    PASSWORD.getType() == type ? PASSWORD :
                            EMAIL.getType() == type ? EMAIL :
                                    MOBILE_NUMBER.getType() == type ? MOBILE_NUMBER :
                                            NOT_EMPTY.getType() == type ? NOT_EMPTY : null;
        }

        public int getType() {
            return mType;
        }


    }
}
