/*
 * A dialog fragment that shows a themed alert with the forgot-password heading, the message passed
 * under the "text" argument key, and an OK button that dismisses it.
 */
package com.ralrevik.android.wink.core.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.projectone.R;

public final class ForgotPasswordDialog extends DialogFragment {
    private String message;

    @Override
    public final void setArguments(Bundle args)
    {
        // Null arguments are ignored, keeping any earlier arguments and message.
        if (null != args) {
            super.setArguments(args);
            message = args.getString("text");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemedDialog.Builder builder = new ThemedDialog.Builder(getActivity()).setTitle(R.string.wink_core_login_forgot_password_heading);
        final Bundle args = getArguments();
        // The message is read again here so it comes from the arguments whenever they are present,
        // not only from setArguments.
        if (null != args) {
            message = args.getString("text");
        }
        builder.message = message;
        return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                dialogInterface.dismiss();
            }
        }).create();
    }
}
