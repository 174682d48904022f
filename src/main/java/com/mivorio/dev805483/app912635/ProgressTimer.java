/*
 * Only forwards its tick Runnable to BlinkTimer's constructor and adds no behavior.
 */
package com.mivorio.dev805483.app912635;

/** Another name of BlinkTimer. */
public class ProgressTimer extends BlinkTimer {
    public ProgressTimer(Runnable tick) {
        super(tick);
    }
}
