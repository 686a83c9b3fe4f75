package app.game.scene;

import app.actor.BlastHook;
import app.data.GameConstants;
import app.data.LookupTables;
import app.data.UiStrings;
import app.game.scene.actor.PlayerActor;
import app.input.InputState;
import com.engine.ui.UiLayout;
import game.sms.LJXWS_MMSMS;
import platform.ui.Canvas;

/**
 * Menu system screen for the game.
 * Manages main menu, pause menu, and various game dialogs/panels.
 */
public final class GameMenuScreen {

    // Level select: touch areas of the level buttons
    public static short[][] hitBoxes;
    // Level select: touch areas of the highlighted level buttons
    public static short[][] secondaryHitBoxes;
    // Level select: rects of the item counters
    public static short[][] counterRects;
    /**
     * Level select: rect of the highlighted level's score.
     */
    public static short[] scoreRect;
    // Level select: index of the highlighted level
    public static int selectedLevel;
    /**
     * Level select: touch area that opens state 23; its sprite blinks.
     */
    public static short[] shopRect;
    /**
     * Level select: touch area that opens state 3.
     */
    public static short[] backRect;
    /**
     * Level select: touch area that opens state 51.
     */
    public static short[] packsRect;
    // Level select: sprite ids (group, frame) of the level buttons
    public static short[][] spriteIds;
    // Level select: sprite ids (group, frame) of the highlighted level buttons
    public static short[][] spriteIdsAlt;
    // Cursor of the title and pause menus
    public static int menuIndex;
    public static boolean overlayVisible;
    // Store: item index that the left/right keys scan from
    public static int itemCursor;
    /**
     * Store: purchase dialog is open, and confirm and back act only on it.
     */
    public static boolean purchaseConfirm;
    /**
     * Store: money message is showing, and all keys are ignored.
     */
    public static boolean insufficientFunds;
    /**
     * Ticks of the money message; it clears at multiples of 20.
     */
    public static int insufficientTimer;

    // Main menu items
    static String[] mainMenuItems = {"新游戏", "继续游戏", "排行榜", "更多游戏", "设置", "帮助", "关于", "退出"};
    // Pause menu items
    static String[] pauseMenuItems = {"继续游戏", "保存关卡", "帮助", "设置", "返回主菜单"};
    // Archive names
    static String[] archiveNames = {"存档一", "存档二", "存档三"};

    public static boolean loaded = false;
    /**
     * Shared by the help, about and store screens; the text loaders fill it only when null.
     */
    public static short[] panelRect = null;
    /**
     * Wrapped lines of the help, about or item description text.
     */
    public static String[] panelLines = null;
    /**
     * First panel line shown.
     */
    public static byte scrollOffset = 0;
    public static short visibleLines = 0;
    public static short[] coinRect = null;
    public static short[] bannerRect = null;
    public static short[] selectedRowRect = null;
    public static short[] footerRect = null;
    public static short[][] itemRects = null;
    public static short[][] digitSprites = null;
    public static short[][] bannerSprites = null;
    public static short[][] iconSprites = null;
    /**
     * Previous state, recorded when sound is switched off.
     */
    public static byte pendingScene = 0;
    /**
     * This class only ever sets it to true.
     */
    public static boolean itemUsed = false;
    /**
     * This class only ever sets it to true.
     */
    public static boolean purchaseMade = false;
    private static int overlayTick = 0;
    private static int transitionTick = 0;
    // Blink counter of the level select screen
    static int animFrame = 0;

