/*
 * Preference key names for the skin index, the launch counters and the flag that hides the skin
 * tip.
 */
package com.brinedor.superflashlight;

public class PreferenceKeys {

    public static final String SKIN_INDEX_KEY = "SKIN_INDEX";

    public static final String SHOW_INDEX_KEY = "flashlight_user_show_index";

    public static final String OPEN_COUNT_KEY = "flashlight_open_count";

    public static final String SKIN_SHOW_TIP_KEY = "skin_is_show_tip";
}
