/*
 * Turns theme attributes, colour resources and styles into colour ints for the player controls,
 * and keeps no state between calls. isType picks the route: an attribute goes through the
 * context's theme, a colour resource goes through ContextCompat, and any other id is taken as a
 * style, laid over the context with a ContextThemeWrapper and read for its text colour. The usual
 * order is resolveResourceId for the toolbar style, then getThemedContext, then getTextColor or
 * getSecondaryTextColor. obtainThemeAttributes instead reads both colours into one array. Every
 * call builds a fresh TypedValue, wrapper or array, and nothing is cached.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the toolbar theme: the screens resolve
 * R.attr.toolbar_theme to a style, wrap it as a themed context and read its primary and secondary
 * text colours (the secondary one falls back to a given colour). They call these under many names;
 * the first five methods do the work and every other name is a one-line delegate.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the context's theme refers to (R.attr.toolbar_theme gives the
     * toolbar style), 0 when the theme does not set it. Given a style instead of an attribute, it
     * gives the style's primary text colour, as the colour forms below expect.
     */
    public static int resolveResourceId(Context context, int attr) {
        // Every id that is not an attribute goes to resolveColor: a style, a colour resource or an
        // unknown id. For those ids this method returns a colour int, not a resource id. Only
        // attributes go on to the theme lookup below.
        if (!isType(context, attr, "attr")) {
            return resolveColor(context, attr);
        }
        TypedValue value = new TypedValue();
        // With resolveRefs set to true the theme follows chains of references. A false result
        // means neither the theme nor its parents define the attribute, and that is reported as 0,
        // which is never a valid resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A nonzero resourceId names the resource the final value came from. For an attribute that
        // points at a style, that is the style's id, which getThemedContext or
        // obtainThemeAttributes can take next.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        // Otherwise only a plain reference value carries an id, held in data. An attribute holding
        // an inline value, such as a colour int or a dimension, gives 0, which callers cannot tell
        // apart from an undefined attribute.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The colour an id stands for: a colour attribute of the context's theme
     * (R.attr.colorPrimary), a colour resource, or the primary text colour of a style or of a
     * theme attribute that refers to a style. 0 when nothing resolves.
     */
    public static int resolveColor(Context context, int id) {
        // Attribute branch: resolves the attribute through the theme, then decides by the type of
        // the value it lands on.
        if (isType(context, id, "attr")) {
            TypedValue value = new TypedValue();
            if (!context.getTheme().resolveAttribute(id, value, true)) {
                return 0;
            }
            // This type range covers the inline colour forms (#rgb, #argb, #rrggbb, #aarrggbb). In
            // that case data already holds the packed ARGB int and is returned without a resource
            // lookup.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // A value that came from a resource file, such as a colour state list, is looked up
            // again by its resourceId, so it ends in the colour-resource or style branch below. A
            // value with neither a colour type nor a resource id gives 0.
            return value.resourceId != 0 ? resolveColor(context, value.resourceId) : 0;
        }
        // Colour resources, state lists included, are read through ContextCompat, which returns a
        // state list's default colour. An id the resources do not know never reaches this line,
        // because isType returns false for it.
        if (isType(context, id, "color")) {
            return ContextCompat.getColor(context, id);
        }
        // Whatever is left is treated as a style: a style id, or an id isType could not place. It
        // is laid over the context and read for textColorPrimary, which gives 0 only when neither
        // the style nor the base theme sets it.
        return getTextColor(getThemedContext(context, id));
    }

    /** The context with a style (a toolbar theme) laid over its theme. */
    public static Context getThemedContext(Context context, int style) {
        // Each call returns a new wrapper whose theme is the base theme with the style applied on
        // top. Attributes the style leaves out fall back to the context's theme. Callers that read
        // several colours should keep the returned context rather than wrap again.
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        // Reads through the wrapped theme, so textColorPrimary comes from the laid-over style
        // first and from the base theme second.
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // A colour state list value yields its default colour. The finally block recycles the
            // array even when getColor throws, because TypedArrays come from a shared pool and
            // must be returned exactly once.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The secondary text colour of a themed context, or the fallback when it sets none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // The fallback applies only when textColorSecondary is absent from both the style and
            // the base theme. A base theme that sets it wins over the fallback.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /** The toolbar style's text colours as an array: index 0 primary, 1 secondary. */
    public static TypedArray obtainThemeAttributes(Context context, int style) {
        // The caller owns the returned array and must recycle it after reading. Index 0 and index
        // 1 follow the order of this attribute list, and the two TypedArray getters below depend
        // on that order.
        return context.obtainStyledAttributes(style,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getTextColor(TypedArray colors) {
        // Reads index 0, which is textColorPrimary only for arrays from obtainThemeAttributes, and
        // gives 0 when it is unset. The array is left for the caller to recycle.
        return colors.getColor(0, 0);
    }

    public static int getSecondaryColor(TypedArray colors, int fallback) {
        // Reads index 1, textColorSecondary in obtainThemeAttributes' order; the fallback is used
        // when it is unset.
        return colors.getColor(1, fallback);
    }

    /** A colour already read from a theme, or the fallback when there is none. */
    public static int getSecondaryColor(int color, int fallback) {
        // A value of 0 counts as no colour, so a fully transparent black read as 0 is replaced as
        // well. For example, (0, 0xFF808080) gives 0xFF808080, while (0xFF000000, anything) gives
        // 0xFF000000.
        return color != 0 ? color : fallback;
    }

    /**
     * Compares the type part of the resource's name, such as attr, color or style, with the
     * expected type.
     */
    private static boolean isType(Context context, int id, String type) {
        try {
            return type.equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            // An id the resources do not know throws NotFoundException, which counts as no match.
            // Such ids skip the attribute and colour branches of the callers and are treated as a
            // style.
            return false;
        }
    }

    // Other names of the same lookups.

    public static int getAttrResourceId(Context context, int attr) {
        // From here to resolveThemeAttr every method passes straight to resolveResourceId and
        // keeps its behaviour, including the colour result for ids that are not attributes.
        return resolveResourceId(context, attr);
    }

    public static int getResourceId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getThemeResId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getAttributeResourceId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getAttrResId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getResourceAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getResourceIdFromAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getResourceIdFromAttribute(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getThemeAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int getThemeResourceId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveAttrResource(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveAttribute(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveAttributeId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveAttributeResource(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveStyleId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveStyleRes(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveThemeAttribute(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveThemeId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveThemeRef(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveThemeRes(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveThemeAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }
    /**
     * From here to getTextColor(Context, int) each method is resolveColor under another name.
     * getToolbarTheme, getStyleRes and getThemeStyle also return what resolveColor returns, which
     * is a colour int.
     */
    public static int getAttrColor(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getAttributeColor(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getColor(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getColorAttr(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getColorFromAttr(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getColorFromAttribute(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getThemeColor(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getColorFromTheme(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getThemeValue(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getToolbarTheme(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getStyleRes(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getThemeStyle(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getThemePrimaryColor(Context context, int id) {
        return resolveColor(context, id);
    }

    public static int getPrimaryColor(Context context, int id) {
        return resolveColor(context, id);
    }

    /**
     * Shares its name with getTextColor(Context) but resolves an id; the one-argument form reads
     * an already themed context instead.
     */
    public static int getTextColor(Context context, int id) {
        return resolveColor(context, id);
    }
    /**
     * From here to getThemeFromRes each method returns a new wrapper from getThemedContext.
     * getThemeColors and obtainThemeArray also return that context, not colours or an array.
     */
    public static Context createThemedContext(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context themedContext(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context wrapTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context obtainTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context obtainStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context resolveTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context loadTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeColors(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeFor(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context createTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getSwatch(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getStyleContext(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context applyTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context loadStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context loadThemeColors(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context obtainThemeArray(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context obtainThemeColors(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context obtainThemeStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context resolveStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context resolveThemeStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context resolveThemeValue(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context themeContext(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context themeStyleOf(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context wrapContext(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeWrapper(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeFromRes(Context context, int style) {
        return getThemedContext(context, style);
    }
    /**
     * From here to resolveColor(Context) each method reads the primary text colour of an already
     * themed context through getTextColor(Context).
     */
    public static int getPrimaryColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getForegroundColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getAccentColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getActiveColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getTitleColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getTitleTextColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getHighlightColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getControlColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getStyleColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getSwatchColor(Context themed) {
        return getTextColor(themed);
    }

    public static int colorOf(Context themed) {
        return getTextColor(themed);
    }

    public static int contrastOf(Context themed) {
        return getTextColor(themed);
    }

    public static int readColor(Context themed) {
        return getTextColor(themed);
    }

    public static int readPrimary(Context themed) {
        return getTextColor(themed);
    }

    public static int readPrimaryColor(Context themed) {
        return getTextColor(themed);
    }

    public static int readThemeColor(Context themed) {
        return getTextColor(themed);
    }

    public static int resolveAccentColor(Context themed) {
        return getTextColor(themed);
    }

    public static int swatchColor(Context themed) {
        return getTextColor(themed);
    }

    public static int textColor(Context themed) {
        return getTextColor(themed);
    }

    public static int themeColor(Context themed) {
        return getTextColor(themed);
    }

    public static int foregroundColor(Context themed) {
        return getTextColor(themed);
    }

    public static int accentFor(Context themed) {
        return getTextColor(themed);
    }

    public static int extractColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getContrastColor(Context themed) {
        return getTextColor(themed);
    }

    public static int contrastColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getThemeAccent(Context themed) {
        return getTextColor(themed);
    }

    /**
     * getColor(Context) reads the themed context's primary text colour, while getColor(Context,
     * int) resolves an id through the theme. The number of arguments decides which lookup runs,
     * and the same holds for resolveColor below.
     */
    public static int getColor(Context themed) {
        return getTextColor(themed);
    }

    public static int resolveColor(Context themed) {
        return getTextColor(themed);
    }
    /**
     * From here to getAccentColor(Context, int) each method is getSecondaryTextColor. None of them
     * blends or adjusts a colour; the fallback applies only when textColorSecondary is unset.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getInactiveColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getTintColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getIconColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getMutedColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int blend(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int blendColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int blendWith(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    /**
     * contrastColor with a fallback reads the secondary colour; contrastColor without one reads
     * the primary colour.
     */
    public static int contrastColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int deriveSecondary(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int deriveInactiveColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getDimmedColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getBodyTextColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getSecondaryForegroundColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getStyleColorOr(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getStyleIndicatorColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int getSubtitleColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int readAccentColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int secondaryColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int tintColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int tintFor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    public static int adjustColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }

    /**
     * getAccentColor(Context) gives the primary colour, while this two-argument form gives the
     * secondary one.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return getSecondaryTextColor(themed, fallback);
    }
    /**
     * These three read the obtainThemeAttributes array at index 0 or 1 through the two TypedArray
     * getters, and leave recycling to the caller.
     */
    public static int getPrimaryColor(TypedArray colors) {
        return getTextColor(colors);
    }

    public static int getTextColorPrimary(TypedArray colors) {
        return getTextColor(colors);
    }
    public static int getTextColorSecondary(TypedArray colors, int fallback) {
        return getSecondaryColor(colors, fallback);
    }
    /**
     * From here to getColor(int) each method returns its argument unchanged, for callers that
     * already hold a colour int. getContrastColor(int) computes no other colour.
     */
    public static int getContrastColor(int color) {
        return color;
    }

    public static int toControlColor(int color) {
        return color;
    }

    public static int getColorFromValue(int color) {
        return color;
    }

    public static int getColorFromStyle(int color) {
        return color;
    }

    public static int getThemeColor(int color) {
        return color;
    }

    public static int resolveColor(int color) {
        return color;
    }

    public static int extractColor(int color) {
        return color;
    }

    public static int toColor(int color) {
        return color;
    }

    public static int getTextColor(int color) {
        return color;
    }

    public static int getPrimaryColor(int color) {
        return color;
    }

    public static int getStyleColor(int color) {
        return color;
    }

    public static int getColor(int color) {
        return color;
    }
    /**
     * These three apply getSecondaryColor(int, int): a zero colour becomes the fallback, and any
     * other colour passes through.
     */
    public static int blendWithTheme(int color, int fallback) {
        return getSecondaryColor(color, fallback);
    }

    public static int getStyleColorOr(int color, int fallback) {
        return getSecondaryColor(color, fallback);
    }

    public static int getBlendedColor(int color, int fallback) {
        return getSecondaryColor(color, fallback);
    }
}
