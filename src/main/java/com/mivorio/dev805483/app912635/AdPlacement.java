/*
 * Holds three one-constant enums; AdManager accepts each in its placement overloads and ignores
 * the value passed.
 */
package com.mivorio.dev805483.app912635;

/** Where an ad goes on a screen; the screens name the placement under three enum names. */
public class AdPlacement {
    public enum Type {
        CONTENT
    }

    public enum Position {
        CONTENT
    }

    public enum Slot {
        CONTENT
    }
}
