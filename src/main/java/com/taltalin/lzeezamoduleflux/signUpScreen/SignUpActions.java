/*
 * Names the single action type posted when a sign-up or profile edit finishes.
 */
package com.taltalin.lzeezamoduleflux.signUpScreen;

public interface SignUpActions
{
    String REGISTER = "register";
}
