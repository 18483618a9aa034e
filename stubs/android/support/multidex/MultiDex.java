// Stand-in for the support library's MultiDex: the runtimes this app targets load every dex file
// themselves, so install has nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex
{
  private MultiDex()
  {
  }

  public static void install(Context context)
  {
  }
}
