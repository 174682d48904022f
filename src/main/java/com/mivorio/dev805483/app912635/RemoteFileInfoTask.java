/*
 * Adds nothing to RemoteInfoTask; both constructors, with and without an AudioItem, forward
 * unchanged.
 */
package com.mivorio.dev805483.app912635;

/** The remote task under the name some screens use (see RemoteInfoTask). */
public class RemoteFileInfoTask extends RemoteInfoTask {

    public RemoteFileInfoTask(Client listener) {
        super(listener);
    }

    public RemoteFileInfoTask(Client listener, AudioItem item) {
        super(listener, item);
    }
}
