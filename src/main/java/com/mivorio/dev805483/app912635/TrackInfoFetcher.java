/*
 * Makes a StreamInfoTask under another class name, passing the listener straight to its
 * constructor. It also nests three aliases of the top-level DownloadListener2. Their supertype is
 * package-qualified because inside this class the plain name DownloadListener2 means the nested
 * one.
 */
package com.mivorio.dev805483.app912635;

/** The stream task under the name one screen's listener is nested in (see StreamInfoTask). */
public class TrackInfoFetcher extends StreamInfoTask {

    /** The top-level DownloadListener2 under the names one screen's listener classes take it by. */
    public interface Listener extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    public interface Callback extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    /** Declared here as well, so a listener class can import it by this name. */
    public interface DownloadListener2 extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    public TrackInfoFetcher(Client listener) {
        super(listener);
    }
}
