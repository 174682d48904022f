package com.mivorio.dev805483.app912635;

/** Another name of AppUtils. */
public class AppInfo extends AppUtils {
}
