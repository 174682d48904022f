/*
 * RemoteInfoTask with only a listener constructor and no other behavior.
 */
package com.mivorio.dev805483.app912635;

/** The remote task under the name some screens use (see RemoteInfoTask). */
public class StorageLoadTask extends RemoteInfoTask {

    public StorageLoadTask(Client listener) {
        super(listener);
    }
}
