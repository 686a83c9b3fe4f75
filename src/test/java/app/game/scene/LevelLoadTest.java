/*
 * Checks level loading end to end, both from the level select by touch and directly by setting the
 * next state to the loading state 10. Before launch a saved-progress file with all 20 levels open
 * is written while the in-memory table opens only the first, so reaching level twenty shows the
 * file was read. Each load is checked for the chapter's music and background, spawned actors and
 * rules over the level records; other tests go through the fail and win screens to retry or go on,
 * checking that the level is rebuilt and old sprites are freed.
 */
package app.game.scene;

import android.app.AlertDialog;

import app.actor.PowerUpItem;
import app.game.scene.level.LevelUtil;
import com.engine.ui.UiLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LevelLoadTest extends GameTestBase {
    @Override
    public void launch() throws InterruptedException {
        // the saved progress of an install that has opened every level, as saveRecord writes it
        GameView.unlockedLevels = new byte[20];
        GameView.unlockedLevels[0] = 1;
        byte[] open = new byte[20];
        Arrays.fill(open, (byte) 1);
        try {
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "BuNiao_OpenLevel").toPath(), open);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Written before super.launch so the Activity's startup finds it.
        super.launch();
        GameView.backgroundStarted = false;
    }

    @After
    public void closeLevels() {
        // The file and the static table outlive the Activity, so both are reset for the next test.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "BuNiao_OpenLevel").delete();
        GameView.unlockedLevels = new byte[20];
        GameView.unlockedLevels[0] = 1;
    }

    /** Runs frames (the loader thread in between) until play begins. */
    private void untilPlay() throws InterruptedException {
        // At most 3000 frames, and loadProgress may never pass 100. While state 10 loads, a short
        // sleep gives the loader thread time between frames.
        for (int i = 0; i < 3000 && !(GameView.state == 11 && GameView.nextState == 11); i++) {
            frames(1);
            assertTrue(GameView.loadProgress <= 100);
            if (GameView.state == 10) {
                Thread.sleep(1);
            }
        }
        assertEquals(11, GameView.state);
        assertEquals(100, GameView.loadProgress);
    }

    private void startFromSelect(int n) throws InterruptedException {
        untilState(3, 100);
        GameMenuScreen.menuIndex = 0;   // "Start"
        // menuIndex 0 is set first so the tapped rectangle acts as Start, which leads to the level
        // select, state 50.
        tap(UiLayout.getRect(18, 1));
        untilState(50, 20);
        assertEquals(0, GameMenuScreen.selectedLevel);
        // Level 0 is already selected on entry, so only other levels need the extra highlighting
        // tap.
        if (n != 0) {
            tap(GameMenuScreen.hitBoxes[n]);   // a first touch only highlights the level
            assertEquals(50, GameView.nextState);
        }
        tap(GameMenuScreen.hitBoxes[n]);
        assertEquals(n, GameView.level);
        untilPlay();
    }

    private void load(int n, int last) throws InterruptedException {
        GameView.level = n;
        GameView.lastLevel = last;
        // Skips the menus: state 10 loads level n, with lastLevel as the level left before it.
        GameView.loadMode = 0;
        GameView.setNextState((byte) 10);
        untilPlay();
    }

    /** The track of the chapter: sceneFlags 4, 8, 2 give tracks 1, 2, 3. */
    private static void assertChapter(int track) {
        assertEquals(track, GameView.sceneType);
        assertEquals(track, GameView.sound.m_currentBgm);
        assertNotNull(GameView.backgroundImage);
        // Only track 3 has a frame array, of 8 frames; the other chapters have none.
        assertEquals(track == 3 ? 8 : 0, GameView.backgroundFrames == null ? 0 : GameView.backgroundFrames.length);
    }

    private static void assertAllSpawned() {
        for (int i = 0; i < LevelUtil.actorCount; i++) {
            assertTrue("actor " + i + " of level " + GameView.level, GameView.actorSlots[i] >= 0);
        }
        assertNotNull(GameView.waitScene);
        assertNotNull(GameView.blastScene);
    }

    private static int record(int actor, int k) {
        // records is one flat array; recordOffsets gives where an actor's record starts and k the
        // field within it, as in record(i, 6).
        return LevelUtil.records[LevelUtil.recordOffsets[actor] + k];
    }

    @Test
    public void levelOneStartsFromTheLevelSelect() throws InterruptedException {
        startFromSelect(0);
        assertChapter(1);
        assertTrue(music().isPlaying());
        assertAllSpawned();
        assertEquals(800, GameView.map.m_mapData.m_widthInPixels);
        assertEquals(480, GameView.map.m_mapData.m_heightInPixels);
        frames(30);
        assertEquals(100, GameView.loadProgress);
        // a throw plays the pig's once-only action; its end (Renderer flag 4) brings the pig back to idle
        long t = android.os.SystemClock.uptimeMillis();
        // Only a down is sent; the loops below wait up to 10 frames for the throw to start (state
        // 1), then up to 20 for it to end, and n > 1 shows it lasted more than one frame.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 300, 0));
        int n = 0;
        for (; n < 10 && GameView.waitScene.state != 1; n++) {
            frames(1);
        }
        assertEquals(1, GameView.waitScene.state);
        for (n = 0; n < 20 && GameView.waitScene.state == 1; n++) {
            frames(1);
        }
        assertEquals(0, GameView.waitScene.state);
        assertTrue(n > 1);
    }

    @Test
    public void savedProgressOpensLevelTwenty() throws InterruptedException {
        assertEquals(1, GameView.unlockedLevels[19]);
        startFromSelect(19);
        assertChapter(3);
        assertTrue(music().isPlaying());
        assertAllSpawned();
    }

    @Test
    public void everyLevelLoadsWithItsActorsAndMusic() throws InterruptedException {
        untilState(3, 100);
        // Indexed by type 1 to 7 and, for types 1 to 3, by the size kept in field 6; other types
        // use size 0.
        boolean[][] seen = new boolean[8][3];
        for (int n = 0; n < 20; n++) {
            load(n, n - 1);
            int flags = LevelUtil.sceneFlags;
            assertTrue(flags == 4 || flags == 8 || flags == 2);
            assertChapter(flags == 4 ? 1 : flags == 8 ? 2 : 3);
            assertTrue(music().isPlaying());
            assertAllSpawned();
            // Actor 0 must be of type 0; special counts the types of the others, 0 to 16.
            assertEquals(0, LevelUtil.typeOf(record(0, 0)));
            int value = 0;
            int[] special = new int[17];
            for (int i = 1; i < LevelUtil.actorCount; i++) {
                int type = LevelUtil.typeOf(record(i, 0));
                special[type]++;
                if (type >= 1 && type <= 7) {
                    // Types 1 to 3 are worth rewardTable[type][size][1], type 6 the value in field
                    // 7, other types nothing; the sum must beat the level's target.
                    seen[type][type <= 3 ? record(i, 6) : 0] = true;
                    value += type <= 3 ? PowerUpItem.rewardTable[type][record(i, 6)][1] : type == 6 ? record(i, 7) : 0;
                }
                if (type == 9) {
                    // Each type-9 actor must carry bit 4 in field 2.
                    assertEquals(4, record(i, 2) & 4);
                }
            }
            // Exactly one actor each of types 9, 16 and 15 per level.
            assertEquals(1, special[9]);
            assertEquals(1, special[16]);
            assertEquals(1, special[15]);
            assertTrue("level " + n, value > GameView.targetScores[n]);
        }
        // Across the 20 levels each type from 1 to 7 must appear, and types 1 to 3 in all three
        // sizes.
        for (int type = 1; type <= 7; type++) {
            for (int size = 0; size < (type <= 3 ? 3 : 1); size++) {
                assertTrue(type + "/" + size, seen[type][size]);
            }
        }
    }

    @Test
    public void retryFromFailAndWinReloadsTheSameLevel() throws InterruptedException {
        untilState(3, 100);
        load(5, -1);
        // fail: time is up below the target, the skip offer is refused
        GameView.score = 0;
        GameView.levelFinished = true;
        AlertDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            frames(1);
            Thread.sleep(5);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        untilState(13, 20);
        // Kept to show that the reload gives a new array with equal contents.
        short[] before = LevelUtil.records;
        tap(GameView.failRetryRect);
        untilState(11, 20);
        assertEquals(5, GameView.level);
        assertNotSame(before, LevelUtil.records);
        assertTrue(Arrays.equals(before, LevelUtil.records));
        assertEquals(0, GameView.score);
        assertFalse(GameView.levelFinished);
        assertAllSpawned();
        assertChapter(1);
        int collectible = 0;
        for (int i = 0; i < LevelUtil.actorCount; i++) {
            // Actors with bit 0x40 in field 2 count as collectible; the reload must restore that
            // count.
            collectible += (record(i, 2) & 0x40) != 0 ? 1 : 0;
        }
        assertEquals(collectible, GameView.collectibleCount);
        // win: the target is reached, then retry
        GameView.score = GameView.targetScores[5];
        GameView.levelFinished = true;
        untilState(14, 20);
        tap(GameView.winRetryRect);
        untilState(11, 20);
        assertEquals(5, GameView.level);
        assertEquals(0, GameView.score);
        assertEquals(collectible, GameView.collectibleCount);
    }

    @Test
    public void nextLevelReleasesThePreviousLevelsSprites() throws InterruptedException {
        untilState(3, 100);
        load(2, -1);
        // Slot 9 is filled for level index 2 and must be freed once index 3 loads.
        assertNotNull(LevelUtil.sprites[9]);   // level 3 has birds, level 4 none
        GameView.score = GameView.targetScores[2];
        GameView.levelFinished = true;
        untilState(14, 20);
        tap(GameView.winNextRect);
        untilPlay();
        assertEquals(3, GameView.level);
        // lastLevel becomes the level just left.
        assertEquals(2, GameView.lastLevel);
        assertNull(LevelUtil.sprites[9]);
        assertNull(LevelUtil.sheets[9]);
        assertNotNull(LevelUtil.sprites[10]);   // its snags
        assertAllSpawned();
    }
}
