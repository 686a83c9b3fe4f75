/*
 * Covers the level select, the item shop, and the item and gold pack screens. The tests select and
 * start levels, move the shop cursor by tap and arrow keys, buy with gold or fail for lack of it,
 * skip items priced 0, and grant packs only for orders answered with testResult 1001.
 * toLevelSelect zeroes items, opens only levels 0 and 1 and clears purchaseConfirm before opening
 * the select screen. awaitOrder reads SmsPurchase's private ready flag by reflection and waits
 * until the order is no longer valid, its result is 0 and ready is set.
 */
package app.game.scene;

import android.view.KeyEvent;

import com.engine.ui.UiLayout;
import mm.sms.purchasesdk.c_2;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Level select, item shop, item packs and gold packs. */
public class ShopTest extends GameTestBase {
    /** From a fresh start to the level select, with the given gold and two levels open. */
    private void toLevelSelect(int gold) {
        GameView.gold = gold;
        Arrays.fill(GameView.itemCounts, 0);
        Arrays.fill(GameView.unlockedLevels, (byte) 0);
        GameView.unlockedLevels[0] = 1;
        GameView.unlockedLevels[1] = 1;
        GameMenuScreen.purchaseConfirm = false;
        untilState(3, 100);
        GameMenuScreen.menuIndex = 0;
        tap(UiLayout.getRect(18, 1));
        untilState(50, 10);
    }

    /** Runs frames until the order placed has been answered and its answer applied. */
    private void awaitOrder() throws Exception {
        // ready is private, so it is read reflectively.
        java.lang.reflect.Field ready = purchase.SmsPurchase.class.getDeclaredField("ready");
        ready.setAccessible(true);
        // Up to 500 frames, with a 5 ms sleep each.
        for (int i = 0; i < 500 && (GameView.purchaseState.isValid() || GameView.purchaseState.getResult() != 0
                || !ready.getBoolean(GameView.purchaseState)); i++) {
            frames(1);
            Thread.sleep(5);
        }
        assertFalse(GameView.purchaseState.isValid());
        assertEquals(0, GameView.purchaseState.getResult());
    }

    @Test
    public void levelSelectHighlightsThenStartsAnOpenLevelAndOpensItsScreens() {
        toLevelSelect(0);
        assertEquals(0, GameMenuScreen.selectedLevel);
        // Level 2 is not unlocked, so the tap changes nothing.
        tap(GameMenuScreen.hitBoxes[2]);          // locked
        assertEquals(0, GameMenuScreen.selectedLevel);
        // The first tap on an open level only selects it, and the state stays 50.
        tap(GameMenuScreen.hitBoxes[1]);
        assertEquals(1, GameMenuScreen.selectedLevel);
        assertEquals(50, GameView.state);
        // Rect (26, 12) opens the shop, state 23; (28, 28) opens the item packs, 51; and (26, 24)
        // returns to the main menu.
        tap(UiLayout.getRect(26, 12));
        untilState(23, 10);
        tap(UiLayout.getRect(25, 1));
        untilState(50, 10);
        tap(UiLayout.getRect(28, 28));
        untilState(51, 10);
        tap(UiLayout.getRect(49, 9));
        untilState(50, 10);
        tap(UiLayout.getRect(26, 24));
        untilState(3, 10);
        tap(UiLayout.getRect(18, 1));
        untilState(50, 10);
        // A second tap on the selected level starts it: state 10, level 1, loadMode 0 and
        // lastLevel -1.
        tap(GameMenuScreen.hitBoxes[1]);
        tap(GameMenuScreen.hitBoxes[1]);
        untilState(10, 10);
        assertEquals(1, GameView.level);
        assertEquals(0, GameView.loadMode);
        assertEquals(-1, GameView.lastLevel);
    }

