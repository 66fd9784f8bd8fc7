package com.ralrevik.android.wink.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the app's typefaces on every TextView (buttons and edit texts included) of a view tree.
 */
public final class FontHelper {

    private static final String REGULAR_FONT = "fonts/DejaVuSans.ttf";
    private static final String BOLD_FONT = "fonts/DejaVuSans-Bold.ttf";

    private static Typeface regular;
    private static Typeface bold;

    public static void applyFonts(View view, AssetManager assets) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFonts(group.getChildAt(i), assets);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(isBold(textView) ? getBold(assets) : getRegular(assets));
        }
    }

    /**
     * A String tag whose last ':' part is "bold" (e.g. "OptionButton:2:bold") asks for the bold
     * face; otherwise a view already bold, e.g. from its layout's textStyle, stays bold.
     */
    private static boolean isBold(TextView textView) {
        Object tag = textView.getTag();
        if (tag instanceof String) {
            String style = (String) tag;
            return "bold".equals(style.substring(style.lastIndexOf(':') + 1));
        }
        return textView.getTypeface() != null && textView.getTypeface().isBold();
    }

    private static synchronized Typeface getRegular(AssetManager assets) {
        if (regular == null) {
            regular = Typeface.createFromAsset(assets, REGULAR_FONT);
        }
        return regular;
    }

    private static synchronized Typeface getBold(AssetManager assets) {
        if (bold == null) {
            bold = Typeface.createFromAsset(assets, BOLD_FONT);
        }
        return bold;
    }
}
