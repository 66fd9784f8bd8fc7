package com.ralrevik.android.wink.util;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection that keeps a leading "/" in the field on API 14 and up, using SlashEditable.
 */
@SuppressLint("NewApi")
public final class SlashInputConnection extends BaseInputConnection {

    /**
     * Created on first use and then reused, so the text persists across getEditable calls.
     */
    Editable editable = null;

    public SlashInputConnection(View targetView) {
        super(targetView, false);
    }

    @Override
    public Editable getEditable() {

        // Only add the leading "/" on Ice Cream Sandwich or higher.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (editable == null) {
                editable = new SlashEditable(SlashEditable.separator);

                // Make sure cursor is after '/'
                Selection.setSelection(editable, 1);
            } else {

                // Put the '/' back if the text was emptied
                if (editable.length() == 0) {
                    editable.append(SlashEditable.separator);

                    // Make sure cursor is after '/'
                    Selection.setSelection(editable, 1);
                }
            }
            return editable;
        } else {
            return super.getEditable();
        }
    }


    @Override
    public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {

        // A single backspace is sent as key events on Ice Cream Sandwich and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A one-character backspace becomes a DEL down/up pair for the view's key handling;
            // the up event is sent only if the down event was accepted.
            if (beforeLength == 1 && afterLength == 0) {
                return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        }

        // Other deletions, and all deletions below API 14, go to the base class unchanged.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
