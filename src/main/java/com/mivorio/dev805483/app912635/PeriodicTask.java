/*
 * Passes its tick Runnable to BlinkTimer and adds no behaviour.
 */
package com.mivorio.dev805483.app912635;

/** Another name of BlinkTimer. */
public class PeriodicTask extends BlinkTimer {
    public PeriodicTask(Runnable tick) {
        super(tick);
    }
}