    /**
     * Load the level select tables.
     */
    public static void loadLevelSelect() {
        // The four 20-entry tables are parallel and indexed by level. hitBoxes[i] and spriteIds[i]
        // name the same (group, frame), as do secondaryHitBoxes[i] and spriteIdsAlt[i], so each
        // touch area matches the sprite drawn there. Levels 0-2 and 13-19 come from group 28,
        // levels 3-12 from group 26.
        hitBoxes = new short[20][];
        secondaryHitBoxes = new short[20][];
        spriteIds = new short[20][2];
        spriteIdsAlt = new short[20][2];
        counterRects = new short[5][];

        hitBoxes[0] = UiLayout.getRect(28, 2);
        hitBoxes[1] = UiLayout.getRect(28, 3);
        hitBoxes[2] = UiLayout.getRect(28, 4);
        hitBoxes[3] = UiLayout.getRect(26, 2);
        hitBoxes[4] = UiLayout.getRect(26, 3);
        hitBoxes[5] = UiLayout.getRect(26, 4);
        hitBoxes[6] = UiLayout.getRect(26, 5);
        hitBoxes[7] = UiLayout.getRect(26, 6);
        hitBoxes[8] = UiLayout.getRect(26, 7);
        hitBoxes[9] = UiLayout.getRect(26, 8);
        hitBoxes[10] = UiLayout.getRect(26, 9);
        hitBoxes[11] = UiLayout.getRect(26, 10);
        hitBoxes[12] = UiLayout.getRect(26, 11);
        hitBoxes[13] = UiLayout.getRect(28, 5);
        hitBoxes[14] = UiLayout.getRect(28, 6);
        hitBoxes[15] = UiLayout.getRect(28, 7);
        hitBoxes[16] = UiLayout.getRect(28, 8);
        hitBoxes[17] = UiLayout.getRect(28, 9);
        hitBoxes[18] = UiLayout.getRect(28, 10);
        hitBoxes[19] = UiLayout.getRect(28, 11);
        
        secondaryHitBoxes[0] = UiLayout.getRect(28, 12);
        secondaryHitBoxes[1] = UiLayout.getRect(28, 13);
        secondaryHitBoxes[2] = UiLayout.getRect(28, 14);
        secondaryHitBoxes[3] = UiLayout.getRect(26, 13);
        // Frames 15 and 14 are swapped for levels 4 and 5, both here and in spriteIdsAlt. Keep the
        // two tables in step when editing.
        secondaryHitBoxes[4] = UiLayout.getRect(26, 15);
        secondaryHitBoxes[5] = UiLayout.getRect(26, 14);
        secondaryHitBoxes[6] = UiLayout.getRect(26, 16);
        secondaryHitBoxes[7] = UiLayout.getRect(26, 17);
        secondaryHitBoxes[8] = UiLayout.getRect(26, 18);
        secondaryHitBoxes[9] = UiLayout.getRect(26, 19);
        secondaryHitBoxes[10] = UiLayout.getRect(26, 20);
        secondaryHitBoxes[11] = UiLayout.getRect(26, 21);
        secondaryHitBoxes[12] = UiLayout.getRect(26, 22);
        secondaryHitBoxes[13] = UiLayout.getRect(28, 15);
        secondaryHitBoxes[14] = UiLayout.getRect(28, 16);
        secondaryHitBoxes[15] = UiLayout.getRect(28, 17);
        secondaryHitBoxes[16] = UiLayout.getRect(28, 18);
        secondaryHitBoxes[17] = UiLayout.getRect(28, 19);
        secondaryHitBoxes[18] = UiLayout.getRect(28, 20);
        secondaryHitBoxes[19] = UiLayout.getRect(28, 21);
        
        spriteIds[0][0] = 28; spriteIds[0][1] = 2;
        spriteIds[1][0] = 28; spriteIds[1][1] = 3;
        spriteIds[2][0] = 28; spriteIds[2][1] = 4;
        spriteIds[3][0] = 26; spriteIds[3][1] = 2;
        spriteIds[4][0] = 26; spriteIds[4][1] = 3;
        spriteIds[5][0] = 26; spriteIds[5][1] = 4;
        spriteIds[6][0] = 26; spriteIds[6][1] = 5;
        spriteIds[7][0] = 26; spriteIds[7][1] = 6;
        spriteIds[8][0] = 26; spriteIds[8][1] = 7;
        spriteIds[9][0] = 26; spriteIds[9][1] = 8;
        spriteIds[10][0] = 26; spriteIds[10][1] = 9;
        spriteIds[11][0] = 26; spriteIds[11][1] = 10;
        spriteIds[12][0] = 26; spriteIds[12][1] = 11;
        spriteIds[13][0] = 28; spriteIds[13][1] = 5;
        spriteIds[14][0] = 28; spriteIds[14][1] = 6;
        spriteIds[15][0] = 28; spriteIds[15][1] = 7;
        spriteIds[16][0] = 28; spriteIds[16][1] = 8;
        spriteIds[17][0] = 28; spriteIds[17][1] = 9;
        spriteIds[18][0] = 28; spriteIds[18][1] = 10;
        spriteIds[19][0] = 28; spriteIds[19][1] = 11;
        
        spriteIdsAlt[0][0] = 28; spriteIdsAlt[0][1] = 12;
        spriteIdsAlt[1][0] = 28; spriteIdsAlt[1][1] = 13;
        spriteIdsAlt[2][0] = 28; spriteIdsAlt[2][1] = 14;
        spriteIdsAlt[3][0] = 26; spriteIdsAlt[3][1] = 13;
        spriteIdsAlt[4][0] = 26; spriteIdsAlt[4][1] = 15;
        spriteIdsAlt[5][0] = 26; spriteIdsAlt[5][1] = 14;
        spriteIdsAlt[6][0] = 26; spriteIdsAlt[6][1] = 16;
        spriteIdsAlt[7][0] = 26; spriteIdsAlt[7][1] = 17;
        spriteIdsAlt[8][0] = 26; spriteIdsAlt[8][1] = 18;
        spriteIdsAlt[9][0] = 26; spriteIdsAlt[9][1] = 19;
        spriteIdsAlt[10][0] = 26; spriteIdsAlt[10][1] = 20;
        spriteIdsAlt[11][0] = 26; spriteIdsAlt[11][1] = 21;
        spriteIdsAlt[12][0] = 26; spriteIdsAlt[12][1] = 22;
        spriteIdsAlt[13][0] = 28; spriteIdsAlt[13][1] = 15;
        spriteIdsAlt[14][0] = 28; spriteIdsAlt[14][1] = 16;
        spriteIdsAlt[15][0] = 28; spriteIdsAlt[15][1] = 17;
        spriteIdsAlt[16][0] = 28; spriteIdsAlt[16][1] = 18;
        spriteIdsAlt[17][0] = 28; spriteIdsAlt[17][1] = 19;
        spriteIdsAlt[18][0] = 28; spriteIdsAlt[18][1] = 20;
        spriteIdsAlt[19][0] = 28; spriteIdsAlt[19][1] = 21;
        
        counterRects[0] = UiLayout.getRect(28, 22);
        counterRects[1] = UiLayout.getRect(28, 25);
        counterRects[2] = UiLayout.getRect(28, 23);
        counterRects[3] = UiLayout.getRect(28, 26);
        counterRects[4] = UiLayout.getRect(28, 24);
        
        scoreRect = UiLayout.getRect(26, 23);
        // Frame 12 of group 26 is not a level button; drawLevelSelect draws it blinking.
        shopRect = UiLayout.getRect(26, 12);
        backRect = UiLayout.getRect(26, 24);
        packsRect = UiLayout.getRect(28, 28);
        
        // Each load highlights the first level again.
        selectedLevel = 0;
    }

    /**
     * Load the bitmap rects used by the game view.
     */
    public static void loadBitmaps() {
        GameView.buttonRects = new short[7][];
        for (int i = 0; i < GameView.buttonRects.length; i++) {
            // Entry i is frame i + 3 of group 11: entry 0 is frame 3, entry 6 is frame 9.
            GameView.buttonRects[i] = UiLayout.getRect(11, i + 3);
        }
    }

