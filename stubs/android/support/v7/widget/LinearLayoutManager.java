// Stand-in for the support library's LinearLayoutManager: the vertical layout that RecyclerView's
// framework ListView gives, with the position calls the screens make.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
  public LinearLayoutManager(Context context)
  {
  }

  /** Puts the row at the top of the list, once the list is laid out. */
  public void scrollToPosition(int position)
  {
    if (recyclerView != null)
    {
      recyclerView.list.setSelection(position);
    }
  }

  /** The first row shown whole, or RecyclerView.NO_POSITION. */
  public int findFirstCompletelyVisibleItemPosition()
  {
    if (recyclerView == null)
    {
      return RecyclerView.NO_POSITION;
    }
    ListView list = recyclerView.list;
    for (int i = 0; i < list.getChildCount(); i++)
    {
      View child = list.getChildAt(i);
      if (child.getTop() >= 0 && child.getBottom() <= list.getHeight())
      {
        return list.getFirstVisiblePosition() + i;
      }
    }
    return RecyclerView.NO_POSITION;
  }
}
