package com.mivorio.dev659582.app668617;

import android.app.Application;

/**
 * Base application class that MivorioApplication extends; it adds nothing to Application.
 */
public class AirBopApplication extends Application
{
}
