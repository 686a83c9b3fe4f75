/*
 * Runs the game screen: a frame thread in run calls serviceRepaints at a fixed interval, and paint
 * uses a byte-coded state machine in which setting nextState makes the next frame run the old
 * state's exit code, then the new state's entry code, then the current state's update and drawing.
 * During play, 40 actor shells are kept on an active list and a free list that share the nextLinks
 * and prevLinks arrays. updateActors creates level records that come into camera view and retires
 * those that leave, and drawActors sorts the live ones by layer before drawing. Touch events
 * become key masks in InputState or menu selections, depending on the current state, and are
 * ignored while a state change is pending. Gold, item counts, unlocked levels and best scores live
 * in static fields and are written to and read from RecordStore under four fixed keys.
 */
package app.game.scene;

import game.sms.LJXWS_MMSMS;

import android.app.AlertDialog;
import android.view.WindowManager;

import app.actor.BlastHook;
import app.actor.BlastScene;
import app.game.scene.actor.BonusItem;
import app.actor.LootScene;
import app.game.scene.actor.PlayerActor;
import app.actor.PowerUpItem;
import app.actor.Scene;
import app.actor.TimerItem;
import app.actor.TimerScene;
import app.actor.WaitScene;

import game.camera.Camera;
import app.game.scene.camera.CameraUtil;

import app.input.InputState;

import app.game.scene.level.LevelUtil;

import app.data.GameConstants;
import app.data.UiStrings;
import app.data.LookupTables;

import app.game.scene.store.RecordStore;
import app.game.scene.store.ScoreStore;

import purchase.SmsPurchase;
import purchase.PurchaseState;

import com.engine.gfx.anim.AnimationIO;
import com.engine.gfx.anim.Renderer;

import com.game.map.MapData;
import com.game.map.MapRenderer;

import com.engine.level.LevelObjects;

import com.game.sound.SoundManager;

import com.game.graphics.TileDrawer;
import com.engine.ui.UiLayout;

import platform.io.ResourceStreams;

import platform.ui.BaseCanvas;
import platform.ui.Canvas;
import platform.ui.Font;
import platform.ui.Image;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Nearly all game state is held in static fields, so the view instance, the frame thread, the
 * threads it starts and the pointer callbacks all read and write the same values. Most fields are
 * filled or cleared by the entry and exit blocks of the state switch in paint.
 */
public final class GameView extends BaseCanvas implements GameConstants, Runnable {
    public static int mapStage;
    public static SoundManager sound;
    public static Thread gameThread;
    /**
     * Absolute key code of the last press; pointerReleased passes it to keyReleased so the mask
     * raised by a tap is cleared again, and keyReleased sets it back to 0.
     */
    static int lastKey;
    public static Image logoImage;
    public static Image menuImage;
    public static boolean resumeDialogOpen;
    public static Image panelBackground;
    static Random random;
    public static short[] tipRect;
    public static short[] loadingRect;
    public static Image loadTopImage;
    public static Image loadPictureImage;
    public static Image loadBarImage;
    public static Image loadBackground;
    public static short[][] loadingTitleFrames;
    public static short[][] loadingTextFrames;
    public static boolean levelFinished;
    public static Image stageImage;
    /**
     * Read by the loop in run on the game thread, hence volatile; onPause clears it to end the
     * loop, while the constructor and onResume set it.
     */
    public static volatile boolean running;
    public static boolean failMenuPressed;
    public static short[] winNextRect;
    public static short[] winRetryRect;
    public static short[] winMenuRect;
    public static short[] winScorePos;
    public static short[] winTimePos;
    public static short[] winBonusPos;
    public static short[] winItemPos;
    public static short[] winTotalPos;
    public static Image awardDigits;
    public static int awardBonus;
    public static int awardItems;
    public static int awardTotal;
    public static Canvas graphics;
    public static MapRenderer map;
    public static int cutsceneActor;
    public static int cutsceneTarget;
    public static int cutsceneFrame;
    public static int cutsceneTimer;
    public static PlayerActor player;
    public static Image stageOverlay;
    public static Image stageFrame;
    public static Image stageBanner;
    public static Image stageIcons;
    public static Image stageEffects;
    public static Image stageLabels;
    public static Image digitsImage;
    public static Image stageMarks;
    public static Image backgroundImage;
    public static Image[] backgroundFrames;
    public static Image countDigits;
    /**
     * Number of level records whose flags have bit 0x40 set, counted by prepareLevel on a fresh
     * start.
     */
    public static int collectibleCount;
    public static boolean carried;
    public static boolean paused;
    public static boolean wasPaused;
    /**
     * Milliseconds allowed for the current level, copied from timeLimits by prepareLevel; the time
     * bar and the time-out check both compare elapsedTime with it.
     */
    public static long timeLimit;
    public static Image goldDigits;
    public static Image shopSubtitleImage;
    public static Image priceDigits;
    public static int shopSelection;
    public static Image mapImage;
    public static short[] failRetryRect;
    public static short[] failMenuRect;
    public static boolean failRetryPressed;
    public static int flashAltColor;
    public static int flashTimer;
    public static WaitScene waitScene;
    public static BlastScene blastScene;
    public static short[][] buttonRects;
    public static short[] bannerRect;
    /**
     * Banner centre x and a fixed y, both kept shifted left by 8 bits; the constructor derives
     * bannerX from bannerRect.
     */
    public static int bannerX;
    public static int bannerY;
    public static short[][] itemButtonRects;
    public static short[][] itemCountRects;
    public static Image closeImage;
    public static short[][] itemButtonFrames;
    public static short[][] itemCountFrames;
    public static short[][] confirmRects;
    /**
     * Heads of the active and free slot lists threaded through nextLinks and prevLinks, -1 when a
     * list is empty; a slot moves to the active list in spawnActor and back in deactivateActor.
     */
    public static int activeHead;
    public static int freeHead;
    /**
     * Shared cursor: updateActors and tickActors store the following slot here before touching the
     * current actor, and drawActors walks drawLinks with it.
     */
    public static int nextActor;
    /**
     * Maps a level record index to the shell slot that holds its live actor, or -1 when it has
     * none; resetLevel and clearLevelTables set the array to null.
     */
    public static short[] actorSlots;
    /**
     * Per record, the map cell mask of its bounds from computeTileMask, filled in rebuildActors
     * and tested against the view mask in updateActors.
     */
    public static long[] actorMasks;
    public static short dialogStyle;
    public static short dialogSpeaker;
    public static short dialogSide;
    public static short dialogPortrait;
    public static short dialogTextId;
    public static Scene dialogActor;
    public static Renderer dialogPortraitAnim;
    /**
     * Play time of the level in milliseconds, recomputed each unpaused play frame as now minus
     * startTime.
     */
    public static long elapsedTime;
    public static long remainingSeconds;
    /**
     * While true, keyPressed resets the input after every press, and only code 53 ends the wait by
     * restoring resumeState.
     */
    public static boolean waitingForKey;
    public static int flashColor;
    static int[] levelAnimIds;
    static int[] levelSpriteIds;
    private static String dialogText;
    private static int dialogSignCount;
    /**
     * Text markers for the current dialog in groups of three shorts: character position, marker
     * kind and argument, read by drawDialogText.
     */
    private static short[] dialogSigns;
    private static int dialogColor;
    private static int dialogLastColor;
    /**
     * Page window into dialogText: drawDialogText draws from dialogStart and lowers dialogEnd to
     * the character where its third line break falls, and the next page begins there.
     */
    private static int dialogStart;
    private static int dialogEnd;
    private static int[][] dialogLines;
    private static int[] dialogBox;
    /**
     * Frames since the last page change in dialog style 2, used to page forward without a press.
     */
    private static int dialogAutoTimer;
    private static int[] dialogWidths;
    public static String tipMessage;
    public static Image scoreBarImage;
    public static Image scoreFrameImage;
    public static Image dollarImage;
    public static Image timeFrameImage;
    public static Image timeBarImage;
    public static Image timeIconImage;
    public static int score;
    public static int gold;
    public static Image storeBackground;
    private static Renderer logoAnim;
    /**
     * Loader progress from 0 to 100, advanced by loadStep; shownProgress is what the loading bar
     * shows, raised by paint one step per frame.
     */
    static int loadProgress;
    private static int shownProgress;
    public static byte previousState;
    /**
     * state is the screen in use; a different nextState makes the next paint switch over, and
     * previousState records what was left so entry code can tell where it came from.
     */
    public static byte state;
    public static byte nextState;
    public static int stateTimer;
    public static boolean gameFrozen;
    public static int lastLevel;
    public static int level;
    public static int stageIndex;
    /**
     * Selects what advanceScene does once loading ends: 0 also respawns the player and reloads
     * idle menu data, 1 is used by the retry buttons, 2 may go to the map screen on a chapter
     * change.
     */
    public static byte loadMode;
    /**
     * Background set picked in loadStep from the level's scene flags, 1 to 3, or 0 when none
     * match; it also chooses the music played when the loading and map screens close.
     */
    public static int sceneType;
    public static int lastSceneType;
    /**
     * Length of one frame in milliseconds for the loop in run; at 70 ms there are about 14 frames
     * a second, which is how the frame counters below convert to time.
     */
    public static long frameTime = 70L;
    public static long defaultFrameTime = 70L;
    private static int playerIndex = 0;
    /**
     * Time limit per level in milliseconds, indexed by level 0 to 19; 150000 is two and a half
     * minutes.
     */
    public static final long[] timeLimits = {150000L, 130000L, 120000L, 150000L, 120000L, 200000L, 120000L, 180000L, 150000L,
            120000L, 110000L, 120000L, 110000L, 110000L, 100000L, 100000L, 90000L, 90000L, 80000L, 90000L};
    public static boolean bombActive = false;
    public static boolean cloverActive = false;
    public static boolean stoneBookActive = false;
    public static boolean strengthActive = false;
    public static boolean diamondActive = false;
    public static boolean shakeOn = false;
    public static boolean bonusOn = false;
    public static boolean comboOn = false;
    public static boolean rushOn = false;
    public static boolean warnOn = false;
    public static boolean hintOn = false;
    public static boolean exitRequested = false;
    public static int pendingAction = -1;
    /**
     * Set by onPause so that run, when its loop ends, does not exit the host.
     */
    public static boolean suspended = false;
    private static String resourceFile = "res.bin";
    public static int savedSelection = -1;
    public static int helpPage = 0;
    public static int tipIndex = 0;
    public static int selectedLevel = -1;
    static int backgroundFrame = 0;
    /**
     * Scratch rectangle reused by drawItemButtons for each count field.
     */
    public static short[] tempRect = null;
    static int shopScroll = 0;
    public static boolean winNextPressed = false;
    public static boolean winRetryPressed = false;
    public static boolean winMenuPressed = false;
    public static boolean drawPending = false;
    public static TileDrawer tileDrawer = DrawerFactory.create();
    public static LevelUtil levelData = LevelUtil.getInstance();
    /**
     * Forty actor shells reused for the whole level; nextLinks and prevLinks carry both the active
     * and the free list, and drawLinks holds the per-frame draw order built by drawActors.
     */
    public static Scene[] actors = new Scene[40];
    public static int[] nextLinks = new int[40];
    public static int[] prevLinks = new int[40];
    public static int[] drawLinks = new int[40];
    public static int[] comboCounts;
    /**
     * Type that spawnActor uses for a forced spawn with no record index; it is reset to -1 once a
     * shell has been built with it.
     */
    public static int pendingActorType;
    /**
     * True when the map view must be fully redrawn; rebuildActors sets it and the play state
     * clears it after one map update.
     */
    public static boolean mapDirty;
    private static final int[] textColors;
    private static final Font[] fonts;
    private static final int[] fontOrder;
    private static final int[] alignOrder;
    private static final int[] styleOrder;
    /**
     * Wall-clock start of the level clock, shifted on resume so that now minus startTime equals
     * play time; -1 means the clock starts on the next play frame.
     */
    public static long startTime;
    public static byte resumeState;
    /**
     * An empty string means no flash message is shown.
     */
    public static String flashMessage;
    public static boolean pauseMenuTouched;
    public static boolean[] itemPressed;
    public static short[][] pauseMenuRects;
    public static boolean tipActive;
    public static int tipX;
    public static boolean tipShown;
    /**
     * Score needed to pass each of the 20 levels; reaching it turns a finished level or a time-out
     * into a win.
     */
    public static int[] targetScores;
    public static int[] itemCounts;
    public static int[] itemUseCounts;
    public static int[] bestScores;
    /**
     * One byte per level, 1 when that level can be played.
     */
    public static byte[] unlockedLevels;
    public static int blinkCounter;
    public static PurchaseState purchaseState;
    /**
     * Guards startBackgroundThread so only one background task is started until paint handles a
     * purchase result.
     */
    static boolean backgroundStarted;
    private static Runnable backgroundTask;
    static Runnable dialogTask;
    /**
     * Scratch rectangles rebuilt on each touch by the pointer handlers.
     */
    public short[] touchRect;
    public short[] secondRect;
    public short[] firstRowRect;
    public short[] secondRowRect;
    public short[] thirdRowRect;
    public short[] fourthRowRect;
    public short[] fifthRowRect;

    static {
        // Runs before the constructor, so the record arrays exist with their defaults when
        // loadRecord fills them; for a missing record the default stays, giving no gold, zero
        // items, no best scores and only level 0 unlocked.
        MapRenderer.init();
        comboCounts = new int[6];
        pendingActorType = -1;
        mapDirty = true;
        textColors = new int[]{255, 255, 65280, 16711680, 16777215};
        fonts = new Font[]{LookupTables.smallFont, LookupTables.mediumFont, LookupTables.largeFont};
        fontOrder = new int[]{0, 1, 2};
        alignOrder = new int[]{0, 1, 2};
        styleOrder = new int[]{0, 1, 2};
        startTime = -1L;
        resumeState = -1;
        flashMessage = "";
        pauseMenuTouched = false;
        itemPressed = new boolean[5];
        pauseMenuRects = null;
        tipActive = false;
        tipX = 0;
        tipShown = false;
        targetScores = new int[]{1500, 1600, 2500, 2100, 1300, 3000, 3200, 1750, 2500, 3000, 3300, 4000, 3000, 6000, 7000, 3000,
                4500, 5000, 5800, 3000};
        itemCounts = new int[5];
        itemUseCounts = new int[5];
        bestScores = new int[20];
        unlockedLevels = new byte[20];
        unlockedLevels[0] = 1;
        blinkCounter = 0;
        purchaseState = null;
        backgroundStarted = false;
        backgroundTask = new BackgroundTask();
        dialogTask = new DialogTask();
    }

