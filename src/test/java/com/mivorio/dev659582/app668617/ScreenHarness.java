package com.mivorio.dev659582.app668617;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the six screen tests share: the bound services, the screen opened from its launcher row, its rows and texts. */
abstract class ScreenHarness<A extends Activity> {
    static final String P = "com.mivorio.dev659582.app668617.";
    final Application app = RuntimeEnvironment.getApplication();
    /** The started intents that are neither AudioService's nor the manager's. */
    final List<Intent> started = new ArrayList<>();
    private final Class<A> type;
    private final int launcherRow;
    private final int duration;
    /** The screen's playlist manager, run when started; null leaves its intents in started. */
    Class<? extends IntentService> manager;
    AudioService service;
    ActivityController<A> controller;
    A screen;
    private HttpServer server;

    ScreenHarness(Class<A> type, int launcherRow, int duration) {
        this.type = type;
        this.launcherRow = launcherRow;
        this.duration = duration;
    }

    /** Every source plays for the duration; the screen binds AudioService and AudioCacheService. */
    @Before
    public void bindServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the page at the path on 127.0.0.1:8765 until the test ends. */
    void serve(String path, Supplier<String> page) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Opens the screen as its launcher row does. */
    void open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, launcherRow, launcherRow);
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and hands the started AudioService and manager intents on; returns the last other one. */
    Intent runServices() {
        Intent other = null;
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (manager != null && name.equals(manager.getName())) {
                Robolectric.buildIntentService(manager, i).create().handleIntent().destroy();
            } else {
                started.add(other = i);
            }
        }
        return other;
    }

    ListView rows() {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int index) {
        return rows().getAdapter().getView(index, null, rows());
    }

    void click(View view) {
        view.performClick();
        runServices();
    }

    void click(int id) {
        click(screen.findViewById(id));
    }

    /** Moves the seek bar as the user does. */
    void seek(int millis) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        idle();
    }

    /** The texts of the views, "null" for a hidden one. */
    static String texts(View parent, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            TextView view = parent.findViewById(id);
            texts.append(texts.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : null);
        }
        return texts.toString();
    }

    /** The texts of the screen's views. */
    String texts(int... ids) {
        return texts(screen.getWindow().getDecorView(), ids);
    }

    /** Long-presses a row and picks the entry of the group. */
    void contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no group " + group);
    }

    /** Picks the row's track info and returns the dialog once the task it started, if any, is done. */
    View trackInfo(int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        contextItem(index, 6);
        // Each screen declares its own trackInfoTask, with no common type to read it through
        TrackInfoTask<?, ?> task = (TrackInfoTask<?, ?>) type.getDeclaredField("trackInfoTask").get(screen);
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The options menu as the window builds it. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the activity the screen started to share. */
    String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
