/*
 * Ends levels by pushing the clock past timeLimit with a chosen score, then checks what follows.
 * After a win that means gold, best scores, unlocks and saved records; after a score below target,
 * the dialog offered and both answers to it. It also covers the next and retry buttons, a relaunch
 * that reads the records back, and the activity pausing and resuming. playLevel goes through the
 * menus and waits with waitForState. awaitDialog waits for a showing AlertDialog other than the
 * one passed, so a second offer can be told apart from the first. The order's outcome is steered
 * through c_2.testResult, which is set back to 401 in finally.
 */
package app.game.scene;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.engine.ui.UiLayout;

import game.sms.LJXWS_MMSMS;
import mm.sms.purchasesdk.c_2;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The end of a level (win 14, fail 13, the skip-level offer), saved progress and the phone's pause. */
public class ResultsTest extends GameTestBase {

    /** From the main menu through the level select into level lvl, played (state 11). */
    private void playLevel(int lvl) throws InterruptedException {
        untilState(3, 200);
        GameView.unlockedLevels[lvl] = 1;
        GameView.backgroundStarted = false;
        GameMenuScreen.menuIndex = 0;
        tap(UiLayout.getRect(18, 1));
        untilState(50, 20);
        // selectedLevel is set first, so a single tap on the hit box starts lvl instead of only
        // selecting it.
        GameMenuScreen.selectedLevel = lvl;
        tap(GameMenuScreen.hitBoxes[lvl]);
        waitForState(11);
        frames(1);
    }

    /** Runs frames, with real time passing for the loader and "Background" threads. */
    private void waitForState(int wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // The wait is bounded by 20 s of wall-clock time, not by a frame count. Both state and
        // nextState must match, so no switch is still pending.
        while (!(GameView.state == wanted && GameView.nextState == wanted) && System.currentTimeMillis() < end) {
            frames(1);
            Thread.sleep(1);
        }
        assertEquals(wanted, GameView.state);
    }

    /** The level ends with this score: its clock runs out. */
    private void endLevel(int score) {
        GameView.score = score;
        // Moving startTime back by timeLimit + 1 ms puts the clock just past its limit, and two
        // frames let the level end and its screen open.
        GameView.startTime -= GameView.timeLimit + 1;
        frames(2);
    }

