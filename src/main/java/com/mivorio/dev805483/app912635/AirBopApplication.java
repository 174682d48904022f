package com.mivorio.dev805483.app912635;

import android.app.Application;

/** The Application class MivorioApplication builds on; it adds nothing of its own. */
public class AirBopApplication extends Application {
}
