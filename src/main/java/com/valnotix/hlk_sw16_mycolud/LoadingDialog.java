package com.valnotix.hlk_sw16_mycolud;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A spinner with a line telling what is going on.
 */
public class LoadingDialog extends Dialog {
    private TextView tvStatus;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        tvStatus = findViewById(R.id.tvStatus);
    }

    public void updateStatusText(String text) {
        tvStatus.setText(text);
    }
}
