/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.brinedor.superflashlight;

public final class PermissionConstants {

    public final static class Permission {

        public static final String C2D_MESSAGE_PERMISSION = "com.brinedor.torchflashlight.permission.C2D_MESSAGE";
    }
}
