/*
 * Header bar with a cancel button on the left, a done or edit button on the right, an optional
 * image button, and a title and subtitle. Each setter stores a flag and calls updateButtons, which
 * redraws all three buttons from the full set of flags, so the order of setter calls does not
 * change the result. Clicks go to a single ActionListener; while it is null, the cancel and right
 * buttons do nothing. FontHelper fonts are applied once at init and again whenever a title or
 * subtitle is shown.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

/*
    Action bar with cancel and done/edit buttons, a title, a subtitle and an optional image button
 */
public class ConfigurableActionBar extends RelativeLayout {

    private Button leftButton;
    private Button rightButton;
    private ImageButton imageButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private RelativeLayout layout;
    private Context context;
    private TextView subtitleView;

    public interface ActionListener {
        void onDone();

        void onCancel();

        void onEdit();
    }

    /**
     * Defaults give a visible, enabled Done button, a visible Cancel button and a hidden image
     * button; imageButtonRes 0 means no image.
     */
    private boolean doneEnabled = true;
    private boolean leftVisible = true;
    private boolean rightVisible = true;
    private boolean showEdit = false;
    private boolean imageButtonVisible = false;
    private int imageButtonRes = 0;
    private ActionListener listener;

    public ConfigurableActionBar(Context context) {
        super(context);
        init(context);
    }

    public ConfigurableActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConfigurableActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.configurable_action_bar, this, true);
        this.context = context;
        leftButton = (Button) findViewById(R.id.left_button);
        rightButton = (Button) findViewById(R.id.right_button);
        imageButton = (ImageButton) findViewById(R.id.image_button);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Edit takes precedence over done; with showEdit false and doneEnabled false
                    // the click is ignored even if the button was enabled some other way.
                    if (showEdit) {
                        listener.onEdit();
                    } else if (doneEnabled) {
                        listener.onDone();
                    }
                }
            }
        });
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        layout = (RelativeLayout) findViewById(R.id.layout);
        // Run once here so the inflated buttons match the default flags before any setter is
        // called.
        updateButtons();
        FontHelper.applyFonts(this, this.context.getAssets());
    }

    public void setConfigurableActionBarListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setShowEdit(boolean showEdit) {
        this.showEdit = showEdit;
        if (this.showEdit) {
            // Forcing doneEnabled on keeps the Edit button from being disabled and dimmed by an
            // earlier setDoneEnabled(false); it stays true after showEdit is turned off again.
            this.doneEnabled = true;
        }
        updateButtons();
    }

    public void setDoneEnabled(boolean doneEnabled) {
        this.doneEnabled = doneEnabled;
        updateButtons();
    }

    public void setLeftVisible(boolean leftVisible) {
        this.leftVisible = leftVisible;
        updateButtons();
    }

    @SuppressWarnings("unused")
    public void setRightVisible(boolean rightVisible) {
        this.rightVisible = rightVisible;
        updateButtons();
    }

    @SuppressWarnings("unused")
    public void setImageButtonVisible(boolean visible) {
        this.imageButtonVisible = visible;
        updateButtons();
    }

    public void setImageButtonRes(int res) {
        this.imageButtonRes = res;
        updateButtons();
    }

    @SuppressWarnings("unused")
    public void setImageButtonOnClickListener(OnClickListener onClickListener) {
        imageButton.setOnClickListener(onClickListener);
    }


    public void setTitle(String title) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            FontHelper.applyFonts(this, context.getAssets());
        }
    }

    public void setSubTitle(String title) {
        if (title == null) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setText(title);
            subtitleView.setVisibility(VISIBLE);
            FontHelper.applyFonts(this, context.getAssets());
        }
    }

    private void updateButtons() {
        if (rightVisible) {
            rightButton.setVisibility(VISIBLE);
            // The label is rewritten on every update, so text set through setRightText lasts only
            // until the next setter call.
            rightButton.setText(showEdit ? R.string.edit : com.norrefen.common.R.string.done);
            rightButton.setEnabled(doneEnabled);
            // View.setAlpha exists only from API 11, so older devices show a disabled button at
            // full opacity; 0.4 is the dimmed alpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                rightButton.setAlpha(doneEnabled ? 1f : .4f);
            }
        } else {
            rightButton.setVisibility(GONE);
        }

        if (leftVisible) {
            leftButton.setVisibility(VISIBLE);
            leftButton.setText(R.string.cancel);
            // Compound drawables are cleared on each update, so the Cancel button never shows an
            // icon, and its text likewise replaces any earlier setLeftText value.
            leftButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            leftButton.setVisibility(GONE);
        }

        // Both a visibility request and a nonzero resource are needed; setting either alone keeps
        // the image button hidden.
        if (imageButtonVisible && imageButtonRes != 0) {
            imageButton.setVisibility(VISIBLE);
            imageButton.setImageResource(imageButtonRes);
        } else {
            imageButton.setVisibility(GONE);
        }
    }

    public void setBackground(int res) {
        setBackgroundResource(res);
        // Applied to the inner layout as well, so the background also covers that child.
        layout.setBackgroundResource(res);
    }

    @Override
    public void setBackgroundColor(int c) {
        super.setBackgroundColor(c);
        layout.setBackgroundColor(c);
    }

    @SuppressWarnings("unused")
    public void setLeftText(int id) {
        leftButton.setText(id);
    }

    public void setTextColor(int res) {
        // The argument is used directly as a color value, not a resource id; 0 is skipped, so
        // fully transparent black cannot be set this way, and the subtitle keeps its own color.
        if (res != 0) {
            titleView.setTextColor(res);
            leftButton.setTextColor(res);
            rightButton.setTextColor(res);
        }
    }

    public void setRightText(int id) {
        rightButton.setText(id);
    }
}
