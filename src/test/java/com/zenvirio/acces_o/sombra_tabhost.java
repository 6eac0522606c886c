package com.zenvirio.acces_o;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs apart from the TabWidget and finds it only through
 * the activity; this one leaves TabHost and TabSpec to Android's own code, as on a device.
 */
@Implements(TabHost.class)
public class sombra_tabhost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class sombra_tabspec {
    }
}
