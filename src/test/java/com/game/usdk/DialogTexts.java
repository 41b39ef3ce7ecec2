/*
 * Starts at the window's decor view and visits children in index order, depth first, so the list
 * follows the layout. A Button passes the TextView check because Button is a subclass. Indexes in
 * the tests, such as 0 for a dialog title, rely on this order.
 */
package com.game.usdk;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A dialog's TextViews and Buttons in order, as the SDK's dialogs have no view ids. */
public class DialogTexts {

    public static List<TextView> of(Dialog dialog) {
        List<TextView> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