    /**
     * Handle touch input for the level select screen.
     * Touching the highlighted unlocked level starts it, touching another one highlights it.
     */
    public static void onTouch(int worldX, int worldY) {
        // Needs loadLevelSelect first. A first touch on a state-1 level highlights it; a second
        // touch on the same level starts it.
        for (int i = 0; i < 20; i++) {
            if (Collision.touched(hitBoxes[i], worldX, worldY) && GameView.unlockedLevels[i] == 1) {
                if (selectedLevel == i) {
                    // A fresh start: no level to resume and loadMode 0. The resume path in
                    // handleTitleMenu sets 1 instead.
                    GameView.lastLevel = -1;
                    GameView.loadMode = 0;
                    GameView.level = selectedLevel;
                    GameView.setNextState((byte) 10);
                } else {
                    selectedLevel = i;
                }
            }
        }
        // These checks are not exclusive with each other or with the level loop. If rects overlap,
        // the last matching setNextState wins.
        if (Collision.touched(shopRect, worldX, worldY)) {
            GameView.setNextState((byte) 23);
        }
        if (Collision.touched(backRect, worldX, worldY)) {
            GameView.setNextState((byte) 3);
        }
        if (Collision.touched(packsRect, worldX, worldY)) {
            GameView.setNextState((byte) 51);
        }
    }

    /**
     * Draw the title menu, or the resume confirmation dialog.
     */
    public static void drawTitleMenu(Canvas canvas) {
        if (GameView.resumeDialogOpen) {
            canvas.setClip(0, 0, 800, 480);
            GameView.clearScreen(canvas, 0);
            canvas.setColor(0xffffff);
            canvas.drawString("是否继续上一次的游戏?", 400, 240, 17);
            canvas.drawString("是", 1, 479, 36);
            canvas.drawString("否", 799, 479, 40);
        } else {
            UiLayout.drawFrame(canvas, 18, 1, menuIndex);
            UiLayout.drawFrame(canvas, 18, 2, -1);
            UiLayout.drawFrame(canvas, 18, 3, -1);
        }
    }

    /**
     * Handle key input for the title menu and the resume confirmation dialog.
     */
    public static void handleTitleMenu() {
        if (GameView.resumeDialogOpen) {
            // The dialog takes the press alone: it returns before the menu switch below.
            if (InputState.isPressed(20480)) {
                GameView.loadMode = 1;
                // Loads record 1 under "HJKG_GAME" before entering state 10 with loadMode 1.
                // handlePauseMenu saves under the same key and number.
                GameView.loadRecord("HJKG_GAME");
                GameView.setNextState((byte) 10);
                GameView.resumeDialogOpen = false;
            } else if (InputState.isPressed(8192)) {
                GameView.resumeDialogOpen = false;
                GameView.setNextState((byte) 50);
            }
            InputState.reset();
            return;
        }
        
        // menuIndex may be negative here. Values -3 to 4 each map to a state; other values do
        // nothing.
        if (InputState.isPressed(20480)) {
            switch (menuIndex) {
                case -3:
                    GameView.setNextState((byte) 5);
                    break;
                case -2:
                    GameView.loadMode = 1;
                    GameView.setNextState((byte) 21);
                    break;
                case -1:
                    GameView.invokeQuietly(LJXWS_MMSMS.instance, "");
                    break;
                case 0:
                    GameView.setNextState((byte) 50);
                    break;
                case 1:
                    GameView.setNextState((byte) 8);
                    break;
                case 2:
                    GameView.setNextState((byte) 6);
                    break;
                case 3:
                    GameView.setNextState((byte) 7);
                    break;
                case 4:
                    GameView.setNextState((byte) 9);
                    break;
                default:
                    break;
            }
        }
        
        // Input is reset after every call, whether or not a key matched.
        InputState.reset();
    }

    /**
     * Draw the "no archive" panel.
     */
    public static void drawNoArchive(Canvas canvas) {
        if (GameView.level <= 0) {
            GameView.clearScreen(canvas, 0);
            canvas.setColor(65280);
            canvas.drawString("无存档", 400, 240, 17);
            canvas.setColor(0xffffff);
            canvas.drawString("返回", 800, 480, 40);
        }
    }

