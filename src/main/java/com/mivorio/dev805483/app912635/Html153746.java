/*
 * Shows bundled HTML pages in a WebView under a toolbar and ad area, and sends links with special
 * schemes or external targets to other apps. onCreate configures the WebView and picks the first
 * page. AppWebViewClient then decides per link whether the WebView loads it, tracks the current
 * URL, and turns main-page load failures into a blank page with a retry dialog. AppWebChromeClient
 * answers geolocation prompts, possibly through a runtime permission request that
 * onRequestPermissionsResult completes using the stored callback and origin. Lifecycle methods
 * pause and resume the WebView and cookie syncing, and back and refresh act on the WebView's own
 * history.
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
import java.lang.reflect.Method;

public class Html153746 extends MivorioActivity {

	/**
	 * Set in onCreate and set to null in onRenderProcessGone, so later callers check it for null
	 * before use.
	 */
	WebView webView;

    // Preferences Begin
    int windowColor = -1;
    // Preferences End

    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * Captured in onCreateOptionsMenu; page-start and page-finish callbacks expand and collapse
     * it, so it stays null until the menu exists.
     */
    MenuItem refreshMenuItem;
    
    private static ParentChecker mivorioHelper = new ParentChecker();
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches to finish
     * a pending geolocation prompt.
     */
    private static String[] locationPermissions =
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Calls a public no-argument WebView method by name through reflection, so it does nothing if
	 * the method is absent or fails, and does nothing after the WebView was destroyed.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null)
			return;

		try {
			// getMethod finds only public methods; a missing name throws NoSuchMethodException,
			// which is swallowed below.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

    /**
     * Called when a page starts loading; it does nothing if the options menu has not been created
     * yet, which onCreateOptionsMenu makes up for by checking loading.
     */
    protected final void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private int pendingCode = -1;
	private boolean openExternally = false;
    private boolean loading = false;
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Hold a geolocation prompt while a permission request is in progress; set together and
     * cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html153746_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public void onBackPressed() {
	    super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the color as not yet set, so the default window color is read only when nothing
        // else has assigned one.
        if (windowColor == -1)
            windowColor = AppUtils.getWindowColor(this);

		setToolbarTitle(R.string.Html153746_activity_title);

	    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
	    // onPageFinished.
	    CookieSyncManager.createInstance(this);
	    
		// Set up webview
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // HTML5 need
		webView.getSettings().setDatabaseEnabled(true);
		// Gives the WebView's HTML5 database storage a folder under the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
		// Set cookies
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptFileSchemeCookies(true);

		// Set mixed content mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode and third-party cookies exist only from Lollipop on, so older
			// devices keep their defaults.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Set support for installed plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Set up UI for zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Deal with file downloads by passing them to external apps
		webView.setDownloadListener(new DownloadListener() {
			// Hands the download URL and MIME type to any app that can view them; if none can, the
			// URL goes to a browser instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					Html153746.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
        String urlToLoad = "";
        Intent in = getIntent();
        if (in != null) {
            urlToLoad = in.getStringExtra("com.mivorio.dev805483.app912635.NAVIGATION_PAGE");
        }
        // Priority is intent extra, then saved WebView state, then the default page resource. The
        // intent is kept across recreation, so when an extra was given it reloads that page
        // instead of restoring history.
        if (urlToLoad != null && !urlToLoad.equals("")) {
            urlToLoad = "file:///android_asset/Html153746" + urlToLoad;
            webView.loadUrl(urlToLoad);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored in the bundle.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html153746_webview_content));
        }

	    // onDelayedAdLoad repeats this call on the same layout.
	    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
	    AdManager.loadAd(this, adLayout, AdPlacement.Position.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {		

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page began loading before the menu existed, the refresh item is expanded now to
        // match.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading)
            updateRefreshMenuItem();

		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();

	    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
	    AdManager.loadAd(this, adLayout, AdPlacement.Position.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; only when there is no history left does
        // the key reach the activity and close it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode,  event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // currentUrl holds the last non-blank page that started loading, so after an error
            // page (about:blank) refresh goes back to the failed URL rather than reloading the
            // blank page.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

	    invokeWebViewMethod("onPause");

        // Stops cookie syncing while the activity is in the background; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a stored prompt belongs to geolocation; anything else goes to
        // the superclass.
        if ( requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null ) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            return;
        }

        // If request is cancelled, the result arrays are empty.
        boolean allow = false;
        // Access is allowed only if at least one result came back and every entry was granted. For
        // example [GRANTED, DENIED] gives false, and an empty array from a cancelled request also
        // gives false.
        if ( grantResults.length > 0 ) {
            allow = true;
            for (int i : grantResults) {
                if (i !=  PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        // The third argument false means the page's choice is not remembered, so a later prompt
        // asks again.
        this.pendingGeoCallback.invoke( this.pendingGeoOrigin, allow, false );
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

	    // Resumes WebView timers and rendering paused in onPause, then restarts cookie syncing.
	    invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Stores the WebView's navigation history so onCreate can restore it when no page was given by
     * the intent.
     */
    public void onSaveInstanceState(Bundle saveState) {
        if (webView != null) {
            webView.saveState(saveState);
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

    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url_, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example an estimate of 5 MB raises the
            // quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Without both location permissions the prompt is stored, and a runtime request or
                // rationale dialog decides it later.
                if ( android.support.v4.content.ContextCompat.checkSelfPermission(Html153746.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission( Html153746.this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog is shown first only when Android says the user already
                    // declined before; OK then sends the request and Cancel or dismissing denies
                    // the page.
                    if ( ActivityCompat.shouldShowRequestPermissionRationale( Html153746.this, Manifest.permission.ACCESS_FINE_LOCATION )
                            || ActivityCompat.shouldShowRequestPermissionRationale( Html153746.this, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
                        String rationale = getString( R.string.location_permission_request );
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int button ) {
                                switch ( button ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses request code 1 so onRequestPermissionsResult sends
                                        // the result to the stored callback.
                                        ActivityCompat.requestPermissions( Html153746.this, locationPermissions, 1 );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the page directly; the stored callback and origin
                                        // are only cleared in onRequestPermissionsResult.
                                        pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
                            }
                        };
                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder( Html153746.this ).setMessage( rationale )
                                .setPositiveButton( android.R.string.ok, dialogClickListener )
                                .setNegativeButton( android.R.string.cancel, dialogClickListener )
                                .setOnCancelListener( cancelListener ).create();
                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions( Html153746.this, locationPermissions, 1 );
                    }
                    return;
                }

                // Both permissions are already held, so the page gets access at once.
                callback.invoke(origin, true, false);
            } else {
                // When geolocation is off for this screen, every page request is refused.
                callback.invoke(origin, false, false);
            }
        }
    }
	
    final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL handled or loaded; the about:blank branch of handleUrlOverride uses it to go
         * back to the previous page or resend an external link.
         */
        String lastUrl = "";

        /**
         * Records the URI first, so lastUrl is updated even if no app can open it; any launch
         * failure is shown as a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = ExternalLinks.createIntent(uri, scheme);
                Html153746.this.startActivity( i );
                return true;
            } catch (Exception e) {
                Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchIntentForUri, but builds a plain Intent from action and URI; an
         * errorMessageId of 0 fails silently.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Html153746.this.startActivity( new Intent(action, uri) );
                return true;
            } catch (Exception e) {
                // 0 means no toast should be shown.
                if (errorMessageId != 0) {
                    Toast.makeText( getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlToLoad = uri.toString();

            // Returns true when the app takes over the link and false when the WebView should load
            // it. Checks run in order, so an app link is handled before any scheme test.
            if (UriChecks.isAppLink(uri)) {
                if (!ExternalLinks.openUri(Html153746.this, uri)) {
                    Toast.makeText( getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial numbers open in the dialer, not by placing a call, and are never loaded in
                // the WebView.
                startActivityForUri(Intent.ACTION_DIAL, UriConverter.rewrite( UriChecks.getTelUri(uri), 5432 ), R.string.dialer_not_available);
                return true;
            } else if (!Html153746.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms links are launched here only when openExternally is off; otherwise they fall
                // through to the external-browser branch below.
                launchIntentForUri(UriConverter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html153746.this.openExternally) {
                // Stays null if isLocal or toExternalUri throws, which selects the fallback toast
                // below.
                Uri convertedUri = null;
                try {
                    // Local URIs still load in the WebView even when links are set to open
                    // externally.
                    if (UriChecks.isLocal(uri)) {
                        lastUrl = urlToLoad;
                        return false;
                    }

                    // The converted URI is what the browser receives and what lastUrl records.
                    convertedUri = UriConverter.toExternalUri(uri);
                    urlToLoad = convertedUri.toString();

                    try {
                        ExternalLinks.openInBrowser(view.getContext(), urlToLoad);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlToLoad;
                    return true;
                } catch (Exception e) {
                    // No action required
                }

                // Reached only when an exception escaped the try block; every fallback returns
                // true, so the WebView never loads the link.
                if (UriChecks.isLocal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlToLoad;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlToLoad;
                return true;
            } else if (urlToLoad.equals("file:///android_asset/webkit/")) {
                // This asset URL loads in the WebView without updating lastUrl.
                return false;
            } else if (urlToLoad.equalsIgnoreCase("about:blank")) {
                // about:blank is never shown as a result of navigation: either the last
                // external-scheme link is sent again or the last page is reloaded.
                Uri stored = Uri.parse(lastUrl);
                boolean handledExternally = false;
                if (stored != null) {
                    String storedScheme = stored.getScheme();
                    if ("mivorio".equals(storedScheme) || "tel".equals(storedScheme) || "mailto".equals(storedScheme) || "geo".equals(storedScheme) ||
                            "market".equals(storedScheme) || "vnd.youtube".equals(storedScheme) || "sms".equals(storedScheme) || "smsto".equals(storedScheme)) {
                        handledExternally = true;
                    }
                }
                if (handledExternally) {
                    // Sends the stored URI through the same rules again, for example a stored
                    // "tel:" URL goes back to the dialer.
                    handleUrlOverride(view, stored);
                } else {
                    // Return to previous page
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL loads in the WebView and becomes the page about:blank returns to.
            lastUrl = urlToLoad;
            return false;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the page being shown triggers this; failing images or scripts with
            // other URLs are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // onPageStarted skips about:blank, so currentUrl still points to the failed page
                // for Retry and refresh.
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is in the foreground and not
                // closing, so nothing is shown against a paused or finishing activity.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html153746.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Null or empty URLs are blocked and not loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // Newer Android calls this overload; both go through handleUrlOverride so the rules
            // are the same.
            return handleUrlOverride(view, request.getUrl());
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps currentUrl on the real page while the error path shows about:blank.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // Expands the refresh item while loading; onPageFinished collapses it.
            updateRefreshMenuItem();
		}

        public void onLoadResource(WebView view, String url) {
        
        }

        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
	        // Writes the cookies of the finished page to storage.
	        CookieSyncManager.getInstance().sync();
            // Clears history after the blank error page so Back does not return to it or to the
            // failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older Android calls this overload; it has the same effect as the newer one below.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

	    @Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a renderer crash the WebView can't be used, so it is destroyed and the field
            // set to null, which other methods check before use.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
		    // Returning true tells Android the crash was handled, so the app process is not
		    // killed.
		    return true;
	    }
    }
}
