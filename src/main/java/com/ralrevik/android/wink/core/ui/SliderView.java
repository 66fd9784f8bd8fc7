/*
 * Segmented option picker: setOptions fills an inflated LinearLayout with one borderless Button
 * per label, and an ImageView pill behind them marks the chosen option. selectedIndex drives both
 * the button text colours (setButtonColors) and the pill's place (movePill), which slides the pill
 * with an ObjectAnimator and crossfades per-option pill drawables. While enabled, the view takes
 * every touch itself and reports the final option to the OptionClickListener. A gesture that
 * starts on the selected option drags the pill, and any other gesture is a tap. Pill offsets come
 * from the measured size, so onSizeChanged re-places the pill.
 */
package com.ralrevik.android.wink.core.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrevik.android.wink.api.base.BaseUtils;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;

import java.util.Locale;

public class SliderView extends RelativeLayout {
    /**
     * Duration in ms of both the pill slide and the pill drawable crossfade after a tap or a drag
     * release.
     */
    private static final int SLIDE_ANIM_MS = 300;

    /**
     * SLIDING when ACTION_DOWN lands on the already selected option, so the pill follows the
     * finger; CLICK when it lands on any other option.
     */
    private enum TouchState {
        SLIDING, CLICK
    }

    public enum Style {
        HORIZ_BUBBLE,
        HORIZ_BUBBLE_SMALL,
        HORIZ_ICON,
        HORIZ_PILL,
        VERT,
        HORIZ_BUBBLE_CONTRAST,
        HORIZ_PILL_SMALL
    }

    /**
     * Receives the option picked by a tap or a drag release; while nothing is selected, every
     * touch event reports index 0.
     */
    public interface OptionClickListener {
        void onOptionClick(int position);
    }

    private Context context;

    /**
     * Index of the highlighted option, or -1 for none; while -1, onTouchEvent only reports option
     * 0 and never moves the pill.
     */
    private int selectedIndex = -1;
    /**
     * Option under the finger at ACTION_DOWN; a tap counts only if released over the same option,
     * and a drag crossfades from it.
     */
    private int pressedIndex = -1;

    /**
     * Distance from the finger to the pill's leading edge at ACTION_DOWN, subtracted while
     * dragging so the grab point stays under the finger.
     */
    private float touchOffset = 0;

    private View backgroundView;
    private LinearLayout optionsLayout;
    /**
     * Colour resource ids: per option for the selected text, or in HORIZ_BUBBLE_CONTRAST entry 0
     * for the selected option and entry 1 for all others.
     */
    private int[] optionColors;

    private Style style;

    private ImageView pillSelector;
    /**
     * Pill drawable resource ids indexed by option; when null the pill keeps its current drawable.
     */
    private int[] pillDrawables;

    private OptionClickListener optionClickListener;

    private int[] iconResIds;

    private TouchState touchState;

    /**
     * Mirror of !isEnabled(); when set, touches are not intercepted and reach the children.
     */
    private boolean touchBlocked = false;
    private boolean useAlphaIfDisabled = false;

