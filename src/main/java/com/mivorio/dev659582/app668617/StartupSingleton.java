package com.mivorio.dev659582.app668617;

/**
 * Process-wide singleton that MivorioApplication creates after AppInitializer has run by reading its holder.
 */
public final class StartupSingleton
{
  private StartupSingleton()
  {
  }

  /**
   * Holds the single instance; the first read of INSTANCE creates it.
   */
  public static final class Holder
  {
    public static final StartupSingleton INSTANCE = new StartupSingleton();
  }
}
