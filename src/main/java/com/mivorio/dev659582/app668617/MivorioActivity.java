package com.mivorio.dev659582.app668617;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, runs the action
 * bar (title, Up to the parent screen) and reports the toolbar colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether a screen's parent, one of its getParentClassNamesArray() classes, is an
     * activity of this app that Up can return to.
     */
    public static class NavigationHelper {

        public boolean isParentReachable(MivorioActivity activity, String style) {
            return "material".equals(style) && activity.getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int themeColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(themeColor, -1);
    }

    /** Sets the screen's content view; called from onCreate before it returns. */
    protected void setContentView() {
    }

    /** Called once the toolbar colours are known; -1 in either argument means none. */
    protected void onToolbarSwatchReady(int themeColor, int swatchColor) {
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that Up may return to, first one found wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return true;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    Intent getParentIntent() {
        PackageManager pm = getPackageManager();
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (pm.resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
