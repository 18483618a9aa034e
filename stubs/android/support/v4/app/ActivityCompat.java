// Stand-in for the support library's ActivityCompat: the runtime-permission calls, handed on to
// the framework Activity, which delivers the answer to onRequestPermissionsResult.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
  public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
  {
    activity.requestPermissions(permissions, requestCode);
  }

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
  {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
