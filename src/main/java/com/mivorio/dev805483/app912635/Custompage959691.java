/*
 * Shows a web page inside a WebView with a toolbar refresh item, and decides for each link whether
 * the WebView loads it or another app opens it. onCreate configures the WebView, attaches
 * WebViewClientImpl and WebChromeClientImpl, and loads an asset page named by an intent extra, the
 * saved state, or a URL from a string resource. The client tracks currentUrl, lastUrl and
 * pageLoading: it expands or collapses the refresh item while loading, and turns main-page load
 * errors into a blank page and a retry dialog. Location prompts from pages are held in
 * pendingGeoCallback and pendingGeoOrigin until a dialog or onRequestPermissionsResult answers
 * them. onResume and onPause forward to the WebView by reflection and start or stop cookie
 * syncing.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Custompage959691 extends MivorioActivity {

   /**
    * Assigned in onCreateOptionsMenu and null before the menu exists, so every use checks for
    * null; its expanded action view serves as the loading indicator.
    */
   MenuItem refreshItem;

    

    /**
     * Last address whose load started, excluding about:blank. Refresh and Retry reload it, and
     * handleLoadError uses it to tell a main-page failure from a failed subresource.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * Called from onPageStarted, and from onCreateOptionsMenu when the menu is built while a page
     * is already loading.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }



    final class WebViewClientImpl extends WebViewClient {

        /**
         * Last address handled by handleUrlOverride. When the WebView navigates to about:blank,
         * this value is dispatched again or reloaded.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Cleared before collapsing, so a menu created later does not expand the indicator
            // again.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // The error path loads about:blank; clearing all history here makes canGoBack false,
            // so the back key leaves the activity instead of stepping through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
         }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the failed page, so Retry and Refresh can
            // reload it after the error path blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
         }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads funnel into handleLoadError with the failing address.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
            int errorCode = error.getErrorCode();
            // For a failing image or script this differs from currentUrl, so handleLoadError
            // ignores it.
            String data = request.getUrl().toString();
            handleLoadError(view, data);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // Newer overload; the Uri goes straight to the shared routing logic.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty address is consumed (true), so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, false when
         * the WebView should load it. App URIs are checked first, then fixed schemes, then the
         * openExternally branch.
         */
        private boolean handleUrlOverride(final WebView view, Uri _uri) {
            String uriScheme = _uri.getScheme();
            String uriText = _uri.toString();
            Uri uri = _uri;
            String converted;

            if (UriChecks.isAppUri(_uri)) {
                if (ExternalLinks.tryOpenUri(Custompage959691.this, _uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = _uri.toString();
                return true;
            } else if ("tel".equals(uriScheme)) {
                // The tel URI is normalized before conversion; ACTION_DIAL only opens the dialer
                // with the number and does not place a call.
                _uri = UriConverter.convert(UriChecks.normalize(uri), 5432);
                startActionIntent(Intent.ACTION_DIAL, _uri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                _uri = UriConverter.convert(uri, 5432);
                launchIntentForUri(_uri, uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                _uri = UriConverter.convert(uri, 5418);
                startActionIntent(Intent.ACTION_VIEW, _uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                _uri = UriConverter.convert(uri, 5418);
                startActionIntent(Intent.ACTION_VIEW, _uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                _uri = UriConverter.convert(uri, 5432);
                startActionIntent(Intent.ACTION_VIEW, _uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                _uri = UriConverter.convert(uri, 5383);
                startActionIntent(Intent.ACTION_VIEW, _uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that UriChecks says belong in the WebView load there; everything else is
            // converted and handed to ExternalLinks.openUrl.
            if (openExternally) {

                converted = null;
                Uri convertedUri = null;

                // A failed check or conversion breaks out of this block and skips the open step,
                // landing in the failure reporting below.
                openAttempt:
                {
                    try {

                        if (UriChecks.shouldLoadInWebView(_uri)) {
                            lastUrl = uriText;
                            return false;
                        }

                        // Conversion comes after the WebView check, so addresses that stay in the
                        // WebView are never converted.
                        convertedUri = UriConverter.convertForExternal(_uri);
                        converted = convertedUri.toString();
                    } catch (Exception e) {
                        break openAttempt;
                    }

                    try {
                        try {
                            ExternalLinks.openUrl(view.getContext(), converted);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = converted;
                        return true;
                    } catch (Exception e) {
                    }
                }

                // Converting or opening failed: report the address that could not be opened
                if (UriChecks.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriText;
                    return true;
                } else if (convertedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = converted;
                    return true;
                } else {
                    // Conversion itself failed, so the original address is reported.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriText;
                    return true;
                }
            } else {

                // This asset directory loads in the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(uriText)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriText)) {
                    boolean returnValue = false;
                    _uri = Uri.parse(lastUrl);
                    if (_uri != null) {
                        String scheme = _uri.getScheme();

                        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            returnValue = true;
                        }
                    }

                    if (returnValue) {
                        handleUrlOverride(view, _uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Ordinary links load in the WebView and become lastUrl.
                lastUrl = uriText;
                return false;
            }
        }

        /**
         * Builds the intent through ExternalLinks.createIntent. Any exception shows a generic
         * toast and returns false; the caller ignores the result.
         */
        private boolean launchIntentForUri(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalLinks.createIntent(uri, uriScheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * lastUrl is updated before the launch, so it changes even when no activity handles the
         * intent. A messageResourceId of 0 suppresses the toast.
         */
        private boolean startActionIntent(String action, Uri uri, int messageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (messageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is destroyed and the field cleared, so later uses in onKeyDown, refresh,
            // onSaveInstanceState and invokeWebViewMethod skip it through their null checks.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true tells the framework the app handled the lost renderer, so the app
            // process is not killed.
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // Blanking hides the browser's own error page. onPageStarted leaves currentUrl
            // unchanged for about:blank, and onPageFinished clears history.
            view.loadUrl("about:blank");

            // The loop runs once, and break skips the dialog when the activity is paused or
            // finishing, so no dialog is attached to a window that is not in front.
            do {
                if (!resumed || isFinishing()) {
                    break;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage959691.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Retry reloads the page that failed, not the blank page now showing.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                return;
                            }
                        });

                builder.create().show();
            } while (false);
        }
    }

    final class WebChromeClientImpl extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false, and in that state every origin is denied at once.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage959691.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage959691.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // With both permissions already granted the origin is allowed; the last
                    // argument false means the decision is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are parked until the dialog or
                    // onRequestPermissionsResult answers. A second prompt before then overwrites
                    // the first.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system asks for an explanation, a dialog explains first. OK
                    // requests the permissions with request code 1, which
                    // onRequestPermissionsResult matches. Cancel, or dismissing the dialog, denies
                    // the origin at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage959691.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage959691.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage959691.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage959691.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage959691.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results that are not for the pending location request go to the superclass unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // The result is granted only if the array is non-empty and every entry is granted. For
        // example, [GRANTED, DENIED] yields false, and an empty array from an interrupted request
        // also counts as a denial.
        if (grantResults.length > 0) {
            granted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

        // Clearing the pending pair routes any later stray result to the superclass instead of
        // answering a stale callback.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();

    /**
     * Both entries are requested together, so grantResults normally holds two values.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    private boolean geolocationEnabled = false;

    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first, and falls back to the default behavior when
        // there is no history or the WebView was destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is loaded instead of calling reload(), because after the error path
                // the WebView shows about:blank and reload() would only reload that. reload() is
                // used only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may have run while refreshItem was still null, so a load already in
        // progress is shown as soon as the menu exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage959691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    WebView webView;
    int pendingState = -1;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int lastIndex = -1;

    /**
     * Field starts true and is not reassigned, so links not meant for the WebView go to other apps
     * and sms links take the general external path.
     */
    private boolean openExternally = true;

    /**
     * A single switch drives built-in zoom, zoom support, overview mode and wide viewport
     * together; on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Custompage959691_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        android.webkit.CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookies for a given WebView exist only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download opens an app able to view the URL with its MIME type; if none exists, the URL
        // goes to ExternalLinks.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev805483.app912635.NAVIGATION_PAGE");
        }
        if (pageToLoad != null && !pageToLoad.equals("")) {
            String url = "file:///android_asset/Custompage959691" + pageToLoad;

            webView.loadUrl(url);
        } else {
            // Saved state is used only when no page extra is present, so an explicit page always
            // wins over restoring.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage959691_webview_content));
            }
        }

            // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
            
    }

    @Override
    protected boolean isParentReachable() {
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Writes WebView history into the bundle that onCreate passes to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView's own work through reflection; the call does nothing when webView is
        // null or the method is absent.
        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
        // Set after resuming, so handleLoadError may show its dialog again.
        resumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
            
    }

    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that load errors arriving while paused blank the page without opening a
        // dialog.
        resumed = false;
    }

    /**
     * Shared by WebViewClientImpl and onCreateOptionsMenu so the indicator matches the load state
     * however the two callbacks are ordered.
     */
    private boolean pageLoading = false;
    @Override
    protected void setContentView() {
        // The webview_main layout must contain the webView1 and contentAdLayout ids that onCreate
        // looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. Missing-method, access
     * and invocation failures are swallowed, so the call simply has no effect.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
