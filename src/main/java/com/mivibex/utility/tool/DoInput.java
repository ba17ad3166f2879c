/*
 * Wraps the system input-method and clipboard services, each obtained from the shared
 * DoApp.context, which must be set before any call.
 */
package com.mivibex.utility.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DoInput {
    public static boolean isKeyboardOpen()
    {
        InputMethodManager imm = (InputMethodManager)DoApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This reports InputMethodManager.isActive(), the input method's active state, rather than
        // measuring the keyboard on screen.
        return imm.isActive();
    }

    public static void closeKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        // A window token is needed to hide the keyboard, so nothing happens when no view has
        // focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)DoApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void copyToClipboard(String str)
    {
        ClipboardManager cmb = (ClipboardManager) DoApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(DoApp.context.getPackageName(), str));
    }
}