    /**
     * Continue a saved game if there is one, else wait for the back key.
     */
    public static void handleNoArchive() {
        // drawNoArchive draws only when level <= 0, so the tick that leaves for state 21
        // shows nothing of this panel.
        if (GameView.level > 0) {
            GameView.setNextState((byte) 21);
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Draw the scrollable help text panel.
     */
    public static void drawHelpPanel(Canvas canvas) {
        UiLayout.drawFrame(canvas, 24, 1, -1);
        UiLayout.drawFrame(canvas, 24, 2, 1);
        UiLayout.drawFrame(canvas, 25, 1, 0);
        
        if (scrollOffset > 0) {
            UiLayout.drawFrame(canvas, 24, 4, -1);
        }
        
        // Needs panelLines and panelRect filled by loadHelpText. The up arrow shows when scrolled;
        // the down arrow shows while lines remain below.
        if (scrollOffset + visibleLines < panelLines.length) {
            UiLayout.drawFrame(canvas, 24, 5, 0);
        }
        
        canvas.setFont(LookupTables.smallFont);
        canvas.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        
        // The bound on panelLines.length stops short texts from being read past their end. Line
        // pitch is LookupTables.fontBottom + 5 here, but + 2 on the about panel.
        for (int i = 0; i < visibleLines && scrollOffset + i < panelLines.length; i++) {
            canvas.setColor(0x483207);
            canvas.drawString(panelLines[scrollOffset + i], 
                     panelRect[0] + panelRect[2] / 2,
                     panelRect[1] + (LookupTables.fontBottom + 5) * i,
                     17);
        }
    }

    /**
     * Load the help text and split it into panel lines.
     */
    public static void loadHelpText() {
        // panelRect and panelLines are shared by the help, about and store screens and are loaded
        // only when null. Run releaseResources between screens, or this panel keeps the previous
        // screen's rect or text.
        if (panelRect == null) {
            panelRect = UiLayout.getRect(24, 3);
        }
        
        if (panelLines == null) {
            panelLines = Collision.wrapText("游戏操作：&点击星图标键调出游戏菜单&点击暂停图标暂停游戏，再次点击恢复游戏&点击屏幕:抛出爪子&点击左右两边道具图标，释放道具&&任务完成说明:&当前获得的分数大于等于当前关卡的目标金分数的时候过关&&幸运物品开出物品说明:&炸弹：炸毁抓取的物品&动力磁石：可以使你抓取物品毫不费力&幸运植物：提升从幸运物品中获得有益道具的概率&回收装置：有几率将漂浮的垃圾鉴定成非常值钱的物品&精炼喷雾：能够使你所抓取的钻石价值更高&注意：道具状态只存在一种，当自身有一种状态时，再使用另一道具(除炸弹外)会覆盖当前状态,幸运矿开出的道具，除炸弹外开出来就立马自动使用",
                    LookupTables.smallFont, panelRect[2]);
            // Counts whole lines that fit at drawHelpPanel's pitch: a 300 px panel with a 25 px font gives 10.
            visibleLines = (short) (panelRect[3] / (LookupTables.fontBottom + 5));
        }
    }

    /**
     * Draw the about text panel.
     */
    public static void drawAboutPanel(Canvas canvas) {
        UiLayout.drawFrame(canvas, 24, 1, -1);
        UiLayout.drawFrame(canvas, 24, 2, 0);
        UiLayout.drawFrame(canvas, 25, 1, 0);
        
        canvas.setFont(LookupTables.smallFont);
        canvas.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        
        for (int i = 0; i < visibleLines && scrollOffset + i < panelLines.length; i++) {
            canvas.setColor(0x483207);
            canvas.drawString(panelLines[scrollOffset + i],
                     panelRect[0] + panelRect[2] / 2,
                     panelRect[1] + (LookupTables.fontBottom + 2) * i,
                     17);
        }
    }

    /**
     * Handle scroll and back input for the text panels.
     */
    public static void handleScrollInput() {
        if (InputState.isPressed(1)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (InputState.isPressed(2)) {
            // Keeps scrollOffset in 0..length - visibleLines. For example, 30 lines with 12
            // visible allow offsets 0 to 18.
            if (scrollOffset + visibleLines < panelLines.length) {
                scrollOffset++;
            }
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Draw the sound settings overlay over the previous screen.
     */
    public static void drawSoundSettings(Canvas canvas) {
        // Redraws the screen the overlay was opened from: the title menu for state 3, the play
        // screen and pause menu for state 15. From any other state only the overlay is drawn.
        if (!(GameView.previousState == 3)) {
            if (GameView.previousState == 15) {
                GameView.drawPlayScreen(canvas);
                drawPauseMenu(canvas);
            }
        } else {
            GameView.drawMenuBackground(canvas);
        }
        
        Collision.fillAlphaRect(canvas, 0, 0, 800, 480, 0xaa000000);
        UiLayout.drawFrame(canvas, 21, 1, -1);
        UiLayout.drawFrame(canvas, 21, 2, -1);
        
        // Frame index 1 or 0 shows whether sound is on.
        if (GameView.sound.m_backMusicStatus) {
            UiLayout.drawFrame(canvas, 21, 3, 1);
        } else {
            UiLayout.drawFrame(canvas, 21, 3, 0);
        }
        
        UiLayout.drawFrame(canvas, 21, 4, 0);
        UiLayout.drawFrame(canvas, 21, 5, 0);
    }

    /**
     * Load the about text and split it into panel lines.
     */
    public static void loadAboutText() {
        if (panelRect == null) {
            panelRect = UiLayout.getRect(24, 3);
        }
        
        if (panelLines == null) {
            panelLines = Collision.wrapText("游戏名称：垃圾小卫士&&示例工作室&&客服电话：4000000000&&客服邮箱：support@mail.example",
                                                   LookupTables.smallFont, panelRect[2]);
            // One line fewer than the panel holds: 300 px with a 25 px font gives 11.
            visibleLines = (short) (panelRect[3] / LookupTables.smallFont.getHeight() - 1);
        }
    }

    /**
     * Draw the exit confirmation dialog.
     */
    public static void drawExitDialog(Canvas canvas) {
        UiLayout.drawFrame(canvas, 21, 1, -1);
        UiLayout.drawFrame(canvas, 21, 2, -1);
        UiLayout.drawFrame(canvas, 21, 3, 2);
        UiLayout.drawFrame(canvas, 21, 4, 0);
        UiLayout.drawFrame(canvas, 21, 5, 0);
    }

    /**
     * Handle the back key.
     */
    public static void handleBackKey() {
        if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Draw the in-game menu with the highlighted option.
     */
    public static void drawPauseMenu(Canvas canvas) {
        // Options 0 to 3 highlight frames 2, 5, 3 and 4, in that order, by drawing index 1 instead
        // of 0. Frames 6 to 9 are fixed.
        UiLayout.drawFrame(canvas, 36, 1, -1);
        
        if (menuIndex == 0) {
            UiLayout.drawFrame(canvas, 36, 2, 1);
        } else {
            UiLayout.drawFrame(canvas, 36, 2, 0);
        }
        
        if (menuIndex == 1) {
            UiLayout.drawFrame(canvas, 36, 5, 1);
        } else {
            UiLayout.drawFrame(canvas, 36, 5, 0);
        }
        
        if (menuIndex == 2) {
            UiLayout.drawFrame(canvas, 36, 3, 1);
        } else {
            UiLayout.drawFrame(canvas, 36, 3, 0);
        }
        
        if (menuIndex == 3) {
            UiLayout.drawFrame(canvas, 36, 4, 1);
        } else {
            UiLayout.drawFrame(canvas, 36, 4, 0);
        }
        
        UiLayout.drawFrame(canvas, 36, 6, 0);
        UiLayout.drawFrame(canvas, 36, 7, 1);
        UiLayout.drawFrame(canvas, 36, 8, 2);
        UiLayout.drawFrame(canvas, 36, 9, 3);
    }

    /**
     * Load the icon sprites once.
     */
    public static void loadIconSprites() {
        if (iconSprites == null) {
            // The rows allocated here are replaced by the rects from getRect.
            iconSprites = new short[3][4];
            iconSprites[0] = UiLayout.getRect(13, 2);
            iconSprites[1] = UiLayout.getRect(13, 3);
            iconSprites[2] = UiLayout.getRect(13, 4);
        }
    }

    /**
     * Draw the quit confirmation over the play screen and the pause menu.
     */
    public static void drawQuitDialog(Canvas canvas) {
        GameView.drawPlayScreen(canvas);
        drawPauseMenu(canvas);
        Collision.fillAlphaRect(canvas, 0, 0, 800, 480, 0xaa000000);
        UiLayout.drawFrame(canvas, 21, 1, -1);
        UiLayout.drawFrame(canvas, 21, 2, -1);
        UiLayout.drawFrame(canvas, 21, 3, 3);
        UiLayout.drawFrame(canvas, 21, 4, 0);
        UiLayout.drawFrame(canvas, 21, 5, 0);
    }

    /**
     * Toggle the sound on confirm, then return to the previous screen.
     */
    public static void handleSoundToggle() {
        if (InputState.isPressed(20480)) {
            // Disabling clears both flags and stops playback. Only this branch records
            // previousState in pendingScene.
            if (GameView.sound.m_backMusicStatus) {
                GameView.sound.m_backMusicStatus = false;
                GameView.sound.m_soundStatus = false;
                GameView.sound.stopMusic();
                pendingScene = GameView.previousState;
            } else {
                GameView.sound.m_backMusicStatus = true;
                GameView.sound.m_soundStatus = true;
                
                // Returning to state 3 always plays track 0. Other states get the chapter's track
                // 1 to 3, or 0 for any other chapter.
                if (!(GameView.previousState == 3)) {
                    switch (GameView.sceneType) {
                        case 1:
                            GameView.sound.playSound(1);
                            break;
                        case 2:
                            GameView.sound.playSound(2);
                            break;
                        case 3:
                            GameView.sound.playSound(3);
                            break;
                        default:
                            GameView.sound.playSound(0);
                            break;
                    }
                } else {
                    GameView.sound.playSound(0);
                }
            }
            
            // Both keys return to the previous screen; only confirm toggles the sound.
            GameView.setNextState(GameView.previousState);
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Draw the item store screen.
     */
    public static void drawStoreItems(Canvas canvas) {
        // Without a pending purchase, the dim layer goes under the store. With one, it is drawn
        // later over the store, beneath the dialog.
        if (!purchaseConfirm) {
            Collision.fillAlphaRect(canvas, 0, 0, 800, 480, 0xaa000000);
        }
        
        UiLayout.drawFrame(canvas, 30, 1, -1);
        UiLayout.drawFrame(canvas, 30, 4, -1);
        UiLayout.drawFrame(canvas, 30, 11, -1);
        UiLayout.drawFrame(canvas, 30, 12, -1);
        UiLayout.drawFrame(canvas, 30, 13, -1);
        UiLayout.drawFrame(canvas, 30, 14, -1);
        UiLayout.drawFrame(canvas, 30, 15, -1);
        UiLayout.drawFrame(canvas, 31, 1, 0);
        UiLayout.drawFrame(canvas, 30, 21, -1);
        
        // Only items priced above zero get a row. Rows come from itemRects, so initStoreState must
        // have run first.
        for (int i = 0; i < GameView.prices.length; i++) {
            if (GameView.prices[i] > 0) {
                int selected;
                if (GameView.shopSelection == i) {
                    selected = 1;
                } else {
                    selected = 0;
                }
                
                switch (i) {
                    case 0:
                        UiLayout.drawFrame(canvas, 30, 6, selected);
                        break;
                    case 1:
                        UiLayout.drawFrame(canvas, 30, 7, selected);
                        break;
                    case 2:
                        UiLayout.drawFrame(canvas, 30, 8, selected);
                        break;
                    case 3:
                        UiLayout.drawFrame(canvas, 30, 10, selected);
                        break;
                    case 4:
                        UiLayout.drawFrame(canvas, 30, 9, selected);
                        break;
                    default:
                        break;
                }
                
                UiLayout.drawFrame(canvas, 30, 3, GameView.shopSelection);
                // Holds each on-sale row in turn; after the loop it is the last row drawn.
                selectedRowRect = itemRects[i];
                canvas.setClip(selectedRowRect[0], selectedRowRect[1], selectedRowRect[2], selectedRowRect[3]);
                // Price digits are clipped to their row, so they draw only inside it.
                Collision.drawDigits(canvas, GameView.priceDigits,
                                 String.valueOf(GameView.prices[i]),
                                 new int[]{selectedRowRect[0] + 2, selectedRowRect[1] + 3, 16, 17});
            }
        }
        
        canvas.setClip(coinRect[0], coinRect[1], coinRect[2], coinRect[3]);
        // Shows the count of the selected item. This needs shopSelection to be a valid index, which
        // initStoreState sets only when some item is on sale.
        Collision.drawDigits(canvas, GameView.countDigits,
                         String.valueOf(GameView.itemCounts[GameView.shopSelection]),
                         new int[]{coinRect[0], coinRect[1] + coinRect[3] - 15, 16, 12});
        // Here panelRect is the store rect from initStoreState and holds the money display.
        canvas.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        Collision.drawDigits(canvas, GameView.goldDigits,
                         String.valueOf(GameView.gold),
                         new int[]{panelRect[0], panelRect[1] + panelRect[3] - 15, 22, 28});
        
        if (purchaseConfirm) {
            Collision.fillAlphaRect(canvas, 0, 0, 800, 480, 0xaa000000);
            UiLayout.drawFrame(canvas, 21, 1, -1);
            UiLayout.drawFrame(canvas, 21, 2, -1);
            // Group 21 is a shared dialog, and the index on frame 3 picks its message: 0 or 1 for
            // the sound setting, 2 on the exit dialog, 3 on the quit dialog, 4 here.
            UiLayout.drawFrame(canvas, 21, 3, 4);
            UiLayout.drawFrame(canvas, 21, 4, 0);
            UiLayout.drawFrame(canvas, 21, 5, 0);
        }
        
        if (insufficientFunds) {
            // Full-screen clip is restored, since the digit drawing above left a narrow one.
            canvas.setClip(0, 0, 800, 480);
            canvas.setFont(LookupTables.smallFont);
            canvas.setColor(0xff0000);
            Collision.drawOutlinedText(canvas, "当前金钱数不够", 400, 115, 17, 16776192, 16711788);
        }
    }

    /**
     * Load the icon sprites once.
     */
    public static void loadRectSprites() {
        if (iconSprites == null) {
            iconSprites = new short[3][4];
            iconSprites[0] = UiLayout.getRect(13, 2);
            iconSprites[1] = UiLayout.getRect(13, 3);
            iconSprites[2] = UiLayout.getRect(13, 4);
        }
    }

    /**
     * Draw the level select screen.
     */
    public static void drawLevelSelect(Canvas canvas) {
        UiLayout.drawFrame(canvas, 26, 24, 0);
        UiLayout.drawFrame(canvas, 28, 27, selectedLevel);
        
        // animFrame runs 1..5. The sprite shows on 3, 4 and 5 and hides on 1 and 2, so it is
        // visible 3 of every 5 frames. The frame that resets to 1 draws nothing.
        if (++animFrame >= 6) {
            animFrame = 1;
        } else if (animFrame >= 3) {
            UiLayout.drawFrame(canvas, 26, 12, 0);
        }
        
        UiLayout.drawFrame(canvas, 28, 28, -1);
        // The highlighted level uses its alternate sprite and is skipped in the loop below, so it
        // is not drawn twice.
        UiLayout.drawFrame(canvas, spriteIdsAlt[selectedLevel][0], spriteIdsAlt[selectedLevel][1], -1);
        
        for (int i = 0; i < 20; i++) {
            if (selectedLevel != i) {
                if (GameView.unlockedLevels[i] == 1) {
                    // Index 1 marks levels in state 1, the only ones onTouch reacts to.
                    UiLayout.drawFrame(canvas, spriteIds[i][0], spriteIds[i][1], 1);
                } else {
                    UiLayout.drawFrame(canvas, spriteIds[i][0], spriteIds[i][1], 0);
                }
            }
        }
        
        for (int i = 0; i < 5; i++) {
            // Counter i shows itemCounts[i] inside counterRects[i]. counterRects is filled from frames
            // 22, 25, 23, 26, 24, so reordering either side changes which counter appears where.
            canvas.setClip(counterRects[i][0], counterRects[i][1], counterRects[i][2], counterRects[i][3]);
            Collision.drawDigits(canvas, GameView.countDigits,
                             String.valueOf(GameView.itemCounts[i]),
                             new int[]{counterRects[i][0] + 2, counterRects[i][1] + 3, 16, 12});
        }
        
        canvas.setClip(0, 0, 800, 480);
        // Score of the highlighted level, drawn 5 px below the top of scoreRect.
        Collision.drawDigits(canvas, GameView.awardDigits,
                         String.valueOf(GameView.bestScores[selectedLevel]),
                         new short[]{scoreRect[0], (short) (scoreRect[1] + 5), 28, 31});
        canvas.setClip(0, 0, 800, 480);
    }

    /**
     * Handle confirm and back keys of the exit dialog.
     */
    public static void handleExitConfirm() {
        if (InputState.isPressed(20480)) {
            LJXWS_MMSMS.instance.quit();
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Load the banner sprites.
     */
    public static void loadFontSprites() {
        bannerSprites = new short[14][4];
        for (int i = 0; i < bannerSprites.length; i++) {
            // Entry i is frame i + 3 of group 14, so the 14 entries cover frames 3 to 16. The
            // array is rebuilt on every call.
            bannerSprites[i] = UiLayout.getRect(14, i + 3);
        }
    }
    
    /**
     * Return to the game on the back key.
     */
    public static void handleCancelKey() {
        if (InputState.isPressed(8192)) {
            // Always returns to state 3, not to previousState.
            GameView.setNextState((byte) 3);
        }
    }

    public static void idleUpdate() {}

    /**
     * Load the saved store data and the store sprites.
     */
    public static void loadStoreSprites() {
        // Loads four save records, 3, 4, 5 and 7, before the rects. panelRect and coinRect set
        // here are replaced by initStoreState.
        GameView.loadRecord("HJKG_GAME_SELSECT_STORES");
        GameView.loadRecord("HJKG_GAME_STORE_DAOJU");
        GameView.loadRecord("HJKG_GAME_HAVE_STORE");
        GameView.loadRecord("HJKG_GAME_MAP");

        panelRect = UiLayout.getRect(7, 7);
        coinRect = UiLayout.getRect(7, 8);
        bannerRect = UiLayout.getRect(7, 9);
        digitSprites = new short[3][4];
        digitSprites[0] = UiLayout.getRect(13, 2);
        digitSprites[1] = UiLayout.getRect(13, 3);
        digitSprites[2] = UiLayout.getRect(13, 4);
    }

    public static void idleDraw() {}

    public static void idleLoad() {}

    /**
     * Handle key input for the pause menu.
     */
    public static void handlePauseMenu() {
        // The wrap uses the five pause entries, keeping menuIndex in 0..4 when it starts there. Up
        // from 0 gives 4; down from 4 gives 0.
        int length = pauseMenuItems.length;
        if (InputState.isPressed(1)) {
            // Up wraps from the first entry to the last
            if (menuIndex == 0) {
                length--;
            } else {
                length = menuIndex - 1;
                menuIndex = length;
            }
            menuIndex = length;
        } else if (InputState.isPressed(2)) {
            // Down wraps from the last entry to the first
            int next;
            if (menuIndex == --length) {
                next = 0;
            } else {
                next = menuIndex + 1;
                menuIndex = next;
            }
            menuIndex = next;
        }
        if (InputState.isPressed(20480)) {
            switch (menuIndex) {
                case -1:
                    // Writes the record that the resume path of handleTitleMenu loads.
                    GameView.saveRecord("HJKG_GAME");
                    break;
                case 0:
                    GameView.setNextState((byte) 11);
                    break;
                case 1:
                    GameView.setNextState((byte) 8);
                    break;
                case 2:
                    GameView.setNextState((byte) 6);
                    break;
                case 3:
                    GameView.setNextState((byte) 16);
                    break;
                default:
                    break;
            }
        }
        InputState.reset();
    }

    public static void loadSelectSprites() {
        digitSprites = new short[3][4];
        digitSprites[0] = UiLayout.getRect(13, 2);
        digitSprites[1] = UiLayout.getRect(13, 3);
        digitSprites[2] = UiLayout.getRect(13, 4);
    }

    /**
     * Leave the level for the main menu on confirm, or return to the previous screen.
     */
    public static void handleQuitConfirm() {
        if (InputState.isPressed(20480)) {
            // The level is reset, then the main menu (state 3) opens.
            GameView.resetLevel(true);
            GameView.setNextState((byte) 3);
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState(GameView.previousState);
        }
    }

    /**
     * Use the item whose key is pressed in the item bar.
     */
    public static void useItemFromBar() {
        // Keys are tested in order and only the first match acts, so at most one item is used per
        // call.
        if (InputState.isPressed(16)) {
            // The bomb needs a launched claw holding something that is not in state 6, not destroyed
            // and not a BlastHook, with no bomb already active.
            if (PlayerActor.hooking && PlayerActor.target != null
                    && PlayerActor.target.state != 6 && !PlayerActor.target.destroyed && !GameView.bombActive
                    && !(PlayerActor.target instanceof BlastHook)) {
                if (GameView.itemCounts[0] > 0) {
                    GameView.sound.playSound(4);
                    GameView.bombActive = true;
                    GameView.itemCounts[0]--;
                    GameView.itemUseCounts[0]++;
                    GameView.saveRecord("BuNiao_SavaDaoju");
                    itemUsed = true;
                    GameView.gameFrozen = false;
                    System.out.println("退出道具栏");
                } else {
                    System.out.println("当前没有炸弹道具");
                }
            } else {
                System.out.println("当前情况下不能使用该道具");
            }
        } else if (InputState.isPressed(32)) {
            if (GameView.itemCounts[1] > 0) {
                // Items 1, 3 and 4 replace each other's state and clear the extra effects. The
                // bomb and item 2 leave them untouched.
                GameView.cloverActive = true;
                GameView.diamondActive = false;
                GameView.strengthActive = false;
                GameView.shakeOn = false;
                GameView.bonusOn = false;
                GameView.comboOn = false;
                GameView.rushOn = false;
                // The count is lowered before saveRecord, so the saved data includes this use.
                GameView.itemCounts[1]--;
                GameView.itemUseCounts[1]++;
                GameView.saveRecord("BuNiao_SavaDaoju");
                itemUsed = true;
                GameView.gameFrozen = false;
                System.out.println("退出道具栏");
            } else {
                System.out.println("当前没有使用幸运草道具");
            }
        } else if (InputState.isPressed(64)) {
            if (GameView.itemCounts[2] > 0) {
                // Unlike items 1, 3 and 4, this leaves the other states set.
                GameView.stoneBookActive = true;
                GameView.itemCounts[2]--;
                GameView.itemUseCounts[2]++;
                GameView.saveRecord("BuNiao_SavaDaoju");
                itemUsed = true;
                GameView.gameFrozen = false;
                System.out.println("退出道具栏");
            } else {
                System.out.println("当前没有石头藏书道具");
            }
        } else if (InputState.isPressed(256)) {
            if (GameView.itemCounts[3] > 0) {
                GameView.strengthActive = true;
                GameView.cloverActive = false;
                GameView.diamondActive = false;
                GameView.shakeOn = false;
                GameView.bonusOn = false;
                GameView.comboOn = false;
                GameView.rushOn = false;
                GameView.itemCounts[3]--;
                GameView.itemUseCounts[3]++;
                GameView.saveRecord("BuNiao_SavaDaoju");
                itemUsed = true;
                GameView.gameFrozen = false;
                System.out.println("退出道具栏");
            } else {
                System.out.println("当前没有生力水道具");
            }
        } else if (InputState.isPressed(512)) {
            if (GameView.itemCounts[4] > 0) {
                GameView.diamondActive = true;
                GameView.cloverActive = false;
                GameView.strengthActive = false;
                GameView.shakeOn = false;
                GameView.bonusOn = false;
                GameView.comboOn = false;
                GameView.rushOn = false;
                GameView.itemCounts[4]--;
                GameView.itemUseCounts[4]++;
                GameView.saveRecord("BuNiao_SavaDaoju");
                itemUsed = true;
                GameView.gameFrozen = false;
                System.out.println("退出道具栏");
            } else {
                System.out.println("当前没有优质钻石道具");
            }
        }
    }

    /**
     * Prepare the item store: select the first item on sale and load the rects.
     */
    public static void initStoreState() {
        // Drops any help or about text so the store can fill panelLines with item descriptions.
        panelLines = null;
        visibleLines = 0;
        // Selects the first item priced above zero. If none is, shopSelection keeps its old value.
        for (int i = 0; i < GameView.prices.length; i++) {
            if (GameView.prices[i] > 0) {
                GameView.shopSelection = i;
                break;
            }
        }
        itemCursor = GameView.shopSelection;
        // Overwrites panelRect and coinRect with store rects, so later text panels need
        // releaseResources first.
        coinRect = UiLayout.getRect(30, 2);
        panelRect = UiLayout.getRect(30, 5);
        itemRects = new short[5][];
        itemRects[0] = UiLayout.getRect(30, 16);
        itemRects[1] = UiLayout.getRect(30, 17);
        itemRects[2] = UiLayout.getRect(30, 18);
        itemRects[3] = UiLayout.getRect(30, 19);
        itemRects[4] = UiLayout.getRect(30, 20);

        digitSprites = new short[3][4];
        digitSprites[0] = UiLayout.getRect(13, 2);
        digitSprites[1] = UiLayout.getRect(13, 3);
        digitSprites[2] = UiLayout.getRect(13, 4);
    }

    /**
     * Handle key input for the item store.
     */
    public static void handleStoreInput() {
        // The branches are exclusive. While the money message shows, every key is ignored. While
        // the purchase dialog is open, only confirm and back act, and only on the dialog.
        // A tap on a row moves the selection alone, so the arrow scans start from the selection.
        itemCursor = GameView.shopSelection;
        if (insufficientFunds) {
            // The "not enough money" message stays for 20 ticks
            if (++insufficientTimer % 20 == 0) {
                // The flag clears only when the counter hits a multiple of 20, and the counter
                // only grows while the flag is set. So it rests on a multiple, and each later
                // message again lasts 20 ticks.
                insufficientFunds = false;
            }
        } else if (purchaseConfirm) {
            if (InputState.isPressed(20480)) {
                // Money is checked against the price at the moment of confirming. On success the
                // price is deducted and one unit added; on failure the money message takes over
                // the following ticks.
                if (GameView.gold >= GameView.prices[GameView.shopSelection]) {
                    GameView.gold -= GameView.prices[GameView.shopSelection];
                    GameView.itemCounts[GameView.shopSelection]++;
                    GameView.saveRecord("BuNiao_HavaGold");
                    GameView.saveRecord("BuNiao_SavaDaoju");
                    purchaseMade = true;
                } else {
                    insufficientFunds = true;
                    System.out.println("您当前的金钱数不够买当前道具");
                }
                // The dialog closes whether or not the purchase succeeded.
                purchaseConfirm = false;
            } else if (InputState.isPressed(8192)) {
                purchaseConfirm = false;
            }
        } else if (InputState.isPressed(4)) {
            // The scans below rely on itemCursor equalling shopSelection on entry. initStoreState
            // and both arrow branches set them equal.
            if (GameView.shopSelection < 0) {
                System.out.println("当前关卡没有道具");
            } else if (GameView.shopSelection == 0) {
                GameView.shopSelection = 0;
            } else {
                // Skip items that are not on sale
                while (GameView.prices[itemCursor - 1] == 0 && --itemCursor > 0) {}
                // After the scan, the nearest lower item on sale is itemCursor - 1. If the scan
                // ran down to 0, nothing lower is on sale and the selection stays. With prices
                // {10, 0, 0, 5, 8} and item 3 selected, the cursor stops at 1 and item 0 is
                // chosen. With {0, 0, 0, 5, 8} it reaches 0 and item 3 stays.
                if (itemCursor > 0) {
                    GameView.shopSelection = itemCursor - 1;
                }
                itemCursor = GameView.shopSelection;
                // Store descriptions reuse panelLines, wrapped to the width of the coin rect that
                // initStoreState loaded.
                panelLines = Collision.wrapText(UiStrings.itemDescriptions[GameView.shopSelection],
                        LookupTables.smallFont, coinRect[2]);
            }
        } else if (InputState.isPressed(8)) {
            if (GameView.shopSelection >= GameView.prices.length - 1) {
                GameView.shopSelection = GameView.prices.length - 1;
            } else {
                // Skip items that are not on sale
                while (GameView.prices[itemCursor + 1] == 0 && ++itemCursor < GameView.prices.length - 1) {}
                // Mirror of the left key: the next item on sale is itemCursor + 1, and reaching
                // the last index means none is on sale to the right. With prices {5, 0, 0, 0, 8}
                // and item 0 selected, the cursor stops at 3 and item 4 is chosen. With a zero
                // last price, item 0 stays.
                if (itemCursor < GameView.prices.length - 1) {
                    GameView.shopSelection = itemCursor + 1;
                }
                itemCursor = GameView.shopSelection;
                panelLines = Collision.wrapText(UiStrings.itemDescriptions[GameView.shopSelection],
                        LookupTables.smallFont, coinRect[2]);
            }
        } else if (InputState.isPressed(8192)) {
            GameView.setNextState((byte) 50);
        } else if (InputState.isPressed(20480)) {
            // Confirm only opens the purchase dialog; the purchase happens on the next confirm
            // inside it.
            purchaseConfirm = true;
        }
    }

    /**
     * Release the loaded panel data.
     */
    public static void releaseResources() {
        // Nulls the panel state that the lazy loaders check, so the next loadHelpText or
        // loadAboutText fetches its own rect and text.
        panelRect = null;
        panelLines = null;
        scrollOffset = 0;
        visibleLines = 0;
        coinRect = null;
        bannerRect = null;
        selectedRowRect = null;
        footerRect = null;
        itemRects = null;
        digitSprites = null;
        bannerSprites = null;
        iconSprites = null;
    }

    public static void idleRelease() {}

    public static boolean isChapterChanged() {
        // True while the saved chapter differs from the current one.
        return GameView.lastSceneType != GameView.sceneType;
    }
}
