/*
 * Turns link URIs into intents. An app link's host is resolved to an Activity class of this
 * package and started with the link's path as an extra. Other URLs go to the system viewer, and
 * sms links become send or view intents. The alias methods all delegate.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links of the web screens: the app's own mivorio: links in the app, everything else in
 * another app.
 */
public class ExternalLinks {
    /**
     * Extra key under which the started screen finds the page path.
     */
    static final String NAVIGATION_PAGE = "com.mivorio.dev805483.app912635.NAVIGATION_PAGE";

    /**
     * Opens the screen an app link names: mivorio://ScreenClass/page.html starts ScreenClass with
     * NAVIGATION_PAGE "/page.html" (no path, no page extra). Returns false when the link names no
     * screen of the app or it cannot be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        // The scheme is not checked here; only the host picks the screen, so callers decide which
        // links reach this method.
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // The host is taken as a simple class name in this class's package: host Foo names
        // com.mivorio.dev805483.app912635.Foo.
        String className = ExternalLinks.class.getPackage().getName() + "." + screen;
        try {
            // Loading the class is the lookup; a class that exists but isn't an Activity is
            // refused before any intent is built.
            if (!Activity.class.isAssignableFrom(Class.forName(className))) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        String page = uri.getPath();
        if (page != null && !page.isEmpty() && !page.equals("/")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        // A class that is an Activity but isn't declared in the manifest throws
        // ActivityNotFoundException, which is reported as false.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUri(Activity activity, Uri uri) {
        return openAppLink(activity, uri);
    }

    public static boolean openMivorioUri(Activity activity, Uri uri) {
        return openAppLink(activity, uri);
    }

    public static boolean tryOpenUri(Activity activity, Uri uri) {
        return openAppLink(activity, uri);
    }

    /** Views the URL in another app (a browser); throws ActivityNotFoundException if there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openInBrowser(Context context, String url) {
        openUrl(context, url);
    }

    /** The intent for an sms: or smsto: link: smsto sends to the number, sms views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than exactly "smsto", null included, gives ACTION_VIEW.
        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    public static Intent buildSmsIntent(Uri uri, String scheme) {
        return createIntent(uri, scheme);
    }
}
