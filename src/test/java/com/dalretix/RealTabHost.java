package com.dalretix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run. Robolectric's ShadowTabHost finds its TabWidget only
 * through an Activity context, and TabActivity inflates its layout through the application context.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