    private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Keeps waiting while there is no dialog, the dialog is still the previous one, or it is
        // not yet showing, for up to 10 s.
        while ((dialog == null || dialog == previous || !dialog.isShowing()) && System.currentTimeMillis() < end) {
            frames(1);
            Thread.sleep(5);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotSame(previous, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void winAwardsGoldKeepsTheBetterBestUnlocksAndSaves() throws InterruptedException {
        GameView.gold = 100;
        GameView.bestScores[0] = 1800;
        GameView.unlockedLevels[1] = 0;
        playLevel(0);
        GameView.itemUseCounts[0] = 1;
        endLevel(2000);
        assertEquals(14, GameView.state);
        // 100 + 15 (1500 / 100) + 3 + 20 (2000 / 100) = 138, the value read back below.
        assertEquals(100 + 1500 / 100 + 3 + 2000 / 100, GameView.gold);
        assertEquals(2000, GameView.bestScores[0]);
        assertEquals(1, GameView.unlockedLevels[1]);
        GameView.gold = 0;
        GameView.bestScores[0] = 0;
        GameView.unlockedLevels[1] = 0;
        // The fields were zeroed, so the values asserted next come from the three saved records.
        GameView.loadRecord("BuNiao_HavaGold");
        GameView.loadRecord("BuNiao_BestScore");
        GameView.loadRecord("BuNiao_OpenLevel");
        assertEquals(138, GameView.gold);
        assertEquals(2000, GameView.bestScores[0]);
        assertEquals(1, GameView.unlockedLevels[1]);

        tap(UiLayout.getRect(42, 4));                    // retry: a fresh score and clock
        waitForState(11);
        frames(1);
        assertEquals(0, GameView.score);
        assertTrue(GameView.elapsedTime < 1000);
        endLevel(1600);                                  // won again, below the best
        assertEquals(14, GameView.state);
        // 138 + 15 + 16 (1600 / 100) = 169. The best stays 2000 because 1600 is lower.
        assertEquals(138 + 15 + 16, GameView.gold);
        assertEquals(2000, GameView.bestScores[0]);

        tap(UiLayout.getRect(43, 1));                    // menu
        untilState(3, 20);
    }

    @Test
    public void nextLoadsTheNextLevelExceptAfterTheLast() throws InterruptedException {
        playLevel(0);
        endLevel(1500);
        // Rect (41, 1) sets level to 1 at once, and the load follows.
        tap(UiLayout.getRect(41, 1));
        assertEquals(1, GameView.level);
        waitForState(11);
        assertEquals(0, GameView.score);

        endLevel(1600);
        tap(UiLayout.getRect(43, 1));
        playLevel(19);
        endLevel(3000);
        assertEquals(14, GameView.state);
        // Level 19 is the last one tested, and there the same rect leaves both state 14 and level
        // 19 unchanged.
        tap(UiLayout.getRect(41, 1));
        frames(2);
        assertEquals(14, GameView.state);
        assertEquals(19, GameView.level);
    }

    @Test
    public void cancelFailsRetryStartsAfreshConfirmUnpaidFails() throws InterruptedException {
        playLevel(0);
        // The count is kept so the retry can be shown to restore it.
        int collectibles = GameView.collectibleCount;
        assertTrue(collectibles > 0);
        endLevel(700);
        AlertDialog dialog = awaitDialog(null);
        assertEquals("\u6e29\u99a8\u63d0\u793a", shadowOf(dialog).getTitle());
        // The negative button declines, and two frames later the level is in state 13.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames(2);
        assertEquals(13, GameView.state);

        tap(UiLayout.getRect(39, 2));                    // retry
        waitForState(11);
        frames(1);
        assertEquals(0, GameView.score);
        assertTrue(GameView.elapsedTime < 1000);
        assertEquals(collectibles, GameView.collectibleCount);
        assertEquals(0, app.game.scene.actor.PlayerActor.hookCount);

        int gold = GameView.gold;
        endLevel(700);                                   // offered again, bought, not paid
        AlertDialog again = awaitDialog(dialog);
        // The positive button starts an order. purchaseState's index is 7 once the main looper is
        // idled and -1 once the order is answered. With testResult at 401 the level fails, and
        // score and gold are unchanged.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, GameView.purchaseState.getIndex());
        waitForState(13);
        assertEquals(700, GameView.score);
        assertEquals(gold, GameView.gold);
        assertEquals(-1, GameView.purchaseState.getIndex());

        tap(UiLayout.getRect(39, 3));                    // menu
        untilState(3, 20);
    }

    @Test
    public void confirmPaidFinishesTheLevel() throws InterruptedException {
        playLevel(0);
        endLevel(700);
        // With testResult at 1001, the same button takes the level to state 14 with the score set
        // to the level's target.
        c_2.testResult = 1001;
        try {
            awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForState(14);
        } finally {
            c_2.testResult = 401;
        }
        assertEquals(GameView.targetScores[0], GameView.score);
    }

    @Test
    public void fourRecordsSurviveARelaunch() throws InterruptedException {
        // Each value is distinct so it can be recognised after reload, and saveRecord writes each
        // of the four records.
        GameView.gold = 4321;
        GameView.itemCounts = new int[]{1, 2, 3, 4, 5};
        Arrays.fill(GameView.unlockedLevels, (byte) 0);
        GameView.unlockedLevels[0] = 1;
        GameView.unlockedLevels[3] = 1;
        Arrays.fill(GameView.bestScores, 0);
        GameView.bestScores[3] = 777;
        for (String record : new String[]{"BuNiao_HavaGold", "BuNiao_SavaDaoju", "BuNiao_OpenLevel", "BuNiao_BestScore"}) {
            GameView.saveRecord(record);
        }
        // The activity is torn down and its thread stopped before the fields are zeroed, so the
        // asserted values must come back through the relaunched activity.
        controller.pause().stop().destroy();
        stopGameThread();
        GameView.gold = 0;
        Arrays.fill(GameView.itemCounts, 0);
        Arrays.fill(GameView.unlockedLevels, (byte) 0);
        Arrays.fill(GameView.bestScores, 0);

        controller = Robolectric.buildActivity(LJXWS_MMSMS.class).setup();
        // The GameView is the first child of the content view.
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        stopGameThread();
        assertEquals(4321, GameView.gold);
        assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(GameView.itemCounts));
        assertEquals(1, GameView.unlockedLevels[0]);
        assertEquals(1, GameView.unlockedLevels[3]);
        assertEquals(0, GameView.unlockedLevels[1]);
        assertEquals(777, GameView.bestScores[3]);
    }

    @Test
    public void phonePauseStopsThreadAndMusicAndKeepsTheClock() throws InterruptedException {
        playLevel(0);
        Thread.sleep(300);
        frames(1);
        long before = GameView.elapsedTime;
        // 300 ms of real play must show up in elapsedTime.
        assertTrue(before >= 300);
        assertTrue(music().isPlaying());
        // Pausing the activity sets gameThread to null and stops the music.
        controller.pause();
        assertNull(GameView.gameThread);
        assertTrue(!music().isPlaying());
        // 2 s away adds less than 1 s to elapsedTime, so time spent paused is not counted.
        Thread.sleep(2000);
        controller.resume();
        assertTrue(GameView.gameThread.isAlive());
        stopGameThread();
        assertTrue(music().isPlaying());
        frames(1);
        assertTrue(GameView.elapsedTime >= before);
        assertTrue(GameView.elapsedTime - before < 1000);
        assertEquals(11, GameView.state);
    }
}
