package com.mivorio.dev805483.app912635;

/**
 * The other name of PlaylistStatus. PlaylistStatus implements it, so a status read from a manager
 * can be held under this name; valueOf gives the PlaylistStatus constant, so a switch over it
 * takes the plain constant names.
 */
public interface PlaylistManagerStatus {
    PlaylistStatus UNKNOWN = PlaylistStatus.UNKNOWN;
    PlaylistStatus LOADING = PlaylistStatus.LOADING;
    PlaylistStatus FRESH = PlaylistStatus.FRESH;
    PlaylistStatus STALE = PlaylistStatus.STALE;
    PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;
    PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
    PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;
    PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    PlaylistStatus SAVING = PlaylistStatus.SAVING;
    PlaylistStatus SAVED = PlaylistStatus.SAVED;
    PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;

    static PlaylistStatus valueOf(String name) {
        return PlaylistStatus.valueOf(name);
    }

    String name();
}
