package com.mivorio.dev805483.app912635;

/** TrackInfoListener under the name one screen's listener class takes it by. */
public interface Info extends TrackInfoListener {
}
