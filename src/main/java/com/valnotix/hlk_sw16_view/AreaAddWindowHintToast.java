/*
 * Turns the hint dialog into a result notice with the R.string.xi_tong title, a message picked by
 * isResult, and Cancel hidden. The no-argument listener is wrapped, so the message the parent
 * passes on OK is dropped.
 */
package com.valnotix.hlk_sw16_view;

import android.content.Context;

import com.valnotix.hlk_sw16_mycolud.R;

/**
 * Tells whether the new board was added; its OK button calls the listener.
 */
public class AreaAddWindowHintToast extends AreaAddWindowHint {

    public interface PeriodListener {
        void refreshListener();
    }

    public AreaAddWindowHintToast(Context context, int theme, final PeriodListener listener, boolean isResult) {
        super(context, theme, context.getString(R.string.xi_tong), new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener(String name) {
                listener.refreshListener();
            }
        }, context.getString(isResult ? R.string.bang_ding_cheng_gong : R.string.bang_ding_shi_bai), false);
    }
}
