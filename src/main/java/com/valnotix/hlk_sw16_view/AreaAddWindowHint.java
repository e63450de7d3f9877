/*
 * Shows a titled message in R.layout.dialog_hint. OK closes the dialog and then hands the same
 * message back to the listener; Cancel closes it without any call. The five-argument constructor
 * shows Cancel, while the six-argument one can hide it, leaving OK as the only button.
 */
package com.valnotix.hlk_sw16_view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnotix.hlk_sw16_mycolud.R;

/**
 * A question with OK and, unless told not to, Cancel. OK hands the message to the listener.
 */
public class AreaAddWindowHint extends Dialog {

    public interface PeriodListener {
        void refreshListener(String name);
    }

    public AreaAddWindowHint(Context context, int theme, String title, PeriodListener listener, String message) {
        this(context, theme, title, listener, message, true);
    }

    public AreaAddWindowHint(Context context, int theme, String title, final PeriodListener listener,
                             final String message, boolean showCancel) {
        super(context, theme);
        setContentView(R.layout.dialog_hint);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener gets back the message the dialog was built with; there is no user
                // input here.
                listener.refreshListener(message);
            }
        });
        View btnCancel = findViewById(R.id.btnCancel);
        // GONE rather than INVISIBLE, so a hidden Cancel takes no space in the layout.
        btnCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
