/*
 * Draws one shortcut cell for the paged grid. Each cell has a 120 dp circle background whose
 * colour follows the pressed or selected state, a scene title and an icon. The icon starts as the
 * default shortcut image. setIconUrl remembers the last URL so that setIcon can later reload it or
 * fall back to the default. Touch handling from the base view is turned off.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.core.ui.DrawableFactory;
import com.ralrevik.android.wink.core.ui.GridIconView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;

public class ShortcutGridIconView extends GridIconView {
    private Scene mScene;
    private String mUrl;

    public ShortcutGridIconView(Context context) {
        super(context);
        initView();
    }

    public ShortcutGridIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShortcutGridIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected final boolean isTouchEnabled() {
        return false;
    }

    private void initView() {
        // The dimension resource is already scaled to pixels, so it is used as given.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_large);
        Context context = getContext();
        // 120 dp is converted to pixels for the screen's density, so the three circles share one
        // pixel size scaled per device.
        int multiplier = AppHelper.dpToPx(context, 120);
        Drawable normal = DrawableFactory.createCircleDrawable(context, multiplier, R.color.wink_blue);
        Drawable pressed = DrawableFactory.createCircleDrawable(context, multiplier, R.color.wink_blue_shaded);
        Drawable selected = DrawableFactory.createCircleDrawable(context, multiplier, R.color.wink_blue_shaded_40);

        // Set icon background selector
        final Drawable stateDrawable = DrawableFactory.createStateDrawable(normal, normal, pressed, selected, selected);
        setIconBackground(stateDrawable);

        // Set default shortcut icon
        setIconRes(R.drawable.shortcut_default);

        setPadding(padding, padding, padding, padding);
    }

    public void setScene(final Scene scene) {
        // A null scene is ignored, keeping the previous scene and title.
        if (scene != null) {
            mScene = scene;
            setTitle(mScene.getName());
            FontHelper.applyFonts(this, getContext().getAssets());
        }
    }

    public Scene getScene() {
        return mScene;
    }

    public void setIcon() {
        // mUrl is only set through setIconUrl, so a cell that never received a URL shows the
        // default icon here.
        if (mUrl != null) {
            setIconUrl(mUrl, R.drawable.shortcut_default);
        } else {
            setIconRes(R.drawable.shortcut_default);
        }
    }

    @Override
    public void setIconUrl(final String url, final int placeholderId) {
        super.setIconUrl(url, placeholderId);
        // Stored after the base call so that a later setIcon reuses this URL, with the default
        // image as placeholder.
        mUrl = url;
    }
}
