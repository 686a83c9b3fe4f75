/*
 * Plays level index 5, and level 0 for the pause and end tests. Each test places actors under the
 * claw's pivot and throws the claw straight down, then checks hooking, haul speed, scoring, items,
 * the lucky egg's roll, barrel blasts, snags, birds, pausing and how a level ends. play resets
 * item counts, active item flags and the random source, goes through the main menu and level
 * select, and runs frames until state and nextState are both 11. throwAt and untilBack bracket
 * each throw. The first sets idleTimer so the tap lands while the claw hangs straight down, and
 * the second waits until the claw is back in state 0 and no longer hooking.
 */
package app.game.scene;

import android.os.Looper;

import app.actor.LootScene;
import app.actor.Scene;
import app.actor.TimerItem;
import app.actor.TimerScene;
import app.game.scene.actor.PlayerActor;
import app.game.scene.level.LevelUtil;
import com.engine.ui.UiLayout;
import game.camera.Camera;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The play screen: level 6 (index 5) holds every kind of actor; records as tools/make_assets.py writes them. */
public class PlayTest extends GameTestBase {
    /**
     * Record indexes of level 5's actors, looked up through actorSlots. BIRD + 1 is a second bird.
     */
    private static final int ORDINARY = 4, JUNK = 8, BIRD = 10, BARREL = 15, SNAG = 16, EGG = 17, PRECIOUS = 19;
    /**
     * The value the stubbed Random in luckyEggRollsItsPrize returns; egg sets it before each
     * catch.
     */
    private static int roll;

    /** Starts level n from the main menu with two of each item. */
    private void play(int n) throws InterruptedException {
        untilState(3, 100);
        GameView.unlockedLevels[n] = 1;
        GameView.itemCounts = new int[]{2, 2, 2, 2, 2};
        // These static fields are shared across tests, so they are reset here and each level
        // starts with no item in effect and random null.
        GameView.backgroundStarted = false;
        GameView.random = null;
        GameView.bombActive = GameView.cloverActive = GameView.stoneBookActive = GameView.strengthActive = GameView.diamondActive = GameView.shakeOn = false;
        GameMenuScreen.menuIndex = 0;
        tap(UiLayout.getRect(18, 1));
        untilState(50, 20);
        tap(GameMenuScreen.hitBoxes[n]);
        // On the select screen the first tap on an open level only selects it, and level 0 is
        // already selected when the screen opens, so every level but 0 needs a second tap.
        if (n != 0) {
            tap(GameMenuScreen.hitBoxes[n]);
        }
        // Sleeps 1 ms only while state is 10, giving the loader real time. Both state and
        // nextState must be 11 so that no switch is still pending.
        for (int i = 0; i < 3000 && !(GameView.state == 11 && GameView.nextState == 11); i++) {
            frames(1);
            Thread.sleep(GameView.state == 10 ? 1 : 0);
        }
        assertEquals(11, GameView.state);
        frames(2);
    }

    private static Scene actor(int record) {
        // actorSlots maps a record index to a slot in actors. A delivered or destroyed actor's
        // slot becomes -1, so call this only while the record still has a slot.
        return GameView.actors[GameView.actorSlots[record]];
    }

    private static PlayerActor claw() {
        return GameView.player;
    }

    /** Puts a under the pivot at y and throws the claw straight down at it. */
    private void throwAt(Scene a, int y) {
        // Positions are fixed point with 8 fraction bits, so y << 8 puts the actor at y pixels.
        // For example, 140 becomes 35840.
        a.posX = claw().spawnX;
        a.posY = y << 8;
        PlayerActor.idleTimer = 102;   // the tap is seen on the second frame, which hangs straight down
        tap(400, 300);
        // The claw must still be at its spawn x, which shows it was hanging straight down when
        // thrown.
        assertEquals(claw().spawnX, claw().posX);
    }

    /** Frames until the claw swings again after a throw. */
    private void untilBack() {
        // The wait is capped at 200 frames; the asserts below fail if the claw is still out.
        for (int i = 0; i < 200 && (claw().state != 0 || PlayerActor.hooking); i++) {
            frames(1);
        }
        assertFalse(PlayerActor.hooking);
        assertNull(PlayerActor.target);
    }

    private void catchAt(Scene a) {
        throwAt(a, 140);
        untilBack();
    }

    private void item(int i) {
        // Items 0 to 2 map to rect group 34, entries 1 to 3, and items 3 and 4 map to group 32,
        // entries 1 and 2. For example, i = 4 gives (32, 2).
        tap(UiLayout.getRect(i < 3 ? 34 : 32, i < 3 ? i + 1 : i - 2));
    }

