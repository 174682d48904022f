/*
 * Adds only constructors, each passing its arguments to RemoteInfoTask unchanged.
 */
package com.mivorio.dev805483.app912635;

/** The remote task under the name some screens use (see RemoteInfoTask). */
public class FetchTask extends RemoteInfoTask {

    public FetchTask(Client listener) {
        super(listener);
    }

    public FetchTask(Client listener, AudioItem item) {
        super(listener, item);
    }
}
