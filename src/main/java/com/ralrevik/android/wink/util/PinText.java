/*
 * EditText that routes keyboard input through a SlashInputConnection and asks for a phone-style
 * keypad with no action label.
 */
package com.ralrevik.android.wink.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class PinText extends EditText {

    public PinText(Context context) {
        super(context);
    }

    public PinText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinText(Context context, AttributeSet attrs, int defSt) {
        super(context, attrs, defSt);
    }


    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        // Called first so EditText fills in editor defaults; the fields set below then override
        // them, and the connection it returns is not used.
        super.onCreateInputConnection(editorInfo);

        final SlashInputConnection inputConnection = new SlashInputConnection(this);

        editorInfo.actionLabel = null;

        editorInfo.inputType = InputType.TYPE_CLASS_PHONE;

        return inputConnection;
    }
}