    public SliderView(Context context) {
        super(context);
        init(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * No option buttons exist until setOptions runs.
     */
    private void init(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.slider, this, true);

        backgroundView = findViewById(R.id.background_view);
        optionsLayout = (LinearLayout) findViewById(R.id.options_layout);

        pillSelector = (ImageView) findViewById(R.id.pill_selector);

        FontHelper.applyFonts(this, context.getAssets());
    }

    public void setOptions(int[] optionLabelResIds) {
        setOptions(optionLabelResIds, null, null, Style.HORIZ_PILL);
    }

    /**
     * iconResIds needs one drawable id per label, since setButtonColors reads iconResIds[i] for
     * each button.
     */
    public void setOptions(int[] optionLabelResIds, int[] drawablePillResIds, int[] iconResIds) {
        setOptions(optionLabelResIds, drawablePillResIds, null, iconResIds, Style.HORIZ_ICON);
    }

    public void setOptions(int[] optionLabelResIds, int[] drawablePillResIds, int[] colorResIds, Style style) {
        setOptions(optionLabelResIds, drawablePillResIds, colorResIds, null, style);
    }

    /**
     * Text size by style: regular for HORIZ_BUBBLE, HORIZ_BUBBLE_CONTRAST and HORIZ_PILL_SMALL,
     * medium for HORIZ_BUBBLE_SMALL, large for pill, icon and vertical.
     */
    public void setOptions(int[] optionLabelResIds, int[] drawablePillResIds, int[] colorResIds, int[] iconResIds, Style style) {
        int textSize;

        if (style == Style.HORIZ_BUBBLE || style == Style.HORIZ_BUBBLE_CONTRAST) {
            textSize = R.dimen.regular_text_size;
        } else if (style == Style.HORIZ_BUBBLE_SMALL) {
            textSize = R.dimen.medium_text_size;
        } else if (style == Style.HORIZ_PILL_SMALL) {
            textSize = R.dimen.regular_text_size;
        } else {
            textSize = R.dimen.large_text_size;
        }

        setOptions(optionLabelResIds, drawablePillResIds, colorResIds, iconResIds, textSize, style);
    }

    /**
     * textSize is a dimension resource id, not pixels. The style is stored first because
     * getOptionButtonMarginY and the colour logic read the field.
     */
    public void setOptions(int[] optionLabelResIds, int[] drawablePillResIds, int[] colorResIds, int[] iconResIds, int textSize, Style style) {
        this.style = style;

        pillDrawables = drawablePillResIds;

        this.optionColors = colorResIds;
        this.iconResIds = iconResIds;

        int layoutWidth, layoutOrientation;
        int buttonWidth = 0;
        float buttonWeight = 0;
        int buttonMarginDp = 0;

        // A column gets a fixed 84 dp width per option; a row gives each button width 0 and weight
        // 1, so all share the width equally.
        if (this.style == Style.VERT) {
            layoutOrientation = LinearLayout.VERTICAL;
            layoutWidth = LayoutParams.WRAP_CONTENT;
            buttonWidth = AppHelper.dpToPx(context, 84);
        } else {
            layoutOrientation = LinearLayout.HORIZONTAL;
            layoutWidth = LayoutParams.MATCH_PARENT;
            buttonWeight = 1;
            // Margin in dp, converted to pixels per button below; negative for
            // HORIZ_BUBBLE_CONTRAST.
            buttonMarginDp = getOptionButtonMarginY();
        }

        // The background strip shows only for the three bubble styles.
        backgroundView.setVisibility(((style == Style.HORIZ_BUBBLE
                || style == Style.HORIZ_BUBBLE_SMALL || style == Style.HORIZ_BUBBLE_CONTRAST)) ? VISIBLE : GONE);

        optionsLayout.setOrientation(layoutOrientation);
        LayoutParams layoutParams = new LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_VERTICAL);
        optionsLayout.setLayoutParams(layoutParams);

        // Replace any previous options
        optionsLayout.removeAllViews();
        for (int i = 0; i < optionLabelResIds.length; i++) {
            Button optionButton = new Button(context);
            String labelForButton = context.getResources().getString(optionLabelResIds[i]);

            // Float pixel size first; the bubble and icon branch overwrites it with the same
            // dimension rounded to whole pixels.
            optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSize));
            if (style == Style.HORIZ_BUBBLE || style == Style.HORIZ_ICON || style == Style.HORIZ_BUBBLE_CONTRAST || style == Style.HORIZ_BUBBLE_SMALL) {
                // The tag holds the option index; pill and vertical styles add a bold marker and
                // upper-case the label in the default locale.
                optionButton.setTag(String.format("OptionButton:%d", i));
                optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSize));
            } else {
                labelForButton = labelForButton.toUpperCase(Locale.getDefault());
                optionButton.setTag(String.format("OptionButton:%d:bold", i));
            }
            optionButton.setText(labelForButton);

            optionButton.setAllCaps(false);
            optionButton.setBackgroundResource(Color.TRANSPARENT);
            optionButton.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(buttonWidth, (int) getSliderViewHeight());
            optionLayoutParams.topMargin = AppHelper.dpToPx(context, buttonMarginDp);
            optionLayoutParams.bottomMargin = AppHelper.dpToPx(context, buttonMarginDp);
            optionLayoutParams.weight = buttonWeight;
            optionLayoutParams.gravity = Gravity.CENTER;
            optionsLayout.addView(optionButton, optionLayoutParams);
        }

        // Update background pill selector
        if (layoutOrientation == LinearLayout.HORIZONTAL) {
            RelativeLayout.LayoutParams pillLayout = (RelativeLayout.LayoutParams) pillSelector.getLayoutParams();
            pillLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            pillSelector.setLayoutParams(pillLayout);
        }

        // Applied again because the call in init ran before any option button existed.
        FontHelper.applyFonts(optionsLayout, context.getAssets());
    }

    protected float getSliderViewHeight() {
        return context.getResources().getDimension(R.dimen.slider_view_height);
    }

    protected int getOptionButtonMarginY() {
        if (style == Style.HORIZ_BUBBLE_CONTRAST) {
            return -3;
        } else if (style == Style.HORIZ_BUBBLE) {
            return 0;
        } else if (style == Style.HORIZ_BUBBLE_SMALL) {
            return 5;
        } else {
            return 0;
        }
    }

    public void setBackgroundRes(int resId) {
        backgroundView.setBackgroundResource(resId);
    }

    public void setOptionClickListener(OptionClickListener listener) {
        optionClickListener = listener;
    }

    private void dispatchOptionClick(int index) {
        if (optionClickListener != null && index >= 0) {
            optionClickListener.onOptionClick(index);
        }
    }

    /**
     * Recolours, shows the pill and moves it from the previous selection, instantly if there was
     * none; -1 hides the pill. Before layout the offsets are null and onSizeChanged places the
     * pill later.
     */
    public final void selectOption(int index) {
        updateSelection(selectedIndex, index, true);
    }

    /**
     * Unselected text is dark slate for bubble, small bubble and icon styles, light slate
     * otherwise; the selected one uses optionColors[i] if given, else white for bubble and icon
     * styles, blue for the rest. -1 leaves all unselected.
     */
    private void setButtonColors(int selectedIndex) {
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            Button button = (Button)optionsLayout.getChildAt(i);

            int colorId = (style == Style.HORIZ_BUBBLE || style == Style.HORIZ_ICON
                    || style == Style.HORIZ_BUBBLE_SMALL) ? R.color.wink_dark_slate : R.color.wink_light_slate;

            if (i == selectedIndex) {
                if (optionColors != null) {
                    colorId = optionColors[i];
                } else {
                    colorId = (style == Style.HORIZ_BUBBLE || style == Style.HORIZ_BUBBLE_CONTRAST
                            || style == Style.HORIZ_ICON || style == Style.HORIZ_BUBBLE_SMALL) ?
                            R.color.white : R.color.wink_blue;
                }
            }

            if (style == Style.HORIZ_ICON) {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // users of the same icon resource.
                Drawable drawable = getContext().getResources().getDrawable(iconResIds[i]).mutate();
                AppHelper.tintDrawable(drawable, getResources().getColor(colorId));
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            } else if (style == Style.HORIZ_BUBBLE_CONTRAST) {
                if (i == selectedIndex) {
                    colorId = optionColors[0];
                } else {
                    colorId = optionColors[1];
                }
            }

            button.setTextColor(context.getResources().getColor(colorId));
        }
    }

    /**
     * Colours are set first, and selectedIndex is stored last so movePill still gets the old index
     * as its start. Touch code passes false after translating the pill itself.
     */
    private void updateSelection(int prevIndex, int index, boolean isAnimated) {
        setButtonColors(index);

        if (index < 0) {
            // Hide pill selector
            pillSelector.setVisibility(INVISIBLE);
        } else {
            pillSelector.setVisibility(VISIBLE);

            // Move pill selector, and animate if specified
            if (isAnimated) {
                movePill(prevIndex, index);
            }
        }

        selectedIndex = index;
    }

    /**
     * Offsets depend on the measured size, so each resize jumps the pill to the selected option;
     * prevIndex -1 gives zero duration, and nothing moves while selectedIndex is -1.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Move the pill to the selected index, with no animation
        movePill(-1, selectedIndex);
    }

    /**
     * translationX for a row, translationY for a column; equal offsets with duration 0 simply
     * place the pill.
     */
    private void animatePillTranslation(float startOffset, float endOffset, long duration) {
        String propertyName = (optionsLayout.getOrientation() == LinearLayout.HORIZONTAL) ? "translationX" : "translationY";
        ObjectAnimator.ofFloat(pillSelector, propertyName, startOffset, endOffset)
                .setDuration(duration)
                .start();
    }

    /**
     * Fades from the previous to the new pill drawable. A previous index of -1 reuses the new one,
     * and equal resource ids switch with duration 0. A new index past the end uses the last
     * drawable: index 4 with three drawables uses drawable 2.
     */
    private void crossfadePill(int prevSelectedOption, int selectedOption, long duration) {
        if (pillDrawables != null) {
            if (prevSelectedOption == -1) {
                prevSelectedOption = selectedOption;
            }
            if (selectedOption >= pillDrawables.length) {
                selectedOption = pillDrawables.length - 1;
            }
            Drawable endImage = context.getResources().getDrawable(pillDrawables[selectedOption]);

            // Crossfade pill resource images
            Drawable startImage = context.getResources().getDrawable(pillDrawables[prevSelectedOption]);
            Drawable[] layers = {startImage, endImage};
            TransitionDrawable transition = new TransitionDrawable(layers);
            pillSelector.setImageDrawable(transition);
            transition.setCrossFadeEnabled(true);
            boolean sameDrawable = pillDrawables[prevSelectedOption] == pillDrawables[selectedOption];
            transition.startTransition(sameDrawable ? 0 : (int) duration);
        }
    }

    /**
     * Duration 0 without a previous option. A null offset skips only the translation; the
     * crossfade still runs.
     */
    private void movePill(int prevSelectedOption, int selectedOption) {
        if (selectedOption != -1) {
            long duration = (prevSelectedOption == -1) ? 0 : SLIDE_ANIM_MS;

            Float startOffset = getOptionOffset(prevSelectedOption);
            Float endOffset = getOptionOffset(selectedOption);
            if (startOffset != null && endOffset != null) {
                animatePillTranslation(startOffset, endOffset, duration);
            }
            crossfadePill(prevSelectedOption, selectedOption, duration);
        }
    }

    /**
     * Integer division of the measured width, or height for a column, by the option count: 301 px
     * over three options gives 100.
     */
    private float getOptionSize() {
        return (optionsLayout.getOrientation() == LinearLayout.HORIZONTAL) ?
                getMeasuredWidth() / optionsLayout.getChildCount() : getMeasuredHeight() / optionsLayout.getChildCount();
    }

    /**
     * Leading edge that centres the pill in option index. With 100 px options and an 80 px pill,
     * index 2 gives 2*100 + (100-80)/2 = 210. Returns null while the view or the drawable has no
     * size. Without pillDrawables the pill's current drawable is measured, and with no drawable at all
     * the option's leading edge is returned; a negative index measures drawable 0.
     */
    private Float getOptionOffset(int index) {
        float optionSize = getOptionSize();
        Drawable drawable = (pillDrawables != null)
                ? context.getResources().getDrawable(pillDrawables[index >= 0 ? index : 0])
                : pillSelector.getDrawable();
        if (drawable == null) {
            return (optionSize != 0) ? index * optionSize : null;
        }
        float pillImageSize = (optionsLayout.getOrientation() == LinearLayout.HORIZONTAL) ?
                drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight();

        if (optionSize != 0 && pillImageSize != 0) {
            float offset = index * optionSize + (optionSize - pillImageSize) / 2;

            return offset;
        } else {
            return null;
        }
    }

    /**
     * While enabled, every touch is taken from the option buttons and handled in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !touchBlocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        if (selectedIndex >= 0) {
            // The position along the row's axis becomes an option index, clamped between 0 and the
            // last child index: x = 250 with 100 px options gives 2.
            float touchPos = (optionsLayout.getOrientation() == LinearLayout.HORIZONTAL) ? event.getX() : event.getY();
            int touchIndex = BaseUtils.clamp(0,
                    (int) ((optionsLayout.getOrientation() == LinearLayout.HORIZONTAL) ? event.getX() : event.getY()) / (int) getOptionSize(),
                    optionsLayout.getChildCount() - 1);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    pressedIndex = touchIndex;

                    if (touchIndex == selectedIndex) {
                        touchState = TouchState.SLIDING;
                        // The selected button loses its highlight while the pill is dragged.
                        touchOffset = touchPos - getOptionOffset(touchIndex);

                        setButtonColors(-1);
                    } else {
                        touchState = TouchState.CLICK;
                    }

                    // Keeps the parent from taking over the gesture, such as to scroll, until the
                    // release below.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP: {
                    if (touchState == TouchState.SLIDING) {
                        // The pill has already been translated to the drag location; from here,
                        // animate the pill to the final location, and correct its position where needed.
                        float endOffset = getOptionOffset(touchIndex);
                        // Trailing edge of the dragged pill less 10 px. If the leading edge is
                        // past 0 and this edge is inside the width, the pill animates on from the
                        // drag spot; otherwise it goes straight to the target.
                        float touchLocation = touchPos - touchOffset + getOptionSize() - 10;
                        if (touchPos - touchOffset > 0 && touchLocation < getWidth()) {
                            animatePillTranslation(touchPos - touchOffset, endOffset, SLIDE_ANIM_MS);
                        } else {
                            animatePillTranslation(endOffset, endOffset, SLIDE_ANIM_MS);
                        }

                        // Update coloring, do any animations, and dispatch a click action, if necessary
                        int prevSelectedIndex = selectedIndex;
                        // false because the pill was translated above; the crossfade and the
                        // listener call run only when the drag ended on another option than it
                        // started.
                        updateSelection(prevSelectedIndex, touchIndex, false);
                        if (pressedIndex != touchIndex) {
                            crossfadePill(pressedIndex, touchIndex, SLIDE_ANIM_MS);
                            dispatchOptionClick(touchIndex);
                        }
                    } else if (touchState == TouchState.CLICK) {
                        // Releasing over a different option than the pressed one cancels the tap.
                        if (pressedIndex == touchIndex) {
                            updateSelection(selectedIndex, touchIndex, true);
                            dispatchOptionClick(touchIndex);
                        }
                    }

                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // The pill follows the finger only inside the same bounds as the release
                    // check; outside them it stays put.
                    if (touchState == TouchState.SLIDING) {
                        // Translate the pill to the touch location
                        float touchLocation = touchPos - touchOffset + getOptionSize() - 10;
                        if (touchPos - touchOffset > 0 && touchLocation < getWidth()) {
                            animatePillTranslation(touchPos - touchOffset, touchPos - touchOffset, 0);
                        }
                    }

                    break;

                }

                default: {
                    handled = super.onTouchEvent(event);
                }
            }
        }
        // If nothing is selected yet, select any possible option
        // (in practice, we'll fire off a click for the first one)
        else {
            // Nothing is selected here; each event of the gesture reports option 0 to the
            // listener.
            dispatchOptionClick(0);
            handled = true;
        }

        return handled;
    }

    /**
     * Also toggles touch interception and the enabled state of the pill, background and option
     * row. With useAlphaIfDisabled a disabled slider drops to 20% opacity at once; otherwise
     * opacity is reset to full.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        touchBlocked = !enabled;

        pillSelector.setEnabled(enabled);
        backgroundView.setEnabled(enabled);
        optionsLayout.setEnabled(enabled);

        if (useAlphaIfDisabled) {
            ObjectAnimator.ofFloat(this, "alpha", enabled ? 1f : .2f).setDuration(0).start();
        } else {
            ObjectAnimator.ofFloat(this, "alpha", 1).setDuration(0).start();
        }
    }

    public void setShouldUseAlphaIfDisabled(boolean val) {
        this.useAlphaIfDisabled = val;
    }
}
