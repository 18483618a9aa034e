/*
 * Empty abstract base that adds item-click handling to DashboardActivity for subclasses.
 */
package com.mivorio.dev659582.app668617;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
extends DashboardActivity
implements AdapterView.OnItemClickListener
{
}
