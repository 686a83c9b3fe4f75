/*
 * Drives the main menu and the in-game pause menu with taps and keys. It checks the screen state
 * each choice reaches, that each back control returns to state 3, and how the sound flags and
 * music follow the settings confirm. The open helper steps right through the menu until menuIndex
 * matches, then taps the confirm rect, so a test must be on the main menu before calling it.
 * Static GameView and GameMenuScreen fields are set directly to reach cases such as the resume
 * offer, a short help panel or an unlocked level.
 */
package app.game.scene;

import android.view.KeyEvent;

import app.game.scene.level.LevelUtil;
import com.engine.ui.UiLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Main menu, settings, help, about, exit and the pause menu. */
public class MenuScreensTest extends GameTestBase {
    /** From the main menu, steps right to choice c and confirms it. */
    private void open(int c) {
        // The loop ends only when the index matches, so c must be one of the five choices, 0 to 4,
        // that the right step cycles through.
        while (GameMenuScreen.menuIndex != c) {
            tap(UiLayout.getRect(18, 3));
        }
        tap(UiLayout.getRect(18, 1));
    }

    @Test
    public void eachMainMenuChoiceOpensItsScreenAndItsBackReturns() throws InterruptedException {
        untilState(3, 100);
        // Background track 0 is the one expected on the main menu.
        assertEquals(0, GameView.sound.m_currentBgm);
        assertTrue(music().isPlaying());
        GameMenuScreen.menuIndex = 0;
        // One step right and then two left: 0 goes to 1, back to 0, then wraps to 4, the last of
        // five choices. The next right step wraps 4 back to 0.
        tap(UiLayout.getRect(18, 3));
        tap(UiLayout.getRect(18, 2));
        tap(UiLayout.getRect(18, 2));
        assertEquals(4, GameMenuScreen.menuIndex);
        tap(UiLayout.getRect(18, 3));
        assertEquals(0, GameMenuScreen.menuIndex);
        // Both arrays are indexed by menu choice: choice c must reach screens[c], and tapping
        // backs[c] there must return to state 3. Choices 1 and 4 share back rect (21, 5), and
        // choices 2 and 3 share (25, 1).
        int[] screens = {50, 8, 6, 7, 9};
        short[][] backs = {UiLayout.getRect(26, 24), UiLayout.getRect(21, 5), UiLayout.getRect(25, 1),
                UiLayout.getRect(25, 1), UiLayout.getRect(21, 5)};
        for (int c = 0; c < 5; c++) {
            open(c);
            untilState(screens[c], 10);
            tap(backs[c]);
            untilState(3, 10);
        }
        // the resume offer takes the confirm alone: the game loads, the choice under it stays shut
        GameView.level = 0;
        // With the offer open, the confirm on choice 0 sets nextState to 10 instead of opening the
        // level select that the loop above reached as state 50.
        GameView.resumeDialogOpen = true;
        GameMenuScreen.menuIndex = 0;
        tap(UiLayout.getRect(18, 1));
        assertEquals(10, GameView.nextState);
        // Loading needs real time, so each frame sleeps 2 ms, for at most 4000 frames before state
        // 11 is asserted.
        for (int i = 0; i < 4000 && GameView.state != 11; i++) {
            frames(1);
            Thread.sleep(2);
        }
        assertEquals(11, GameView.state);
    }

    @Test
    public void settingsConfirmSwitchesSoundAndCancelLeavesIt() {
        untilState(3, 100);
        open(1);
        untilState(8, 10);
        // Back rect (21, 5) leaves settings without a change, so music stays on.
        tap(UiLayout.getRect(21, 5));
        untilState(3, 10);
        assertTrue(GameView.sound.m_backMusicStatus);
        open(1);
        // Rect (21, 4) confirms, which turns off both the music flag and the sound flag and leaves
        // music() null.
        tap(UiLayout.getRect(21, 4));
        untilState(3, 10);
        assertFalse(GameView.sound.m_backMusicStatus);
        assertFalse(GameView.sound.m_soundStatus);
        assertNull(music());
        open(1);
        // The centre key confirms as well, switching both flags back on and restarting track 0.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        untilState(3, 10);
        assertTrue(GameView.sound.m_backMusicStatus && GameView.sound.m_soundStatus);
        assertEquals(0, GameView.sound.m_currentBgm);
        assertTrue(music().isPlaying());
    }

