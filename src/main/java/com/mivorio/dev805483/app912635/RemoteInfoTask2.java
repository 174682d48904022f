/*
 * RemoteInfoTask with only the listener constructor and nothing else added.
 */
package com.mivorio.dev805483.app912635;

/** The remote task under the name some screens use (see RemoteInfoTask). */
public class RemoteInfoTask2 extends RemoteInfoTask {

    public RemoteInfoTask2(Client listener) {
        super(listener);
    }
}
