/*
 * Every ad entry point here ends in one of three methods. Slot calls end in loadContentAd, which
 * leaves the LinearLayout untouched. Restart and resume calls end in refresh, which does nothing.
 * Interstitial calls end in launch, which runs the launcher synchronously. No state is kept, so
 * the methods can be called in any order and any number of times, and init needs no call before
 * the others.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Ads of the screens. This build has no ad network: nothing is requested, a screen's ad slot
 * (R.id.contentAdLayout) stays empty, and the interstitial step before a screen opens runs its
 * launcher at once. Each role has one real method; the other names the screens use delegate to it.
 */
public class AdManager {
    /**
     * Nothing to set up; calling it or skipping it changes nothing.
     */
    public static void init() {
    }

    /** Loads the screen's content ad into its slot; with no ad network the slot stays empty. */
    public static void loadContentAd(Context context, LinearLayout slot) {
    }

    /** The web screens' form, with the slot's placement. */
    public static void loadAd(Context context, LinearLayout slot, AdPlacement.Type placement) {
        // The placement value is ignored; all three placement overloads behave exactly like the
        // two-argument loadContentAd.
        loadContentAd(context, slot);
    }

    public static void loadAd(Context context, LinearLayout slot, AdPlacement.Position placement) {
        // Each placement enum has only CONTENT, so there is no case to choose between here.
        loadContentAd(context, slot);
    }

    public static void showContentAd(Context context, LinearLayout slot, AdPlacement.Slot placement) {
        // Despite the show in its name, this is still only a load into the slot, and the slot
        // stays empty.
        loadContentAd(context, slot);
    }

    /** A screen was restarted; there is no ad state to refresh. */
    public static void refresh() {
    }

    /** Runs the launcher after the interstitial step, which shows nothing here. */
    public static void launch(Context context, Runnable launcher) {
        // Runs on the caller's thread before launch returns, so code after the caller's launch
        // call runs once the launcher has finished. A null launcher throws NullPointerException
        // here, and the context is never read.
        launcher.run();
    }

    /**
     * From here on, every method taking a slot is a synonym that calls loadContentAd, so none of
     * them adds, removes or hides views in the slot.
     */
    public static void loadBanner(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void loadAd(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void loadInto(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showBanner(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void load(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void loadAds(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showContentAd(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void loadBannerAd(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void attachBanner(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showAds(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void show(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void attach(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showIn(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showInline(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showContentAds(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void attachAd(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showAd(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void addBanner(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void loadAdInto(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    public static void showInLayout(Context context, LinearLayout slot) {
        loadContentAd(context, slot);
    }

    /**
     * The restart, resume, reset and reload names below all call refresh and change nothing;
     * delayAds delays nothing either.
     */
    public static void onActivityRestart() {
        refresh();
    }

    public static void reset() {
        refresh();
    }

    public static void onRestart() {
        refresh();
    }

    public static void resume() {
        refresh();
    }

    public static void resetAdState() {
        refresh();
    }

    public static void refreshAds() {
        refresh();
    }

    public static void resumeAds() {
        refresh();
    }

    public static void resetSession() {
        refresh();
    }

    public static void resumeSession() {
        refresh();
    }

    public static void notifyRestart() {
        refresh();
    }

    public static void delayAds() {
        refresh();
    }

    public static void refreshSession() {
        refresh();
    }

    public static void onResume() {
        refresh();
    }

    public static void resetAds() {
        refresh();
    }

    public static void restart() {
        refresh();
    }

    public static void resetLastLoad() {
        refresh();
    }

    public static void reload() {
        refresh();
    }

    public static void update() {
        refresh();
    }

    public static void resetInterstitial() {
        refresh();
    }

    /**
     * The interstitial names below all delegate to launch, so the launcher always runs immediately
     * and exactly once per call.
     */
    public static void showInterstitial(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void launchWithAd(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void launchWithInterstitial(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void runAfterInterstitial(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void runWithAd(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void runAfterAd(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void launchAfterInterstitial(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void attachInterstitial(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    /**
     * Does not start an Activity by itself; it only runs whatever the Runnable does.
     */
    public static void start(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void startActivityWithAd(Context context, Runnable launcher) {
        launch(context, launcher);
    }

    public static void startWithAd(Context context, Runnable launcher) {
        launch(context, launcher);
    }
}
