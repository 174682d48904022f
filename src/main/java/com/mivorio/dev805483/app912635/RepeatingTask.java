/*
 * Only forwards the tick Runnable to BlinkTimer; nothing else is added.
 */
package com.mivorio.dev805483.app912635;

/** Another name of BlinkTimer. */
public class RepeatingTask extends BlinkTimer {
    public RepeatingTask(Runnable tick) {
        super(tick);
    }
}
