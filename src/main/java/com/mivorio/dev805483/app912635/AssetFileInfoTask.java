/*
 * Renames AssetInfoTask and keeps both its constructors: a listener alone, or a listener with the
 * AudioItem to pass up.
 */
package com.mivorio.dev805483.app912635;

/** The asset task under the name some screens use (see AssetInfoTask). */
public class AssetFileInfoTask extends AssetInfoTask {

    public AssetFileInfoTask(Client listener) {
        super(listener);
    }

    public AssetFileInfoTask(Client listener, AudioItem item) {
        super(listener, item);
    }
}
