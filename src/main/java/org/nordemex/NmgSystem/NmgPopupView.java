/*
 * Builds and shows an AlertDialog on the activity's UI thread, so it can be called from any
 * thread.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A popup with a title, a message and up to three buttons; an empty label leaves its button out.
 */
public class NmgPopupView
{
    public static void displayPopupView(final Activity activity, final String title, final String message,
                                        final String positiveButton, final String negativeButton, final String neutralButton)
    {
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, NmgSystem.GetAlertDialogThemeResId());
            builder.setTitle(title);
            builder.setMessage(message);
            // Labels must not be null, since isEmpty on a null label throws on the UI thread. No
            // button gets a listener, so pressing any of them just dismisses the dialog.
            if (!positiveButton.isEmpty()) builder.setPositiveButton(positiveButton, null);
            if (!negativeButton.isEmpty()) builder.setNegativeButton(negativeButton, null);
            if (!neutralButton.isEmpty()) builder.setNeutralButton(neutralButton, null);
            builder.show();
        });
    }
}
