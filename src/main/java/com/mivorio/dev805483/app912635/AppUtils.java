/*
 * Both lookups reread R.array.home_screens on every call and keep no cache, so a change to that
 * array changes indexes and titles at once. The index from getActivityIndex is the key getAppName
 * takes back: a listed class maps to its position, and the -1 for an unlisted one falls through to
 * the app's label. Every alias below is a one-line call. Despite names such as getThemeId,
 * getWindowColor or getAppLink, they return only an index or a title.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.content.res.Resources;

/**
 * The registry of the top-level screens: R.array.home_screens (the list the home screen shows)
 * holds their class names, so a class name gives an index, and an index gives the screen's title
 * (its <SimpleName>_activity_title string). An index that names no screen gives the app's name,
 * which the screens use as the fallback in their share text. The screens call these under many
 * names; the first three methods do the work and the other names delegate to them.
 */
public class AppUtils {

    /** The index of a screen class (by its full or simple name) in the home screen's list, or -1. */
    public static int getActivityIndex(Context context, String className) {
        // Entries are trimmed before comparing, so whitespace around an item in the resource array
        // does not break the match.
        String[] classes = context.getResources().getStringArray(R.array.home_screens);
        for (int i = 0; i < classes.length; i++) {
            String name = classes[i].trim();
            // An entry written as a simple name, "Foo", matches both "Foo" and "com.a.Foo",
            // because the argument's simple name is compared too. An entry written in full,
            // "com.a.Foo", matches only the full argument and not "Foo".
            if (name.equals(className) || name.equals(simpleName(className))) {
                // The first matching entry wins, so a class listed twice always gets its lower
                // index.
                return i;
            }
        }
        // Also returned for an empty array; passing this -1 to getAppName yields the app's label.
        return -1;
    }

    /** The index of the context's own class in the home screen's list, or -1. */
    public static int getActivityIndex(Context context) {
        // Uses the runtime class's full name, so a subclass of a listed screen is not found unless
        // it is listed itself.
        return getActivityIndex(context, context.getClass().getName());
    }

    /** The title of the screen at an index of the home screen's list, or the app's name. */
    public static String getAppName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.home_screens);
        // The range check sends -1, or any index at or past the array length, straight to the
        // app's label.
        if (index >= 0 && index < classes.length) {
            Resources res = context.getResources();
            // For the entry "com.a.Foo" at index 2, this looks up the string resource named
            // Foo_activity_title in the app's own package.
            int id = res.getIdentifier(simpleName(classes[index].trim()) + "_activity_title", "string",
                    context.getPackageName());
            // getIdentifier returns 0 when no such string exists, so a listed screen without a
            // title string also gets the app's label.
            if (id != 0) {
                return res.getString(id);
            }
        }
        // The label is the application's manifest label, loaded through the PackageManager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static String simpleName(String className) {
        // lastIndexOf gives -1 when there is no dot, so the +1 starts the substring at 0 and the
        // whole name is returned: "Foo" stays "Foo", and "com.a.Foo" becomes "Foo".
        return className.substring(className.lastIndexOf('.') + 1);
    }

    // Other names of the same lookups.

    public static int getAnalyticsId(Context context, String className) {
        // Each class-name alias from here through resolveId returns the same index or -1 as
        // getActivityIndex; the Id in their names is that index, not a resource id.
        return getActivityIndex(context, className);
    }

    public static int getCategoryId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getIdForClass(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getIdForName(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getIdentifier(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getItemId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getModuleId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getPageId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getSectionId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getSourceId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getThemeId(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int getThemeIdFor(Context context, String className) {
        return getActivityIndex(context, className);
    }

    public static int resolveId(Context context, String className) {
        return getActivityIndex(context, className);
    }
    /**
     * These three read the context's own class; getThemeId and getWindowColor return its list
     * index or -1, not a theme or a color.
     */
    public static int getThemeId(Context context) {
        return getActivityIndex(context);
    }

    public static int getWindowColor(Context context) {
        return getActivityIndex(context);
    }

    public static int resolveConfigId(Context context) {
        return getActivityIndex(context);
    }
    /**
     * Each index alias from here to the end returns getAppName's result: the screen's title for a
     * valid listed index, otherwise the app's label.
     */
    public static String buildActivityName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getActivityLabel(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getActivityName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getActivityTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getAnalyticsName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getAppLabel(Context context, int index) {
        return getAppName(context, index);
    }

    /**
     * Returns a title or the app's label, not a link.
     */
    public static String getAppLink(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getAppTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getApplicationName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getCategoryName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getDefaultTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getDisplayName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getFallbackName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getItemTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getLabel(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getLibraryName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getModuleName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getModuleTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getNameForId(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getPageName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getPodcastName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getResourceString(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getSectionName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getSectionTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getShareName(Context context, int index) {
        return getAppName(context, index);
    }

    /**
     * getShareName, getShareText and getShareTitle return only the title or the app's label, with
     * no other text added.
     */
    public static String getShareText(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getShareTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getSourceName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getStationName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getStringOrAppName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getThemeName(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getTitle(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getTitleForIndex(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getTitleText(Context context, int index) {
        return getAppName(context, index);
    }

    public static String getTrackName(Context context, int index) {
        return getAppName(context, index);
    }
}
