/*
 * The constructor creates every view up front and stacks title, message and a horizontal row of
 * two buttons in a vertical LinearLayout. After that, the setters only change text, visibility and
 * listeners on views that already exist. setButton1 and setButton2 both delegate to one static
 * helper, so the two buttons follow the same rules.
 */
package com.game.usdk.weidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's dialog: a title, a message and two buttons, built in code. A button given no text is
 * hidden.
 */
public class GameUSDKCommonDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mButton1;
    private final Button mButton2;

    public GameUSDKCommonDialog(Context context) {
        super(context);
        // Only an Activity context sets an owner, so getOwnerActivity stays null when the dialog
        // is built on an application context.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = new TextView(context);
        mMessage = new TextView(context);
        mButton1 = new Button(context);
        mButton2 = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(mButton1);
        buttons.addView(mButton2);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mTitle);
        layout.addView(mMessage);
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * Writes into the title TextView in the layout rather than the window title, which
     * FEATURE_NO_TITLE removed.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setButton1(String text, View.OnClickListener listener) {
        setButton(mButton1, text, listener);
    }

    public void setButton2(String text, View.OnClickListener listener) {
        setButton(mButton2, text, listener);
    }

    private static void setButton(Button button, String text, View.OnClickListener listener) {
        // Only null counts as no text: an empty string leaves a visible, empty button. The
        // listener is attached even when the button is hidden.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
