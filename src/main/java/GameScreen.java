/*
 * Runs a small state machine for a fixed 128 by 160 canvas, in which each state is a negative int:
 * logo, loading, splash, main and in-game menus, options, name entry, score tables, scrolling
 * texts, a link screen and the play stage held in GameController. The Runnable loop does the same
 * steps every frame. It first releases the state being left, then sends queued keys to the live
 * state's handler. Next it runs the new state's init once when state differs from lastState, then
 * runs that state's tick, whose result other than -1 becomes the next requested state. paint draws
 * whatever lastState names, and handlers change screens only by writing the static state field and
 * shared fields such as timer, textPanel and difficulty. Settings live in record 1 of SaveStore
 * and one high-score table per row in records 2 to 5.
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
 * Every coordinate below assumes the fixed 128 by 160 screen; ticks return -1 to mean "stay in
 * this state".
 */
public final class GameScreen extends Canvas implements Runnable {
	public Main main;
	public boolean running;
	public boolean paused;
	public static int timer = 0; //an integer used by various states to wait for a specific number of updates
	/**
	 * Counts frames since the last state change; updateState zeroes it on entry and updateFrame
	 * wraps it back to 0 after 2520.
	 */
	public static int frameTick;
	/**
	 * state is the requested state and lastState the one whose init has already run; they differ
	 * for exactly one frame at each transition, which is when exitState and the init switch fire.
	 */
	public static int lastState, state;
	/**
	 * State to return to from the pause screen -16; hideNotify keeps the first value, so a second
	 * suspend while already paused does not overwrite it.
	 */
	public int resumeState;
	public int loadSteps;
	private int keyIndex;
	private int keyCount;
	/**
	 * Up to five pending key events per frame: [0] is 1 for a press and 2 for a release, [1] is
	 * the mapped key code. Events beyond five in one frame are dropped.
	 */
	private int[][] keyQueue;
	private static long frameStart; //start time of the current frame in ms
	public int sceneIndex;
	public int menuCursor;
	/**
	 * Selects what the score table screen -18 shows: 0 browses any difficulty with left and right,
	 * 1 shows the current difficulty from the in-game menu, 2 shows it with highlightRow marked
	 * after a new high score.
	 */
	public int menuMode;
	/**
	 * Index into difficultyOrder, 0 to 3, not a scene id; it is saved in record 1.
	 */
	public static int difficulty;
	/**
	 * Three indices into Tables.nameLetters, one per name slot.
	 */
	public int[] nameChars = {0, 0, 0};
	public int nameCursor;
	/**
	 * Compared against each paint's time to detect a long gap, which paint treats as a suspend.
	 */
	public long lastPaintTime = System.currentTimeMillis();
	/**
	 * slideOffset animates the options text; scrollLimit is the visible height of a scroll window
	 * in pixels and scrollExtent the height of its position bar, both set by startScroll.
	 */
	public int slideOffset, scoreValue, scrollLimit, scrollExtent;
	/**
	 * One five-entry table per row, kept in descending order by submitScore; names runs parallel
	 * to it, and loadScores overwrites both from records 2 to 5.
	 */
	public int[][] scores = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
	public String[][] names = {{"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
	public int bestScore;
	public int introIndex;
	public int viewedDifficulty;
	/**
	 * 1 when the last game made no table entry, which hides the first result label and shifts the
	 * rank options; 0 otherwise.
	 */
	public int rankStart;
	public int rankCursor;
	/**
	 * Table row marked in mode 2, set to the index of the new entry.
	 */
	public int highlightRow;
	public int scoreIndex;
	/**
	 * scrollDown and scrollUp are held-key flags, set on press and cleared on release by the
	 * scroll screens.
	 */
	public boolean scrollDown;
	public boolean scrollUp;
	public int cursorBlink;
	public int menuHeight;
	public boolean musicOn;
	public boolean needsReset;
	public boolean noWapLink = false;
	/**
	 * Set to 1 by a key on the splash screen and read by titleTick.
	 */
	public byte introDone;
	public Image logoImage;
	public Image wapImage = null;
	public WrappedText textPanel;
	public WrappedText scrollPanel;
	
	public WrappedText menuItem0;
	public WrappedText menuItem1;
	public WrappedText menuItem2;
	public static MenuScreen menuManager;
	public int loadDone;
	public int loadPercent;
	public String playerName = "";
	
	/**
	 * Play stage, created by startGame and kept across menu visits while gameStarted is true;
	 * every call passes difficultyOrder[difficulty] as the scene id.
	 */
	public static GameController stage;
	
	public static Random random;
	/**
	 * Maps the difficulty index to the scene, text and score-row id: index 1 selects id 3, index 2
	 * selects 1 and index 3 selects 2.
	 */
	public static int[] difficultyOrder = {0, 3, 1, 2};
	public static int lastScore;
	public static long now;
	public static ResourceImageLoader imageLoader;
	public static SaveStore recordStore;
	public static GlyphFont font;
	public static Image fontImage;
	/**
	 * True from startGame until the game ends through the -6 screen or submitScore; while it is
	 * true, stopStage and closeStage keep the stage.
	 */
	public static boolean gameStarted; 
	
	public GameScreen(Main main, Display display) {
		this.main = main;
		sceneIndex = 0;
		
		// lastState -1 differs from the starting state -2, so the first frame runs the logo init.
		lastState = -1;
		state = -2;
		keyCount = 0;
		keyQueue = new int[5][2];
		
		imageLoader = new ResourceImageLoader();
		textPanel = new WrappedText(7, 11);
		scrollPanel = new WrappedText(7, 11);
		
		gameStarted = false;
		
		// Only the missing case is recorded here; initWapLink reads the property again when the
		// link screen opens.
		wapLink = main.getAppProperty("WAP-LINK");
		if (wapLink == null)
			noWapLink = true;
		
		initState();
	}
	
	/**
	 * Disposes the stage only when no game is in progress, like stopStage; a running game's stage
	 * is left in place.
	 */
	private static void closeStage() {
		if (!gameStarted && stage != null) {
			stage.disposeScene(difficultyOrder[difficulty]);
			stage = null;
		}
	}
	
	private void initState() {
		running = true;
		paused = false;
	}
	
	private void stopRunning() {
		running = false;
	}
	
	/**
	 * Pauses the loop, which then does no work per pass, and remembers the state to resume.
	 */
	public final void hideNotify() {
		paused = true;
		if (state != -16)
			resumeState = state;
	}
	
	/**
	 * Every resume except during the logo goes to the pause screen -16, whose select key returns
	 * to resumeState.
	 */
	public final void showNotify() {
		if (state != -2)
			state = -16;
		paused = false;
	}
	
	/**
	 * Each frame takes at least 72 ms: a busy yield until 62 ms have passed since frameStart, then
	 * a 10 ms sleep. exitState must come first because it compares state with lastState before
	 * updateState copies one into the other; the old state is released before the new one is
	 * initialised.
	 */
	public final void run() {
		while (running) { //is the game not stopped?
			if (paused) { //is the game paused?
			} else {
				frameStart = System.currentTimeMillis();
				exitState();
				processKeys();
				updateState();
				updateFrame();
				repaint();
				if (lastState != -7) {
					// Forces the queued paint to finish before the frame wait; on the quit screen
					// -7 the paint is only queued.
					serviceRepaints();
				}
				while (System.currentTimeMillis() - frameStart < 62L) {
					Thread.yield();
				}
				try {
					Thread.sleep(10L);
				} catch (Exception e) {}
			}
		}
	}
	
	private void updateState() {
		// While playing, the scene id is passed to the stage every frame before the change check;
		// on the first frame of -5 this is skipped if no stage exists yet, and startGame builds
		// one.
		if (state == -5 && stage != null) {
			stage.changeScene(difficultyOrder[difficulty]);
		}
		if (state != lastState) { //has the state changed?
			frameTick = 0;
			switch (state) { //initialize the new state
			case -2:
				resetTimer();
				break;
			case -3:
				initLoading();
				break;
			case -4:
				menuManager.buildMenu();
				break;
			case -5:
				startGame();
				break;
			case -7:
				initExit();
				break;
			case -8:
				initVersion();
				break;
			case -9:
				initTitle();
				break;
			case -13:
				initGameMenu();
				break;
			case -15:
				initLevelSelect();
				break;
			case -16:
				initPause();
				break;
			case -17:
				initNameEntry();
				break;
			case -18:
				initHighScores();
				break;
			case -20:
				submitScore();
				break;
			case -23:
				initScrollText();
				break;
			case -24:
				initHelpText();
				break;
			case -26:
				initWapLink();
				break;
			}
			// Recording lastState here stops the init from running again next frame and tells
			// updateFrame, processKeys and paint which state is live.
			lastState = state;
		}
	}
	
	private void updateFrame() {
		// -1 means stay; any other value becomes the requested state and takes effect on the next
		// frame.
		int s = -1;
		if (frameTick < 2520) {
			frameTick++; 
		} else {
			frameTick = 0;
		}
		switch (lastState) { //call the appropriate update method
		case -2:
			s = logoTick();
			break;
		case -3:
			s = loadNext();
			break;
		case -4:
			// The main menu's tick is MenuScreen.getNoSelection, so leaving -4 through this path
			// depends on what that call returns.
			s = MenuScreen.getNoSelection();
			break;
		case -5:			
			s = stageUpdate();
			break;
		case -6: 
			s = quitConfirmTick();
			break;
		case -7:
			s = exitTick();
			break;
		case -8:
			s = scrollVersion();
			break;
		case -9:
			s = titleTick();
			break;
		case -13:
			s = gameMenuTick();
			break;
		case -15:
			s = levelSelectTick();
			break;
		case -16:
			s = pauseTick();
			break;
		case -17:
			s = nameEntryTick();
			break;
		case -18:
			s = highScoresTick();
			break;
		case -20:
			s = levelEndTick();
			break;
		case -23:
			s = scrollTextTick();
			break;
		case -24:
			s = helpTextTick();
			break;
		case -26:
			s = wapTick();
			break;
		}
		if (s != -1) {
			 state = s;
		}
	}
	
	public final void paint(Graphics g) {
		long elapsed;
		now = System.currentTimeMillis();
		//a long gap between two paints is treated as a suspend and resume
		if ((elapsed = now - lastPaintTime) > 2700L) {
			lastPaintTime = now;
			// Calling both in order sets resumeState and then switches to the pause screen -16,
			// except during the logo.
			hideNotify();
			showNotify();
		} else {
			lastPaintTime = now;
		}
		// Each painter below fills its own background inside this clip.
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.drawRect(0, 0, 128, 160);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (lastState) { //draw the appropriate screen
		case -26: 
			paintWapLink(g);
			break;
		case -24:
			paintHelpText(g);
			break;
		case -23:
			paintScrollText(g);
			break;
		case -20:
			paintLevelEnd(g);
			break;
		case -18:
			paintHighScores(g);
			break;
		case -17:
			paintNameEntry(g);
			break;
		case -16:
			paintPause(g);
			break;
		case -15:
			paintLevelSelect(g);
			break;
		case -13:
			paintGameMenu(g);
			break;
		case -9:
			paintTitle(g);
			break;
		case -8:
			paintVersion(g);
			break;
		case -7:
			paintExit(g);
			break;
		case -6:
			paintQuitConfirm(g);
			break;
		case -5:
			paintStage(g);
			break;
		case -4:
			MenuScreen.paintMenu(g);
			break;
		case -3:
			paintLoading(g);
			break;
		case -2:
			paintLogo(g);
			break;
		}
	}
	
	/**
	 * Runs only on the frame a transition is requested, before the new state's init. Leaving -5
	 * calls stopStage, which keeps the stage while a game is running; leaving -13 drops the three
	 * menu texts; leaving -26 drops the link image.
	 */
	private void exitState() {
		if (state == lastState) {
			return;
		}
		switch (lastState) { //release the appropriate resources, exit out of the state
		case -2:
			break;
		case -3:
			break;
		case -4:
			MenuScreen.releaseLists();
			break;
		case -5:
			stopStage();
			break;
		case -6:
			break;
		case -7:
			break;
		case -13:
			disposeGameMenu();
			break;
		case -26:
			releaseWapLink();
			break;
		}
	}
	
	/**
	 * Only appends; processKeys empties the queue once per frame.
	 */
	public final synchronized void keyPressed(int kc) {
		if (keyCount < 5) { // can we fit another element in the queue?
			keyQueue[keyCount][0] = 1;
			keyQueue[keyCount++][1] = KeyCodeMapper.mapKeyCode(kc);
		}
	}
	
	public final synchronized void keyReleased(int kc) {
		if (keyCount < 5) { //ditto as keyPressed
			keyQueue[keyCount][0] = 2;
			keyQueue[keyCount++][1] = KeyCodeMapper.mapKeyCode(kc);
		}
	}
	
	/**
	 * Dispatches by lastState, so keys never reach a state before its init has run. Presses go to
	 * each handler; releases matter only on the scroll screens -23 and -24, where they stop a held
	 * scroll. States without a case, such as loading -3, discard their queued events.
	 */
	private synchronized void processKeys() {
		keyIndex = 0;
		switch (lastState) { //send the key message to the current state's message handler
		case -2: //ignore key events in LOGO
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					keyIndex++;
				} else {
					keyIndex++;
				}
			}
			break;
		case -4:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					menuManager.handleKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -5:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					stageKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -6:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					quitConfirmKey(keyQueue[keyIndex++][1]);					
				} else {
					keyIndex++;
				}
			}
			break;
		case -7:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					exitKey(keyQueue[keyIndex++][1]);					
				} else {
					keyIndex++;
				}
			}
			break;
		case -8:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					versionKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -9:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					titleKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -13:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					gameMenuKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -15:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					levelSelectKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -16:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					pauseKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -17:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					nameEntryKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -18:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					highScoresKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -20:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					levelEndKey(keyQueue[keyIndex++][1]);					
				} else {
					keyIndex++;
				}
			}
			break;
		case -23:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					scrollTextKey(keyQueue[keyIndex++][1]);
				} else {
					scrollTextKeyUp(keyQueue[keyIndex++][1]);
				}
			}
			break;
		case -24:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					helpTextKey(keyQueue[keyIndex++][1]);
				} else {
					helpTextKeyUp(keyQueue[keyIndex++][1]);					
				}
			}
			break;
		case -26:
			while (keyIndex < keyCount) {
				if (keyQueue[keyIndex][0] == 1) {
					wapKey(keyQueue[keyIndex++][1]);
				} else {
					keyIndex++;					
				}
			}
			break;
		}
		// Always cleared, so events are never replayed in a later frame, including those a state
		// ignored.
		keyCount = 0;
	}
	
	private static void resetTimer() {
		timer = 0;
	}
		
	//---------------------------------------------------------------------------------
	
	//LOGO
	private int logoTick() {
		// Shows Logo1 for 20 ticks and Logo3 for the next 20, then asks for loading; at 72 ms or
		// more per frame that is at least about 2.9 s.
		if (timer == 0) {
			logoImage = imageLoader.loadImage("Logo1");
		} else if (timer == 20) {
			logoImage = imageLoader.loadImage("Logo3");
		}
		if (timer == 40) {
			return -3;
		} else {
			timer++;
			return -1;
		}
	}
	
	/**
	 * Nothing is drawn until the first image loads; the image is centred on the screen, e.g. an 80
	 * by 40 image lands at (24, 60).
	 */
	private void paintLogo(Graphics g) {
		if (logoImage == null)
			return;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(logoImage, (128 - logoImage.getWidth()) >> 1, (160 - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	}
	
	//---------------------------------------------------------------------------------
	
	//LOAD - loads images, sets up high score array + numbers
	private void initLoading() {
		// The eight advanceLoading calls in loadResources bring loadPercent to 100 by integer
		// division: 12, 25, 37, 50, 62, 75, 87, 100.
		loadSteps = 8;
		loadDone = 0;
		loadPercent = 0;
	}
	
	/**
	 * All loading happens in this single tick, then the splash state -9 follows.
	 */
	private int loadNext() {
		loadResources(); 
		return -9;
	}
	
	private void paintLoading(Graphics g) {
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffffff);
		// The outline spans x 12 to 116; one 1-pixel column per percent starts at x 14 and reaches
		// x 113 at 100.
		g.drawRect(12, 74, 104, 12);
		for (int i = 0; i < loadPercent; i++) {
			// The grey level falls from 192 at column 0 to 64 at column 32 and rises again, e.g.
			// column 63 gives 64 + 31*4 = 188.
			int c = 64 + (Math.abs(32 - (i % 64))<<2);
			g.setColor(c, c, c);
			g.fillRect(14 + i, 76, 1, 9);
		}
	}
	
	private void advanceLoading() {
		loadDone++;
		loadPercent = (loadDone*100)/loadSteps;
		repaint();
	}
		
	private void loadResources() {
		advanceLoading();
		
		//initialize images, strings, arrays
		logoImage = null; 
		// The title image replaces the logo and stays in logoImage for the splash screen.
		logoImage = imageLoader.loadImage("title");
		
		advanceLoading();
		
		// Fills the Texts fields before anything draws text; introIndex is never assigned in this
		// class, so it is 0 here and this reads the same imageNames entry used for the font image
		// below.
		parseStrings(readAsset(Tables.imageNames[introIndex]));
		
		advanceLoading();

		recordStore = new SaveStore("Game");

		advanceLoading();
		
		font = new GlyphFont();
		fontImage = imageLoader.loadImage(Tables.imageNames[0]);
		font.setLayout(0, 26, 36, Tables.fontLayout[0]);
		
		advanceLoading();

		// Default that the saved settings, if present, override below.
		difficulty = 0;		
		
		advanceLoading();
		
		advanceLoading();
		
		byte[] rec;
		// Record 1 holds settings in a fixed order: music flag, player name, best score,
		// difficulty index. Every writer in this class uses the same order.
		if ((rec = recordStore.readRecord(1)) != null) {
			DataInputStream rs = new DataInputStream(new ByteArrayInputStream(rec));
			try {
				musicOn = rs.readBoolean();
				playerName = rs.readUTF();
				bestScore = rs.readInt();
				difficulty = rs.readInt();
			} catch (Exception e) {
				// A short record leaves the fields read so far updated and the rest at their
				// defaults.
				e.printStackTrace();
			}
		} else {
			// First run: store the current values so record 1 exists for later writes.
			ByteArrayOutputStream rs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(rs);
			try {
				ds.writeBoolean(musicOn);
				ds.writeUTF(playerName);
				ds.writeInt(bestScore);
				ds.writeInt(difficulty);
				ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] buf = rs.toByteArray();
			recordStore.writeRecord(1, buf);
		}
		
		// Tables are loaded before MenuScreen is built and then written back, so records 2 to 5
		// exist even on first run, holding the default tables.
		for (int row = 0; row < difficultyOrder.length; row++) {
			loadScores(row);
		}
		
		random = new Random();
		menuManager = new MenuScreen(this);
		
		for (int row = 0; row < difficultyOrder.length; row++) {
			saveScores(row);
		}
		
		advanceLoading();
	}
	//---------------------------------------------------------------------------------

	private void startGame() {
		if (gameStarted) {
			return;
		}

		if (stage != null) {
			stage.disposeScene(difficultyOrder[difficulty]);
			stage = null;
			System.gc();
		}
		stage = new GameController(this);
		stage.changeScene(difficultyOrder[difficulty]);
		gameStarted = true;
	}
	
	/**
	 * The stage's return value is used directly as the next state, so the stage itself requests
	 * transitions out of play.
	 */
	private static int stageUpdate() {
		return stage.updateScene(difficultyOrder[difficulty]);
	}
	
	private static void paintStage(Graphics g) {
		stage.renderScene(difficultyOrder[difficulty], g);
	}
	
	/**
	 * Leaving -5 during a game keeps the stage; only the stage of an ended game is disposed here.
	 */
	private static void stopStage() {
		if (gameStarted) {
			return;
		}
		stage.disposeScene(difficultyOrder[difficulty]);
		stage = null;
	}
	
	private static void stageKey(int key) {
		stage.handleKey(difficultyOrder[difficulty], key);
	}
	
	//---------------------------------------------------------------------------------
	private static int quitConfirmTick() {
		return -1;
	}
	private static void paintQuitConfirm(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		font.drawText(g, Texts.headerText, 64, 60, 17, fontImage, 7, 11);
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	
	/**
	 * Key 3 returns to the in-game menu; key 10 ends the current game, if any, and opens the main
	 * menu.
	 */
	private void quitConfirmKey(int key) {
		switch (key) {
		case 3: //back to the in-game menu
			state = -13;
			break;
		case 10: //end the game and return to the main menu
			// Ending the game disposes the stage, clears gameStarted and saves the settings record
			// in the order loadResources reads it.
			if (gameStarted) {
				if (stage != null) {
					stage.disposeScene(difficultyOrder[difficulty]);
					stage = null;
				}
				gameStarted = false;
				
				ByteArrayOutputStream rs = new ByteArrayOutputStream();
				DataOutputStream ds = new DataOutputStream(rs);
				try {
					ds.writeBoolean(musicOn);
					ds.writeUTF(playerName);
					ds.writeInt(bestScore);
					ds.writeInt(difficulty);
				} catch (Exception e){
					e.printStackTrace();
				}
				byte[] buf = rs.toByteArray();
				recordStore.writeRecord(1, buf);
			}
			// A fresh MenuScreen with both cursors at 0 makes the main menu start at its first
			// entry.
			menuManager = null;
			menuManager = new MenuScreen(this);
			menuCursor = 0;
			MenuScreen.selectedIndex = 0;
			state = -4;
			break;
		}
	}
	//---------------------------------------------------------------------------------
	//CREDITS
	private void initExit() {
		// timer 20 arms the quit confirmation: exitTick waits while it stays 20, and exitKey
		// lowers it on select.
		timer = 20;
		textPanel.setText(Texts.creditsText);
		textPanel.setSize(128, 160);
	}
	
	/**
	 * Once timer leaves 20, releases the stage of an ended game, stops the run loop and asks Main
	 * to destroy the app, all within one tick.
	 */
	private int exitTick() {
		if (timer == 20) {
			return -1;
		}
		closeStage();
		stopRunning();
		main.destroyApp(true);
		return -1;
	}
	
	private void paintExit(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawLine(g, 0, 0, 0xFFFFFF, 0, fontImage);
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	private static void exitKey(int key) {
		switch (key) {
		case 3:
			state = -4;
			break;
		case 10:
			if (timer == 20) {
				timer--;
			}
			break;
		}
	}
	
	//---------------------------------------------------------------------------------
	//VERSION
	private void initVersion() {
		String str = "KUNGFU/NMASTERCLASS/NVERSION:";
		// The MIDlet-Version property from the application descriptor goes between the fixed
		// prefix and the loaded suffix.
		String v = main.getAppProperty("MIDlet-Version");
		textPanel.setText(str + v + Texts.versionSuffix);
		// Height is set to the full text height so drawPage can lay out every line for scrolling.
		textPanel.setSize(118, textPanel.getTextHeight());
		timer = 0;
		scrollLimit = 99;
	}
	
	/**
	 * timer runs from 0 to textHeight + 99 and wraps; paintVersion draws at y = 110 - timer, so
	 * the text rises from y 110 until it leaves the top, then restarts. For example, a 60-pixel
	 * text gives a 160-tick cycle.
	 */
	private int scrollVersion() {
		if (timer < textPanel.getTextHeight() + scrollLimit) {
			timer++;
		} else {
			timer = 0;
		}
		return -1;
	}
	
	private void paintVersion(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawVisibleLines(g, 5, 110 - timer, fontImage, 11, 120);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}

	
	private static void versionKey(int key) {
		switch (key) {
		case 3:
			state = -4;
			break;
		}
	}
	
	//---------------------------------------------------------------------------------
	//SPLASH

	private void initTitle() {
		timer = 0;
		introDone = 0;
		textPanel.setText(Texts.splashText);
		textPanel.setSize(128, 160);
	}
	
	/**
	 * Drops the title image; paintTitle then draws only its black background.
	 */
	public final void releaseImages() {
		logoImage = null;
		System.gc();
	}
	
	/**
	 * timer cycles through 0 to 10, 11 ticks, and paintTitle shows the prompt while it is below
	 * 5: 5 ticks on, 6 off.
	 */
	private int titleTick() {
		if (timer < 10) {
			timer++;
		} else {
			timer = 0;
		}
		if (introDone == 1) {
			return -4;
		}
		return -1;
	}
	
	private void paintTitle(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 160);
		if (logoImage == null) {
			return;
		}
		g.setClip(0, 0, 128, 160);
		g.drawImage(logoImage, 0, 0, 0);
		if (timer < 5) {
			textPanel.drawLine(g, 0, 45, 0, 0, fontImage);
		}
	}
	
	/**
	 * Any mapped key except -1 ends the splash on the next tick.
	 */
	private void titleKey(int key) {
		if (key != -1) {
			introDone = 1;
		}
	}
	
	//---------------------------------------------------------------------------------
	//MENU & OPTIONS
	private void startScroll(WrappedText panel, int limit) {
		timer = 0;
		scrollExtent = 0;		
		scrollLimit = limit;
		scrollDown = false;
		scrollUp = false;
		if (panel.getTextHeight() - scrollLimit > 10) {
			// Example: limit 105 and text height 205 give an overflow of 100 and a step of 10; o =
			// 105/10 = 10 and scrollExtent = 105 % 10 + 9*10 = 95, which plus the maximum shift of
			// 100/10 = 10 fills the 105-pixel track.
			int o = scrollLimit / ((panel.getTextHeight() - scrollLimit) / 10); 
			scrollExtent = (scrollLimit % ((panel.getTextHeight() - scrollLimit) / 10)) + ((o - 1) * ((panel.getTextHeight() - scrollLimit) / 10));
		} else {
			// With an overflow of at most 10 pixels, the bar shrinks by the overflow, e.g. height
			// 110 and limit 105 give a 100-pixel bar. Text no taller than the limit makes
			// scrollExtent at least scrollLimit, which paintScroll treats as no scrolling.
			scrollExtent = scrollLimit - (panel.getTextHeight() - scrollLimit); 
		}
	}
	
	/**
	 * Moves one font image height per tick while a direction key is held, clamped to 0 through
	 * textHeight - scrollLimit.
	 */
	private void updateScroll(WrappedText panel) {
		if (scrollDown) {
			timer += fontImage.getHeight();
			if (timer > panel.getTextHeight() - scrollLimit) {
				timer = panel.getTextHeight() - scrollLimit;
			}
		}
		if (scrollUp) {
			timer -= fontImage.getHeight();
			if (timer < 0) {
				timer = 0;
			}
		}
	}
	
	/**
	 * Scrolls only when scrollExtent is strictly between 0 and scrollLimit. The text is then
	 * clipped to a scrollLimit-high window at yDst and offset by timer, with a bar drawn in an
	 * indicator box at indX, indY; otherwise the whole text is centred vertically.
	 */
	private void paintScroll(Graphics g, WrappedText panel, int xDst, int yDst, int indX, int indY, int indW, int width, int height) {
		if (scrollExtent > 0 && scrollExtent < scrollLimit) {
			g.setClip(0, yDst, 128, scrollLimit);
			panel.drawVisibleLines(g, xDst, yDst - timer, fontImage, width, height);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xffffff);
			g.drawRect(indX, indY, indW, scrollLimit);
			if (panel.getTextHeight() - scrollLimit > 10) {
				g.fillRect(indX, indY + (timer / 10), indW, scrollExtent); 
			} else {
				g.fillRect(indX, indY + (timer % 10), indW, scrollExtent);
			}
		} else {
			g.setClip(0, 0, 128, 160);
			// Centring example: yDst 21, height 121 and a 45-pixel text give 21 + (121 - 21 + 5 -
			// 45)/2 = 51.
			panel.drawVisibleLines(g, xDst, yDst + ((height - yDst + 5 - panel.getTextHeight()) >> 1), fontImage, width, height);
		}
	}
	
	/**
	 * Builds three one-line texts for the in-game menu. needsReset restores the [2, 0, 1] rotation
	 * with cursor 0, in which the middle row shows entry 0.
	 */
	private void initGameMenu() {
		if (needsReset) {
			menuManager.menuChoices[0] = 2;
			menuManager.menuChoices[1] = 0;
			menuManager.menuChoices[2] = 1;
			menuCursor = 0;
			needsReset = false;
		}
		menuHeight = 15;
		menuItem0 = new WrappedText(7, 11);
		menuItem1 = new WrappedText(7, 11);
		menuItem2 = new WrappedText(7, 11);
		menuItem0.setText(Texts.menuItems[menuManager.menuChoices[0]]);
		menuItem0.setSize(128, menuHeight);
		menuItem1.setText(Texts.menuItems[menuManager.menuChoices[1]]);
		menuItem1.setSize(128, menuHeight);
		menuItem2.setText(Texts.menuItems[menuManager.menuChoices[2]]);
		menuItem2.setSize(128, menuHeight);
	}
	
	private void disposeGameMenu() {
		menuItem0.clear();
		menuItem1.clear();
		menuItem2.clear();
		menuItem0 = null;
		menuItem1 = null;
		menuItem2 = null;
		menuHeight = 0;
	}
	
	private static int gameMenuTick() {
		return -1;
	}
	
	private void paintGameMenu(Graphics g) {
		System.out.println("PaintInGameMenu");
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffff);
		// The highlight sits behind the middle row at y (160 - 15)/2 = 72; the rows above and
		// below are 23 pixels away, at 49 and 95.
		g.fillRect(0, ((160 - menuHeight) >> 1) - 2, 128, menuHeight + 3);
		menuItem0.drawLine(g, 0, ((160 - menuHeight) >> 1) - (menuHeight + 8), 0xffffff, 0, fontImage);
		menuItem1.drawLine(g, 0, (160 - menuHeight) >> 1, 0xffffff, 0, fontImage);
		menuItem2.drawLine(g, 0, ((160 - menuHeight) >> 1) + (menuHeight + 8), 0xffffff, 0, fontImage);
		ArrowDrawer.drawDownArrow(g, 61, 33, 0, 0xffff00);
		ArrowDrawer.drawDownArrow(g, 61, 120, 1, 0xffff00);
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	/**
	 * Up and down rotate all three visible entries by one within 0 to 2 and move menuCursor the
	 * same way. Starting from the [2, 0, 1] layout, the highlighted middle entry stays equal to
	 * menuCursor.
	 */
	private void gameMenuKey(int key) {
		switch (key) {
		case 2: //up
		case 50: //'2'
			if (menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = 2;
			}
			for (int i = 0; i < 3; i++) {
				if (menuManager.menuChoices[i] > 0) {
					menuManager.menuChoices[i]--;
				} else {
					menuManager.menuChoices[i] = 2;
				}
			}
			menuItem0.setText(Texts.menuItems[menuManager.menuChoices[0]]);
			menuItem1.setText(Texts.menuItems[menuManager.menuChoices[1]]);
			menuItem2.setText(Texts.menuItems[menuManager.menuChoices[2]]);
			break;
		// Back also resumes play.
		case 3: //back
			state = -5;
			break;
		case 8: //down
		case 56: //'8'
			if (menuCursor < 2) {
				menuCursor++;
			} else {
				menuCursor = 0;
			}
			for (int i = 0; i < 3; i++) {
				if (menuManager.menuChoices[i] < 2) {
					menuManager.menuChoices[i]++;
				} else {
					menuManager.menuChoices[i] = 0;
				}
			}
			menuItem0.setText(Texts.menuItems[menuManager.menuChoices[0]]);
			menuItem1.setText(Texts.menuItems[menuManager.menuChoices[1]]);
			menuItem2.setText(Texts.menuItems[menuManager.menuChoices[2]]);
			break;
		// Select acts on menuCursor: 0 resumes play, 1 opens the score table for the current
		// difficulty, 2 opens the -6 screen.
		case 10: //select
			switch (menuCursor) {
			case 0:
				state = -5;
				break;
			case 1:
				menuMode = 1;
				state = -18;
				break;
			case 2:
				state = -6;
				break;
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	//OPTIONS
	private void initLevelSelect() {
		// Starts the name 130 pixels above its resting y of 60 so it slides in.
		slideOffset = 130;
		textPanel.setText(Texts.difficultyNames[difficultyOrder[difficulty]]);
		textPanel.setSize(128, 40);
	}
	
	/**
	 * Moves 30 pixels per tick, clamped at 0: 130, 100, 70, 40, 10, 0, which takes five ticks.
	 */
	private int levelSelectTick() {
		if (slideOffset > 0) {
			slideOffset -= 30;
			if (slideOffset <= 0) {
				slideOffset = 0;
			}
		}
		return -1;
	}
	
	private void paintLevelSelect(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawLine(g, 0, 60 - slideOffset, 0, 0, fontImage);
		ArrowDrawer.drawRightArrow(g, 0, 80, 0, 0xffffff);
		ArrowDrawer.drawRightArrow(g, 122, 80, 1, 0xffffff);
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	/**
	 * Left and right wrap the difficulty index over four entries and restart the slide. Select
	 * opens that difficulty's scroll text, whose select starts a game; back saves settings and
	 * returns to the main menu.
	 */
	private void levelSelectKey(int key) {
		switch (key) {
		case 4: //left
		case 52: //'4'
			if (difficulty > 0) {
				difficulty--;
			} else {
				difficulty = difficultyOrder.length - 1;
			}
			slideOffset = 130;
			textPanel.setText(Texts.difficultyNames[difficultyOrder[difficulty]]);
			break;
		case 6: //right
		case 54: //'6'
			if (difficulty < difficultyOrder.length - 1) {
				difficulty++;
			} else {
				difficulty = 0;
			}
			slideOffset = 130;
			textPanel.setText(Texts.difficultyNames[difficultyOrder[difficulty]]);
			break;
		case 10: 
			state = -23;
			break;
		case 3: 
			ByteArrayOutputStream rs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(rs);
			try {
				ds.writeBoolean(musicOn);
				ds.writeUTF(playerName);
				ds.writeInt(bestScore);
				ds.writeInt(difficulty);
				ds.close();
			} catch (Exception e){
				e.printStackTrace();
			}
			byte[] buf = rs.toByteArray();
			recordStore.writeRecord(1, buf);
			state = -4;
		}
	}
	
	//---------------------------------------------------------------------------------
	//HELP
	private void initPause() {
		// Text for the pause screen that showNotify routes to.
		textPanel.setText(Texts.helpText);
		textPanel.setSize(128, 160);
	}
	
	private static int pauseTick() {
		return -1;
	}
	
	private void paintPause(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawLine(g, 0, 0, 0xFFFFFF, 0, fontImage);
	}
	
	/**
	 * Select returns to the state saved by hideNotify; no other key leaves.
	 */
	private void pauseKey(int key) {
		switch (key) {
		case 10: 
			state = resumeState;
		}
	}
	
	//---------------------------------------------------------------------------------
	//NAMEENTRY
	private void initNameEntry() {
		// Clears the three slots and the name; playerName is rebuilt only on select.
		cursorBlink = 0;
		nameCursor = 0;
		playerName = new String();
		for (int i = 0; i < 3; i++) {
			nameChars[i] = 0;
		}
		textPanel.setText(Texts.namePrompt);
		textPanel.setSize(128, 33);
	}
	
	private int nameEntryTick() {
		// Runs after frameTick is incremented, so cursorBlink flips between 0 and 2 on every other
		// frame, pushing the two slot arrows 2 pixels apart and back.
		if (frameTick % 2 == 0) {
			if (cursorBlink == 0) {
				cursorBlink = 2;
			} else {
				cursorBlink = 0;
			}
		}
		return -1;
	}
	
	private void paintNameEntry(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawLine(g, 0, 50, 0xFFFFFF, 0, fontImage);
		if (nameCursor <= 2) {
			g.setColor(0xB4B4B4);
		}
		for (int i = 0; i < 3; i++) {
			// Slots are 12 pixels apart from x 49, centred at y 90 by anchor 20 (top and left);
			// the selected slot's arrows sit one pixel to its right.
			font.drawText(g, Tables.nameLetters[nameChars[i]], 49 + (12 * i), 90, 20, fontImage, 7, 11);
		}
		ArrowDrawer.drawDownArrow(g, 50 + (12 * nameCursor), 87 - cursorBlink - 4, 0, 0xffffff);
		ArrowDrawer.drawDownArrow(g, 50 + (12 * nameCursor), 107 + cursorBlink - 2, 1, 0xffffff);
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	/**
	 * Left and right wrap the slot over 0 to 2; up and down wrap the letter index over
	 * Tables.nameLetters.
	 */
	private void nameEntryKey(int key) {
		switch (key) {
		case 4: //left
		case 52: //'4'
			if (nameCursor > 0) {
				nameCursor--;
			} else {
				nameCursor = 2;
			}
			break;
		case 6: //right
		case 54: //'6'
			if (nameCursor < 2) {
				nameCursor++;
			} else {
				nameCursor = 0;
			}
			break;
		case 2: //up
		case 50: //'2'
			if (nameCursor <= 2) {
				if (nameChars[nameCursor] > 0) {
					nameChars[nameCursor]--;
				} else {
					nameChars[nameCursor] = Tables.nameLetters.length - 1;
				}
			}
			break;
		case 8: //down
		case 56: //'8'
			if (nameCursor <= 2) {
				if (nameChars[nameCursor] < Tables.nameLetters.length - 1) {
					nameChars[nameCursor]++;
				} else {
					nameChars[nameCursor] = 0;
				}
			}
			break;
		case 3:
			state = -4;
			break;
		// Select appends the three letters, resets difficulty and music, presets the menu rotation
		// and continues to options; options back is what saves them.
		case 10: 
			for (int i = 0; i < 3; i++) {
				playerName += Tables.nameLetters[nameChars[i]];
			}
			difficulty = 0;
			musicOn = true;
			menuManager.menuChoices[0] = 5;
			menuManager.menuChoices[1] = 0;
			menuManager.menuChoices[2] = 1;
			MenuScreen.selectedIndex = 0;
			state = -15;
		}
	}
	
	//---------------------------------------------------------------------------------
	//DIFFICULTY
	
	private void initHighScores() {
		// Mode 0 starts browsing at index 0; the other modes show the current difficulty.
		viewedDifficulty = 0;
		if (menuMode == 0) {
			textPanel.setText(Texts.difficultyNames[difficultyOrder[viewedDifficulty]]);
		} else {
			textPanel.setText(Texts.difficultyNames[difficultyOrder[difficulty]]);
		}
		textPanel.setSize(128, 40);
	}
	
	private static int highScoresTick() {
		return -1;
	}
	
	private void paintHighScores(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		textPanel.drawLine(g, 0, 17, 0, 0, fontImage);
		if (menuMode == 2) {
			// Rows start at y 52, 16 pixels apart: rank at x 10, name at 25, score right-aligned
			// at 118 by anchor 24.
			for (int i = 0; i < scores[difficultyOrder[difficulty]].length; i++) {
				if (highlightRow == i) {
					g.setClip(0, 0, 128, 160);
					g.setColor(0xffff);
					g.fillRect(0, 52 + (16 * i), 128, 15);
				}
				font.drawText(g, (i + 1) + "", 10, 52 + (16 * i), 0, fontImage, 7, 11);
				font.drawText(g, names[difficultyOrder[difficulty]][i], 25, 52 + (16 * i), 0, fontImage, 7, 11);
				font.drawText(g, scores[difficultyOrder[difficulty]][i] + "", 118, 52 + (16 * i), 24, fontImage, 7, 11);
			}
		} else if (menuMode == 0 || menuMode == 1) {
			int d = 0;
			if (menuMode == 0) {
				d = difficultyOrder[viewedDifficulty];
			} else {
				d = difficultyOrder[difficulty];
			}
			for (int i = 0; i < scores[d].length; i++) {
				font.drawText(g, (i + 1) + "", 10, 52 + (16 * i), 0, fontImage, 7, 11);
				font.drawText(g, names[d][i], 25, 52 + (16 * i), 0, fontImage, 7, 11);
				font.drawText(g, scores[d][i] + "", 118, 52 + (16 * i), 24, fontImage, 7, 11);
			}
			if (menuMode == 0) {
				ArrowDrawer.drawRightArrow(g, 0, 80, 0, 0xffffff);
				ArrowDrawer.drawRightArrow(g, 122, 80, 1, 0xffffff);
			}
		}
		ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
	}
	
	/**
	 * Back returns to where each mode was opened from: main menu, results or in-game menu. Left
	 * and right change the viewed table only in mode 0.
	 */
	private void highScoresKey(int key) {
		switch (key) {
		case 3:
			if (menuMode == 0) {
				state = -4;
			} else if (menuMode == 2) {
				state = -20;
			} else if (menuMode == 1) {				
				state = -13;
			}
			break;
		case 4: //left
		case 52: //'4'
			if (menuMode == 0) {
				if (viewedDifficulty > 0) {
					viewedDifficulty--;
				} else {
					viewedDifficulty = difficultyOrder.length - 1;
				}
				textPanel.setText(Texts.difficultyNames[difficultyOrder[viewedDifficulty]]);
			}
			break;
		case 6: //right
		case 54: //'6'
			if (menuMode == 0) {
				if (viewedDifficulty < difficultyOrder.length - 1) {
					viewedDifficulty++;
				} else {
					viewedDifficulty = 0;
				}
				textPanel.setText(Texts.difficultyNames[difficultyOrder[viewedDifficulty]]); 
			}
			break;
		}
	}
	
	//---------------------------------------------------------------------------------
	//RANK
	private void submitScore() {
		// Runs once on entering -20 and only if a game was in progress: it ends the game, then
		// inserts lastScore into the current difficulty's table.
		if (gameStarted) {
			if (stage != null) {
				stage.disposeScene(difficultyOrder[difficulty]);
				stage = null;
			}
			gameStarted = false;
			scoreValue = lastScore;
			int i, j;
			scoreIndex = -1; 
			// A score must be strictly greater than an entry to take its place. Example: table
			// 50, 40, 30, 20, 10 and score 35 skip 50 and 40, shift 30 and 20 down, drop 10 and
			// give 50, 40, 35, 30, 20 with scoreIndex 2.
			for (i = 0; i < scores[difficultyOrder[difficulty]].length; i++) {
				if (scoreValue <= scores[difficultyOrder[difficulty]][i]) {
					continue;
				}
				for (j = scores[difficultyOrder[difficulty]].length - 1; j > i; j--) {
					scores[difficultyOrder[difficulty]][j] = scores[difficultyOrder[difficulty]][j - 1];
					names[difficultyOrder[difficulty]][j] = names[difficultyOrder[difficulty]][j - 1];
				}
				scores[difficultyOrder[difficulty]][i] = scoreValue;
				scoreIndex = i;
				break;
			}
			timer = 0;
			rankCursor = 0;
			if (scoreIndex == -1) {
				rankStart = 1; // no new highscore
			} else {
				rankStart = 0; // new highscore
				highlightRow = scoreIndex;
				// The new entry takes playerName; the table's record and record 1 are both
				// rewritten.
				names[difficultyOrder[difficulty]][scoreIndex] = playerName;
				saveScores(difficultyOrder[difficulty]);
				ByteArrayOutputStream rs = new ByteArrayOutputStream();
				DataOutputStream ds = new DataOutputStream(rs);
				try {
					ds.writeBoolean(musicOn);
					ds.writeUTF(playerName);
					ds.writeInt(bestScore);
					ds.writeInt(difficulty);
					ds.close();
				} catch (Exception e){
					e.printStackTrace();
				}
				byte[] buf = rs.toByteArray();
				recordStore.writeRecord(1, buf);
			}
		}
	}
	
	private static int levelEndTick() {
		return -1;
	}
	
	/**
	 * Draws labels rankStart to 2 in rows 20 pixels apart from y 55, with the bar under
	 * rankCursor; with rankStart 1 only two labels show.
	 */
	private void paintLevelEnd(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffff);
		g.fillRect(0, 54+(20 * rankCursor), 128, 15);
		for (int i = rankStart; i < 3; i++) {
			font.drawText(g, Texts.rankLabels[i] + "", 64, 55 + (20 * (i - rankStart)), 17, fontImage, 7, 11);
		}
		ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
	}
	
	/**
	 * The cursor ranges over 0 to 2 - rankStart. After a new score, 0 shows the table in mode 2, 1
	 * starts a new game and 2 opens options; otherwise 0 starts a new game and 1 opens options.
	 */
	private void levelEndKey(int key) {
		switch (key) {
		case 2: //up
		case 50: //'2'
			if (rankCursor > 0) {
				rankCursor--;
			}
			break;
		case 8: //down
		case 56: //'8'
			if (rankCursor < 2 - rankStart) {
				rankCursor++;
			}
			break;
		case 10: 
			switch (rankCursor) {
			case 0:
				if (rankStart == 1) {
					state = -5;
				} else if (rankStart == 0) {
					menuMode = 2;
					state = -18;
				}
				break;
			case 1:
				if (rankStart == 1) {
					state = -15;
				} else {
					state = -5;
				}
				break;
			case 2:
				state = -15;
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	//SCROLLTEXT
	private void initScrollText() {
		// Text for the current difficulty, shown in a 105-pixel window at y 21.
		scrollPanel.setText(Texts.scrollTexts[difficultyOrder[difficulty]]);
		scrollPanel.setSize(118, scrollPanel.getTextHeight());
		startScroll(scrollPanel, 105);
	}
	
	private int scrollTextTick() {
		updateScroll(scrollPanel);
		return -1;
	}
	
	private void paintScrollText(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		paintScroll(g, scrollPanel, 5, 21, 124, 21, 2, 16, 121); //scrollPanel, xDst, yDst, indX, indY, indW, width, height
		if (!gameStarted) {
			ArrowDrawer.drawDownArrow(g, 2, 153, 1, 0xFFFF00);
		} else {
			ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);
		}
		if (!gameStarted) {
			ArrowDrawer.drawDownArrow(g, 127-6, 153, 0, 0xFFFF00);			
		}
	}
	
	/**
	 * Up and down only set held flags; updateScroll moves each tick until scrollTextKeyUp clears
	 * them. Back returns to options before a game or to play during one; select starts play only
	 * before a game.
	 */
	private void scrollTextKey(int key) {
		switch (key) {
		case 2: //up
		case 50: //'2'
			scrollUp = true;
			break;
		case 3:
			if (!gameStarted) {
				state = -15;
			} else {
				state = -5;
			}
			break;
		case 10: 
			if (!gameStarted) {
				state = -5;
			}
			break;
		case 8: //down
		case 56: //'8'
			scrollDown = true;
		}
	}
	
	private void scrollTextKeyUp(int key) {
		switch (key) {
		case 2:
		case 50:
			scrollUp = false;
			break;
		case 8:
		case 56:
			scrollDown = false;
		}
	}
	
	//---------------------------------------------------------------------------------
	//HELPTEXT
	private void initHelpText() {
		// Same scroll logic as -23, with a 99-pixel window.
		scrollPanel.setText(Texts.helpScroll);
		scrollPanel.setSize(128, scrollPanel.getTextHeight());
		startScroll(scrollPanel, 99);
	}
	
	private int helpTextTick() {
		updateScroll(scrollPanel);
		return -1;
	}
	
	private void paintHelpText(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x1E1347);
		g.fillRect(0, 0, 128, 160);
		paintScroll(g, scrollPanel, 0, 10, 124, 1, 2, 10, 110); //scrollPanel, xDst, yDst, indX, indY, indW, width, height
		font.drawText(g, Texts.leftSoftkey, 0, 148, 0, fontImage, 7, 11);
		font.drawText(g, Texts.rightSoftkey, 128, 148, 24, fontImage, 7, 11);
	}
	
	/**
	 * Select wipes every table to "com" with 0 points, rewrites records 2 to 5 and goes on to name
	 * entry; back returns to the main menu unchanged.
	 */
	private void helpTextKey(int key) {
		switch (key) {
		case 2: //up
		case 50: //'2'
			scrollUp = true;
			break;
		case 3:
			state = -4;
			break;
		case 10:
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; j < names[i].length; j++) {
					names[i][j] = "com";
					scores[i][j] = 0;
				}
			}
			for (int i = 0; i < difficultyOrder.length; i++) {
				saveScores(i);
			}
			
			state = -17;
			break;
		case 8: //down
		case 56: //'8'
			scrollDown = true;
			break;
		}
	}
	
	private void helpTextKeyUp(int key) {
		switch (key) {
		case 2:
		case 50:
			scrollUp = false;
			break;
		case 8:
		case 56:
			scrollDown = false;
		}
	}
	
	//---------------------------------------------------------------------------------
	//HIGH SCORE RECORDS
	
	private void saveScores(int row) {
		// Writes a row as five pairs of int score and UTF name to record 2 + row, the layout
		// loadScores reads back.
		ByteArrayOutputStream rs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(rs);
		try {
			for (int i = 0; i < scores[row].length; i++) {
				ds.writeInt(scores[row][i]);
				ds.writeUTF(names[row][i]);
			}
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] buf = rs.toByteArray();
		recordStore.writeRecord(2 + row, buf);
	}
	
	private void loadScores(int row) {
		// A missing record keeps the in-memory defaults; a short one fills the entries it has and
		// keeps the rest.
		byte[] rec;
		if ((rec = recordStore.readRecord(2 + row)) != null) {
			DataInputStream rs = new DataInputStream(new ByteArrayInputStream(rec));
			try {
				for (int i = 0; i < scores[row].length; i++) {
					scores[row][i] = rs.readInt();
					names[row][i] = rs.readUTF();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	//TEXT RESOURCES
	
	//reads text/<name>.txt and drops all zero bytes
	private String readAsset(String name) {
		InputStream in = getClass().getResourceAsStream("text/" + name + ".txt");
		try {
			System.out.println(in.available());
			byte[] buf = new byte[in.available()];
			new DataInputStream(in).readFully(buf);
			int len = 0;
			for (int i = 0; i < buf.length; i++) {
				if (buf[i] != 0) {
					buf[len] = buf[i];
					len++;
				}
			}
			byte[] text = new byte[len];
			for (int i = 0; i < text.length; i++) {
				text[i] = buf[i];
			}
			in.close();
			// Bytes are decoded with the platform default encoding.
			return new String(text);
		} catch (IOException e) {
			e.printStackTrace();
			// An empty string yields no sections in parseStrings.
			return "";
		}
	}
	
	//splits the text into sections ended by ';' and entries ended by '$'
	private static void parseStrings(String text) {
		int length = text.length();
		int start = 0;
		// At most 29 sections of 20 entries; unfilled entries stay null.
		String[][] sections = new String[29][20];
		int section = 0;
		int entry = 0;
		for (int i = 0; i < length; i++) {
			String ch;
			// A character that trims to empty but is not a space, such as a line break or tab,
			// restarts the current entry just after it. Breaks after a delimiter are skipped, and
			// text before a break inside an entry is dropped.
			if ((ch = text.substring(i, i + 1)).trim().equals("") && ch.indexOf(" ") == -1) {
				start = i + 1;
			} else if (ch.equals("$")) {
				// Example: "A$B;C;" gives sections[0] = {A, B} and sections[1][0] = C.
				sections[section][entry] = text.substring(start, i);
				start = i + 1;
				entry++;
			} else if (ch.equals(";")) {
				sections[section][entry] = text.substring(start, i);
				start = i + 1;
				entry = 0;
				section++;
			}
		}
		// Only the listed section indices are used; the rest are ignored.
		Texts.introLines = sections[0];
		Texts.menuItems = sections[1];
		Texts.introText = sections[2][0];
		Texts.headerText = sections[3][0];
		Texts.leftSoftkey = sections[4][0];
		Texts.rightSoftkey = sections[5][0];
		Texts.creditsText = sections[7][0];
		Texts.splashText = sections[8][0];
		Texts.helpText = sections[9][0];
		Texts.helpScroll = sections[10][0];
		Texts.scrollTexts = sections[13];
		Texts.versionSuffix = sections[15][0];
		Texts.namePrompt = sections[17][0];
		Texts.resultLines = sections[19];
		Texts.rankLabels = sections[20];
		Texts.difficultyNames = sections[24];
	}
	
	//---------------------------------------------------------------------------------
	//WAP LINK
	
	private String wapLink;
	/**
	 * True unless the WAP-LINK property reads "no" in any letter case.
	 */
	private boolean wapEnabled;

	/**
	 * A value of "no" selects the alternative image; if loading throws, wapImage stays null and
	 * paintWapLink skips it.
	 */
	private void initWapLink() {
		wapLink = main.getAppProperty("WAP-LINK");
		if (wapLink.toLowerCase().equals("no")) {
			wapEnabled = false;
		} else {
			wapEnabled = true;			
		}
		try {
			if (wapEnabled) {
				wapImage = Image.createImage("/WapLink1.png");
			} else {
				wapImage = Image.createImage("/NoWapLink1.png");
			}
		} catch (Exception e) {
		}
	}
	
	private static int wapTick() {
		return -1;
	}
	
	private void releaseWapLink() {
		wapImage = null;
	}
	
	private void paintWapLink(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 160);
		if (wapImage != null) {
			g.drawImage(wapImage, 0, 5, 0);
		}
		g.setColor(0xffffff);
		if (wapEnabled) {
			font.drawText(g, Texts.leftSoftkey, 0, 148, 0, fontImage, 7, 11);
		}
		// Without a link only a BACK label is shown, on the right.
		font.drawText(g, wapEnabled ? Texts.rightSoftkey : "BACK", 128, 148, 24, fontImage, 7, 11);
	}
	
	/**
	 * Select passes the property value with an http scheme prefix to Main only when the link is
	 * enabled; back returns to the main menu.
	 */
	private void wapKey(int key) {
		switch (key) {
		case 10:
			if (wapEnabled) {
				main.connectBuyURI("http://" + wapLink);
			}
			break;
		case 3: 
			state = -4;
			break;
		}
	}
}
