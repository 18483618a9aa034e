/*
 * Checks Playlist rules on four-track asset playlists built through PlaylistExpander. It covers
 * how next and previous move under each repeat mode, and that shuffle visits every index once,
 * starting from the current track, and walks back the same way while index lookups keep the shown
 * order. It also checks which type arrays make isExpandable true.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules next/previous, shuffle and isExpandable follow. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks "a" to "d" with titles "A" to "D"; new String[4] leaves every description
     * null.
     */
    static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.addTracks(new String[] {"a", "b", "c", "d"}, new String[] {"A", "B", "C", "D"},
                new String[4], new String[] {"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A newly built playlist starts at index 0.
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // With repeat OFF, next at the last index returns false and leaves the index at 3.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps in both directions: next from 3 goes to 0, and previous from 0 goes
        // back to 3.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());

        // one track repeats at its end, but the next button still moves on
        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With ONE_TRACK, a COMPLETED advance returns true but stays on 1, while a MANUAL advance
        // moves to 2.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneKeepingTheShownOrder() {
        Playlist p = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist sequential = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        // The shuffle mode is set before shuffle is called, and shuffle keeps index 2 as the
        // current track.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        // Repeat is OFF, so next returns false after the last track of the shuffled order and the
        // loop ends.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(2, (int) played.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        assertEquals(4, played.size());
        // getUri and indexOfUri use the shown order, so "a" stays at 0 and "b" at 1 whatever the
        // shuffle.
        assertEquals("a", p.getUri(0));
        assertEquals(1, p.indexOfUri("b"));
        // back through the same order
        for (int i = played.size() - 2; i >= 0; i--) {
            // Each previous must land on the index played just before, walking the shuffled order
            // backwards.
            p.previous();
            assertEquals(played.get(i), (Integer) p.getCurrentIndex());
        }
        assertTrue(p.hasSameOrder(p));
        // The shuffled order starts at index 2, so it can never equal the sequential order 0, 1,
        // 2, 3.
        assertFalse(p.hasSameOrder(sequential));
    }

    @Test
    public void expandableOnlyWithARemotePlaylistEntry() {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 has no playlist type, id 2 has "Playlist" in mixed case, and any other id,
                // here 3, gives the files, the third of which is an http .pls.
                return id == 1 ? new String[] {"asset", "FILE", "live_stream"}
                        : id == 2 ? new String[] {"asset", "file", "Playlist"}
                        : new String[] {"a.wav", "http://localhost/b.mp3", "http://localhost/c.pls"};
            }
        };
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // The first argument picks the type array and the second the files. Only array 2 is
        // expected to count, so the match on "Playlist" ignores case.
        assertFalse(Playlist.isExpandable(context, 1, 3));
        assertTrue(Playlist.isExpandable(context, 2, 3));
    }
}
