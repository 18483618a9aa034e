/*
 * Drives the Audio195446 screen through ScreenHarness under Robolectric. One test checks the three
 * track rows, then taps the second: the service should play the beep and a started intent should
 * carry the screen's own cache file name. The other test serves a status page for the live stream
 * and checks the track-info dialog built from it.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio195446Test extends ScreenHarness<Audio195446> {
    public Audio195446Test() {
        super(Audio195446.class, 2, 100000);
    }

    @Before
    public void openFromTheLauncher() {
        open();
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        assertEquals("Middle tone|Beep|Live stream", texts(row(0), R.id.title) + "|"
                + texts(row(1), R.id.title) + "|" + texts(row(2), R.id.title));
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tones/beep.wav", service.getCurrentItem().uri);
        assertEquals("Beep", texts(R.id.track_title));
        assertTrue(started.stream().anyMatch(i -> "Audio195446_cache.dat".equals(
                i.getStringExtra(P + "extra.FILENAME"))));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatusPage() throws Exception {
        // The comma-separated body feeds the dialog below: 3 becomes listeners, 9 peak, 50 max, 2
        // unique and 128 the bitrate, and the song title's HTML entity comes out decoded as &.
        serve("/7.html", () -> "<html><body>3,1,9,50,2,128,Night &amp; Day</body></html>");
        contextItem(2, 6); // Track info
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        assertTrue(task instanceof HtmlFetchTask);
        // The fetch runs in the background, so the test blocks on it for up to 20 seconds before
        // it looks for the dialog.
        task.get(20, TimeUnit.SECONDS);
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String nl = System.lineSeparator();
        assertEquals("Live stream" + nl + nl + "Night & Day|null|Status: online" + nl + "Listeners: 3 (2 unique)" + nl
                + "Peak listeners: 9" + nl + "Max listeners: 50" + nl + "Bitrate: 128 kbps|A live stream from the server",
                texts(info.findViewById(R.id.scrollview).getRootView(), R.id.title_text, R.id.artist_text,
                R.id.shoutcast_text, R.id.description_text));
    }
}