    @Test
    public void helpScrollsToItsLastLineAndAboutShowsItsText() {
        untilState(3, 100);
        open(2);
        untilState(6, 10);
        // every line counted as visible lies inside the panel at the pitch the help draws with
        short[] panel = UiLayout.getRect(24, 3);
        assertTrue(GameMenuScreen.visibleLines > 0);
        assertTrue(GameMenuScreen.visibleLines * (app.data.LookupTables.fontBottom + 5) <= panel[3]);
        int lines = GameMenuScreen.panelLines.length;
        GameMenuScreen.visibleLines = 3;   // a small panel, so that the text has to scroll
        // With three lines shown, tapping the down rect (24, 5) once per line stops at lines - 3,
        // the largest offset. For example, 10 lines give an offset of 7.
        for (int i = 0; i < lines; i++) {
            tap(UiLayout.getRect(24, 5));
        }
        assertEquals(lines - 3, GameMenuScreen.scrollOffset);
        // The up key moves back one line, to lines - 4.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(lines - 4, GameMenuScreen.scrollOffset);
        // The up rect (24, 4), tapped once per line, stops at 0 and goes no lower.
        for (int i = 0; i < lines; i++) {
            tap(UiLayout.getRect(24, 4));
        }
        assertEquals(0, GameMenuScreen.scrollOffset);
        key(KeyEvent.KEYCODE_BACK);
        untilState(3, 10);
        open(3);
        untilState(7, 10);
        // The about screen puts its own text in panelLines, which is joined here and searched for
        // a fixed digit string.
        assertTrue(String.join("", GameMenuScreen.panelLines).contains("4000000000"));
        tap(UiLayout.getRect(25, 1));
        untilState(3, 10);
    }

    @Test
    public void exitConfirmClosesTheActivity() {
        untilState(3, 100);
        // running is set first so that the exit confirm clearing it can be seen.
        GameView.running = true;
        open(4);
        untilState(9, 10);
        tap(UiLayout.getRect(21, 4));
        assertFalse(GameView.running);
        // what the game thread does once its loop ends
        GameView.suspended = false;
        view.run();
        // Both the activity finishing and the music being released follow from that single run
        // call.
        assertTrue(controller.get().isFinishing());
        assertNull(music());
    }

    @Test
    public void pauseMenuResumesKeepsTheClockAndQuitsToTheMenu() throws InterruptedException {
        untilState(3, 100);
        // Level 0 is unlocked so that its hit box on the select screen starts play.
        GameView.unlockedLevels[0] = 1;
        open(0);
        untilState(50, 10);
        tap(GameMenuScreen.hitBoxes[0]);
        for (int i = 0; i < 4000 && GameView.state != 11; i++) {
            frames(1);
            Thread.sleep(2);
        }
        assertEquals(11, GameView.state);
        // A raw rect at x 0, y 430, 50 by 50, opens the pause menu, state 15.
        short[] menu = {0, 430, 50, 50};
        tap(menu);
        untilState(15, 10);
        // The clock is sampled, then 1.5 s pass on the pause menu. After resuming with (36, 2),
        // elapsedTime must have grown by less than 1 s, so the paused time is not counted.
        long elapsed = GameView.elapsedTime;
        Thread.sleep(1500);
        tap(UiLayout.getRect(36, 2));
        untilState(11, 10);
        frames(1);
        assertTrue(GameView.elapsedTime < elapsed + 1000);
        // settings over the pause menu: off, then on with the level's track
        tap(menu);
        tap(UiLayout.getRect(36, 5));
        untilState(8, 10);
        tap(UiLayout.getRect(21, 4));
        untilState(15, 10);
        assertNull(music());
        tap(UiLayout.getRect(36, 5));
        tap(UiLayout.getRect(21, 4));
        untilState(15, 10);
        // The expected track is sceneType when it lies in 1 to 3, and 0 otherwise.
        assertEquals(GameView.sceneType >= 1 && GameView.sceneType <= 3 ? GameView.sceneType : 0,
                GameView.sound.m_currentBgm);
        assertTrue(music().isPlaying());
        // Help, opened from the pause menu, comes back to state 15 rather than to the main menu.
        tap(UiLayout.getRect(36, 3));
        untilState(6, 10);
        tap(UiLayout.getRect(25, 1));
        untilState(15, 10);
        // Rect (36, 4) opens state 16. Its back rect (21, 5) returns to the pause menu, and its
        // confirm (21, 4) goes to the main menu, clears LevelUtil.recordOffsets and brings back
        // track 0.
        tap(UiLayout.getRect(36, 4));
        untilState(16, 10);
        tap(UiLayout.getRect(21, 5));
        untilState(15, 10);
        tap(UiLayout.getRect(36, 4));
        tap(UiLayout.getRect(21, 4));
        untilState(3, 10);
        assertNull(LevelUtil.recordOffsets);
        assertEquals(0, GameView.sound.m_currentBgm);
        assertTrue(music().isPlaying());
    }
}
