/*
 * Gives StreamInfoTask a second name and passes the listener straight to its constructor.
 */
package com.mivorio.dev805483.app912635;

/** The stream task under the name some screens use (see StreamInfoTask). */
public class StreamInfoTask2 extends StreamInfoTask {

    public StreamInfoTask2(Client listener) {
        super(listener);
    }
}
