package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, shuffle order and repeat mode. Items keep
 * the order they were built in (the order shown); next() and previous() follow the shuffled
 * order while shuffleMode is SHUFFLE.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the playlist came from: AUTOMATIC is built from the screen's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why next() is called: MANUAL for the user's next button, COMPLETED at the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identifies the playlist: isSamePlaylist compares it. */
    public String id;
    public String title;
    /** Asset folder the ASSET items' uris are relative to; null or "" for none. */
    public String folder;
    /** Class name of the screen the playlist belongs to. */
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state when the playlist was handed over (an AudioService.PlaybackState). */
    public Enum<?> playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order while shuffling: order[position] is an item index. Null until shuffled. */
    private int[] order;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Whether the screen's track arrays hold a remote playlist, which must be fetched and
     * expanded (by the playlist manager) before the tracks are known.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands its playlist to the player. Playlists share no state, so
     * there is nothing to prepare.
     */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; other values are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** First index holding the same track, or -1. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index whose item has this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by id (its tracks may since have changed); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.isSameTrack(getItem(indexAt(position)), other.getItem(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, starting with the current track, so each track plays once
     * before the order repeats.
     */
    public void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int position = 0; position < n; position++) {
            if (order[position] == currentIndex) {
                order[position] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next track of the play order. At the end of a track (COMPLETED) with
     * ONE_TRACK the current track stays; past the last track the order starts again unless
     * repeat is OFF. Returns false when it did not move (empty list, or the end with repeat OFF).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track it goes to the last
     * unless repeat is OFF. Returns false when it did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    private int positionOf(int index) {
        if (isShuffled()) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
     * Entries of type PLAYLIST are fetched over HTTP and replaced by their tracks (M3U or PLS);
     * an entry that cannot be fetched is left out. cancel() may be called from another thread
     * while addTracks runs.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
        /** Kept apart from state so a cancel is never overwritten by the worker. */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** The context is not kept; loadFromResources takes its own. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** addTracks with the four arrays read from the resources. */
        public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one item per file, in order; a PLAYLIST entry adds the tracks it lists, each
         * titled by the playlist entry unless it names its own title.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistStore.StoreState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i];
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromName((i < types.length) ? types[i] : null, file);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        expand(file, title, description);
                    } catch (IOException e) {
                        // An entry that cannot be fetched is left out.
                        Log.w("PlaylistExpander", "Left out " + file + ": " + e);
                    }
                } else {
                    items.add(new AudioItem(file, title, description, type));
                }
            }
            state = PlaylistStore.StoreState.FINISHED;
            return this;
        }

        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;
            List<String> lines = new ArrayList<>();
            try {
                if (cancelled) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line.trim());
                    }
                } finally {
                    in.close();
                }
            } catch (RuntimeException e) {
                // cancel() disconnecting mid-request can surface as an unchecked exception
                if (!cancelled) {
                    throw e;
                }
                return;
            } finally {
                connection = null;
                c.disconnect();
            }
            if (cancelled) {
                return;
            }
            URL base = new URL(url);
            for (String[] entry : parse(lines)) {
                String trackTitle = (entry[1] != null && entry[1].length() > 0) ? entry[1] : title;
                // A length of -1 marks a live stream in both formats.
                AudioItem.Type type = "-1".equals(entry[2]) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE;
                items.add(new AudioItem(new URL(base, entry[0]).toString(), trackTitle, description, type));
            }
        }

        /** The entries of an M3U or PLS text as {uri, title, length}; title and length may be null. */
        static List<String[]> parse(List<String> lines) {
            List<String[]> entries = new ArrayList<>();
            int first = 0;
            while (first < lines.size() && lines.get(first).length() == 0) {
                first++;
            }
            if (first < lines.size() && lines.get(first).equalsIgnoreCase("[playlist]")) {
                // PLS: FileN=, TitleN=, LengthN=, numbered from 1 in any order
                TreeMap<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = (eq > 0) ? line.substring(0, eq).trim().toLowerCase() : "";
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    if (field < 0) {
                        continue;
                    }
                    try {
                        int n = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                        String[] entry = numbered.get(n);
                        if (entry == null) {
                            entry = new String[3];
                            numbered.put(n, entry);
                        }
                        entry[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
                for (String[] entry : numbered.values()) {
                    if (entry[0] != null && entry[0].length() > 0) {
                        entries.add(entry);
                    }
                }
            } else {
                // M3U: optional "#EXTINF:length,title" before each uri line
                String title = null;
                String length = null;
                for (String line : lines) {
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = ((comma > 0) ? line.substring(8, comma) : line.substring(8)).trim();
                        title = (comma > 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {line, title, length});
                        title = null;
                        length = null;
                    }
                }
            }
            return entries;
        }

        /** The playlist of the tracks added so far, holding the expander's id, title and modes. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops addTracks from another thread; a fetch in progress is disconnected. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !cancelled && state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return !cancelled && state == PlaylistStore.StoreState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and reads it
     * back. A read is cancelled by setting state to CANCELLED from another thread.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist read or written was saved (System.currentTimeMillis()). */
        public long savedTimeMillis;

        private Playlist playlist;

        /** A store to read into. */
        public PlaylistStore() {
        }

        /** A store to write the playlist from. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when it is missing, IOException (and state
         * FAILED) when it cannot be read or parsed. A cancelled read returns with nothing read.
         */
        public void readFromFile(Context context, String fileName) throws IOException {
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                state = StoreState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && state != StoreState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == StoreState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = fromJson(json);
                if (state == StoreState.CANCELLED) {
                    return;
                }
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = p;
                state = StoreState.FINISHED;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /** The playlist read by readFromFile (or given to the constructor). */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void writeToFile(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try {
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("savedTimeMillis", savedTimeMillis);
                File file = new File(context.getFilesDir(), fileName);
                File tmp = new File(context.getFilesDir(), fileName + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                state = StoreState.FINISHED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("source", (p.source != null) ? p.source.name() : null);
            json.put("shuffleMode", (p.shuffleMode != null) ? p.shuffleMode.name() : null);
            json.put("repeatMode", (p.repeatMode != null) ? p.repeatMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            p.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
            p.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
