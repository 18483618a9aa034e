// Stand-in for the ad network's banner view: the app's ad service is not part of this build, so
// a load serves no ad and the banner stays empty and hidden.
package ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout
{
  public BannerView(Context context)
  {
    super(context);
    setVisibility(View.GONE);
  }

  /** Asks the network for an ad; none is served. */
  public void load()
  {
  }
}
