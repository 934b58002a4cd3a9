/*
 * Runs a menu of eight entries (indices 0 to 7) drawn as three stacked text rows through three
 * Reel objects stored on the shared game canvas, with the middle row holding the selection. reset
 * must run before render or handleKey, since both dereference game.optionTextA to C, and
 * releaseReels drops those objects again. handleKey moves the selected index and all three row
 * indices in step, wrapping at the ends and skipping entries that the current flags hide. Pressing
 * select writes a negative screen id into game.nextScreen, and update only plays a pending sound
 * and returns -1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen showing three rows of menu entries; up/down scroll the
 * entries and select opens the highlighted one.
 */
public final class SlotScreen {

    // Game canvas reference
    static MainCanvas game;
    /**
     * Row 0 shows the entry above the selection, row 1 the selection, and row 2 the entry below.
     * Without a saved name the rows start at 7, 1, 2 with reelIndex 1, because entry 0 is hidden
     * and the upper row wraps round to 7.
     */
    public int[] reelPos = new int[3]; // Entry indices shown in the three rows
    /**
     * Because the field is static, every instance shares it, and each constructor call overwrites
     * it.
     */
    public static int reelIndex; // Index of the selected entry (static, shared)
    public int stage;
    public int mode;
    public static int pendingSpins;

    /**
     * The canvas is held in a static field, so constructing a second screen replaces the reference
     * for all instances.
     */
    public SlotScreen(MainCanvas game) {
        this.game = game;
        mode = 0;
        if (game.nameSaved) {
            reelPos[0] = 7;
            reelPos[1] = 0;
            reelPos[2] = 1;
            reelIndex = 0;
        } else {
            reelPos[0] = 7;
            reelPos[1] = 1;
            reelPos[2] = 2;
            reelIndex = 1;
        }
    }

    /**
     * Must follow reset, because calling release on a null reel throws. Setting exitScreen to 0
     * zeroes the row height that render uses.
     */
    public void releaseReels() {
        game.optionTextA.release();
        game.optionTextB.release();
        game.optionTextC.release();
        game.optionTextA = null;
        game.optionTextB = null;
        game.optionTextC = null;
        game.exitScreen = 0;
    }

    /**
     * Closes any running game screen, passing the level id from levelOrder, before dropping its
     * reference.
     */
    public void reset() {
        game.collectGarbage();
        game.logoImage = null;
        if (game.gameActive) {
            if (game.gameScreen != null) {
                game.gameScreen.close(game.levelOrder[game.selectedLevel]);
                game.gameScreen = null;
            }
            game.gameActive = false;
        }
        // exitScreen acts as the row height here, at 15 pixels. It is used both for sizing the
        // reels and for laying out rows in render.
        game.exitScreen = 15;
        game.optionTextA = new Reel(7, 0x11);
        game.optionTextB = new Reel(7, 0x11);
        game.optionTextC = new Reel(7, 0x11);
        game.optionTextA.setText(Resources.menuItems[reelPos[0]]);
        game.optionTextA.setSize(KeyMap.SCREEN_WIDTH, game.exitScreen);
        game.optionTextB.setText(Resources.menuItems[reelPos[1]]);
        game.optionTextB.setSize(KeyMap.SCREEN_WIDTH, game.exitScreen);
        game.optionTextC.setText(Resources.menuItems[reelPos[2]]);
        game.optionTextC.setSize(KeyMap.SCREEN_WIDTH, game.exitScreen);
    }

