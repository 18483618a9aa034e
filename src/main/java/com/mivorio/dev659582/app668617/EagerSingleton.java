package com.mivorio.dev659582.app668617;

/**
 * Process-wide singleton that MivorioApplication creates at startup by reading its holder.
 */
public final class EagerSingleton
{
  private EagerSingleton()
  {
  }

  /**
   * Holds the single instance; the first read of INSTANCE creates it.
   */
  public static final class Holder
  {
    public static final EagerSingleton INSTANCE = new EagerSingleton();
  }
}
