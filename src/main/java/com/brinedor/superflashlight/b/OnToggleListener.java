/*
 * Defines a single callback that receives a new on or off state.
 */
package com.brinedor.superflashlight.b;

public interface OnToggleListener {

    void onToggle(boolean isEnable);

}
