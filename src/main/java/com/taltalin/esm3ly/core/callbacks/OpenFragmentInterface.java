/*
 * Single-method contract for showing a BaseFragment passed by the caller.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;

public interface OpenFragmentInterface {
    void openFragment(BaseFragment baseFragment);
}
