/*
 * Launches the game activity with each media track reported as sixty seconds long, and waits for
 * GameView.state to reach 3. It checks that background track 0 is flagged on and playing. Then,
 * with the game thread stopped and every track unplayable, it checks that playSound(1) returns and
 * leaves music() null.
 */
package app.game.scene;

import android.os.Looper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTestBase {
    @Override
    public void launch() {
        // keep the game's own thread running: this test starts the game as a player does
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
        // setup() takes the activity through create, start and resume before the test starts
        // polling.
        controller = org.robolectric.Robolectric.buildActivity(game.sms.LJXWS_MMSMS.class).setup();
    }

    @Test
    public void launchShowsMainMenuWithMenuMusic() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls for at most ten seconds, running queued main-looper work and sleeping 20 ms
        // between checks.
        while (GameView.state != 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, GameView.state);
        assertTrue(GameView.sound.m_backMusicStatus);
        assertEquals(0, GameView.sound.m_currentBgm);
        assertTrue(music().isPlaying());
        // a track that cannot be played is dropped, and the game goes on without music
        stopGameThread();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        // playSound runs on a daemon thread so that a hang ends as a failed isAlive check after
        // the 5-second join, instead of blocking the test.
        Thread track = new Thread(() -> GameView.sound.playSound(1));
        track.setDaemon(true);
        track.start();
        track.join(5000);
        assertFalse(track.isAlive());
        assertNull(music());
    }
}
