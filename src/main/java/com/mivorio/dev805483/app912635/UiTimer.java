/*
 * Adds no behaviour to BlinkTimer; the tick runnable goes straight to its constructor.
 */
package com.mivorio.dev805483.app912635;

/** Another name of BlinkTimer. */
public class UiTimer extends BlinkTimer {
    public UiTimer(Runnable tick) {
        super(tick);
    }
}
