// Stand-in for the support library's MenuItemCompat under its obfuscated member names: b expands
// the item's action view (the refresh progress), a collapses it, on the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
  /** collapseActionView. */
  public static boolean a(MenuItem item)
  {
    return item.collapseActionView();
  }

  /** expandActionView. */
  public static boolean b(MenuItem item)
  {
    return item.expandActionView();
  }
}