    @Test
    public void shopBuysWithEnoughGoldAndOtherwiseShowsTheMessageFor20Ticks() {
        toLevelSelect(250);
        tap(UiLayout.getRect(26, 12));
        untilState(23, 10);
        assertEquals(0, GameView.shopSelection);
        // The first tap on a row only selects it. A second tap on the same row opens
        // purchaseConfirm.
        tap(UiLayout.getRect(30, 7));
        assertEquals(1, GameView.shopSelection);
        assertFalse(GameMenuScreen.purchaseConfirm);
        key(KeyEvent.KEYCODE_DPAD_LEFT);          // the arrows move on from the row tapped
        assertEquals(0, GameView.shopSelection);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, GameView.shopSelection);
        tap(UiLayout.getRect(30, 7));
        assertTrue(GameMenuScreen.purchaseConfirm);
        tap(UiLayout.getRect(21, 4));
        // Buying item 1 takes 200 of the 250 gold and adds one to its count.
        assertEquals(50, GameView.gold);
        assertArrayEquals(new int[]{0, 1, 0, 0, 0}, GameView.itemCounts);
        // the buy was saved
        GameView.gold = 0;
        GameView.itemCounts[1] = 0;
        GameView.loadRecord("BuNiao_HavaGold");
        GameView.loadRecord("BuNiao_SavaDaoju");
        assertEquals(50, GameView.gold);
        assertEquals(1, GameView.itemCounts[1]);
        // too little gold for the bomb (300)
        tap(UiLayout.getRect(30, 6));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(GameMenuScreen.purchaseConfirm);
        // insufficientTimer is sampled before the failed buy. It advances by exactly 20 while the
        // message shows.
        int start = GameMenuScreen.insufficientTimer;
        tap(UiLayout.getRect(21, 4));
        assertTrue(GameMenuScreen.insufficientFunds);
        assertFalse(GameMenuScreen.purchaseConfirm);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);          // ignored while the message shows
        assertEquals(0, GameView.shopSelection);
        while (GameMenuScreen.insufficientFunds) {
            frames(1);
        }
        assertEquals(20, GameMenuScreen.insufficientTimer - start);
        assertEquals(50, GameView.gold);
        assertArrayEquals(new int[]{0, 1, 0, 0, 0}, GameView.itemCounts);
        // Rect (30, 21) opens the gold packs, state 52, and (49, 9) goes back to the shop.
        tap(UiLayout.getRect(30, 21));
        untilState(52, 10);
        tap(UiLayout.getRect(49, 9));
        untilState(23, 10);
        key(KeyEvent.KEYCODE_BACK);
        untilState(50, 10);
    }

    @Test
    public void itemsNotOnSaleCannotBeSelected() {
        int price = GameView.prices[1];
        // A price of 0 takes item 1 off sale. The price is restored in finally because prices is
        // shared with other tests.
        GameView.prices[1] = 0;
        try {
            toLevelSelect(0);
            tap(UiLayout.getRect(26, 12));
            untilState(23, 10);
            tap(UiLayout.getRect(30, 7));
            assertEquals(0, GameView.shopSelection);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // The arrows skip the unsold row, going from 0 to 2 and back.
            assertEquals(2, GameView.shopSelection);
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(0, GameView.shopSelection);
        } finally {
            GameView.prices[1] = price;
        }
    }

    @Test
    public void packsAnsweredUnpaidGrantNothingAndPaidOnesGrantAndSave() throws Exception {
        toLevelSelect(100);
        tap(UiLayout.getRect(28, 28));
        untilState(51, 10);
        // With testResult at 401, the pack order is answered but grants nothing, and the screen
        // stays at 51.
        tap(UiLayout.getRect(47, 3));
        awaitOrder();
        assertArrayEquals(new int[5], GameView.itemCounts);
        assertEquals(51, GameView.state);
        c_2.testResult = 1001;
        try {
            // With testResult at 1001, the pack at (49, 3) adds 5 of each item.
            tap(UiLayout.getRect(49, 3));
            awaitOrder();
            assertArrayEquals(new int[]{5, 5, 5, 5, 5}, GameView.itemCounts);
            tap(UiLayout.getRect(49, 9));
            tap(UiLayout.getRect(26, 12));
            tap(UiLayout.getRect(30, 21));
            untilState(52, 10);
            tap(UiLayout.getRect(51, 3));
            awaitOrder();
            // The gold pack (51, 3) adds 1000 to the starting 100.
            assertEquals(1100, GameView.gold);
        } finally {
            c_2.testResult = 401;
        }
        assertEquals(52, GameView.state);
        // Both values are zeroed and then reloaded, showing that the grants were saved.
        GameView.gold = 0;
        Arrays.fill(GameView.itemCounts, 0);
        GameView.loadRecord("BuNiao_HavaGold");
        GameView.loadRecord("BuNiao_SavaDaoju");
        assertEquals(1100, GameView.gold);
        assertArrayEquals(new int[]{5, 5, 5, 5, 5}, GameView.itemCounts);
    }
}
