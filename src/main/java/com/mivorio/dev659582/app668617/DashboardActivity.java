package com.mivorio.dev659582.app668617;

/**
 * Base of the top-level screens: they have no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
