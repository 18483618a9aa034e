// Stand-in for the support library's ContextCompat: the permission check, handed on to the
// framework Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
  public static int checkSelfPermission(Context context, String permission)
  {
    return context.checkSelfPermission(permission);
  }
}