    @Test
    public void throwHooksHaulsAndScoresOnArrival() throws InterruptedException {
        play(5);
        assertTrue(PlayerActor.swinging);
        Scene item = actor(ORDINARY);   // 500 at pull class 2
        throwAt(item, 140);
        assertSame(item, PlayerActor.target);
        assertEquals(1, GameView.waitScene.state);    // the pig throws
        assertEquals(1, GameView.blastScene.state);   // the beam is drawn
        assertFalse(PlayerActor.swinging);
        for (int i = 0; i < 20 && item.state != 8; i++) {   // the grab plays, then the haul
            frames(1);
        }
        // One haul frame lifts the claw 4 px, which is 4 << 8 in fixed point, the step for pull
        // class 2.
        int y = claw().posY;
        frames(1);
        assertEquals(4 << 8, y - claw().posY);
        // Score is added only on arrival, not when the item is grabbed.
        assertEquals(0, GameView.score);
        untilBack();
        assertEquals(500, GameView.score);
        assertEquals(1, PlayerActor.hookCount);
        // The delivered actor's slot becomes -1.
        assertEquals(-1, GameView.actorSlots[ORDINARY]);
        assertEquals(0, GameView.blastScene.state);
        // on a map wider than the screen the camera eases toward its target, 15 px a frame
        GameView.map.m_mapData.m_widthInPixels = 1600;
        // The width is restored in finally because GameView.map is shared with later tests.
        try {
            Camera.setView(1000, 240);
            int x = Camera.scrollX;
            Camera.updateCamera(true);
            Camera.updateCamera(true);
            // Two eased frames of 15 px each move scrollX by 30.
            assertEquals(x + 30, Camera.scrollX);
        } finally {
            GameView.map.m_mapData.m_widthInPixels = 800;
        }
    }

    @Test
    public void bombWorksOnlyWhileHaulingAndDestroysTheHaul() throws InterruptedException {
        play(5);
        // Before any throw, the bomb has no effect and none is spent.
        item(0);
        assertEquals(2, GameView.itemCounts[0]);
        assertFalse(GameView.bombActive);
        Scene item = actor(ORDINARY);
        throwAt(item, 140);
        item(0);                                      // used during the grab, taken when the haul starts
        assertEquals(1, GameView.itemCounts[0]);
        for (int i = 0; i < 20 && !item.destroyed; i++) {
            frames(1);
        }
        // The hauled actor ends in state 2, and one collectible fewer remains, 15.
        assertEquals(2, item.state);                  // blown up
        assertEquals(7, claw().pullClass);          // back empty at full speed
        assertEquals(15, GameView.collectibleCount);
        untilBack();
        // Ten more frames show that no late score arrives for the destroyed item.
        frames(10);
        assertEquals(0, GameView.score);
        assertEquals(0, PlayerActor.hookCount);
        assertEquals(-1, GameView.actorSlots[ORDINARY]);
        // The count is overwritten with 9 and then reloaded from the saved record, which must hold
        // 1.
        GameView.itemCounts[0] = 9;
        GameView.loadRecord("BuNiao_SavaDaoju");    // the use was saved
        assertEquals(1, GameView.itemCounts[0]);
    }

    @Test
    public void itemsChangeValueAndPullAndReplaceEachOther() throws InterruptedException {
        play(5);
        GameView.itemCounts[1] = 0;
        item(1);                    // none left: the button does nothing
        assertFalse(GameView.cloverActive);
        GameView.itemCounts[1] = 1;
        item(1);
        assertTrue(GameView.cloverActive);
        // Strength replaces the clover and the diamond replaces strength, but the stone book can
        // stay on alongside the diamond.
        item(3);
        assertTrue(GameView.strengthActive);
        assertFalse(GameView.cloverActive);
        item(4);
        assertTrue(GameView.diamondActive);
        assertFalse(GameView.strengthActive);
        item(2);
        assertTrue(GameView.stoneBookActive && GameView.diamondActive);
        // Using the stone book spends one of its two.
        assertEquals(1, GameView.itemCounts[2]);
        catchAt(actor(JUNK));       // 25, worth 600 with the stone book
        assertEquals(600, GameView.score);
        catchAt(actor(PRECIOUS));   // 500, worth 800 with the diamond
        assertEquals(1400, GameView.score);
        item(3);
        Scene item = actor(ORDINARY);
        throwAt(item, 140);
        for (int i = 0; i < 20 && item.state != 8; i++) {   // the grab plays, then the haul
            frames(1);
        }
        frames(1);
        assertEquals(7, claw().pullClass);   // strength: full speed instead of class 2
        untilBack();
        // The 1400 from before plus the ordinary item's 500 makes 1900.
        assertEquals(1900, GameView.score);
    }

