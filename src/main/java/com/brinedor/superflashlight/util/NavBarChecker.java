/*
 * Reports whether the device shows an on-screen navigation bar. It starts from the platform's
 * config_showNavigationBar resource, then lets the qemu.hw.mainkeys system property, read by
 * reflection, override that answer.
 */
package com.brinedor.superflashlight.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Method;

public class NavBarChecker {
    public static boolean hasNavigationBar(Context context) {
        boolean hasNav = false;
        try {
            Resources rs = context.getResources();
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNav = rs.getBoolean(id);
            }

            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                // "1" forces false and "0" forces true. Any other value, or a failed reflective
                // call, keeps the resource answer. A failure before this step leaves the result
                // false.
                if ("1".equals(navBarOverride)) {
                    hasNav = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNav = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNav;
    }
}
