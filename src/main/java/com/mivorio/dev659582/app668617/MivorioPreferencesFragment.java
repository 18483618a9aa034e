/*
 * Preference fragment whose creation hook is empty, so it builds no preference hierarchy of its
 * own.
 */
package com.mivorio.dev659582.app668617;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
extends PreferenceFragmentCompat
{
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
