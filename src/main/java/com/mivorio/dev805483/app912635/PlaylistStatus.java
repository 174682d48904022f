/*
 * Enum of fourteen manager states. Because it implements PlaylistManagerStatus, every constant
 * also carries that interface's EXPANDED, ERROR_EXPANDING and SAVED fields.
 */
package com.mivorio.dev805483.app912635;

/**
 * Status of a screen's PlaylistManager, kept in its SharedPreferences by name. LOAD goes from
 * LOADING to FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPAND from EXPANDING to
 * EXPANDED (then SAVING, SAVED or ERROR_SAVING when asked to save), ERROR_EXPANDING or
 * CANCELLED_EXPANDING; SAVE from SAVING to SAVED or ERROR_SAVING.
 */
public enum PlaylistStatus implements PlaylistManagerStatus {
    /**
     * valueOf matches by exact name, so renaming a constant breaks lookup of any name that was
     * stored earlier.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
