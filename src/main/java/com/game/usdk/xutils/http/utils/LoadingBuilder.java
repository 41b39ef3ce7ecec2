/*
 * Creates the dialog but does not show it, so the caller owns showing and dismissing it. The
 * layout is a LinearLayout in its default horizontal orientation, with the ProgressBar first and
 * the message after it, centred vertically.
 */
package com.game.usdk.xutils.http.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the loading dialog in code: a spinner beside a text, with no title bar.
 */
public class LoadingBuilder {

    public static Dialog createDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(msg);
        layout.addView(text);
        dialog.setContentView(layout);
        return dialog;
    }
}
