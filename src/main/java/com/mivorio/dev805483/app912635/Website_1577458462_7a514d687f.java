/*
 * Shows web content in a WebView screen and decides, for each navigation, whether the WebView
 * loads the URL itself or hands it to another app through an intent. onCreate sets up the WebView
 * and picks the first page from an intent extra, saved state or a string resource.
 * WebsiteViewClient tracks lastUrl and currentUrl so that about:blank navigations, the refresh
 * item and the error dialog's Retry button can return to the right target. WebsiteChromeClient
 * answers geolocation prompts and parks the pending callback in fields until
 * onRequestPermissionsResult or a dialog button answers it. Lifecycle methods pause and resume the
 * WebView and cookie sync and keep the resumed flag that gates dialogs.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.lang.reflect.Method;

public class Website_1577458462_7a514d687f extends MivorioActivity {
    /**
     * Set true in onResume and false in onPause; showConnectionErrorDialog only builds its dialog
     * while this is true.
     */
    private boolean resumed;
    /**
     * URL of the last page load that started, excluding about:blank; refresh and Retry reload it,
     * and showConnectionErrorDialog reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils only while it still holds -1.
     */
    int configId = -1;
    private int pendingRequestCode = -1;
    /**
     * Chooses the final branch of handleUrlScheme: when false, sms/smsto links go out through
     * openExternalApp and other URLs load in the WebView; when true, non-web URIs are converted
     * and opened outside.
     */
    private boolean customSchemeHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can still expand the
     * refresh item.
     */
    private boolean pageLoading = false;
    /**
     * False here, so the WebView geolocation setting stays off and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Pending geolocation answer, held while a runtime permission request or the rationale dialog
     * is open; onRequestPermissionsResult invokes it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access failure or an exception thrown inside the method is swallowed, so the lifecycle call
     * that uses it goes on.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        } catch (InvocationTargetException e) {
            return;
        }
    }
    
    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. refreshItem stays null until onCreateOptionsMenu runs, hence the check.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1577458462_7a514d687f_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by every instance and created once in the static initializer below; isParentReachable
     * delegates to it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker;
    
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
    }
    
    static {
        reachabilityChecker = new MivorioActivity.ParentChecker();
    }

    @Override    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        if (configId == -1) {
            configId = AppUtils.resolveConfigId(this);
        }
        
        setToolbarTitle(R.string.Website_1577458462_7a514d687f_activity_title);
        
        // CookieSyncManager.getInstance throws unless createInstance ran first, and
        // onPageFinished, onPause and onResume all call getInstance.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebsiteChromeClient());
        
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new WebsiteViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookie acceptance exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available when zoomEnabled is
        // true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are not fetched by the WebView: the URL and MIME type go to whichever app
        // handles ACTION_VIEW, and ExternalLinks.openUrl is the fallback when no app matches.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(
                    String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            } });
        
        String startPage = "";
        
        Intent activityIntent = getIntent();
        // getStringExtra returns null when the extra is absent, which the next check also covers.
        if(activityIntent != null) {
            startPage = activityIntent.getStringExtra("com.mivorio.dev805483.app912635.NAVIGATION_PAGE");
        }

        if(startPage != null && !startPage.equals("")){
            String url = "file:///android_asset/Website_1577458462_7a514d687f" + startPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);	
        } else {
            webView.loadUrl(getString(R.string.Website_1577458462_7a514d687f_webview_content));
        }

        // content ad
        LinearLayout contentAdLayout = (LinearLayout)Website_1577458462_7a514d687f.this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same layout again later.
        AdManager.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
    }
    
    /**
     * Routes every navigation through handleUrlScheme and drives the refresh item, cookie sync and
     * error dialog from page events; lastUrl starts empty and records the last target seen.
     */
    final class WebsiteViewClient extends WebViewClient {
        String lastUrl = "";
        
        /**
         * Failures of any URL other than currentUrl, such as sub-resources, are ignored. For the
         * main page the WebView is blanked, and the dialog is shown only while the activity is
         * resumed and not finishing. Retry works because onPageStarted does not let about:blank
         * overwrite currentUrl.
         */
        private void showConnectionErrorDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1577458462_7a514d687f.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        /**
         * lastUrl is recorded before the attempt so an about:blank replay can find it; any
         * exception from building or starting the intent becomes a toast and a false result.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = ExternalLinks.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when this method has handled the URI and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app links, tel, sms/smsto (only
         * without custom handling), mailto, geo, market, vnd.youtube, then the custom or default
         * branch.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are tried first; a failure only shows a toast naming the URI, and the
            // WebView is blocked either way.
            if (UriChecks.isAppLink(uri)) {
                boolean result = ExternalLinks.openAppLink(Website_1577458462_7a514d687f.this, uri);
                if (!result) {
                    String uriDescription = UriChecks.describe(uri);
                    String message = getString(R.string.failed_to_open_url, uriDescription);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in and does not place the call.
                startActivityForUri("android.intent.action.DIAL", UriConverter.encode(UriChecks.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!customSchemeHandling) {
                 if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    openExternalApp(UriConverter.encode(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", UriConverter.encode(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", UriConverter.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", UriConverter.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", UriConverter.encode(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            
            // Web URIs still load in the WebView and are recorded; anything else is converted to a
            // view URI and opened outside, and the WebView is blocked.
            if (customSchemeHandling) {
                // Links the WebView does not load itself are handed to another app
                Uri viewUri = null;
                String viewUriString = null;
                
                try {
                    boolean canHandle = UriChecks.isWebUri(uri);
                    if (canHandle) {
                        lastUrl = uriString;
                        return false;
                    }
                    
                    viewUri = UriConverter.toViewUri(uri);
                    viewUriString = viewUri.toString();
                    try {
                        ExternalLinks.openUrl(view.getContext(), viewUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = viewUriString;
                    return true;
                } catch (Exception e) {
                    String uriDescription;
                    
                    if (UriChecks.isWebUri(uri)) {
                        uriDescription = UriChecks.describe(uri);
                        String message = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(uriDescription));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    } else if (viewUri != null) {
                        uriDescription = UriChecks.describe(viewUri);
                        String message = getString(R.string.failed_to_open_url, uriDescription);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = viewUriString;
                        return true;
                    } else {
                        uriDescription = UriChecks.describe(uri);
                        String message = getString(R.string.failed_to_open_url, uriDescription);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                }
            } else {
                // This asset URL always loads in the WebView and is not recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }
                
                // about:blank replays the previous target instead of loading a blank page. If
                // lastUrl is "tel:123", its scheme is tel, so the handler runs again and opens the
                // dialer; a web URL is loaded in the WebView. While lastUrl is still the initial
                // empty string the scheme is null, so the else branch loads that empty string.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri previousUri = Uri.parse(lastUrl);
                    boolean customScheme = false;
                    
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        customScheme =
                            ("mivorio".equals(previousScheme)
                                || "tel".equals(previousScheme)
                                || "mailto".equals(previousScheme)
                                || "geo".equals(previousScheme)
                                || "market".equals(previousScheme)
                                || "vnd.youtube".equals(previousScheme)
                                || "sms".equals(previousScheme)
                                || "smsto".equals(previousScheme)
                                );
                    }

                    if (customScheme) {
                        handleUrlScheme(view, previousUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Every other URL is recorded and loaded by the WebView.
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * Records the converted URI as lastUrl before starting the activity. An errorMessageId of
         * 0 suppresses the toast; the callers return true whatever this returns.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
                lastUrl = uri.toString();
                try {
                    Intent intent = new Intent(action, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (errorMessageId != 0) {
                        Context context = getApplicationContext();
                        Toast.makeText(context, errorMessageId, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state begun in onPageStarted and writes cookies to storage after
            // each page.
            pageLoading = false;
            
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            CookieSyncManager.getInstance().sync();
            
            // After a blanked page the history is cleared, so onKeyDown finds nothing to go back
            // to and the back key falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the page that failed, so Retry and refresh
            // return to it.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            
            pageLoading = true;
            
            updateRefreshItem();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            boolean result;
            
            // A null or empty URL is recorded and blocked without parsing.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            
            Uri uri = Uri.parse(urlString);
            result = handleUrlScheme(view, uri);
            return result;
        }
        
        /**
         * Newer WebViews call this overload and older ones the string one; both end in
         * handleUrlScheme with the same result.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result;

            Uri uri = request.getUrl();
            result = handleUrlScheme(view, uri);
            return result;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both error overloads feed the failing URL to showConnectionErrorDialog, which ignores
         * any URL other than currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the WebView the app has handled the lost renderer, so the process
         * is not killed. The destroyed WebView is dropped, and the null checks in
         * invokeWebViewMethod, onKeyDown, onOptionsItemSelected and onSaveInstanceState then skip
         * it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release resources and return true to indicate that the crash was handled
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    final class WebsiteChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page asked for: an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when geolocation is off or both location permissions are held; otherwise
         * it stores the callback and origin and asks for the permissions, directly or after a
         * rationale dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            
            boolean hasPermissions = false;
            
            // Both fine and coarse location must be granted to answer at once.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1577458462_7a514d687f.this, Manifest.permission.ACCESS_FINE_LOCATION) 
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Website_1577458462_7a514d687f.this, Manifest.permission.ACCESS_COARSE_LOCATION) 
                    == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true;
            }
            
            if (hasPermissions) {
                // The last argument false means the WebView does not retain the decision, so the
                // origin is asked again next time.
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                
                // When neither permission needs a rationale, the system request goes out directly;
                // otherwise the dialog explains first and its OK button makes the same request
                // with code 1.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1577458462_7a514d687f.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1577458462_7a514d687f.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        ) {
                    ActivityCompat.requestPermissions(Website_1577458462_7a514d687f.this, locationPermissions, 1);
                } else {
                    String text = getString(R.string.location_permission_request);
                    
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Website_1577458462_7a514d687f.this, locationPermissions, 1);
                                    break;
                                }
                                
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Cancel and dismissing the dialog both deny the stored origin
                                    // through the stored callback.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };
                   
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                   
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1577458462_7a514d687f.this);
                    builder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
                    builder.create().show();
                }
            }
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page events can expand or collapse it; if a load began before the menu existed,
        // the loading state is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (pageLoading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and reaches the activity only when there is
		// no earlier page.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
		    webView.goBack();
		    return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    if (id == R.id.refresh) {
	        if (webView != null) {
	            // Reloads currentUrl rather than calling reload, so after a blanked error page
	            // refresh returns to the failed page; reload is used only when no page has started
	            // yet.
	            if(currentUrl != null){
	                webView.loadUrl(currentUrl);
	            }
	            else{
	                webView.reload();
	            }
	        }
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie sync, and clears resumed so no error dialog is shown while
        // the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean hasPermissions = false;

            if (grantResults.length > 0) {
                hasPermissions = true;

                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        hasPermissions = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, hasPermissions, false);
            geoCallback = null;
            geoOrigin = null;

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
	public void onResume() {
		super.onResume();
        // Mirrors onPause: resumes the WebView and cookie sync, and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Fills the bundle that onCreate restores from when no start page extra is given.
	    if (webView != null) {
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
        // Supplies the layout holding webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
    
}
