/*
 * Helpers for dialogs and toasts: an OK-only dialog with an HTML message, the app's regular font
 * on a dialog's message, and a short toast.
 */
package com.pribelio.videoreversepro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

public class DialogUtils {

    /**
     * Gives a shown dialog's message the app's typeface.
     */
    public static void styleDialogMessage(Context context, AlertDialog dialog) {
        // The lookup can be null, for instance before the dialog is shown. The text then keeps its
        // current font.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(FontManager.getDefaultTypeface(context));
        }
    }

    public static AlertDialog showHtmlDialog(Activity activity, String title, String html) {
        return new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(Html.fromHtml(html == null ? "" : html))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
