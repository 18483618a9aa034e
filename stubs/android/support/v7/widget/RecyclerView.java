// Stand-in for the support library's RecyclerView: a vertical list handed on to a framework
// ListView that it hosts. The adapter creates and binds the rows; rows are ordinary views in the
// window, so a row's OnCreateContextMenuListener builds the activity's context menu on long press.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout
{
  public static final int NO_POSITION = -1;

  final ListView list;
  private Adapter<?> adapter;

  public RecyclerView(Context context)
  {
    this(context, null);
  }

  public RecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    list = new ListView(context);
    list.setDivider(null);
    addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** The framework list sizes its rows itself. */
  public void setHasFixedSize(boolean hasFixedSize)
  {
  }

  public void setLayoutManager(LayoutManager layout)
  {
    layout.recyclerView = this;
  }

  public void setAdapter(Adapter<?> adapter)
  {
    this.adapter = adapter;
    list.setAdapter(adapter == null ? null : adapter.rows);
  }

  public Adapter<?> getAdapter()
  {
    return adapter;
  }

  public abstract static class ViewHolder
  {
    public final View itemView;
    int position = NO_POSITION;

    public ViewHolder(View itemView)
    {
      this.itemView = itemView;
    }

    /** The position this holder was last bound to. */
    public final int getAdapterPosition()
    {
      return position;
    }
  }

  public abstract static class Adapter<VH extends ViewHolder>
  {
    final BaseAdapter rows = new BaseAdapter()
    {
      private final WeakHashMap<View, VH> holders = new WeakHashMap<>();

      @Override
      public int getCount()
      {
        return getItemCount();
      }

      @Override
      public Object getItem(int position)
      {
        return null;
      }

      @Override
      public long getItemId(int position)
      {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        VH holder = convertView == null ? null : holders.get(convertView);
        if (holder == null)
        {
          holder = onCreateViewHolder(parent, 0);
          holders.put(holder.itemView, holder);
        }
        holder.position = position;
        onBindViewHolder(holder, position);
        return holder.itemView;
      }
    };

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public final void notifyDataSetChanged()
    {
      rows.notifyDataSetChanged();
    }

    /** Rebinds the rows on screen, the changed one among them. */
    public final void notifyItemChanged(int position)
    {
      rows.notifyDataSetChanged();
    }
  }

  public abstract static class LayoutManager
  {
    RecyclerView recyclerView;
  }
}
