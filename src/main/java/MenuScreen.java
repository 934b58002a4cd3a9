/*
 * Runs a main menu of eight entries, indices 0 to 7, shown as a three-row window whose middle row
 * is the current choice. handleKey moves selectedIndex and the three label indices in cursors
 * together, wrapping at both ends. On key code 10 it turns the choice into a new GameCanvas.state
 * value, and for entry 0 it loads the saved record first. Entry 0 can only be reached once
 * game.nameEntered is set, and entry 6 is skipped while wapLinkAvailable is false. paint draws the
 * window, and release frees the images and any active scene.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    static GameCanvas game;
    public static int selectedIndex;
    public int spare;
    /**
     * Label indices for the row above, the highlighted middle row and the row below. Each follows
     * the same skip and wrap rules as selectedIndex, so cursors[1] tracks it while nameEntered and
     * wapLinkAvailable stay unchanged.
     */
    public int[] cursors;
    public static int mode;
    public int step;

    public MenuScreen(GameCanvas gc) {
        cursors = new int[3];
        game = gc;
        step = 0;
        // With a name entered, entry 0 can be selected, so the window starts on 0 with 7 above it
        // by wrap-around. Otherwise it starts on 1, and 7 still sits above because stepping back
        // from 1 wraps to 7.
        if (game.nameEntered) {
            cursors[0] = 7;
            cursors[1] = 0;
            cursors[2] = 1;
            selectedIndex = 0;
        } else {
            cursors[0] = 7;
            cursors[1] = 1;
            cursors[2] = 2;
            selectedIndex = 1;
        }
    }

    public void leave() {
    }

    /**
     * Frees the menu's images. When a scene is active, it first releases the screen for the
     * current levelOrder entry, then drops the scene and clears the flag.
     */
    public void release() {
        game.clearImages();
        game.logoImage = null;
        if (GameCanvas.sceneActive) {
            if (GameCanvas.scene != null) {
                GameCanvas.scene.releaseScreen(GameCanvas.levelOrder[GameCanvas.levelIndex]);
                GameCanvas.scene = null;
            }
            GameCanvas.sceneActive = false;
        }
    }

    /**
     * Releases sound once when sound is on and soundStatus is non-zero, and resets the status so
     * the release is not repeated. It always returns -1.
     */
    public int update() {
        if (game.soundOn) {
            if (game.soundStatus != 0) {
                GameCanvas.sound.release();
                game.soundStatus = 0;
            }
        }
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffff);
        // This light band, spanning y 57 to 71, sits behind the middle label and marks the current
        // selection.
        g.fillRect(0, 57, 128, 15);

        // Anchor 17 is HCENTER|TOP, so each label is centred on x 64. The three rows sit at y 44,
        // 59 and 76.
        GameCanvas.textRenderer.drawText(g, GameStrings.labels[cursors[0]],
                64, 44, 17, GameCanvas.fontImage, 7, 11);
        GameCanvas.textRenderer.drawText(g, GameStrings.labels[cursors[1]],
                64, 59, 17, GameCanvas.fontImage, 7, 11);
        GameCanvas.textRenderer.drawText(g, GameStrings.labels[cursors[2]],
                64, 76, 17, GameCanvas.fontImage, 7, 11);

        // The two 16x16 clips show different 16-pixel frames of softkeyImage. Drawing at x 40
        // under a clip that starts at 56 exposes image columns 16 to 31, while drawing at 56
        // exposes columns 0 to 15.
        g.setClip(56, 19, 16, 16);
        g.drawImage(game.softkeyImage, 40, 19, 0);
        g.setClip(56, 99, 16, 16);
        g.drawImage(game.softkeyImage, 56, 99, 0);

        ScreenUtil.drawSoftkeyIconPlain(g, game.softkeyImage, GameStrings.softkeys[0], 1);
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
            case 10:
                switch (selectedIndex) {
                    case 0:
                        // Record 2 must hold a boolean, a UTF string and two ints, in that order.
                        // If a read throws partway, the fields already read stay changed and the
                        // state still switches to -15. A null record skips loading entirely.
                        byte[] data = GameCanvas.recordStore.readRecord(2);
                        if (data != null) {
                            DataInputStream dis = new DataInputStream(
                                    new ByteArrayInputStream(data));
                            try {
                                game.nameEntered = dis.readBoolean();
                                game.playerName = dis.readUTF();
                                game.highScore = dis.readInt();
                                GameCanvas.levelIndex = dis.readInt();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        GameCanvas.state = -15;
                        break;
                    case 1:
                        // This entry leads to one of two states, depending on whether a name was
                        // already entered.
                        if (!game.nameEntered) {
                            GameCanvas.state = -17;
                        } else {
                            GameCanvas.state = -24;
                        }
                        break;
                    case 2:
                        game.menuMode = 0;
                        GameCanvas.state = -18;
                        break;
                    case 3:
                        GameCanvas.state = -10;
                        break;
                    case 4:
                        GameCanvas.state = -21;
                        break;
                    case 5:
                        GameCanvas.state = -8;
                        break;
                    case 6:
                        GameCanvas.state = -26;
                        break;
                    case 7:
                        GameCanvas.state = -7;
                        break;
                }
                break;
            case 2:
            case 50:
                // Key codes 2 and 50 step back. The lowest entry is 0 with a name and 1 without,
                // and stepping back from it wraps to 7. Landing on 6 without a WAP link steps once
                // more, so 7 goes to 5.
                if (game.nameEntered) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        if (!game.wapLinkAvailable && selectedIndex == 6) {
                            selectedIndex--;
                        }
                    } else {
                        selectedIndex = 7;
                    }
                } else if (selectedIndex > 1) {
                    selectedIndex--;
                    if (!game.wapLinkAvailable && selectedIndex == 6) {
                        selectedIndex--;
                    }
                } else {
                    selectedIndex = 7;
                }

                // Shifts all three visible rows the same way, so the window scrolls along with the
                // selection.
                for (int i = 0; i < 3; i++) {
                    if (game.nameEntered) {
                        if (cursors[i] > 0) {
                            cursors[i]--;
                            if (!game.wapLinkAvailable && cursors[i] == 6) {
                                cursors[i]--;
                            }
                        } else {
                            cursors[i] = 7;
                        }
                    } else if (cursors[i] > 1) {
                        cursors[i]--;
                        if (!game.wapLinkAvailable && cursors[i] == 6) {
                            cursors[i]--;
                        }
                    } else {
                        cursors[i] = 7;
                    }
                }
                break;
            case 8:
            case 56:
                // Key codes 8 and 56 step forward, skipping 6 without a WAP link so that 5 goes to
                // 7. From 7 they wrap back to the lowest entry, 0 or 1.
                if (game.nameEntered) {
                    if (selectedIndex < 7) {
                        selectedIndex++;
                        if (!game.wapLinkAvailable && selectedIndex == 6) {
                            selectedIndex++;
                        }
                    } else {
                        selectedIndex = 0;
                    }
                } else if (selectedIndex < 7) {
                    selectedIndex++;
                    if (!game.wapLinkAvailable && selectedIndex == 6) {
                        selectedIndex++;
                    }
                } else {
                    selectedIndex = 1;
                }

                for (int i = 0; i < 3; i++) {
                    if (game.nameEntered) {
                        if (cursors[i] < 7) {
                            cursors[i]++;
                            if (!game.wapLinkAvailable && cursors[i] == 6) {
                                cursors[i]++;
                            }
                        } else {
                            cursors[i] = 0;
                        }
                    } else if (cursors[i] < 7) {
                        cursors[i]++;
                        if (!game.wapLinkAvailable && cursors[i] == 6) {
                            cursors[i]++;
                        }
                    } else {
                        cursors[i] = 1;
                    }
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode) {
    }
}
