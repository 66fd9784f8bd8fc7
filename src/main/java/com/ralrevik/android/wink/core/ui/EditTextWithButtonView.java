/*
 * Compound view pairing an EditText with a Button inflated from one layout; most methods forward
 * directly to one of the two children. setNextFocus chooses the keyboard action and
 * setDoneListener reacts to it: only the Done action reaches the listener, and setNextFocus(0)
 * sets that action on the EditText.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

/**
 * UI component composed of an edit text next to a button.
 */
public class EditTextWithButtonView extends RelativeLayout {
    /**
     * Protected so subclasses overriding init can work on the field directly.
     */
    protected EditText editText;
    private Button actionButton;

    public EditTextWithButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public EditTextWithButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public EditTextWithButtonView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Called from every constructor before any setter can run, so an override must still inflate
     * the layout and assign both fields or later calls will find them null.
     */
    protected void init(final Context context, final AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.edit_text_with_button_layout, this, true);
        editText = (EditText) this.findViewById(R.id.edit_text);
        actionButton = (Button) this.findViewById(R.id.action_button);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    /**
     * Takes the hint text itself despite the parameter name; the int overload takes a string
     * resource.
     */
    public void setHint(CharSequence hintId) {
        editText.setHint(hintId);
    }

    public void setHint(int hintId) {
        editText.setHint(hintId);
    }

    public void setButtonText(int textId) {
        actionButton.setText(textId);
    }

    public void setButtonText(String text) {
        actionButton.setText(text);
    }

    public void setButtonTextColor(int color) {
        actionButton.setTextColor(color);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    @SuppressWarnings("unused")
    public void setReadOnly() {
        editText.setEnabled(false);
    }

    public final void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void setEditTextBackgroundResource(int id) {
        editText.setBackgroundResource(id);
    }

    public void setButtonVisibility(int visibility) {
        actionButton.setVisibility(visibility);
    }

    public void setFilters(InputFilter[] inputFilters) {
        editText.setFilters(inputFilters);
    }

    public void setNextFocus(int id) {
        if (id != 0) {
            editText.setNextFocusDownId(id);
            // A nonzero id moves focus to that view on the keyboard's Next key; 0 shows Done
            // instead, which is what setDoneListener responds to.
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    public interface DoneListener {
        void onDone();
    }

    public void setDoneListener(final DoneListener listener) {
        // A null listener leaves any earlier editor-action listener in place rather than removing
        // it.
        if (listener != null) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        listener.onDone();
                        handled = true;
                    }
                    // Returning false for other actions, such as Next, lets the EditText's default
                    // handling run, for example moving focus.
                    return handled;
                }
            });
        }
    }

    @Override
    public void setBackgroundResource(int background) {
        super.setBackgroundResource(background);
        // Applied to both the container and the EditText, so one call sets the same background on
        // the two.
        editText.setBackgroundResource(background);
    }

    public final void clearText() {
        editText.setText("");
        AppHelper.disableTextSelection(editText);
    }
}
