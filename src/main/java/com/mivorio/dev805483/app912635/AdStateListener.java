package com.mivorio.dev805483.app912635;

/** A screen that shows ads. No ad state is reported in this build. */
public interface AdStateListener {
}
