/*
 * Drives the app's four web screens under Robolectric by calling their WebViewClient directly,
 * then checking what the WebView shadow loaded, which activity was started and which toast or
 * dialog appeared. Screens are opened by class name the way the home screen does it, optionally on
 * a page of their bundle. The bundled index pages are also read from the assets, so the tests pick
 * real links by scheme. Robolectric's records of started activities, toasts and dialogs are the
 * observable results.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The four web screens: their pages, the links on them, history, load errors and refresh. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra key the screens read for a page path inside their asset bundle; the value is appended
     * to the bundle directory, as with /page2.html.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev805483.app912635.NAVIGATION_PAGE";
    private static final String HTML = "Html153746";
    private static final String ARCHIVE = "Htmlarchive_1626922059_16959b7c0f";
    private static final String CUSTOM = "Custompage959691";
    private static final String WEBSITE = "Website_1577458462_7a514d687f";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts a screen by class name, as the home screen does, optionally on a page of its bundle. */
    private Activity open(String screen, String page) throws Exception {
        // Resolved in this test's package, matching the fully qualified names in the home_screens
        // array.
        Intent intent = new Intent().setClassName(app, getClass().getPackage().getName() + "." + screen);
        if (page != null) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets work posted during setup, such as the first page load, finish before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        // All four screens are expected to keep their WebView under this same id.
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView shadowWeb(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static WebViewClient client(Activity activity) {
        return shadowWeb(activity).getWebViewClient();
    }

    /** The links of a bundled placeholder page, in page order. */
    private List<String> links(String screen) throws Exception {
        try (InputStream in = app.getAssets().open(screen + "/index.html")) {
            // The \A delimiter makes next() return the whole stream as a single token.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            List<String> links = new ArrayList<>();
            // Only double-quoted href values are captured, in document order.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
            while (m.find()) {
                links.add(m.group(1));
            }
            return links;
        }
    }

    private static String link(List<String> links, String prefix) {
        for (String link : links) {
            // Prefixes carry the colon, such as tel:, and the first link in page order with that
            // start is returned.
            if (link.startsWith(prefix)) {
                return link;
            }
        }
        throw new AssertionError("no " + prefix + " link");
    }

    @Test
    public void eachScreenOpensItsPageFromTheHomeScreen() throws Exception {
        // Each screen must appear among the home screens under its fully qualified class name.
        List<String> home = Arrays.asList(app.getResources().getStringArray(R.array.home_screens));
        for (String screen : new String[] {WEBSITE, HTML, ARCHIVE, CUSTOM}) {
            assertTrue(screen, home.contains(getClass().getPackage().getName() + "." + screen));
        }
        // The website screen loads its remote start page, while the three bundled screens load
        // their own asset index.
        assertEquals("http://127.0.0.1:8089/website/index.html", shadowWeb(open(WEBSITE, null)).getLastLoadedUrl());
        for (String screen : new String[] {HTML, ARCHIVE, CUSTOM}) {
            Activity activity = open(screen, null);
            assertEquals("file:///android_asset/" + screen + "/index.html", shadowWeb(activity).getLastLoadedUrl());
            // Every bundled index is expected to hold exactly nine links.
            assertEquals(9, links(screen).size());
        }
        // A page of the bundle named by NAVIGATION_PAGE.
        assertEquals("file:///android_asset/" + ARCHIVE + "/page2.html",
                shadowWeb(open(ARCHIVE, "/page2.html")).getLastLoadedUrl());
    }

    @Test
    public void eachSchemeGoesToItsKindOfAppOrShowsItsToast() throws Exception {
        Activity activity = open(HTML, null);
        WebView view = webView(activity);
        List<String> links = links(HTML);
        // scheme, action the app is started with, the URI it gets, toast when there is no such app
        String[][] cases = {
            {"tel:", Intent.ACTION_DIAL, "tel:+15550100", app.getString(R.string.dialer_not_available)},
            {"sms:", Intent.ACTION_VIEW, "sms:+15550100", app.getString(R.string.no_app_found_to_open_url)},
            {"mailto:", Intent.ACTION_VIEW, "mailto:someone@example.com?subject=Hello",
                    app.getString(R.string.no_email_clients_configured)},
            {"geo:", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street",
                    app.getString(R.string.no_app_found_to_open_map_location)},
            {"market:", Intent.ACTION_VIEW, "market://details?id=com.mivorio.dev805483.app912635",
                    app.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:", Intent.ACTION_VIEW, "vnd.youtube:placeholder0",
                    app.getString(R.string.no_app_found_to_open_url)},
        };
        // With activity checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so in this first pass each link should end in the screen's
        // toast and leave no started activity.
        shadowOf(app).checkActivities(true);
        for (String[] c : cases) {
            ShadowToast.reset();
            // True means the screen handled the URL itself instead of letting the WebView load it.
            assertTrue(c[0], client(activity).shouldOverrideUrlLoading(view, link(links, c[0])));
            // The toast is reset for each case, so the latest one belongs to this link; sms and
            // vnd.youtube share the generic message.
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String[] c : cases) {
            // Drops the trailing colon, so vnd.youtube: gives the scheme vnd.youtube and the
            // package other.vnd_youtube.
            String scheme = c[0].substring(0, c[0].length() - 1);
            ComponentName other = new ComponentName("other." + scheme.replace('.', '_'), "other.App");
            pm.addActivityIfNotPresent(other);
            // One fake app per scheme, whose filter has the action, the DEFAULT category and the
            // scheme that the screen's intent must match to resolve.
            IntentFilter filter = new IntentFilter(c[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            pm.addIntentFilterForActivity(other, filter);
        }
        // Reset only once, because none of the now resolvable links may show any toast.
        ShadowToast.reset();
        for (String[] c : cases) {
            assertTrue(c[0], client(activity).shouldOverrideUrlLoading(view, link(links, c[0])));
            Intent started = shadowOf(app).getNextStartedActivity();
            // Started intents come off the queue in link order, one per case.
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getDataString());
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void dialCodeKeepsItsEscapedHashes() throws Exception {
        Activity activity = open(HTML, null);
        // The code arrives percent-encoded; a raw hash would begin the URI fragment, so the dialed
        // URI must keep %23 for its scheme-specific part to decode to *#06#.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:*%2306%23"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("*#06#", started.getData().getSchemeSpecificPart());
    }

    @Test
    public void appLinkOpensTheScreenItNames() throws Exception {
        Activity activity = open(CUSTOM, null);
        // An app link names a screen class as its host and a bundle page as its path.
        String link = "mivorio://" + ARCHIVE + "/page2.html";
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + "." + ARCHIVE, started.getComponent().getClassName());
        // Opening the started intent shows that the path is passed on as the page to load.
        assertEquals("file:///android_asset/" + ARCHIVE + "/page2.html", shadowWeb(open(started)).getLastLoadedUrl());

        // A link naming no screen of the app: nothing starts, a toast names the link.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://NoSuchScreen/"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The message is the failed_to_open_url string formatted with the whole link.
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPageSendsWebLinksOutAndTheOthersKeepThem() throws Exception {
        Activity custom = open(CUSTOM, null);
        String web = link(links(CUSTOM), "http:");
        // From the custom screen, an http link goes out as ACTION_VIEW with the link unchanged as
        // its data.
        assertTrue(client(custom).shouldOverrideUrlLoading(webView(custom), web));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web, started.getDataString());
        // Its own pages stay in the WebView.
        assertFalse(client(custom).shouldOverrideUrlLoading(webView(custom),
                "file:///android_asset/" + CUSTOM + "/page2.html"));

        for (String screen : new String[] {WEBSITE, HTML, ARCHIVE}) {
            Activity activity = open(screen, null);
            // The other three screens return false for the same link, leaving it to the WebView,
            // and start nothing.
            assertFalse(screen, client(activity).shouldOverrideUrlLoading(webView(activity), web));
            assertNull(screen, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void backStepsThroughThePageHistoryThenLeaves() throws Exception {
        Activity activity = open(ARCHIVE, null);
        String first = "file:///android_asset/" + ARCHIVE + "/index.html";
        // History is pushed on the shadow with the index first and page2 last, so page2 is
        // current.
        shadowWeb(activity).pushEntryToHistory(first);
        shadowWeb(activity).pushEntryToHistory("file:///android_asset/" + ARCHIVE + "/page2.html");

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The screen must report the back key as handled on the down event.
        assertTrue(activity.dispatchKeyEvent(down));
        activity.dispatchKeyEvent(up);
        // One back press steps to the previous entry and keeps the screen open.
        assertEquals(first, webView(activity).getUrl());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        // With no earlier entry left, the second press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererHasGoneLeavesTheScreen() throws Exception {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        for (String screen : new String[] {WEBSITE, HTML, ARCHIVE, CUSTOM}) {
            Activity activity = open(screen, null);
            shadowWeb(activity).pushEntryToHistory("file:///android_asset/" + screen + "/index.html");
            shadowWeb(activity).pushEntryToHistory("file:///android_asset/" + screen + "/page2.html");
            // Reporting the lost renderer as handled keeps the app running; back then finishes the
            // screen even though two history entries remain.
            assertTrue(screen, client(activity).onRenderProcessGone(webView(activity), null));
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(up);
            assertTrue(screen, activity.isFinishing());
        }
    }

    @Test
    public void failedLoadOffersRetryAndRefreshReloads() throws Exception {
        Activity activity = open(WEBSITE, null);
        WebView view = webView(activity);
        String url = app.getString(R.string.Website_1577458462_7a514d687f_webview_content);
        // The refresh item is read straight from the activity's field, which options-menu creation
        // during setup has to fill.
        android.view.MenuItem refresh = ((Website_1577458462_7a514d687f) activity).refreshItem;

        // Loading shows the spinner in the refresh item; the end of the load hides it.
        client(activity).onPageStarted(view, url, null);
        // The spinner is shown by expanding the item's action view.
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        // A failed load replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        client(activity).onPageFinished(view, "about:blank");
        // Finishing the blank page collapses the spinner again.
        assertFalse(refresh.isActionViewExpanded());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries, and the reload may be posted, so the looper is idled before
        // the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // After another failure, Refresh loads the page again, not the blank one.
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // True means the screen handled the refresh item, which must reload the failed URL rather
        // than the blank page loaded last.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }
}
