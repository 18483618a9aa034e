/*
 * Empty abstract base that adds item-click handling to MivorioActivity for subclasses.
 */
package com.mivorio.dev659582.app668617;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
extends MivorioActivity
implements AdapterView.OnItemClickListener
{
}
