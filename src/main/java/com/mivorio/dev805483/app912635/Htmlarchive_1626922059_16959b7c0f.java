/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and decides, link by link,
 * whether a URL loads in place or is handed to another app. onCreate configures the WebView and
 * its two clients, then loads a page named by an intent extra, restored state or a default
 * resource. ArchiveViewClient sends navigations through handleUrl, records the page being loaded
 * in currentUrl, and offers a retry dialog when that page fails. ArchiveChromeClient answers
 * geolocation prompts, parking the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult or a dialog button answers it. The refresh menu item doubles as
 * a loading indicator, driven by pageLoading and the page start and finish callbacks.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity that hosts one WebView; the layout comes from setContentView() and the toolbar is
 * forced on.
 */
public class Htmlarchive_1626922059_16959b7c0f extends MivorioActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * access only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    // Activity properties
    int themeId = -1;
    /**
     * Set in onCreate and set to null by onRenderProcessGone, which is why later users check it
     * for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the loading indicator methods check it first.
     */
    MenuItem refreshMenuItem;
    /**
     * Last URL passed to onPageStarted, excluding about:blank; refresh and the retry dialog reload
     * it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only built while it is true.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * When true, non-local http-style links go to an external browser, and sms links skip the SMS
     * branch and take that external path.
     */
    private boolean openExternally = false;
    /**
     * Lets onCreateOptionsMenu show the loading state if a page started before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView geolocation setting is left off and every geolocation prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held between the permission request and its answer; cleared only in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Routes each navigation through handleUrl and keeps page-level state for the refresh item and
     * the retry dialog.
     */
    private final class ArchiveViewClient extends WebViewClient {
        /**
         * URL most recently handled by the routing logic; an about:blank navigation replays it.
         */
        String lastOverrideUrl = "";

        /**
         * Older string overload: a null or empty URL is consumed by returning true, so the WebView
         * loads nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastOverrideUrl = url;
                return true;
            }
        }

        /**
         * Request-based overload; it passes the request URL straight to handleUrl without the
         * empty check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI, then starts an activity for it; any exception ends in false, with a
         * toast unless appNotFoundMessage is 0.
         */
        private boolean launchIntent(String intentAction, Uri uri, int appNotFoundMessage) {
            lastOverrideUrl = uri.toString();
            try {
                Intent callIntent = new Intent(intentAction, uri);
                startActivity(callIntent);
                return true;
            } catch (Exception e) {
                if (appNotFoundMessage != 0) Toast.makeText(getApplicationContext(), appNotFoundMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern for SMS, but the intent comes from ExternalLinks.buildSmsIntent and the
         * failure toast is always shown.
         */
        private boolean launchSmsIntent(Uri uri, String scheme) {
            lastOverrideUrl = uri.toString();
            try {
                Intent smsIntent = ExternalLinks.buildSmsIntent(uri, scheme);
                startActivity(smsIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Special handling of Uri
        private boolean handleUrl(WebView view, Uri uri) {
            // Returns true when the WebView must not load the URI itself and false to let it load.
            // Checks run in order: mivorio URIs, fixed external schemes, the openExternally path,
            // then the asset, blank and default cases. The first match wins.
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // Check for special built-in schemes
            if (UriChecks.isMivorioUri(uri)) {
                // A failed open only shows a toast; the URI is still consumed and recorded.
                if (!ExternalLinks.openMivorioUri(Htmlarchive_1626922059_16959b7c0f.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastOverrideUrl = uri.toString();
                return true;
            }

            // Phone
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                // call; callers return true whether or not launchIntent succeeds.
                launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached when openExternally is false; otherwise sms and smsto links fall
                // through to the external-browser branch.
                uri = UriConverter.convert(uri, 5432);
                launchSmsIntent(uri, scheme);
                return true;
            }

            // Email
            if ("mailto".equals(scheme)) {
                // Each external scheme goes through UriConverter.convert with its own numeric
                // argument before launch, and the result of launchIntent is ignored.
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Maps
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Market
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Local URIs stay in the WebView; anything else is passed through UriConverter.fixUri
            // and opened in a browser app.
            if (openExternally) {
                Uri fixedUri = null;
                try {
                    // Checked first so bundled asset pages keep loading inside the WebView when
                    // openExternally is on.
                    if (UriChecks.isLocal(uri)) {
                        lastOverrideUrl = uriStr;
                        return false;
                    }

                    // Try converted URL in external browser
                    fixedUri = UriConverter.fixUri(uri);
                    uriStr = fixedUri.toString();
                    try {
                        ExternalLinks.openInBrowser(view.getContext(), uriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastOverrideUrl = uriStr;
                    return true;
                } catch (Exception e) {
                    // Every failure is consumed with true; the toast shows the local display form,
                    // the fixed URI, or the original URI, depending on how far the attempt got.
                    if (UriChecks.isLocal(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fixedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastOverrideUrl = uriStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }

                    lastOverrideUrl = uriStr;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriStr)) {
                // This exact asset URL loads in place and, unlike the default case, does not
                // replace lastOverrideUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                // Try loading last url
                final Uri lastUri = Uri.parse(lastOverrideUrl);
                // An about:blank navigation replays the last handled URL. If its scheme is
                // external it is routed again through handleUrl; otherwise it is loaded in the
                // WebView. For example, after a tel link, lastOverrideUrl holds the converted tel
                // URI, so a following about:blank reopens the dialer.
                boolean handled = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        handled = true;
                    }
                }
                if (handled) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastOverrideUrl);
                }
                return true;
            } else {
                // Ordinary URLs load in the WebView and become the new replay target.
                lastOverrideUrl = uriStr;
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * about:blank is kept out of currentUrl because showRetryDialog loads it; otherwise Retry
         * and refresh would reload the blank page instead of the failed one.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;

            // Marks loading on the refresh item; onPageFinished collapses it again.
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapsing the action view ends the loading indicator that onPageStarted expanded.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Sync cookies
            CookieSyncManager.getInstance().sync();
            // After the retry dialog blanks the page, clearing history makes canGoBack false, so
            // Back in onKeyDown leaves the activity rather than stepping into the failed page.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Reacts only when the failing URL is the page in currentUrl, so errors for other
         * resources on a page show no dialog.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Clear current page
                view.loadUrl("about:blank");

                // Ask about retrying the url
                if (resumed && !isFinishing()) {
                    // Built only while the activity is resumed and not finishing. Retry reloads
                    // currentUrl, which still holds the failed URL because onPageStarted skipped
                    // about:blank.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1626922059_16959b7c0f.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Older error callback; it uses the same dialog path.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        /**
         * Request-based error callback; it passes the request URL, so the currentUrl match still
         * filters out resource errors.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * After destroy, webView is null, and every later use in this activity checks for that;
         * returning true reports the crash as handled so the process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer crashed: recover gracefully by destroying the WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // The app continues to run
        }
    }

    /**
     * Grows web database quotas and runs the runtime-permission flow for geolocation prompts.
     */
    private class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, for example 2,000,000 bytes when 1,000,000 is estimated.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Answers at once when both permissions are already held; otherwise parks the callback
            // and asks, with a rationale dialog first if the system says one should be shown.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Htmlarchive_1626922059_16959b7c0f.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Htmlarchive_1626922059_16959b7c0f.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // The third argument false means the WebView does not retain the grant, so
                    // each later prompt comes back here.
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1626922059_16959b7c0f.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1626922059_16959b7c0f.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain why location is needed before asking again
                        String requestMessage = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK moves on to the system permission request; Cancel denies the
                                // parked origin.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Htmlarchive_1626922059_16959b7c0f.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or an outside tap also denies the parked
                        // origin.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1626922059_16959b7c0f.this).setMessage(requestMessage)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Request permission
                        ActivityCompat.requestPermissions(Htmlarchive_1626922059_16959b7c0f.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                    }
                }
            } else {
                // Geolocation is disabled: deny
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing or failing
     * method is ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1626922059_16959b7c0f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // Force toolbar mode
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The WebView lookup below depends on the layout being in place once the superclass
        // onCreate has run.
        super.onCreate(savedInstanceState);

        // Cache the theme id
        if (themeId == -1) {
            // Read only on the first onCreate of this instance, because any other value skips the
            // lookup.
            themeId = AppUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Htmlarchive_1626922059_16959b7c0f_activity_title);

        // Create the cookie manager
        CookieSyncManager.createInstance(this);

        // Get the webView
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        // The setting is turned on only when the flag is set; prompts are still routed to
        // ArchiveChromeClient either way.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Database
        webView.getSettings().setDatabaseEnabled(true);
        // App-private path built from the package name, for example "/data/data/a.b/databases/"
        // for package a.b.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
        // app accepts it, the URL goes to a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ExternalLinks.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev805483.app912635.NAVIGATION_PAGE");
        }
        if (navPage == null || navPage.equals("")) {
            if (savedInstanceState != null) {
                // With no extra, saved WebView state is restored, and only a fresh start loads the
                // default content URL from resources.
                webView.restoreState(savedInstanceState);
            } else {
                // Load defined web-content
                webView.loadUrl(getString(R.string.Htmlarchive_1626922059_16959b7c0f_webview_content));
            }
        } else {
            String _uri = "file:///android_asset/Htmlarchive_1626922059_16959b7c0f" + navPage;
            webView.loadUrl(_uri);
        }

        // Show content ad
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has already started loading, so the pageLoading
        // check brings the indicator up to date.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the content ad again in the same layout slot once the delayed ad load fires.
        super.onDelayedAdLoad();
        // Show content ad
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and reaches the activity only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Loading currentUrl rather than calling reload means a page blanked by the retry
                // dialog comes back; reload is used only before any page has started.
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection; cookie syncing stops until
        // onResume, and resumed turns false so no retry dialog is built.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                // Only acts when a geolocation callback is parked. Access needs a non-empty result
                // array with every entry granted: [GRANTED, DENIED] or an empty array gives false.
                // The parked pair is then cleared so a later result cannot answer it twice.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If permission is granted
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                granted = true;
                            } else {
                                // Any denied result refuses location access.
                                granted = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }
        // Other request codes, and location results with nothing parked, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: WebView.onResume by reflection, cookie sync restarted, and resumed set
        // for the retry dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // WebView history goes into outState, and onCreate restores it when no navigation
            // extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 WebView and the contentAdLayout LinearLayout that
        // onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
