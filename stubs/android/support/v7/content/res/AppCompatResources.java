// Stand-in for the support library's AppCompatResources: colour state lists, handed on to the
// framework Context.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources
{
  private AppCompatResources()
  {
  }

  public static ColorStateList getColorStateList(Context context, int resId)
  {
    return context.getColorStateList(resId);
  }
}
