/*
 * Inflates one shortcut tile with a tinted icon background and a title, and fills it from either a
 * scene or a binary switch. setScene picks an icon resource, a tint colour and a title. It loads a
 * remote icon with Picasso when a URL is available and otherwise falls back to the drawable
 * resource. Selection dims the icon, and getScene returns the last non-null scene passed in.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.api.Group;
import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.icon.Icon;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Picasso;

public class ShortcutView extends RelativeLayout {
    private Scene mScene;
    private ImageView mIcon;
    private TextView mTitle;
    private Context mContext;

    public ShortcutView(Context context) {
        super(context);
        mContext = context;
        initViews();
    }

    public ShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public ShortcutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.shortcut_item_view, ShortcutView.this, true);
        mIcon = (ImageView) findViewById(R.id.shortcut_icon);
        mTitle = (TextView) findViewById(R.id.shortcut_title);
        FontHelper.applyFonts(this, getContext().getAssets());
    }

    public void setScene(final Scene scene, BinarySwitch binary, final Boolean state) {
        // Defaults are a yellow light icon and an empty title, used whenever no branch below
        // replaces them.
        int resource = R.drawable.light_default;
        int colorResource = R.color.wink_yellow;
        String title = "";
        boolean iconSet = false;
        if (scene == null) {
            // With no scene, a given state picks yellow for on and slate for off; a null state
            // keeps yellow.
            if (state != null) { // A given state overrides the default color
                colorResource = state ? R.color.wink_yellow : R.color.wink_light_slate;
            }
            if (binary != null) {
                title = binary.getName();
                if (binary.getIconId() != null) {
                    String iconUrl = Icon.getIconUrl(getContext(), binary.getIconId());
                    if (!TextUtils.isEmpty(iconUrl)) {
                        Picasso.with(getContext()).load(iconUrl).into(mIcon, null);
                        iconSet = true;
                    }
                }
            }
        } else {
            Scene existingScene = null;
            // The scan only checks that the id exists among the known scenes. It keeps the passed
            // scene object rather than the listed one, and it does not stop at the first match.
            for (Scene s : Scene.retrieveList()) {
                if (s != null && s.getId().equals(scene.getId())) {
                    existingScene = scene;
                }
            }

            // A scene found in the list is shown as a real scene: blue tint, its own name and the
            // shortcut icon.
            if (existingScene != null) {
                colorResource = R.color.wink_blue;
                title = scene.getName();
                resource = R.drawable.shortcut_default;
                if (existingScene.getIconId() != null) {
                    String iconUrl = Icon.getIconUrl(getContext(), existingScene.getIconId());
                    if (!TextUtils.isEmpty(iconUrl)) {
                        Picasso.with(getContext()).load(iconUrl).into(mIcon, null);
                        iconSet = true;
                    }
                }
            } else { // This is a light / group object type
                // For a light or group, only an explicit false turns the tint slate; true or null
                // keeps yellow.
                if (state != null) { // A given state overrides the default color
                    if (!state) {
                        colorResource = R.color.wink_light_slate;
                    }
                }

                // The scene counts as a group when its first member is a group or it has several
                // members, for example two bulbs. A single non-group member is looked up as a
                // device instead.
                if (scene.members != null && scene.members.length > 0 && ("group".equals(scene.members[0].object_type) || scene.members.length > 1)) {
                    resource = R.drawable.light_group;
                    title = getContext().getResources().getString(R.string.multiple_lights);

                    Group group = Group.retrieveGroup(scene.getFirstMember().object_id);
                    if (group != null) {
                        title = group.getName();
                        // The group named "@lights" is shown with the localized all-lights label.
                        if (title.equals("@lights")) {
                            title = getContext().getString(R.string.all_lights);
                        }
                        if (group.getIconId() != null) {
                            String iconUrl = Icon.getIconUrl(getContext(), group.getIconId());
                            if (!TextUtils.isEmpty(iconUrl)) {
                                Picasso.with(getContext()).load(iconUrl).into(mIcon, null);
                                iconSet = true;
                            }
                        }
                    }
                } else if (scene.members != null && scene.members.length > 0) {
                    WinkDevice device = WinkDevice.retrieve(scene.members[0].object_type, scene.members[0].object_id);
                    if (device != null) {
                        title = device.getName();
                        if (device.getIconId() != null) {
                            String iconUrl = Icon.getIconUrl(getContext(), device.getIconId());
                            if (!TextUtils.isEmpty(iconUrl)) {
                                Picasso.with(getContext()).load(iconUrl).into(mIcon, null);
                                iconSet = true;
                            }
                        }
                    }
                }
            }

            // Only this branch updates mScene, so a call with a null scene leaves the previous
            // scene in place.
            mScene = scene;
        }

        // The resource is applied only when no URL was handed to Picasso, so a pending remote load
        // is not overwritten.
        if (!iconSet) {
            mIcon.setImageResource(resource);
        }
        // SRC_ATOP tints only the opaque pixels of the existing background, keeping its shape
        // while changing its colour.
        mIcon.getBackground().setColorFilter(getResources().getColor(colorResource), PorterDuff.Mode.SRC_ATOP);
        mTitle.setText(title);
        FontHelper.applyFonts(this, mContext.getAssets());
    }

    public Scene getScene() {
        return mScene;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection changes only the icon alpha, to 0.7 when selected. The base method is not
        // called, so the view's own selected state is left as it was.
        mIcon.setAlpha(selected ? 0.7f : 1f);
    }
}
