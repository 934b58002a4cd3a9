/*
 * Runs a wrap-around menu drawn as three stacked reels. The middle reel shows the selected entry
 * (mode), and the top and bottom reels show its neighbours from SymbolTable.symbols. initReels
 * must run before render or handleKey, because both use the Reel objects it builds on the shared
 * GameMidlet; disposeReels removes them. handleKey steps mode and all three reelIndices with the
 * same rules, skipping entry 0 when there is no saved game and entry 6 when optionSixHidden is
 * set. On select it turns mode into a GameMidlet.state value.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ReelPanel {
    /**
     * Static, so the most recent constructor call decides which midlet the static render,
     * disposeReels and stopActiveSound use.
     */
    public static GameMidlet game;
    /**
     * Selected entry, shown on the middle reel; handleKey keeps it within 0..7, or 1..7 without a
     * saved game. Being static, it is shared by every panel.
     */
    public static int mode = 0;
    /**
     * Entry indices for the top, middle and bottom reels; they move in step with mode, so the
     * middle one tracks the selection.
     */
    public int[] reelIndices = new int[3];

    public ReelPanel(GameMidlet midlet) {
        game = midlet;
        // With a saved game, entry 0 can be reached, so the selection starts there with 7 above it
        // (wrapped) and 1 below; otherwise 0 is skipped and the selection starts on 1.
        if (midlet.hasSavedGame) {
            this.reelIndices[0] = 7;
            this.reelIndices[1] = 0;
            this.reelIndices[2] = 1;
            mode = 0;
        } else {
            this.reelIndices[0] = 7;
            this.reelIndices[1] = 1;
            this.reelIndices[2] = 2;
            mode = 1;
        }
    }

    /**
     * Frees the current screen and stops any playing music, then builds three reels 240 pixels
     * wide with a 15-pixel line height, showing the entries in reelIndices.
     */
    public final void initReels() {
        GameMidlet game = this.game;
        game.releaseScreen();
        GameMidlet game2 = this.game;
        game2.screenResource = null;


        if (GameMidlet.musicPlaying) {
            if (GameMidlet.musicPlayer != null) {
                // The player is stopped with the current track before being dropped; musicPlaying
                // is cleared even when no player existed.
                GameMidlet.musicPlayer.stop(GameMidlet.musicTracks[GameMidlet.musicTrack]);
                GameMidlet.musicPlayer = null;
            }
            GameMidlet.musicPlaying = false;
        }
        this.game.lineHeight = 15;
        this.game.topReel = new Reel(7, 17);
        this.game.middleReel = new Reel(7, 17);
        this.game.bottomReel = new Reel(7, 17);
        this.game.topReel.setSymbol(SymbolTable.symbols[this.reelIndices[0]]);
        this.game.topReel.setSize(240, this.game.lineHeight);
        this.game.middleReel.setSymbol(SymbolTable.symbols[this.reelIndices[1]]);
        this.game.middleReel.setSize(240, this.game.lineHeight);
        this.game.bottomReel.setSymbol(SymbolTable.symbols[this.reelIndices[2]]);
        this.game.bottomReel.setSize(240, this.game.lineHeight);
    }

    /**
     * Clears each reel before dropping it; render and handleKey dereference the reels, so they
     * must not run again until initReels rebuilds them.
     */
    public static void disposeReels() {
        game.topReel.clear();
        game.middleReel.clear();
        game.bottomReel.clear();
        game.topReel = null;
        game.middleReel = null;
        game.bottomReel = null;
        game.lineHeight = 0;
    }

    // Stops the active sound if sound is enabled; always returns -1.
    public static int stopActiveSound() {
        // activeSound is reset to 0, so a second call skips the stop.
        if (game.soundEnabled && game.activeSound != 0) {
            GameMidlet.soundPlayer.stop();
            game.activeSound = 0;
        }
        return -1;
    }

    public static void render(Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        g.setColor(65535);
        // With lineHeight 15, the middle row starts at (298 - 15) >> 1 = 141; the band starts at
        // 139 and is 18 pixels tall, leaving a margin around the row.
        g.fillRect(0, ((298 - game.lineHeight) >> 1) - 2, 240, game.lineHeight + 3);
        // Neighbouring rows sit lineHeight + 16 pixels away: top at 141 - 31 = 110, bottom at 141
        // + 31 = 172.
        game.topReel.draw(g, 0, ((298 - game.lineHeight) >> 1) - (game.lineHeight + 16), 16777215, 0, GameMidlet.font);
        game.middleReel.draw(g, 0, (298 - game.lineHeight) >> 1, 16777215, 0, GameMidlet.font);
        game.bottomReel.draw(g, 0, ((298 - game.lineHeight) >> 1) + (game.lineHeight + 16), 16777215, 0, GameMidlet.font);

        // The 16-pixel clip starts 16 pixels right of the draw position, so columns 16..31 of
        // iconImage appear here; the next pair draws at the clip origin and shows columns 0..15.
        g.setClip(96 + 16, 89, 16, 16);
        g.drawImage(game.iconImage, 96, 89, 0);
        g.setClip(112, 184, 16, 16);
        g.drawImage(game.iconImage, 112, 184, 0);
        ScreenDraw.drawSideImage(g, game.iconImage, 1);
    }

    /**
     * Keys 2 and 50 step back, 8 and 56 step forward, and 10 acts on the selected entry; other
     * keys are ignored.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 2:
            case 50:

                // With optionSixHidden, stepping back jumps from 7 straight to 5, so entry 6 is
                // never shown. The lowest entry (0 with a save, 1 without) wraps to 7; without a
                // save, mode 1 goes to 7, then 5, then 4.
                if (game.optionSixHidden) {
                    if (game.hasSavedGame) {
                        if (mode > 0 && mode != 7) {
                            mode--;
                        } else if (mode == 7) {
                            mode = 5;
                        } else {
                            mode = 7;
                        }
                    } else if (mode > 1 && mode != 7) {
                        mode--;
                    } else if (mode == 7) {
                        mode = 5;
                    } else {
                        mode = 7;
                    }

                    // Each reel index follows the same rule as mode, so the rows stay consecutive;
                    // without a save, indices 7,1,2 become 5,7,1.
                    for (int i = 0; i < 3; i++) {
                        if (game.hasSavedGame) {
                            if (this.reelIndices[i] > 0 && this.reelIndices[i] != 7) {
                                this.reelIndices[i]--;
                            } else if (this.reelIndices[i] == 7) {
                                this.reelIndices[i] = 5;
                            } else {
                                this.reelIndices[i] = 7;
                            }
                        } else if (this.reelIndices[i] > 1 && this.reelIndices[i] != 7) {
                            this.reelIndices[i]--;
                        } else if (this.reelIndices[i] == 7) {
                            this.reelIndices[i] = 5;
                        } else {
                            this.reelIndices[i] = 7;
                        }
                    }
                } else {
                    if (game.hasSavedGame) {
                        if (mode > 0) {
                            mode--;
                        } else {
                            mode = 7;
                        }
                    } else
                    if (mode > 1) {
                        mode--;
                    } else {
                        mode = 7;
                    }

                    for (int i = 0; i < 3; i++) {
                        if (game.hasSavedGame) {
                            if (this.reelIndices[i] > 0) {
                                this.reelIndices[i]--;
                            } else {
                                this.reelIndices[i] = 7;
                            }
                        } else {
                        if (this.reelIndices[i] > 1) {
                            this.reelIndices[i]--;
                        } else {
                            this.reelIndices[i] = 7;
                        }
                    }
                }
                }

                this.game.topReel.setSymbol(SymbolTable.symbols[this.reelIndices[0]]);
                this.game.middleReel.setSymbol(SymbolTable.symbols[this.reelIndices[1]]);
                this.game.bottomReel.setSymbol(SymbolTable.symbols[this.reelIndices[2]]);
                break;
              case 8:
                case 56:
                    // Stepping forward mirrors stepping back: 5 jumps to 7 when entry 6 is hidden,
                    // and 7 wraps to 0 with a save or to 1 without.
                    if (this.game.optionSixHidden) {

                        if (this.game.hasSavedGame) {
                            if (mode < 7 && mode != 5) {
                                mode++;
                            } else if (mode == 5) {
                                mode = 7;
                            } else {
                                mode = 0;
                            }
                        } else if (mode < 7 && mode != 5) {
                            mode++;
                        } else if (mode == 5) {
                            mode = 7;
                        } else {
                            mode = 1;
                        }


                        // With a save, indices 5,7,0 become 7,0,1.
                        for (int i = 0; i < 3; i++) {

                            if (this.game.hasSavedGame) {
                                if (this.reelIndices[i] < 7 && this.reelIndices[i] != 5) {
                                    this.reelIndices[i]++;
                                } else if (this.reelIndices[i] == 5) {
                                    this.reelIndices[i] = 7;
                                } else {
                                    this.reelIndices[i] = 0;
                                }
                            } else if (this.reelIndices[i] < 7 && this.reelIndices[i] != 5) {
                                this.reelIndices[i]++;
                            } else if (this.reelIndices[i] == 5) {
                                this.reelIndices[i] = 7;
                            } else {
                                this.reelIndices[i] = 1;
                            }
                        }
                    } else {

                        if (this.game.hasSavedGame) {
                            if (mode < 7) {
                                mode++;
                            } else {
                                mode = 0;
                            }
                        } else if (mode < 7) {
                            mode++;
                        } else {
                            mode = 1;
                        }

                        for (int i = 0; i < 3; i++) {

                            if (this.game.hasSavedGame) {
                                if (this.reelIndices[i] < 7) {
                                    this.reelIndices[i]++;
                                } else {
                                    this.reelIndices[i] = 0;
                                }
                            } else if (this.reelIndices[i] < 7) {
                                this.reelIndices[i]++;
                            } else {
                                this.reelIndices[i] = 1;
                            }
                        }
                    }

                    this.game.topReel.setSymbol(SymbolTable.symbols[this.reelIndices[0]]);
                    this.game.middleReel.setSymbol(SymbolTable.symbols[this.reelIndices[1]]);
                    this.game.bottomReel.setSymbol(SymbolTable.symbols[this.reelIndices[2]]);
                    break;
              // Selection maps mode to a new GameMidlet.state; only entries 0 and 2 change other
              // fields first.
              case 10:
                DataInputStream stream;
                switch (mode) {

                    case 0:
                        byte[] bytes;

                        // Record 2 is read in its written order: saved-game flag, name, progress,
                        // music track. If the record is absent, nothing changes. On a read error,
                        // fields read before the failure keep their new values. The state switches
                        // either way.
                        if ((bytes = GameMidlet.storage.load(2)) != null) {
                            stream = new DataInputStream(new ByteArrayInputStream(bytes));

                            try {
                                this.game.hasSavedGame = stream.readBoolean();
                                this.game.savedName = stream.readUTF();
                                this.game.progress = stream.readInt();
                                GameMidlet.musicTrack = stream.readInt();
                            } catch (Exception e) {
                                Exception caught = e;
                                e.printStackTrace();
                            }
                        }
                        GameMidlet.state = -15;
                        break;
                    case 1:
                        // The target state depends on whether a saved game exists.
                        if (this.game.hasSavedGame) {
                            GameMidlet.state = -24;
                        } else {
                            GameMidlet.state = -17;
                        }
                        break;
                    case 2:
                        this.game.settingsCursor = 0;
                        GameMidlet.state = -18;
                        break;
                    case 3:
                        GameMidlet.state = -10;
                        break;
                    case 4:
                        GameMidlet.state = -21;
                        break;
                    case 5:
                        GameMidlet.state = -8;
                        break;
                    case 6:
                        GameMidlet.state = -26;
                        break;
                    case 7:
                        GameMidlet.state = -7;
                        break;
                    default:
                        return;
                }
            default:
                return;
            }

        }
}
