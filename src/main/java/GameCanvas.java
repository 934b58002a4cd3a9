/*
 * Runs the game on a fixed 128×128 canvas as a state machine driven by negative state codes, all
 * from one loop thread. Each frame, run() calls leaveState, processKeys, enterState and
 * computeNextState in that order, then repaints. Key handlers and update methods move the game on
 * by assigning the static state. lastState names the screen that has actually been entered, and
 * input dispatch, per-frame updates and painting all follow lastState. Key events from the UI
 * thread wait in a small synchronized queue until the next frame. Settings, player data and six
 * high-score tables are kept in SaveStore records 1, 2 and 3 to 8, and every on-screen string is
 * parsed from a per-language text resource into GameStrings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as both the drawing surface and the Runnable whose run() method is the game loop; every
 * screen's painting assumes a 128-pixel square area.
 */
public class GameCanvas extends Canvas implements Runnable {
   public Main midlet;
   Display display;
   public static Random random;
   public boolean running;
   public boolean paused;
   /**
    * Counts frames since the current screen was entered; enterState zeroes it on every state
    * change, and computeNextState wraps it to 0 after 2520.
    */
   public static int frameCounter;
   /**
    * Timer shared by several screens, each with its own meaning: logo frame count, exit trigger,
    * credits scroll position, title blink phase and the scroll position of the instructions text.
    */
   public static int stateTimer;
   public Image logoImage;
   public Image softkeyImage;
   public Image softkeyImageAlt;
   /**
    * Set to 1 by any mapped key on the title screen; updateTitle then moves to the main menu on
    * the following update.
    */
   public byte titleKeyFlag;
   /**
    * Holds the requested screen; a change here only takes effect when enterState runs that
    * screen's entry code and copies it into lastState.
    */
   public static int state;
   /**
    * Holds the screen that has been entered; the constructor starts it at -1 so it differs from
    * the first requested state.
    */
   public static int lastState;
   /**
    * Holds the screen to return to when the pause screen is confirmed; hideNotify records it.
    */
   public int resumeState;
   public static ResourceImageLoader resources;
   public static GameView scene;
   public static MenuScreen menu;
   public static SoundPlayer sound;
   public static SaveStore recordStore;
   /**
    * totalSteps, loadedSteps and loadPercent drive the loading bar; resetProgress sets totalSteps
    * to 8.
    */
   public int totalSteps;
   public int loadedSteps;
   public int loadPercent;
   private int eventIndex;
   private int keyCount;
   // queued key events: [0] is 1 for press, 2 for release; [1] is the mapped key
   private int[][] keyEvents;
   public boolean soundReady;
   public boolean soundOn;
   /**
    * Sound bookkeeping: 0 after any stop, 1 once updateTitle has started the looping title track,
    * 2 where stopping happens at level end; screens compare it with 0 or 1 to avoid restarting or
    * re-stopping the player every frame.
    */
   public byte soundStatus;
   /**
    * Volume from 0 to 10 in steps of 2 through the sound menu; it is the only value stored in
    * record 1, and a stored 0 loads as sound off.
    */
   public byte soundLevel;
   /**
    * Volume being edited in the sound menu; copied into soundLevel only when key 10 confirms.
    */
   public byte pendingLevel;
   /**
    * True from the moment a game scene is built until it is abandoned or scored, including while
    * pause, game menu, sound menu or instructions are shown. It decides whether entering the scene
    * builds a new GameView and whether leaving releases it.
    */
   public static boolean sceneActive;
   /**
    * Time the current frame started, used by run() for frame pacing.
    */
   private static long frameStart;
   public int spareCounter;
   public int spareIndex;
   public int baseIndex;
   public TextLayout messageBox;
   public TextLayout menuBox;
   public TextLayout tipBox;
   public int selectIndex;
   public int spareValue;
   /**
    * Yes/no highlight of the sound prompt; true means the upper (yes) row.
    */
   public boolean confirmChoice;
   public int savedBaseIndex;
   /**
    * Sound menu row: 0 is the volume row, 1 is the on/off row.
    */
   public byte menuCursor;
   /**
    * On/off value being edited in the sound menu, committed together with pendingLevel.
    */
   public boolean tempSoundOn;
   /**
    * Six high-score name tables indexed by level id (not list position), five entries each and
    * parallel to scores; "COM" marks an unclaimed entry.
    */
   public String[][] playerNames = new String[][]{{"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}};
   public String playerName = "";
   /**
    * Three indexes into GameConfig.nameChars, one per letter of the name being entered.
    */
   public int[] nameLetters = new int[]{0, 0, 0};
   public int nameCursor;
   /**
    * Six score tables indexed by level id, five entries each, kept in descending order by
    * submitScore.
    */
   public int[][] scores = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   public int newScore;
   /**
    * Table position the last submitted score took, or -1 if it did not place.
    */
   public int newScoreIndex;
   public static BitmapFont textRenderer;
   public static Image fontImage;
   public int blinkPhase;
   /**
    * True once the player has confirmed a name; stored first in record 2.
    */
   public boolean nameEntered;
   public int highScore;
   public int spareCount;
   public int spareSlot;
   /**
    * Index into GameConfig.languageCodes, chosen on the language screen; it selects the text file,
    * the font image and the font symbols.
    */
   public int langIndex;
   /**
    * scrollDown and scrollUp are held-key flags set on press and cleared on release; updateScroll
    * moves the text 10 pixels per frame while one is set.
    */
   public boolean scrollDown;
   public boolean scrollUp;
   /**
    * Length of the scroll-bar thumb computed by setupScroll; a value of 0 or below, or one not
    * below visibleHeight, means the text is drawn without a bar.
    */
   public int scrollOffset;
   public int visibleHeight;
   /**
    * When true, the next entry into the game menu puts its carousel back on the first entry.
    */
   public boolean needsReset;
   /**
    * Position 0 to 5 in the level-select list; it is stored in record 2 and mapped to a level id
    * through levelOrder.
    */
   public static int levelIndex;
   /**
    * Level list position browsed on the results screen in menuMode 0.
    */
   public int selectedTab;
   /**
    * Vertical offset of the level title while it slides into place; 114 at the start of a slide
    * and 0 once settled.
    */
   public int slideOffset;
   /**
    * Maps a list position to a level id; levelIndex 1 selects id 2. Titles, help text, score
    * tables and GameView all use the id.
    */
   public static int[] levelOrder = new int[]{0, 2, 4, 5, 1, 3};
   /**
    * 0 when the last score entered a table, 1 when it did not; it hides the first level-end option
    * and shifts the others up.
    */
   public int rankOffset;
   /**
    * Highlighted option on the level-end screen, from 0 to 2 - rankOffset.
    */
   public int menuIndex;
   /**
    * Results screen mode: 0 browses every level from the main menu, 1 shows the current level from
    * the game menu, 2 shows the table just updated with the new entry highlighted.
    */
   public int menuMode;
   /**
    * Table row highlighted in menuMode 2; submitScore sets it to the new score's position.
    */
   public int highlightIndex;
   /**
    * Score handed over by the game scene; submitScore reads it when the level ends.
    */
   public static int pendingScore;
   public Image spareImage;
   public boolean spareFlagB;
   /**
    * Delete-data highlight; false, the starting value, highlights No.
    */
   public boolean deleteConfirmed;
   public int yOffset;
   public Image wapLinkImage;
   /**
    * False until the sound prompt is first entered; while false, loadGameData also performs its
    * one-time setup (title image, save store, records, menu).
    */
   public boolean loaded;
   /**
    * One image per language code, loaded on entering the language screen and released when leaving
    * it or when loading starts.
    */
   public Image[] langImages = new Image[6];
   /**
    * wapLinkAvailable is cleared when the application has no WAP-LINK property; wapLinkEnabled is
    * cleared when that property is NO.
    */
   public boolean wapLinkAvailable = true;
   public boolean wapLinkEnabled = true;
   public String wapLink = null;

   public GameCanvas(Main midlet, Display display) {
      this.display = display;
      this.midlet = midlet;
      this.baseIndex = 0;
      // lastState -1 against state -2 makes the first frame treat the logo as newly entered, so
      // its entry action resetTimer runs.
      lastState = -1;
      state = -2;
      this.keyCount = 0;
      // Room for five key events per frame; later events are dropped until processKeys empties the
      // queue.
      this.keyEvents = new int[5][2];
      resources = new ResourceImageLoader();
      this.messageBox = new TextLayout(7, 11);
      this.menuBox = new TextLayout(7, 11);
      this.tipBox = new TextLayout(7, 11);
      sound = new SoundPlayer();
      // Track 0 is also the track updateTitle loops on the title screen.
      sound.loadTrack(0);
      sceneActive = false;
      this.setFullScreenMode(true);
      this.soundStatus = 0;
      this.loaded = false;
      // Only sets the loop flags; run() keeps looping while running stays true.
      this.start();
   }

   /**
    * Releases the scene only when no game is marked active, using the level id of the current list
    * position; updateExit calls it before shutting down.
    */
   public void releaseScene() {
      if (!sceneActive && scene != null) {
         scene.releaseScreen(levelOrder[levelIndex]);
         scene = null;
      }

   }

   public void start() {
      this.running = true;
      this.paused = false;
   }

   public void stop() {
      this.running = false;
   }

   /**
    * Marks the loop paused so run() stops stepping frames. Outside the logo and language screens
    * it stops the music and marks it stopped so a later screen can restart it.
    */
   protected void hideNotify() {
      this.paused = true;
      if (state != -2 && state != -21 && this.soundOn) {
         if (sound != null) {
            sound.stop();
         }

         this.soundStatus = 0;
      }

      // Skipping the pause screen itself keeps resumeState pointing at the screen that was
      // interrupted, even if the canvas is hidden again while paused.
      if (state != -16) {
         this.resumeState = state;
      }

   }

   /**
    * Every return to the foreground, except during the logo and language screens, lands on the
    * pause screen; its key 10 goes back to resumeState.
    */
   protected void showNotify() {
      if (state != -2 && state != -21) {
         state = -16;
      }

      this.paused = false;
   }

   /**
    * Each unpaused pass is one frame: exit hook of the old screen, queued keys, entry of the new
    * screen, update, then painting.
    */
   public void run() {
      while(this.running) {
         if (!this.paused) {
            frameStart = System.currentTimeMillis();
            // Order matters: keys are dispatched to the screen in lastState before enterState
            // switches it, so keys queued in the frame a switch was requested reach the old
            // screen's handlers.
            this.leaveState();
            this.processKeys();
            this.enterState();
            this.computeNextState();
            this.repaint();
            // On the exit screen the frame does not wait for the repaint to finish.
            if (lastState != -7) {
               this.serviceRepaints();
            }

            // hold each frame to at least 62 ms
            for(; System.currentTimeMillis() - frameStart < 62L; Thread.yield()) {
               ;
            }

            try {
               // Added to the 62 ms wait, this gives at least 72 ms between frame starts, about 13
               // frames per second at most.
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Reads the link setting, drives the scene each frame, and runs a screen's entry action once
    * when state differs from lastState.
    */
   public void enterState() {
      try {
         // Re-read on every call; a missing property clears wapLinkAvailable, and NO in any letter
         // case clears wapLinkEnabled, which selects the NoWapLink image and disables the link
         // key.
         if (this.midlet.getAppProperty("WAP-LINK") != null) {
            this.wapLink = this.midlet.getAppProperty("WAP-LINK").trim();
         }

         if (this.wapLink == null) {
            this.wapLinkAvailable = false;
         } else if (this.wapLink.toUpperCase().equals("NO")) {
            this.wapLinkEnabled = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs on every frame in which the scene is requested, including the entry frame when a kept
      // scene is being resumed; a new scene gets its first update inside enterGameScene instead.
      if (state == -5 && scene != null) {
         scene.updateScreen(levelOrder[levelIndex]);
      }

      // Entry actions run only on a change, and frameCounter restarts so per-screen animations
      // begin at 0.
      if (state != lastState) {
         frameCounter = 0;
         switch(state) {
         case -26:
            this.enterWapLink();
            break;
         case -24:
            this.enterDeleteData();
            break;
         case -23:
            this.enterInstructions();
            break;
         case -21:
            this.enterLang();
            break;
         case -20:
            this.submitScore();
            break;
         case -18:
            this.enterResults();
            break;
         case -17:
            this.enterNameInput();
            break;
         case -16:
            this.enterPause();
            break;
         case -15:
            this.enterLevelSelect();
            break;
         case -14:
            this.enterSoundPrompt();
            break;
         case -13:
            this.enterGameMenu();
            break;
         case -10:
            this.enterSoundMenu();
            break;
         case -9:
            this.enterTitle();
            break;
         case -8:
            this.enterVersion();
            break;
         case -7:
            this.enterExit();
            break;
         case -6:
            this.enterQuitConfirm();
            break;
         case -5:
            this.enterGameScene();
            break;
         case -4:
            menu.release();
            break;
         case -3:
            this.resetProgress();
            break;
         case -2:
            this.resetTimer();
         }

         // Updating lastState here means computeNextState, the repaint and the next frame's key
         // dispatch all use the screen just entered.
         lastState = state;
      }

   }

   /**
    * Advances frameCounter, runs the update method of the entered screen and adopts its result as
    * the next state.
    */
   public void computeNextState() {
      int next = -1;
      // Wraps to 0 after reaching 2520, so animations based on frameCounter % n stay in step.
      if (frameCounter < 2520) {
         ++frameCounter;
      } else {
         frameCounter = 0;
      }

      switch(lastState) {
      case -26:
         next = this.updateWapLink();
         break;
      case -24:
         next = this.updateDeleteData();
         break;
      case -23:
         next = this.updateInstructions();
         break;
      case -21:
         next = this.updateLang();
         break;
      case -20:
         next = this.updateLevelEnd();
         break;
      case -18:
         next = this.updateResults();
         break;
      case -17:
         next = this.updateNameCursor();
         break;
      case -16:
         next = this.updatePause();
         break;
      case -15:
         next = this.updateLevelSelect();
         break;
      case -14:
         next = this.updateSoundPrompt();
         break;
      case -13:
         next = this.updateGameMenu();
         break;
      case -10:
         next = this.updateSoundMenu();
         break;
      case -9:
         next = this.updateTitle();
         break;
      case -8:
         next = this.updateVersion();
         break;
      case -7:
         next = this.updateExit();
         break;
      case -6:
         next = this.updateQuitConfirm();
         break;
      case -5:
         next = this.updateScene();
         break;
      case -4:
         next = menu.update();
         break;
      case -3:
         next = this.loadGameAndNext();
         break;
      case -2:
         next = this.updateLogo();
      }

      // -1 means stay; screens that change on input assign state directly in their key handlers
      // instead of returning a code.
      if (next != -1) {
         state = next;
      }

   }

   /**
    * Dispatches on lastState so only a screen whose entry action has run is ever drawn.
    */
   protected void paint(Graphics g) {
      // Every screen assumes a 128×128 area; the outline and the small proportional font are set
      // before each screen draws.
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.drawRect(0, 0, 128, 128);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      switch(lastState) {
      case -26:
         this.paintWapLinkScreen(g);
         break;
      case -24:
         this.paintDeleteData(g);
         break;
      case -23:
         this.paintInstructions(g);
         break;
      case -21:
         this.paintLang(g);
         break;
      case -20:
         this.paintLevelEnd(g);
         break;
      case -18:
         this.paintResults(g);
         break;
      case -17:
         this.paintNameInput(g);
         break;
      case -16:
         this.paintPause(g);
         break;
      case -15:
         this.paintLevelSelect(g);
         break;
      case -14:
         this.paintSoundPrompt(g);
         break;
      case -13:
         this.paintGameMenu(g);
         break;
      case -10:
         this.paintSoundMenu(g);
         break;
      case -9:
         this.paintTitle(g);
         break;
      case -8:
         this.paintVersion(g);
         break;
      case -7:
         this.paintExit(g);
         break;
      case -6:
         this.paintQuitConfirm(g);
         break;
      case -5:
         this.paintScene(g);
         break;
      case -4:
         menu.paint(g);
         break;
      case -3:
         this.paintProgress(g);
         break;
      case -2:
         this.paintLogo(g);
      }

   }

   /**
    * Runs the exit hook of the screen being left, before keys are processed and the new screen is
    * entered; screens without a case here have no teardown.
    */
   public void leaveState() {
      if (state != lastState) {
         switch(lastState) {
         case -26:
            this.leaveWapLink();
            break;
         case -21:
            this.clearLangImages();
            break;
         case -7:
            this.leaveExit();
            break;
         case -6:
            this.leaveQuitConfirm();
            break;
         case -5:
            this.leaveScene();
            break;
         case -4:
            menu.leave();
            break;
         case -3:
            this.leaveProgress();
            break;
         case -2:
            this.leaveLogo();
         }
      }

   }

   /**
    * Called on the UI thread; synchronized with processKeys so the queue never changes during
    * dispatch. Presses beyond the fifth in one frame are lost.
    */
   public synchronized void keyPressed(int keyCode) {
      if (this.keyCount < 5) {
         this.keyEvents[this.keyCount][0] = 1;
         // Stores the code already translated by KeyMap, so handlers compare against the mapped
         // values.
         this.keyEvents[this.keyCount++][1] = KeyMap.mapKeyCode(keyCode);
      }

   }

   /**
    * Queues a release the same way as a press, tagged 2, so held-key screens such as the
    * instructions can stop scrolling.
    */
   public synchronized void keyReleased(int keyCode) {
      if (this.keyCount < 5) {
         this.keyEvents[this.keyCount][0] = 2;
         this.keyEvents[this.keyCount++][1] = KeyMap.mapKeyCode(keyCode);
      }

   }

   /**
    * Replays the queued events in arrival order into the press or release handler of the screen in
    * lastState.
    */
   public synchronized void processKeys() {
      this.eventIndex = 0;
      switch(lastState) {
      case -26:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleWapLinkKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleWapLinkRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -24:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleDeleteDataKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleDeleteDataRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -23:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleInstructionsKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleInstructionsRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -21:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleLangKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleLangRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -20:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleLevelEndKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleLevelEndRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -18:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleResultsKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleResultsRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -17:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleNameKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleNameRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -16:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handlePauseKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handlePauseRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -15:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleLevelSelectKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleLevelSelectRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -14:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleSoundPromptKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleSoundPromptRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -13:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleGameMenuKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleGameMenuRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -10:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleSoundMenuKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleSoundMenuRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -9:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleTitleKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleTitleRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -8:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleVersionKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleVersionRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -7:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleExitKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleExitRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -6:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleQuitConfirmKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleQuitConfirmRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -5:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleSceneKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleSceneRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -4:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               menu.handleKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               menu.onKeyReleased(this.keyEvents[this.eventIndex++][1]);
            }
         }
         break;
      case -2:
         while(this.eventIndex < this.keyCount) {
            if (this.keyEvents[this.eventIndex][0] == 1) {
               this.handleLogoKey(this.keyEvents[this.eventIndex++][1]);
            } else {
               this.handleLogoRelease(this.keyEvents[this.eventIndex++][1]);
            }
         }
      }

      // The queue is emptied even when lastState has no case, so keys pressed during loading are
      // discarded.
      this.keyCount = 0;
   }

   /**
    * Entry action of the logo screen; updateLogo counts from this 0.
    */
   private void resetTimer() {
      stateTimer = 0;
   }

   /**
    * One timeline over stateTimer: at 0 load Logo1, at 20 switch to Logo3, at 40 go to the
    * language screen, so each image shows for 20 frames.
    */
   private int updateLogo() {
      if (stateTimer == 0) {
         this.logoImage = resources.loadImage("Logo1");
      } else if (stateTimer == 20) {
         this.logoImage = resources.loadImage("Logo3");
      }

      if (stateTimer == 40) {
         return -21;
      } else {
         ++stateTimer;
         return -1;
      }
   }

   /**
    * Fills the screen and centers the image: for an image 100 wide, x is (128 - 100) >> 1 = 14.
    * Nothing is drawn until the first image has loaded.
    */
   private void paintLogo(Graphics g) {
      if (this.logoImage != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, 128, 128);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the image's
         // top-left corner.
         g.drawImage(this.logoImage, 128 - this.logoImage.getWidth() >> 1, 128 - this.logoImage.getHeight() >> 1, 20);
      }
   }

   private void leaveLogo() {
   }

   private void handleLogoKey(int key) {
   }

   private void handleLogoRelease(int key) {
   }

   /**
    * Eight steps match the eight advanceProgress calls in loadGameData, so the bar ends at 100
    * percent.
    */
   private void resetProgress() {
      this.totalSteps = 8;
      this.loadedSteps = 0;
      this.loadPercent = 0;
   }

   /**
    * The whole load runs inside one update call. On the first load, loaded is still false, so the
    * sound prompt follows; after that, loading leads straight to the main menu.
    */
   private int loadGameAndNext() {
      this.loadGameData();
      return !this.loaded ? -14 : -4;
   }

   /**
    * Draws the bar one column per percent inside a 104-pixel frame starting at x 14.
    */
   private void paintProgress(Graphics g) {
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16777215);
      g.drawRect(12, 58, 104, 12);

      for(int i = 0; i < this.loadPercent; ++i) {
         // Grey level that zigzags every 64 columns: column 0 gives 64 + 32*4 = 192, column 32
         // gives 64, column 63 gives 188, and column 64 starts again at 192.
         int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
         g.setColor(shade, shade, shade);
         g.fillRect(14 + i, 60, 1, 9);
      }

   }

   private void leaveProgress() {
   }

   /**
    * Integer percentage of the steps done: after 3 of 8 steps, loadPercent is 300 / 8 = 37.
    */
   public void advanceProgress() {
      ++this.loadedSteps;
      this.loadPercent = this.loadedSteps * 100 / this.totalSteps;
      this.repaint();
   }

   /**
    * Loads language text and font on every call. Opening the save store, reading and creating
    * records 1 and 2, loading and rewriting the score tables, and building the menu happen only
    * while loaded is false.
    */
   public void loadGameData() {
      this.advanceProgress();
      this.clearLangImages();
      this.yOffset = 35;
      if (!this.loaded) {
         // The logo reference is reused for the title image, which paintTitle draws.
         this.logoImage = null;
         this.logoImage = resources.loadImage("title");
      }

      this.advanceProgress();
      System.out.println("111111");
      // Old strings are dropped before the new language file is parsed, so both sets are not held
      // at once.
      this.clearLevelStrings();
      this.setLevelStrings(this.loadText(GameConfig.languageCodes[this.langIndex], 1));
      System.out.println("222222");
      this.advanceProgress();
      if (!this.loaded) {
         recordStore = new SaveStore("Game");
         this.softkeyImage = resources.loadImage("aj");
         this.softkeyImageAlt = resources.loadImage("aj1");
      }

      this.advanceProgress();
      System.out.println("3");
      // A new BitmapFont and font image are made on every load so they match the language just
      // chosen.
      if (textRenderer != null) {
         textRenderer.releaseFrames();
         textRenderer = null;
      }

      System.out.println("4");
      textRenderer = new BitmapFont();
      System.out.println("5");
      if (fontImage != null) {
         fontImage = null;
      }

      System.out.println("6");
      fontImage = resources.loadImage(GameConfig.languageCodes[this.langIndex]);
      System.out.println("7");
      textRenderer.configure(0, 26, 36, GameConfig.languageSymbols[this.langIndex]);
      System.out.println("8");
      this.advanceProgress();
      // Starts from the first level; on the first load, record 2 then replaces this with the saved
      // list position.
      levelIndex = 0;
      this.advanceProgress();
      if (!this.loaded) {
         // record 1: sound level
         byte[] data = recordStore.readRecord(1);
         // First run: no record 1 yet, so sound starts on at level 4 and that level is written as
         // the new record.
         if (data == null) {
            byte[] fresh = new byte[1];
            this.soundOn = true;
            this.soundLevel = 4;
            fresh[0] = this.soundLevel;
            sound.setVolume(this.soundLevel);
            recordStore.writeRecord(1, fresh);
         } else {
            this.soundLevel = data[0];
            // Only the level is stored, so a saved level above 0 always loads with sound on and 0
            // loads with sound off.
            if (this.soundLevel > 0) {
               this.soundOn = true;
               sound.setVolume(this.soundLevel);
            } else {
               this.soundOn = false;
            }
         }
      }

      this.advanceProgress();
      if (!this.loaded) {
         // record 2: player state
         byte[] data = recordStore.readRecord(2);
         // Record 2 layout: boolean nameEntered, UTF name, int highScore, int list position. A
         // read failure keeps whatever was read before it.
         if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
               this.nameEntered = in.readBoolean();
               this.playerName = in.readUTF();
               this.highScore = in.readInt();
               levelIndex = in.readInt();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            // No record 2 yet: the defaults are written in the same layout so the record exists on
            // the next start.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try {
               out.writeBoolean(this.nameEntered);
               out.writeUTF(this.playerName);
               out.writeInt(this.highScore);
               out.writeInt(levelIndex);
               out.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            byte[] fresh = buffer.toByteArray();
            recordStore.writeRecord(2, fresh);
         }

         // Iterates over level ids 0 to 5, which covers every table because levelOrder holds each
         // id once; missing records leave the default "COM"/0 entries.
         for(int i = 0; i < levelOrder.length; ++i) {
            this.loadScores(i);
         }

         this.savedBaseIndex = this.baseIndex;
         random = new Random();
         menu = new MenuScreen(this);

         // Writing every table back ensures records 3 to 8 all exist after the first load.
         for(int i = 0; i < levelOrder.length; ++i) {
            this.saveScores(i);
         }
      }

      this.advanceProgress();
   }

   /**
    * Builds a new GameView only when no game is active; resuming from the pause, game menu or
    * instructions keeps the existing scene and its progress.
    */
   private void enterGameScene() {
      this.enterEmpty();
      if (!sceneActive) {
         // Drops any leftover scene and requests garbage collection before allocating the new one.
         if (scene != null) {
            scene.releaseScreen(levelOrder[levelIndex]);
            scene = null;
            System.gc();
         }

         // Stops music that is still marked as playing so the scene starts silent.
         if (this.soundOn && this.soundStatus != 0) {
            sound.stop();
            this.soundStatus = 0;
         }

         scene = new GameView(this);
         scene.updateScreen(levelOrder[levelIndex]);
         sceneActive = true;
      }

   }

   /**
    * Lets the scene decide the next state; it returns -1 to keep playing.
    */
   private int updateScene() {
      return scene.getScreenResult(levelOrder[levelIndex]);
   }

   private void paintScene(Graphics g) {
      scene.paintScreen(levelOrder[levelIndex], g);
   }

   /**
    * Releases the scene only when the game is no longer active; leaving for pause or the game menu
    * keeps it for resuming.
    */
   private void leaveScene() {
      if (!sceneActive) {
         scene.releaseScreen(levelOrder[levelIndex]);
         scene = null;
      }

   }

   /**
    * Forwards keys to the scene together with the level id it was built for.
    */
   private void handleSceneKey(int key) {
      scene.handleKeyPress(levelOrder[levelIndex], key);
   }

   private void handleSceneRelease(int key) {
      scene.handleKeyRelease(levelOrder[levelIndex], key);
   }

   public void enterQuitConfirm() {
   }

   public int updateQuitConfirm() {
      return -1;
   }

   public void leaveQuitConfirm() {
   }

   /**
    * Question text in the middle, with softkey labels 0 and 1 in slots 1 and 2.
    */
   public void paintQuitConfirm(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      textRenderer.drawText(g, GameStrings.confirmQuestion, 64, 44, 17, fontImage, 7, 11);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[1], 2);
   }

   public void handleQuitConfirmKey(int key) {
      switch(key) {
      // Key 3 cancels and returns to the game menu.
      case 3:
         state = -13;
         break;
      // Key 10 abandons the game: releases the scene, clears sceneActive so the next play builds a
      // fresh scene, and saves record 2 in the same layout loadGameData reads.
      case 10:
         if (sceneActive) {
            if (scene != null) {
               scene.releaseScreen(levelOrder[levelIndex]);
               scene = null;
            }

            sceneActive = false;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try {
               out.writeBoolean(this.nameEntered);
               out.writeUTF(this.playerName);
               out.writeInt(this.highScore);
               out.writeInt(levelIndex);
            } catch (Exception e) {
               e.printStackTrace();
            }

            byte[] data = buffer.toByteArray();
            recordStore.writeRecord(2, data);
         }

         // A fresh MenuScreen with selection 0 means the main menu opens in its initial state.
         menu = null;
         menu = new MenuScreen(this);
         this.selectIndex = 0;
         MenuScreen.selectedIndex = 0;
         state = -4;
      }

   }

   public void handleQuitConfirmRelease(int key) {
   }

   /**
    * 20 marks the exit prompt as armed; key 10 moves it off 20 and updateExit then shuts down.
    */
   private void enterExit() {
      stateTimer = 20;
      this.messageBox.setText(GameStrings.quitPrompt);
      this.messageBox.setSize(128, 128);
   }

   /**
    * Keeps the music stopped; on the first update after stateTimer leaves 20 it releases the
    * scene, ends the loop and destroys the MIDlet, always returning -1.
    */
   private int updateExit() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      if (stateTimer != 20) {
         this.releaseScene();
         this.stop();
         this.midlet.destroyApp(true);
      }

      return -1;
   }

   private void paintExit(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      this.messageBox.drawLineWithIcons(g, 0, 0, 16777215, 0, fontImage);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[1], 2);
   }

