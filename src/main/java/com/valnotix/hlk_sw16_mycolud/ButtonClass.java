package com.valnotix.hlk_sw16_mycolud;

import java.util.ArrayList;
import java.util.List;

/**
 * A button on the settings widgets of JFrameClass, with the timers it shows.
 */
public class ButtonClass {
    private static int lastPressButton = 0;
    private List<String> timeShow = new ArrayList<String>();

    public static int getLastPressButton() {
        return lastPressButton;
    }

    public List<String> UpdateTimeShow() {
        return timeShow;
    }
}
