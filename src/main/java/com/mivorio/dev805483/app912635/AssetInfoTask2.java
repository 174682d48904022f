/*
 * Renames AssetInfoTask, keeping only the single-listener constructor and adding nothing else.
 */
package com.mivorio.dev805483.app912635;

/** The asset task under the name some screens use (see AssetInfoTask). */
public class AssetInfoTask2 extends AssetInfoTask {

    public AssetInfoTask2(Client listener) {
        super(listener);
    }
}