   private void leaveExit() {
   }

   /**
    * Key 3 returns to the main menu. Key 10 decrements only from 20, so further presses before
    * shutdown change nothing.
    */
   private void handleExitKey(int key) {
      switch(key) {
      case 3:
         state = -4;
         break;
      case 10:
         if (stateTimer == 20) {
            --stateTimer;
         }
      }

   }

   private void handleExitRelease(int key) {
   }

   /**
    * Builds the credits text from a fixed header, the MIDlet-Version property and the language
    * suffix, sized to its full height so every line is laid out for scrolling.
    */
   private void enterVersion() {
      String header = "KUNGFU/NMASTERCLASS/NVERSION:";
      String version = this.midlet.getAppProperty("MIDlet-Version");
      this.messageBox.setText(header + version + GameStrings.versionSuffix);
      this.messageBox.setSize(118, this.messageBox.getTotalHeight());
      stateTimer = 0;
      this.visibleHeight = 100;
   }

   /**
    * stateTimer runs from 0 to text height + 100 and then restarts; with a text 150 high, the
    * cycle is 251 frames.
    */
   private int updateVersion() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      if (stateTimer < this.messageBox.getTotalHeight() + this.visibleHeight) {
         ++stateTimer;
      } else {
         stateTimer = 0;
      }

