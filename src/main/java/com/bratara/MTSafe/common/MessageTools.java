/*
 * Shows short or long toasts and a plain alert dialog in the given context; callers pass either a
 * string resource id or ready text.
 */
package com.bratara.MTSafe.common;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.bratara.MTSafe.R;

public class MessageTools {

    public static void showToastTextShort(int resouceId, Context context) {
        // The id is resolved through the context's resources before display, so an unknown id
        // throws Resources.NotFoundException.
        Toast.makeText(context, context.getResources().getString(resouceId), Toast.LENGTH_SHORT)
                .show();
    }

    public static void showToastTextShort(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }


    public static void showResponseOfflineWithBuffer(Context context) {
        Toast.makeText(context, R.string.response_state_offline_with_buffer, Toast.LENGTH_SHORT)
                .show();
    }

    public static void showToastTextLong(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Both save toasts resolve their text first and then go through the short-toast path.
     */
    public static void showSaveSucceedToast(Context context) {
        MessageTools.showToastTextShort(context.getResources().getString(R.string.save_succeed),
                context);
    }

    public static void showSaveFailedToast(Context context) {
        MessageTools.showToastTextShort(context.getResources().getString(R.string.save_failed),
                context);
    }


    /**
     * The dialog gets only a message, with no title or buttons.
     */
    public static void showAlert(String message, Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.create().show();
    }
}
