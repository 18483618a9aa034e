// Stand-in for the support library's MenuItemCompat: expanding and collapsing the item's action
// view (the refresh progress), handed on to the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
  public static boolean collapseActionView(MenuItem item)
  {
    return item.collapseActionView();
  }

  public static boolean expandActionView(MenuItem item)
  {
    return item.expandActionView();
  }
}
