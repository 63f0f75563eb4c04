/*
 * Event types the store posts to the screen after a registration result.
 */
package com.taltalin.lzeezamoduleflux.signUpScreen;

public interface SignUpEvents
{
	String REGISTER_COMPLETED = "register_completed";
	String ERROR = "error";
}
