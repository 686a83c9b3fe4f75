package app.game.scene;

import com.engine.ui.UiLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends GameTestBase {
    @Test
    public void arrowsStepTheChoiceAndConfirmOpensItsScreen() {
        untilState(3, 100);
        assertEquals(0, GameMenuScreen.menuIndex);
        tap(UiLayout.getRect(18, 2));
        assertEquals(4, GameMenuScreen.menuIndex);
        tap(UiLayout.getRect(18, 3));
        tap(UiLayout.getRect(18, 3));
        assertEquals(1, GameMenuScreen.menuIndex);
        tap(UiLayout.getRect(18, 1));
        untilState(8, 10);
    }
}
