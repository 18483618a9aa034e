package com.mivorio.dev659582.app668617;

/**
 * One-time application set-up, run by MivorioApplication after the eager singletons exist.
 */
public final class AppInitializer
{
  private static boolean initialized;

  private AppInitializer()
  {
  }

  public static synchronized void initialize()
  {
    initialized = true;
  }
}
