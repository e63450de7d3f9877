package com.valnotix.hlk_sw16_mycolud;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

/**
 * The settings widgets ReceiveDataClass updates from the board's answers; a screen showing them
 * sets them here.
 */
public class JFrameClass {
    public static TextView Tmiao;
    public static RadioButton rb1, rb2;
    public static View Ldiandong, Lmiao, Lshi, Lfen, Cshi, Cfen, CkaiOrguan;
    public static View Yi, Er, San, Si, Wu, Liu, Ri, Bzengjia, Bshanchu;
    public static ListView Ltimer;
    public static ButtonClass[] bc = new ButtonClass[16];

    /**
     * Shows a button's timers in Ltimer.
     */
    public static void updateList(List<String> timeShow) {
        Ltimer.setAdapter(new ArrayAdapter<String>(Ltimer.getContext(), android.R.layout.simple_list_item_1, timeShow));
    }
}
