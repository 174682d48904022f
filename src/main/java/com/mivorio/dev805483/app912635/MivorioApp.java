package com.mivorio.dev805483.app912635;

/** Another name of ThemeUtils. */
public class MivorioApp extends ThemeUtils {
}