    /** Hooks the egg with the next roll fixed, delivers it and puts it back in the level. */
    private void egg(int value) {
        roll = value;
        catchAt(actor(EGG));
        assertEquals(0, LootScene.rollResult);
        // After delivery, rollResult is back to 0. The egg's flag word is read from records at
        // recordOffsets[EGG] + 2, and bit 2 is cleared and written back, so the next call can hook
        // the egg again.
        Scene.setActorFlags(EGG, LevelUtil.records[LevelUtil.recordOffsets[EGG] + 2] & ~2);
        frames(1);
    }

    @Test
    public void luckyEggRollsItsPrize() throws InterruptedException {
        play(5);
        // nextInt ignores its bound and returns roll, so each egg's outcome is fixed by the value
        // passed to egg.
        GameView.random = new java.util.Random() {
            @Override
            public int nextInt(int bound) {
                return roll;
            }
        };
        try {
            egg(20);   // tiers 15, 25: a curse, every haul slow
            assertEquals(1, TimerScene.popupFrame);
            assertTrue(GameView.shakeOn);
            item(1);   // clover: 20 is now a bomb
            assertFalse(GameView.shakeOn);
            egg(20);
            assertEquals(2, TimerScene.popupFrame);
            // The won bomb raises the bomb count from 2 to 3.
            assertEquals(3, GameView.itemCounts[0]);
            GameView.itemCounts[0] = 0;
            GameView.loadRecord("BuNiao_SavaDaoju");   // the won bomb was saved
            assertEquals(3, GameView.itemCounts[0]);
            egg(50);   // strength, which replaces the clover
            assertTrue(GameView.strengthActive);
            assertFalse(GameView.cloverActive);
            // The score is still 0, because the prizes so far gave effects and items, not points.
            assertEquals(0, GameView.score);
            egg(80);   // 800
            assertEquals(12, TimerScene.popupFrame);
            assertEquals(800, GameView.score);
        } finally {
            GameView.random = null;
        }
    }

    @Test
    public void barrelBlowsUpItsNeighboursAndTheClawComesBackEmpty() throws InterruptedException {
        play(5);
        Scene near = actor(JUNK);
        Scene far = actor(PRECIOUS);
        Scene barrel = actor(BARREL);
        // << binds more loosely than +, so this is ((spawnX >> 8) + 70) << 8: 70 px right of the
        // pivot, back in fixed point.
        near.posX = (claw().spawnX >> 8) + 70 << 8;   // 22 px beside the barrel's box
        near.posY = 150 << 8;
        actor(BIRD).posX = 150 << 8;                  // birds out of the blast
        actor(BIRD + 1).posX = 650 << 8;
        throwAt(actor(BARREL), 150);                  // 38 px below the pig
        // Right after the throw the claw is in state 6 and the barrel in state 2, and the near
        // junk has already lost its slot.
        assertEquals(6, claw().state);
        assertEquals(2, GameView.actors[GameView.actorSlots[BARREL]].state);
        assertEquals(-1, GameView.actorSlots[JUNK]);
        assertEquals(15, GameView.collectibleCount);
        untilBack();
        frames(12);
        assertEquals(-1, GameView.actorSlots[BARREL]);
        // The far precious item keeps its slot, so the blast reached only the nearby actor.
        assertSame(far, actor(PRECIOUS));
        assertEquals(0, GameView.score);
        far.posX = barrel.posX;   // the same barrel, reset, blows up once more
        far.posY = barrel.posY;
        // start resets the barrel, and onCaught sets off its blast directly without a throw,
        // taking the precious item just moved onto it.
        barrel.start();
        barrel.onCaught();
        assertEquals(-1, GameView.actorSlots[PRECIOUS]);
    }

    @Test
    public void snagHoldsTheClawThenIsPulledOut() throws InterruptedException {
        play(5);
        Scene snag = actor(SNAG);
        throwAt(snag, 140);
        assertEquals(1, snag.state);
        // At pull class 0 the claw does not move, as the next ten frames show.
        assertEquals(0, claw().pullClass);
        int y = claw().posY;
        frames(10);
        assertEquals(y, claw().posY);
        assertEquals(2, claw().state);
        // Moving TimerItem.startTime back 3001 ms makes the hold more than three seconds old, so
        // one frame switches the claw to pull class 7.
        TimerItem.startTime -= 3001;   // three seconds held
        frames(1);
        assertEquals(7, claw().pullClass);
        untilBack();
        // The snag leaves the level without points or a hook count.
        assertEquals(-1, GameView.actorSlots[SNAG]);
        assertEquals(0, GameView.score);
        assertEquals(0, PlayerActor.hookCount);
    }

