/*
 * Static checks that read the system ConnectivityManager and Environment: whether a connection is
 * up, whether it is Wi-Fi or mobile, whether it is unmetered, and whether external storage is
 * mounted. Every other method is one line that returns one of these five; they are grouped below
 * by the answer they give. The connectivity checks get their context from
 * MivorioApplication.getAppContext() and report false while it is null.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage checks that decide whether downloads may start and kept files may be
 * used. The screens call them under many names; each is one of four checks: a network
 * connection, a Wi-Fi (or mobile) connection, an unmetered connection, and mounted external
 * storage. Downloads are allowed whenever there is a connection; kept files are usable whenever
 * the storage is mounted. NetworkStatus, DeviceState, StorageUtils, CachePolicy, CacheSettings,
 * CacheEnvironment and CacheConditions are other names of this class.
 *
 * @noinspection deprecation
 */
public class NetworkState {

    /**
     * Protected rather than private so that NetworkStatus can extend the class; all members are
     * static, so an instance adds nothing.
     */
    protected NetworkState() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context exists there is no network info, so every connectivity
        // check gives false.
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    private static boolean isConnectedTo(int type) {
        NetworkInfo info = getActiveNetworkInfo();
        // Requires a connection that is up, not just an active network of the right type; for
        // example, a Wi-Fi network that is still connecting makes isWifi() false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    /**
     * True while a network connection is up.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the active connection is Wi-Fi.
     */
    public static boolean isWifi() {
        // Looks only at the active network, so it answers for the network the system is routing
        // through.
        return isConnectedTo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True while the active connection is mobile data.
     */
    public static boolean isMobileConnected() {
        return isConnectedTo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True while the active connection is not metered.
     */
    public static boolean isUnmetered() {
        Context context = MivorioApplication.getAppContext();
        // With no connection this gives false, whatever isActiveNetworkMetered() would report.
        if (context == null || !isConnected()) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Connection

    public static boolean isAvailable() { return isConnected(); }
    /**
     * These, with isAvailable above, are isConnected() under other names.
     */
    public static boolean isOnline() { return isConnected(); }
    public static boolean isNetworkAvailable() { return isConnected(); }
    public static boolean isNetworkReady() { return isConnected(); }

    // Wi-Fi and mobile

    public static boolean isWifiConnected() { return isWifi(); }
    /**
     * With isWifiConnected above, these give isWifi(). isWifiOnly is also just isWifi() and
     * consults no setting; isCellular and isOnMobile give isMobileConnected().
     */
    public static boolean isOnWifi() { return isWifi(); }
    public static boolean isOnWiFi() { return isWifi(); }
    public static boolean isWifiAvailable() { return isWifi(); }
    public static boolean hasWifi() { return isWifi(); }
    public static boolean isWifiOnly() { return isWifi(); }
    public static boolean isCellular() { return isMobileConnected(); }
    public static boolean isOnMobile() { return isMobileConnected(); }

    // Downloads may start

    public static boolean isDownloadAllowed() { return isConnected(); }
    /**
     * All of these, with isDownloadAllowed, give isConnected(). The connection type is not
     * checked, so isWifiAllowed and isMobileDataAllowed are both true on any connected network.
     */
    public static boolean canDownload() { return isConnected(); }
    public static boolean isDownloadingAllowed() { return isConnected(); }
    public static boolean allowsDownload() { return isConnected(); }
    public static boolean allowsDownloads() { return isConnected(); }
    public static boolean isDownloadEnabled() { return isConnected(); }
    public static boolean canDownloadNow() { return isConnected(); }
    public static boolean canDownloadQueued() { return isConnected(); }
    public static boolean canAutoDownload() { return isConnected(); }
    public static boolean isAutoDownloadEnabled() { return isConnected(); }
    public static boolean isAutoDownloadAllowed() { return isConnected(); }
    public static boolean isQueueEnabled() { return isConnected(); }
    public static boolean isCellularAllowed() { return isConnected(); }
    public static boolean isMobileDataAllowed() { return isConnected(); }
    public static boolean isMobileAllowed() { return isConnected(); }
    public static boolean isWifiAllowed() { return isConnected(); }
    public static boolean isAutoResumeEnabled() { return isConnected(); }

    // Storage, and kept files may be used

    public static boolean isExternalStorageAvailable() { return isStorageAvailable(); }
    /**
     * These, with isExternalStorageAvailable, all give isStorageAvailable(). The cache and offline
     * names have no setting of their own and depend only on the mount state.
     */
    public static boolean isExternalStorageWritable() { return isStorageAvailable(); }
    public static boolean isExternalStorageMounted() { return isStorageAvailable(); }
    public static boolean isStorageReady() { return isStorageAvailable(); }
    public static boolean isStorageMounted() { return isStorageAvailable(); }
    public static boolean isMediaAvailable() { return isStorageAvailable(); }
    public static boolean isReady() { return isStorageAvailable(); }
    public static boolean canWriteStorage() { return isStorageAvailable(); }
    public static boolean canUseCache() { return isStorageAvailable(); }
    public static boolean isCacheAvailable() { return isStorageAvailable(); }
    public static boolean isCacheEnabled() { return isStorageAvailable(); }
    public static boolean isCacheUsable() { return isStorageAvailable(); }
    public static boolean isCacheReadable() { return isStorageAvailable(); }
    public static boolean canReadCache() { return isStorageAvailable(); }
    public static boolean isCachingAllowed() { return isStorageAvailable(); }
    public static boolean isCachingEnabled() { return isStorageAvailable(); }
    public static boolean isAutoCacheEnabled() { return isStorageAvailable(); }
    public static boolean isAutoCachingEnabled() { return isStorageAvailable(); }
    public static boolean isAutoRecoverEnabled() { return isStorageAvailable(); }
    public static boolean isKeepOffline() { return isStorageAvailable(); }
    public static boolean isOfflineMode() { return isStorageAvailable(); }
    public static boolean isOfflineAllowed() { return isStorageAvailable(); }
}
