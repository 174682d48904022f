package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/playlist_1", "Test");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleWalksEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        int last = playlist.getCurrentIndex();
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void underShuffleAPickedTrackLeadsAFreshOrderOfEveryTrack() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        int lastInOrder = playlist.getCurrentIndex();
        playlist.previous();
        playlist.setCurrentIndex(lastInOrder);
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
    }
}
