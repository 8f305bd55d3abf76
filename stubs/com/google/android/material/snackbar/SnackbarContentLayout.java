package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Stand-in for com.google.android.material.snackbar.SnackbarContentLayout: message and action. */
public class SnackbarContentLayout extends LinearLayout {

    final TextView message;
    final Button action;

    public SnackbarContentLayout(Context context) {
        super(context);
        // Colour and padding are fixed here, whereas the library's layout takes its look from the
        // theme.
        setBackgroundColor(0xFF323232);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad / 2, pad / 2);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        action = new Button(context);
        action.setVisibility(View.GONE);
        addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getMessageView() { return message; }

    public Button getActionView() { return action; }
}
