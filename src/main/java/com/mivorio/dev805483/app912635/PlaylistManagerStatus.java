/*
 * Interface constants that alias three PlaylistStatus values, plus a static valueOf that hands the
 * name to the enum's own valueOf.
 */
package com.mivorio.dev805483.app912635;

/**
 * The other name of PlaylistStatus. PlaylistStatus implements it, so a status read from a manager
 * can be held under this name and compared with these constants; valueOf gives the PlaylistStatus
 * constant (a switch needs the value held as a PlaylistStatus).
 */
public interface PlaylistManagerStatus {
    PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;
    PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    PlaylistStatus SAVED = PlaylistStatus.SAVED;

    /**
     * Throws IllegalArgumentException for a name that matches no constant, as Enum.valueOf does; a
     * null name throws NullPointerException.
     */
    static PlaylistStatus valueOf(String name) {
        return PlaylistStatus.valueOf(name);
    }
}
