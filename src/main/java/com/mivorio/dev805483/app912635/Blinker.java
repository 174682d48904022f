/*
 * Behaves as BlinkTimer under another class name; its constructor passes tick straight through.
 */
package com.mivorio.dev805483.app912635;

/** Another name of BlinkTimer. */
public class Blinker extends BlinkTimer {
    public Blinker(Runnable tick) {
        super(tick);
    }
}
