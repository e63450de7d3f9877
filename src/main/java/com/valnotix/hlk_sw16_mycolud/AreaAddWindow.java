/*
 * Builds a dialog from R.layout.dialog_input with a title and an edit field prefilled with a
 * default value. OK closes it and passes the trimmed text to the caller's listener, while Cancel
 * only closes it. All of the wiring happens in the constructor, so the dialog is ready to show
 * once it is built.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for one value; OK hands the text typed to the listener.
 */
public class AreaAddWindow extends Dialog {

    /**
     * Called only from OK, with the typed text trimmed of surrounding whitespace; the text may be
     * empty.
     */
    public interface PeriodListener {
        void refreshListener(String options1);
    }

    public AreaAddWindow(Context context, int theme, String title, final PeriodListener listener, String defaultValue) {
        super(context, theme);
        setContentView(R.layout.dialog_input);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        final EditText etValue = findViewById(R.id.etValue);
        etValue.setText(defaultValue);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.refreshListener(etValue.getText().toString().trim());
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
