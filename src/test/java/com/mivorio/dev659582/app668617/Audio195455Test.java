/*
 * Tests the Audio195455 screen, which uses its own playlist manager class and whose list joins a
 * bundled tone with tracks read from an M3U playlist on the test server. It checks that remote
 * entries play and that refresh re-reads the playlist. It also checks that track info goes through
 * a different helper for the live stream, the bundled tone and a tone that cannot be read, and
 * that a screen recreated during a track-info request starts it again.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195455Test extends ScreenHarness<Audio195455> {
    /**
     * A one-element array, so a test can swap the playlist that the served lambda returns before a
     * refresh.
     */
    private final String[] m3u = {"#EXTM3U\n#EXTINF:3,Remote tone\nremote.wav\n#EXTINF:-1,Radio\nhttp://localhost:8765/stream\n"};

    public Audio195455Test() {
        super(Audio195455.class, 4, 10000);
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // The playlist, and the status page of the stream it lists
        serve("/", () -> "<html><body>3,1,9,50,7,128,Band - Song</body></html>");
        serve("/playlist.m3u", () -> m3u[0]);
        manager = Audio195455_PlaylistManager.class;
        open();
    }

    /** The titles of the rows that the list shows. */
    private String titles() {
        // Joins the titles of every child of the list with |, in row order.
        String titles = "";
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles += (i > 0 ? "|" : "") + texts(rows().getChildAt(i), R.id.title);
        }
        return titles;
    }

    @Test
    public void listsTheExpandedPlaylistPlaysATrackAndRefreshes() {
        assertEquals("Middle tone|Remote tone|Radio", titles());
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The relative entry remote.wav is resolved against the server address the playlist came
        // from.
        assertEquals("http://localhost:8765/remote.wav", service.getCurrentItem().uri);

        // The new playlist drops the #EXTM3U header; after refresh the bundled tone stays first
        // and the remote entries are replaced.
        m3u[0] = "#EXTINF:-1,Other radio\nhttp://localhost:8765/other\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("Middle tone|Other radio", titles());
        click(rows().getChildAt(1));
        assertEquals("Other radio", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoGoesThroughItsOwnHelpers() throws Exception {
        // The M3U's live stream: HtmlFetchTask and AudioActivityTrackLoadListener
        assertEquals("Radio\n\nBand - Song", texts(trackInfo(2), R.id.title_text));

        // The bundled tone: AssetInfoTask and AudioActivityTrackInfoListener, which leaves no track pending
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.description_text};
        assertEquals("Middle tone|Tone Maker|A short middle tone.", texts(trackInfo(0), ids));
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", toast());

        // A tone that cannot be opened: AudioActivityTrackResetRunnable shows its own texts
        service.getPlaylist().getItem(0).uri = "none.wav";
        assertEquals("Middle tone|null|A short middle tone.", texts(trackInfo(0), ids));
    }

    @Test
    public void aScreenRecreatedWhileGettingTrackInfoFetchesItBeforeItsPlaylistIsBack() {
        // Context item 6 on row 0 asks for track info, and the state is saved while that request
        // is still open.
        contextItem(0, 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Audio195455 recreated = Robolectric.buildActivity(Audio195455.class).setup(state).get();
        // The framework shows its managed dialogs again; Robolectric leaves that to the test
        recreated.showDialog(3);
        // Showing the dialog on the new screen is enough to start a fresh track-info task.
        assertNotNull(recreated.trackInfoTask);
    }
}