    /**
     * Sets up the full-screen window, layout rectangles and sound, loads the four saved records,
     * then starts the frame thread; the state fields are left so the first paint sees nextState 0
     * against state -1 and runs state 0's entry code.
     */
    public GameView() {
        running = true;
        LJXWS_MMSMS.instance.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LevelUtil.init();
        LevelObjects.create();
        new UiLayout();
        bannerRect = UiLayout.getRect(15, 15);
        // Centres the banner on the 800-pixel design width: a banner 200 pixels wide gets x = 400
        // - 100 = 300.
        bannerRect[0] = (short) (400 - bannerRect[2] / 2);
        // The addition binds before the shift, so this is (left + half width) << 8; for x 300 and
        // width 200 it gives 400 << 8 = 102400, the same scale as bannerY.
        bannerX = bannerRect[0] + (bannerRect[2] >> 1) << 8;
        bannerY = 20480;

        // Buttons 0 to 2 come from layout group 34 and buttons 3 and 4 from group 32;
        // prepareLevel's itemButtonFrames and itemCountFrames repeat the same group and index
        // pairs for drawing.
        itemButtonRects = new short[5][];
        itemCountRects = new short[5][];
        itemButtonRects[0] = UiLayout.getRect(34, 1);
        itemButtonRects[1] = UiLayout.getRect(34, 2);
        itemButtonRects[2] = UiLayout.getRect(34, 3);
        itemButtonRects[3] = UiLayout.getRect(32, 1);
        itemButtonRects[4] = UiLayout.getRect(32, 2);
        itemCountRects[0] = UiLayout.getRect(34, 4);
        itemCountRects[1] = UiLayout.getRect(34, 5);
        itemCountRects[2] = UiLayout.getRect(34, 6);
        itemCountRects[3] = UiLayout.getRect(32, 3);
        itemCountRects[4] = UiLayout.getRect(32, 4);

        closeImage = Collision.loadImage("close");
        sceneType = 0;
        lastSceneType = 0;

        sound = new SoundManager();
        sound.m_backMusicStatus = true;
        sound.m_soundStatus = true;
        // Read after the static block has created the arrays they fill; each key uses the same
        // layout saveRecord writes.
        loadRecord("BuNiao_HavaGold");
        loadRecord("BuNiao_SavaDaoju");
        loadRecord("BuNiao_OpenLevel");
        loadRecord("BuNiao_BestScore");

        // Purchase handling object polled at the start of each paint for results.
        purchaseState = new SmsPurchase();
        waitingForKey = false;
        stateTimer = 0;
        loadMode = -1;
        nextState = -1;
        state = -1;
        previousState = -1;
        stageIndex = -1;
        level = -1;
        lastLevel = -1;
        // state stays -1, so the first paint sees a pending change to state 0.
        nextState = 0;
        // The thread starts last, after every field the loop reads has been set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Bit mask of the map cells (256 px each) covered by the rectangle.
    private static long computeTileMask(short[] rect) {
        // Treats rect as left, top, right, bottom in pixels and numbers map cells row by row,
        // mapMaxX + 1 bits per row. For a 1024 by 512 map, mapMaxX is 3 and mapMaxY is 1, so the
        // rect 300, 0, 700, 200 covers columns 1 and 2 of row 0 and yields bits 1 and 2, mask 6.
        // Right and bottom are clamped to the map, top and left to zero. A long has 64 bits, so
        // one bit per cell holds for maps of up to 64 cells.
        int startX = 0;
        int mapMaxX = map.m_mapData.m_widthInPixels - 1 >> 8;
        int mapMaxY = map.m_mapData.m_heightInPixels - 1 >> 8;
        int endX = rect[2] >> 8;
        if (endX > mapMaxX) endX = mapMaxX;
        int endY = rect[3] >> 8;
        if (endY > mapMaxY) endY = mapMaxY;
        int startY = rect[1] >> 8;
        if (startY < 0) startY = 0;
        int left = rect[0] >> 8;
        if (left >= 0) startX = left;
        long acc = 0L;
        // Bit of the first cell in the top row: startY rows of mapMaxX + 1 bits each, so top row 1
        // on a four-column map starts at bit 4.
        long step = 1L << startY * (mapMaxX + 1);
        while (startY <= endY) {
            for (int col = startX; col <= endX; col++) {
                acc |= step << col;
            }
            // Moves to the first bit of the next row.
            step <<= mapMaxX + 1;
            startY++;
        }
        return acc;
    }

    // Takes the first free actor shell, builds the actor and links it at the head of the active list.
    private static Scene spawnActor(int actorIndex, boolean forced) {
        // Takes the shell at freeHead. For a record index, a record with bit 2 set in its flags is
        // not built unless forced; otherwise the record type picks the subclass. A negative index
        // with forced uses pendingActorType. When building is skipped, whatever object the shell
        // holds is activated as it is. On a successful activate the slot leaves the free list and
        // is pushed onto the head of the active list; when activate returns false the lists stay
        // untouched and null is returned.
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(actorIndex < 0 || actorSlots[actorIndex] < 0, "actor #" + actorIndex + " has been already activated.");

        short index = (short) freeHead;
        create:
        if (actorIndex >= 0 || forced) {
            int type;
            if (actorIndex >= 0) {
                // hidden actors are only created on demand
                if ((LevelUtil.records[LevelUtil.recordOffsets[actorIndex] + 2] & 2) != 0 && !forced) {
                    break create;
                }

                type = LevelUtil.typeOf(LevelUtil.records[LevelUtil.recordOffsets[actorIndex]]);
            } else {
                type = pendingActorType;
            }

            if (type >= 0) {
                switch (type) {
                    case 1:
                    case 2:
                    case 3: {
                        actors[index] = new PowerUpItem();
                    }
                    break;

                    case 4: {
                        actors[index] = new BlastHook();
                    }
                    break;

                    case 5: {
                        actors[index] = new LootScene();
                    }
                    break;

                    case 6: {
                        actors[index] = new BonusItem();
                    }
                    break;

                    case 7: {
                        actors[index] = new TimerItem();
                    }
                    break;

                    case 8:
                    case 15: {
                        actors[index] = new TimerScene();
                    }
                    break;

                    case 9: {
                        actors[index] = new WaitScene();
                    }
                    break;

                    case 16: {
                        actors[index] = new BlastScene();
                    }
                    break;

                    // Other types get a plain Scene at layer 50, except that a shell already
                    // holding the player keeps it; this is how rebuildActors spawns the player
                    // into slot 0 without replacing it.
                    default: {
                        if (actors[index] != player) {
                            actors[index] = new Scene();
                            actors[index].layer = 50;
                        }
                    }
                    break;
                }

                // Clears slot on the new object before activate is called with the slot index.
                actors[index].slot = -1;
                // A pending type is consumed by one spawn.
                if (pendingActorType >= 0) pendingActorType = -1;
            }
        }

        Scene spawned = null;
        if (index >= 0) {
            if (actors[index].activate(index, actorIndex, forced)) {
                if (actorIndex >= 0) actorSlots[actorIndex] = index;
                // Pops the slot from the free list; the new free head gets no back link.
                if ((freeHead = nextLinks[index]) >= 0) prevLinks[freeHead] = -1;

                // Pushes the slot onto the active head, so the newest actor comes first in the
                // next pass over the active list.
                nextLinks[index] = activeHead;
                if (activeHead >= 0) prevLinks[activeHead] = index;
                activeHead = index;

                Debug.countActive();
                spawned = actors[index];
            }
        }

        return spawned;
    }

    /**
     * The change takes effect at the start of the next paint, not at once.
     */
    public static void setNextState(byte next) {
        nextState = next;
    }

    /**
     * Any exception thrown by the host's execute is dropped.
     */
    public static void invokeQuietly(LJXWS_MMSMS host, String action) {
        try {
            host.execute(action);
        } catch (Exception ignored) {}
    }

    /**
     * Fills the whole 800 by 480 design area and leaves the clip covering all of it.
     */
    public static void clearScreen(Canvas g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 800, 480);
        g.fillRect(0, 0, 800, 480);
    }

    /**
     * Points AnimationIO at the level sheets first, since the logo screen switches it to the logo
     * sheets; a null renderer draws nothing, and the frame advances after drawing.
     */
    private static void drawAnimation(Canvas g, Renderer anim) {
        AnimationIO.sheets = LevelUtil.sheets;
        if (anim != null) {
            anim.draw(g);
            anim.update();
        }
    }

