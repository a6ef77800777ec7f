package com.mivorio.dev627090.app651573;

import android.app.Application;

/**
 * Stand-in for the push-service application base: the push service is not rebuilt here, so this
 * is a plain Application.
 */
public class AirBopApplication extends Application {
}
