/*
 * Adds nothing to StreamInfoTask; both constructors, with and without an AudioItem, forward
 * unchanged.
 */
package com.mivorio.dev805483.app912635;

/** The stream task under the name some screens use (see StreamInfoTask). */
public class ShoutcastStreamTask extends StreamInfoTask {

    public ShoutcastStreamTask(Client listener) {
        super(listener);
    }

    public ShoutcastStreamTask(Client listener, AudioItem item) {
        super(listener, item);
    }
}
