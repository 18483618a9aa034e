/*
 * Tests SetRingtoneService against a fake MediaStore provider registered under
 * MediaStore.AUTHORITY. Each test builds an AudioItem, runs the service's onHandleIntent directly
 * with the extras the screens send, then idles the main looper so the service's broadcast reaches
 * the receiver registered in setUp. The receiver keeps only the last segment of each action,
 * RINGTONE_SET or ERROR. The tests then check the default that RingtoneManager reports, the values
 * of the inserted row and the bytes written to its file.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's MediaStore, as far as the service uses it: rows of values and their files. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Both maps are keyed by the row URI that insert returns; LinkedHashMap keeps rows in
         * insertion order.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        final Map<Uri, ByteArrayOutputStream> files = new LinkedHashMap<>();
        private int nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and grow with every insert, whatever the table, so the first insert
            // under a media URI gives that URI with /1 appended, the next /2.
            Uri row = ContentUris.withAppendedId(uri, nextId++);
            // The values are copied, so later changes by the caller leave the stored row as it was
            // inserted.
            rows.put(row, new ContentValues(values));
            files.put(row, new ByteArrayOutputStream());
            // Registering the stream with the shadow resolver makes openOutputStream on the row
            // URI write into files, where the tests compare it with the asset's bytes.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(row));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The URI must be one that insert returned; selection and arguments are ignored and
            // one row is always reported as updated.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Gives 1 when a row was removed and 0 for a URI never inserted or already deleted.
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type comes only from the values given at insert, under the same
            // precondition as update.
            return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query is answered; every query gets null.
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the service's MediaStore URIs to this
        // provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Registered the way the screens listen for the service.
        IntentFilter filter = new IntentFilter("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev659582.app668617.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".RINGTONE_SET" is
                // recorded as "RINGTONE_SET".
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Runs the service on the extras the screens send, and returns its broadcast reply. */
    private String setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread; the reply broadcast is
        // only delivered once the main looper is idled on the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest reply is returned, so repeated calls within one test each see their own
        // answer; if no broadcast arrived, the index is -1 and get throws.
        return replies.get(replies.size() - 1);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads the stream to its end, and try-with-resources closes it even when
            // reading fails.
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void bundledToneBecomesTheDefaultForEachTypeInItsSharedFolder() throws IOException {
        byte[] tone = read(app.getAssets().open("tones/beep.wav"));
        // The three arrays line up by index: type i must land in folder i and set only flag i.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            AudioItem item = new AudioItem("beep.wav", "Beep", "", AudioItem.Type.ASSET);
            assertEquals("RINGTONE_SET", setAs(item, "tones", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues row = media.rows.get(uri);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("beep.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // An IS_PENDING of 0 shows the row was left finished after the file was written.
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            for (int j = 0; j < flags.length; j++) {
                // For example, with i = 1 (notification) IS_NOTIFICATION must be true while
                // IS_RINGTONE and IS_ALARM are false.
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
            }
            assertArrayEquals(tone, media.files.get(uri).toByteArray());
        }
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws IOException {
        byte[] tone = read(app.getAssets().open("tones/beep.wav"));
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chime.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tone);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/chime.wav";
            AudioItem item = new AudioItem(url, "Chime", "", AudioItem.Type.FILE);
            // A FILE item needs no folder; the URL itself names the source.
            assertEquals("RINGTONE_SET", setAs(item, null, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The display name comes from the URL's last path segment, "chime.wav", not from the
        // item's title "Chime".
        assertEquals("chime.wav", media.rows.get(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(tone, media.files.get(uri).toByteArray());
    }

    @Test
    public void missingFileGivesErrorAndLeavesTheDefault() {
        AudioItem item = new AudioItem("none.wav", "None", "", AudioItem.Type.ASSET);
        assertEquals("ERROR", setAs(item, "tones", RingtoneManager.TYPE_ALARM));
        // An asset that cannot be opened sets no default and inserts no row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}
