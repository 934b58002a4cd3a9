/*
 * Runs every screen of the game from one loop: run calls leaveScreen, processKeys, enterScreen and
 * updateScreen, then requests a repaint, and pads each frame to at least 62 ms. Screens are
 * negative IDs. A screen's update method returns a new ID (or -1 to stay), or a key handler sets
 * nextScreen; the next leaveScreen/enterScreen pass runs the old screen's exit hook and the new
 * screen's init hook before currentScreen follows. Key events arrive on the platform thread and
 * queue in a small synchronized buffer, which processKeys drains into the current screen's
 * handlers. The sound volume, the player profile and six five-row score tables persist in
 * RecordStorage records 1, 2 and 3 to 8. Localized text is parsed from a bundled file into
 * Resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {

    //-----------------------------------------------------------------
    public Main midlet;
    Display display;
    public static Random random;
    public boolean running, paused;
    /**
     * Counts frames since the current screen was entered. enterScreen zeroes it on every screen
     * change and updateScreen advances it, wrapping from 2520 back to 0; updateNameEntry uses its
     * parity to time the arrow bob.
     */
    public static int frameCounter = 0;
    /**
     * Shared counter whose meaning depends on the screen: logo timeline step, credits scroll
     * offset, title blink phase, exit-confirm flag (20 waits, any other value exits) and
     * instructions scroll offset. Each init that relies on it sets it first.
     */
    public static int animFrame = 0;

    public Image logoImage;
    public Image ajImage, ajImage2;
    /**
     * Set to 1 by a key on the title card, after which updateTitleCard returns MAIN_MENU;
     * initTitleCard clears it.
     */
    public byte sfxFlag;

    /**
     * nextScreen is the requested screen and currentScreen the one whose update, paint and key
     * handlers run; enterScreen copies nextScreen across after running its init hook.
     */
    public static int nextScreen, currentScreen;
    /**
     * Screen that FIRE on the pause screen returns to; hideNotify stores nextScreen here unless it
     * is already PAUSE.
     */
    public int lastScreen;
    public static ImageLoader resources;
    public static Prize gameScreen;
    public static MainMenu mainMenu;
    public static SoundPlayer soundPlayer;
    public static RecordStorage recordStore;
    /**
     * Screen IDs are negative and -1 is reserved.
     */
    private final static int LOGO = -2;             //screen ID for the logo
    private final static int LOADING = -3;          //screen ID for the loading page
    private final static int GAME = -5;
    private final static int MAIN_MENU = -4;
    private final static int VERSION = -8;
    private final static int SOUND_PROMPT = -14;
    private final static int TITLE_CARD = -9;
    private final static int HIGH_SCORES = -18;
    private final static int NAME_ENTRY = -17;
    private final static int LEVEL_END = -20;
    private final static int PAUSE = -16;
    private final static int SOUND_OPTIONS = -10;
    private final static int QUIT_CONFIRM = -6;
    private final static int EXIT_CONFIRM = -7;
    private final static int DELETE_DATA = -24;
    private final static int INSTRUCTIONS = -23;
    private final static int WAP = -26;
    private final static int LAN = -21;
    private final static int LEVEL_SELECT = -15;
    private final static int GAME_MENU = -13;
    // key codes as returned by KeyMap.mapKeyCode
    private final static int UP = 2;
    /**
     * The TECH values equal Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6, so handlers treat
     * keypad 2, 8, 4 and 6 like the matching direction.
     */
    private final static int UPTECH = 50;
    private final static int DOWN = 8;
    private final static int DOWNTECH = 56;
    private final static int LEFT = 4;
    private final static int LEFTTECH = 52;
    private final static int RIGHT = 6;
    private final static int RIGHTTECH = 54;
    private final static int FIRE = 10;
    private final static int SELECT = 3;
    /**
     * Loading bar state: tickTimer bumps loadCounter and scales it into loadProgress, 0 to 148
     * pixels, with menuSteps as the number of ticks expected.
     */
    public int menuSteps, loadCounter, loadProgress;
    //-----------------------------------------------------------------
    private int keyIndex;
    private int keyCount;
    /**
     * Up to five key events per frame. Each row holds the kind (1 press, 2 release) and the code
     * from KeyMap.mapKeyCode; keyCount counts filled rows and keyIndex is the read position while
     * processKeys drains them.
     */
    private int keyBuffer[][];
    public boolean sfxDone, soundOn;
    /**
     * soundState records what this class last did with the player: 1 after the title music starts,
     * 0 after the menu-screen stops, 2 after the game-end stops. Most screens check it before
     * calling stop or play, so those calls do not repeat every frame. soundVolume is the stored
     * level; sfxPreviewVolume is the sound-options working copy.
     */
    public byte soundState, soundVolume, sfxPreviewVolume;
    /**
     * True from startGame until the game is quit (quitConfirmKey FIRE) or ends (saveScore). While
     * it is true, leaveGame keeps the game object and startGame resumes it instead of building a
     * new one.
     */
    public static boolean gameActive;
    /**
     * Start time of the current frame, used by run to pad the frame to at least 62 ms.
     */
    private static long frameStartTime;

    //-----------------------------------------------------------------
    public int unused0, unused1;

    //-----------------------------------------------------------------
    public int startScreen;

    //-----------------------------------------------------------------
    public MainCanvas(Main m, Display d) {
        //-----------------------------------------------------------------
        display = d;
        midlet = m;
        startScreen = 0;
        // The reserved -1 matches no case in leaveScreen, so on the first frame only the LOGO init
        // runs and LOGO becomes current.
        currentScreen = -1;
        nextScreen = LOGO;

        //-----------------------------------------------------------------
        keyCount = 0;
        // Five rows of two ints: event kind and mapped key code, filled by keyPressed and
        // keyReleased.
        keyBuffer = new int[5][2];
        //-----------------------------------------------------------------
        resources = new ImageLoader();
        // These two Reels are created once and refilled by each screen's init through setText and
        // setSize.
        titleText = new Reel(7, 17);
        messageText = new Reel(7, 17);
        //-----------------------------------------------------------------
        soundPlayer = new SoundPlayer();
        // Loads sound 0 up front; updateTitleCard loads the same index again before it plays.
        soundPlayer.load(0);
        //----------------------
        gameActive = false;
        //----------------------
        setFullScreenMode(true);
        soundState = 0;
        //-----------------------------------------------------------------
        titleLoaded = false;
        // Marks the loop as running and unpaused, so run's while loop executes frames once the
        // thread starts it.
        resetInput();
    }

    //-----------------------------------------------------------------
    public void releaseGame() {
        // Drops the game object only when no game is active; an active game is left in place.
        // updateExitConfirm calls this before stopping the loop.
        if (!gameActive && gameScreen != null) {
            gameScreen.release(levelOrder[selectedLevel]);
            gameScreen = null;
        }
    }

    //-----------------------------------------------------------------
    public void resetInput() {
        running = true;
        paused = false;
    }

    //-----------------------------------------------------------------
    public void stop() {
        // Ends run's loop after the current frame; the thread then returns from run.
        running = false;
    }

    //-----------------------------------------------------------------
    protected void hideNotify() {
        // Pausing halts the frame work, but run's loop keeps spinning until showNotify clears the
        // flag. If sound is on, it is stopped (except while the logo or language screen is
        // pending) and soundState is reset, so the next music screen starts it again.
        paused = true;
        if (nextScreen != LOGO && nextScreen != LAN) {
            if (soundOn) {
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                soundState = 0;
            }
        }
        // Skipping PAUSE keeps the screen recorded before the first hide, so a second hide while
        // the pause screen is pending cannot make pause return to itself.
        if (nextScreen != PAUSE) {
            lastScreen = nextScreen;
        }
    }

    //-----------------------------------------------------------------
    protected void showNotify() {
        // Returning to the foreground goes to the pause screen (PAUSE, -16), except on the logo
        // and language screens. Its FIRE handler goes back to lastScreen. An active game survives
        // this, because leaveGame returns early while gameActive.
        if (nextScreen != LOGO && nextScreen != LAN) {
            nextScreen = PAUSE;
        }
        paused = false;
    }

    //-----------------------------------------------------------------
    public void run() {
        // While paused the loop neither works nor sleeps; frames resume as soon as showNotify
        // clears paused.
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();

                // Order matters. leaveScreen runs the old screen's exit hook; processKeys still
                // delivers this frame's keys to currentScreen; enterScreen then applies any change
                // those keys requested. A key press therefore switches screens within the same
                // frame.
                leaveScreen();
                processKeys();
                enterScreen();

                updateScreen();
                repaint();


                // On the exit-confirm screen the repaint is requested but not forced to complete
                // before the frame continues.
                if (currentScreen != EXIT_CONFIRM) {
                    serviceRepaints();
                }

                // Busy-yields until 62 ms have passed since frameStartTime, then sleeps 10 ms
                // more, so a frame lasts at least about 72 ms. A frame whose work took 80 ms gets
                // only the 10 ms sleep.
                long deltaTime = System.currentTimeMillis() - frameStartTime;
                while (deltaTime < 62) {
                    Thread.yield();
                    deltaTime = System.currentTimeMillis() - frameStartTime;
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }
    }

    //-----------------------------------------------------------------
    public void enterScreen() {
        // WAP-LINK is read on every call. A missing property leaves wapLink null and clears
        // wapLinkEnabled. A value equal to NO in any letter case clears wapLinkOn, which
        // loadWapImage, drawWap and wapKey consult. Other values leave both flags unchanged.
        try {
            // read URL to access
            if (midlet.getAppProperty("WAP-LINK") != null) {
                wapLink = midlet.getAppProperty("WAP-LINK").trim();

            }

            if (wapLink == null) {
                wapLinkEnabled = false;
            } else if (wapLink.toUpperCase().equals("NO")) {
                wapLinkOn = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // new game
        if (nextScreen == GAME) {
            if (gameScreen != null) {
                gameScreen.start(levelOrder[selectedLevel]);
            }
        }

        // With no change pending, nothing more happens; the init hooks below therefore run once
        // per entry to a screen.
        if (nextScreen == currentScreen) {
            return;
        }
        frameCounter = 0;

        // Init hook of the requested screen. The MAIN_MENU case relies on mainMenu having been
        // built by loadAll or quitConfirmKey.
        switch (nextScreen) // new screen ID
        {
            //-----------------------------------------------------------------
            case LOGO:
                resetAnimation();
                break;

            //-----------------------------------------------------------------
            case LOADING:
                initLoading();
                break;

            case GAME:
                startGame();
                break;

            case MAIN_MENU:
                mainMenu.reset();
                break;

            case VERSION:
                initVersion();
                break;

            case SOUND_PROMPT:
                initSoundPrompt();
                break;

            case TITLE_CARD:
                initTitleCard();
                break;

            case HIGH_SCORES:
                initHighScores();
                break;

            case LEVEL_SELECT:
                initLevelSelect();
                break;

            case NAME_ENTRY:
                initNameEntry();
                break;

            case LEVEL_END:
                saveScore();
                break;

            case PAUSE:
                initPause();
                break;

            case SOUND_OPTIONS:
                prepareSoundPreview();
                break;

            case QUIT_CONFIRM:
                initQuitConfirm();
                break;

            case EXIT_CONFIRM:
                initExitConfirm();
                break;

            case GAME_MENU:
                initGameMenu();
                break;

            case WAP:
                loadWapImage();
                break;

            case INSTRUCTIONS:
                initInstructions();
                break;

            case DELETE_DATA:
                initDeleteData();
                break;

            case LAN:
                initLanguage();
                break;
        }
        currentScreen = nextScreen;
    }

    //-----------------------------------------------------------------
    public void updateScreen() {
        int n = -1;
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }

        switch (currentScreen) // current screen ID
        {
            //-----------------------------------------------------------------
            case LOGO:
                n = updateLogo();
                break;

            //-----------------------------------------------------------------
            case LOADING:
                n = updateLoading();
                break;

            case GAME:
                n = updateGame();
                break;

            case MAIN_MENU:
                n = mainMenu.update();
                break;

            case VERSION:
                n = updateVersion();
                break;

            case SOUND_PROMPT:
                n = updateSoundPrompt();
                break;

            case LEVEL_END:
                n = updateLevelEnd();
                break;

            case TITLE_CARD:
                n = updateTitleCard();
                break;

            case HIGH_SCORES:
                n = updateHighScores();
                break;

            case LEVEL_SELECT:
                n = updateLevelSelect();
                break;

            case NAME_ENTRY:
                n = updateNameEntry();
                break;

            case PAUSE:
                n = updatePause();
                break;

            case SOUND_OPTIONS:
                n = updateSoundOptions();
                break;

            case QUIT_CONFIRM:
                n = updateQuitConfirm();
                break;

            case EXIT_CONFIRM:
                n = updateExitConfirm();
                break;

            case GAME_MENU:
                n = updateGameMenu();
                break;

            case WAP:
                n = updateWap();
                break;

            case INSTRUCTIONS:
                n = updateInstructions();
                break;

            case DELETE_DATA:
                n = updateDeleteData();
                break;

            case LAN:
                n = updateLanguage();
                break;
        }
        // A returned ID becomes the pending screen. The next leaveScreen/enterScreen pass at the
        // start of the following frame acts on it.
        if (n != -1) {
            nextScreen = n;
        }
    }

    //-----------------------------------------------------------------
    protected void paint(javax.microedition.lcdui.Graphics g) {
        // Each paint resets the clip to the whole screen, outlines it and selects the small
        // proportional system font before handing off to the current screen's draw method. Most of
        // those methods fill their own background.
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.drawRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        //-----------------------------------------------------------------
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
        g.setFont(font);
        //-----------------------------------------------------------------
        switch (currentScreen) // current screen ID
        {
            //-----------------------------------------------------------------
            case LOGO:
                drawLogo(g);
                break;

            //-----------------------------------------------------------------
            case LOADING:
                drawLoading(g);
                break;

            case GAME:
                drawGame(g);
                break;

            case MAIN_MENU:
                mainMenu.render(g);
                break;

            case VERSION:
                drawVersion(g);
                break;

            case SOUND_PROMPT:
                drawSoundPrompt(g);
                break;

            case LEVEL_END:
                drawLevelEnd(g);
                break;

            case TITLE_CARD:
                drawTitleCard(g);
                break;

            case HIGH_SCORES:
                drawHighScores(g);
                break;

            case LEVEL_SELECT:
                drawLevelSelect(g);
                break;

            case NAME_ENTRY:
                drawNameEntry(g);
                break;

            case PAUSE:
                drawPause(g);
                break;

            case SOUND_OPTIONS:
                drawSoundOptions(g);
                break;

            case QUIT_CONFIRM:
                drawQuitConfirm(g);
                break;

            case EXIT_CONFIRM:
                drawExitConfirm(g);
                break;

            case GAME_MENU:
                drawGameMenu(g);
                break;

            case WAP:
                drawWap(g);
                break;

            case INSTRUCTIONS:
                drawInstructions(g);
                break;

            case DELETE_DATA:
                drawDeleteData(g);
                break;

            case LAN:
                drawLanguage(g);
                break;
        }
    }

    //-----------------------------------------------------------------
    public void leaveScreen() {
        // Exit hook of the screen being left; screens without a case need none. It must run before
        // enterScreen in the frame, because both compare nextScreen with currentScreen and
        // enterScreen updates currentScreen.
        if (nextScreen == currentScreen) {
            return;
        }

        switch (currentScreen) // current screen ID
        {
            //-----------------------------------------------------------------
            case LOGO:
                exitLogo();
                break;

            //-----------------------------------------------------------------
            case LOADING:
                exitLoading();
                break;

            case GAME:
                leaveGame();
                break;

            case MAIN_MENU:
                mainMenu.releaseReels();
                break;

            case EXIT_CONFIRM:
                leaveExitConfirm();
                break;

            case QUIT_CONFIRM:
                exitQuitConfirm();
                break;

            case GAME_MENU:
                releaseGameMenu();
                break;

            case WAP:
                unloadWap();
                break;
        }
    }

    public synchronized void keyPressed(int code) {
        // Called on the platform event thread and synchronized with processKeys, so the buffer is
        // never drained while it is being filled. Events beyond five per frame are dropped.
        if (keyCount < 5) {
            keyBuffer[keyCount][0] = 1;
            keyBuffer[keyCount++][1] = KeyMap.mapKeyCode(code);
        }
    }

    public synchronized void keyReleased(int code) {
        // Same as keyPressed but with kind 2, so presses and releases keep their relative order in
        // the shared buffer.
        if (keyCount < 5) {
            keyBuffer[keyCount][0] = 2;
            keyBuffer[keyCount++][1] = KeyMap.mapKeyCode(code);
        }
    }

    public synchronized void processKeys() {
        // Delivers buffered events in arrival order to the current screen's press or release
        // handler. Screens without a case here, such as LOADING, lose their events, because
        // keyCount is cleared below either way.
        keyIndex = 0;
        switch (currentScreen) {
            case LOGO:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        logoKey(keyBuffer[keyIndex++][1]);
                    } else {
                        logoKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case GAME:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        gameKey(keyBuffer[keyIndex++][1]);
                    } else {
                        gameKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case MAIN_MENU:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        mainMenu.handleKey(keyBuffer[keyIndex++][1]);
                    } else {
                        mainMenu.onPause(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case VERSION:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        versionKey(keyBuffer[keyIndex++][1]);
                    } else {
                        versionKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case SOUND_PROMPT:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        soundPromptKey(keyBuffer[keyIndex++][1]);
                    } else {
                        soundPromptKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case LEVEL_END:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        levelEndKey(keyBuffer[keyIndex++][1]);
                    } else {
                        levelEndKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case TITLE_CARD:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        titleCardKey(keyBuffer[keyIndex++][1]);
                    } else {
                        titleCardKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case HIGH_SCORES:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        highScoresKey(keyBuffer[keyIndex++][1]);
                    } else {
                        highScoresKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case LEVEL_SELECT:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        levelSelectKey(keyBuffer[keyIndex++][1]);
                    } else {
                        levelSelectKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case NAME_ENTRY:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        nameEntryKey(keyBuffer[keyIndex++][1]);
                    } else {
                        nameEntryKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case PAUSE:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        pauseKey(keyBuffer[keyIndex++][1]);
                    } else {
                        pauseKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case SOUND_OPTIONS:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        soundOptionsKey(keyBuffer[keyIndex++][1]);
                    } else {
                        soundOptionsKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case QUIT_CONFIRM:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        quitConfirmKey(keyBuffer[keyIndex++][1]);
                    } else {
                        quitConfirmKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case EXIT_CONFIRM:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        exitConfirmKey(keyBuffer[keyIndex++][1]);
                    } else {
                        exitConfirmKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case GAME_MENU:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        gameMenuKey(keyBuffer[keyIndex++][1]);
                    } else {
                        gameMenuKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case WAP:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        wapKey(keyBuffer[keyIndex++][1]);
                    } else {
                        wapKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case INSTRUCTIONS:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        instructionsKey(keyBuffer[keyIndex++][1]);
                    } else {
                        instructionsKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case DELETE_DATA:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        deleteDataKey(keyBuffer[keyIndex++][1]);
                    } else {
                        deleteDataKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;

            case LAN:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        languageKey(keyBuffer[keyIndex++][1]);
                    } else {
                        languageKeyUp(keyBuffer[keyIndex++][1]);
                    }
                }
                break;
        }
        // Emptying the buffer after dispatch means each event is handled at most once, by the
        // screen that was current in this frame.
        keyCount = 0;
    }

    //-----------------------------------------------------------------
    private void resetAnimation() {
        // Restarts the logo timeline in updateLogo from step 0 on each entry to LOGO.
        animFrame = 0;
    }

    private int updateLogo() {
        // Loads the first logo image at step 0 and swaps to the second at step 20. At step 40 it
        // requests the language screen, so the logo shows for 41 frames, about 3 s at 72 ms each.
        if (animFrame == 0) {
            logoImage = resources.load("Logo1");
        } else if (animFrame == 20) {
            logoImage = resources.load("Logo3");
        }

        if (animFrame == 40) {
            return LAN;
        } else {
            animFrame++;
            return -1;
        }
    }

    private void drawLogo(javax.microedition.lcdui.Graphics g) {
        // Nothing is drawn until updateLogo has loaded an image. The image is then centred by
        // halving the leftover width and height; anchor 20 is Graphics.TOP|LEFT.
        if (logoImage == null) {
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        g.drawImage(logoImage, (KeyMap.SCREEN_WIDTH - logoImage.getWidth()) >> 1,
                (KeyMap.SCREEN_HEIGHT - logoImage.getHeight()) >> 1, 20);
    }

    private void exitLogo() {
    }

    private void logoKey(int key) {
    }

    private void logoKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initLoading() {
        // menuSteps must equal the number of tickTimer calls in loadAll, which is eight, for the
        // bar to end exactly full at 148 pixels.
        menuSteps = 8;
        loadCounter = 0;
        loadProgress = 0;
    }

    private int updateLoading() {
        loadAll();

        // titleLoaded becomes true in initSoundPrompt, so the first load goes to the sound prompt
        // (SOUND_PROMPT) and later loads go straight to MAIN_MENU.
        if (!titleLoaded) {
            return SOUND_PROMPT;
        } else {
            return MAIN_MENU;
        }
    }

    private void drawLoading(javax.microedition.lcdui.Graphics g) {
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        // Outline around the bar; the fill below starts at x 14 and adds one pixel column per unit
        // of loadProgress.
        g.drawRect(12, 97, 148 + 1 + 3, 11 + 1);
        for (int i = 0; i < loadProgress; i++) {
            // The grey level cycles every 64 columns: column 0 gives 64 + 32*4 = 192, column 32
            // gives 64, and column 63 gives 64 + 31*4 = 188.
            int c = 64 + (Math.abs(32 - (i & 63)) << 2);
            g.setColor(c, c, c);
            g.fillRect(14 + i, 99, 1, 9);
        }
    }

    private void exitLoading() {
    }

    public void tickTimer() {
        loadCounter++;
        // Integer scaling from ticks to pixels: after 3 of 8 ticks, 3*148/8 = 55; after 8, exactly
        // 148.
        loadProgress = (loadCounter * (148)) / menuSteps;
        repaint();
    }

    public void loadAll() {
        // Runs on the game thread inside a single updateLoading frame and ticks the bar between
        // stages. Title image, storage, sound setting, profile and score tables are set up only
        // while titleLoaded is false. Text, font and selectedLevel are redone on every load.
        tickTimer();
        // The language-choice images are not drawn after this point, so their references are
        // dropped.
        unloadLanguages();
        configValue = 35;
        if (!titleLoaded) {
            logoImage = null;
            // logoImage now holds the title picture that drawTitleCard shows.
            logoImage = resources.load("title");
        }
        tickTimer();
        // The text file named by the chosen language code is parsed into the Resources fields.
        parseResources(loadText(GameData.languageCodes[languageIndex], 1));
        tickTimer();

        if (!titleLoaded) {
            // Storage and the two soft-key images are opened on the first load only.
            recordStore = new RecordStorage("Game");
            ajImage = resources.load("aj");
            ajImage2 = resources.load("aj1");
        }

        tickTimer();
        // A fresh font renderer and the current language's font image replace the previous ones on
        // every load.
        fontRenderer = new BitmapFont();
        fontImage = resources.load(GameData.languageCodes[languageIndex]);
        fontRenderer.configure(0, 26, 36, GameData.fontSettings[languageIndex]);

        tickTimer();

        // Reset here and, on the first load, overwritten from record 2 below.
        selectedLevel = 0;
        tickTimer();
        if (!titleLoaded) {
            // Record 1 holds one byte, the sound volume. If it is absent, it is created with
            // volume 4 and sound on. Otherwise a stored 0 means sound off, and any positive value
            // means on at that volume.
            byte data[] = recordStore.read(1);
            if (data == null) {
                byte buffer[] = new byte[1];
                soundOn = true;
                soundVolume = 4;
                buffer[0] = soundVolume;
                soundPlayer.setVolume(soundVolume);
                recordStore.write(1, buffer);
            } else {
                soundVolume = data[0];
                if (soundVolume > 0) {
                    soundOn = true;
                    soundPlayer.setVolume(soundVolume);
                } else {
                    soundOn = false;
                }
            }
        }
        tickTimer();
        if (!titleLoaded) {
            // Record 2 holds boolean nameSaved, UTF playerName, int bestScore, int selectedLevel.
            // The writers in loadAll, quitConfirmKey, levelSelectKey and saveScore and this reader
            // must keep that order. A truncated record stops at the failing field and leaves the
            // later fields as they were.
            byte record[] = recordStore.read(2);
            if (record != null) {
                DataInputStream di = new DataInputStream(new ByteArrayInputStream(record));
                try {
                    nameSaved = di.readBoolean();
                    playerName = di.readUTF();
                    bestScore = di.readInt();
                    selectedLevel = di.readInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // First run: writes the default profile (no name saved, empty name, zero best
                // score, current selectedLevel) so the record exists for later reads.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeBoolean(nameSaved);
                    dos.writeUTF(playerName);
                    dos.writeInt(bestScore);
                    dos.writeInt(selectedLevel);
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte data[] = baos.toByteArray();
                recordStore.write(2, data);
            }
            // Reads each level's score table from records 3 to 8; a missing record keeps the COM/0
            // defaults.
            for (int i = 0; i < levelOrder.length; i++) {
                loadRecords(i);
            }
            savedScreen = startScreen;
            random = new Random();
            // Built here on the first load and rebuilt by quitConfirmKey; the MAIN_MENU init,
            // update, draw and key handling all go through it.
            mainMenu = new MainMenu(this);
            // Writes every table back, so records 3 to 8 exist after the first run even when none
            // could be read.
            for (int i = 0; i < levelOrder.length; i++) {
                saveRecords(i);
            }
        }
        tickTimer();
    }

    //-----------------------------------------------------------------
    private void startGame() {
        // An active game is resumed: the existing game object is kept and nothing restarts.
        // Otherwise any leftover object is released and collected, the music stops, and a new game
        // is built and started for the chosen level.
        noopLoad();
        if (gameActive) {
            return;
        }
        if (gameScreen != null) {
            gameScreen.release(levelOrder[selectedLevel]);
            gameScreen = null;
            System.gc();
        }
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        // The game object gets the level id levelOrder[selectedLevel], the same id passed with
        // every later call on it.
        gameScreen = new Prize(this);

        gameScreen.start(levelOrder[selectedLevel]);

        gameActive = true;
    }

    private int updateGame() {
        // The game decides when to leave; its returned screen ID, or -1, goes through updateScreen
        // like any other.
        return gameScreen.update(levelOrder[selectedLevel]);
    }

    private void drawGame(javax.microedition.lcdui.Graphics g) {
        gameScreen.paint(levelOrder[selectedLevel], g);
    }

    private void leaveGame() {
        // Leaving GAME while the game is still active keeps the object for startGame to resume.
        // Only a game that is no longer active is released here.
        if (gameActive) {
            return;
        }
        gameScreen.release(levelOrder[selectedLevel]);
        gameScreen = null;
    }

    private void gameKey(int key) {
        // Key events are forwarded with the same level id the game was started with.
        gameScreen.keyDown(levelOrder[selectedLevel], key);
    }

    private void gameKeyUp(int key) {
        gameScreen.keyUp(levelOrder[selectedLevel], key);
    }

    //-----------------------------------------------------------------
    public void initQuitConfirm() {
    }

    public int updateQuitConfirm() {
        return -1;
    }

    public void exitQuitConfirm() {
    }

    public void drawQuitConfirm(javax.microedition.lcdui.Graphics g) {
        // Clears the background and centres the quit prompt at x 88 (anchor 17 is
        // Graphics.TOP|HCENTER). The two soft-key labels go at edge positions 1 and 2.
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        fontRenderer.drawText(g, Resources.quitGamePrompt, 88, 83, 17, fontImage, 7, 17);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[1], 2);
    }

    public void quitConfirmKey(int key) {
        // SELECT backs out to the game menu. FIRE ends an active game: it releases the game,
        // clears gameActive and rewrites record 2 in the field order loadAll reads. Every FIRE
        // then rebuilds the main menu and resets its cursors before going to MAIN_MENU.
        switch (key) {
            case SELECT:
                nextScreen = GAME_MENU;
                break;
            case FIRE:
                if (gameActive) {
                    if (gameScreen != null) {
                        gameScreen.release(levelOrder[selectedLevel]);
                        gameScreen = null;
                    }
                    gameActive = false;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    try {
                        dos.writeBoolean(nameSaved);
                        dos.writeUTF(playerName);
                        dos.writeInt(bestScore);
                        dos.writeInt(selectedLevel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    byte data[] = baos.toByteArray();
                    recordStore.write(2, data);
                }
                // A fresh MainMenu discards the old reel state; slotCursor 0 and
                // MainMenu.reelIndex 0 restart both menus from the top.
                mainMenu = null;
                mainMenu = new MainMenu(this);
                slotCursor = 0;
                MainMenu.reelIndex = 0;
                nextScreen = MAIN_MENU;
                break;

            default:
                break;
        }
    }

    public void quitConfirmKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initExitConfirm() {
        // animFrame 20 marks the prompt as waiting. exitConfirmKey's FIRE moves it to 19, which
        // updateExitConfirm treats as confirmed.
        animFrame = 20;
        titleText.setText(Resources.exitPrompt);
        titleText.setSize(KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
    }

    private int updateExitConfirm() {
        // Music is stopped while the prompt shows; because soundState becomes 0, the stop runs
        // once.
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }

        // Confirmed exit: release the game object if no game is active, end run's loop, then call
        // destroyApp on the MIDlet. This happens inside updateScreen, so the frame still requests
        // its repaint and pads its time.
        if (animFrame != 20) {
            releaseGame();
            stop();
            midlet.destroyApp(true);
        }
        return -1;
    }

    private void drawExitConfirm(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        titleText.draw(g, 0, 0, 0xffffff, 0, fontImage);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[1], 2);
    }

    private void leaveExitConfirm() {
    }

    private void exitConfirmKey(int key) {
        switch (key) {
            case SELECT:
                nextScreen = MAIN_MENU;
                break;
            case FIRE:
                // Decrementing only from 20 makes repeated FIRE presses harmless. The exit itself
                // happens in this same frame's updateExitConfirm, which runs after processKeys.
                if (animFrame == 20) {
                    animFrame--;
                }
                break;
        }
    }

    private void exitConfirmKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initVersion() {
        // The credits text joins the fixed header, the MIDlet-Version application property and
        // Resources.creditsText, wrapped to 156 pixels. viewHeight 100 is the extra scroll
        // distance beyond the text's height.
        String s1 = "KUNGFU/NMASTERCLASS/NVERSION:";
        String s2 = midlet.getAppProperty("MIDlet-Version");
        titleText.setText(s1 + s2 + Resources.creditsText);
        titleText.setSize(156, titleText.getHeight());
        animFrame = 0;
        viewHeight = 100;
    }

    private int updateVersion() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }

        // animFrame climbs one per frame up to the text height plus 100, then wraps to 0. With
        // text 200 pixels high, one pass covers values 0 to 300, or 301 frames.
        if (animFrame < titleText.getHeight() + viewHeight) {
            animFrame++;
        } else {
            animFrame = 0;
        }
        return -1;
    }

    private void drawVersion(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        // The text starts at y 140 and rises one pixel per frame as animFrame grows.
        titleText.drawClipped(g, 10, 140 - animFrame, fontImage, 10, 130);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    private void versionKey(int key) {
        switch (key) {
            case FIRE:
                nextScreen = MAIN_MENU;
                break;
        }
    }

    private void versionKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initTitleCard() {
        animFrame = 0;
        sfxFlag = 0;
        titleText.setText(Resources.titleScreenText);
        titleText.setSize(KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
    }

    public void collectGarbage() {
        // Drops the title/logo image reference and requests a collection. The title card then
        // draws only its background until the image is loaded again.
        logoImage = null;
        System.gc();
    }

    private int updateTitleCard() {
        if (soundOn) {
            // Starts the title music once. While sound is on and soundState is not 1, it loads
            // sound 0, applies the stored volume, plays with argument -1 and records soundState 1,
            // so later frames skip this block.
            if (soundState != 1) {
                soundPlayer.load(0);
                soundPlayer.setVolume(soundVolume);
                soundPlayer.play(-1);
                soundState = 1;
            }
        }

        // Blink cycle of 11 frames (animFrame 0 to 10); drawTitleCard shows the text on frames 0
        // to 4.
        if (animFrame < 10) {
            animFrame++;
        } else {
            animFrame = 0;
        }

        if (sfxFlag == 1) {
            return MAIN_MENU;
        }
        return -1;
    }

    private void drawTitleCard(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        // While the title image is absent, for example after collectGarbage, only the cleared
        // background is drawn.
        if (logoImage == null) {
            return;
        }

        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.drawImage(logoImage, 0, 0, 0);

        if (animFrame < 5) {
            titleText.draw(g, 0, 0, 0x000000, 0, fontImage);
        }
    }

    private void titleCardKey(int key) {
        // Any mapped key other than -1 ends the title card; this frame's updateTitleCard then
        // returns MAIN_MENU.
        if (key != -1) {
            sfxFlag = 1;
        }
    }

    private void titleCardKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    public void startScroll(Reel list, int viewHeight) {
        // Sets up scrolling in a window viewHeight pixels high. Let O be the list height minus
        // viewHeight. For O over 10, step = O/10, n = viewHeight/step and thumb = viewHeight %
        // step + (n-1)*step. Example: list 370 in a window of 170 gives O 200, step 20, n 8 and
        // thumb 10 + 140 = 150. The thumb offset animFrame/10 tops out at 20, so the thumb ends
        // exactly at 170.
        animFrame = 0;
        thumbHeight = 0;
        this.viewHeight = viewHeight;
        scrollUp = false;
        scrollDown = false;
        if (list.getHeight() - this.viewHeight > 10) {
            int n = this.viewHeight / ((list.getHeight() - this.viewHeight) / 10);
            thumbHeight = (this.viewHeight % ((list.getHeight() - this.viewHeight) / 10)) + ((n - 1) * ((list.getHeight() - this.viewHeight) / 10));
        } else {
            // For O of 10 or less, the thumb shrinks by O: a list of 175 in 170 gives a thumb of
            // 165. A list no taller than the window gives a thumb of at least viewHeight, which
            // drawScrollList treats as nothing to scroll.
            thumbHeight = this.viewHeight - (list.getHeight() - this.viewHeight);
        }
    }

    public void updateScroll(Reel list) {
        // scrollUp raises the text (larger offset) up to the overflow and scrollDown lowers it to
        // 0, 17 px per frame while the key is held. In instructionsKey the DOWN key sets scrollUp and UP
        // sets scrollDown.
        if (scrollUp) {
            animFrame += 17;
            if (animFrame > list.getHeight() - viewHeight) {
                animFrame = list.getHeight() - viewHeight;
            }
        }
        if (scrollDown) {
            animFrame -= 17;
            if (animFrame < 0) {
                animFrame = 0;
            }
        }
    }

    public void drawScrollList(javax.microedition.lcdui.Graphics g, Reel list, int textX, int textY, int markerX, int markerY, int markerWidth, int widthinFontImage, int heightinFontImage) {
        // Scrolling is drawn only when the thumb fits with room to move (0 < thumbHeight <
        // viewHeight - 1). The text is then clipped to the window and shifted up by animFrame,
        // with the outlined bar and thumb at the marker position.
        if (thumbHeight > 0 && thumbHeight < viewHeight - 1) {
            g.setClip(0, textY, KeyMap.SCREEN_WIDTH, viewHeight);
            list.drawClipped(g, textX, textY - animFrame, fontImage, widthinFontImage, heightinFontImage);
            g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
            g.setColor(0xffffff);
            g.drawRect(markerX, markerY, markerWidth, viewHeight);
            if (list.getHeight() - viewHeight > 10) {
                g.fillRect(markerX, markerY + (animFrame / 10), markerWidth, thumbHeight);
            } else {
                g.fillRect(markerX, markerY + (animFrame % 10), markerWidth, thumbHeight);
            }
        } else {
            g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
            // Non-scrolling text is centred vertically. Subtraction binds tighter than >>, so the
            // offset is ((heightinFontImage - textY + 5) - list height) halved. With
            // drawInstructions' values 178 and 13 and a list 100 high, that is (170 - 100) >> 1 =
            // 35, placing the text at y 48.
            list.drawClipped(g, textX, textY + ((heightinFontImage - textY + 5) - list.getHeight() >> 1), fontImage, widthinFontImage, heightinFontImage);
        }
    }

    //-----------------------------------------------------------------
    public void prepareSoundPreview() {
        // Works on copies: soundPreview and sfxPreviewVolume start from the live settings and
        // change nothing until FIRE. sfxPreview 1 makes LEFT and RIGHT act on the on/off choice.
        sfxPreview = 1;
        soundPreview = soundOn;
        sfxPreviewVolume = soundVolume;
    }

    public int updateSoundOptions() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        return -1;
    }

    public void drawSoundOptions(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        // The label sits on the left, with arrows at x 83 and x 158. The current choice is centred
        // at x 123 between them: soundTexts[3] when on, soundTexts[4] when off.
        fontRenderer.drawText(g, Resources.soundTexts[2], 20, 93, 0, fontImage, 7, 17);
        DrawUtil.drawArrow(g, 83, 98, 0, 0xffff00);
        DrawUtil.drawArrow(g, 158, 98, 1, 0xffff00);
        if (soundPreview) {
            fontRenderer.drawText(g, Resources.soundTexts[3], 123, 93, 17, fontImage, 7, 17);
        } else {
            fontRenderer.drawText(g, Resources.soundTexts[4], 123, 93, 17, fontImage, 7, 17);
        }
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    public void soundOptionsKey(int key) {
        switch (key) {
            case LEFT:
            case LEFTTECH:
                // With sfxPreview 1, LEFT and RIGHT both flip the on/off choice. With any other
                // value they step sfxPreviewVolume by 2 within 0 to 10; from 4, LEFT gives 2 and
                // RIGHT gives 6.
                if (sfxPreview == 1) {
                    if (soundPreview) {
                        soundPreview = false;
                    } else {
                        soundPreview = true;
                    }
                } else {
                    if (sfxPreviewVolume > 0) {
                        sfxPreviewVolume -= 2;
                    }
                }
                break;

            case RIGHT:
            case RIGHTTECH:
                if (sfxPreview == 1) {
                    if (soundPreview) {
                        soundPreview = false;
                    } else {
                        soundPreview = true;
                    }
                } else {
                    if (sfxPreviewVolume < 10) {
                        sfxPreviewVolume += 2;
                    }
                }
                break;

            case FIRE:
                // Commits the preview: the volume goes to record 1 as its single byte, and soundOn
                // takes the preview choice.
                soundVolume = sfxPreviewVolume;
                soundOn = soundPreview;
                byte buffer[] = new byte[1];
                buffer[0] = soundVolume;
                recordStore.write(1, buffer);
                // Without a running game this returns to MAIN_MENU; during a game it returns to
                // the slot menu (-13).
                if (!gameActive) {
                    nextScreen = MAIN_MENU;
                } else {
                    nextScreen = GAME_MENU;
                }
                break;
        }
    }

    public void soundOptionsKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initGameMenu() {
        // On firstRun the three reels are placed at options 3, 0 and 1 around cursor 0. The middle
        // reel then shows the option the cursor selects, with its neighbours above and below.
        if (firstRun) {
            //set initial positions of reels
            mainMenu.reelPos[0] = 3;
            mainMenu.reelPos[1] = 0;
            mainMenu.reelPos[2] = 1;

            slotCursor = 0;
            firstRun = false;
        }

        // exitScreen serves as the row height, 15 pixels; each reel is a full-width text block of
        // that height.
        exitScreen = 15;
        optionTextA = new Reel(7, 17);
        optionTextB = new Reel(7, 17);
        optionTextC = new Reel(7, 17);

        optionTextA.setText(Resources.menuOptions[mainMenu.reelPos[0]]);
        optionTextA.setSize(KeyMap.SCREEN_WIDTH, exitScreen);
        optionTextB.setText(Resources.menuOptions[mainMenu.reelPos[1]]);
        optionTextB.setSize(KeyMap.SCREEN_WIDTH, exitScreen);
        optionTextC.setText(Resources.menuOptions[mainMenu.reelPos[2]]);
        optionTextC.setSize(KeyMap.SCREEN_WIDTH, exitScreen);
    }

    public void releaseGameMenu() {
        // Exit hook for GAME_MENU; initGameMenu rebuilds the reels on the next entry.
        optionTextA.release();
        optionTextB.release();
        optionTextC.release();
        optionTextA = null;
        optionTextB = null;
        optionTextC = null;
        exitScreen = 0;
    }

    private int updateGameMenu() {
        if (soundOn) {
            soundPlayer.stop();
            soundState = 0;
        }
        return -1;
    }

    public void drawGameMenu(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        //draw cyan rect to frame center reel
        g.setColor(0x00FFFF);
        // The highlight band starts 2 pixels above the centred middle row and is one row plus 3
        // pixels tall. The upper and lower reels sit one row plus 8 pixels away, 23 pixels with
        // 15-pixel rows.
        g.fillRect(0, ((KeyMap.SCREEN_HEIGHT - exitScreen) >> 1) - 2, KeyMap.SCREEN_WIDTH, exitScreen + 3);

        //draw each reel
        optionTextA.draw(g, 0, ((KeyMap.SCREEN_HEIGHT - exitScreen) >> 1) - (exitScreen + 8), 0xffffff, 0, fontImage);
        optionTextB.draw(g, 0, ((KeyMap.SCREEN_HEIGHT - exitScreen) >> 1), 0xffffff, 0, fontImage);
        optionTextC.draw(g, 0, ((KeyMap.SCREEN_HEIGHT - exitScreen) >> 1) + (exitScreen + 8), 0xffffff, 0, fontImage);

        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[1], 2);
    }

    private void gameMenuKey(int key) {
        switch (key) {
            //action!!!
            case FIRE:
                // Acts on slotCursor: 0 returns to the game, 1 shows the current level's scores in
                // menuMode 1, 2 opens sound options, and 3 asks to quit.
                switch (slotCursor) {
                    case 0:
                        nextScreen = GAME;
                        break;
                    case 1:
                        menuMode = 1;
                        nextScreen = HIGH_SCORES;
                        break;
                    case 2:
                        nextScreen = SOUND_OPTIONS;
                        break;
                    case 3:
                        nextScreen = QUIT_CONFIRM;
                        break;
                }
                break;

            //move cursor and reels down
            case UP:
            case UPTECH:
                // UP moves the cursor back over the four options (0 wraps to 3) and turns every
                // reel the same way. From cursor 0 with reels 3, 0, 1 it gives cursor 3 with reels
                // 2, 3, 0.
                if (slotCursor > 0) {
                    slotCursor--;
                } else {
                    slotCursor = 3;
                }

                for (int i = 0; i < 3; i++) {
                    if (mainMenu.reelPos[i] > 0) {
                        mainMenu.reelPos[i]--;
                    } else {
                        mainMenu.reelPos[i] = 3;
                    }
                }

                optionTextA.setText(Resources.menuOptions[mainMenu.reelPos[0]]);
                optionTextB.setText(Resources.menuOptions[mainMenu.reelPos[1]]);
                optionTextC.setText(Resources.menuOptions[mainMenu.reelPos[2]]);
                break;

            //move cursor and reels up
            case DOWN:
            case DOWNTECH:
                // DOWN mirrors UP: cursor and reels advance together, 3 wrapping to 0.
                if (slotCursor < 3) {
                    slotCursor++;
                } else {
                    slotCursor = 0;
                }

                for (int i = 0; i < 3; i++) {
                    if (mainMenu.reelPos[i] < 3) {
                        mainMenu.reelPos[i]++;
                    } else {
                        mainMenu.reelPos[i] = 0;
                    }
                }
                optionTextA.setText(Resources.menuOptions[mainMenu.reelPos[0]]);
                optionTextB.setText(Resources.menuOptions[mainMenu.reelPos[1]]);
                optionTextC.setText(Resources.menuOptions[mainMenu.reelPos[2]]);
                break;

            // SELECT resumes the game directly.
            case SELECT:
                nextScreen = GAME;
                break;

            default:
                break;
        }
    }

    private void gameMenuKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initSoundPrompt() {
        // soundChoice true highlights the upper row (yes, y 104) and false the lower row (no, y
        // 124); yes is preselected.
        soundChoice = true;
        // Once set, later loadAll calls skip the first-run setup, and updateLoading goes straight
        // to MAIN_MENU.
        if (!titleLoaded) {
            titleLoaded = true;
        }
    }

    private int updateSoundPrompt() {
        return -1;
    }

    public void drawSoundPrompt(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x00FFFF);
        if (!soundChoice) {
            g.fillRect(0, 124, KeyMap.SCREEN_WIDTH, 15);
        } else {
            g.fillRect(0, 104, KeyMap.SCREEN_WIDTH, 15);
        }

        fontRenderer.drawText(g, Resources.yesText, 88, 103, 17, fontImage, 7, 17);
        fontRenderer.drawText(g, Resources.noText, 88, 123, 17, fontImage, 7, 17);
        fontRenderer.drawText(g, Resources.soundTexts[0], 88, 83, 17, fontImage, 7, 17);

        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    private void soundPromptKey(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                if (!soundChoice) {
                    soundChoice = true;
                }
                break;
            case DOWN:
            case DOWNTECH:
                if (soundChoice) {
                    soundChoice = false;
                }
                break;
            case FIRE:
                // With a stored volume, FIRE only sets sound on or off. With volume 0, choosing
                // yes also restores volume 4; choosing no leaves soundOn unchanged. Nothing is
                // written to storage here.
                if (soundVolume > 0) {
                    soundOn = soundChoice;
                } else {
                    if (soundChoice) {
                        soundVolume = 4;
                        soundOn = soundChoice;
                    }
                }
                nextScreen = TITLE_CARD;
                break;
        }
    }

    private void soundPromptKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initLevelSelect() {
        // 153 starts the level name above its resting line. updateLevelSelect lowers it 30 pixels
        // per frame: 153, 123, 93, 63, 33, 3, then 0.
        slideOffset = 153;
        titleText.setText(Resources.names[levelOrder[selectedLevel]]);
        titleText.setSize(156, 40);
    }

    private int updateLevelSelect() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        if (slideOffset > 0) {
            slideOffset -= 30;
            if (slideOffset <= 0) {
                slideOffset = 0;
            }
        }
        return -1;
    }

    public void drawLevelSelect(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        titleText.draw(g, 10, 83 - slideOffset, 0, 0, fontImage);
        DrawUtil.drawArrow(g, 0, 99, 0, 0xffffff);
        DrawUtil.drawArrow(g, 169, 99, 1, 0xffffff);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[1], 2);
    }

    private void levelSelectKey(int key) {
        switch (key) {
            case LEFT:
            case LEFTTECH:
                // selectedLevel is a position in levelOrder, wrapping over 0 to 5. The name shown
                // is Resources.names at levelOrder[selectedLevel], so position 1 shows level 2.
                // Each move restarts the slide-in.
                if (selectedLevel > 0) {
                    selectedLevel--;
                } else {
                    selectedLevel = 5;
                }
                slideOffset = 153;
                titleText.setText(Resources.names[levelOrder[selectedLevel]]);
                break;
            case RIGHT:
            case RIGHTTECH:
                if (selectedLevel < 5) {
                    selectedLevel++;
                } else {
                    selectedLevel = 0;
                }
                slideOffset = 153;
                titleText.setText(Resources.names[levelOrder[selectedLevel]]);
                break;
            case FIRE:
                nextScreen = INSTRUCTIONS;
                break;
            case SELECT:
                // SELECT stores the profile, including the chosen position, before going to
                // MAIN_MENU.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeBoolean(nameSaved);
                    dos.writeUTF(playerName);
                    dos.writeInt(bestScore);
                    dos.writeInt(selectedLevel);
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte data[] = baos.toByteArray();
                recordStore.write(2, data);
                nextScreen = MAIN_MENU;
                break;
        }
    }

    private void levelSelectKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initPause() {
        // The pause text is wrapped to 136 pixels and drawn from x 20.
        titleText.setText(Resources.pauseText);
        titleText.setSize(136, KeyMap.SCREEN_HEIGHT);
    }

    private int updatePause() {
        return -1;
    }

    public void drawPause(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        titleText.draw(g, 20, 0, 0xffffff, 0, fontImage);
    }

    private void pauseKey(int key) {
        switch (key) {
            case FIRE:
                nextScreen = lastScreen;
                break;
        }
    }

    private void pauseKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initNameEntry() {
        // Starts a new three-character name with the cursor on the first slot and every slot at
        // character index 0. playerName is emptied so FIRE can append to it.
        nameState = 0;
        nameCursor = 0;
        playerName = new String();
        for (int i = 0; i < 3; i++) {
            rankDigits[i] = 0;
        }
        titleText.setText(Resources.enterNamePrompt);
        titleText.setSize(156, 30);
    }

    private int updateNameEntry() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        // nameState toggles between 0 and 2 whenever frameCounter is even, so the arrows move 2
        // pixels out and back every two frames.
        if (frameCounter % 2 == 0) {
            if (nameState == 0) {
                nameState = 2;
            } else {
                nameState = 0;
            }
        }
        return -1;
    }

    public void drawNameEntry(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        titleText.draw(g, 10, 73, 0xffffff, 0, fontImage);
        if (nameCursor <= 2) {
            g.setColor(0xb4b4b4);
        }

        for (int i = 0; i < 3; i++) {
            // Slot i is drawn at x 73 + 12*i. The arrows at x 74 + 12*nameCursor sit over the
            // chosen slot, at y 110 - nameState - 4 above and y 130 + nameState below.
            fontRenderer.drawText(g, GameData.nameChars[rankDigits[i]], 73 + (12 * i), 113, 20, fontImage, 7, 17);
        }

        DrawUtil.drawVerticalArrow(g, 74 + 12 * nameCursor, 110 - nameState - 4, 0, 0xffffff);
        DrawUtil.drawVerticalArrow(g, 74 + 12 * nameCursor, 130 + nameState, 1, 0xffffff);
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    private void nameEntryKey(int key) {
        switch (key) {
            case LEFT:
            case LEFTTECH:
                if (nameCursor > 0) {
                    nameCursor--;
                } else {
                    nameCursor = 2;
                }
                break;

            case RIGHT:
            case RIGHTTECH:
                if (nameCursor < 2) {
                    nameCursor++;
                } else {
                    nameCursor = 0;
                }
                break;

            case UP:
            case UPTECH:
                if (nameCursor <= 2) {
                    // UP and DOWN cycle the slot's index through GameData.nameChars, wrapping at
                    // both ends. LEFT and RIGHT keep nameCursor within 0 to 2.
                    if (rankDigits[nameCursor] > 0) {
                        rankDigits[nameCursor]--;
                    } else {
                        rankDigits[nameCursor] = GameData.nameChars.length - 1;
                    }
                }
                break;

            case DOWN:
            case DOWNTECH:
                if (nameCursor <= 2) {
                    if (rankDigits[nameCursor] < GameData.nameChars.length - 1) {
                        rankDigits[nameCursor]++;
                    } else {
                        rankDigits[nameCursor] = 0;
                    }
                }
                break;

            case FIRE:
                // Joins the three characters into playerName, marks a name as saved, resets the
                // level position and the main menu reels, then goes to level selection. The name
                // reaches record 2 later, through SELECT on that screen or a new high score.
                for (int i = 0; i < 3; i++) {
                    playerName += GameData.nameChars[rankDigits[i]];
                }
                selectedLevel = 0;
                nameSaved = true;

                mainMenu.reelPos[0] = 7;
                mainMenu.reelPos[1] = 0;
                mainMenu.reelPos[2] = 1;
                MainMenu.reelIndex = 0;

                nextScreen = LEVEL_SELECT;

                break;
        }
    }

    private void nameEntryKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initHighScores() {
        // Browse mode (menuMode 0) starts at the first level in levelOrder and lets LEFT and RIGHT
        // pick another. Modes 1 and 2 show the level being played.
        levelCursor = 0;
        if (menuMode == 0) {
            titleText.setText(Resources.names[levelOrder[levelCursor]]);
        } else {
            titleText.setText(Resources.names[levelOrder[selectedLevel]]);
        }
        titleText.setSize(KeyMap.SCREEN_WIDTH, 40);
    }

    private int updateHighScores() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        return -1;
    }

    public void drawHighScores(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        int y = 40;
        titleText.draw(g, 0, y, 0, 0, fontImage);
        // Mode 2 puts a band behind highlightRow, the newly reached rank. Row i is drawn at y 75 +
        // 16*i: rank at x 10, name at x 25, and score right-aligned to x 166 (anchor 24 is
        // Graphics.TOP|RIGHT).
        if (menuMode == 2) {
            for (int i = 0; i < scores[levelOrder[selectedLevel]].length; i++) {
                if (highlightRow == i) {
                    g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
                    g.setColor(0x00FFFF);
                    g.fillRect(0, y + 35 + (16 * i), KeyMap.SCREEN_WIDTH, 15);
                }
                fontRenderer.drawText(g, (i + 1) + "", 10, y + 35 + (16 * i), 0, fontImage, 7, 17);
                fontRenderer.drawText(g, names[levelOrder[selectedLevel]][i], 25, y + 35 + (16 * i), 0, fontImage, 7, 17);
                fontRenderer.drawText(g, scores[levelOrder[selectedLevel]][i] + "", 166, y + 35 + (16 * i), 24, fontImage, 7, 17);
            }
        } else if (menuMode == 0 || menuMode == 1) {
            int n = 0;
            if (menuMode == 0) {
                n = levelOrder[levelCursor];
            } else {
                n = levelOrder[selectedLevel];
            }
            for (int i = 0; i < scores[n].length; i++) {
                fontRenderer.drawText(g, (i + 1) + "", 10, y + 35 + (16 * i), 0, fontImage, 7, 17);
                fontRenderer.drawText(g, names[n][i], 25, y + 35 + (16 * i), 0, fontImage, 7, 17);
                fontRenderer.drawText(g, scores[n][i] + "", 166, y + 35 + (16 * i), 24, fontImage, 7, 17);
            }
            if (menuMode == 0) {
                DrawUtil.drawArrow(g, 0, 103, 0, 0xffffff);
                DrawUtil.drawArrow(g, 169, 103, 1, 0xffffff);
            }
        }
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    private void highScoresKey(int key) {
        switch (key) {
            case LEFT:
            case LEFTTECH:
                if (menuMode == 0) {
                    // Browsing wraps over every levelOrder entry and retitles the page; modes 1
                    // and 2 ignore LEFT and RIGHT.
                    if (levelCursor > 0) {
                        levelCursor--;
                    } else {
                        levelCursor = levelOrder.length - 1;
                    }
                    titleText.setText(Resources.names[levelOrder[levelCursor]]);
                }
                break;

            case RIGHT:
            case RIGHTTECH:
                if (menuMode == 0) {
                    if (levelCursor < (levelOrder.length - 1)) {
                        levelCursor++;
                    } else {
                        levelCursor = 0;
                    }
                    titleText.setText(Resources.names[levelOrder[levelCursor]]);
                }
                break;

            case FIRE:
                // Browse mode goes to MAIN_MENU, new-score mode back to the rank menu, and
                // selected-level mode back to the slot menu.
                if (menuMode == 0) {
                    nextScreen = MAIN_MENU;
                } else if (menuMode == 2) {
                    nextScreen = LEVEL_END;
                } else if (menuMode == 1) {
                    nextScreen = GAME_MENU;
                }
                break;
        }
    }

    private void highScoresKeyUp(int key) {
    }

    public void saveRecords(int index) {
        // Serialises one table into record 3 + index as an int score followed by a UTF name per
        // rank, rank 0 first; loadRecords reads the same order. index is the level id used to
        // index scores and names.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < scores[index].length; i++) {
                dos.writeInt(scores[index][i]);
                dos.writeUTF(names[index][i]);
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte data[] = baos.toByteArray();
        recordStore.write((3 + index), data);
    }

    public void loadRecords(int index) {
        // A missing record leaves the table unchanged. A truncated record keeps the pairs read
        // before the failure and the old values after it.
        byte data[] = recordStore.read((3 + index));
        if (data != null) {
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int i = 0; i < scores[index].length; i++) {
                    scores[index][i] = di.readInt();
                    names[index][i] = di.readUTF();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String loadText(String fileName, int type) {
        String value = null;
        // Returns the file's text, or an empty string after an IOException.
        InputStream in = getClass().getResourceAsStream("text/" + fileName + ".txt");
        try {
            System.out.println("data:" + in.available());
            // The buffer size comes from GameData.textSizes for the current language; reads go on
            // until it is full or the file ends. Any unfilled tail stays zero and is dropped along
            // with the other zero bytes.
            byte buffer[] = new byte[GameData.textSizes[languageIndex]];

            int filled = 0, count;
            while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) > 0) {
                filled += count;
            }
            int index = 0;
            // Compacts in place: each non-zero byte moves down to the next free slot. A 10-byte
            // buffer holding a 7-byte file ends with index 7, and its three unfilled zero bytes
            // are dropped.
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != 0) {
                    buffer[index] = buffer[i];
                    index++;
                }
            }
            // keep only the non-zero bytes gathered at the front
            byte text[] = new byte[index];
            for (int i = 0; i < text.length; i++) {
                text[i] = buffer[i];
            }
            value = null;
            // Decoded with the platform's default character encoding.
            value = new String(text);
            in.close();
            in = null;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return "";
        }
        if (value == null) {
            return "";
        }
        return value;
    }

    public void parseResources(String s) {
        // Splits the text into rows ended by ';' and fields ended by '$' or ';', filling a 29 by
        // 20 table; cells never reached stay null. A control character (anything trim removes
        // other than a space) moves the field start past itself, so text before a line break
        // inside a field is dropped. A$B; then a newline and C; gives row 0 {A, B} and row 1 {C}.
        // More rows or fields than the table holds throw ArrayIndexOutOfBoundsException.
        int start = 0;
        int row = 0;
        int column = 0;
        String table[][] = new String[29][20];
        int len = s.length();
        for (int j = 0; j < len; j++) {
            String ch = s.substring(j, j + 1);
            if (ch.trim().equals("") && ch.indexOf(" ") == -1) {
                start = j + 1;
            } else if (ch.equals("$")) {
                table[row][column] = s.substring(start, j);
                start = j + 1;
                column++;
            } else if (ch.equals(";")) {
                table[row][column] = s.substring(start, j);
                start = j + 1;
                column = 0;
                row++;
            }
        }
        // Each row number feeds a fixed Resources field, so the language files must keep this row
        // order. Whole rows become arrays; single strings take the row's first field.
        Resources.section0 = table[0];
        Resources.menuOptions = table[1];
        Resources.text2 = table[2][0];
        Resources.quitGamePrompt = table[3][0];
        Resources.yesText = table[4][0];
        Resources.noText = table[5][0];
        Resources.text6 = table[6][0];
        Resources.exitPrompt = table[7][0];
        Resources.titleScreenText = table[8][0];
        Resources.pauseText = table[9][0];
        Resources.resetScoresPrompt = table[10][0];
        Resources.text11 = table[11][0];
        Resources.softKeys = table[12];
        Resources.levelHelp = table[13];
        Resources.text14 = table[14][0];
        Resources.creditsText = table[15][0];
        Resources.soundTexts = table[16];
        Resources.enterNamePrompt = table[17][0];
        Resources.section18 = table[18];
        Resources.section19 = table[19];
        Resources.gameOverOptions = table[20];
        Resources.section21 = table[21];
        Resources.text22 = table[22][0];
        Resources.text23 = table[23][0];
        Resources.names = table[24];
        Resources.section25 = table[25];
        Resources.section26 = table[26];
        Resources.section27 = table[27];

        table = null;
    }

    //-----------------------------------------------------------------
    private void saveScore() {
        // Acts only for a game that has just ended; entering LEVEL_END without an active game
        // changes nothing.
        if (gameActive) {
            if (soundOn) {
                soundPlayer.stop();
                soundState = 2;
            }
            if (gameScreen != null) {
                gameScreen.release(levelOrder[selectedLevel]);
                gameScreen = null;
            }
            gameActive = false;
            // newScore comes from gameScore. The first rank it strictly beats takes it, lower
            // entries shift down and the last falls off. With 500, 300, 200, 100, 0 and a new 250,
            // rank 2 is first beaten, giving 500, 300, 250, 200, 100 and newRankIndex 2. A tie
            // goes below the existing score.
            newScore = gameScore;
            newRankIndex = -1;
            for (int i = 0; i < scores[levelOrder[selectedLevel]].length; i++) {
                if (newScore > scores[levelOrder[selectedLevel]][i]) {
                    for (int j = scores[levelOrder[selectedLevel]].length - 1; j > i; j--) {
                        scores[levelOrder[selectedLevel]][j] = scores[levelOrder[selectedLevel]][j - 1];
                        names[levelOrder[selectedLevel]][j] = names[levelOrder[selectedLevel]][j - 1];
                    }
                    scores[levelOrder[selectedLevel]][i] = newScore;
                    newRankIndex = i;
                    break;
                }
            }
            animFrame = 0;
            rowCursor = 0;
            // No rank reached: firstVisibleRow 1 hides the first game-over option. New rank: the
            // player's name fills that row, the table is saved, record 2 is rewritten, and
            // highlightRow marks the rank for mode 2.
            if (newRankIndex == -1) {
                firstVisibleRow = 1;
            } else {
                firstVisibleRow = 0;
                highlightRow = newRankIndex;
                names[levelOrder[selectedLevel]][newRankIndex] = playerName;
                saveRecords(levelOrder[selectedLevel]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {

                    dos.writeBoolean(nameSaved);
                    dos.writeUTF(playerName);
                    dos.writeInt(bestScore);
                    dos.writeInt(selectedLevel);
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte data[] = baos.toByteArray();
                recordStore.write(2, data);
            }

            return;
        }
    }

    private int updateLevelEnd() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        return -1;
    }

    //-----------------------------------------------------------------
    public void noopLoad() {
    }

    private void drawLevelEnd(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x00ffff);
        // The band at y 84 + 20*rowCursor lines up with the option drawn at that visible row.
        // Options firstVisibleRow to 2 are centred from y 83, 20 pixels apart.
        g.fillRect(0, 84 + (20 * rowCursor), KeyMap.SCREEN_WIDTH, 15);
        for (int i = firstVisibleRow; i < 3; i++) {
            fontRenderer.drawText(g, Resources.gameOverOptions[i] + "", 88, 83 + (20 * (i - firstVisibleRow)), 17, fontImage, 7, 17);
        }
        DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[0], 1);
    }

    private void levelEndKey(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                if (rowCursor > 0) {
                    rowCursor--;
                }
                break;
            case DOWN:
            case DOWNTECH:
                // rowCursor stays within the visible options: 0 to 2, or 0 to 1 when the first
                // option is hidden.
                if (rowCursor < (2 - firstVisibleRow)) {
                    rowCursor++;
                }
                break;
            case FIRE:
                // Row numbers shift with firstVisibleRow, so targets are chosen per layout. Option
                // 1 replays through GAME, which builds a new game because gameActive is now false.
                // Option 2 stops the music and goes to level selection. Option 0, shown only after
                // a new rank, opens the scores in mode 2.
                switch (rowCursor) {
                    case 0:
                        if (firstVisibleRow == 1) {
                            nextScreen = GAME;
                        } else if (firstVisibleRow == 0) {
                            menuMode = 2;
                            nextScreen = HIGH_SCORES;
                        }
                        break;
                    case 1:
                        if (firstVisibleRow == 1) {
                            if (soundOn) {
                                soundPlayer.stop();
                                soundState = 2;
                            }
                            nextScreen = LEVEL_SELECT;
                        } else {
                            nextScreen = GAME;
                        }
                        break;
                    case 2:
                        if (soundOn) {
                            soundPlayer.stop();
                            soundState = 2;
                        }

                        nextScreen = LEVEL_SELECT;
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    private void levelEndKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initLanguage() {
        // Loads the soft-key image and one label image per language code (the code plus LAN), then
        // starts the highlight on the first language. languageImages has six slots, and
        // languageKey keeps the index within 0 to 5.
        ajImage = resources.load("aj");
        for (int i = 0; i < GameData.languageCodes.length; i++) {
            languageImages[i] = resources.load(GameData.languageCodes[i] + "LAN");
        }
        languageIndex = 0;
    }

    private int updateLanguage() {
        return -1;
    }

    private void unloadLanguages() {
        for (int i = 0; i < GameData.languageCodes.length; i++) {
            languageImages[i] = null;
        }
    }

    private void drawLanguage(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x0);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        g.setColor(0xff0000);

        // Highlight band 20 pixels tall, starting 3 pixels above the chosen label. Labels are
        // centred at x 88 every 20 pixels from y 43.
        g.fillRect(0, 43 + (20 * languageIndex) - 3, KeyMap.SCREEN_WIDTH, 20);
        g.setColor(0xffffff);

        for (int i = 0; i < GameData.languageCodes.length; i++) {
            g.drawImage(languageImages[i], 88, 43 + (20 * i), 17);
        }

        DrawUtil.drawEdgeImage(g, ajImage, "0", 1);
    }

    private void languageKey(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                if (languageIndex > 0) {
                    languageIndex--;
                }
                break;
            case DOWN:
            case DOWNTECH:
                // Stops at the ends instead of wrapping.
                if (languageIndex < 5) {
                    languageIndex++;
                }
                break;
            case FIRE:
                nextScreen = LOADING;
                break;
        }
    }

    private void languageKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void initInstructions() {
        // The chosen level's help text, wrapped to 166 pixels, scrolls in a 170-pixel window.
        messageText.setText(Resources.levelHelp[levelOrder[selectedLevel]]);
        messageText.setSize(166, messageText.getHeight());
        startScroll(messageText, 170);
    }

    private int updateInstructions() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }
        updateScroll(messageText);
        return -1;
    }

    private void drawInstructions(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        // Text at x 5, y 13, and the scroll bar at x 172, y 13, 2 pixels wide. The values 8 and
        // 178 go to the Reel's clipped drawing and to the centring formula in drawScrollList.
        drawScrollList(g, messageText, 5, 13, 172, 13, 2, 8, 178);
        DrawUtil.drawEdgeImage(g, ajImage, "0", 1);

        if (!gameActive) {
            DrawUtil.drawEdgeImage(g, ajImage, "1", 2);
        }
    }

    private void instructionsKey(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                // A key press starts a scroll and the matching release in instructionsKeyUp ends
                // it, so holding the key scrolls 17 pixels per frame.
                scrollDown = true;
                break;
            case DOWN:
            case DOWNTECH:
                scrollUp = true;
                break;
            case FIRE:
                nextScreen = GAME;
                break;
            case SELECT:
                // The way back to the level list is offered only outside a game, matching the
                // second soft key that drawInstructions shows only then.
                if (!gameActive) {
                    nextScreen = LEVEL_SELECT;
                }
                break;
        }
    }

    private void instructionsKeyUp(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                scrollDown = false;
                break;
            case DOWN:
            case DOWNTECH:
                scrollUp = false;
                break;
        }
    }

    //-----------------------------------------------------------------
    private void initDeleteData() {
        // deleteConfirmed true highlights yes (upper row, y 114) and false highlights no (y 134); no
        // is preselected.
        deleteConfirmed = false;
        messageText.setText(Resources.resetScoresPrompt);
        messageText.setSize(166, 60);
    }

    private int updateDeleteData() {
        if (soundOn) {
            if (soundState != 0) {
                soundPlayer.stop();
                soundState = 0;
            }
        }

        return -1;
    }

    public void drawDeleteData(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x00FFFF);
        if (!deleteConfirmed) {
            g.fillRect(0, 134, KeyMap.SCREEN_WIDTH, 15);
        } else {
            g.fillRect(0, 114, KeyMap.SCREEN_WIDTH, 15);
        }
        messageText.draw(g, 5, 43, 0xffffff, 0, fontImage);
        fontRenderer.drawText(g, Resources.yesText, 88, 113, 17, fontImage, 7, 17);
        fontRenderer.drawText(g, Resources.noText, 88, 133, 17, fontImage, 7, 17);

        DrawUtil.drawEdgeImage(g, ajImage, "0", 1);
    }

    private void deleteDataKey(int key) {
        switch (key) {
            case UP:
            case UPTECH:
                if (!deleteConfirmed) {
                    deleteConfirmed = true;
                }
                break;
            case DOWN:
            case DOWNTECH:
                if (deleteConfirmed) {
                    deleteConfirmed = false;
                }
                break;
            case FIRE:
                if (deleteConfirmed) {
                    // Yes resets every level's table to COM and 0, saves all six records and
                    // continues to a new name entry. No returns to the main menu.
                    for (int h = 0; h < names.length; h++) {
                        for (int i = 0; i < names[h].length; i++) {
                            names[h][i] = "COM";
                            scores[h][i] = 0;
                        }
                    }
                    for (int i = 0; i < levelOrder.length; i++) {
                        saveRecords(i);
                    }
                    nextScreen = NAME_ENTRY;
                } else {
                    nextScreen = MAIN_MENU;
                }
                break;
        }
    }

    private void deleteDataKeyUp(int key) {
    }

    //-----------------------------------------------------------------
    private void loadWapImage() {
        try {
            // wapLinkOn, cleared by enterScreen for a WAP-LINK value of NO, picks which bundled
            // picture loads. If loading fails, wapImage keeps its previous value, and drawWap
            // skips a null one.
            if (wapLinkOn) {
                wapImage = javax.microedition.lcdui.Image.createImage("/WapLink1.png");
            } else {
                wapImage = javax.microedition.lcdui.Image.createImage("/NoWapLink1.png");
                System.out.println("no");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int updateWap() {
        return -1;
    }

    private void unloadWap() {
        wapImage = null;
    }

    private void drawWap(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(0x1e1347);
        g.fillRect(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        if (wapImage != null) {
            g.drawImage(wapImage, 0, 0, 0);
        }
        g.setColor(0xffffff);
        if (wapLinkOn) {
            fontRenderer.drawText(g, Resources.yesText, 0, 186, 0, fontImage, 7, 17);
            fontRenderer.drawText(g, Resources.noText, KeyMap.SCREEN_WIDTH, 186, 24, fontImage, 7, 17);
        } else {
            DrawUtil.drawEdgeImage(g, ajImage, Resources.softKeys[1], 2);
        }
    }

    private void wapKey(int key) {
        switch (key) {
            case SELECT:
                nextScreen = MAIN_MENU;
                break;
            case FIRE:
                // FIRE opens the fixed address through the MIDlet only when the link is on; SELECT
                // returns to the main menu.
                if (wapLinkOn) {
                    midlet.openUrl("http://games.example/0/accueil/Retour?SA=EXTJEUXMOBI");
                }
                break;
        }
    }

    private void wapKeyUp(int key) {
    }

    // Variables for slots screen
    public int slotCursor;

    // exitScreen: the height of rows. here equal to the height of text for each row
    public int exitScreen;

    public int unused3;

    public boolean soundChoice;

    /**
     * Set from startScreen by the first loadAll.
     */
    public int savedScreen;

    /**
     * 1 makes LEFT and RIGHT on sound options toggle on/off; other values make them change the
     * volume.
     */
    public byte sfxPreview;

    public boolean soundPreview;

    /**
     * Six levels by five ranks, indexed by level id and then rank, parallel to scores.
     */
    public String names[][] = {{"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"},
            {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"},
            {"COM", "COM", "COM", "COM", "COM"}, {"COM", "COM", "COM", "COM", "COM"}};

    public String playerName = "";

    /**
     * For each name slot, an index into GameData.nameChars.
     */
    public int[] rankDigits = {0, 0, 0};

    public int nameCursor;

    /**
     * Same shape as names. Rank 0 holds the highest score, since saveScore inserts in descending
     * order.
     */
    public int[][] scores = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0}};

    public int newScore;

    /**
     * Rank the last finished game reached, or -1 if none.
     */
    public int newRankIndex;

    public static BitmapFont fontRenderer;

    public static Image fontImage;

    /**
     * Arrow bob offset in pixels, 0 or 2.
     */
    public int nameState;

    public boolean nameSaved;

    public int bestScore;

    public int unused4;

    public int unused6;

    /**
     * Position in GameData.languageCodes; it also selects the entries of GameData.textSizes and
     * fontSettings.
     */
    public int languageIndex;

    public boolean scrollUp, scrollDown;

    // height of the scroll bar marker
    public int thumbHeight;

    /**
     * Height of the scroll window in pixels; initVersion also sets it to 100 as the credits' extra
     * scroll distance.
     */
    public int viewHeight;

    /**
     * When true, the next initGameMenu resets reels and cursor and then clears it.
     */
    public boolean firstRun;

    /**
     * A position in levelOrder from 0 to 5, not a level id.
     */
    public static int selectedLevel;

    /**
     * Browse position in levelOrder for high-scores mode 0.
     */
    public int levelCursor;

    /**
     * Vertical offset of the level name while it slides in; 0 at rest.
     */
    public int slideOffset;

    /**
     * Maps a menu position to a level id: 0 to 0, 1 to 2, 2 to 4, 3 to 5, 4 to 1 and 5 to 3. The
     * id indexes scores, names, Resources.names, Resources.levelHelp and the game object's calls.
     */
    public static int levelOrder[] = {0, 2, 4, 5, 1, 3};

    /**
     * 0 shows all three game-over options; 1 hides the first.
     */
    public int firstVisibleRow;

    /**
     * Selected visible row on the game-over screen, counted from firstVisibleRow.
     */
    public int rowCursor;

    /**
     * High-scores mode: 0 browses all levels, 1 shows the current level from the game menu, 2
     * shows the current level after a new rank with that row highlighted.
     */
    public int menuMode;

    /**
     * Rank row highlighted in mode 2.
     */
    public int highlightRow;

    /**
     * Score of the game just ended, read by saveScore when LEVEL_END is entered.
     */
    public static int gameScore;

    public Image unusedImage;

    public boolean unusedFlag;

    public boolean deleteConfirmed;

    public int configValue;

    public Image wapImage;

    /**
     * False until the sound prompt is first entered; it gates loadAll's first-run work and chooses
     * where updateLoading goes.
     */
    public boolean titleLoaded;

    public Image languageImages[] = new Image[6];

    /**
     * Cleared by enterScreen when the WAP-LINK property is missing.
     */
    public boolean wapLinkEnabled = true;

    public boolean wapLinkOn = true;

    public String wapLink = null;

    /**
     * Reusable text blocks: titleText for headings and prompts, messageText for level help and the
     * reset prompt.
     */
    public Reel titleText, messageText;

    public Reel optionTextA;

    public Reel optionTextB, optionTextC;

}
