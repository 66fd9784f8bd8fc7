/*
 * Builds a themed dialog with the under-thirteen heading and message and a single OK button that
 * only dismisses it. It keeps no arguments or state.
 */
package com.ralrevik.android.wink.core.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.projectone.R;

public final class UnderThirteenDialog extends DialogFragment {

    /**
     * The empty public constructor lets the framework recreate the dialog fragment when restoring
     * state.
     */
    public UnderThirteenDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemedDialog.Builder builder = new ThemedDialog.Builder(getActivity());

        builder.setTitle(R.string.wink_core_login_under_thirteen_heading)
                .setMessage(R.string.wink_core_login_under_thirteen_content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();

        return dialog;
    }
}
