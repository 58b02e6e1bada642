/*
 * Resolves theme attributes to style resources and colour ints; getColor accepts both a literal
 * colour and a reference to a colour resource or state list.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Colours of the screen's themes, read through theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style resource that a reference attribute of the context's theme names, or 0.
     */
    static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs true, a chain of attribute references is followed to the final resource
        // id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeFromRes(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force is true, so the style's values replace any already in the new theme.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which stands out against its background.
     */
    static int getContrastColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for indicators that are off.
     */
    static int getTintColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        // With the 0.5 fallback, 0.5 × 255 = 127.5 truncates to 127, giving an alpha byte of 0x7F.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // The input colour's own alpha is discarded; only its RGB bits are kept under the new
        // alpha.
        return ((int) (alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();

        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }

        // A literal colour is returned directly; otherwise the attribute points at a resource,
        // whose state list supplies its default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }

        return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
    }
}
