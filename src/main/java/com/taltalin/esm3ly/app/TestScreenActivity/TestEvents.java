/*
 * Event type names that TestStore dispatches and TestFragment compares against.
 */
package com.taltalin.esm3ly.app.TestScreenActivity;

public interface TestEvents {
	String test_arrive = "yes";
}
