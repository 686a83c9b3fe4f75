/*
 * Produces per-frame key state as bit masks, either from live input buffered in a six-slot ring or
 * from a scripted commandQueue during playback. Each update computes pressedKeys and releasedKeys
 * as the difference between the new and previous currentKeys, then runs double-tap detection.
 * keyToMask turns key codes into the same bits, and isPressed tests the newly pressed ones. All of
 * this state is static and shared.
 */
package app.input;

import app.game.scene.GameView;

import java.util.Vector;

/**
 * 输入状态管理类
 * 处理按键输入、状态检测和输入回放
 * 支持连击检测、输入命令队列和按键状态追踪
 */
public final class InputState {
    public static int currentKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int doubleTapKeys;
    public static int lastTapKeys;
    public static int framesSinceTap;
    public static int recordedKeys;
    public static boolean playbackActive;
    public static int frameTick;
    private static int writeIndex;
    private static int readIndex;
    /**
     * Ring of six entries; readIndex equal to writeIndex means the ring is empty.
     */
    private static int[] recordBuffer = new int[6];
    /**
     * During playback the head command is read as four strings: key code, action, duration and a
     * wait count.
     */
    public static Vector commandQueue = new Vector();

    /**
     * 重置输入状态
     * 清空所有按键记录和缓冲区
     */
    public static void reset() {
        // playbackActive and commandQueue are left untouched, so a running playback continues
        // after a reset.
        currentKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        doubleTapKeys = 0;
        lastTapKeys = 0;
        framesSinceTap = 0;
        recordedKeys = 0;
        frameTick = 0;
        for (int i = 0; i < 6; i++) {
            recordBuffer[i] = 0;
        }
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * 检查按键是否被按下
     * @param key 按键标识
     * @return 按键是否被按下
     */
    public static boolean isPressed(int key) {
        // True only on the update in which the bit went from up to down, since pressedKeys holds
        // new presses only.
        return (pressedKeys & key) != 0;
    }

    /**
     * 将按键标识转换为位掩码
     * @param key 按键标识
     * @return 对应的位掩码
     */
    public static int keyToMask(int key) {
        int mask;
        // Negative codes map like their positive counterparts, e.g. -2 and 2 both give mask 2;
        // unlisted codes give 0.
        if (key < 0) {
            key = -key;
        }
        switch (key) {
            case -1:
                mask = 32768;
                break;
            case 1:
            case 50:
                mask = 1;
                break;
            case 2:
            case 56:
                mask = 2;
                break;
            case 3:
            case 52:
                mask = 4;
                break;
            case 4:
            case 54:
                mask = 8;
                break;
            case 5:
            case 53:
                mask = 16384;
                break;
            case 6:
                mask = 4096;
                break;
            case 7:
                mask = 8192;
                break;
            case 35:
                mask = 2048;
                break;
            case 42:
                mask = 1024;
                break;
            case 48:
                mask = 16;
                break;
            case 49:
                mask = 32;
                break;
            case 51:
                mask = 64;
                break;
            case 55:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    /**
     * 更新输入状态
     * 处理按键状态、连击检测和命令队列执行
     */
    public static void update() {
        int keys;
        if (playbackActive) {
            // Playback stops once the queue is drained; in GameView state 17, setNextState is
            // called with the current state.
            if (commandQueue.size() == 0) {
                playbackActive = false;
                if (GameView.state == 17) {
                    GameView.setNextState(GameView.state);
                }
                return;
            }
            // Reads the head command's fields without removing them; each must parse as an integer
            // or parseInt throws.
            int duration = Integer.parseInt((String) commandQueue.elementAt(2));
            int action = Integer.parseInt((String) commandQueue.elementAt(1));
            int frames = Integer.parseInt((String) commandQueue.elementAt(3));
            // Codes 0 to 11 map to the same single bits that keyToMask uses; any other code gives
            // -1, which sets every bit.
            switch (Integer.parseInt((String) commandQueue.elementAt(0))) {
                case 0:
                    keys = 16;
                    break;
                case 1:
                    keys = 32;
                    break;
                case 2:
                    keys = 1;
                    break;
                case 3:
                    keys = 64;
                    break;
                case 4:
                    keys = 4;
                    break;
                case 5:
                    keys = 16384;
                    break;
                case 6:
                    keys = 8;
                    break;
                case 7:
                    keys = 256;
                    break;
                case 8:
                    keys = 2;
                    break;
                case 9:
                    keys = 512;
                    break;
                case 10:
                    keys = 1024;
                    break;
                case 11:
                    keys = 2048;
                    break;
                default:
                    keys = -1;
                    break;
            }
            // Action 2 first clears the command's bits from currentKeys, so the diff below counts
            // them as freshly pressed even if they were held last frame.
            if (action == 2) {
                currentKeys &= ~keys;
            }
            // Duration counts the frames to hold: e.g. duration 3 holds the key for three updates
            // (3, 2, 1), then the update at 0 releases it and drops the four entries.
            if (duration == 0) {
                keys = 0;
                // A positive wait count resets all key state and decrements the count without
                // removing the command, pausing for that many updates before the release.
                if (frames > 0) {
                    reset();
                    commandQueue.removeElementAt(3);
                    commandQueue.insertElementAt(String.valueOf(frames - 1), 3);
                    return;
                }
                commandQueue.removeElementAt(3);
                commandQueue.removeElementAt(2);
                commandQueue.removeElementAt(1);
                commandQueue.removeElementAt(0);
            } else if (duration > 0) {
                commandQueue.removeElementAt(2);
                commandQueue.insertElementAt(String.valueOf(duration - 1), 2);
            }
            // E.g. currentKeys 5 and keys 6 give pressedKeys 2 and releasedKeys 1.
            pressedKeys = keys & (~currentKeys);
            releasedKeys = currentKeys & ~keys;
            currentKeys = keys;
        } else {
            // With nothing buffered, the last recorded key state is repeated on each frame.
            if (writeIndex == readIndex) {
                keys = recordedKeys;
            } else {
                keys = recordBuffer[readIndex];
                readIndex = (readIndex + 1) % 6;
            }
            pressedKeys = keys & (~currentKeys);
            releasedKeys = currentKeys & ~keys;
            currentKeys = keys;
        }
        framesSinceTap++;
        if (pressedKeys != 0) {
            // framesSinceTap is incremented before this check, so press, release, press gives 2
            // and counts as a double tap; a second press at most three updates after the first
            // matches. Clearing lastTapKeys makes a third press start a new sequence.
            if (lastTapKeys != 0 && framesSinceTap < 4 && lastTapKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                lastTapKeys = 0;
                return;
            }
            framesSinceTap = 0;
            doubleTapKeys = 0;
            lastTapKeys = pressedKeys;
        } else if (doubleTapKeys != 0) {
            // doubleTapKeys therefore lasts for a single update.
            doubleTapKeys = 0;
        }
    }
}
