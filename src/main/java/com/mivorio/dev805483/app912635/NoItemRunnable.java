package com.mivorio.dev805483.app912635;

import android.app.Activity;

/** NoTrackInfoRunnable under the name Audio610150 uses. */
final class NoItemRunnable extends NoTrackInfoRunnable {
    NoItemRunnable(Activity owner) {
        super(owner);
    }
}