    @Test
    public void birdFliesBetweenItsEdgesAndCanBeCaught() throws InterruptedException {
        play(5);
        Scene bird = actor(BIRD);   // flies right first, lane 110..380
        // The bird is placed 1 px short of its right edge, 380. One frame clamps it to 380 and
        // sets frame 1, and the next moves it 2 px left, to 378.
        bird.posX = 379 << 8;
        frames(1);
        assertEquals(380 << 8, bird.posX);
        assertEquals(1, bird.frameIndex);
        frames(1);
        assertEquals(378 << 8, bird.posX);
        throwAt(bird, 140);
        assertSame(bird, PlayerActor.target);
        // A bird is hauled at pull class 5.
        assertEquals(5, claw().pullClass);
        untilBack();
        assertEquals(300, GameView.score);
        assertEquals(1, PlayerActor.hookCount);
    }

    @Test
    public void rightSoftButtonPausesClockClawAndMusicLeftOpensMenu() throws InterruptedException {
        play(0);
        assertTrue(music().isPlaying());
        // The tap at (775, 455) turns pause on and stops the music; the same tap at 481 turns it
        // off.
        tap(775, 455);
        assertTrue(GameView.paused);
        assertFalse(music().isPlaying());
        int x = claw().posX;
        long elapsed = GameView.elapsedTime;
        // While paused, 30 ms and a tap change neither the claw's state and x nor elapsedTime.
        Thread.sleep(30);
        tap(400, 300);
        assertEquals(0, claw().state);
        assertEquals(x, claw().posX);
        assertEquals(elapsed, GameView.elapsedTime);
        tap(775, 455);
        assertFalse(GameView.paused);
        assertTrue(music().isPlaying());
        // After unpausing, real time and two frames move both the clock and the claw again.
        Thread.sleep(30);
        frames(2);
        assertTrue(GameView.elapsedTime > elapsed);
        assertTrue(claw().posX != x);
        // The left soft button at (25, 455) opens the pause menu, state 15.
        tap(25, 455);
        untilState(15, 10);
    }

    @Test
    public void deliveringTheLastCollectibleEndsTheLevel() throws InterruptedException {
        play(0);   // 13 collectibles, records 4..16; 2300 in all, target 1500
        PlayerActor.idleTimer = 102;   // straight down between them: back empty from the edge
        tap(400, 300);
        untilBack();
        assertEquals(0, GameView.score);
        // Record 11 is thrown at and the bomb is used on its haul, so it leaves without points.
        // The loop then catches every other record.
        throwAt(actor(11), 140);
        item(0);
        untilBack();
        for (int i = 4; i <= 16; i++) {
            if (i != 11) {
                // State is checked before each catch, so the level must not end before the last
                // one.
                assertEquals(11, GameView.state);
                catchAt(actor(i));
            }
        }
        assertTrue(GameView.levelFinished);
        // The 2300 total less record 11's 25 gives 2275.
        assertEquals(2275, GameView.score);
        untilState(14, 10);
        tap(UiLayout.getRect(42, 4));   // retry counts the level afresh
        untilState(11, 100);
        // After the retry there are 13 collectibles again and hookCount is back to 0.
        assertEquals(13, GameView.collectibleCount);
        assertEquals(0, PlayerActor.hookCount);
    }

    @Test
    public void timeUpWinsAtTheTargetAndOffersTheSkipBelowIt() throws InterruptedException {
        play(0);
        // startTime is set timeLimit + 1 ms in the past, so the next frame finds the clock
        // expired. At 1500, the target, the level reaches state 14.
        GameView.score = 1500;
        GameView.startTime = System.currentTimeMillis() - GameView.timeLimit - 1;
        untilState(14, 10);
        tap(UiLayout.getRect(42, 4));
        untilState(11, 100);
        GameView.score = 1499;
        GameView.startTime = System.currentTimeMillis() - GameView.timeLimit - 1;
        // At 1499 a dialog is expected instead. The main looper is idled each frame so the posted
        // dialog gets shown, and state stays 11 while it is open.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            frames(1);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(11, GameView.state);
    }
}