    public int update() {
        if (game.soundOn && game.pendingSound != 0) {
            game.soundPlayer.play();
            game.pendingSound = 0;
        }
        return -1;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x00FFFF);
        // Subtraction binds tighter than the shift, so the middle row sits at (206 - 15) >> 1 =
        // 95. The band covers y 93 for 18 pixels, and the other rows sit 23 pixels above and
        // below, at 72 and 118.
        g.fillRect(0, (KeyMap.SCREEN_HEIGHT - game.exitScreen >> 1) - 2, KeyMap.SCREEN_WIDTH,
                game.exitScreen + 3);
        game.optionTextA.draw(g, 0, (KeyMap.SCREEN_HEIGHT - game.exitScreen >> 1)
                - (game.exitScreen + 8), 0xFFFFFF, 0, game.fontImage);
        game.optionTextB.draw(g, 0, KeyMap.SCREEN_HEIGHT - game.exitScreen >> 1, 0xFFFFFF, 0,
                game.fontImage);
        game.optionTextC.draw(g, 0, (KeyMap.SCREEN_HEIGHT - game.exitScreen >> 1)
                + (game.exitScreen + 8), 0xFFFFFF, 0, game.fontImage);
        // Each 16x16 clip chooses one cell of iconImage. Drawing the image at x 64 with the clip
        // at 80 shows its pixels 16 to 31, while drawing at 80 shows pixels 0 to 15.
        g.setClip(80, 48, 16, 16);
        g.drawImage(game.iconImage, 64, 48, 0);
        g.setClip(80, 138, 16, 16);
        g.drawImage(game.iconImage, 80, 138, 0);
        // Side 1 maps to MODE_LEFT, so the image is drawn in the bottom-left corner with only its
        // left half visible.
        DrawUtil.drawEdgeImage(g, game.iconImage,
                Resources.labels[0], 1);
    }

    /**
     * Key codes come from KeyMap.mapKeyCode: 2 or 50 moves up, 8 or 56 moves down, and 10 selects.
     * Any other code is ignored.
     */
    public void handleKey(int keyCode) {
        switch (keyCode) {
        case 2:
        case 50:
            // Move selection up
            if (game.nameSaved) {
                if (reelIndex > 0) {
                    reelIndex--;
                    if (!game.wapLinkEnabled && reelIndex == 6)
                        reelIndex--;
                } else {
                    reelIndex = 7;
                }
            } else {
                if (reelIndex > 1) {
                    reelIndex--;
                    if (!game.wapLinkEnabled && reelIndex == 6)
                        reelIndex--;
                } else {
                    reelIndex = 7;
                }
            }
            // The rows move by the same rules as the selection, so they stay adjacent to it.
            for (int i = 0; i < 3; i++) {
                if (game.nameSaved) {
                    if (reelPos[i] > 0) {
                        reelPos[i]--;
                        if (!game.wapLinkEnabled && reelPos[i] == 6)
                            reelPos[i]--;
                    } else {
                        reelPos[i] = 7;
                    }
                } else {
                    if (reelPos[i] > 1) {
                        reelPos[i]--;
                        if (!game.wapLinkEnabled && reelPos[i] == 6)
                            reelPos[i]--;
                    } else {
                        reelPos[i] = 7;
                    }
                }
            }
            game.optionTextA.setText(Resources.menuItems[reelPos[0]]);
            game.optionTextB.setText(Resources.menuItems[reelPos[1]]);
            game.optionTextC.setText(Resources.menuItems[reelPos[2]]);
            break;

        case 8:
        case 56:
            // Move selection down
            if (game.nameSaved) {
                // Moving down from 5 with the link disabled goes through 6 to 7. From 7 it wraps
                // to 0, or to 1 without a saved name.
                if (reelIndex < 7) {
                    reelIndex++;
                    if (!game.wapLinkEnabled && reelIndex == 6)
                        reelIndex++;
                } else {
                    reelIndex = 0;
                }
            } else {
                if (reelIndex < 7) {
                    reelIndex++;
                    if (!game.wapLinkEnabled && reelIndex == 6)
                        reelIndex++;
                } else {
                    reelIndex = 1;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (game.nameSaved) {
                    if (reelPos[i] < 7) {
                        reelPos[i]++;
                        if (!game.wapLinkEnabled && reelPos[i] == 6)
                            reelPos[i]++;
                    } else {
                        reelPos[i] = 0;
                    }
                } else {
                    if (reelPos[i] < 7) {
                        reelPos[i]++;
                        if (!game.wapLinkEnabled && reelPos[i] == 6)
                            reelPos[i]++;
                    } else {
                        reelPos[i] = 1;
                    }
                }
            }
            game.optionTextA.setText(Resources.menuItems[reelPos[0]]);
            game.optionTextB.setText(Resources.menuItems[reelPos[1]]);
            game.optionTextC.setText(Resources.menuItems[reelPos[2]]);
            break;

        case 10:
            // Select the currently highlighted option
            switch (reelIndex) {
            // Fields are read in this fixed order: boolean, UTF string, int, int. If reading fails
            // partway, the fields already read keep their new values. The screen changes to -15
            // even when no record exists.
            case 0:
                // Load saved game data
                byte[] data = game.recordStore.readRecord(2);
                if (data != null) {
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(data));
                    try {
                        game.nameSaved = dis.readBoolean();
                        game.playerName = dis.readUTF();
                        game.bestScore = dis.readInt();
                        game.selectedLevel = dis.readInt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                game.nextScreen = -15;
                break;
            case 1:
                // A new player goes to screen -17, and a player with a saved name goes to -24.
                if (!game.nameSaved) {
                    game.nextScreen = -17;
                } else {
                    game.nextScreen = -24;
                }
                break;
            case 2:
                // menuMode is reset before switching to screen -18.
                game.menuMode = 0;
                game.nextScreen = -18;
                break;
            case 3:
                game.nextScreen = -10;
                break;
            case 4:
                game.nextScreen = -21;
                break;
            case 5:
                game.nextScreen = -8;
                break;
            case 6:
                game.nextScreen = -26;
                break;
            case 7:
                game.nextScreen = -7;
                break;
            }
            break;
        }
    }

    /**
     * Pausing needs no action on this screen.
     */
    public void onPause(int param) {
    }
}
