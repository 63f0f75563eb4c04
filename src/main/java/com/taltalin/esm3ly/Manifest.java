/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package com.taltalin.esm3ly;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.taltalin.esm3ly.permission.C2D_MESSAGE";
	}
}
