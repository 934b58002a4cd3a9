/*
 * Runs the whole game as one state machine on a single full-screen canvas, where every screen is a
 * negative state code. Each frame of run leaves the old state, hands queued keys to that state's
 * handler, enters the requested state, ticks it and repaints. A tick returns the next code, or -1
 * to stay. Key handlers write nextState directly, so a change takes effect at the start of the
 * next frame. The start-up path is logo, language choice, loading, sound prompt, press-key screen
 * and main menu; level choice, intro text, play, score entry, options, pause and exit screens
 * branch off from there. Static fields such as stateTimer, selectedLevel, gameReady and gameScreen
 * are shared by all states, and the record store keeps the volume in record 1, the player record
 * in record 2 and one score table per level in records 3 onward.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the canvas and the Runnable of the game loop; the key callbacks only queue
 * events, and the loop drains them on its own thread.
 */
public final class GameMidlet extends Canvas
  implements Runnable
{
  public Main midlet;
  public static Random random;
  public boolean running;
  public boolean paused;
  /**
   * Counts frames since the last state change: enterState resets it to 0, and tick wraps it from
   * 2520 back to 0.
   */
  public static int frameCounter;
  /**
   * Per-state counter shared by many screens: logo steps, the blink cycle, the credits scroll
   * offset, the scroll offset of long text and the exit-confirm mark all live here, so each init
   * method resets it.
   */
  public static int stateTimer;
  public Image logoImage;
  public boolean wapLinkMissing = false;
  private String wapLink;
  public Image buttonImage;
  public Image overlayImage;
  /**
   * Set to 1 by any key on the press-key screen, after which titleTick moves on to the menu.
   */
  public byte titleKeyFlag;
  /**
   * Requested state. Handlers and ticks write it, and the loop applies it on the next frame;
   * starting at -2 while currentState is -1 makes the first frame enter the logo state.
   */
  public static int nextState;
  public static int currentState;
  /**
   * State to return to after the pause screen; hideNotify stores it and resumeKey restores it.
   */
  public int savedState;
  /**
   * Number of advanceLoading steps; loadCount counts those done so far, and loadWidth is the
   * filled bar width derived from them.
   */
  public int loadTotal;
  public int loadCount;
  public int loadWidth;
  private int keyIndex;
  private int keyCount;
  /**
   * Up to five pending key events, each stored as a pair of type (1 press, 2 release) and mapped
   * key code; keyCount tells how many slots are filled.
   */
  private int[][] keyQueue;
  public boolean soundOn;
  /**
   * Tracks the music on saveManager: 1 after titleTick starts it, 0 or 2 after a stop. Most
   * ticks call stop only when it is not 0.
   */
  public byte soundStatus;
  /**
   * Volume step from 0 to 10 in steps of 2, stored as the single byte of record 1; loading treats
   * sound as on exactly when it is above 0. pendingLevel holds the edited value until the options
   * screen commits it.
   */
  public byte soundLevel;
  public byte pendingLevel;
  /**
   * True from startGame until the game is abandoned or its score is submitted. While it is true,
   * leaving the game state keeps gameScreen loaded, so play can resume.
   */
  public static boolean gameReady;
  private static long frameStartTime;
  public int stateIndex;
  public Reel messageBox;
  public Reel scrollBox;
  public Reel reelLeft;
  public Reel reelMiddle;
  public Reel reelRight;
  public int reelHeight;
  public int reelCursor;
  public boolean soundChoice;
  public byte optionCursor;
  public boolean optionSound;
  /**
   * Names for the five best scores of each of six levels, indexed like scores; "com" fills empty
   * slots and is written back by the reset.
   */
  public String[][] playerNames = { { "com", "com", "com", "com", "com" }, { "com", "com", "com", "com", "com" }, { "com", "com", "com", "com", "com" }, { "com", "com", "com", "com", "com" }, { "com", "com", "com", "com", "com" }, { "com", "com", "com", "com", "com" } };

  public String playerName = "";
  public int[] nameLetters = { 0, 0, 0 };
  public int nameCursor;
  /**
   * Descending score tables, one row of five per level index; submitScore keeps each row sorted.
   */
  public int[][] scores = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };

  public int newScore;
  public int newScoreIndex;
  public static TextRenderer textRenderer;
  public static Image fontImage;
  public int nameBlink;
  public boolean nameEntered;
  public int points;
  public int selectedIndex;
  public boolean scrollUp;
  public boolean scrollDown;
  public int scrollMax;
  public int scrollRange;
  public boolean reelsReset;
  public static int selectedLevel;
  public int previewIndex;
  public int slideOffset;
  /**
   * Maps the position chosen on the level screens (selectedLevel, previewIndex) to the level index
   * used for texts, tables and gameScreen calls; for example, position 1 is level 2.
   */
  public static int[] levelOrder = { 0, 2, 4, 5, 1, 3 };
  /**
   * Set to 1 when the last score did not enter the table; this hides the first result line and
   * shifts the other lines up one row.
   */
  public int scoreFound;
  public int optionRow;
  /**
   * Chooses how the score table screen behaves: 0 browses all levels, 1 shows the current level
   * from the pause reels, 2 shows the current level with the new entry highlighted.
   */
  public int menuMode;
  public int highlightRow;
  /**
   * Read by submitScore as the score of the game that just ended.
   */
  public static int lastScore;
  public boolean highlightSecond;
  public Image wapImage = null;
  /**
   * Stays false until the sound prompt is first entered. While false, loading also opens the
   * record store, loads images and reads saved data; afterwards a reload only swaps the language.
   */
  public boolean registered;
  public Image[] languageImages = new Image[6];
  public GameStrings settings = new GameStrings();
  private boolean wapEnabled;
  public static GameScreen gameScreen;
  public static ImageLoader imageLoader;
  public static ReelPanel mainMenu;
  public static SaveManager saveManager;
  public static RmsStore rmsStore;

  public GameMidlet(Main midlet, Display display)
  {
    this.midlet = midlet;
    this.stateIndex = 0;
    // The distinct start values of currentState and nextState make the first frame run the logo
    // state's entry.
    currentState = -1;
    nextState = -2;
    this.keyCount = 0;
    // Each slot holds a pair: the event type and the mapped key code.
    this.keyQueue = new int[5][2];
    imageLoader = new ImageLoader();
    this.messageBox = new Reel(7, 17);
    this.scrollBox = new Reel(7, 17);
    saveManager = new SaveManager();
    saveManager.prepare(0);
    gameReady = false;
    setFullScreenMode(true);
    this.soundStatus = 0;
    this.registered = false;
    // getAppProperty returns null when the descriptor has no such entry, and this is recorded in
    // wapLinkMissing.
    this.wapLink = midlet.getAppProperty("WAP-LINK");
    if (this.wapLink == null) this.wapLinkMissing = true;
    // start only sets the loop flags; the loop turns only once run is executed on a thread.
    start();
  }

  private static void flushGame()
  {
    // Only unloads a screen whose game is no longer marked ready; exitTick calls this just before
    // destroying the application.
    if ((gameReady) || (gameScreen == null))
      return;
    gameScreen.unload(levelOrder[selectedLevel]);
    gameScreen = null;
  }

  private void start()
  {
    this.running = true;
    this.paused = false;
  }

  private void stop()
  {
    this.running = false;
  }

  public final void hideNotify() {
    this.paused = true;

    // Hiding stops the music unless the logo or language screen is showing.
    if ((nextState != -2) && (nextState != -21) && (this.soundOn))
    {
      if (saveManager != null)
        saveManager.stop();
      this.soundStatus = 0;
    }
    // If the pause screen is already current, the earlier savedState is kept, so resuming still
    // returns to the state before the first pause.
    if (nextState == -16) {
      return;
    }
    this.savedState = nextState;
  }

  public final void showNotify() {
    // Coming back always opens the pause screen (-16), except during the logo and language
    // screens, which just continue where they were.
    if ((nextState != -2) && (nextState != -21)) {
      nextState = -16;
    }
    this.paused = false;
  }

  public final void run() {
    while (this.running)
      if (!this.paused)
      {
        // The frame start time drives the minimum frame length checked below.
        frameStartTime = System.currentTimeMillis();

        // exitState must see the old currentState before enterState overwrites it, and queued keys
        // go to the handler of the state still current, before any switch.
        exitState();
        processKeys();
        enterState();
        tick();
        repaint();

        // In state -7 the loop does not wait for the repaint to finish.
        if (currentState != -7) {
          serviceRepaints();
        }
        // Each frame lasts at least 62 ms of work plus a 10 ms sleep, so about 72 ms, or roughly
        // 14 frames a second.
        while (System.currentTimeMillis() - frameStartTime < 62L) {
          Thread.yield();
        }
        try {
          Thread.sleep(10L);
        }
        catch (Exception e)
        {
        }
      }
  }

  // Runs the set-up of a state once, on the frame it is entered.
  private void enterState() {
    // This check comes before the equality test, so load runs on every frame while the game state
    // is requested, not only on entry.
    if ((nextState == -5) && (gameScreen != null)) {
      gameScreen.load(levelOrder[selectedLevel]);
    }

    if (nextState == currentState) {
      return;
    }
    // Restarting the counter on every change makes blink and parity timing count from the moment
    // of entry.
    frameCounter = 0;
    switch (nextState) {
    case -21:
      initLanguage();
      break;
    case -18:
      initHighScores();
      break;
    case -16:
      initPause();
      break;
    case -24:
      initDeleteData();
      break;
    case -10:
      initOptions();
      break;
    case -23:
      initInstructions();
      break;
    case -20:
      submitScore();
      break;
    case -13:
      initGameMenu();
      break;
    case -15:
      initLevelSelect();
      break;
    case -17:
      initNameInput();
      break;
    case -9:
      initTitle();
      break;
    case -8:
      initVersion();
      break;
    case -7:
      initExit();
      break;
    case -5:
      startGame();
      break;
    case -4:
      mainMenu.initReels();
      break;
    case -3:
      initLoading();
      break;
    case -2:
      resetStateTimer();
      break;
    case -26:
      loadWapImage();
      break;
    case -14:
      initSoundPrompt();
      break;
    }

    // currentState changes only after the init has run, so the new state's tick and paint start on
    // this same frame.
    currentState = nextState;
  }

  private void tick()
  {
    int i = -1;
    // The counter climbs to 2520 and then returns to 0.
    if (frameCounter < 2520)
      frameCounter += 1;
    else
      frameCounter = 0;
    switch (currentState) {
    case -21:
      i = languageTick();
      break;
    case -18:
      i = highScoresTick();
      break;
    case -16:
      i = pauseTick();
      break;
    case -24:
      i = deleteDataTick();
      break;
    case -10:
      i = optionsTick();
      break;
    case -23:
      i = instructionsTick();
      break;
    case -20:
      i = levelEndTick();
      break;
    case -13:
      i = gameMenuTick();
      break;
    case -15:
      i = levelSelectTick();
      break;
    case -17:
      i = nameInputTick();
      break;
    case -9:
      i = titleTick();
      break;
    case -8:
      i = scrollVersion();
      break;
    case -7:
      i = exitTick();
      break;
    case -5:
      i = gameTick();
      break;
    case -4:
      i = ReelPanel.clearPending();
      break;
    case -3:
      i = loadingTick();
      break;
    case -2:
      i = logoTick();
      break;
    case -26:
      i = wapTick();
      break;
    case -6:
      i = quitConfirmTick();
      break;
    case -14:
      i = soundPromptTick();
    }

    // A -1 from the tick leaves untouched any nextState that a key handler set earlier in this
    // frame.
    if (i != -1)
      nextState = i;
  }

  public final void paint(Graphics g)
  {
    // Every screen draws within a 240 by 298 area.
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);
    g.drawRect(0, 0, 240, 298);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    switch (currentState) {
    case -21:
      paintLanguage(g);
      return;
    case -18:
      paintHighScores(g);
      return;
    case -16:
      paintPause(g);
      return;
    case -24:
      paintDeleteData(g);
      return;
    case -10:
      paintOptions(g);
      return;
    case -23:
      paintInstructions(g);
      return;
    case -20:
      paintLevelEnd(g);
      return;
    case -13:
      paintGameMenu(g);
      return;
    case -15:
      paintLevelSelect(g);
      return;
    case -17:
      paintNameInput(g);
      return;
    case -9:
      paintTitle(g);
      return;
    case -8:
      paintVersion(g);
      return;
    case -7:
      paintExit(g);
      return;
    case -5:
      paintGame(g);
      return;
    case -4:
      ReelPanel.render(g);
      return;
    case -3:
      paintLoading(g);
      return;
    case -2:
      paintLogo(g);
      return;
    case -26:
      paintWap(g);
      return;
    case -6:
      paintQuitConfirm(g);
      return;
    case -14:
      paintSoundPrompt(g);
    }
  }

  // Releases what the state being left holds.
  private void exitState()
  {
    if (nextState == currentState) {
      return;
    }

    // Only the states listed here own resources that must be released. The game state calls
    // stopGame, which keeps a ready game loaded.
    switch (currentState) {
    case -26:
      releaseWapImage();
      return;
    case -13:
      disposeGameMenu();
      break;
    case -7:
      return;
    case -6:
      return;
    case -5:
      stopGame();
      return;
    case -4:
      ReelPanel.disposeReels();
      return;
    case -3:
      return;
    case -2:
      return;
    }
  }

  public final synchronized void keyPressed(int keyCode)
  {
    // Events beyond five per frame are dropped; codes are mapped by GameData.mapKey before they
    // are queued.
    if (this.keyCount < 5) {
      this.keyQueue[this.keyCount][0] = 1;
      this.keyQueue[(this.keyCount++)][1] = GameData.mapKey(keyCode);
    }
  }

  public final synchronized void keyReleased(int keyCode) {
    if (this.keyCount < 5) {
      this.keyQueue[this.keyCount][0] = 2;
      this.keyQueue[(this.keyCount++)][1] = GameData.mapKey(keyCode);
    }
  }

  private synchronized void processKeys()
  {
    this.keyIndex = 0;

    // Only press events (type 1) reach a handler, except in the scrolling text state -23 and the
    // game state -5, where releases also go to one. All other events are skipped by advancing
    // keyIndex.
    switch (currentState) {
    case -21:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          languageKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -18:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          highScoresKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -16:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          resumeKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -24:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          deleteDataKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -10:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          optionsKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -23:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          instructionsKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        instructionsKeyRelease(this.keyQueue[(this.keyIndex++)][1]);
      }
      break;
    case -20:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          levelEndKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -13:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          gameMenuKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -17:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          nameInputKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -15:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          levelSelectKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -14:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          soundPromptKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -9:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          titleKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -8:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          versionKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -7:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          exitKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -6:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          quitConfirmKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -5:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          gameKeyPressed(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        gameKeyReleased(this.keyQueue[(this.keyIndex++)][1]);
      }
      break;
    case -4:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          mainMenu.handleKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -2:
      // The logo screen ignores keys.
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          this.keyIndex += 1;
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    case -26:
      while (this.keyIndex < this.keyCount) {
        if (this.keyQueue[this.keyIndex][0] == 1) {
          wapKey(this.keyQueue[(this.keyIndex++)][1]);
          continue;
        }
        this.keyIndex += 1;
      }
      break;
    }

    // The queue is emptied after every frame whatever the state, so keys pressed in a state
    // without a case here are discarded.
    this.keyCount = 0;
  }

  private static void resetStateTimer()
  {
    stateTimer = 0;
  }

  private int logoTick()
  {
    // Timeline: Logo1 at timer 0 and Logo3 at 20; at 40 the language screen -21 is requested,
    // about 41 frames in all.
    if (stateTimer == 0)
      this.logoImage = imageLoader.loadImage("Logo1");

    else if (stateTimer == 20) {
      this.logoImage = imageLoader.loadImage("Logo3");
    }

    if (stateTimer == 40)
      return -21;
    else
      stateTimer++;
    return -1;
  }

  private void paintLogo(Graphics g)
  {
    if (this.logoImage == null) {
      return;
    }

    g.setColor(16777215);

    g.fillRect(0, 0, 240, 298);
    // 240 - w >> 1 parses as (240 - w) / 2, because the shift binds more loosely than the minus,
    // so the image is centred; anchor 20 is TOP|LEFT.
    g.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, 298 - this.logoImage.getHeight() >> 1, 20);
  }

  private void initLoading() {
    // Eight matches the number of advanceLoading calls in loadResources, so the bar ends exactly
    // full.
    this.loadTotal = 8;
    this.loadCount = 0;
    this.loadWidth = 0;
  }

  private int loadingTick() {
    // All loading happens within this one tick. The first load goes on to the sound prompt -14;
    // later ones go straight to the menu.
    loadResources();

    if (!this.registered) {
      return -14;
    }
    return -4;
  }

  private void paintLoading(Graphics g) {
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    g.setColor(16777215);
    g.drawRect(12, 143, 216, 12);

    for (int i = 0; i < this.loadWidth; i++) {
      // The shade ramps between 64 and 192 with a period of 64 pixels: i = 0 gives 192, i = 32
      // gives 64, and i = 63 gives 188.
      int shade = 64 + (Math.abs(32 - (i & 0x3F)) << 2);
      g.setColor(shade, shade, shade);
      g.fillRect(14 + i, 145, 1, 9);
    }
  }

  private void advanceLoading()
  {
    this.loadCount += 1;
    // Example: after 3 of 8 steps the width is 3 * 212 / 8 = 79 pixels; after 8 it is 212, filling
    // the inside of the 216-wide frame from x 14.
    this.loadWidth = (this.loadCount * 212 / this.loadTotal);
    repaint();
  }

  private void loadResources()
  {
    advanceLoading();
    // The language label images are dropped first, since no screen after the language choice draws
    // them.
    clearLanguageImages();

    if (!this.registered) {
      this.logoImage = null;
      this.logoImage = imageLoader.loadImage("title");
    }

    advanceLoading();
    System.out.println("111111");
    // The texts are cleared and then reassigned from the set at selectedIndex, which is the
    // language chosen on -21.
    clearSettings();
    applySettings();
    System.out.println("222222");
    advanceLoading();

    if (!this.registered) {
      rmsStore = new RmsStore("Game");
      this.buttonImage = imageLoader.loadImage("aj");
      this.overlayImage = imageLoader.loadImage("aj1");
    }

    advanceLoading();
    System.out.println("3");
    // The renderer and the font image are rebuilt on every load, so a language change takes effect
    // here.
    if (textRenderer != null) {
      textRenderer.release();
      textRenderer = null;
    }
    System.out.println("4");
    textRenderer = new TextRenderer();
    System.out.println("5");
    if (fontImage != null) {
      fontImage = null;
    }
    System.out.println("6");
    // selectedIndex picks both the font image and the character map, so the two always belong to
    // the same language.
    fontImage = imageLoader.loadImage(LevelNames.languageCodes[this.selectedIndex]);
    System.out.println("7");
    textRenderer.setup(0, 26, 36, LevelNames.fontCharMaps[this.selectedIndex]);
    System.out.println("8");
    advanceLoading();
    // selectedLevel starts at 0, and record 2 overwrites it below when that record exists.
    selectedLevel = 0;
    advanceLoading();

    if (!this.registered) {
      byte[] levelData;
      // Record 1 holds one byte, the volume level. When it is missing, level 4 with sound on is
      // written as the default.
      if ((levelData = rmsStore.readRecord(1)) == null) {
        byte[] newLevelData = new byte[1];
        this.soundOn = true;
        this.soundLevel = 4;
        newLevelData[0] = this.soundLevel;
        saveManager.setVolume(this.soundLevel);
        rmsStore.writeRecord(1, newLevelData);
      } else {
        this.soundLevel = levelData[0];
        if (this.soundLevel > 0) {
          this.soundOn = true;
          saveManager.setVolume(this.soundLevel);
        } else {
          this.soundOn = false;
        }
      }
    }

    advanceLoading();

    if (!this.registered) {
      byte[] nameData;
      // Record 2 holds, in order, the name-entered flag, the player name, the points and the
      // selected level; this reader must follow the same order as the writers in quitConfirmKey,
      // levelSelectKey and submitScore.
      if ((nameData = rmsStore.readRecord(2)) != null) {
        DataInputStream nameReader = new DataInputStream(new ByteArrayInputStream(nameData));
        try {
          this.nameEntered = nameReader.readBoolean();
          this.playerName = nameReader.readUTF();
          this.points = nameReader.readInt();
          selectedLevel = nameReader.readInt();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
        DataOutputStream nameWriter = new DataOutputStream(nameBuffer);
        try {
          nameWriter.writeBoolean(this.nameEntered);
          nameWriter.writeUTF(this.playerName);
          nameWriter.writeInt(this.points);
          nameWriter.writeInt(selectedLevel);
          nameWriter.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        byte[] nameBytes = nameBuffer.toByteArray();
        rmsStore.writeRecord(2, nameBytes);
      }

      // Reading and then writing all six tables makes sure records 3 to 8 exist, and keeps
      // whatever values could be read.
      for (int i = 0; i < levelOrder.length; i++) {
        loadScores(i);
      }

      random = new Random();
      mainMenu = new ReelPanel(this);
      for (int i = 0; i < levelOrder.length; i++) {
        saveScores(i);
      }
    }

    advanceLoading();
  }

  private void startGame()
  {
    // With a ready game, the game simply resumes as it was, for example when coming back from the
    // pause reels or the pause screen.
    if (gameReady) {
      return;
    }
    // A screen left over from a game that has ended is unloaded before a new one is built.
    if (gameScreen != null) {
      gameScreen.unload(levelOrder[selectedLevel]);
      gameScreen = null;
      System.gc();
    }
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    gameScreen = new GameScreen(this);
    // Every gameScreen call translates selectedLevel through levelOrder, so they all refer to the
    // same level.
    gameScreen.load(levelOrder[selectedLevel]);
    gameReady = true;
  }

  private static int gameTick() {
    // The game screen returns the next state code, or -1 to keep playing.
    return gameScreen.update(levelOrder[selectedLevel]);
  }

  private static void paintGame(Graphics g) {
    gameScreen.paint(levelOrder[selectedLevel], g);
  }

  private static void stopGame()
  {
    // A ready game stays loaded while other screens are shown; only a screen left after the game
    // ended is released here.
    if (gameReady) {
      return;
    }
    gameScreen.unload(levelOrder[selectedLevel]);
    gameScreen = null;
  }

  private static void gameKeyPressed(int keyCode) {
    gameScreen.keyPressed(levelOrder[selectedLevel], keyCode);
  }

  private static void gameKeyReleased(int keyCode)
  {
    gameScreen.keyReleased(levelOrder[selectedLevel], keyCode);
  }

  private static int quitConfirmTick() {
    return -1;
  }

  private void paintQuitConfirm(Graphics g) {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    // Anchor 17 centres the text horizontally on x 120.
    textRenderer.drawString(g, SymbolTable.quitPrompt, 120, 129, 17, fontImage, 7, 17);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void quitConfirmKey(int keyCode) {
    // This quit prompt is reached from entry 3 of the pause reels: code 3 goes back to the reels,
    // and code 10 abandons the game and returns to the menu.
    switch (keyCode) {
    case 3:
      nextState = -13;
      break;
    case 10:
      if (gameReady) {
        if (gameScreen != null) {
          gameScreen.unload(levelOrder[selectedLevel]);
          gameScreen = null;
        }

        // Clearing gameReady makes the next startGame build a fresh game.
        gameReady = false;

        // The player record is rewritten, so the current level choice survives the abandoned game.
        ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
        DataOutputStream nameWriter = new DataOutputStream(nameBuffer);
        try {
          nameWriter.writeBoolean(this.nameEntered);
          nameWriter.writeUTF(this.playerName);
          nameWriter.writeInt(this.points);
          nameWriter.writeInt(selectedLevel);
        } catch (Exception e) {
          e.printStackTrace();
        }

        byte[] saveData = nameBuffer.toByteArray();
        rmsStore.writeRecord(2, saveData);
      }

      // A new ReelPanel is built, so the main menu starts from its initial layout.
      mainMenu = null;
      mainMenu = new ReelPanel(this);

      this.reelCursor = 0;
      ReelPanel.mode = 0;
      nextState = -4;
      return;
    }
  }

  private void initExit()
  {
    // A value of 20 means the exit is not yet confirmed; exitKey drops it to 19 to confirm.
    stateTimer = 20;
    this.messageBox.setText(SymbolTable.exitText);
    this.messageBox.setSize(240, 298);
  }

  private int exitTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    // Example: on entry stateTimer is 20, so nothing happens. After code 10 it is 19, and the next
    // tick stops the loop and destroys the application.
    if (stateTimer == 20) {
      return -1;
    }
    flushGame();
    stop();
    this.midlet.destroyApp(true);

    return -1;
  }

  private void paintExit(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    this.messageBox.draw(g, 0, 0, 16777215, 0, fontImage);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private static void exitKey(int keyCode) {
    switch (keyCode) {
    case 3:
      nextState = -4;
      break;
    case 10:
      // Leaving 20 lets exitTick close the application.
      if (stateTimer == 20)
        stateTimer -= 1;
      return;
    }
  }

  private void initVersion()
  {
    String title = "KUNGFU/NMASTERCLASS/NVERSION:";
    String version = this.midlet.getAppProperty("MIDlet-Version");

    this.messageBox.setText(title + version + SymbolTable.creditsText);

    // The box is as tall as the text, so the whole block scrolls as one.
    this.messageBox.setSize(230, this.messageBox.getTextHeight());
    stateTimer = 0;
    // Extra distance added to the text height, so the text fully leaves the top before the scroll
    // restarts.
    this.scrollRange = 250;
  }

  private int scrollVersion()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    // Example: text 300 high gives a cycle from 0 to 550. Drawn at y 276 - stateTimer, the text
    // rises from the bottom, passes above the top and then starts over.
    if (stateTimer < this.messageBox.getTextHeight() + this.scrollRange)
      stateTimer += 1;
    else
      stateTimer = 0;
    return -1;
  }

  private void paintVersion(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    this.messageBox.drawClipped(g, 5, 276 - stateTimer, fontImage, 26, 266);

    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private static void versionKey(int keyCode) {
    switch (keyCode) {
    case 3:
      nextState = -4;
      break;
    }
  }

  private void initTitle()
  {
    stateTimer = 0;
    this.titleKeyFlag = 0;
    // The text blinks on the press-key screen; initTitle also clears titleKeyFlag, so only a new
    // key leaves it.
    this.messageBox.setText(SymbolTable.pressKeyText);
    this.messageBox.setSize(240, 298);
  }

  public final void releaseLogo()
  {
    this.logoImage = null;
    System.gc();
  }

  private int titleTick()
  {
    // The music starts once on entry; setting soundStatus to 1 keeps it from restarting every
    // frame.
    if ((this.soundOn) && (this.soundStatus != 1)) {
      saveManager.prepare(0);
      saveManager.setVolume(this.soundLevel);
      saveManager.play(-1);
      this.soundStatus = 1;
    }
    // stateTimer runs from 0 to 10 and back to 0, an 11-frame cycle; paintTitle shows the
    // text while it is below 5.
    if (stateTimer < 10)
      stateTimer += 1;
    else {
      stateTimer = 0;
    }
    if (this.titleKeyFlag == 1) {
      return -4;
    }
    return -1;
  }

  private void paintTitle(Graphics g)
  {
    g.setClip(0, 0, 240, 298);

    g.setColor(0);
    g.fillRect(0, 0, 240, 298);

    if (this.logoImage == null) {
      return;
    }

    g.setClip(0, 0, 240, 298);

    g.drawImage(this.logoImage, 0, 0, 0);

    // Blinking text.
    if (stateTimer < 5)
    {
      this.messageBox.draw(g, 0, 0, 0, 0, fontImage);
    }
  }

  private void titleKey(int keyCode) {
    // Any mapped code other than -1 counts as a request to continue.
    if (keyCode != -1) {
      this.titleKeyFlag = 1;
    }
  }

  private void initScroll(Reel reel, int range)
  {
    // Starts the text at offset 0, with neither scroll direction held.
    stateTimer = 0;
    this.scrollMax = 0;
    this.scrollRange = range;
    this.scrollUp = false;
    this.scrollDown = false;
    // Size of the scroll bar thumb.
    if (reel.getTextHeight() - this.scrollRange > 10) {
      // Worked example: text 400 high over a 250 track leaves 150 to scroll, with one thumb pixel
      // per 10 of offset, so 15. Then steps = 250 / 15 = 16 and scrollMax = 250 % 15 + 15 * 15 =
      // 10 + 225 = 235, so the 235 thumb plus its 15 pixels of travel fills the track.
      int steps = this.scrollRange / ((reel.getTextHeight() - this.scrollRange) / 10);
      this.scrollMax = this.scrollRange % ((reel.getTextHeight() - this.scrollRange) / 10) + (steps - 1) * ((reel.getTextHeight() - this.scrollRange) / 10);
      return;
    }
    // With at most 10 to scroll, the thumb is the track minus the overflow; text 255 high over 250
    // gives 245. Text shorter than the track gives more than the track, which paintScrolled treats
    // as fitting.
    this.scrollMax = this.scrollRange - (reel.getTextHeight() - this.scrollRange);
  }

  private void updateScroll(Reel reel)
  {
    // A held direction moves the offset 10 per frame, clamped between 0 and textHeight -
    // scrollRange.
    if (this.scrollUp) {
      stateTimer += 10;
      if (stateTimer > reel.getTextHeight() - this.scrollRange) {
        stateTimer = reel.getTextHeight() - this.scrollRange;
      }
    }
    if (this.scrollDown) {
      stateTimer -= 10;
      if (stateTimer < 0) {
        stateTimer = 0;
      }
    }
  }

  private void paintScrolled(Graphics g, Reel reel, int textX, int textY, int barX, int barY, int barWidth, int clipTop, int clipBottom)
  {
    // The bar appears only when the thumb is shorter than the track, that is, when the text does
    // not fit.
    if ((this.scrollMax > 0) && (this.scrollMax < this.scrollRange)) {
      g.setClip(0, textY, 240, this.scrollRange);
      reel.drawClipped(g, textX, textY - stateTimer, fontImage, clipTop, clipBottom);
      g.setClip(0, 0, 240, 298);
      g.setColor(16777215);
      g.drawRect(barX, barY, barWidth, this.scrollRange);
      if (reel.getTextHeight() - this.scrollRange > 10) {
        // With a large overflow, the thumb moves one pixel per 10 of offset; an offset of 150 puts
        // it 15 pixels down.
        g.fillRect(barX, barY + stateTimer / 10, barWidth, this.scrollMax);
        return;
      }
      // With a small overflow, the offset is below 10, so offset % 10 is the offset itself.
      g.fillRect(barX, barY + stateTimer % 10, barWidth, this.scrollMax);
      return;
    }
    // Text fits: center it without a scroll bar.
    g.setClip(0, 0, 240, 298);
    // The shift binds after the sums. Example for the ranking screen: text 100 high at textY 13
    // with clipBottom 258 gives (258 - 13 + 5 - 100) >> 1 = 75, so y = 88.
    reel.drawClipped(g, textX, textY + (clipBottom - textY + 5 - reel.getTextHeight() >> 1), fontImage, clipTop, clipBottom);
  }

  private void optionsKey(int keyCode)
  {
    switch (keyCode) {
    // Each direction arrives as one of two codes, and both are handled alike. Row 0 is the volume
    // and row 1 is the sound switch.
    case 52:
    case 4:
      if (this.optionCursor == 1) {
        if (!this.optionSound) {
          this.optionSound = true;
        } else {
          this.optionSound = false;
        }
      }
      else if (this.pendingLevel > 0) {
        // Volume moves in steps of 2 within 0 to 10, and the screen shows it as 0 to 100.
        this.pendingLevel -= 2;
      }
      return;
    case 56:
    case 8:
      if (this.optionCursor == 0)
        this.optionCursor = 1;
      return;
    case 54:
    case 6:
      if (this.optionCursor == 1) {
        if (this.optionSound) {
          this.optionSound = false;
        } else {
          this.optionSound = true;
        }
      }
      else if (this.pendingLevel < 10) {
        this.pendingLevel += 2;
      }
      return;
    case 50:
    case 2:
      if (this.optionCursor == 1) {
        this.optionCursor = 0;
      }
      return;
    case 3:
      // Only the volume byte is saved. On the next load sound is on whenever the level is above 0,
      // whatever optionSound held.
      this.soundLevel = this.pendingLevel;
      this.soundOn = this.optionSound;
      byte[] levelData = new byte[1];
      levelData[0] = this.soundLevel;
      rmsStore.writeRecord(1, levelData);

      // Returns to the main menu, or to the pause reels when a game is ready.
      if (!gameReady)
        nextState = -4;
      else
        nextState = -13;
      return;
    }
  }

  private void initOptions() {
    // The screen edits copies, which code 3 writes back and saves.
    this.optionCursor = 0;
    this.optionSound = this.soundOn;
    this.pendingLevel = this.soundLevel;
  }

  private int optionsTick() {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void paintOptions(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    g.setColor(65535);

    if (this.optionCursor == 0)
      g.fillRect(0, 110, 240, 15);
    else {
      g.fillRect(0, 170, 240, 15);
    }

    textRenderer.drawString(g, SymbolTable.optionTexts[1], 40, 109, 0, fontImage, 7, 17);
    textRenderer.drawString(g, SymbolTable.optionTexts[2], 40, 169, 0, fontImage, 7, 17);

    ScreenDraw.drawHorizontalArrow(g, 148, 113, 0, 16776960);
    ScreenDraw.drawHorizontalArrow(g, 215, 113, 1, 16776960);
    ScreenDraw.drawHorizontalArrow(g, 130, 173, 0, 16776960);
    ScreenDraw.drawHorizontalArrow(g, 215, 173, 1, 16776960);

    if (this.optionSound)
      textRenderer.drawString(g, SymbolTable.optionTexts[3], 175, 169, 17, fontImage, 7, 17);
    else {
      textRenderer.drawString(g, SymbolTable.optionTexts[4], 175, 169, 17, fontImage, 7, 17);
    }

    // The x position follows the digit count: "0" at 181, two digits at 177, "100" at 173.
    if ((this.pendingLevel > 0) && (this.pendingLevel < 10))
      textRenderer.drawString(g, this.pendingLevel * 10 + "", 177, 109, 0, fontImage, 7, 17);

    else if (this.pendingLevel == 0)
      textRenderer.drawString(g, this.pendingLevel * 10 + "", 181, 109, 0, fontImage, 7, 17);
    else if (this.pendingLevel == 10) {
      textRenderer.drawString(g, this.pendingLevel * 10 + "", 173, 109, 0, fontImage, 7, 17);
    }

    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void gameMenuKey(int keyCode)
  {
    switch (keyCode) {
    // The cursor and all three reel indices step together, wrapping over 0 to 3. From the reset
    // layout [3, 0, 1] with cursor 0, one step of code 56 gives [0, 1, 2] with cursor 1, so the
    // middle reel always shows entry reelCursor.
    case 50:
    case 2:
      if (this.reelCursor > 0)
        this.reelCursor -= 1;
      else
        this.reelCursor = 3;
      for (int i = 0; i < 3; i++) {
        if (mainMenu.reelIndices[i] > 0)
          mainMenu.reelIndices[i] -= 1;
        else {
          mainMenu.reelIndices[i] = 3;
        }
      }
      this.reelLeft.setText(SymbolTable.menuItems[mainMenu.reelIndices[0]]);
      this.reelMiddle.setText(SymbolTable.menuItems[mainMenu.reelIndices[1]]);
      this.reelRight.setText(SymbolTable.menuItems[mainMenu.reelIndices[2]]);

      return;
    case 3:
      // Code 3 resumes the game directly.
      nextState = -5;
      break;
    case 56:
    case 8:
      if (this.reelCursor < 3)
        this.reelCursor += 1;
      else
        this.reelCursor = 0;
      for (int i = 0; i < 3; i++) {
        if (mainMenu.reelIndices[i] < 3)
          mainMenu.reelIndices[i] += 1;
        else {
          mainMenu.reelIndices[i] = 0;
        }
      }
      this.reelLeft.setText(SymbolTable.menuItems[mainMenu.reelIndices[0]]);
      this.reelMiddle.setText(SymbolTable.menuItems[mainMenu.reelIndices[1]]);
      this.reelRight.setText(SymbolTable.menuItems[mainMenu.reelIndices[2]]);

      return;
    case 10:
      // Entry 0 resumes, 1 shows the current level's scores, 2 opens options, and 3 goes to the
      // quit prompt.
      switch (this.reelCursor) {
      case 0:
        nextState = -5;
        return;
      case 1:
        this.menuMode = 1;
        nextState = -18;
        return;
      case 2:
        nextState = -10;
        return;
      case 3:
        nextState = -6;
        break;
      }
      return;
    }
  }

  private void initGameMenu()
  {
    boolean reelsBit = this.reelsReset;
    // reelsReset restores the layout [3, 0, 1] with cursor 0, so the middle reel starts on entry
    // 0.
    if (reelsBit) {
      mainMenu.reelIndices[0] = 3;
      mainMenu.reelIndices[1] = 0;
      mainMenu.reelIndices[2] = 1;
      this.reelCursor = 0;
      this.reelsReset = false;
    }

    this.reelHeight = 15;

    // Fresh reels are made on every entry; disposeGameMenu releases them when the state is left.
    this.reelLeft = new Reel(7, 17);
    this.reelMiddle = new Reel(7, 17);
    this.reelRight = new Reel(7, 17);

    this.reelLeft.setText(SymbolTable.menuItems[mainMenu.reelIndices[0]]);
    this.reelLeft.setSize(240, this.reelHeight);
    this.reelMiddle.setText(SymbolTable.menuItems[mainMenu.reelIndices[1]]);
    this.reelMiddle.setSize(240, this.reelHeight);
    this.reelRight.setText(SymbolTable.menuItems[mainMenu.reelIndices[2]]);
    this.reelRight.setSize(240, this.reelHeight);
  }

  private void disposeGameMenu()
  {
    this.reelLeft.release();
    this.reelMiddle.release();
    this.reelRight.release();

    this.reelLeft = null;
    this.reelMiddle = null;
    this.reelRight = null;
    this.reelHeight = 0;
  }

  private int gameMenuTick()
  {
    if (this.soundOn) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void paintGameMenu(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    g.setColor(65535);
    // With reelHeight 15 the middle reel sits at (298 - 15) >> 1 = 141. The band starts at 139 and
    // is 18 high; the upper reel is at 118 and the lower at 164.
    g.fillRect(0, (298 - this.reelHeight >> 1) - 2, 240, this.reelHeight + 3);

    this.reelLeft.draw(g, 0, (298 - this.reelHeight >> 1) - (this.reelHeight + 8), 16777215, 0, fontImage);
    this.reelMiddle.draw(g, 0, 298 - this.reelHeight >> 1, 16777215, 0, fontImage);
    this.reelRight.draw(g, 0, (298 - this.reelHeight >> 1) + (this.reelHeight + 8), 16777215, 0, fontImage);

    // The clip selects a 16-pixel square. Drawing the sheet at x 96 shows its second 16-pixel
    // column there; drawing it at 112 shows its first.
    g.setClip(112, 97, 16, 16);
    g.drawImage(this.buttonImage, 96, 97, 0);
    g.setClip(112, 174, 16, 16);
    g.drawImage(this.buttonImage, 112, 174, 0);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void initSoundPrompt() {
    // Entering the sound prompt preselects yes and marks the first-load work as done.
    this.soundChoice = true;
    if (!this.registered) {
      this.registered = true;
    }
  }

  private static int soundPromptTick() {
    return -1;
  }

  private void paintSoundPrompt(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    g.setColor(65535);

    // The highlight sits on the yes row at 150 when soundChoice is true, otherwise on the no row
    // at 170.
    if (!this.soundChoice)
      g.fillRect(0, 170, 240, 15);
    else {
      g.fillRect(0, 150, 240, 15);
    }

    textRenderer.drawString(g, SymbolTable.yesText, 120, 149, 17, fontImage, 7, 17);
    textRenderer.drawString(g, SymbolTable.noText, 120, 169, 17, fontImage, 7, 17);
    textRenderer.drawString(g, SymbolTable.optionTexts[0], 120, 129, 17, fontImage, 7, 17);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
  }

  private void soundPromptKey(int keyCode) {
    // Handles the sound prompt: codes 50 and 2 move to yes, codes 56 and 8 move to no.
    switch (keyCode) {
    case 50:
    case 2:
      if (!this.soundChoice) {
        this.soundChoice = true;
        return;
      }
      break;
    case 56:
    case 8:
      if (this.soundChoice) {
        this.soundChoice = false;
        return;
      }
      break;
    case 10:
      // With a saved volume above 0, the answer only sets soundOn. With volume 0, yes also
      // restores level 4 so the sound can be heard, while no leaves the level at 0.
      if (this.soundLevel > 0)
        this.soundOn = this.soundChoice;
      else if (this.soundChoice) {
        this.soundLevel = 4;
        this.soundOn = this.soundChoice;
      }

      // Either answer leads on to the press-key screen.
      nextState = -9;
      break;
    }
  }

  private void initLevelSelect() {
    // slideOffset is the vertical offset of the level name, which is drawn at 129 - slideOffset and so
    // slides down from -70 to 129.
    this.slideOffset = 199;
    this.messageBox.setText(SymbolTable.levelNames[levelOrder[selectedLevel]]);

    this.messageBox.setSize(240, 40);
  }

  private int levelSelectTick() {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    if (this.slideOffset > 0) {
      // Steps of 30 go 199, 169, 139, 109, 79, 49, 19 and then clamp at 0, giving seven frames of
      // sliding.
      this.slideOffset -= 30;
      if (this.slideOffset <= 0)
        this.slideOffset = 0;
    }
    return -1;
  }

  private void paintLevelSelect(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);

    this.messageBox.draw(g, 0, 129 - this.slideOffset, 0, 0, fontImage);

    ScreenDraw.drawHorizontalArrow(g, 0, 145, 0, 16777215);
    ScreenDraw.drawHorizontalArrow(g, 232, 145, 1, 16777215);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void levelSelectKey(int keyCode) {
    switch (keyCode) {
    // Level chooser: code 3 saves the player record with the current choice and returns to the
    // menu.
    case 3:
    {
      ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
      DataOutputStream nameWriter = new DataOutputStream(nameBuffer);
      try {
        nameWriter.writeBoolean(this.nameEntered);
        nameWriter.writeUTF(this.playerName);
        nameWriter.writeInt(this.points);
        nameWriter.writeInt(selectedLevel);
        nameWriter.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      byte[] saveData = nameBuffer.toByteArray();
      rmsStore.writeRecord(2, saveData);
      nextState = -4;
      break;
    }
    case 52:
    case 4:
      // The chosen position wraps over 0 to 5, matching the six entries of levelOrder.
      if (selectedLevel > 0)
        selectedLevel -= 1;
      else {
        selectedLevel = 5;
      }

      // Resetting slideOffset replays the slide for the new name.
      this.slideOffset = 199;
      this.messageBox.setText(SymbolTable.levelNames[levelOrder[selectedLevel]]);
      return;
    case 54:
    case 6:
      if (selectedLevel < 5)
        selectedLevel += 1;
      else {
        selectedLevel = 0;
      }

      this.slideOffset = 199;
      this.messageBox.setText(SymbolTable.levelNames[levelOrder[selectedLevel]]);
      return;
    case 10:
      // Code 10 moves on to the scrolling intro text of the chosen level.
      nextState = -23;
      return;
    }
  }

  private void initPause()
  {
    // The pause text is 200 wide and drawn at x 20.
    this.messageBox.setText(SymbolTable.pauseText);

    this.messageBox.setSize(200, 298);
  }

  private static int pauseTick()
  {
    return -1;
  }

  private void paintPause(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);

    this.messageBox.draw(g, 20, 0, 16777215, 0, fontImage);
  }

  private void resumeKey(int keyCode) {
    switch (keyCode) {
    // Only code 10 leaves the pause screen, returning to the state that hideNotify saved.
    case 10:
      nextState = this.savedState;
      break;
    }
  }

  private void initNameInput()
  {
    this.nameBlink = 0;
    this.nameCursor = 0;

    // playerName starts empty because code 10 appends the three chosen letters to it.
    this.playerName = new String();
    for (int i = 0; i < 3; i++) {
      this.nameLetters[i] = 0;
    }
    this.messageBox.setText(SymbolTable.nameInputText);

    this.messageBox.setSize(220, 30);
  }

  private int nameInputTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    // On every even frame nameBlink flips between 0 and 2, moving the two cursor arrows 2 pixels
    // apart and back.
    if (frameCounter % 2 == 0) {
      if (this.nameBlink == 0)
        this.nameBlink = 2;
      else {
        this.nameBlink = 0;
      }
    }

    return -1;
  }

  private void paintNameInput(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    this.messageBox.draw(g, 10, 119, 16777215, 0, fontImage);

    if (this.nameCursor <= 2) {
      g.setColor(11842740);
    }

    for (int i = 0; i < 3; i++) {
      textRenderer.drawString(g, LevelNames.alphabet[this.nameLetters[i]], 105 + 12 * i, 159, 20, fontImage, 7, 17);
    }

    ScreenDraw.drawVerticalArrow(g, 106 + 12 * this.nameCursor, 156 - this.nameBlink - 4, 0, 16777215);

    ScreenDraw.drawVerticalArrow(g, 106 + 12 * this.nameCursor, 176 + this.nameBlink, 1, 16777215);

    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
  }

  private void nameInputKey(int keyCode) {
    switch (keyCode) {
    case 50:
    case 2:
      // Codes 50/2 and 56/8 step the letter under the cursor through the alphabet with wrap; codes
      // 52/4 and 54/6 move the cursor over the three slots with wrap.
      if (this.nameCursor <= 2) {
        if (this.nameLetters[this.nameCursor] > 0)
          this.nameLetters[this.nameCursor] -= 1;
        else {
          this.nameLetters[this.nameCursor] = (LevelNames.alphabet.length - 1);
        }
        return;
      }
      break;
    case 52:
    case 4:
      if (this.nameCursor > 0)
        this.nameCursor -= 1;
      else {
        this.nameCursor = 2;
      }
      return;
    case 54:
    case 6:
      if (this.nameCursor < 2)
        this.nameCursor += 1;
      else {
        this.nameCursor = 0;
      }
      return;
    case 56:
    case 8:
      if (this.nameCursor <= 2) {
        if (this.nameLetters[this.nameCursor] < LevelNames.alphabet.length - 1)
          this.nameLetters[this.nameCursor] += 1;
        else {
          this.nameLetters[this.nameCursor] = 0;
        }
        return;
      }
      break;
    case 10:
      for (int i = 0; i < 3; i++) {
        // Example: letters 0, 1 and 2 append alphabet entries 0, 1 and 2 to the empty name.
        this.playerName = this.playerName + LevelNames.alphabet[this.nameLetters[i]];
      }
      selectedLevel = 0;
      this.nameEntered = true;

      // The menu panel's reels and mode are set before the level chooser opens at position 0.
      mainMenu.reelIndices[0] = 7;
      mainMenu.reelIndices[1] = 0;
      mainMenu.reelIndices[2] = 1;
      ReelPanel.mode = 0;
      nextState = -15;
      return;
    }
  }

  private void initHighScores()
  {
    this.previewIndex = 0;

    // Browse mode starts at position 0; the other modes show the level already selected.
    if (this.menuMode == 0)
      this.messageBox.setText(SymbolTable.levelNames[levelOrder[this.previewIndex]]);
    else
      this.messageBox.setText(SymbolTable.levelNames[levelOrder[selectedLevel]]);
    this.messageBox.setSize(240, 40);
  }

  private int highScoresTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void paintHighScores(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);

    this.messageBox.draw(g, 0, 56, 0, 0, fontImage);
    if (this.menuMode == 2) {
      // Rows are 25 pixels apart from y 91: rank at x 30, name at x 45, and score right-aligned at
      // 210 (anchor 24 is TOP|RIGHT).
      for (int i = 0; i < this.scores[levelOrder[selectedLevel]].length; i++) {
        // highlightRow is the slot that submitScore filled with the new score.
        if (this.highlightRow == i) {
          g.setClip(0, 0, 240, 298);
          g.setColor(65535);
          g.fillRect(0, 91 + 25 * i, 240, 15);
        }
        textRenderer.drawString(g, (i + 1) + "", 30, 91 + 25 * i, 0, fontImage, 7, 17);

        textRenderer.drawString(g, this.playerNames[levelOrder[selectedLevel]][i], 45, 91 + 25 * i, 0, fontImage, 7, 17);

        textRenderer.drawString(g, this.scores[levelOrder[selectedLevel]][i] + "", 210, 91 + 25 * i, 24, fontImage, 7, 17);
      }
    }
    else if ((this.menuMode == 0) || (this.menuMode == 1)) {
      int levelIndex;

      if (this.menuMode == 0) {
        levelIndex = levelOrder[this.previewIndex];
      } else {
        levelIndex = levelOrder[selectedLevel];
      }
      for (int j = 0; j < this.scores[levelIndex].length; j++) {
        textRenderer.drawString(g, (j + 1) + "", 30, 91 + 25 * j, 0, fontImage, 7, 17);
        textRenderer.drawString(g, this.playerNames[levelIndex][j], 45, 91 + 25 * j, 0, fontImage, 7, 17);
        textRenderer.drawString(g, this.scores[levelIndex][j] + "", 210, 91 + 25 * j, 24, fontImage, 7, 17);
      }

      if (this.menuMode == 0) {
        ScreenDraw.drawHorizontalArrow(g, 5, 149, 0, 16777215);

        ScreenDraw.drawHorizontalArrow(g, 230, 149, 1, 16777215);
      }
    }

    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void highScoresKey(int keyCode)
  {
    switch (keyCode) {
    // Code 3 goes back according to the mode: browse returns to the menu, the new-score view
    // returns to the result menu (where submitScore does nothing, because gameReady is already
    // false), and the pause view returns to the reels.
    case 3:
      if (this.menuMode == 0) {
        nextState = -4;
        return;
      }
      if (this.menuMode == 2) {
        nextState = -20;
        return;
      }
      if (this.menuMode == 1)
        nextState = -13;
      break;
    case 52:
    case 4:
      // Only browse mode cycles through the levels, wrapping at both ends.
      if (this.menuMode == 0)
      {
        if (this.previewIndex > 0)
          this.previewIndex -= 1;
        else
          this.previewIndex = (levelOrder.length - 1);
        this.messageBox.setText(SymbolTable.levelNames[levelOrder[this.previewIndex]]);
        return;
      }
      break;
    case 54:
    case 6:
      if (this.menuMode == 0)
      {
        if (this.previewIndex < levelOrder.length - 1)
          this.previewIndex += 1;
        else
          this.previewIndex = 0;
        this.messageBox.setText(SymbolTable.levelNames[levelOrder[this.previewIndex]]);
        return;
      }
      break;
    }
  }

  private void saveScores(int levelIndex)
  {
    // Each record holds five pairs of an int score followed by a UTF name, in the order loadScores
    // reads them back.
    ByteArrayOutputStream scoreBuffer = new ByteArrayOutputStream();
    DataOutputStream scoreWriter = new DataOutputStream(scoreBuffer);
    try {
      for (int i = 0; i < this.scores[levelIndex].length; i++) {
        scoreWriter.writeInt(this.scores[levelIndex][i]);
        scoreWriter.writeUTF(this.playerNames[levelIndex][i]);
      }
      scoreWriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    byte[] scoreData = scoreBuffer.toByteArray();
    rmsStore.writeRecord(3 + levelIndex, scoreData);
  }

  private void loadScores(int levelIndex)
  {
    byte[] scoreData;
    // A missing record leaves the defaults in place, and a failed read keeps whatever was read
    // before the failure.
    if ((scoreData = rmsStore.readRecord(3 + levelIndex)) != null) {
      DataInputStream scoreReader = new DataInputStream(new ByteArrayInputStream(scoreData));
      try {
        for (int i = 0; i < this.scores[levelIndex].length; i++) {
          this.scores[levelIndex][i] = scoreReader.readInt();
          this.playerNames[levelIndex][i] = scoreReader.readUTF();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // Picks the texts of the selected language.
  private void applySettings()
  {
    // Every language-dependent array is picked by selectedIndex; the common text and labels are
    // the same for all languages.
    SymbolTable.gameTexts = GameStrings.gameTextSets[this.selectedIndex];
    SymbolTable.menuItems = GameStrings.menuItemSets[this.selectedIndex];
    SymbolTable.gameLabels = GameStrings.gameLabelSets[this.selectedIndex];
    SymbolTable.quitPrompt = GameStrings.quitPrompts[this.selectedIndex];
    SymbolTable.yesText = GameStrings.yesTexts[this.selectedIndex];
    SymbolTable.noText = GameStrings.noTexts[this.selectedIndex];
    SymbolTable.exitText = GameStrings.exitTexts[this.selectedIndex];
    SymbolTable.pressKeyText = GameStrings.pressKeyTexts[this.selectedIndex];
    SymbolTable.pauseText = GameStrings.pauseTexts[this.selectedIndex];
    SymbolTable.resetText = GameStrings.resetTexts[this.selectedIndex];
    SymbolTable.sharedText = GameStrings.commonText;
    SymbolTable.levelIntros = GameStrings.levelIntroSets[this.selectedIndex];
    SymbolTable.creditsText = GameStrings.credits;
    SymbolTable.optionTexts = GameStrings.optionTextSets[this.selectedIndex];
    SymbolTable.nameInputText = GameStrings.nameInputTexts[this.selectedIndex];
    SymbolTable.sharedLabels = GameStrings.commonLabels;
    SymbolTable.resultTexts = GameStrings.resultTextSets[this.selectedIndex];
    SymbolTable.extraTexts = GameStrings.extraTextSets[this.selectedIndex];
    SymbolTable.levelNames = GameStrings.levelNameSets[this.selectedIndex];
  }

  private static void clearSettings()
  {
    // All references are cleared before gc, so the old text set can be collected before the new
    // one is assigned.
    SymbolTable.gameTexts = null;
    SymbolTable.menuItems = null;
    SymbolTable.gameLabels = null;
    SymbolTable.quitPrompt = null;
    SymbolTable.yesText = null;
    SymbolTable.noText = null;
    SymbolTable.exitText = null;
    SymbolTable.pressKeyText = null;
    SymbolTable.pauseText = null;
    SymbolTable.resetText = null;
    SymbolTable.sharedText = null;
    SymbolTable.levelIntros = null;
    SymbolTable.creditsText = null;
    SymbolTable.optionTexts = null;
    SymbolTable.nameInputText = null;
    SymbolTable.sharedLabels = null;
    SymbolTable.resultTexts = null;
    SymbolTable.extraTexts = null;
    SymbolTable.levelNames = null;
    System.gc();
  }

  private void submitScore()
  {
    // Runs once per game: clearing gameReady below makes a later re-entry of -20 from the score
    // table skip all of this.
    if (gameReady) {
      if (this.soundOn) {
        saveManager.stop();
        this.soundStatus = 2;
      }
      if (gameScreen != null) {
        gameScreen.unload(levelOrder[selectedLevel]);
        gameScreen = null;
      }
      gameReady = false;
      this.newScore = lastScore;
      this.newScoreIndex = -1;
      // Insert the new score into the sorted table of the current level.
      int i = 0;
      // Worked example: the table [500, 300, 200, 100, 0] with a new 250 passes slots 0 and 1,
      // stops at 2, shifts to [500, 300, 200, 200, 100] and stores [500, 300, 250, 200, 100], with
      // index 2.
      while (i < this.scores[levelOrder[selectedLevel]].length) {
        // A score equal to a stored one ranks below it, so a 0 on an empty table never enters.
        if (this.newScore <= this.scores[levelOrder[selectedLevel]][i]) {
          i++;
          continue;
        }
        for (int j = this.scores[levelOrder[selectedLevel]].length - 1; j > i; j--) {
          this.scores[levelOrder[selectedLevel]][j] = this.scores[levelOrder[selectedLevel]][j - 1];
          this.playerNames[levelOrder[selectedLevel]][j] = this.playerNames[levelOrder[selectedLevel]][j - 1];
        }
        this.scores[levelOrder[selectedLevel]][i] = this.newScore;
        this.newScoreIndex = i;
        break;
      }
      stateTimer = 0;
      this.optionRow = 0;
      // With no slot found, scoreFound becomes 1 and nothing is saved.
      if (this.newScoreIndex == -1) {
        this.scoreFound = 1;
        return;
      }
      this.scoreFound = 0;
      this.highlightRow = this.newScoreIndex;
      // The name goes into the freed slot; names below it were shifted along with their scores.
      this.playerNames[levelOrder[selectedLevel]][this.newScoreIndex] = this.playerName;
      saveScores(levelOrder[selectedLevel]);
      ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
      DataOutputStream nameWriter = new DataOutputStream(nameBuffer);
      try {
        nameWriter.writeBoolean(this.nameEntered);
        nameWriter.writeUTF(this.playerName);
        nameWriter.writeInt(this.points);
        nameWriter.writeInt(selectedLevel);
        nameWriter.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      byte[] saveData = nameBuffer.toByteArray();
      rmsStore.writeRecord(2, saveData);
    }
  }

  private int levelEndTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void paintLevelEnd(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);

    g.fillRect(0, 0, 240, 298);
    g.setColor(65535);
    g.fillRect(0, 110 + 30 * this.optionRow, 240, 15);
    for (int line = this.scoreFound; line < 3; line++) {
      textRenderer.drawString(g, SymbolTable.resultTexts[line] + "", 120, 109 + 30 * (line - this.scoreFound), 17, fontImage, 7, 17);
    }
    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
  }

  private void levelEndKey(int keyCode)
  {
    switch (keyCode) {
    case 50:
    case 2:
      if (this.optionRow > 0) {
        this.optionRow -= 1;
        return;
      }
      break;
    case 56:
    case 8:
      // The lowest row is 2 - scoreFound, matching the number of lines shown.
      if (this.optionRow < 2 - this.scoreFound) {
        this.optionRow += 1;
        return;
      }
      break;
    case 10:
      switch (this.optionRow) {
      case 0:
        if (this.scoreFound == 1) {
          nextState = -5;
          return;
        }
        if (this.scoreFound == 0) {
          this.menuMode = 2;
          nextState = -18;
          return;
        }
        return;
      case 1:
        if (this.scoreFound == 1) {
          if (this.soundOn) {
            saveManager.stop();
            this.soundStatus = 2;
          }
          nextState = -15;
          return;
        }
        nextState = -5;
        return;
      case 2:
        if (this.soundOn) {
          saveManager.stop();
          this.soundStatus = 2;
        }
        nextState = -15;
        return;
      default:
        return;
      }
    }
  }

  private void initLanguage()
  {
    // languageImages holds six entries, so this loop relies on having at most six language codes.
    this.buttonImage = imageLoader.loadImage("aj");
    for (int i = 0; i < LevelNames.languageCodes.length; i++) {
      this.languageImages[i] = imageLoader.loadImage(LevelNames.languageCodes[i] + "LAN");
    }
    this.selectedIndex = 0;
  }

  private static int languageTick()
  {
    return -1;
  }

  private void clearLanguageImages()
  {
    for (int i = 0; i < LevelNames.languageCodes.length; i++) {
      this.languageImages[i] = null;
    }
  }

  private void paintLanguage(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(0);
    g.fillRect(0, 0, 240, 298);
    g.setColor(16711680);
    // The highlight band is 20 high and starts 3 pixels above the selected label's row.
    g.fillRect(0, 89 + 20 * this.selectedIndex - 3, 240, 20);
    g.setColor(16777215);
    for (int i = 0; i < LevelNames.languageCodes.length; i++) {
      g.drawImage(this.languageImages[i], 120, 89 + 20 * i, 17);
    }
    // The second side button is drawn only once registered, matching languageKey, where code 3
    // works only then.
    if (!this.registered) {
      ScreenDraw.drawSideImage(g, this.buttonImage, 1);
      return;
    }
    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void languageKey(int keyCode)
  {
    switch (keyCode) {
    case 50:
    case 2:
      if (this.selectedIndex > 0) {
        this.selectedIndex -= 1;
        return;
      }
      break;
    case 3:
      if (this.registered) {
        nextState = -4;
      }
      break;
    case 56:
    case 8:
      // The upper bound 5 matches the six slots of languageImages.
      if (this.selectedIndex < 5) {
        this.selectedIndex += 1;
        return;
      }
      break;
    case 10:
      nextState = -3;
      return;
    }
  }

  private void initInstructions()
  {
    // The box is as tall as the text, which scrolls over a 250-pixel track starting at y 13.
    this.scrollBox.setText(SymbolTable.levelIntros[levelOrder[selectedLevel]]);
    this.scrollBox.setSize(230, this.scrollBox.getTextHeight());
    initScroll(this.scrollBox, 250);
  }

  private int instructionsTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    // Applies the held scroll direction once per frame.
    updateScroll(this.scrollBox);
    return -1;
  }

  private void paintInstructions(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);
    g.fillRect(0, 0, 240, 298);
    paintScrolled(g, this.scrollBox, 5, 13, 236, 13, 2, 8, 258);
    // The first side button is drawn only when no game is ready, matching code 3 in instructionsKey.
    if (!gameReady) {
      ScreenDraw.drawSideImage(g, this.buttonImage, 1);
    }
    ScreenDraw.drawSideImage(g, this.buttonImage, 2);
  }

  private void instructionsKey(int keyCode)
  {
    // Codes 50/2 and 56/8 start scrolling until released. With no ready game, code 3 goes back to
    // the level chooser and code 10 starts the game; with a ready game, code 3 starts it and code
    // 10 does nothing.
    switch (keyCode) {
    case 50:
    case 2:
      this.scrollDown = true;
      return;
    case 3:
      if (!gameReady) {
        nextState = -15;
        return;
      }
      break;
    case 56:
    case 8:
      this.scrollUp = true;
      return;
    case 10:
      if (!gameReady) {
        break;
      }
      return;
    default:
      return;
    }
    // Reached only by the break statements above; this starts or resumes play.
    nextState = -5;
  }

  private void instructionsKeyRelease(int keyCode)
  {
    // Clears the scroll direction set by the matching press.
    switch (keyCode) {
    case 50:
    case 2:
      this.scrollDown = false;
      break;
    case 56:
    case 8:
      this.scrollUp = false;
      return;
    }
  }

  private void initDeleteData()
  {
    // The screen starts with the no row selected.
    this.highlightSecond = false;
    this.scrollBox.setText(SymbolTable.resetText);
    this.scrollBox.setSize(230, 60);
  }

  private int deleteDataTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void paintDeleteData(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(1971015);
    g.fillRect(0, 0, 240, 298);
    g.setClip(0, 0, 240, 298);
    g.setColor(65535);
    if (!this.highlightSecond) {
      g.fillRect(0, 180, 240, 15);
    } else {
      g.fillRect(0, 160, 240, 15);
    }
    this.scrollBox.draw(g, 5, 89, 16777215, 0, fontImage);
    textRenderer.drawString(g, SymbolTable.yesText, 120, 159, 17, fontImage, 7, 17);
    textRenderer.drawString(g, SymbolTable.noText, 120, 179, 17, fontImage, 7, 17);
    ScreenDraw.drawSideImage(g, this.buttonImage, 1);
  }

  private void deleteDataKey(int keyCode)
  {
    // Codes 50/2 select yes and codes 56/8 select no. Yes wipes all six tables to "com" and 0,
    // saves them and opens name entry; no returns to the menu.
    switch (keyCode) {
    case 50:
    case 2:
      if (!this.highlightSecond) {
        this.highlightSecond = true;
        return;
      }
      break;
    case 56:
    case 8:
      if (this.highlightSecond) {
        this.highlightSecond = false;
        return;
      }
      break;
    case 10:
      if (this.highlightSecond) {
        // Clear all high score tables.
        for (int i = 0; i < this.playerNames.length; i++) {
          for (int j = 0; j < this.playerNames[i].length; j++) {
            this.playerNames[i][j] = "com";
            this.scores[i][j] = 0;
          }
        }
        for (int i = 0; i < levelOrder.length; i++) {
          saveScores(i);
        }
        nextState = -17;
        return;
      }
      nextState = -4;
      break;
    }
  }

  private void loadWapImage()
  {
    // The value "no", in any letter case, turns the link off.
    if (this.wapLink.toLowerCase().equals("no")) {
      this.wapEnabled = false;
    } else {
      this.wapEnabled = true;
    }
    // A failed image load leaves wapImage null, and paintWap then draws only the labels.
    try {
      if (this.wapEnabled) {
        this.wapImage = Image.createImage("/WapLink1.png");
        return;
      }
      this.wapImage = Image.createImage("/NoWapLink1.png");
    } catch (Exception e) {
    }
  }

  private int wapTick()
  {
    if ((this.soundOn) && (this.soundStatus != 0)) {
      saveManager.stop();
      this.soundStatus = 0;
    }
    return -1;
  }

  private void releaseWapImage()
  {
    this.wapImage = null;
  }

  private void paintWap(Graphics g)
  {
    g.setClip(0, 0, 240, 298);
    g.setColor(0);
    g.fillRect(0, 0, 240, 298);
    if (this.wapImage != null) {
      g.drawImage(this.wapImage, (240 - this.wapImage.getWidth()) / 2, (298 - this.wapImage.getHeight()) / 2, 0);
    }
    if (this.wapEnabled) {
      textRenderer.drawString(g, SymbolTable.yesText, 0, 275, 0, fontImage, 7, 17);
    }
    // The right label is anchored TOP|RIGHT at x 240, and reads "BACK" when the link is off.
    textRenderer.drawString(g, this.wapEnabled ? SymbolTable.noText : "BACK", 240, 275, 24, fontImage, 7, 17);
  }

  private void wapKey(int keyCode)
  {
    switch (keyCode) {
    case 3:
      nextState = -4;
      break;
    case 10:
      if (this.wapEnabled) {
        // With the link on, code 10 passes the property value with a scheme prefix to
        // connectBuyURI and stays on this screen.
        this.midlet.connectBuyURI("http://" + this.wapLink);
        return;
      }
      break;
    }
  }
}
