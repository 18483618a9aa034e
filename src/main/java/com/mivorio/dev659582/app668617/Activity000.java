package com.mivorio.dev659582.app668617;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped. It is the parent that
 * the screens' Up returns to (R.array.activity_000_classes).
 */
public class Activity000 extends ActionBarListDashboardActivity {

    private static final String[] SCREENS = {
            "Audio195436", "Audio195442", "Audio195446", "Audio195450", "Audio195455", "Audio195463"
    };

    private static final int[] TITLES = {
            R.string.Audio195436_activity_title, R.string.Audio195442_activity_title,
            R.string.Audio195446_activity_title, R.string.Audio195450_activity_title,
            R.string.Audio195455_activity_title, R.string.Audio195463_activity_title
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A screen not declared in the manifest opens nothing.
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]);
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
    }
}
