package com.fenvorio.driver2v.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and never fills the TabWidget, so
 * MainActivity's tab views (and the Live badge on one) would not exist. These empty shadows let
 * the platform's TabHost and TabSpec run as they are.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Empty too, so the platform's TabSpec runs alongside the platform's TabHost.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