      return -1;
   }

   private void paintVersion(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      // Text top is at 110 - stateTimer, so the credits start near the bottom and rise one pixel
      // per frame.
      this.messageBox.drawVisibleLines(g, 5, 110 - stateTimer, fontImage, 5, 100);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Only key 10 leaves, back to the main menu.
    */
   private void handleVersionKey(int key) {
      switch(key) {
      case 10:
         state = -4;
      }

   }

   private void handleVersionRelease(int key) {
   }

   /**
    * Restarts the blink cycle and clears the key flag so a key pressed on an earlier screen does
    * not skip the title.
    */
   private void enterTitle() {
      stateTimer = 0;
      this.titleKeyFlag = 0;
      this.messageBox.setText(GameStrings.pressAnyKeyMessage);
      this.messageBox.setSize(128, 128);
   }

   /**
    * Releases the image held in logoImage, which is the title picture after loading.
    */
   public void clearImages() {
      this.logoImage = null;
      System.gc();
   }

   private int updateTitle() {
      // Starts the looping title track only when sound is on and it is not already marked as
      // playing, so it is not restarted every frame.
      if (this.soundOn && this.soundStatus != 1) {
         sound.loadTrack(0);
         sound.setVolume(this.soundLevel);
         sound.play(-1);
         this.soundStatus = 1;
      }

      // stateTimer cycles 0 to 10, an 11-frame period used for blinking the prompt.
      if (stateTimer < 10) {
         ++stateTimer;
      } else {
         stateTimer = 0;
      }

      return this.titleKeyFlag == 1 ? -4 : -1;
   }

   /**
    * Clears to black, then draws the title picture and, during frames 0 to 4 of each cycle, the
    * press-any-key text.
    */
   private void paintTitle(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      if (this.logoImage != null) {
         g.setClip(0, 0, 128, 128);
         g.drawImage(this.logoImage, 0, 0, 0);
         if (stateTimer < 5) {
            this.messageBox.drawLineWithIcons(g, 0, 0, 0, 0, fontImage);
         }

      }
   }

   /**
    * Any key except the mapped value -1 counts as a press.
    */
   private void handleTitleKey(int key) {
      if (key != -1) {
         this.titleKeyFlag = 1;
      }

   }

   private void handleTitleRelease(int key) {
   }

   /**
    * Resets scroll position and computes the thumb length from overflow = text height -
    * visibleHeight and step = overflow / 10. With text 205 high and a 105-pixel window: overflow
    * 100, step 10, ratio 10, thumb 105 % 10 + 9*10 = 95. The thumb then moves 0 to 10 pixels,
    * filling exactly 105.
    */
   public void setupScroll(TextLayout layout, int visibleHeight) {
      stateTimer = 0;
      this.scrollOffset = 0;
      this.visibleHeight = visibleHeight;
      this.scrollDown = false;
      this.scrollUp = false;
      if (layout.getTotalHeight() - this.visibleHeight > 10) {
         int ratio = this.visibleHeight / ((layout.getTotalHeight() - this.visibleHeight) / 10);
         this.scrollOffset = this.visibleHeight % ((layout.getTotalHeight() - this.visibleHeight) / 10) + (ratio - 1) * ((layout.getTotalHeight() - this.visibleHeight) / 10);
      } else {
         // Overflow of 10 or less: the thumb is visibleHeight - overflow, e.g. 100 for a text 110
         // high. Text that fits gives a thumb of visibleHeight or more, which paintScrollBox draws
         // without a bar.
         this.scrollOffset = this.visibleHeight - (layout.getTotalHeight() - this.visibleHeight);
      }

   }

   /**
    * Moves 10 pixels per frame while a direction is held, clamped between 0 and the overflow; with
    * 100 pixels of overflow, a held key reaches the end in 10 frames.
    */
   public void updateScroll(TextLayout layout) {
      if (this.scrollDown) {
         stateTimer += 10;
         if (stateTimer > layout.getTotalHeight() - this.visibleHeight) {
            stateTimer = layout.getTotalHeight() - this.visibleHeight;
         }
      }

      if (this.scrollUp) {
         stateTimer -= 10;
         if (stateTimer < 0) {
            stateTimer = 0;
         }
      }

   }

   /**
    * Draws the scrolled text with a bar when setupScroll found a usable thumb, or centered without
    * a bar otherwise.
    */
   public void paintScrollBox(Graphics g, TextLayout layout, int textX, int textY, int barX, int barY, int barWidth, int clipTop, int clipBottom) {
      if (this.scrollOffset > 0 && this.scrollOffset < this.visibleHeight) {
         // Clipping to the window keeps scrolled lines from drawing over the rest of the screen.
         g.setClip(0, textY, 128, this.visibleHeight);
         layout.drawVisibleLines(g, textX, textY - stateTimer, fontImage, clipTop, clipBottom);
         g.setClip(0, 0, 128, 128);
         g.setColor(16777215);
         g.drawRect(barX, barY, barWidth, this.visibleHeight);
         // For large overflow the thumb moves one pixel per 10 pixels of scroll; for small
         // overflow it moves by the remainder, one pixel per pixel.
         if (layout.getTotalHeight() - this.visibleHeight > 10) {
            g.fillRect(barX, barY + stateTimer / 10, barWidth, this.scrollOffset);
         } else {
            g.fillRect(barX, barY + stateTimer % 10, barWidth, this.scrollOffset);
         }
      } else {
         // text fits: center it vertically without a scroll bar
         g.setClip(0, 0, 128, 128);
         // With textY 5, clipBottom 105 and a text 60 high, y is 5 + ((105 - 5 + 5 - 60) >> 1) = 5
         // + 22 = 27.
         layout.drawVisibleLines(g, textX, textY + (clipBottom - textY + 5 - layout.getTotalHeight() >> 1), fontImage, clipTop, clipBottom);
      }

   }

   /**
    * Starts on the volume row and edits copies of the settings, which only key 10 commits.
    */
   public void enterSoundMenu() {
      this.menuCursor = 0;
      this.tempSoundOn = this.soundOn;
      this.pendingLevel = this.soundLevel;
   }

   /**
    * Keeps the music stopped while settings are shown.
    */
   public int updateSoundMenu() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      return -1;
   }

   public void paintSoundMenu(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setColor(65535);
      // Highlights the volume row at y 44 or the on/off row at y 74.
      if (this.menuCursor == 0) {
         g.fillRect(0, 44, 128, 15);
      } else {
         g.fillRect(0, 74, 128, 15);
      }

      textRenderer.drawText(g, GameStrings.settingLabels[1], 0, 44, 0, fontImage, 7, 11);
      textRenderer.drawText(g, GameStrings.settingLabels[2], 0, 74, 0, fontImage, 7, 11);
      ScreenUtil.drawArrowH(g, 82, 49, 0, 16776960);
      ScreenUtil.drawArrowH(g, 119, 49, 1, 16776960);
      ScreenUtil.drawArrowH(g, 52, 79, 0, 16776960);
      ScreenUtil.drawArrowH(g, 119, 79, 1, 16776960);
      if (this.tempSoundOn) {
         textRenderer.drawText(g, GameStrings.settingLabels[3], 94, 74, 17, fontImage, 7, 11);
      } else {
         textRenderer.drawText(g, GameStrings.settingLabels[4], 89, 74, 17, fontImage, 7, 11);
      }

      // Shows the level times 10 (0 to 100) and moves the text left as it gains digits: 0 at x
      // 100, 20 to 80 at x 96, 100 at x 92.
      if (this.pendingLevel > 0 && this.pendingLevel < 10) {
         textRenderer.drawText(g, this.pendingLevel * 10 + "", 96, 44, 0, fontImage, 7, 11);
      } else if (this.pendingLevel == 0) {
         textRenderer.drawText(g, this.pendingLevel * 10 + "", 100, 44, 0, fontImage, 7, 11);
      } else if (this.pendingLevel == 10) {
         textRenderer.drawText(g, this.pendingLevel * 10 + "", 92, 44, 0, fontImage, 7, 11);
      }

      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Up and down pick the row; left and right change the value of the chosen row; key 10 commits.
    */
   public void handleSoundMenuKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (this.menuCursor == 1) {
            this.menuCursor = 0;
         }
         break;
      // On the on/off row, left toggles the setting just like right; on the volume row, it lowers
      // by 2 while above 0.
      case 4:
      case 52:
         if (this.menuCursor == 1) {
            if (!this.tempSoundOn) {
               this.tempSoundOn = true;
            } else {
               this.tempSoundOn = false;
            }
         } else if (this.pendingLevel > 0) {
            // Steps of 2 keep the value among 0, 2, ... 10 when it starts even; 4 becomes 2.
            this.pendingLevel = (byte)(this.pendingLevel - 2);
         }
         break;
      case 6:
      case 54:
         if (this.menuCursor != 1) {
            if (this.pendingLevel < 10) {
               this.pendingLevel = (byte)(this.pendingLevel + 2);
            }
         } else if (this.tempSoundOn) {
            this.tempSoundOn = false;
         } else {
            this.tempSoundOn = true;
         }
         break;
      case 8:
      case 56:
         if (this.menuCursor == 0) {
            this.menuCursor = 1;
         }
         break;
      // Commits both values and writes only the level to record 1, then returns to the game menu
      // during a game or to the main menu otherwise.
      case 10:
         this.soundLevel = this.pendingLevel;
         this.soundOn = this.tempSoundOn;
         byte[] data = new byte[1];
         data[0] = this.soundLevel;
         recordStore.writeRecord(1, data);
         if (!sceneActive) {
            state = -4;
         } else {
            state = -13;
         }
      }

   }

   public void handleSoundMenuRelease(int key) {
   }

   /**
    * Puts the carousel back at its first entry only when needsReset asks for it; otherwise the
    * last position is kept.
    */
   private void enterGameMenu() {
      if (this.needsReset) {
         menu.cursors[0] = 3;
         menu.cursors[1] = 0;
         menu.cursors[2] = 1;
         this.selectIndex = 0;
         this.needsReset = false;
      }

   }

   /**
    * Stops the music on every update while this menu is shown, whatever soundStatus says.
    */
   private int updateGameMenu() {
      if (this.soundOn) {
         sound.stop();
         this.soundStatus = 0;
      }

      return -1;
   }

   /**
    * Shows three consecutive entries of a four-entry carousel with the middle one, at y 59, on the
    * highlight bar.
    */
   public void paintGameMenu(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setColor(65535);
      g.fillRect(0, 57, 128, 15);
      textRenderer.drawText(g, GameStrings.resumeLabels[menu.cursors[0]], 64, 44, 17, fontImage, 7, 11);
      textRenderer.drawText(g, GameStrings.resumeLabels[menu.cursors[1]], 64, 59, 17, fontImage, 7, 11);
      textRenderer.drawText(g, GameStrings.resumeLabels[menu.cursors[2]], 64, 76, 17, fontImage, 7, 11);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[1], 2);
   }

   /**
    * Up and down rotate selectIndex and all three cursors through 0 to 3 together, so the middle
    * label always matches selectIndex. From cursors 3,0,1 and selectIndex 0, down gives cursors
    * 0,1,2 and selectIndex 1.
    */
   private void handleGameMenuKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (this.selectIndex > 0) {
            --this.selectIndex;
         } else {
            this.selectIndex = 3;
         }

         for(int i = 0; i < 3; ++i) {
            if (menu.cursors[i] > 0) {
               --menu.cursors[i];
            } else {
               menu.cursors[i] = 3;
            }
         }
         break;
      // Key 3 resumes the game directly.
      case 3:
         state = -5;
         break;
      case 8:
      case 56:
         if (this.selectIndex < 3) {
            ++this.selectIndex;
         } else {
            this.selectIndex = 0;
         }

         for(int i = 0; i < 3; ++i) {
            if (menu.cursors[i] < 3) {
               ++menu.cursors[i];
            } else {
               menu.cursors[i] = 0;
            }
         }
         break;
      // Key 10 by selection: 0 resumes the game, 1 shows this level's table in menuMode 1, 2 opens
      // the sound menu, 3 asks whether to quit.
      case 10:
         switch(this.selectIndex) {
         case 0:
            state = -5;
            break;
         case 1:
            this.menuMode = 1;
            state = -18;
            break;
         case 2:
            state = -10;
            break;
         case 3:
            state = -6;
         }
      }

   }

   private void handleGameMenuRelease(int key) {
   }

   /**
    * First reached after the first load; setting loaded here makes later loads skip their one-time
    * setup.
    */
   private void enterSoundPrompt() {
      this.confirmChoice = true;
      if (!this.loaded) {
         this.loaded = true;
      }

      this.messageBox.setText(GameStrings.settingLabels[0]);
      this.messageBox.setSize(108, 32);
   }

   private int updateSoundPrompt() {
      return -1;
   }

   /**
    * Highlights yes at y 64 or no at y 84 under the question box.
    */
   public void paintSoundPrompt(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setColor(65535);
      if (!this.confirmChoice) {
         g.fillRect(0, 84, 128, 15);
      } else {
         g.fillRect(0, 64, 128, 15);
      }

      textRenderer.drawText(g, GameStrings.yesLabel, 64, 64, 17, fontImage, 7, 11);
      textRenderer.drawText(g, GameStrings.noLabel, 64, 84, 17, fontImage, 7, 11);
      this.messageBox.drawLineWithIcons(g, 10, 24, 16777215, 0, fontImage);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Up selects yes, down selects no, key 10 applies the choice and moves to the title.
    */
   private void handleSoundPromptKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (!this.confirmChoice) {
            this.confirmChoice = true;
         }
         break;
      case 8:
      case 56:
         if (this.confirmChoice) {
            this.confirmChoice = false;
         }
         break;
      case 10:
         // With a stored level, the choice just switches sound on or off. With level 0, yes
         // restores level 4 and turns sound on, while no leaves sound off.
         if (this.soundLevel > 0) {
            this.soundOn = this.confirmChoice;
         } else if (this.confirmChoice) {
            this.soundLevel = 4;
            this.soundOn = this.confirmChoice;
         }

         state = -9;
      }

   }

   private void handleSoundPromptRelease(int key) {
   }

   /**
    * Starts a slide for the title of the current list position.
    */
   private void enterLevelSelect() {
      slideOffset = 114;
      this.messageBox.setText(GameStrings.levelTitles[levelOrder[levelIndex]]);
      this.messageBox.setSize(108, 40);
   }

   private int updateLevelSelect() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      // The offset drops by 30 per frame, 114, 84, 54, 24, then clamps to 0, so the title slides
      // down into place over four frames.
      if (slideOffset > 0) {
         slideOffset -= 30;
         if (slideOffset <= 0) {
            slideOffset = 0;
         }
      }

      return -1;
   }

   /**
    * Title box at 44 - slideOffset, with left and right arrows at mid-height.
    */
   public void paintLevelSelect(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      this.messageBox.drawLineWithIcons(g, 10, 44 - slideOffset, 0, 0, fontImage);
      ScreenUtil.drawArrowH(g, 0, 64, 0, 16777215);
      ScreenUtil.drawArrowH(g, 123, 64, 1, 16777215);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[1], 2);
   }

   private void handleLevelSelectKey(int key) {
      switch(key) {
      // Key 3 saves record 2 so the chosen list position is remembered, then returns to the main
      // menu.
      case 3:
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         try {
            out.writeBoolean(this.nameEntered);
            out.writeUTF(this.playerName);
            out.writeInt(this.highScore);
            out.writeInt(levelIndex);
            out.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         byte[] data = buffer.toByteArray();
         recordStore.writeRecord(2, data);
         state = -4;
         break;
      // Left and right wrap through positions 0 to 5 and restart the slide for the new title.
      case 4:
      case 52:
         if (levelIndex > 0) {
            --levelIndex;
         } else {
            levelIndex = 5;
         }

         slideOffset = 114;
         this.messageBox.setText(GameStrings.levelTitles[levelOrder[levelIndex]]);
         break;
      case 6:
      case 54:
         if (levelIndex < 5) {
            ++levelIndex;
         } else {
            levelIndex = 0;
         }

         slideOffset = 114;
         this.messageBox.setText(GameStrings.levelTitles[levelOrder[levelIndex]]);
         break;
      // Key 10 shows the chosen level's instructions before play.
      case 10:
         state = -23;
      }

   }

   private void handleLevelSelectRelease(int key) {
   }

   /**
    * The pause screen shows only a hint text box; it changes only on key 10.
    */
   private void enterPause() {
      this.messageBox.setText(GameStrings.softkeyHint);
      this.messageBox.setSize(88, 128);
   }

   private int updatePause() {
      return -1;
   }

   public void paintPause(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      this.messageBox.drawLineWithIcons(g, 20, 0, 16777215, 0, fontImage);
   }

   /**
    * Returns to the interrupted screen; a kept game scene resumes because sceneActive is still
    * true.
    */
   private void handlePauseKey(int key) {
      switch(key) {
      case 10:
         state = this.resumeState;
      }

   }

   private void handlePauseRelease(int key) {
   }

   /**
    * Clears the name and the three letters; starting from an empty string makes key 10 build
    * exactly three characters.
    */
   private void enterNameInput() {
      this.blinkPhase = 0;
      this.nameCursor = 0;
      this.playerName = new String();

      for(int i = 0; i < 3; ++i) {
         this.nameLetters[i] = 0;
      }

      this.messageBox.setText(GameStrings.nameInputPrompt);
      this.messageBox.setSize(108, 30);
   }

   /**
    * Keeps music stopped and flips blinkPhase between 0 and 2 on each even frame count, so the
    * arrows move every other frame.
    */
   private int updateNameCursor() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      if (frameCounter % 2 == 0) {
         if (this.blinkPhase == 0) {
            this.blinkPhase = 2;
         } else {
            this.blinkPhase = 0;
         }
      }

      return -1;
   }

   public void paintNameInput(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      this.messageBox.drawLineWithIcons(g, 10, 34, 16777215, 0, fontImage);
      if (this.nameCursor <= 2) {
         g.setColor(11842740);
      }

      for(int i = 0; i < 3; ++i) {
         textRenderer.drawText(g, GameConfig.nameChars[this.nameLetters[i]], 49 + 12 * i, 74, 20, fontImage, 7, 11);
      }

      // Arrows above and below the letter at the cursor move 2 pixels apart and back as blinkPhase
      // changes.
      ScreenUtil.drawArrowV(g, 50 + 12 * this.nameCursor, 71 - this.blinkPhase - 4, 0, 16777215);
      ScreenUtil.drawArrowV(g, 50 + 12 * this.nameCursor, 91 + this.blinkPhase - 2, 1, 16777215);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Up and down step the letter at the cursor through GameConfig.nameChars with wrap-around; left
    * and right move the cursor over the three letters with wrap-around.
    */
   private void handleNameKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (this.nameCursor <= 2) {
            if (this.nameLetters[this.nameCursor] > 0) {
               --this.nameLetters[this.nameCursor];
            } else {
               this.nameLetters[this.nameCursor] = GameConfig.nameChars.length - 1;
            }
         }
         break;
      case 4:
      case 52:
         if (this.nameCursor > 0) {
            --this.nameCursor;
         } else {
            this.nameCursor = 2;
         }
         break;
      case 6:
      case 54:
         if (this.nameCursor < 2) {
            ++this.nameCursor;
         } else {
            this.nameCursor = 0;
         }
         break;
      case 8:
      case 56:
         if (this.nameCursor <= 2) {
            if (this.nameLetters[this.nameCursor] < GameConfig.nameChars.length - 1) {
               ++this.nameLetters[this.nameCursor];
            } else {
               this.nameLetters[this.nameCursor] = 0;
            }
         }
         break;
      // Key 10 builds the name, starts again from the first level, marks the name as entered and
      // goes to level select.
      case 10:
         for(int i = 0; i < 3; ++i) {
            this.playerName = this.playerName + GameConfig.nameChars[this.nameLetters[i]];
         }

         levelIndex = 0;
         this.nameEntered = true;
         menu.cursors[0] = 7;
         menu.cursors[1] = 0;
         menu.cursors[2] = 1;
         MenuScreen.selectedIndex = 0;
         state = -15;
      }

   }

   private void handleNameRelease(int key) {
   }

   /**
    * Titles the table with the first level in browse mode, otherwise with the level being played.
    */
   private void enterResults() {
      this.selectedTab = 0;
      if (this.menuMode == 0) {
         this.messageBox.setText(GameStrings.levelTitles[levelOrder[this.selectedTab]]);
      } else {
         this.messageBox.setText(GameStrings.levelTitles[levelOrder[levelIndex]]);
      }

      this.messageBox.setSize(128, 40);
   }

   private int updateResults() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      return -1;
   }

   /**
    * Draws five rows of rank, name and right-aligned score at y = top + 35 + 16*i, so rows start
    * at 36 and the fifth is at 100.
    */
   public void paintResults(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      int top = 1;
      this.messageBox.drawLineWithIcons(g, 0, top, 0, 0, fontImage);
      // In menuMode 2, the row of the score just added gets the highlight bar.
      if (this.menuMode == 2) {
         for(int i = 0; i < scores[levelOrder[levelIndex]].length; ++i) {
            if (this.highlightIndex == i) {
               g.setClip(0, 0, 128, 128);
               g.setColor(65535);
               g.fillRect(0, top + 35 + 16 * i, 128, 15);
            }

            textRenderer.drawText(g, i + 1 + "", 10, top + 35 + 16 * i, 0, fontImage, 7, 11);
            textRenderer.drawText(g, this.playerNames[levelOrder[levelIndex]][i], 25, top + 35 + 16 * i, 0, fontImage, 7, 11);
            textRenderer.drawText(g, scores[levelOrder[levelIndex]][i] + "", 118, top + 35 + 16 * i, 24, fontImage, 7, 11);
         }
      } else if (this.menuMode == 0 || this.menuMode == 1) {
         int level;
         if (this.menuMode == 0) {
            level = levelOrder[this.selectedTab];
         } else {
            level = levelOrder[levelIndex];
         }

         for(int i = 0; i < scores[level].length; ++i) {
            textRenderer.drawText(g, i + 1 + "", 10, top + 35 + 16 * i, 0, fontImage, 7, 11);
            textRenderer.drawText(g, this.playerNames[level][i], 25, top + 35 + 16 * i, 0, fontImage, 7, 11);
            textRenderer.drawText(g, scores[level][i] + "", 118, top + 35 + 16 * i, 24, fontImage, 7, 11);
         }

         // Only browse mode can switch levels, so only it shows the arrows.
         if (this.menuMode == 0) {
            ScreenUtil.drawArrowH(g, 0, 64, 0, 16777215);
            ScreenUtil.drawArrowH(g, 123, 64, 1, 16777215);
         }
      }

      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Left and right change levels only in browse mode, wrapping over all six.
    */
   private void handleResultsKey(int key) {
      switch(key) {
      case 4:
      case 52:
         if (this.menuMode == 0) {
            if (this.selectedTab > 0) {
               --this.selectedTab;
            } else {
               this.selectedTab = levelOrder.length - 1;
            }

            this.messageBox.setText(GameStrings.levelTitles[levelOrder[this.selectedTab]]);
         }
         break;
      case 6:
      case 54:
         if (this.menuMode == 0) {
            if (this.selectedTab < levelOrder.length - 1) {
               ++this.selectedTab;
            } else {
               this.selectedTab = 0;
            }

            this.messageBox.setText(GameStrings.levelTitles[levelOrder[this.selectedTab]]);
         }
         break;
      // Key 10 returns to where the table was opened: main menu in mode 0, level-end options in
      // mode 2, game menu in mode 1.
      case 10:
         if (this.menuMode == 0) {
            state = -4;
         } else if (this.menuMode == 2) {
            state = -20;
         } else if (this.menuMode == 1) {
            state = -13;
         }
      }

   }

   private void handleResultsRelease(int key) {
   }

   // high-score table of a level is kept in record 3 + level
   public void saveScores(int level) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         for(int i = 0; i < scores[level].length; ++i) {
            out.writeInt(scores[level][i]);
            out.writeUTF(this.playerNames[level][i]);
         }

         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      byte[] data = buffer.toByteArray();
      recordStore.writeRecord(3 + level, data);
   }

   /**
    * A missing record leaves the table as it is; a read failure keeps entries read before the
    * error.
    */
   public void loadScores(int level) {
      byte[] data = recordStore.readRecord(3 + level);
      if (data != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         try {
            for(int i = 0; i < scores[level].length; ++i) {
               scores[level][i] = in.readInt();
               this.playerNames[level][i] = in.readUTF();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Reads the whole text resource text/<name>.txt, drops zero bytes and decodes the rest with the
    * platform's default encoding; an IOException yields an empty string.
    */
   public String loadText(String name, int mode) {
      InputStream in = this.getClass().getResourceAsStream("text/" + name + ".txt");

      String text;
      try {
         byte[] raw = new byte[in.available()];
         new DataInputStream(in).readFully(raw);
         // strip all zero bytes from the raw data
         int length = 0;

         // Compacts in place: bytes 65, 0, 66 become 65, 66 with length 2.
         for(int i = 0; i < raw.length; ++i) {
            if (raw[i] != 0) {
               raw[length] = raw[i];
               ++length;
            }
         }

         // Copies just the kept bytes so the String is not built from the unused tail.
         byte[] data = new byte[length];

         for(int i = 0; i < data.length; ++i) {
            data[i] = raw[i];
         }

         in.close();
         text = new String(data);
      } catch (IOException e) {
         e.printStackTrace();
         return "";
      }

      return text != null ? text : "";
   }

   // entries are separated by '$', groups by ';'; other whitespace except spaces is skipped
   public void setLevelStrings(String text) {
      // With "Yes$No;Go;", group 0 gets "Yes" and "No" and group 1 gets "Go".
      int length = text.length();
      int start = 0;
      // Room for 29 groups of 20 entries; unfilled slots stay null, and the arrays handed to
      // GameStrings keep length 20.
      String[][] parts = new String[29][20];
      int group = 0;
      int entry = 0;

      for(int i = 0; i < length; ++i) {
         String ch = text.substring(i, i + 1);
         // A line break, tab or similar character moves the entry start past itself, so an entry
         // keeps only the text after the last such character before its separator; spaces are
         // kept.
         if (ch.trim().equals("") && ch.indexOf(" ") == -1) {
            start = i + 1;
         } else if (ch.equals("$")) {
            parts[group][entry] = text.substring(start, i);
            start = i + 1;
            ++entry;
         } else if (ch.equals(";")) {
            parts[group][entry] = text.substring(start, i);
            start = i + 1;
            entry = 0;
            ++group;
         }
      }

      // Groups are assigned by position, so the text file must list them in exactly this order;
      // single-value groups use only their first entry.
      GameStrings.labels = parts[0];
      GameStrings.resumeLabels = parts[1];
      GameStrings.loadingText = parts[2][0];
      GameStrings.confirmQuestion = parts[3][0];
      GameStrings.yesLabel = parts[4][0];
      GameStrings.noLabel = parts[5][0];
      GameStrings.farewellMessage = parts[6][0];
      GameStrings.quitPrompt = parts[7][0];
      GameStrings.pressAnyKeyMessage = parts[8][0];
      GameStrings.softkeyHint = parts[9][0];
      GameStrings.creditsText = parts[10][0];
      GameStrings.promptText = parts[11][0];
      GameStrings.softkeys = parts[12];
      GameStrings.helpTexts = parts[13];
      GameStrings.resultText = parts[14][0];
      GameStrings.versionSuffix = parts[15][0];
      GameStrings.settingLabels = parts[16];
      GameStrings.nameInputPrompt = parts[17][0];
      GameStrings.stageTitles = parts[18];
      GameStrings.scoreLabels = parts[19];
      GameStrings.rankLabels = parts[20];
      GameStrings.bonusLabels = parts[21];
      GameStrings.playerLabel = parts[22][0];
      GameStrings.statusText = parts[23][0];
      GameStrings.levelTitles = parts[24];
      GameStrings.helpHeaders = parts[25];
      GameStrings.pauseText = parts[26];
      GameStrings.confirmText = parts[27];
      parts = null;
   }

   /**
    * Clears every string set by setLevelStrings and requests garbage collection before a new
    * language is parsed.
    */
   public void clearLevelStrings() {
      GameStrings.labels = null;
      GameStrings.resumeLabels = null;
      GameStrings.loadingText = null;
      GameStrings.confirmQuestion = null;
      GameStrings.yesLabel = null;
      GameStrings.noLabel = null;
      GameStrings.farewellMessage = null;
      GameStrings.quitPrompt = null;
      GameStrings.pressAnyKeyMessage = null;
      GameStrings.softkeyHint = null;
      GameStrings.creditsText = null;
      GameStrings.promptText = null;
      GameStrings.softkeys = null;
      GameStrings.helpTexts = null;
      GameStrings.resultText = null;
      GameStrings.versionSuffix = null;
      GameStrings.settingLabels = null;
      GameStrings.nameInputPrompt = null;
      GameStrings.stageTitles = null;
      GameStrings.scoreLabels = null;
      GameStrings.rankLabels = null;
      GameStrings.bonusLabels = null;
      GameStrings.playerLabel = null;
      GameStrings.statusText = null;
      GameStrings.levelTitles = null;
      GameStrings.helpHeaders = null;
      GameStrings.pauseText = null;
      GameStrings.confirmText = null;
      System.gc();
   }

   /**
    * Entry action for level end: places pendingScore into the current level's table and saves it.
    * The sceneActive guard makes it run once per game, so returning here from the results screen
    * does not insert the score again.
    */
   private void submitScore() {
      if (sceneActive) {
         if (this.soundOn) {
            sound.stop();
            this.soundStatus = 2;
         }

         if (scene != null) {
            scene.releaseScreen(levelOrder[levelIndex]);
            scene = null;
         }

         sceneActive = false;
         this.newScore = pendingScore;
         this.newScoreIndex = -1;

         // insert the new score into the sorted table, shifting lower entries down
         for(int i = 0; i < scores[levelOrder[levelIndex]].length; ++i) {
            // The first entry the score strictly beats takes it, and lower entries shift down with
            // the last dropped. Table 500, 300, 200, 100, 0 with 250 gives 500, 300, 250, 200, 100
            // at position 2. A tie does not place.
            if (this.newScore > scores[levelOrder[levelIndex]][i]) {
               for(int j = scores[levelOrder[levelIndex]].length - 1; j > i; --j) {
                  scores[levelOrder[levelIndex]][j] = scores[levelOrder[levelIndex]][j - 1];
                  this.playerNames[levelOrder[levelIndex]][j] = this.playerNames[levelOrder[levelIndex]][j - 1];
               }

               scores[levelOrder[levelIndex]][i] = this.newScore;
               this.newScoreIndex = i;
               break;
            }
         }

         stateTimer = 0;
         this.menuIndex = 0;
         // A score that placed nowhere hides the view-table option by setting rankOffset to 1.
         if (this.newScoreIndex == -1) {
            this.rankOffset = 1;
         } else {
            this.rankOffset = 0;
            this.highlightIndex = this.newScoreIndex;
            // Names the new entry after the player and saves both the table record and record 2.
            this.playerNames[levelOrder[levelIndex]][this.newScoreIndex] = this.playerName;
            this.saveScores(levelOrder[levelIndex]);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try {
               out.writeBoolean(this.nameEntered);
               out.writeUTF(this.playerName);
               out.writeInt(this.highScore);
               out.writeInt(levelIndex);
               out.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            byte[] data = buffer.toByteArray();
            recordStore.writeRecord(2, data);
         }
      }

   }

   /**
    * Keeps music stopped while the options are shown.
    */
   private int updateLevelEnd() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      return -1;
   }

   /**
    * No-op entry hook called at the start of enterGameScene.
    */
   public void enterEmpty() {
   }

   /**
    * Draws the rank options from rankOffset to 2, packed from y 44 downward, and the bar under
    * menuIndex.
    */
   private void paintLevelEnd(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setColor(65535);
      g.fillRect(0, 44 + 20 * this.menuIndex, 128, 15);

      for(int i = this.rankOffset; i < 3; ++i) {
         textRenderer.drawText(g, GameStrings.rankLabels[i] + "", 64, 44 + 20 * (i - this.rankOffset), 17, fontImage, 7, 11);
      }

      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, GameStrings.softkeys[0], 1);
   }

   /**
    * Up and down move within the visible options without wrapping.
    */
   private void handleLevelEndKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (this.menuIndex > 0) {
            --this.menuIndex;
         }
         break;
      case 8:
      case 56:
         if (this.menuIndex < 2 - this.rankOffset) {
            ++this.menuIndex;
         }
         break;
      // Options by rankLabels index: 0 opens the updated table in menuMode 2, 1 plays the level
      // again, 2 stops music and returns to level select. With rankOffset 1, menuIndex 0 and 1
      // correspond to labels 1 and 2.
      case 10:
         switch(this.menuIndex) {
         case 0:
            if (this.rankOffset == 1) {
               state = -5;
            } else if (this.rankOffset == 0) {
               this.menuMode = 2;
               state = -18;
            }
            break;
         case 1:
            if (this.rankOffset == 1) {
               if (this.soundOn) {
                  sound.stop();
                  this.soundStatus = 2;
               }

               state = -15;
            } else {
               state = -5;
            }
            break;
         case 2:
            if (this.soundOn) {
               sound.stop();
               this.soundStatus = 2;
            }

            state = -15;
         }
      }

   }

   private void handleLevelEndRelease(int key) {
   }

   /**
    * Loads the softkey image and one image per language, then starts on the first language.
    */
   private void enterLang() {
      this.softkeyImage = resources.loadImage("aj");

      for(int i = 0; i < GameConfig.languageCodes.length; ++i) {
         this.langImages[i] = resources.loadImage(GameConfig.languageCodes[i] + "LAN");
      }

      this.langIndex = 0;
   }

   private int updateLang() {
      return -1;
   }

   private void clearLangImages() {
      for(int i = 0; i < GameConfig.languageCodes.length; ++i) {
         this.langImages[i] = null;
      }

   }

   /**
    * Lists the language images 20 pixels apart with a bar behind the selected one.
    */
   private void paintLang(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16711680);
      g.fillRect(0, 4 + 20 * this.langIndex - 3, 128, 20);
      g.setColor(16777215);

      for(int i = 0; i < GameConfig.languageCodes.length; ++i) {
         g.drawImage(this.langImages[i], 64, 4 + 20 * i, 17);
      }

      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, "0", 1);
   }

   /**
    * Up and down stay within 0 to 5 without wrapping; key 10 starts loading in the chosen
    * language.
    */
   private void handleLangKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (this.langIndex > 0) {
            --this.langIndex;
         }
         break;
      case 8:
      case 56:
         if (this.langIndex < 5) {
            ++this.langIndex;
         }
         break;
      case 10:
         state = -3;
      }

   }

   private void handleLangRelease(int key) {
   }

   /**
    * Lays out the help text of the selected level at its full height and sets up scrolling in a
    * 105-pixel window.
    */
   private void enterInstructions() {
      this.menuBox.setText(GameStrings.helpTexts[levelOrder[levelIndex]]);
      this.menuBox.setSize(118, this.menuBox.getTotalHeight());
      this.setupScroll(this.menuBox, 105);
   }

   /**
    * Keeps music stopped and applies one scroll step per frame while a direction key is held.
    */
   private int updateInstructions() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      this.updateScroll(this.menuBox);
      return -1;
   }

   /**
    * Text at (5,5) in a 105-pixel window with a 2-pixel bar at x 124; the back softkey appears
    * only when no game is in progress.
    */
   private void paintInstructions(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      this.paintScrollBox(g, this.menuBox, 5, 5, 124, 5, 2, 0, 105);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, "0", 1);
      if (!sceneActive) {
         ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, "1", 2);
      }

   }

   /**
    * Up and down only set the held flags; updateScroll moves the text. Key 10 starts or resumes
    * play; key 3 returns to level select only outside a game.
    */
   private void handleInstructionsKey(int key) {
      switch(key) {
      case 2:
      case 50:
         this.scrollUp = true;
         break;
      case 3:
         if (!sceneActive) {
            state = -15;
         }
         break;
      case 8:
      case 56:
         this.scrollDown = true;
         break;
      case 10:
         state = -5;
      }

   }

   /**
    * Releasing up or down stops the scrolling.
    */
   private void handleInstructionsRelease(int key) {
      switch(key) {
      case 2:
      case 50:
         this.scrollUp = false;
         break;
      case 8:
      case 56:
         this.scrollDown = false;
      }

   }

   /**
    * Starts with No highlighted so an accidental confirm keeps the data.
    */
   private void enterDeleteData() {
      this.deleteConfirmed = false;
      this.menuBox.setText(GameStrings.creditsText);
      this.menuBox.setSize(118, 80);
   }

   private int updateDeleteData() {
      if (this.soundOn && this.soundStatus != 0) {
         sound.stop();
         this.soundStatus = 0;
      }

      return -1;
   }

   /**
    * Text box at the top, with Yes at y 79 and No at y 99 and the bar on the current choice.
    */
   public void paintDeleteData(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      g.setClip(0, 0, 128, 128);
      g.setColor(65535);
      if (!this.deleteConfirmed) {
         g.fillRect(0, 99, 128, 15);
      } else {
         g.fillRect(0, 79, 128, 15);
      }

      this.menuBox.drawLineWithIcons(g, 5, 0, 16777215, 0, fontImage);
      textRenderer.drawText(g, GameStrings.yesLabel, 64, 79, 17, fontImage, 7, 11);
      textRenderer.drawText(g, GameStrings.noLabel, 64, 99, 17, fontImage, 7, 11);
      ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, "0", 1);
   }

   /**
    * Up selects yes, down selects no.
    */
   private void handleDeleteDataKey(int key) {
      switch(key) {
      case 2:
      case 50:
         if (!this.deleteConfirmed) {
            this.deleteConfirmed = true;
         }
         break;
      case 8:
      case 56:
         if (this.deleteConfirmed) {
            this.deleteConfirmed = false;
         }
         break;
      // Yes resets all six tables to "COM"/0, saves records 3 to 8 and continues to name entry; no
      // returns to the main menu.
      case 10:
         if (this.deleteConfirmed) {
            for(int i = 0; i < this.playerNames.length; ++i) {
               for(int j = 0; j < this.playerNames[i].length; ++j) {
                  this.playerNames[i][j] = "COM";
                  scores[i][j] = 0;
               }
            }

            for(int i = 0; i < levelOrder.length; ++i) {
               this.saveScores(i);
            }

            state = -17;
         } else {
            state = -4;
         }
      }

   }

   private void handleDeleteDataRelease(int key) {
   }

   /**
    * Loads the link or no-link picture according to wapLinkEnabled; a load failure leaves
    * wapLinkImage as it was.
    */
   private void enterWapLink() {
      try {
         if (this.wapLinkEnabled) {
            this.wapLinkImage = Image.createImage("/WapLink1.png");
         } else {
            this.wapLinkImage = Image.createImage("/NoWapLink1.png");
            System.out.println("no");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private int updateWapLink() {
      return -1;
   }

   /**
    * Drops the picture when the screen is left.
    */
   private void leaveWapLink() {
      this.wapLinkImage = null;
   }

   /**
    * With the link enabled, yes and no labels sit in the bottom corners; otherwise only softkey 1
    * is drawn.
    */
   private void paintWapLinkScreen(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(1971015);
      g.fillRect(0, 0, 128, 128);
      if (this.wapLinkImage != null) {
         g.drawImage(this.wapLinkImage, 0, 0, 0);
      }

      g.setColor(16777215);
      if (this.wapLinkEnabled) {
         textRenderer.drawText(g, GameStrings.yesLabel, 0, 116, 0, fontImage, 7, 11);
         textRenderer.drawText(g, GameStrings.noLabel, 128, 116, 24, fontImage, 7, 11);
      } else {
         ScreenUtil.drawSoftkeyIconPlain(g, this.softkeyImage, "1", 2);
      }

   }

   /**
    * Key 3 returns to the main menu; key 10 asks the MIDlet to open the link only when it is
    * enabled, staying on this screen.
    */
   private void handleWapLinkKey(int key) {
      switch(key) {
      case 3:
         state = -4;
         break;
      case 10:
         if (this.wapLinkEnabled) {
            this.midlet.launchUrl("http://portal.example/0/accueil/Retour?SA=EXTJEUXMOBI");
         }
      }

   }

   private void handleWapLinkRelease(int key) {
   }
}
