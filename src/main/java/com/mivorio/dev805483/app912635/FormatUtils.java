package com.mivorio.dev805483.app912635;

/** Another name of TimeFormatter. */
public class FormatUtils extends TimeFormatter {
}
