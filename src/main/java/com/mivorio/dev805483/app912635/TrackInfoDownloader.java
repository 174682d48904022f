/*
 * Nests a second name for the top-level DownloadListener2. The supertype is package-qualified
 * because inside the nested interface the plain name would refer to itself.
 */
package com.mivorio.dev805483.app912635;

/**
 * Where the listener classes of some screens take the stream task's listener from: the top-level
 * DownloadListener2 under the name they use (see StreamInfoTask, the task itself).
 */
public final class TrackInfoDownloader {

    public interface DownloadListener2 extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }
}