    // Draws the current dialog page; signs embedded in the text switch colours, expressions or lines.
    private static void drawDialogText(Canvas g, int[] box) {
        // Walks dialogText from dialogStart to dialogEnd, starting at box[1] + 4 and box[2] and
        // moving down LookupTables.fontBottom + 1 per line. For each character the markers are
        // searched for its position and only the first match applies: kind 0 breaks the line, 1
        // sets the speaker's expression to argument - 1, 2 applies the colour and font of the
        // style given as argument, 3 goes back to style 0. A line also breaks when the next
        // character would pass box[1] + box[3].
        int x = box[1] + 4;
        int y = box[2];
        g.setColor(dialogColor);
        g.setFont(LookupTables.smallFont);
        int index = dialogStart;
        int lines = 0;
        for (; index < dialogEnd; index++) {
            int sign = 0;
            int offset = 0;
            boolean newLine;
            match:
            while (true) {
                // There are dialogSigns.length / 3 groups; offset steps by three to stay on each
                // group's position entry.
                if (sign < dialogSigns.length / 3) {
                    if (index != dialogSigns[offset]) {
                        offset += 3;
                        sign++;
                        continue;
                    }
                    switch (dialogSigns[offset + 1]) {
                        case 0:
                            newLine = true;
                            break match;
                        case 1:
                            if (dialogActor != null) {
                                offset += 2;
                                dialogActor.setExpression(dialogSigns[offset] - 1);
                                newLine = false;
                                break match;
                            }
                            // With no speaker actor the expression marker is ignored and the
                            // character is treated as unmarked.
                            break;
                        case 2: {
                            offset += 2;
                            short style = dialogSigns[offset];
                            g.setColor(styleColor(style));
                            g.setFont(styleFont(style));
                            newLine = false;
                            break match;
                        }
                        case 3:
                            g.setColor(styleColor(0));
                            g.setFont(styleFont(0));
                            newLine = false;
                            break match;
                        default: {
                            sign++;
                            System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[sign]);
                            newLine = false;
                            break match;
                        }
                    }
                }
                newLine = false;
                break;
            }
            char ch = dialogText.charAt(index);
            if (newLine || g.getFont().charWidth(ch) + x > box[1] + box[3]) {
                lines++;
                x = box[1] + 4;
                y += LookupTables.fontBottom + 1;
                // Breaks are counted from zero, so this fires on the break that would start a
                // fourth line; setting dialogEnd to index ends the loop and marks where the next
                // page begins.
                if (lines >= 3) {
                    dialogEnd = index;
                    continue;
                }
            }
            // Remembered after each character so the next page starts in the colour this one ended
            // with.
            dialogLastColor = g.getColor();
            g.setColor(dialogLastColor);
            g.drawChar(ch, x, y);
            x += g.getFont().charWidth(ch);
            // Reaching the last character restores dialogEnd to the full length, which state 18
            // reads as the last page.
            if (index == dialogText.length() - 1) {
                dialogEnd = dialogText.length();
            }
        }
        dialogLastColor = g.getColor();
    }

    /**
     * Resetting flashTimer makes drawPlayScreen show the message for 25 play frames, about 1.75
     * seconds at 70 ms, switching between the two colour pairs every frame.
     */
    public static void showFlashMessage(String message) {
        GameView.flashMessage = message;
        flashColor = 11440687;
        flashAltColor = 16580352;
        flashTimer = 0;
    }

    /**
     * Drops the level's record, trigger, path and script tables, unloads map data and clears the
     * stage images, item effect flags and background. With releaseAll the sprites and sheets are
     * also released and the sprite drawers dropped; without it they stay loaded for loadStep to
     * handle. sceneType goes back to 0 only when a map exists.
     */
    public static void resetLevel(boolean releaseAll) {
        LevelUtil.records = null;
        LevelUtil.recordOffsets = null;
        actorSlots = null;
        actorMasks = null;
        if (map != null) {
            map.m_mapData.unload(releaseAll);
            sceneType = 0;
        }
        if (releaseAll) {
            for (int i = 0; i < LevelUtil.spriteCount; i++) {
                if (LevelUtil.sprites[i] != null) {
                    LevelUtil.sprites[i].release();
                    LevelUtil.sprites[i] = null;
                }
            }
            for (int i = 0; i < LevelUtil.sheets.length; i++) {
                if (LevelUtil.sheets[i] != null) {
                    LevelUtil.sheets[i].dispose();
                    LevelUtil.sheets[i] = null;
                }
            }
            MapData.m_spriteDrawers = null;
        }
        LevelUtil.triggerData = null;
        LevelUtil.triggerOffsets = null;
        LevelUtil.pathData = null;
        LevelUtil.pathOffsets = null;
        cutsceneActor = -1;
        cutsceneTarget = -1;
        cutsceneTimer = -1;
        LevelObjects.scripts = null;
        LevelObjects.scriptOffsets = null;
        LevelObjects.texts = null;
        stageImage = null;
        stageOverlay = null;
        stageFrame = null;
        stageBanner = null;
        stageIcons = null;
        stageEffects = null;
        stageLabels = null;
        digitsImage = null;
        countDigits = null;
        stageMarks = null;
        diamondActive = false;
        stoneBookActive = false;
        strengthActive = false;
        cloverActive = false;
        shakeOn = false;
        bonusOn = false;
        comboOn = false;
        rushOn = false;
        warnOn = false;
        hintOn = false;
        // Background images are disposed before their references are dropped.
        if (backgroundImage != null) {
            backgroundImage.dispose();
            backgroundImage = null;
        }
        if (backgroundFrames != null) {
            for (int index = 0; index < backgroundFrames.length; index++) {
                backgroundFrames[index].dispose();
                backgroundFrames[index] = null;
            }
            backgroundFrames = null;
        }
        System.gc();
    }

    /**
     * Sends key 6 when the point lies inside rect, or inside a bottom-left area 72 by 50 when rect
     * is null, and reports whether it did; callers try other targets only on a miss.
     */
    private boolean tapLeftSoftKey(short[] rect, int x, int y) {
        if (rect == null) {
            touchRect = new short[]{0, 430, 72, 50};
            if (!Collision.touched(touchRect, x, y)) {
                return false;
            }
            keyPressed(6);
        } else {
            if (!Collision.touched(rect, x, y)) {
                return false;
            }
            keyPressed(6);
        }
        return true;
    }

    /**
     * Copies the four shorts starting 10 entries into the record into bounds and returns that same
     * array; callers pass the shared Scene.tempBounds, so its contents hold only until the next
     * call.
     */
    private static short[] copyActorBounds(int actorIndex, short[] bounds) {
        System.arraycopy(LevelUtil.records, LevelUtil.recordOffsets[actorIndex] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Wraps the stream ResourceStreams opens for the name in a DataInputStream.
     */
    public static final DataInputStream openStream(String name) {
        return new DataInputStream(ResourceStreams.open(name));
    }

    /**
     * Resets the clip, then draws the full-screen menu image with the title menu on top.
     */
    public static void drawMenuBackground(Canvas g) {
        g.setClip(0, 0, 800, 480);
        g.drawImage(menuImage, 0, 0, 20);
        GameMenuScreen.drawTitleMenu(g);
    }

    /**
     * True when any bit of flag is set in the current level's scene flags.
     */
    public static boolean hasSceneFlag(byte flag) {
        return (LevelUtil.sceneFlags & flag) != 0;
    }

    /**
     * Works like tapLeftSoftKey but sends key 7, and its default area is layout rect 25, 1.
     */
    private boolean tapRightSoftKey(short[] rect, int x, int y) {
        if (rect == null) {
            touchRect = UiLayout.getRect(25, 1);
            if (!Collision.touched(touchRect, x, y)) {
                return false;
            }
            keyPressed(7);
        } else {
            if (!Collision.touched(rect, x, y)) {
                return false;
            }
            keyPressed(7);
        }
        return true;
    }

    // Unlinks the actor in the given slot from the active list and returns the shell to the free list.
    public static Scene deactivateActor(int slot) {
        // Only when the actor's deactivate returns true is it unlinked: its neighbours are joined,
        // activeHead moves if it was first, and the slot is pushed onto the free list head, so the
        // next spawn reuses it first. Its record, if any, is marked inactive in actorSlots.
        // Returns the removed actor, or null when deactivate refused and the slot stayed active.
        int actorIndex = actors[slot].actorIndex;
        Debug.check(actorIndex < 0 || actorSlots[actorIndex] >= 0, "actor " + actorIndex + " has not been activated yet.");
        Scene removed;
        if (actors[slot].deactivate()) {
            if (actorIndex >= 0) {
                actorSlots[actorIndex] = -1;
            }
            if (prevLinks[slot] >= 0) {
                nextLinks[prevLinks[slot]] = nextLinks[slot];
            } else {
                activeHead = nextLinks[slot];
            }
            if (nextLinks[slot] >= 0) {
                prevLinks[nextLinks[slot]] = prevLinks[slot];
            }
            // The slot becomes the free head, so it has no previous link.
            prevLinks[slot] = -1;
            nextLinks[slot] = freeHead;
            if (freeHead >= 0) {
                prevLinks[freeHead] = slot;
            }
            freeHead = slot;
            Debug.activeActors--;
            if (Debug.enabled) {
                Debug.log(" -- _active_actors_count " + Debug.activeActors);
            }
            removed = actors[slot];
        } else {
            removed = null;
        }
        return removed;
    }

    public static TileDrawer getTileDrawer() {
        return tileDrawer;
    }

    /**
     * Draws the background, actors, flash message, pause and item frames, then the score and time
     * bars. It is also drawn under the fail, win and pause overlays, so the background animation
     * keeps advancing there. It reads targetScores[level], so level must be between 0 and 19.
     */
    public static void drawPlayScreen(Canvas g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 400, 240, 3);
        }
        if (backgroundFrames != null) {
            // The animated frame moves one step per call and wraps, so eight frames repeat every
            // eight draws.
            g.drawImage(backgroundFrames[backgroundFrame], 400, 212, 33);
            if (++backgroundFrame > backgroundFrames.length - 1) {
                backgroundFrame = 0;
            }
        }
        drawActors(g);
        // An empty message, or one shown for 25 frames, is cleared; level 0 places the text at x
        // 730 instead of 780.
        if (!flashMessage.equals("") && flashTimer < 25) {
            if (level == 0) {
                if (flashTimer % 2 == 0) {
                    Collision.drawOutlinedText(g, flashMessage, 730, 150, 24, flashColor, 2097666);
                } else {
                    Collision.drawOutlinedText(g, flashMessage, 730, 150, 24, flashAltColor, 16723968);
                }
            } else if (flashTimer % 2 == 0) {
                Collision.drawOutlinedText(g, flashMessage, 780, 150, 24, flashColor, 2097666);
            } else {
                Collision.drawOutlinedText(g, flashMessage, 780, 150, 24, flashAltColor, 16723968);
            }
        } else {
            flashMessage = "";
        }
        if (paused) {
            UiLayout.drawFrame(g, 34, 7, 1);
        } else {
            UiLayout.drawFrame(g, 34, 7, 0);
        }
        UiLayout.drawFrame(g, 32, 5, 0);
        g.setClip(0, 0, 800, 480);
        Collision.drawDigits(g, digitsImage, score + "/" + targetScores[level],
                new short[]{145, 3, 8, 10});
        g.drawImage(dollarImage, -10, -10, 20);
        g.drawImage(scoreFrameImage, 75, 20, 20);
        // Full bar once the target is reached; below it the clip is proportional, so a 200-pixel
        // bar with score 750 of 1500 shows 100 pixels.
        if (score >= targetScores[level]) {
            g.setClip(75, 20, scoreBarImage.getWidth(), scoreBarImage.getHeight());
            g.drawImage(scoreBarImage, 75, 20, 20);
        } else {
            g.setClip(75, 20, score * scoreBarImage.getWidth() / targetScores[level], scoreBarImage.getHeight());
            g.drawImage(scoreBarImage, 75, 20, 20);
        }
        // Remaining-time width: for a 200-pixel bar, a 150000 ms limit and 30000 ms elapsed, 200 -
        // 30000 * 200 / 150000 = 160.
        int barWidth = (int) (timeBarImage.getWidth() - elapsedTime * timeBarImage.getWidth() / timeLimit);
        g.setClip(0, 0, 800, 480);
        g.drawImage(timeIconImage, 490, -10, 20);
        g.drawImage(timeFrameImage, 565, 20, 20);
        g.setClip(565, 20, barWidth, timeBarImage.getHeight());
        g.drawImage(timeBarImage, 565, 20, 20);
        g.setClip(0, 0, 800, 480);
        drawItemButtons(g);
    }

    /**
     * Places the tip at x 770; only its text and start position are set here.
     */
    public static void showTip(String message) {
        GameView.tipMessage = message;
        tipX = 770;
    }

    /**
     * Sends key 5 on a hit; unlike the soft key helpers it returns nothing.
     */
    private void tapFireKey(short[] rect, int x, int y) {
        if (Collision.touched(rect, x, y)) {
            keyPressed(5);
        }
    }

    /**
     * Returns the live actor for a record, first spawning it with forced set, so records flagged
     * with bit 2 are built too, and starting it.
     */
    public static Scene getActor(int actorIndex) {
        if (actorSlots[actorIndex] < 0) {
            spawnActor(actorIndex, true).start();
        }
        return actors[actorSlots[actorIndex]];
    }

    /**
     * Dropping these makes prepareLevel load them again, since it loads each one only when null.
     */
    public static void releaseHudImages() {
        digitsImage = null;
        countDigits = null;
        scoreBarImage = null;
        scoreFrameImage = null;
        dollarImage = null;
        timeFrameImage = null;
        timeBarImage = null;
        timeIconImage = null;
    }

    /**
     * For each of the five items, a count of zero or less draws frame 0 with closeImage centred on
     * the button. Item 0 is drawn that way too unless the hook holds a catchable target. Otherwise
     * frame 1 is drawn while the button is pressed and frame 0 when not. The count is then drawn
     * as digits clipped to its count rect, which leaves the clip there on return.
     */
    private static void drawItemButtons(Canvas g) {
        g.setClip(0, 0, 800, 480);
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] <= 0) {
                // Centre of the button: a rect at x 600 with width 80 gives 640.
                int centerX = itemButtonRects[i][0] + (itemButtonRects[i][2] >> 1);
                int centerY = itemButtonRects[i][1] + (itemButtonRects[i][3] >> 1);
                UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 0);
                g.drawImage(closeImage, centerX, centerY, 3);
            } else if (i == 0) {
                // the first item only works while the hook holds a catchable target
                if (PlayerActor.hooking && PlayerActor.target != null && PlayerActor.target.state != 6 && !PlayerActor.target.destroyed && !bombActive
                        && !(PlayerActor.target instanceof BlastHook)) {
                    if (itemPressed[i]) {
                        UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 1);
                    } else {
                        UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 0);
                    }
                } else {
                    int centerX = itemButtonRects[i][0] + (itemButtonRects[i][2] >> 1);
                    int centerY = itemButtonRects[i][1] + (itemButtonRects[i][3] >> 1);
                    UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 0);
                    g.drawImage(closeImage, centerX, centerY, 3);
                }
            } else if (itemPressed[i]) {
                UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 1);
            } else {
                UiLayout.drawFrame(g, itemButtonFrames[i][0], itemButtonFrames[i][1], 0);
            }
            tempRect = UiLayout.getRect(itemCountFrames[i][0], itemCountFrames[i][1]);
            g.setClip(tempRect[0], tempRect[1], tempRect[2], tempRect[3]);
            Collision.drawDigits(g, countDigits, String.valueOf(itemCounts[i]), new int[]{tempRect[0] + 2, tempRect[1] - 1, 16, 12});
        }
    }

    /**
     * Each key has a fixed layout: gold as one int, the five item counts as ints, the 20 unlock
     * bytes, then the 20 best scores as ints. loadRecord reads them back in the same order, so a
     * change to array sizes or order here needs the same change there. An unknown key writes
     * nothing.
     */
    public static void saveRecord(String key) {
        if (key.equals("BuNiao_HavaGold")) {
            RecordStore store = RecordStore.getInstance();
            store.openWrite("BuNiao_HavaGold");
            store.writeInt(gold);
            store.closeWrite();
        } else if (key.equals("BuNiao_SavaDaoju")) {
            RecordStore store = RecordStore.getInstance();
            store.openWrite("BuNiao_SavaDaoju");
            for (int index = 0; index < itemCounts.length; index++) {
                store.writeInt(itemCounts[index]);
            }
            store.closeWrite();
        } else if (key.equals("BuNiao_OpenLevel")) {
            RecordStore store = RecordStore.getInstance();
            store.openWrite("BuNiao_OpenLevel");
            for (int index = 0; index < unlockedLevels.length; index++) {
                store.writeByte(unlockedLevels[index]);
            }
            store.closeWrite();
        } else if (key.equals("BuNiao_BestScore")) {
            RecordStore store = RecordStore.getInstance();
            store.openWrite("BuNiao_BestScore");
            for (int index = 0; index < bestScores.length; index++) {
                store.writeInt(bestScores[index]);
            }
            store.closeWrite();
        }
    }

    /**
     * Column 1 of the text style picks the small, medium or large font; any other value falls back
     * to the small one.
     */
    private static Font styleFont(int style) {
        Font font;
        switch (LevelUtil.textStyles[style][1]) {
            case 0:
                font = LookupTables.smallFont;
                break;
            case 1:
                font = LookupTables.mediumFont;
                break;
            case 2:
                font = LookupTables.largeFont;
                break;
            default:
                font = LookupTables.smallFont;
                break;
        }
        return font;
    }

    /**
     * Builds a dialog that cannot be cancelled with back, with one listener per button. Android
     * requires dialogs to be shown from a thread with a Looper, usually the UI thread;
     * postSkipLevelDialog posts dialogTask to the host's handler rather than doing work on the
     * game thread.
     */
    protected static void showSkipLevelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LJXWS_MMSMS.instance);
        builder.setCancelable(false);
        builder.setMessage("\u662f\u5426\u4f7f\u7528\u9053\u5177\u987a\u5229\u901a\u8fc7\u6b64\u5173");
        builder.setTitle("\u6e29\u99a8\u63d0\u793a");
        builder.setPositiveButton("\u786e\u8ba4", new ConfirmListener());
        builder.setNegativeButton("\u53d6\u6d88", new CancelListener());
        builder.create().show();
    }

    /**
     * Both rects are tested, so a point inside both would send key 6 and then key 7.
     */
    private void tapConfirmButtons(int x, int y) {
        touchRect = UiLayout.getRect(21, 4);
        if (Collision.touched(touchRect, x, y)) {
            keyPressed(6);
        }
        touchRect = UiLayout.getRect(21, 5);
        if (Collision.touched(touchRect, x, y)) {
            keyPressed(7);
        }
    }

    // Sorts the visible actors by layer into drawLinks and draws them in that order.
    private static void drawActors(Canvas g) {
        // Builds a singly linked draw order in drawLinks by insertion: each active actor with
        // layer 0 or more and the required flag bits goes before the first listed actor whose
        // layer is equal or higher. With layers 10 and 50 listed, a new 50 lands between them.
        // Lower layers are drawn first, so higher layers end up on top, and CameraUtil.drawBack
        // and drawFront run after all actors.
        CameraUtil.begin();
        AnimationIO.sheets = LevelUtil.sheets;
        CameraUtil.prepare();
        int slot = activeHead;
        int first = -1;
        for (; slot >= 0; slot = nextLinks[slot]) {
            int layer = actors[slot].layer;
            if (layer >= 0 && actors[slot].hasFlag(0x80000008)) {
                int prev = -1;
                int cursor;
                int next;
                // Walks the draw list to the first actor with an equal or higher layer; prev ends
                // on the last lower one, or stays -1 to insert at the front.
                for (cursor = first; cursor >= 0 && actors[cursor].layer < layer; cursor = next) {
                    next = drawLinks[cursor];
                    prev = cursor;
                }
                if (prev < 0) {
                    first = slot;
                } else {
                    drawLinks[prev] = slot;
                }
                drawLinks[slot] = cursor;
            }
        }
        // nextActor walks the finished list from the lowest layer up.
        nextActor = first;
        while (nextActor >= 0) {
            actors[nextActor].draw(g);
            nextActor = drawLinks[nextActor];
        }
        CameraUtil.drawBack(g);
        CameraUtil.drawFront(g);
    }

    /**
     * Reads a key only if the record exists, leaving the static defaults otherwise; the layouts
     * match saveRecord.
     */
    static void loadRecord(String key) {
        if (key.equals("BuNiao_HavaGold")) {
            RecordStore store = RecordStore.getInstance();
            if (RecordStore.exists("BuNiao_HavaGold")) {
                store.openRead("BuNiao_HavaGold");
                gold = store.readInt();
                store.closeRead();
            }
        } else if (key.equals("BuNiao_SavaDaoju")) {
            RecordStore store = RecordStore.getInstance();
            if (RecordStore.exists("BuNiao_SavaDaoju")) {
                store.openRead("BuNiao_SavaDaoju");
                for (int index = 0; index < itemCounts.length; index++) {
                    itemCounts[index] = store.readInt();
                }
                store.closeRead();
            }
        } else if (key.equals("BuNiao_OpenLevel")) {
            RecordStore store = RecordStore.getInstance();
            if (RecordStore.exists("BuNiao_OpenLevel")) {
                store.openRead("BuNiao_OpenLevel");
                for (int index = 0; index < unlockedLevels.length; index++) {
                    unlockedLevels[index] = store.readByte();
                }
                store.closeRead();
            }
        } else if (key.equals("BuNiao_BestScore")) {
            RecordStore store = RecordStore.getInstance();
            if (RecordStore.exists("BuNiao_BestScore")) {
                store.openRead("BuNiao_BestScore");
                for (int index = 0; index < bestScores.length; index++) {
                    bestScores[index] = store.readInt();
                }
                store.closeRead();
            }
        }
    }

    /**
     * Colour index 0 maps to a fixed value; any other index is looked up in LookupTables.palette.
     */
    private static int styleColor(int style) {
        short colorIndex = LevelUtil.textStyles[style][0];
        int color;
        switch (colorIndex) {
            case 0:
                color = 16777215;
                break;
            default:
                color = LookupTables.palette[colorIndex];
                break;
        }
        return color;
    }

    /**
     * Posts dialogTask to the host's handler so it runs on the handler's thread, not on the frame
     * thread.
     */
    static void postSkipLevelDialog() {
        LJXWS_MMSMS.handler.post(dialogTask);
    }

    /**
     * Sets menu entry 0, 1 or 2 for the rect touched and confirms it with key 5.
     */
    private void tapModeButtons(int x, int y) {
        touchRect = UiLayout.getRect(7, 7);
        if (Collision.touched(touchRect, x, y)) {
            GameMenuScreen.menuIndex = 0;
            keyPressed(5);
        }
        touchRect = UiLayout.getRect(7, 8);
        if (Collision.touched(touchRect, x, y)) {
            GameMenuScreen.menuIndex = 1;
            keyPressed(5);
        }
        touchRect = UiLayout.getRect(7, 9);
        if (Collision.touched(touchRect, x, y)) {
            GameMenuScreen.menuIndex = 2;
            keyPressed(5);
        }
    }

    private static void drawStoreBackground(Canvas g) {
        g.setClip(0, 0, 800, 480);
        g.drawImage(storeBackground, 0, 0, 0);
        GameMenuScreen.drawLevelSelect(g);
    }

    /**
     * Adds bits to the recorded key mask without clearing any; they stay until a release or an
     * input reset.
     */
    private static void pressKeys(int mask) {
        InputState.recordedKeys |= mask;
    }

    /**
     * The first confirm rect sends mask 20480 and the second 8192; one release sends at most one
     * of them.
     */
    private static void releaseConfirmButtons(int x, int y) {
        if (Collision.clicked(x, y, confirmRects[0])) {
            pressKeys(20480);
        } else if (Collision.clicked(x, y, confirmRects[1])) {
            pressKeys(8192);
        }
    }

    // One step of the level loader; returns the new progress value.
    static int loadStep() {
        // Each call advances loadProgress by one and does work only at 1, 15, 25, 59 and 80: free
        // the previous level, load map and objects, list the level's animations, load them, then
        // load the level records and backgrounds. Reaching 100 is what lets the loading and map
        // screens move on.
        if (loadProgress == 1) {
            resetLevel(false);
            if (GameView.lastLevel != -1) {
                int previous = GameView.lastLevel;
                int[] ids;
                if (previous != -1) {
                    // Bit set of the sprite ids the previous level used, 64 per long; ids 3 and 70
                    // set bit 3 of word 0 and bit 6 of word 1, and the scan below lists them in
                    // ascending order as 3, 70.
                    long[] used = new long[LevelUtil.spriteCount / 64 + 1];
                    for (int i = LevelUtil.levelSprites[previous].length - 1; i >= 0; i--) {
                        short id = LevelUtil.levelSprites[previous][i];
                        used[id / 64] |= 1L << id % 64;
                    }
                    int[] all = new int[LevelUtil.spriteCount];
                    int count = 0;
                    for (int i = 0; i < LevelUtil.spriteCount; i++) {
                        int word = i / 64;
                        if ((1L << i % 64 & used[word]) != 0L) {
                            all[count] = i;
                            count++;
                        }
                    }
                    ids = new int[count];
                    System.arraycopy(all, 0, ids, 0, count);
                } else {
                    ids = null;
                }
                levelSpriteIds = ids;
                AnimationIO.release(ids, LevelUtil.sprites, LevelUtil.sheets);
            }
            System.gc();
        } else if (loadProgress == 15) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            MapData file = MapData.getInstance();
            file.load(level, "map.bin");
            map = new MapRenderer(file);
            System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
            LevelObjects.load(level);
        } else if (loadProgress == 25) {
            levelAnimIds = AnimationIO.levelAnimations(level);
        } else if (loadProgress == 59) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            AnimationIO.load("animation.bin", levelAnimIds, LevelUtil.sprites, LevelUtil.sheets);
            AnimationIO.sheets = LevelUtil.sheets;
            // Left at 59 so the return value moves on to 60.
            loadProgress = 59;
            System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else if (loadProgress == 80) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            LevelUtil.loadLevel(level);
            // Flag 4 is tested first, then 8, then 2, so the first match decides; with none,
            // sceneType keeps its value, which resetLevel set to 0 if a map existed.
            if (hasSceneFlag((byte) 4)) {
                sceneType = 1;
            } else if (hasSceneFlag((byte) 8)) {
                sceneType = 2;
            } else if (hasSceneFlag((byte) 2)) {
                sceneType = 3;
            }
            if (sceneType > 0) {
                backgroundImage = Collision.loadImage("bg" + sceneType);
                // Type 3 adds eight animation frames loaded as 3/0 to 3/7, which drawPlayScreen
                // cycles through.
                if (sceneType == 3) {
                    backgroundFrames = new Image[8];
                    for (int i = 0; i < backgroundFrames.length; i++) {
                        backgroundFrames[i] = Collision.loadImage(sceneType + "/" + i);
                    }
                    backgroundFrame = 0;
                } else {
                    backgroundFrames = null;
                }
            }
            System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        }
        return ++loadProgress;
    }

    // Sets up score, timer and HUD for the level; coming back from the pause menu keeps the running values.
    private static void prepareLevel() {
        InputState.reset();
        // previousState 15 is the pause menu: returning from it keeps score and item uses;
        // otherwise both restart and timeLimit is taken from the level's entry.
        if (previousState != 15) {
            score = 0;
            for (int i = 0; i < itemUseCounts.length; i++) {
                itemUseCounts[i] = 0;
            }
            timeLimit = timeLimits[level];
        }
        if (previousState != 15) {
            // HUD images are loaded only when missing, so they survive between levels until
            // releaseHudImages drops them.
            if (scoreBarImage == null) {
                scoreBarImage = Collision.loadImage("fenshutiao");
            }
            if (scoreFrameImage == null) {
                scoreFrameImage = Collision.loadImage("fenshukuang");
            }
            if (dollarImage == null) {
                dollarImage = Collision.loadImage("dollar");
            }
            if (timeFrameImage == null) {
                timeFrameImage = Collision.loadImage("timekuang");
            }
            if (timeBarImage == null) {
                timeBarImage = Collision.loadImage("timetiao");
            }
            if (timeIconImage == null) {
                timeIconImage = Collision.loadImage("time");
            }
            if (digitsImage == null) {
                digitsImage = Collision.loadImage("shuzi");
            }
            if (countDigits == null) {
                countDigits = Collision.loadImage("shuziCount");
            }
        }
        if (previousState != 15) {
            startTime = -1L;
            elapsedTime = 0L;
            collectibleCount = 0;
            // Counts the records whose flags have bit 0x40 set.
            for (int i = 0; i < LevelUtil.actorCount; i++) {
                if ((LevelUtil.records[LevelUtil.recordOffsets[i] + 2] & 0x40) != 0) {
                    collectibleCount++;
                }
            }
        } else {
            // Shifts the start so play time continues: with 40000 ms elapsed, startTime becomes
            // now minus 40000 and the next frame measures about 40000 again.
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        paused = false;
        wasPaused = false;
        if (previousState != 15) {
            levelFinished = false;
            flashTimer = 0;
            flashMessage = "";
        }
        if (previousState != 15) {
            PlayerActor.hookCount = 0;
            PlayerActor.swinging = false;
            PlayerActor.hooking = false;
            LootScene.rollCount = 0;
            TimerItem.startTime = 0L;
            TimerItem.elapsedMs = 0L;
        } else {
            // The item timer's start is shifted the same way so its elapsed time also carries
            // over.
            TimerItem.startTime = System.currentTimeMillis() - TimerItem.elapsedMs;
        }
        // The frame tables are built once and kept for later levels.
        if (itemButtonFrames == null) {
            itemButtonFrames = new short[5][2];
            itemButtonFrames[0][0] = 34;
            itemButtonFrames[0][1] = 1;
            itemButtonFrames[1][0] = 34;
            itemButtonFrames[1][1] = 2;
            itemButtonFrames[2][0] = 34;
            itemButtonFrames[2][1] = 3;
            itemButtonFrames[3][0] = 32;
            itemButtonFrames[3][1] = 1;
            itemButtonFrames[4][0] = 32;
            itemButtonFrames[4][1] = 2;
        }
        if (itemCountFrames == null) {
            itemCountFrames = new short[5][2];
            itemCountFrames[0][0] = 34;
            itemCountFrames[0][1] = 4;
            itemCountFrames[1][0] = 34;
            itemCountFrames[1][1] = 5;
            itemCountFrames[2][0] = 34;
            itemCountFrames[2][1] = 6;
            itemCountFrames[3][0] = 32;
            itemCountFrames[3][1] = 3;
            itemCountFrames[4][0] = 32;
            itemCountFrames[4][1] = 4;
        }
    }

    /**
     * Starts a new LoaderThread each time; the entry code of states 10 and 22 sets loadProgress to
     * 0 before calling this.
     */
    private static void startLoader() {
        new LoaderThread().start();
    }

    /**
     * Runs once loading has finished. Mode 0 rebuilds actors, reloads idle menu data and respawns
     * the player; mode 1 only rebuilds; both go to play unless the state is 17 and show the tip on
     * level 0. Mode 2 goes to the map screen when the chapter changed. Combos, type 2 counters and
     * input are then cleared and the camera updated in every mode.
     */
    private static void advanceScene() {
        switch (loadMode) {
            case 0:
                rebuildActors();
                lastSceneType = sceneType;
                GameMenuScreen.idleLoad();
                player.respawn();
                if (state != 17) {
                    nextState = 11;
                }
                if (level == 0) {
                    tipActive = true;
                    showTip("\u6e29\u99a8\u63d0\u793a\uff1a\u70b9\u51fb\u5c0f\u732a\u91ca\u653e\u722a\u5b50");
                }
                break;
            case 1:
                rebuildActors();
                lastSceneType = sceneType;
                if (state != 17) {
                    nextState = 11;
                }
                if (level == 0) {
                    tipActive = true;
                    showTip("\u6e29\u99a8\u63d0\u793a\uff1a\u70b9\u51fb\u5c0f\u732a\u91ca\u653e\u722a\u5b50");
                }
                break;
            case 2:
                rebuildActors();
                // A chapter change goes to the map screen, state 22, instead of play.
                if (GameMenuScreen.isChapterChanged()) {
                    nextState = 22;
                    break;
                }
                if (state != 17) {
                    nextState = 11;
                }
                break;
            default:
                break;
        }
        // Combo counts start from zero after each rebuild.
        for (int i = 0; i < comboCounts.length; i++) {
            comboCounts[i] = 0;
        }
        for (int i = 0; i < LevelObjects.counters.length; i++) {
            if (LevelObjects.counterTypes[i] == 2) {
                LevelObjects.counters[i] = 0;
            }
        }
        InputState.reset();
        Camera.updateCamera(false);
    }

    /**
     * Replaces the 40 shells with fresh Scene objects, keeping one PlayerActor in slot 0, and
     * chains every slot into the free list. It then resets actorSlots, computes each record's cell
     * mask, spawns the player record forced, places the camera, refreshes the map and runs one
     * updateActors pass so in-view actors exist before the first play frame. Last, it finds the
     * first type 9 WaitScene and type 16 BlastScene on the active list.
     */
    private static void rebuildActors() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
            actors[i] = new Scene();
            if (player == null) {
                player = new PlayerActor();
            }
            player.sprite = null;
            actors[0] = player;
        }
        if (Debug.enabled) {
            Debug.activeActors = 0;
        }
        // Slot i links to i - 1 and i + 1; the two ends are set to -1 below, giving a free list 0,
        // 1, ..., 39.
        for (int i = 0; i < 40; i++) {
            nextLinks[i] = i + 1;
            prevLinks[i] = i - 1;
            actors[i].slot = -1;
        }
        prevLinks[0] = -1;
        nextLinks[39] = -1;
        GameView.activeHead = -1;
        freeHead = 0;
        for (int i = 0; i < LevelUtil.actorCount; i++) {
            actorSlots[i] = -1;
            copyActorBounds(i, Scene.tempBounds);
            actorMasks[i] = computeTileMask(Scene.tempBounds);
        }
        PlayerActor.idleTimer = 0;
        Camera.clampToBounds = false;
        CameraUtil.reset();
        CameraUtil.frameTime = CameraUtil.now();
        // freeHead is 0 here, so the player record goes into slot 0, which holds the player
        // object.
        spawnActor(playerIndex, true);
        player.start();
        player.focusCamera();
        Camera.updateCamera(false);
        LevelObjects.active = false;
        LevelObjects.pendingExit = 0;
        LevelObjects.pendingEnter = 0;
        mapDirty = true;
        map.updateView(Camera.scrollX, Camera.scrollY, mapDirty);
        System.gc();
        updateActors();
        int slot = GameView.activeHead;
        Scene waitFound;
        while (true) {
            // The search stops at slot 0 or below, so the player's slot is not examined.
            if (slot <= 0) {
                waitFound = null;
                break;
            }
            waitFound = actors[slot];
            if (waitFound instanceof WaitScene && LevelUtil.typeOf(waitFound.readShort(0)) == 9) {
                break;
            }
            slot = nextLinks[slot];
        }
        (waitScene = (WaitScene) waitFound).prepare();
        // Same search for the first type 16 BlastScene; blastScene becomes null when there is
        // none.
        int blastSlot = GameView.activeHead;
        Scene blastFound;
        while (true) {
            if (blastSlot <= 0) {
                blastFound = null;
                break;
            }
            blastFound = actors[blastSlot];
            if (blastFound instanceof BlastScene && LevelUtil.typeOf(blastFound.readShort(0)) == 16) {
                break;
            }
            blastSlot = nextLinks[blastSlot];
        }
        blastScene = (BlastScene) blastFound;
    }

    /**
     * Clears only the record, trigger, path and script tables and the cutscene ids; map data,
     * sprites and HUD images stay loaded, which lets the retry buttons reload the same level's
     * records without a loading screen.
     */
    private static void clearLevelTables() {
        LevelUtil.records = null;
        LevelUtil.recordOffsets = null;
        actorSlots = null;
        actorMasks = null;
        LevelUtil.triggerData = null;
        LevelUtil.triggerOffsets = null;
        LevelUtil.pathData = null;
        LevelUtil.pathOffsets = null;
        cutsceneActor = -1;
        cutsceneTarget = -1;
        cutsceneTimer = -1;
        LevelObjects.scripts = null;
        LevelObjects.scriptOffsets = null;
        LevelObjects.texts = null;
    }

    // Activates actors that came into view, retires those that left it, then updates the active ones.
    private static void updateActors() {
        // Records are scanned from last to first. A record's actor should be live when its flags
        // have bit 4 set, or when both its cell mask meets the view's mask and its bounds
        // intersect the clamped camera rect.
        boolean cutscene = true;
        long viewMask = computeTileMask(Camera.clampedRect);
        for (int i = LevelUtil.actorCount - 1; i >= 0; i--) {
            short flags = LevelUtil.records[LevelUtil.recordOffsets[i] + 2];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inMask = (actorMasks[i] & viewMask) != 0L;
            boolean onScreen = Collision.intersects(Camera.clampedRect, copyActorBounds(i, Scene.tempBounds));
            boolean active = alwaysActive || (inMask && onScreen);
            short slot = actorSlots[i];
            if (active) {
                if (slot < 0) {
                    // Not forced, so a record with bit 2 set is not built here; a failure in start
                    // is printed and the actor stays active.
                    Scene actor = spawnActor(i, false);
                    if (actor != null) {
                        try {
                            actor.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (slot >= 0) {
                    Scene actor = deactivateActor(slot);
                    if (actor != null) {
                        actor.onDeactivated();
                    }
                }
                // A record with both bits 0x80 and 2 loses bit 2 once out of view, so spawnActor
                // builds it the next time it comes into view.
                if ((flags & 0x82) == 0x82) {
                    Scene.setActorFlags(i, flags & ~2);
                }
            }
        }
        // Script steps run only while both cutscene ids are set.
        if (cutsceneTarget < 0 || cutsceneActor < 0) {
            cutscene = false;
        }
        for (int slot = GameView.activeHead; slot >= 0; slot = nextActor) {
            // Read before the actor runs, because updating it can deactivate it and relink its
            // slot into the free list.
            nextActor = nextLinks[slot];
            Scene actor = actors[slot];
            if (cutscene && actor.scriptStep >= 0) {
                actor.animate();
                actor.runScript();
            } else if (LevelObjects.pendingEnter > 0 && actor.entering && state != 12) {
                actor.animate();
                actor.enter();
                // An unfinished enter phase whose owner is ending switches to state 17 and stops
                // the pass for this frame.
                if (!LevelObjects.enterDone() && LevelObjects.owner != null && LevelObjects.owner.ending) {
                    nextState = 17;
                    return;
                }
            } else if (LevelObjects.pendingExit > 0 && actor.exiting && state != 12) {
                actor.exit();
                if (!LevelObjects.exitDone() && LevelObjects.owner != null && LevelObjects.owner.ending) {
                    nextState = 17;
                    return;
                }
            } else {
                actor.animate();
                // In state 19 every actor except the player is updated.
                if (state == 19) {
                    if (actor != player) {
                        actor.update();
                        actor.postUpdate();
                    }
                } else {
                    actor.update();
                    actor.postUpdate();
                    if (state == 17) {
                        return;
                    }
                    // After each update the camera target, or the player when there is none,
                    // refocuses the camera.
                    if (Camera.target != null) {
                        Camera.target.focusCamera();
                    } else if (player == actor) {
                        player.focusCamera();
                    }
                }
            }
        }
    }

    /**
     * Animates the active actors without updating them; state 18 uses this so actors keep moving
     * in place while a dialog is open.
     */
    private static void tickActors() {
        for (int slot = GameView.activeHead; slot >= 0; slot = nextActor) {
            nextActor = nextLinks[slot];
            actors[slot].animate();
        }
    }

    /**
     * Starts the background task once; paint clears backgroundStarted when it handles a purchase
     * result, allowing another start.
     */
    private static void startBackgroundThread() {
        if (!backgroundStarted) {
            backgroundStarted = true;
            new Thread(null, backgroundTask, "Background").start();
        }
    }

    /**
     * Ends the frame loop without exiting the host, stamps startTime, pauses music if it is on and
     * drops gameThread so onResume starts a fresh thread.
     */
    @Override
    public final void onPause() {
        suspended = true;
        running = false;
        if (gameThread != null) {
            startTime = System.currentTimeMillis();
            if (sound.m_backMusicStatus) {
                sound.pauseMusic();
            }
            gameThread = null;
        }
    }

    /**
     * Negative codes are folded to positive and the key's mask is added to the recorded keys.
     * While waitingForKey, code 53 ends the wait by restoring resumeState and clearing
     * pendingAction in the listed states, and every press then resets the input so it is not also
     * seen by the restored state.
     */
    @Override
    public final void keyPressed(int key) {
        int code = Math.abs(key);
        int mask = InputState.keyToMask(code);
        lastKey = code;
        InputState.recordedKeys = mask | InputState.recordedKeys;
        if (waitingForKey) {
            if (code == 53) {
                waitingForKey = false;
                state = resumeState;
                resumeState = -1;
                if (pendingAction >= 0 && (state == 3 || state == 5 || state == 6 && previousState == 3 || state == 7
                        || state == 8 && previousState == 3 || state == 9 || state == 21 && previousState == 3)) {
                    pendingAction = -1;
                }
            }
            InputState.reset();
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        // Touches during a pending state change are dropped, so one tap cannot act on two screens.
        if (nextState != state) return;

        // Scales the point by screen over design size: with screenWidth 800 and designWidth 1280,
        // x 640 becomes 400.
        int newX = LJXWS_MMSMS.screenWidth * x / LJXWS_MMSMS.designWidth;
        int newY = LJXWS_MMSMS.screenHeight * y / LJXWS_MMSMS.designHeight;

        // Any tap ends a wait-for-key pause as if key 53 were pressed.
        if (waitingForKey) {
            keyPressed(53);
        } else if (state == 3) {
            // The arrow rects cycle menuIndex through 0 to 4 with wrap-around, so stepping back
            // from 0 gives 4; the centre rect sends mask 20480.
            if (Collision.clicked(newX, newY, UiLayout.getRect(18, 2))) {
                if (--GameMenuScreen.menuIndex < 0) GameMenuScreen.menuIndex = 4;
            } else if (Collision.clicked(newX, newY, UiLayout.getRect(18, 3))) {
                if (++GameMenuScreen.menuIndex > 4) GameMenuScreen.menuIndex = 0;
            } else if (Collision.clicked(newX, newY, UiLayout.getRect(18, 1))) {
                pressKeys(20480);
            }
        } else if (state == 15) {
            // Touching the pause menu only highlights a row; pointerReleased activates it when
            // released on the same row.
            pauseMenuTouched = true;
            if (Collision.clicked(newX, newY, pauseMenuRects[0])) {
                GameMenuScreen.menuIndex = 0;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[1])) {
                GameMenuScreen.menuIndex = 1;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[2])) {
                GameMenuScreen.menuIndex = 2;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[3])) {
                GameMenuScreen.menuIndex = 3;
            } else {
                GameMenuScreen.menuIndex = -1;
            }
        } else if (state != 8 && state != 16 && state != 9) {
            switch (state) {
                case 2:
                    tapConfirmButtons(newX, newY);
                    return;

                case 3: {
                    touchRect = UiLayout.getRect(11, 1);
                    touchRect[0] = (short) (touchRect[0] - 15);
                    touchRect[1] = (short) (touchRect[1] - 10);
                    touchRect[2] = (short) (touchRect[2] + 15);
                    touchRect[3] = (short) (touchRect[3] + 15);
                    secondRect = UiLayout.getRect(11, 2);
                    secondRect[1] = (short) (secondRect[1] - 10);
                    secondRect[2] = (short) (secondRect[2] + 15);
                    secondRect[3] = (short) (secondRect[3] + 15);
                    if (Collision.touched(touchRect, newX, newY)) {
                        keyPressed(52);
                    }
                    if (Collision.touched(secondRect, newX, newY)) {
                        keyPressed(54);
                    }
                    touchRect = new short[]{0, 455, 40, 25};
                    tapLeftSoftKey(touchRect, newX, newY);
                    touchRect = new short[]{372, 440, 56, 30};
                    tapFireKey(touchRect, newX, newY);
                    return;
                }

                case 4:
                case 5: {
                    tapRightSoftKey(null, newX, newY);
                    return;
                }

                case 6: {
                    tapRightSoftKey(null, newX, newY);
                    touchRect = UiLayout.getRect(24, 4);
                    if (Collision.touched(touchRect, newX, newY)) {
                        keyPressed(1);
                    }
                    touchRect = UiLayout.getRect(24, 5);
                    if (Collision.touched(touchRect, newX, newY)) {
                        keyPressed(2);
                    }
                    return;
                }

                case 7: {
                    tapRightSoftKey(null, newX, newY);
                    return;
                }

                case 8:
                    tapModeButtons(newX, newY);
                    tapConfirmButtons(newX, newY);
                    return;

                case 9: {
                    tapLeftSoftKey(null, newX, newY);
                    tapRightSoftKey(null, newX, newY);
                    return;
                }

                case 11: {
                    // Each item button marks itself pressed for drawItemButtons and sends its own
                    // key code.
                    if (Collision.touched(itemButtonRects[0], newX, newY)) {
                        itemPressed[0] = true;
                        keyPressed(48);
                    }
                    if (Collision.touched(itemButtonRects[1], newX, newY)) {
                        itemPressed[1] = true;
                        keyPressed(49);
                    }
                    if (Collision.touched(itemButtonRects[2], newX, newY)) {
                        itemPressed[2] = true;
                        keyPressed(51);
                    }
                    if (Collision.touched(itemButtonRects[3], newX, newY)) {
                        itemPressed[3] = true;
                        keyPressed(55);
                    }
                    boolean lastItem;
                    if (Collision.touched(itemButtonRects[4], newX, newY)) {
                        itemPressed[4] = true;
                        keyPressed(57);
                        lastItem = true;
                    } else {
                        lastItem = false;
                    }
                    // When item 4 was not hit, the bottom-left corner is tried, then the
                    // bottom-right, and only then a fire anywhere on screen.
                    if (!lastItem) {
                        touchRect = new short[]{0, 430, 50, 50};
                        if (!tapLeftSoftKey(touchRect, newX, newY)) {
                            touchRect = new short[]{750, 430, 50, 50};
                            if (!tapRightSoftKey(touchRect, newX, newY)) {
                                touchRect = new short[]{0, 0, 800, 480};
                                // a tap anywhere fires only when no item button was hit
                                for (int index = 0; index < itemPressed.length; index++) {
                                    if (itemPressed[index]) {
                                        return;
                                    }
                                }
                                tapFireKey(touchRect, newX, newY);
                            }
                        }
                    }
                    return;
                }

                case 13:
                    // Retry reloads the same level's records on top of the loaded map and graphics
                    // and rebuilds actors through advanceScene in mode 1, without a loading
                    // screen.
                    if (Collision.touched(failRetryRect, newX, newY)) {
                        failRetryPressed = true;
                        failMenuPressed = false;
                        clearLevelTables();
                        LevelUtil.loadLevel(level);
                        loadMode = 1;
                        advanceScene();
                        return;
                    }
                    // Back to the title menu with everything released.
                    if (Collision.touched(failMenuRect, newX, newY)) {
                        failRetryPressed = false;
                        failMenuPressed = true;
                        resetLevel(true);
                        nextState = 3;
                    }
                    return;

                case 14:
                    winNextPressed = false;
                    winRetryPressed = false;
                    winMenuPressed = false;
                    // On the last level, index 19, a tap on the next button does nothing, and the
                    // button is not drawn there either.
                    if (level < 19 || !Collision.touched(winNextRect, newX, newY)) {
                        if (Collision.touched(winNextRect, newX, newY)) {
                            winNextPressed = true;
                            winRetryPressed = false;
                            winMenuPressed = false;
                            // Storing lastLevel lets loadStep release the previous level's
                            // sprites; state 10 then loads the new level.
                            lastLevel = level;
                            level++;
                            nextState = 10;
                            return;
                        }
                        if (Collision.touched(winRetryRect, newX, newY)) {
                            winRetryPressed = true;
                            winNextPressed = false;
                            winMenuPressed = false;
                            clearLevelTables();
                            LevelUtil.loadLevel(level);
                            loadMode = 1;
                            advanceScene();
                            return;
                        }
                        if (Collision.touched(winMenuRect, newX, newY)) {
                            winNextPressed = false;
                            winRetryPressed = false;
                            winMenuPressed = true;
                            resetLevel(true);
                            nextState = 3;
                            return;
                        }
                    }
                    return;

                case 15:
                    switch (sceneType) {
                        case 1:
                            firstRowRect = new short[]{318, 135, 164, 38};
                            secondRowRect = new short[]{318, 177, 164, 38};
                            thirdRowRect = new short[]{318, 219, 164, 38};
                            fourthRowRect = new short[]{318, 261, 164, 38};
                            fifthRowRect = new short[]{318, 303, 164, 38};
                            break;
                        case 2:
                            firstRowRect = new short[]{336, 170, 128, 24};
                            secondRowRect = new short[]{336, 199, 128, 24};
                            thirdRowRect = new short[]{336, 228, 128, 24};
                            fourthRowRect = new short[]{336, 257, 128, 24};
                            fifthRowRect = new short[]{336, 286, 128, 24};
                            break;
                        case 3:
                            firstRowRect = new short[]{312, 140, 176, 38};
                            secondRowRect = new short[]{312, 182, 176, 38};
                            thirdRowRect = new short[]{312, 224, 176, 38};
                            fourthRowRect = new short[]{312, 266, 176, 38};
                            fifthRowRect = new short[]{312, 308, 176, 38};
                            break;
                        default:
                            break;
                    }
                    if (Collision.touched(firstRowRect, newX, newY)) {
                        if (GameMenuScreen.menuIndex == 0) {
                            keyPressed(5);
                        } else {
                            GameMenuScreen.menuIndex = 0;
                        }
                    }
                    if (Collision.touched(secondRowRect, newX, newY)) {
                        if (GameMenuScreen.menuIndex == 1) {
                            keyPressed(5);
                        } else {
                            GameMenuScreen.menuIndex = 1;
                        }
                    }
                    if (Collision.touched(thirdRowRect, newX, newY)) {
                        if (GameMenuScreen.menuIndex == 2) {
                            keyPressed(5);
                        } else {
                            GameMenuScreen.menuIndex = 2;
                        }
                    }
                    if (Collision.touched(fourthRowRect, newX, newY)) {
                        if (GameMenuScreen.menuIndex == 3) {
                            keyPressed(5);
                        } else {
                            GameMenuScreen.menuIndex = 3;
                        }
                    }
                    if (Collision.touched(fifthRowRect, newX, newY)) {
                        if (GameMenuScreen.menuIndex == 4) {
                            keyPressed(5);
                            return;
                        }
                        GameMenuScreen.menuIndex = 4;
                    }
                    return;

                case 16:
                    tapConfirmButtons(newX, newY);
                    break;

                case 21: {
                    tapModeButtons(newX, newY);
                    tapRightSoftKey(null, newX, newY);
                    return;
                }

                case 23: {
                    // While a purchase confirmation is shown, only its two buttons respond.
                    if (GameMenuScreen.purchaseConfirm) {
                        tapConfirmButtons(newX, newY);
                        return;
                    }
                    tapRightSoftKey(null, newX, newY);
                    touchRect = UiLayout.getRect(30, 6);
                    // Items are tested in order; a hit on an item priced 0 leaves the block, so
                    // later items are not tested for that tap. A first tap selects an item and
                    // wraps its description for the panel, a second tap confirms it with key 5.
                    items:
                    {
                        if (Collision.touched(touchRect, newX, newY)) {
                            if (prices[0] == 0) {
                                break items;
                            }
                            if (shopSelection == 0) {
                                keyPressed(5);
                            } else {
                                shopSelection = 0;
                                GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[shopSelection], LookupTables.smallFont, GameMenuScreen.coinRect[2]);
                            }
                        }
                        touchRect = UiLayout.getRect(30, 7);
                        if (Collision.touched(touchRect, newX, newY)) {
                            if (prices[1] == 0) {
                                break items;
                            }
                            if (shopSelection == 1) {
                                keyPressed(5);
                            } else {
                                shopSelection = 1;
                                GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[shopSelection], LookupTables.smallFont, GameMenuScreen.coinRect[2]);
                            }
                        }
                        touchRect = UiLayout.getRect(30, 8);
                        if (Collision.touched(touchRect, newX, newY)) {
                            if (prices[2] == 0) {
                                break items;
                            }
                            if (shopSelection == 2) {
                                keyPressed(5);
                            } else {
                                shopSelection = 2;
                                GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[shopSelection], LookupTables.smallFont, GameMenuScreen.coinRect[2]);
                            }
                        }
                        // The fourth item uses layout index 10 and the fifth index 9.
                        touchRect = UiLayout.getRect(30, 10);
                        if (Collision.touched(touchRect, newX, newY)) {
                            if (prices[3] == 0) {
                                break items;
                            }
                            if (shopSelection == 3) {
                                keyPressed(5);
                            } else {
                                shopSelection = 3;
                                GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[shopSelection], LookupTables.smallFont, GameMenuScreen.coinRect[2]);
                            }
                        }
                        touchRect = UiLayout.getRect(30, 9);
                        if (Collision.touched(touchRect, newX, newY) && prices[4] != 0) {
                            if (shopSelection == 4) {
                                keyPressed(5);
                            } else {
                                shopSelection = 4;
                                GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[shopSelection], LookupTables.smallFont, GameMenuScreen.coinRect[2]);
                            }
                        }
                    }
                    // This rect opens state 52, the option list whose buttons set purchaseState.
                    if (Collision.touched(UiLayout.getRect(30, 21), newX, newY)) {
                        nextState = 52;
                    }
                    return;
                }

                // State 50 falls through to GameMenuScreen.onTouch after the switch; the other
                // handled states return before it.
                case 50:
                    break;

                case 51:
                    // Rect 49, 9 goes back to state 50; the other two rects choose purchase option
                    // 0 or 1.
                    if (Collision.touched(UiLayout.getRect(49, 9), newX, newY)) {
                        nextState = 50;
                    }
                    if (Collision.touched(UiLayout.getRect(47, 3), newX, newY)) {
                        purchaseState.setState((byte) 0);
                    }
                    if (Collision.touched(UiLayout.getRect(49, 3), newX, newY)) {
                        purchaseState.setState((byte) 1);
                    }
                    return;

                case 52:
                    // Rect 49, 9 goes back to the store; the five option rects map to purchase
                    // options 6 down to 2.
                    if (Collision.touched(UiLayout.getRect(49, 9), newX, newY)) {
                        nextState = 23;
                    }
                    if (Collision.touched(UiLayout.getRect(51, 2), newX, newY)) {
                        purchaseState.setState((byte) 6);
                    }
                    if (Collision.touched(UiLayout.getRect(51, 3), newX, newY)) {
                        purchaseState.setState((byte) 5);
                    }
                    if (Collision.touched(UiLayout.getRect(51, 4), newX, newY)) {
                        purchaseState.setState((byte) 4);
                    }
                    if (Collision.touched(UiLayout.getRect(51, 5), newX, newY)) {
                        purchaseState.setState((byte) 3);
                    }
                    if (Collision.touched(UiLayout.getRect(51, 6), newX, newY)) {
                        purchaseState.setState((byte) 2);
                    }
                    return;

                default:
                    return;
            }
            GameMenuScreen.onTouch(newX, newY);
        }
    }

    /**
     * Each call is one frame. Purchase results are applied first, and while a purchase is in
     * progress the frame does nothing else. Otherwise a pending state change runs the old state's
     * exit code and the new state's entry code, then the current state's handler runs and, if the
     * state did not change, draws.
     */
    @Override
    protected final void paint(Canvas g) {
        boolean busy;
        if (purchaseState != null) {
            // Result 1 grants the bought option and saves: 0 and 1 add 20 or 5 to every item
            // count, 2 to 6 add gold, and 7 passes the level by setting the score to its target
            // and going to the win screen.
            if (purchaseState.getResult() == 1) {
                switch (purchaseState.getIndex()) {
                    case 0: {
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemCounts[i] += 20;
                        }
                        saveRecord("BuNiao_SavaDaoju");
                    }
                    break;

                    case 1: {
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemCounts[i] += 5;
                        }
                        saveRecord("BuNiao_SavaDaoju");
                    }
                    break;

                    case 2: {
                        gold += 15000;
                        saveRecord("BuNiao_HavaGold");
                    }
                    break;

                    case 3: {
                        gold += 8000;
                        saveRecord("BuNiao_HavaGold");
                    }
                    break;

                    case 4: {
                        gold += 5000;
                        saveRecord("BuNiao_HavaGold");
                    }
                    break;

                    case 5: {
                        gold += 1000;
                        saveRecord("BuNiao_HavaGold");
                    }
                    break;

                    case 6: {
                        gold += 5;
                        saveRecord("BuNiao_HavaGold");
                    }
                    break;

                    case 7: {
                        score = targetScores[level];
                        nextState = 14;
                        PlayerActor.swinging = false;
                        PlayerActor.hooking = false;
                    }
                    break;

                    default:
                        break;
                }

                // Resetting the purchase and clearing backgroundStarted let a later time-out start
                // the background task again.
                purchaseState.reset();
                backgroundStarted = false;
            } else if (purchaseState.getResult() == 2) {
                switch (purchaseState.getIndex()) {
                    case 7: {
                        nextState = 13;
                        PlayerActor.swinging = false;
                        PlayerActor.hooking = false;
                    }
                    break;

                    default:
                        break;
                }

                purchaseState.reset();
                backgroundStarted = false;
            }

            // While isValid is true the rest of the frame is skipped, so no state handling or
            // drawing happens.
            busy = purchaseState.isValid();
        } else {
            busy = false;
        }

        if (!busy) {
            CameraUtil.frameTime = CameraUtil.now();

            if (nextState != state) {
                // leave the current state
                switch (previousState = state) {
                    case 0: {
                        stateTimer = 0;
                    }
                    break;

                    case 1:
                        logoAnim = null;
                        AnimationIO.release(new int[1], LevelUtil.logoSprites, LevelUtil.logoSheets);
                        break;

                    case 2: {
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    case 3:
                        // The menu image is disposed only when going to state 50; for other
                        // targets it stays loaded.
                        if (nextState == 50) {
                            menuImage.dispose();
                            menuImage = null;
                        }
                        break;

                    case 5: {
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    case 6: {
                        GameMenuScreen.releaseResources();
                        if (panelBackground != null) {
                            panelBackground.dispose();
                            panelBackground = null;
                        }
                    }
                    break;

                    case 7: {
                        GameMenuScreen.releaseResources();
                        if (panelBackground != null) {
                            panelBackground.dispose();
                            panelBackground = null;
                        }
                    }
                    break;

                    case 8: {
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    case 9: {
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    // Leaving the loading screen releases its images and layout drawer and starts
                    // the music matching sceneType, or track 0 when none.
                    case 10: {
                        tipRect = null;
                        GameMenuScreen.releaseResources();
                        if (loadBackground != null) {
                            loadBackground.dispose();
                            loadBackground = null;
                        }
                        if (loadTopImage != null) {
                            loadTopImage.dispose();
                            loadTopImage = null;
                        }
                        if (loadBarImage != null) {
                            loadBarImage.dispose();
                            loadBarImage = null;
                        }
                        if (loadPictureImage != null) {
                            loadPictureImage.dispose();
                            loadPictureImage = null;
                        }
                        if (UiLayout.drawers[1] != null) {
                            UiLayout.drawers[1].release();
                            UiLayout.drawers[1] = null;
                        }

                        switch (sceneType) {
                            case 1: {
                                sound.playSound(1);
                            }
                            break;

                            case 2: {
                                sound.playSound(2);
                            }
                            break;

                            case 3: {
                                sound.playSound(3);
                            }
                            break;

                            default: {
                                sound.playSound(0);
                            }
                            break;
                        }
                    }
                    break;

                    // Leaving play clears the pause and freeze flags.
                    case 11: {
                        wasPaused = false;
                        paused = false;
                        gameFrozen = false;
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    case 13: {
                        failRetryRect = null;
                        failMenuRect = null;
                        failRetryPressed = false;
                        failMenuPressed = false;
                    }
                    break;

                    case 14: {
                        winNextRect = null;
                        winRetryRect = null;
                        winMenuRect = null;
                        winScorePos = null;
                        winTimePos = null;
                        winBonusPos = null;
                        winItemPos = null;
                        winTotalPos = null;
                        awardDigits = null;
                        awardBonus = 0;
                        awardItems = 0;
                        awardTotal = 0;
                        winNextPressed = false;
                        winRetryPressed = false;
                        winMenuPressed = false;
                    }
                    break;

                    case 15: {
                        InputState.reset();
                    }
                    break;

                    case 16: {
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    // Leaving the dialog drops its text, markers and portrait renderer.
                    case 18: {
                        dialogActor = null;

                        dialogText = null;
                        dialogSignCount = 0;
                        dialogSigns = null;
                        dialogLines = null;
                        dialogBox = null;
                        dialogWidths = null;
                        if (dialogPortraitAnim != null) {
                            dialogPortraitAnim.release();
                            dialogPortraitAnim = null;
                        }
                    }
                    break;

                    // Restores the menu selection saved on entry to state 21.
                    case 21: {
                        GameMenuScreen.menuIndex = savedSelection;
                        savedSelection = -1;
                        helpPage = 0;
                        GameMenuScreen.overlayVisible = false;
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    case 22: {
                        stateTimer = 0;
                        mapImage = null;
                        InputState.reset();
                        loadProgress = 0;

                        switch (sceneType) {
                            case 1: {
                                sound.playSound(1);
                            }
                            break;

                            case 2: {
                                sound.playSound(2);
                            }
                            break;

                            case 3: {
                                sound.playSound(3);
                            }
                            break;

                            default: {
                                sound.playSound(0);
                            }
                            break;
                        }
                    }
                    break;

                    // Disposes the three digit images loaded on entering state 23.
                    case 23: {
                        shopSelection = -1;
                        InputState.reset();
                        goldDigits.dispose();
                        goldDigits = null;
                        shopSubtitleImage.dispose();
                        shopSubtitleImage = null;
                        priceDigits.dispose();
                        priceDigits = null;
                        GameMenuScreen.releaseResources();
                    }
                    break;

                    // The store background and count digits are kept when moving to 23 or 51,
                    // which draw the same background.
                    case 50: {
                        if (nextState != 23 && nextState != 51) {
                            if (storeBackground != null) {
                                storeBackground.dispose();
                                storeBackground = null;
                            }
                            if (countDigits != null) {
                                countDigits.dispose();
                                countDigits = null;
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }

                // enter the next state
                switch (nextState) {
                    // Entry into the startup state; the confirm rects used by
                    // releaseConfirmButtons are built here.
                    case 0: {
                        stateTimer = 0;

                        if (Debug.showLogo) {
                            logoImage = Collision.loadImage("logo");
                        }

                        confirmRects = new short[2][];
                        confirmRects[0] = UiLayout.getRect(21, 4);
                        confirmRects[1] = UiLayout.getRect(21, 5);
                    }
                    break;

                    case 1: {
                        logoAnim = new Renderer(LevelUtil.logoSprites[0]);
                        logoAnim.setPosition(400, 240);
                        logoAnim.setMode(Renderer.ONCE);
                    }
                    break;

                    case 2: {
                        GameMenuScreen.idleLoad();
                    }
                    break;

                    case 3: {
                        tipActive = false;
                        tipShown = false;

                        // Coming from the quit or fail screens resets the menu selection; from
                        // quit, win or fail the menu music restarts below.
                        if (previousState == 16 || previousState == 13) {
                            GameMenuScreen.menuIndex = 0;
                        }

                        if (menuImage == null) {
                            menuImage = Collision.loadImage("menu");
                        }

                        GameMenuScreen.idleLoad();
                        resumeDialogOpen = false;

                        if (previousState == 16 || previousState == 14 || previousState == 13) {
                            sound.playSound(0);
                        }
                    }
                    break;

                    case 4: {
                        // helpPage becomes 1 when the current level is above 0.
                        if (level > 0) {
                            helpPage = 1;
                        }
                    }
                    break;

                    case 5: {
                        // Submits a score through ScoreStore before the screen is shown.
                        ScoreStore.submit("HJKG_GAME_SCORE", 6);
                        GameMenuScreen.idleLoad();
                    }
                    break;

                    case 6: {
                        GameMenuScreen.loadHelpText();
                        panelBackground = Collision.loadImage("uibg");
                    }
                    break;

                    case 7: {
                        GameMenuScreen.loadAboutText();
                        panelBackground = Collision.loadImage("uibg");
                    }
                    break;

                    case 8: {
                        GameMenuScreen.idleLoad();
                    }
                    break;

                    case 9: {
                        GameMenuScreen.idleLoad();
                    }
                    break;

                    // Entering the loading screen starts the loader thread and picks tipIndex,
                    // which selects the title and text frames drawn while loading.
                    case 10: {
                        menuImage = null;
                        loadProgress = 0;
                        shownProgress = 0;
                        collectibleCount = 0;
                        startLoader();
                        if (random == null) {
                            random = new Random();
                        }
                        tipIndex = Collision.randomInt(4);
                        tipRect = UiLayout.getRect(16, 3);
                        if (GameMenuScreen.panelLines == null) {
                            GameMenuScreen.panelLines = Collision.wrapText(UiStrings.itemDescriptions[tipIndex], LookupTables.smallFont, tipRect[2]);
                        }
                        // Number of 18-pixel lines that fit the tip rect: a height of 90 gives 5.
                        GameMenuScreen.visibleLines = (short) (tipRect[3] / 18);
                        GameMenuScreen.scrollOffset = 0;
                        loadingRect = UiLayout.getRect(16, 5);

                        loadTopImage = Collision.loadImage("load_t");
                        loadBarImage = Collision.loadImage("load_d");
                        loadPictureImage = Collision.loadImage("load_p");
                        loadBackground = Collision.loadImage("uibg");

                        UiLayout.drawers[1] = UiLayout.create();
                        UiLayout.bind(UiLayout.drawers[1], UiLayout.defaultLayout);
                        UiLayout.drawers[1].load();

                        loadingTitleFrames = new short[5][2];
                        loadingTextFrames = new short[5][2];

                        loadingTitleFrames[0][0] = 45;
                        loadingTitleFrames[0][1] = 3;
                        loadingTitleFrames[1][0] = 45;
                        loadingTitleFrames[1][1] = 4;
                        loadingTitleFrames[2][0] = 45;
                        loadingTitleFrames[2][1] = 5;
                        loadingTitleFrames[3][0] = 45;
                        loadingTitleFrames[3][1] = 7;
                        loadingTitleFrames[4][0] = 45;
                        loadingTitleFrames[4][1] = 6;

                        loadingTextFrames[0][0] = 45;
                        loadingTextFrames[0][1] = 8;
                        loadingTextFrames[1][0] = 45;
                        loadingTextFrames[1][1] = 9;
                        loadingTextFrames[2][0] = 45;
                        loadingTextFrames[2][1] = 12;
                        loadingTextFrames[3][0] = 45;
                        loadingTextFrames[3][1] = 10;
                        loadingTextFrames[4][0] = 45;
                        loadingTextFrames[4][1] = 11;
                    }
                    break;

                    case 11: {
                        prepareLevel();
                    }
                    break;

                    case 13: {
                        failRetryRect = UiLayout.getRect(39, 2);
                        failMenuRect = UiLayout.getRect(39, 3);
                        failRetryPressed = false;
                        failMenuPressed = false;
                    }
                    break;

                    // Entering the win screen computes and banks the reward. For level 0, target
                    // 1500, with levelFinished set, awardBonus is 1500 / 100 + 10 = 25; item uses
                    // weigh 3, 5, 5, 10 and 4, so uses 1, 0, 2, 0, 1 give 17; a score of 1620 adds
                    // 16, for 58 gold in all. Gold, a better best score and the next level's
                    // unlock are then saved.
                    case 14: {
                        winNextRect = UiLayout.getRect(41, 1);
                        winRetryRect = UiLayout.getRect(42, 4);
                        winMenuRect = UiLayout.getRect(43, 1);
                        winScorePos = UiLayout.getRect(42, 5);
                        winTimePos = UiLayout.getRect(42, 6);
                        winBonusPos = UiLayout.getRect(42, 8);
                        winItemPos = UiLayout.getRect(42, 7);
                        winTotalPos = UiLayout.getRect(42, 9);
                        if (awardDigits == null) {
                            awardDigits = Collision.loadImage("awardnum");
                        }
                        if (levelFinished) {
                            awardBonus = targetScores[level] / 100 + 10;
                        } else {
                            awardBonus = targetScores[level] / 100;
                        }
                        awardItems = itemUseCounts[0] * 3 + itemUseCounts[1] * 5 + itemUseCounts[2] * 5 + itemUseCounts[3] * 10 + itemUseCounts[4] * 4;
                        awardTotal = awardBonus + awardItems + score / 100;
                        gold += awardTotal;
                        winNextPressed = false;
                        winRetryPressed = false;
                        winMenuPressed = false;
                        saveRecord("BuNiao_HavaGold");
                        if (bestScores[level] < score) {
                            bestScores[level] = score;
                            saveRecord("BuNiao_BestScore");
                        }
                        if (level < 19) {
                            unlockedLevels[level + 1] = 1;
                        }
                        saveRecord("BuNiao_OpenLevel");
                    }
                    break;

                    case 15: {
                        GameMenuScreen.menuIndex = -1;
                        // The pause rects are built once, with rows taken from layout indexes 2,
                        // 5, 3 and 4 in that order.
                        if (pauseMenuRects == null) {
                            pauseMenuRects = new short[4][];
                            pauseMenuRects[0] = UiLayout.getRect(36, 2);
                            pauseMenuRects[1] = UiLayout.getRect(36, 5);
                            pauseMenuRects[2] = UiLayout.getRect(36, 3);
                            pauseMenuRects[3] = UiLayout.getRect(36, 4);
                        }
                        GameMenuScreen.idleLoad();
                        InputState.reset();
                    }
                    break;

                    case 16: {
                        GameMenuScreen.idleLoad();
                    }
                    break;

                    // Entering a dialog finds the speaker and text, replaces one specific text
                    // with another, and loads the marker groups. A portrait is made only when a
                    // portrait id is set and a current layer exists, at x 30, or 760 when
                    // dialogSide is 1. Styles 0, 2 and 3 open a box at y 370; style 1 opens a
                    // taller one at y 180. In dialogBox, index 0 is not read by drawDialogText; 1
                    // to 4 are x, y, width and height.
                    case 18: {
                        dialogActor = LevelObjects.findActor(dialogSpeaker);
                        dialogText = LevelObjects.texts[dialogTextId];
                        if ("\u63090\u952e\u5207\u6362\u4eba\u7269".equals(dialogText)) {
                            dialogText = "\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0a\u89d2\u7684\u56fe\u6807\u5207\u6362\u4eba\u7269";
                        }
                        dialogSignCount = (dialogSigns = LevelObjects.signs[dialogTextId]).length / 3;

                        short portrait = dialogPortrait;
                        if (portrait != -1 && LevelUtil.currentLayer >= 0) {
                            short sprite = LevelUtil.currentLayer;
                            int portraitX = 30;
                            if (dialogSide == 1) {
                                portraitX = 760;
                            }
                            // A renderer left from an earlier dialog is reused, since a new one is
                            // made only when the field is null.
                            if (dialogPortraitAnim == null) {
                                dialogPortraitAnim = new Renderer(LevelUtil.sprites[sprite], portraitX, portrait, (byte) 0);
                            }
                        }

                        dialogStart = 0;
                        dialogEnd = dialogText.length();
                        dialogColor = 16777215;
                        switch (dialogStyle) {
                            case 0:
                            case 2:
                            case 3: {
                                CameraUtil.dialogBox = CameraUtil.openBox(10, 370, 780, 96);
                                dialogBox = new int[]{0, 10, 370, 780, 96};
                                break;
                            }
                            case 1: {
                                CameraUtil.dialogBox = CameraUtil.openBox(20, 180, 760, 120);
                                dialogBox = new int[]{0, 20, 180, 760, 120};
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;

                    case 21: {
                        // Saves the menu selection so the exit code can restore it.
                        savedSelection = GameMenuScreen.menuIndex;
                        GameMenuScreen.menuIndex = -1;
                        GameMenuScreen.overlayVisible = false;
                        GameMenuScreen.loadStoreSprites();
                    }
                    break;

                    // The map screen moves mapStage on in mode 2 and resets it on level 0; in
                    // other modes it also resets the level and starts the loader, stopping the
                    // music when coming from the title menu.
                    case 22: {
                        stateTimer = 0;
                        mapImage = Collision.loadImage("map");

                        if (level == 0) {
                            mapStage = 0;
                        } else if (loadMode == 2) {
                            mapStage++;
                        }

                        if (loadMode != 2) {
                            menuImage = null;
                            resetLevel(true);
                            loadProgress = 0;
                            collectibleCount = 0;
                            startLoader();
                            if (previousState == 3) {
                                sound.stopMusic();
                            }
                        }
                    }
                    break;

                    // Entering the store loads its three digit images and resets selection and
                    // scrolling.
                    case 23: {
                        shopSelection = -1;
                        goldDigits = Collision.loadImage("shuzishangchen");
                        shopSubtitleImage = Collision.loadImage("shuzishangchen1");
                        priceDigits = Collision.loadImage("shuzijiage");
                        GameMenuScreen.initStoreState();
                        shopScroll = 0;
                    }
                    break;

                    // The level select screen loads its digits only when missing and uses the map
                    // image as its background.
                    case 50: {
                        GameMenuScreen.loadLevelSelect();
                        if (countDigits == null) {
                            countDigits = Collision.loadImage("shuziCount");
                        }
                        if (awardDigits == null) {
                            awardDigits = Collision.loadImage("awardnum");
                        }
                        storeBackground = Collision.loadImage("map");
                    }
                    break;

                    case 51: {
                        blinkCounter = 0;
                    }
                    break;

                    case 52: {
                        blinkCounter = 0;
                    }
                    break;

                    default:
                        break;
                }

                // The change is committed only after both exit and entry code ran, so those blocks
                // see the old state in state and the new one in nextState.
                state = nextState;
                stateTimer = 0;
            }

            switch (state) {
                case 0: {
                    // With the logo enabled the change is requested on the 32nd frame, about 2.2
                    // seconds at 70 ms; otherwise at once.
                    if (!Debug.showLogo || stateTimer++ > 30) {
                        nextState = 2;
                    }

                    if (state == 0 && Debug.showLogo) {
                        clearScreen(g, 2565927);
                        g.drawImage(logoImage, 400, 240, 3);
                    }
                }
                break;

                case 1: {
                    if (logoAnim.hasStatus(Renderer.ENDED)) {
                        nextState = 3;
                    }

                    if (state == 1) {
                        clearScreen(g, 16777215);
                        AnimationIO.sheets = LevelUtil.logoSheets;
                        logoAnim.update();
                        logoAnim.draw(g);
                    }
                }
                break;

                case 2: {
                    // State 2 starts the menu music and goes straight on to the title menu.
                    nextState = 3;
                    sound.playSound(0);
                }
                break;

                case 3: {
                    GameMenuScreen.handleTitleMenu();

                    if (state == 3) {
                        drawMenuBackground(g);
                    }
                }
                break;

                case 4: {
                    GameMenuScreen.handleNoArchive();

                    if (state == 4) {
                        GameMenuScreen.drawNoArchive(g);
                    }
                }
                break;

                case 5: {
                    GameMenuScreen.handleCancelKey();

                    if (state == 5) {
                        GameMenuScreen.idleDraw();
                    }
                }
                break;

                case 6: {
                    GameMenuScreen.handleScrollInput();

                    if (state == 6) {
                        g.setClip(0, 0, 800, 480);
                        g.drawImage(panelBackground, 0, 0, 0);
                        GameMenuScreen.drawHelpPanel(g);
                    }
                }
                break;

                case 7: {
                    GameMenuScreen.handleBackKey();

                    if (state == 7) {
                        g.drawImage(panelBackground, 0, 0, 0);
                        GameMenuScreen.drawAboutPanel(g);
                    }
                }
                break;

                case 8: {
                    GameMenuScreen.handleSoundToggle();

                    if (state == 8) {
                        GameMenuScreen.drawSoundSettings(g);
                    }
                }
                break;

                case 9: {
                    GameMenuScreen.handleExitConfirm();

                    if (state == 9) {
                        drawMenuBackground(g);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);
                        GameMenuScreen.drawExitDialog(g);
                    }
                }
                break;

                case 10: {
                    // the bar follows the loader thread one percent per frame
                    if (shownProgress >= loadProgress && shownProgress >= 100) {
                        // The bar needs at least 100 frames, 7 seconds at 70 ms, to fill; if the
                        // loader is slower the bar holds at full until loadProgress reaches 100,
                        // and then advanceScene runs.
                        if (loadProgress >= 100 && shownProgress >= 100) {
                            advanceScene();
                        }
                    } else {
                        shownProgress++;
                    }
                    if (state == 10) {
                        g.setClip(0, 0, 800, 480);
                        g.drawImage(loadBackground, 0, 0, 0);
                        g.drawImage(loadPictureImage, 400, 280, 17);
                        g.drawImage(loadBarImage, 400 - loadBarImage.getWidth() / 2, 320, 0);
                        // Reveals the bar in proportion: at 50 on a 300-pixel bar the clip is 150
                        // pixels wide.
                        g.setClip(400 - loadBarImage.getWidth() / 2, 320, shownProgress * loadBarImage.getWidth() / 100, loadBarImage.getHeight());
                        g.drawImage(loadTopImage, 400 - loadBarImage.getWidth() / 2, 320, 20);
                        g.setClip(0, 0, 800, 480);
                        UiLayout.drawFrame(g, 45, 1, -1);
                        UiLayout.drawFrame(g, loadingTitleFrames[tipIndex][0], loadingTitleFrames[tipIndex][1], 0);
                        UiLayout.drawFrame(g, loadingTextFrames[tipIndex][0], loadingTextFrames[tipIndex][1], 0);
                        UiLayout.drawFrame(g, 45, 2, tipIndex);
                    }
                }
                break;

                case 11: {
                    update:
                    {
                        // The clock starts on the first unpaused frame; for a 150000 ms limit with
                        // 42500 ms elapsed, remainingSeconds is 107.
                        if (!paused) {
                            flashTimer++;
                            if (startTime < 0L) {
                                elapsedTime = 0L;
                                startTime = System.currentTimeMillis();
                            } else {
                                elapsedTime = System.currentTimeMillis() - startTime;
                            }
                            remainingSeconds = (timeLimit - elapsedTime) / 1000L;
                            // A finished level or a time-out wins when the score reached the
                            // target; otherwise, with a purchase state, the background task is
                            // started and the state stays as it is.
                            if (levelFinished) {
                                PlayerActor.target = null;
                                if (score >= targetScores[level]) {
                                    nextState = 14;
                                } else if (purchaseState != null) {
                                    startBackgroundThread();
                                }
                                PlayerActor.swinging = false;
                                PlayerActor.hooking = false;
                                break update;
                            }
                            if (elapsedTime > timeLimit) {
                                PlayerActor.target = null;
                                if (score >= targetScores[level]) {
                                    nextState = 14;
                                } else if (purchaseState != null) {
                                    startBackgroundThread();
                                }
                                PlayerActor.swinging = false;
                                PlayerActor.hooking = false;
                                break update;
                            }
                            // While frozen, actors and camera stand still but the clock runs;
                            // wasPaused makes the item timer catch up on the next unfrozen frame.
                            if (!gameFrozen) {
                                if (wasPaused) {
                                    TimerItem.startTime = System.currentTimeMillis() - TimerItem.elapsedMs;
                                    wasPaused = false;
                                }
                                updateActors();
                                if (cutsceneActor < 0) {
                                    if (state == 19) {
                                        Camera.updateCamera(false);
                                    } else {
                                        Camera.updateCamera(true);
                                    }
                                }
                                map.updateView(Camera.scrollX, Camera.scrollY, mapDirty);
                                mapDirty = false;
                            } else {
                                wasPaused = true;
                            }
                            GameMenuScreen.useItemFromBar();
                            if (InputState.isPressed(4096)) {
                                nextState = 15;
                            }
                        } else {
                            wasPaused = true;
                        }
                        // Tested outside the paused branch so mask 8192 can also unpause; resuming
                        // shifts startTime so the paused time does not count.
                        if (InputState.isPressed(8192)) {
                            if (paused) {
                                startTime = System.currentTimeMillis() - elapsedTime;
                                paused = false;
                                if (sound.m_backMusicStatus) {
                                    sound.resumeMusic();
                                }
                            } else {
                                paused = true;
                                if (sound.m_backMusicStatus) {
                                    sound.pauseMusic();
                                }
                            }
                        }
                    }
                    if (state == 11) {
                        drawPlayScreen(g);
                    }
                }
                break;

                case 12:
                    break;

                case 13: {
                    if (state == 13) {
                        g.setClip(0, 0, 800, 480);
                        drawPlayScreen(g);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);
                        g.setClip(0, 0, 800, 480);
                        UiLayout.drawFrame(g, 39, 1, 1);
                        UiLayout.drawFrame(g, 39, 2, failRetryPressed ? 1 : 0);
                        UiLayout.drawFrame(g, 39, 3, failMenuPressed ? 1 : 0);
                        g.setClip(0, 0, 800, 480);
                    }
                }
                break;

                case 14: {
                    if (state == 14) {
                        g.setClip(0, 0, 800, 480);
                        drawPlayScreen(g);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);
                        g.setClip(0, 0, 800, 480);
                        UiLayout.drawFrame(g, 42, 1, -1);
                        UiLayout.drawFrame(g, 42, 2, 0);
                        UiLayout.drawFrame(g, 42, 3, 0);
                        UiLayout.drawFrame(g, 42, 4, winRetryPressed ? 1 : 0);
                        UiLayout.drawFrame(g, 43, 1, winMenuPressed ? 1 : 0);
                        g.setClip(0, 0, 800, 480);

                        Collision.drawDigits(g, awardDigits, String.valueOf(score), new short[]{winScorePos[0], winScorePos[1], 28, 31});
                        // Remaining time is shown in milliseconds, floored at 0.
                        Collision.drawDigits(g, awardDigits, String.valueOf(timeLimit - elapsedTime <= 0L ? 0L : timeLimit - elapsedTime),
                                new short[]{winTimePos[0], winTimePos[1], 28, 31});
                        Collision.drawDigits(g, awardDigits, String.valueOf(awardItems), new short[]{winItemPos[0], winItemPos[1], 28, 31});
                        Collision.drawDigits(g, awardDigits, String.valueOf(awardBonus), new short[]{winBonusPos[0], winBonusPos[1], 28, 31});
                        Collision.drawDigits(g, awardDigits, String.valueOf(awardTotal), new short[]{winTotalPos[0], winTotalPos[1], 28, 31});

                        // The next button is drawn only below the last level.
                        if (level < 19) {
                            g.setClip(0, 0, 800, 480);
                            UiLayout.drawFrame(g, 41, 1, winNextPressed ? 1 : 0);
                        }
                    }
                }
                break;

                case 15: {
                    GameMenuScreen.handlePauseMenu();

                    if (state == 15) {
                        g.setClip(0, 0, 800, 480);
                        drawPlayScreen(g);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);
                        GameMenuScreen.drawPauseMenu(g);
                    }
                }
                break;

                case 16: {
                    GameMenuScreen.handleQuitConfirm();

                    // Drawn only while no state change is pending.
                    if (nextState == 16) {
                        GameMenuScreen.drawQuitDialog(g);
                    }
                }
                break;

                case 17:
                    break;

                case 18: {
                    // Actors animate in place but do not update while the dialog is open.
                    tickActors();

                    if (CameraUtil.boxOpen) {
                        switch (dialogStyle) {
                            case 2:
                                // style 2 pages forward on its own after a short delay
                                if (InputState.isPressed(16384)) {
                                    dialogAutoTimer = 0;
                                    break;
                                }
                                // Without a press, style 2 pages on after 19 frames, about 1.3
                                // seconds, by adding the advance bit 0x4000 itself.
                                if (++dialogAutoTimer > 18) {
                                    dialogAutoTimer = 0;
                                    InputState.recordedKeys |= 0x4000;
                                }
                                break;
                            default:
                                break;
                        }

                        if (InputState.isPressed(16384)) {
                            // On the last page the box closes and state 17 follows; otherwise the
                            // next page starts where this one stopped, in the colour it ended
                            // with.
                            if (dialogEnd == dialogText.length()) {
                                CameraUtil.closeBox(CameraUtil.dialogBox);
                                nextState = 17;
                            } else {
                                dialogStart = dialogEnd;
                                dialogEnd = dialogText.length();
                                dialogColor = dialogLastColor;
                            }
                            InputState.reset();
                        }
                    }

                    if (state == 18) {
                        drawActors(g);

                        // Styles 0 and 3 draw the portrait and text, setting the portrait's index
                        // to -1 first when dialogSide is not 0; style 1 draws only the text.
                        switch (dialogStyle) {
                            case 0:
                            case 3:
                                if (dialogSide == 0) {
                                    if (CameraUtil.boxOpen) {
                                        if (dialogPortraitAnim != null) {
                                            drawAnimation(g, dialogPortraitAnim);
                                        }
                                        drawDialogText(g, dialogBox);
                                    }
                                    break;
                                }
                                if (CameraUtil.boxOpen) {
                                    if (dialogPortraitAnim != null) {
                                        dialogPortraitAnim.setIndex(-1);
                                        drawAnimation(g, dialogPortraitAnim);
                                    }
                                    drawDialogText(g, dialogBox);
                                }
                                break;

                            case 1:
                                if (CameraUtil.boxOpen) {
                                    drawDialogText(g, dialogBox);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

                case 21: {
                    // Reports through ScoreStore and returns to the pause menu on the next frame.
                    ScoreStore.report("HJKG_GAME", 2);

                    nextState = 15;

                    if (state == 21) {
                        GameMenuScreen.idleDraw();
                    }
                }
                break;

                case 22: {
                    stateTimer++;

                    // In mode 2 the map shows for 30 frames, about 2.1 seconds, before play
                    // resumes; otherwise advanceScene runs on a 30-frame boundary once
                    // loadProgress is exactly 100.
                    if (loadMode == 2) {
                        if (stateTimer % 30 == 0) {
                            nextState = 11;
                        }
                    } else if (loadProgress == 100 && stateTimer % 30 == 0) {
                        advanceScene();
                    }

                    if (state == 22) {
                        g.setClip(0, 0, 800, 480);
                        g.drawImage(mapImage, 0, 0, 20);
                        // mapStage 0 to 8 selects panel 9 down to 1; other values draw no panel.
                        switch (mapStage) {
                            case 0: {
                                UiLayout.drawPanel(g, 9);
                            }
                            break;

                            case 1: {
                                UiLayout.drawPanel(g, 8);
                            }
                            break;

                            case 2: {
                                UiLayout.drawPanel(g, 7);
                            }
                            break;

                            case 3: {
                                UiLayout.drawPanel(g, 6);
                            }
                            break;

                            case 4: {
                                UiLayout.drawPanel(g, 5);
                            }
                            break;

                            case 5: {
                                UiLayout.drawPanel(g, 4);
                            }
                            break;

                            case 6: {
                                UiLayout.drawPanel(g, 3);
                            }
                            break;

                            case 7: {
                                UiLayout.drawPanel(g, 2);
                            }
                            break;

                            case 8: {
                                UiLayout.drawPanel(g, 1);
                            }
                            break;

                            default:
                                break;
                        }
                    }
                }
                break;

                case 23: {
                    GameMenuScreen.handleStoreInput();

                    if (state == 23) {
                        drawStoreBackground(g);
                        g.setClip(0, 0, 800, 480);
                        GameMenuScreen.drawStoreItems(g);
                    }
                }
                break;

                case 50: {
                    if (state == 50) {
                        drawStoreBackground(g);
                    }
                }
                break;

                case 51: {
                    if (state == 51) {
                        drawStoreBackground(g);
                        g.setClip(0, 0, 800, 480);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);

                        UiLayout.drawFrame(g, 47, 1, -1);
                        UiLayout.drawFrame(g, 47, 2, 0);
                        UiLayout.drawFrame(g, 47, 4, -1);
                        UiLayout.drawFrame(g, 47, 7, -1);
                        UiLayout.drawFrame(g, 47, 6, -1);
                        UiLayout.drawFrame(g, 47, 8, -1);
                        UiLayout.drawFrame(g, 47, 5, -1);

                        UiLayout.drawFrame(g, 49, 1, -1);
                        UiLayout.drawFrame(g, 49, 2, 1);
                        UiLayout.drawFrame(g, 49, 4, -1);
                        UiLayout.drawFrame(g, 49, 7, -1);
                        UiLayout.drawFrame(g, 49, 6, -1);
                        UiLayout.drawFrame(g, 49, 8, -1);
                        UiLayout.drawFrame(g, 49, 5, -1);

                        // the buy buttons blink
                        if (++blinkCounter >= 6) blinkCounter = 1;
                        else {
                            // The counter runs 1 to 5 and wraps on reaching 6; frames at 3, 4 and
                            // 5 draw the buttons, so they show for three frames in every five.
                            if (blinkCounter >= 3) {
                                UiLayout.drawFrame(g, 47, 3, -1);
                                UiLayout.drawFrame(g, 49, 3, -1);
                            }
                        }
                        UiLayout.drawFrame(g, 49, 9, -1);
                    }
                }
                break;

                case 52: {
                    if (state == 52) {
                        drawStoreBackground(g);
                        g.setClip(0, 0, 800, 480);
                        Collision.fillAlphaRect(g, 0, 0, 800, 480, 0xaa000000);

                        UiLayout.drawFrame(g, 51, 1, -1);

                        // Same five-frame blink as state 51, applied to the five option buttons.
                        if (++blinkCounter >= 6) blinkCounter = 1;
                        else {
                            if (blinkCounter >= 3) {
                                UiLayout.drawFrame(g, 51, 2, -1);
                                UiLayout.drawFrame(g, 51, 3, -1);
                                UiLayout.drawFrame(g, 51, 4, -1);
                                UiLayout.drawFrame(g, 51, 5, -1);
                                UiLayout.drawFrame(g, 51, 6, -1);
                            }
                        }
                        UiLayout.drawFrame(g, 52, 1, -1);
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Restarts the loop only if onPause dropped the thread, setting startTime back by elapsedTime
     * so the level clock resumes where it stood, and resumes music if it is on.
     */
    @Override
    public final void onResume() {
        running = true;
        suspended = false;
        if (gameThread == null) {
            startTime = System.currentTimeMillis() - elapsedTime;
            gameThread = new Thread(this);
            gameThread.start();
            if (sound.m_backMusicStatus) {
                sound.resumeMusic();
            }
        }
    }

    /**
     * Clears the key's bits from the recorded mask and forgets the last key.
     */
    @Override
    public final void keyReleased(int key) {
        int mask = InputState.keyToMask(key);
        lastKey = 0;
        InputState.recordedKeys = ~mask & InputState.recordedKeys;
    }

    /**
     * Releases the key the press raised and clears every item button's pressed flag before the
     * per-state handling.
     */
    @Override
    protected final void pointerReleased(int x, int y) {
        if (nextState != state) return;

        int newX = LJXWS_MMSMS.screenWidth * x / LJXWS_MMSMS.designWidth;
        int newY = LJXWS_MMSMS.screenHeight * y / LJXWS_MMSMS.designHeight;

        keyReleased(lastKey);

        for (int i = 0; i < itemPressed.length; i++) {
            itemPressed[i] = false;
        }

        if (state == 3) {

        } else if (state == 15) {
            pauseMenuTouched = false;

            // A row fires with mask 20480 only when released on the row already highlighted; a
            // release outside all rows clears the highlight.
            if (Collision.clicked(newX, newY, pauseMenuRects[0])) {
                if (GameMenuScreen.menuIndex == 0) {
                    pressKeys(20480);
                }
                return;
            }

            if (Collision.clicked(newX, newY, pauseMenuRects[1])) {
                if (GameMenuScreen.menuIndex == 1) {
                    pressKeys(20480);
                }
                return;
            }

            if (Collision.clicked(newX, newY, pauseMenuRects[2])) {
                if (GameMenuScreen.menuIndex == 2) {
                    pressKeys(20480);
                }
                return;
            }

            if (Collision.clicked(newX, newY, pauseMenuRects[3])) {
                if (GameMenuScreen.menuIndex == 3) {
                    pressKeys(20480);
                }
                return;
            }

            GameMenuScreen.menuIndex = -1;
        }
        else if (state == 8 || state == 16 || state == 9) {
            releaseConfirmButtons(newX, newY);
        }
        else if (state == 21) {
            // In state 21 the confirm buttons only respond while the overlay is shown.
            if (GameMenuScreen.overlayVisible) {
                releaseConfirmButtons(newX, newY);
            }
        }
    }

    /**
     * In the pause menu the highlight follows the finger, so a release on a row reached by
     * dragging fires that row.
     */
    @Override
    public final void pointerDragged(int x, int y) {
        if (nextState != state) return;

        int newX = LJXWS_MMSMS.screenWidth * x / LJXWS_MMSMS.designWidth;
        int newY = LJXWS_MMSMS.screenHeight * y / LJXWS_MMSMS.designHeight;
        if (state == 3) {

        } else if (state == 15) {
            if (Collision.clicked(newX, newY, pauseMenuRects[0])) {
                GameMenuScreen.menuIndex = 0;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[1])) {
                GameMenuScreen.menuIndex = 1;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[2])) {
                GameMenuScreen.menuIndex = 2;
            } else if (Collision.clicked(newX, newY, pauseMenuRects[3])) {
                GameMenuScreen.menuIndex = 3;
            } else {
                GameMenuScreen.menuIndex = -1;
            }
        }
    }

    /**
     * Each frame updates input, services repaints, then yields in a busy wait until frameTime has
     * passed since the frame began; a frame that took longer than 70 ms starts the next one at
     * once.
     */
    @Override
    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            long nextTime = frameStart + frameTime;
            InputState.update();
            serviceRepaints();
            while (nextTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // onPause sets suspended, so a stop caused by pausing leaves the host running; any other
        // stop exits it.
        if (!running && !suspended) {
            LJXWS_MMSMS.instance.exit();
        }
    }

}
