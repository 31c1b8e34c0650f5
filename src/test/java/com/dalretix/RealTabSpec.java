package com.dalretix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the framework's own TabHost.TabSpec run, beside RealTabHost.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
