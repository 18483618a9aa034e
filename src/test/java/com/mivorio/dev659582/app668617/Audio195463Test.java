/*
 * Tests the Audio195463 screen, whose list adds tracks from a PLS playlist on the test server to a
 * bundled beep. It checks that a remote entry plays and that track info shows the beep's tags,
 * genre and URL.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195463Test extends ScreenHarness<Audio195463> {
    public Audio195463Test() {
        super(Audio195463.class, 5, 10000);
    }

    /** Serves the remote playlist and opens the screen from the launcher's sixth row. */
    @Before
    public void openFromTheLauncher() throws Exception {
        serve("/playlist.pls", () -> "[playlist]\nFile1=/radio.mp3\nTitle1=Radio song\nLength1=60\n");
        manager = Audio195463_PlaylistManager.class;
        open();
    }

    @Test
    public void listsItsTracksFromTheExpandedPlaylistAndATapPlaysOne() {
        assertEquals("Beep|Radio song", texts(row(0), R.id.title) + "|" + texts(row(1), R.id.title));
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8765/radio.mp3", service.getCurrentItem().uri);
        assertEquals("Radio song", texts(R.id.track_title));
    }

    @Test
    public void toneTrackInfoShowsGenreAndUrl() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "beep");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("beep"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("beep"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Chiptune");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_text};
        // The year heading and text are reused for the genre, and the description heading and text
        // show the track's URL.
        assertEquals("Beep|Tone Maker|Genre|Chiptune|null|URL|tones/beep.wav", texts(trackInfo(0), ids));

        // A bundled track that cannot be opened shows its title and URL alone
        service.getPlaylist().getItem(0).uri = "none.wav";
        // Only the title and URL survive a failed read; the artist, genre and genre heading read
        // as null.
        assertEquals("Beep|null|null|null|null|URL|none.wav", texts(trackInfo(0), ids));
    }
}
