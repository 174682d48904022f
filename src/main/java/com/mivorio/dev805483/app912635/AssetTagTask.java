/*
 * AssetInfoTask under another name; only the listener constructor is kept and forwarded.
 */
package com.mivorio.dev805483.app912635;

/** The asset task under the name some screens use (see AssetInfoTask). */
public class AssetTagTask extends AssetInfoTask {

    public AssetTagTask(Client listener) {
        super(listener);
    }
}
