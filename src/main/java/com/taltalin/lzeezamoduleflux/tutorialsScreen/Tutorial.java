/*
 * Base type for one tutorial page; each subclass builds the fragment that shows its own data.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.support.v4.app.Fragment;

public abstract class Tutorial {

    public abstract Fragment getFragment();
}
