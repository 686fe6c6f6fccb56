/*
 * Stand-in for the toggle library's OnToggledListener (com.github.angads25:toggle is not served):
 * told when a LabeledSwitch is flipped by a tap.
 */
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.LabeledSwitch;

public interface OnToggledListener {
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
