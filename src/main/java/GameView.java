/*
 * Runs one of six minigame stages at a time on a 128 by 128 screen, and sends every per-frame call
 * to the stage object picked by an integer id (0 ScrollStage, 1 FireStage, 2 ThunderStage, 3
 * SkeletonStage, 4 PuzzleStage, 5 ShooterStage). All stages share a two-screen state machine kept
 * in the outer fields. Screen 40 steps a loading bar while resources load over several frames, and
 * screen 41 runs and paints the game itself. Each frame, updateScreen applies any pending screen
 * change before getScreenResult advances logic and paintScreen draws. Shared fields such as
 * stageStarted, stageDone, lives, rageGauge and transitionStep are read by paintStageFrame, which
 * slides the start banners in, starts play, and after stageDone times the return to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
	/**
	 * Owning canvas. Stages use it for resources, sound, the text renderer, the font, the softkey
	 * image and pendingScore, and set its flags when they leave.
	 */
	GameCanvas game;
	/**每关游戏相关对象**/
	public ScrollStage scrollStage;
	public FireStage fireStage;
	public ThunderStage thunderStage;
	public SkeletonStage skeletonStage;
	public PuzzleStage puzzleStage;
	public ShooterStage shooterStage;
	/**
	 * Static counter shared by every stage. The loading screens step it once per logic frame to
	 * pace resource loading and to size the loading bar, and the scroll stage reuses it as its
	 * cycle index.
	 */
	public static int frameCounter;
	/**
	 * Value that getNextState returns: -1 means stay, and any other value is a screen below 40
	 * that the stage asked for.
	 */
	private int nextScreen;
	/**
	 * Requested screen. Value 40 is a stage's loading screen and 41 its play screen, and
	 * updateScreenState applies both. A value below 40 is passed out once by getNextState and then
	 * replaced by currentScreen, so it is not reported twice.
	 */
	protected int targetScreen;
	/**
	 * Screen that is actually running. It starts at -1, so the first request for 40 always counts
	 * as a change.
	 */
	protected int currentScreen;
	/**
	 * Set to 19 on each loading screen. frameCounter 0-9 only counts, 10-13 each run one load or
	 * init step, 14-18 count again, and at 19 the stage asks for screen 41. Nineteen 4-pixel bar
	 * segments starting at x 24 fill the 79-pixel frame drawn at x 22.
	 */
	public int introLength;
	/**全局公共资源**/
	public Image mapImage;//背景图
	public Image nuqiImage;//怒气条图
	public Image readyImage;
	public Image goImage;
	/**
	 * Rage value, static so that every stage shares it. The scroll and fire stages use it directly
	 * as the pixel width of the filled part of the gauge bar, so it stays between 0 and about the
	 * width of the bar image.
	 */
	public static int rageGauge;//怒气值
	/**
	 * Banner phase used by paintStageFrame. Phases 0 and 2 slide a start title to the centre, 1
	 * and 3 slide it off, 4 marks play as started and is also where the end sequence begins, and 5
	 * and 6 are the later end phases.
	 */
	public int stageScroll;/*** 关卡特效状态标志*/
	/**
	 * Start-title position. The text is drawn at x 128 minus this value, so -64 is just off the
	 * right edge, 64 is centred and 192 is off the left edge.
	 */
	public int scrollOffset;
	/**
	 * Hold counter for a centred banner. While it is non-zero the banner offsets do not move.
	 */
	public int stageTimer;/*** 关卡特效计时变量*/
	/**
	 * Set by paintStageFrame once both start titles have passed. Most stage logic and play keys
	 * wait for it.
	 */
	public boolean stageStarted;
	/**
	 * Once this is set, paintStageFrame runs the end sequence and then switches to the menu.
	 */
	public static boolean stageDone;/*** 游戏结束标志*/
	/**
	 * End-sequence offset, raised by 30 per frame in paintStageFrame. Only its thresholds of 64
	 * and 224 matter, because it times the return to the menu.
	 */
	public int bannerOffset;
	/**
	 * Paints left to show the skeleton stage's combo label. It is set to 10 on a miss or on a
	 * combo of three or more.
	 */
	public static int bonusFlag;
	/**
	 * Slide-in step of that label, 0 to 2, moving it 30 pixels left per step.
	 */
	public static int bonusCount;
	/**
	 * Consecutive skeleton hits. A miss resets it to 0, and it wraps from 100 back to 1.
	 */
	public static int bonusLevel;
	/**
	 * Label indexes into GameStrings.bonusLabels, chosen by combo tier (bonusLevel / 10, capped at
	 * 3). Combos of 0-9 use label 5, 10-19 use label 2, 20-29 use label 3, and 30 or more use
	 * label 4.
	 */
	public int[] stageOrder = { 5, 2, 3, 4 };
	/**
	 * Digit strip of ten equal cells, one per digit 0-9, as drawCombo crops it.
	 */
	public Image hudImage;/*** 通用帧动画数字图片*/
	/**
	 * Stages lower it on each hit or miss and end when it reaches 0. The fire, thunder, skeleton
	 * and puzzle stages start it at 3.
	 */
	public static int lives;/*** 剩余英雄*/
	/**
	 * Position of the mid-stage title slide, where 0 means idle. Stages start a slide by setting
	 * it to 32 with flashCount 10, and most stage logic waits while it is non-zero.
	 */
	public int transitionStep;
	/**
	 * Frames the sliding title holds at the centre before it leaves.
	 */
	public int flashCount;
	public Image buttonImage;
	public int pauseFlag;
	/**
	 * Frames of fast scrolling left in the scroll stage. It is set to 5 after each successful
	 * prompt and when a bonus round ends.
	 */
	public static int scoreBonus;
	/**
	 * Progress of the scroll stage in the current round. The rage value is added after each hit,
	 * and prompts stop once the total reaches bonusThresholds[level].
	 */
	public static int holdTime;
	/**每关相关全局变量***/
	public static boolean deathFlag;
	/**
	 * Vertical offset of the scroll stage's building layers. It is set to 5 when a bonus round
	 * starts and raised back toward 5 while the loading image comes in.
	 */
	public static int shakeOffset;
	/**
	 * Bounced fireballs in the fire stage that have reached the reaper but are not yet scored.
	 * updateNpcHits turns each one into 100 points.
	 */
	public static int pendingCount;
	/**
	 * Skeleton hits whose hit effect is still playing. resolveAttacks waits for this to fall back
	 * to 0 before it moves on.
	 */
	public static int shakeAmount;
	/**
	 * Puzzle cards dealt so far in the current deal. Input and the grid overlay wait until it
	 * reaches 9.
	 */
	public static int tickCount;
	/**
	 * Set each time a shooter round's score is computed.
	 */
	public static boolean powerFlag;

	/**
	 * Starting with currentScreen -1 and targetScreen 40 makes the first updateScreen enter the
	 * loading screen of the stage that GameCanvas.levelOrder lists at levelIndex.
	 */
	public GameView(GameCanvas parent){
		this.game = parent;
		currentScreen = -1;
		targetScreen = 40;
		createScreen(GameCanvas.levelOrder[GameCanvas.levelIndex]);
	}
	/**
	 * Builds only the stage object for this id and leaves the others null; ids outside 0-5 build
	 * nothing. The stages are inner classes, so they share this view's fields.
	 */
	public void createScreen(int stage) {
		
		switch (stage) {
		
		case 5:
			shooterStage = new ShooterStage();
			break;
		case 2:
			thunderStage = new ThunderStage();
			break;
		case 3:
			skeletonStage = new SkeletonStage();
			break; 
		case 1:
			fireStage = new FireStage();
			break;
		case 0:
			scrollStage = new ScrollStage();
			break;
		case 4:
			puzzleStage = new PuzzleStage();
			break;
		}
	}

	/**
	 * Applies a pending change to the active stage's screen and resets its timers. Doing this
	 * before getScreenResult lets the new screen start from frame 0.
	 */
	public void updateScreen(int screenId) {
		switch (screenId) {
		
		case 5:
			shooterStage.updateScreenState();
			break;
		case 2:
			thunderStage.updateScreenState();
			break;
		case 3:  
			skeletonStage.updateScreenState();
			break;
		case 1:
			fireStage.updateScreenState();
			break; 
		case 0:
			scrollStage.updateScreenState();
			break;
	     case 4:
			puzzleStage.updateScreenState();
			break;
		}
	}

	/**
	 * Runs one logic step of the active stage and returns the screen below 40 that it asked for,
	 * or -1 to stay. An unknown id also gives -1.
	 */
	public int getScreenResult(int screenId) {
		switch (screenId) {
		
		case 5:
			return shooterStage.getNextState();
		case 2:
			return thunderStage.getNextState();
		case 3:
			return skeletonStage.getNextState();
		case 1:
			return fireStage.getNextState();
		case 0:
			return scrollStage.getNextState();
	    case 4:
			return puzzleStage.getNextState();
		}
		return -1;
	}

	/**
	 * Several stage paint methods also advance animations and game state, such as fireball steps
	 * and the title slide. Calling this more or less often than once per logic step therefore
	 * changes the game's speed.
	 */
	public void paintScreen(int screenId, Graphics g) {
		switch (screenId) {
		case 5:
			shooterStage.paintState(g);
			break;
		case 2:
			thunderStage.paintState(g);
			break;
		case 3:
			skeletonStage.paintState(g);
			break;
		case 1:
			fireStage.paintState(g);
			break;
		case 0:
			scrollStage.paintState(g);
			break;
	    case 4:
			puzzleStage.paintState(g);
			break;
		}
	}

	/**
	 * Passes a key press to the active stage. The stage handlers treat 3 and 10 as leaving the
	 * stage, 2, 4, 6, 8 and 5 as direction and action keys, and 49-57 as the digit keys 1-9.
	 */
	public void handleKeyPress(int screenId, int keyEnum){
		switch (screenId) {

		case 5:
			shooterStage.handleKeyPressState(keyEnum);
			break;
		case 2:
			thunderStage.handleKeyPressState(keyEnum);
			break;
		case 3:
			skeletonStage.handleKeyPressState(keyEnum);
			break;
		case 1:
			fireStage.handleKeyPressState(keyEnum);
			break;
		case 0:
			scrollStage.handleKeyPressState(keyEnum);
			break;
	    case 4:
			puzzleStage.handleKeyPressState(keyEnum);
			break;
		}
	}

	/**
	 * Only the thunder stage reacts to key releases; the other stages pass them to empty handlers.
	 */
	public void handleKeyRelease(int screenId, int keyEnum){
		switch (screenId) {

		case 5:
			shooterStage.handleKeyReleaseState(keyEnum);
			break;
		case 2:
			thunderStage.handleKeyReleaseState(keyEnum);
			break;
		case 3:
			skeletonStage.handleKeyReleaseState(keyEnum);
			break;
		case 1:
			fireStage.handleKeyReleaseState(keyEnum);
			break;
		case 0:
			scrollStage.handleKeyReleaseState(keyEnum);
			break;
	     case 4:
			puzzleStage.handleKeyReleaseState(keyEnum);
			break;
		}
	}

	// 释放关卡资源并销毁关卡对象
	public void releaseScreen(int screenId) {
		// Each stage drops its images, including the shared ones held here, and asks for garbage
		// collection. After the field is nulled, a later dispatch for this id needs createScreen
		// to run again.
		switch (screenId) {
		case 0:
			scrollStage.releaseImages();
			scrollStage = null;
			break;
		case 1:
			fireStage.releaseImages();
			fireStage = null;
			break;
		case 2:
			thunderStage.releaseImages();
			thunderStage = null;
			break;
		case 3:
			skeletonStage.releaseImages();
			skeletonStage = null;
			break;
		case 4:
			puzzleStage.releaseImages();
			puzzleStage = null;
			break;
		case 5:
			shooterStage.releaseImages();
			shooterStage = null;
			break;
		default:
			break;
		}
	}


	/**
	 * Runner stage. While the character loops its frames, a bonus round asks for one to three
	 * direction keys and refills the rage gauge if all are right. After that the character stands
	 * and a digit prompt appears. A correct digit scores, costs 5 rage and plays a short hit,
	 * while a wrong digit, a timeout or an empty gauge makes the character fall and ends the
	 * stage. Once holdTime reaches the level's threshold the prompts stop, the loading image
	 * sweeps across again and a new bonus round opens, and every five rounds the level rises.
	 */
	public final class ScrollStage {

		public boolean paused;
		public int bonusValue;
		public int offsetX;
		public int frameIndex;
		public Image loadingImage;
		public Image titleImage;
		public Image skyImage;/*** 背景天空图片*/
		public Image buildingImage;/*** 背景建筑物图片*/
		public Image building2Image;/*** 背景建筑物图片*/
		public int loadingX;
		/**
		 * X positions of three 128-pixel building tiles, which updateScrolling keeps in
		 * left-to-right order.
		 */
		public int[] scrollX = new int[3];
		/**
		 * Set by a correct digit and used up by the next logic step, which starts the 5-frame hit
		 * animation.
		 */
		public boolean hitPending;
		/**
		 * Frames left to answer the current digit prompt. It counts down while the prompt is
		 * painted, and if it reaches 0 while the prompt is still up the character falls.
		 */
		public int bonusTimer;
		/**
		 * Index into bonusSlots[5] of the digit being prompted, or -1 when no prompt is pending.
		 */
		public int bonusSlot;
		/**
		 * Difficulty level 0-5, used as an index into bonusTimes and bonusThresholds. It rises
		 * after every five rounds.
		 */
		public int level;
		/**
		 * Digit sets per level. Only the last row is read for prompts, so the digit asked is
		 * always 1, 2, 3, 4, 6 or 8.
		 */
		public int[][] bonusSlots = { { 2, 8 }, { 2, 4, 8 }, { 2, 4, 6, 8 },
		{ 1, 2, 3, 4, 6, 8 }, { 1, 2, 3, 4, 6, 8 }, { 1, 2, 3, 4, 6, 8 } };
		/**
		 * Prompt answer time in frames for each level, shrinking from 50 to 10.
		 */
		public int[] bonusTimes = { 50, 45, 40, 30, 20, 10 };
		/**
		 * Step size of the loading image per level. Only the first entry, 13 pixels per frame, is
		 * read.
		 */
		public int[] bonusSizes = { 13, 13, 17, 17, 20, 20 };
		public int skyScroll;
		public int buildingScroll;
		public int building2Scroll;
		/**
		 * holdTime needed at each level before prompts stop and a new bonus round is queued.
		 */
		public int[] bonusThresholds = { 200, 240, 280, 300, 320, 360 };
		/**
		 * Rounds finished at the current level. At 5 the level rises and this count starts again
		 * from 0.
		 */
		public int roundCount;
		/**
		 * Set once a prompt has been drawn, so a digit counts only after the player could see the
		 * prompt. It is cleared after each answer.
		 */
		public boolean keyArmed;
		/**
		 * True during a bonus round, when direction keys are judged instead of digits.
		 */
		public boolean inBonus;
		/**
		 * State of each bonus key: 0-3 is the direction still to press, 4 is a correct press and 5
		 * a wrong one. These values are also the frames of the marker image.
		 */
		public int[] bonusHits = new int[6];
		public Image markerImage;
		/**
		 * Direction keys per bonus round: 1 up to level 1, 2 at levels 2 and 3, and 3 from level 4
		 * on.
		 */
		public int slotCount;
		public int hitIndex;
		public int hitsMade;
		public Image characterImage;
		public int characterX;
		public int characterY;
		/**
		 * Character frame, one of six equal cells. Frames 1, 5 and 2 form the loop, 3 is the
		 * standing pose that takes prompts, 4 is the hit pose and 0 is the pose set at load.
		 */
		public int dropState;
		/**
		 * Vertical offset added to characterY. It grows by 2 per hit frame and by 10 per frame
		 * while falling.
		 */
		public int dropOffset;
		/**
		 * Set when a prompt fails. The character then drops 10 pixels per frame, and the stage
		 * ends once it passes y 128.
		 */
		public boolean falling;
		/**
		 * Round phase. Phase 0 waits for the loading image to pass x 130, 1 takes prompts, and 2
		 * waits for the restarted image to reach x 0 before opening a bonus round.
		 */
		public int dropPhase;
		public int dropTimer;
		/**
		 * Frames shown in turn while reverse is true.
		 */
		public int[] dropFrames = { 1, 5, 2, 5 };
		/**
		 * True while the character loops dropFrames, from the start of a bonus round until the
		 * round ends.
		 */
		public boolean reverse;

		/**
		 * Also clears the shared outer images that this stage loaded, then asks for a garbage
		 * collection.
		 */
		public void releaseImages() {
			mapImage = null;
			nuqiImage = null;
			readyImage = null;
			goImage = null;
			loadingImage = null;
			titleImage = null;
			skyImage = null;
			buildingImage = null;
			building2Image = null;
			markerImage = null;
			characterImage = null;
			System.gc();
		}

		public void updateScreenState() {
			// Only a new screen of 40 or more is applied here. The canvas counter and the shared
			// counter both restart, so the loading bar and its steps begin at frame 0.
			if (targetScreen != currentScreen && targetScreen >= 40) {
				game.frameCounter = 0;

				switch (targetScreen) {
				case 40:
					resetIntroTimer();
					break;
				case 41:
					resetTimers();
					break;
				default:
					break;
				}
				currentScreen = targetScreen;
			}
		}

		public int getNextState() {
			// Reset on every step so that a value from an earlier step is never returned twice.
			nextScreen = -1;

			switch (currentScreen) {
			case 40:
				updateIntro();
				break;
			case 41:
				updateStageLogic();
				break;
			}

			// A request to leave the stage is reported once, and targetScreen falls back to the
			// running screen so that updateScreenState does not try to enter it.
			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}

			return nextScreen;
		}

		public void paintState(Graphics graphics) {
			switch (currentScreen) {
			case 40:
				drawIntroBar(graphics);
				break;
			case 41:
				drawStageScene(graphics);
				break;
			default:
				break;
			}
		}

		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyPressNoop(keyEnum);
				break;
			case 41:
				handleBonusKey(keyEnum);
				break;
			}
		}

		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyReleaseNoop(keyEnum);
				break;
			case 41:
				noOp(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		public void updateStageLogic() {
			// Starts the looping track only once. soundStatus 1 marks it as playing, so later
			// frames skip reloading it.
			if (game.soundOn) {
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}
			}
			// Nothing moves until both start banners have passed.
			if (stageStarted == true) {
				updateScrolling();
				updateDrop();
				// Hit animation. After 5 frames the character stands raised by 15 pixels, gets 5
				// fast-scroll frames, and the current rage is added to holdTime.
				if (dropState == 4) {
					dropTimer--;
					dropOffset = dropOffset + 2;

					if (dropTimer == 0) {
						dropState = 3;
						dropOffset = -15;
						scoreBonus = 5;
						holdTime = holdTime + rageGauge;
						deathFlag = true;
					}
				} else if (reverse == true) {

					// Loops frameCounter through 0, 1, 2, 3, so the sprite shows dropFrames 1, 5,
					// 2, 5 in turn.
					if (frameCounter < 3)
						frameCounter++;
					else
						frameCounter = 0;
					dropState = dropFrames[frameCounter];
				}
				// Digits are only armed while standing frame 3 is showing, so this turns it into
				// hit frame 4 for 5 frames.
				if (hitPending == true) {
					if (dropState == 3) {
						dropState = 4;
					}
					dropTimer = 5;
					hitPending = false;
				}
				// An empty gauge while standing sets the prompt timer to zero, which makes
				// drawFlash start the fall.
				if (dropState == 3) {
					if (rageGauge <= 0)
						bonusTimer = 0;
				}
			}
			// Falling continues after stageDone is set. The stage ends once the sprite's top would
			// pass y 128.
			if (falling) {
				if (characterY + dropOffset < 128) {
					dropOffset = dropOffset + 10;
				} else {
					stageDone = true;
				}

			}
		}

		/**
		 * Draw order matters here: background, loading image, prompt, character, bonus markers,
		 * title slide, then gauge and score, and finally the shared banners and softkeys on top.
		 */
		public void drawStageScene(Graphics graphics) {
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 128, 128);

			drawBackground(graphics, skyScroll, buildingScroll, building2Scroll);

			drawDrop(graphics);
			drawFlash(graphics);

			// The character sheet holds six frames side by side. The clip shows one frame, and the
			// image is shifted left by dropState frame widths.
			graphics.setClip(characterX, characterY + dropOffset,
					characterImage.getWidth() / 6, characterImage.getHeight());
			graphics.drawImage(characterImage, characterX - characterImage.getWidth()/6 * dropState,
					characterY + dropOffset, 0);
			drawBonusBar(graphics, 24);
			drawCountdown(graphics);
			drawScoreHud(graphics);//怒气条与分数

			paintStageFrame(graphics);
			ScreenUtil.drawSoftkeyIconPlain(graphics,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(graphics,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		/**
		 * Moves the layers each frame: the buildings by 16 pixels (32 during fast scroll), the far
		 * layer by 8 (24), and the sky by 1. When no prompt is pending and the round still needs
		 * holdTime, it queues a new digit prompt.
		 */
		public void updateScrolling() {
			// 加速阶段背景滚动更快
			if (scoreBonus > 0) {
				// The first fast-scroll frame clears the flag that was raised when the hit
				// animation ended.
				if (deathFlag)
					deathFlag = false;
				for (int i = 0; i < scrollX.length; i++)
					scrollX[i] -= 32;
				building2Scroll += 24;
				scoreBonus--;
			} else {
				for (int i = 0; i < scrollX.length; i++)
					scrollX[i] -= 16;
				building2Scroll += 8;
			}

			// 更新滚动背景参数，循环播放
			skyScroll++;
			if (skyScroll >= skyImage.getWidth())
				skyScroll = 0;
			// Once the first tile is fully off screen, the tiles shift down one place and the last
			// moves 128 to the right. Starting from 0, 128, 256, eight slow frames give -128, 0,
			// 128, which becomes 0, 128, 256 again.
			if (scrollX[0] <= -128) {
				for (int i = 0; i < scrollX.length - 1; i++)
					scrollX[i] = scrollX[i + 1];
				scrollX[2] += 128;
			}
			if (building2Scroll >= building2Image.getWidth())
				building2Scroll = 0;

			// A prompt is queued only when nothing else is running: no fast scroll, play started,
			// no bonus round, no prompt pending, stage not over, and the round's holdTime below
			// its threshold. It is drawn later, once the character stands.
			if (scoreBonus == 0 && stageStarted == true && inBonus != true && bonusSlot == -1 && stageDone != true && holdTime < bonusThresholds[level]) {
				bonusTimer = bonusTimes[level];
				bonusSlot = ScreenUtil.randomInt(bonusSlots[5].length);
			}
		}

		/**
		 * Each wrapping layer is drawn twice, one image width apart, so the two copies together
		 * span the screen. The two building layers move down with shakeOffset.
		 */
		public void drawBackground(Graphics graphics, int skyOffset, int buildingOffset, int building2Offset) {
			graphics.setClip(0, 0, 128, 128);
			for (int h = 0; h < 2; h++)
				graphics.drawImage(skyImage, skyImage.getWidth() * h - skyOffset, 0, 0);
			graphics.drawImage(mapImage, 0, 9, 0);
			for (int h = 0; h < 2; h++)
				graphics.drawImage(building2Image, building2Image.getWidth() * h - building2Offset, 70 + shakeOffset, 0);
			for (int h = 0; h < scrollX.length; h++)
				graphics.drawImage(buildingImage, scrollX[h], 128
						- buildingImage.getHeight() + shakeOffset, 0);
		}

		/**
		 * Direction keys 2, 8, 6 and 4 are judged as 0, 1, 2 and 3, and only during a bonus round.
		 * Digit keys 1-4, 6 and 8 arrive as character codes 49-56 and answer prompts only outside
		 * a bonus round.
		 */
		public void handleBonusKey(int keyEnum) {
			switch (keyEnum) {
			case 2:
				if (inBonus)
					checkBonusKey(0);
				break;
			case 3:
				// Keys 3 and 10 hand control back to the canvas through GameCanvas.state, and key
				// 10 also asks the canvas to reset.
				GameCanvas.state = -23;
				break;
			case 4:
				if (inBonus)
					checkBonusKey(3);
				break;
			case 6:
				if (inBonus)
					checkBonusKey(2);
				break;
			case 8:
				if (inBonus)
					checkBonusKey(1);
				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			case 49:
				if (!inBonus)
					checkSlotKey(1);
				break;
			case 50:
				if (!inBonus)
					checkSlotKey(2);
				break;
			case 51:
				if (!inBonus)
					checkSlotKey(3);
				break;
			case 52:
				if (!inBonus)
					checkSlotKey(4);
				break;
			case 54:
				if (!inBonus)
					checkSlotKey(6);
				break;
			case 56:
				if (!inBonus)
					checkSlotKey(8);
				break;
			default:
				break;
			}
		}

		public void noOp(int keyEnum) {
			switch (keyEnum) {
			default:
				return;
			}
		}

		/**
		 * Restarts the loading sequence, which updateIntro counts up to introLength.
		 */
		private void resetIntroTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		/**
		 * Spreads loading over separate logic frames, with the loading bar redrawn in between.
		 * Which branch runs depends only on frameCounter.
		 */
		private void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) {
				characterImage = game.resources.loadImage("lee2");
				// (128 - frame width) / 2 centres one sixth of the sheet. A sheet 180 pixels wide
				// gives 30-pixel frames and x 49.
				characterX = (128 - characterImage.getWidth() / 6) >> 1;
				characterY = 75;
				dropState = 0;
				dropOffset = 0;
				falling = false;
				dropPhase = 0;
				dropTimer = 0;
				reverse = false;
				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				// 加载背景图片至内存
				mapImage = game.resources.loadImage("map3");
				nuqiImage = game.resources.loadImage("nuqi");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				// 初始化计分资源
				game.pendingScore = 0;

				// 初始化怒气值量
				rageGauge = 60;

				// 设置关卡起始播放标志
				stageScroll = 0;
				// The start titles begin at -64, just off the right edge, and play stays locked
				// until paintStageFrame sets stageStarted.
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;
				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				// 初始化关卡相关游戏资源数据
				loadingImage = game.resources.loadImage("louding");
				titleImage = game.resources.loadImage("takken1");
				skyImage = game.resources.loadImage("sky");
				buildingImage = game.resources.loadImage("building");
				building2Image = game.resources.loadImage("building2");
				// The loading image starts 20 pixels in and only moves once play has started.
				loadingX = -20;
				for (int i = 0; i < scrollX.length; i++)
					scrollX[i] = 128 * i;
				hitPending = false;
				bonusTimer = 0;
				// No prompt is pending and the level is 0.
				bonusSlot = -1;
				level = 0;
				skyScroll = 0;
				buildingScroll = 0;
				building2Scroll = 0;
				scoreBonus = 0;
				roundCount = 0;
				holdTime = 0;
				keyArmed = false;
				deathFlag = false;
				shakeOffset = 5;
				transitionStep = 0;

				// 初始化连击的个数与按键
				inBonus = false;
				slotCount = 1;
				hitIndex = 0;
				hitsMade = 0;
				// Rolls the first bonus keys in advance, each a random direction 0-3.
				for (int i = 0; i < slotCount; i++)
					bonusHits[i] = ScreenUtil.randomInt(4);

				markerImage = game.resources.loadImage("takken2");
				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			} else if (frameCounter == introLength - 2) {
				frameCounter++;
			} else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				// Reached when frameCounter equals introLength. The next updateScreenState applies
				// the switch to screen 41.
				targetScreen = 41;
			}
		}

		private void drawIntroBar(Graphics graphics) {
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			graphics.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				// The shade repeats every 16 segments. For j 0 it is 64 + 32*4 = 192, for j 8 the
				// term 4*8 = 32 cancels to give 64, and at j 16 it wraps back to 192, so the bar
				// shows light and dark bands.
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				graphics.setColor(shade, shade, shade);
				graphics.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(graphics, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int keyEnum) {
		}

		private void onKeyReleaseNoop(int keyEnum) {
		}

		/**
		 * Marker frames come from bonusHits, so each slot shows its arrow until pressed and then
		 * the right or wrong frame. Slots are spaced one frame width plus 4 apart, and the row
		 * starts at (128 - 30*slotCount)/2, which is 49 for one key and 19 for three.
		 */
		public void drawBonusBar(Graphics graphics, int y) {
			if (inBonus == true) {
				int offsetX = markerImage.getWidth() / 6 + 4;
				for (int h = 0; h < slotCount; h++) {
					graphics.setClip(((128 - 30 * slotCount) >> 1) + h * offsetX, y, markerImage.getWidth() / 6, markerImage.getHeight());
					graphics.drawImage(markerImage, ((128 - 30 * slotCount) >> 1) + h*offsetX - bonusHits[h] * (markerImage.getWidth() / 6), y, 0);
				}
			}

		}

		// 连击阶段方向键输入判定
		public void checkBonusKey(int key) {
			// Each bonus key is judged once and in order, and presses after the last slot are
			// ignored.
			if (hitIndex < slotCount) {
				if (key == bonusHits[hitIndex]) {
					hitsMade++;
					// Setting the slot to 4 or 5 both records the result and changes its marker
					// frame.
					bonusHits[hitIndex] = 4;
				} else {
					bonusHits[hitIndex] = 5;
				}
				if (hitIndex < slotCount)
					hitIndex++;
				// Only a perfect round refills rage, up to the full width of the gauge bar; a
				// single miss leaves rage unchanged.
				if (hitsMade == slotCount)
					rageGauge = nuqiImage.getWidth();
			}
		}

		// 降落提示数字键输入判定
		public void checkSlotKey(int key) {
			// A digit counts only when the prompt has been drawn (keyArmed), play is on, no bonus
			// round is running, time remains and the round still needs holdTime.
			if (keyArmed && stageStarted && !inBonus && bonusTimer > 0 && holdTime < bonusThresholds[level]) {
				if (key == bonusSlots[5][bonusSlot]) {
					hitPending = true;
					bonusTimer = 0;
					bonusSlot = -1;
					// The score uses whole tenths of rage times 30. At rage 60 a hit gives 180 and
					// leaves 55; at rage 55 it gives 150.
					game.pendingScore += rageGauge / 10 * 30;
					rageGauge -= 5;
				} else {
					// A wrong digit empties the timer, so the next paint starts the fall.
					// bonusSlot stays set, so no new prompt is queued.
					bonusTimer = 0;
				}
				// Disarms the keys so that one press answers one prompt.
				keyArmed = false;
			}
		}

		public void updateDrop() {
			if (stageStarted == true) {
				// The image moves 13 pixels per frame until it has passed its own width. Only
				// then, and only once holdTime has reached the threshold, is it put back at -180
				// to sweep in again.
				if (loadingX < loadingImage.getWidth()) {
					loadingX += bonusSizes[0];
					// In the last frames before x 0, the building layers are raised back toward
					// offset 5.
					if (loadingX < 0 && loadingX > -(bonusSizes[0] * 5)
							&& shakeOffset < 5)
						shakeOffset++;
				} else if (holdTime >= bonusThresholds[level]) {
					loadingX = -180;
					roundCount++;
					dropPhase = 2;
				}
				// The first time the image passes x 130 in a round (phase 0), the bonus round
				// ends. The character stands, gets 5 fast-scroll frames, and holdTime restarts
				// from the current rage.
				if (loadingX >= 130) {
					if (dropPhase == 0) {
						dropState = 3;
						dropOffset = -15;
						dropPhase = 1;
						reverse = false;
						inBonus = false;
						scoreBonus = 5;
						holdTime = 0;
						holdTime = holdTime + rageGauge;

						// Level rises after five rounds. This starts the title slide and, at
						// levels 2, 3 and 4, makes bonus rounds 2 or 3 keys long. Level 5 is the
						// last level.
						if (roundCount == 5 && level < 5) {
							transitionStep = 32;
							flashCount = 10;
							level++;
							roundCount = 0;
							if (level == 2 || level == 3)
								slotCount = 2;
							else if (level == 4)
								slotCount = 3;
						}
					}
				} else if (loadingX >= 0 && dropPhase == 2) {
					// When the restarted image reaches x 0, a new bonus round opens: the character
					// loops again and fresh direction keys are rolled.
					shakeOffset = 5;
					reverse = true;
					dropOffset = 0;
					dropPhase = 0;
					inBonus = true;
					hitIndex = 0;
					hitsMade = 0;
					for (int i = 0; i < slotCount; i++)
						bonusHits[i] = ScreenUtil.randomInt(4);
				}
			}
		}

		public void drawDrop(Graphics graphics) {
			if (loadingX < loadingImage.getWidth()) {
				graphics.setClip(0, 0, 128, 128);
				// The image is drawn at minus loadingX, so it slides left as loadingX grows and is
				// no longer drawn once it has moved its full width.
				graphics.drawImage(loadingImage, 0 - loadingX,
						128 - loadingImage.getHeight(), 0);
			}
		}

		/**
		 * Shows the digit prompt only while the character stands and nothing else is running. Each
		 * frame it arms the digit keys and counts bonusTimer down; when the timer is 0 here, the
		 * character starts to fall.
		 */
		public void drawFlash(Graphics graphics) {
			if (transitionStep == 0 && stageStarted == true && inBonus != true
					&& scoreBonus <= 0
					&& holdTime < bonusThresholds[level] && dropState == 3) {
				if (bonusTimer > 0) {
					keyArmed = true;
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(titleImage, (128 - titleImage.getWidth()) >> 1, 88, 0);
					game.textRenderer
							.drawText(
									graphics,
									bonusSlots[5][bonusSlot] + "", 63, 91, 17,
									game.fontImage, 7, 11);
					bonusTimer--;
				} else {
					falling = true;
				}
			}
		}

		/**
		 * Draws the empty gauge from the top half of the gauge image, then the bottom half clipped
		 * to rageGauge pixels as the fill. The score is drawn against the right edge.
		 */
		public void drawScoreHud(Graphics g) {
			g.setClip(0, 2, nuqiImage.getWidth(), nuqiImage.getHeight() >> 1);
			g.drawImage(nuqiImage, 0, 2, 0);

			g.setClip(0, 2, rageGauge, nuqiImage.getHeight() >> 1);
			g.drawImage(nuqiImage, 0, 2 - (nuqiImage.getHeight() >> 1), 0);

			game.textRenderer.drawText(g, game.pendingScore + "", 128, 2, 24,
					game.fontImage, 7, 11);
		}

		/**
		 * Title slide. From transitionStep 32 it moves 32 per frame up to 128, where text at 192 -
		 * step sits at x 64. It holds there while flashCount counts down from 10, then moves on to
		 * 256 (x -64) and resets to 0, which ends the slide.
		 */
		public void drawCountdown(Graphics graphics) {
			if (flashCount > 0 || transitionStep != 0) {
				graphics.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else if (transitionStep < 256)
					transitionStep += 32;
				else {
					transitionStep = 0;

				}
				game.textRenderer.drawText(graphics,
						GameStrings.stageTitles[2], 192 - transitionStep, 64,
						17, game.fontImage, 7, 11);
			}
		}
	}

	/**
	 * Dodge-and-block stage. A reaper at the top patrols five columns and throws fireballs down
	 * five lanes. Flying fireballs reach the player's row at step 7, while falling ones, which
	 * start after the first score threshold, become ground fire in their lane for 30 steps. The
	 * player steps between five columns, and key 5 toggles a guard that drains rage and bounces a
	 * flying fireball back for 100 points on the reaper. Every hit costs a life, and score
	 * thresholds speed the reaper up and clear the field.
	 */
	public final class FireStage {

		/**
		 * Player x at the centre column. The five columns are at startX plus -2 to 2 times
		 * stepSize.
		 */
		public int startX;
		public int npcTimer;
		/**
		 * Pixel distance between player columns, 26.
		 */
		public int stepSize;
		/**
		 * Reaper x at its centre column. Its columns are at npcStartX plus -2 to 2 times
		 * columnGap, which is 15 pixels.
		 */
		public int npcStartX;
		public int npcStep;
		public int columnGap;
		public boolean movingRight; /*是不是向右移动中*/
		/**
		 * Frames until the reaper's next step. A throw sets it to 4, a block to 10 and a normal
		 * step to 3.
		 */
		public int moveDelay;  /*移动速度控制*/
		/**
		 * Steps until the next throw, reloaded with spawnBase plus a random 0 to spawnRange-1.
		 */
		public int spawnTimer;
		public int spawnBase;/*用于刷新岩浆球间隔*/
		public int spawnRange;
		/**
		 * Logic steps left before the next throw becomes a falling one. It only counts down after
		 * the first score threshold and is reset to 25 after each falling throw.
		 */
		public int fallCountdown;
		/**
		 * True while the guard is on; it drains rage every step.
		 */
		public boolean holdingFire;
		/**
		 * Steps since the player last moved. Reaching moveLimit sends the reaper toward the
		 * player's column.
		 */
		public int moveTimer;
		/**
		 * True while the reaper is moving toward the player's column instead of patrolling.
		 */
		public boolean exiting;
		/**
		 * Idle steps allowed before the reaper starts homing. Score thresholds lower it from 55
		 * down to 10.
		 */
		public int moveLimit;
		/**
		 * One flag per score threshold; true means that threshold has not been applied yet.
		 */
		public boolean[] thresholdPassed = new boolean[5];
		public Image characterImage;
		/**
		 * Player frame, one of three cells: 0 normal, 1 guarding, 2 hurt.
		 */
		public int playerState;
		public int playerX;
		public int playerY;
		/**
		 * Player column 1-5 with 3 in the centre. The lane index is playerCol - 1.
		 */
		public int playerCol;
		public Image npcImage;
		/**
		 * Reaper frame: 0 idle, 1 throwing, 2 hit.
		 */
		public int npcState;
		public int npcX;
		public int npcY;
		/**
		 * Numbered 1-5 like playerCol, so the two can be compared directly.
		 */
		public int npcCol;   /*死神第几列 */
		public Image fireballImage;
		/**
		 * For each flying slot (slot number minus 2): animation step 0-10 along its lane, where 10
		 * means idle.
		 */
		public int[] leftFireFrame = new int[5];
		/**
		 * Lane 0-4 of each flying fireball, used as an index into columnCoords.
		 */
		public int[] leftFireColumn = new int[5];
		/**
		 * For each falling slot (slot number minus 7): step 0-7, where 7 or more means landed or
		 * idle.
		 */
		public int[] rightFireFrame = new int[5];
		public int[] rightFireColumn = new int[5];
		public Image fire2Image;
		/**
		 * For each ground-fire slot (slot number minus 12): which of the two flame frames is
		 * showing.
		 */
		public int[] boltFrame = new int[5];
		/**
		 * Steps left for each ground fire. It counts down to 0, frees its slots, then stays at -1.
		 */
		public int[] boltTimer = new int[5];
		/**
		 * Ground-fire x, which is always one of the player's column positions so it can be
		 * compared with playerX.
		 */
		public int[] boltX = new int[5];
		public Image lifeImage;
		/**
		 * Five lanes of twelve (x, y) points each, from top to bottom. Step n uses entries 2n and
		 * 2n+1, so step 7 is at y 81 and step 10 at y 110.
		 */
		public int[][] columnCoords = { { 25, 14, 22, 23, 19, 33, 16, 43, 13,
			53, 11, 63, 9, 73, 7, 81, 5, 91, 3, 101, 1, 110, -1, 119 },
			{ 42, 14, 41, 23, 39, 33, 37, 43, 35, 53, 34, 63, 32, 73, 31,
				81, 29, 91, 28, 101, 27, 110, 26, 119 },
			{ 57, 14, 57, 23, 57, 33, 57, 43, 57, 53, 57, 63, 57, 73, 57,
				81, 57, 91, 57, 101, 57, 110, 57, 119 },
			{ 74, 14, 75, 23, 76, 33, 77, 43, 78, 53, 80, 63, 81, 73, 81,
				81, 82, 91, 84, 101, 85, 110, 86, 119 },
				{ 89, 14, 92, 23, 94, 33, 97, 43, 99, 53, 102, 63, 104, 73, 107,
					81, 110, 91, 112, 101, 112, 110, 117, 119 } };
		// 槽位 2-6 飞行中, 7-11 落下中, 12-16 地面火焰
		public boolean[] slotUsed = new boolean[20];
		/**
		 * For falling slots 7-11: lane plus 1 (1-5), used to place the ground fire; 0 means unset.
		 */
		public int[] slotKind = new int[20];
		/**
		 * For falling slots: set when the fireball lands, which asks updateBolt to create ground
		 * fire.
		 */
		public boolean[] slotPending = new boolean[20];
		/**
		 * For ground-fire slots 12-16: the falling slot that produced the fire, which is freed
		 * together with it.
		 */
		public int[] slotSource = new int[20];
		/**
		 * Steps the hurt pose lasts after a hit. lives reaching 0 only ends the stage once this is
		 * 0.
		 */
		public int fireLock;
		public Image fire7Image;
		/**
		 * Bounced fireball: x, launch y, state (0 none, 1 rising from the player, 2 dropping onto
		 * the reaper) and distance travelled.
		 */
		public int weaponX;
		public int weaponY;
		public int weaponState;
		public int weaponTravel;

		// ......................................
		// 释放游戏图片资源
		// ......................................
		public void releaseImages() {
			mapImage = null;
			nuqiImage = null;
			readyImage = null;
			goImage = null;
			characterImage = null;
			npcImage = null;
			fireballImage = null;
			fire2Image = null;
			lifeImage = null;
			fire7Image = null;
			System.gc();
		}

		// ......................................
		// 游戏状态跳转标志实现
		// ......................................
		public void updateScreenState() {
			if (targetScreen == currentScreen || targetScreen < 40)
				return;
			game.frameCounter = 0;
			switch (targetScreen) {

			case 40:
				resetIntroTimer();
				break;

			case 41:
				resetTimers();
				break;

			default:
				break;
			}

			currentScreen = targetScreen;
		}

		// ......................................
		// 游戏界面跳转处理
		// ......................................
		public int getNextState() {
			nextScreen = -1;

			switch (currentScreen) {

			case 40:
				updateIntro();
				break;

			case 41:
				updateFireLogic();
				break;
			}

			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}
			return nextScreen;
		}

		// ......................................
		// 分发处理当前游戏界面
		// ......................................
		public void paintState(Graphics graphics) {
			switch (currentScreen) {

			case 40:
				drawIntroScreen(graphics);
				break;

			case 41:
				drawFireScene(graphics);
				break;
			default:
				break;
			}
		}

		// ......................................
		// 按键功能分发
		// ......................................
		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyPressNoop(keyEnum);
				break;

			case 41:
				handleFireKey(keyEnum);
				break;
			}
		}

		// ......................................
		// 按键释放功能分发
		// ......................................
		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {

			case 40:
				onKeyReleaseNoop(keyEnum);
				break;

			case 41:
				noOp(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		/**
		 * One logic step. Hurt and throw poses expire first, reaper movement and throws run only
		 * outside a title slide, and then come guard drain, reaper hit scoring, threshold checks
		 * and collisions.
		 */
		public void updateFireLogic() {

			// 播放背景音乐
			if (game.soundOn)
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}

			if (stageStarted == true && stageDone == false) {
				// The throw pose lasts a single logic step.
				if (npcState == 1)
					npcState = 0;

				// The hurt pose holds while fireLock counts down from 2.
				if (fireLock > 0)
					fireLock--;
				else if (playerState == 2)
					playerState = 0;

				// Movement and throws stop during a title slide.
				if (transitionStep == 0) {
					moveFireman();
					updateBolt();
				}
				updateShield();
				updateNpcHits();
				checkFireScore();
				fireShot();
			}

			// Game Over
			if (lives == 0 && fireLock == 0) {
				// Waiting for fireLock to reach 0 lets the last hurt pose show before the stage
				// ends.
				playerState = 0;
				stageDone = true;
			}
		}

		/**
		 * Painting also advances fireball steps, ground-fire frames and the bounced shot, so these
		 * move once per paint.
		 */
		public void drawFireScene(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 0, 128 - mapImage.getHeight(), 0);

			g.setClip(npcX, npcY, npcImage.getWidth() / 3, npcImage.getHeight());
			g.drawImage(npcImage, npcX - npcState * npcImage.getWidth() / 3, npcY, 0);

			// 绘制岩浆球移动中
			for (int h = 0; h < leftFireFrame.length; h++)
				if (leftFireFrame[h] < 10) {
					// The step advances before drawing, so a new throw is first drawn at step 1.
					// The slot is freed after step 10.
					leftFireFrame[h]++;
					g.setClip(columnCoords[leftFireColumn[h]][leftFireFrame[h] * 2],
							columnCoords[leftFireColumn[h]][leftFireFrame[h] * 2 + 1],
							fireballImage.getWidth() >> 1, fireballImage.getHeight());
					g.drawImage(fireballImage, columnCoords[leftFireColumn[h]][leftFireFrame[h] * 2],
									columnCoords[leftFireColumn[h]][leftFireFrame[h] * 2 + 1],
									0);
					// Flying slot h is slot h + 2 in the shared slot table.
					if (leftFireFrame[h] == 10)
						slotUsed[h + 2] = false;
				}

			// 绘制岩浆球落下
			for (int k = 0; k < rightFireFrame.length; k++) {
				if (rightFireFrame[k] < 7) {
					rightFireFrame[k]++;
					g.setClip(columnCoords[rightFireColumn[k]][rightFireFrame[k] * 2],
							columnCoords[rightFireColumn[k]][rightFireFrame[k] * 2 + 1],
							fireballImage.getWidth() >> 1, fireballImage.getHeight());
					// Falling fireballs are drawn from the right half of the image, shifted left
					// by half its width. On step 7 the landing is flagged for updateBolt.
					g.drawImage(fireballImage,
							columnCoords[rightFireColumn[k]][rightFireFrame[k] * 2]
									- (fireballImage.getWidth() >> 1),
									columnCoords[rightFireColumn[k]][rightFireFrame[k] * 2 + 1],
									0);
					if (rightFireFrame[k] == 7)
						slotPending[7 + k] = true;
				}
			}

			// 绘制地面火焰
			for (int i = 0; i < boltTimer.length; i++) {
				// Ground fire alternates its two frames on every paint and sits 14 pixels below
				// the player's top.
				if (boltTimer[i] > 0) {
					if (boltFrame[i] == 0)
						boltFrame[i] = 1;
					else
						boltFrame[i] = 0;
					g.setClip(boltX[i], playerY + 14, fire2Image.getWidth() >> 1,
							fire2Image.getHeight());
					g.drawImage(fire2Image, boltX[i] - boltFrame[i] * (fire2Image.getWidth() >> 1), playerY + 14, 0);
				}
			}

			// 绘制 游戏人物
			g.setClip(playerX, playerY, characterImage.getWidth() / 3,
					characterImage.getHeight());
			// Three-frame player sheet, cropped to frame playerState.
			g.drawImage(characterImage, playerX - playerState * characterImage.getWidth() / 3, playerY, 0);

			// The rising shot climbs 10 pixels per frame. Once it is above the top of the screen
			// it is moved over the reaper's centre and becomes a dropping shot starting at -1.
			if (weaponState == 1) {
				weaponTravel += 10;
				if (weaponY - weaponTravel < 0) {
					weaponState = 2;
					weaponX = npcX
							+ ((npcImage.getWidth() / 3 - (fire7Image.getWidth() >> 1)) >> 1);
					weaponTravel = -1;
				}
				// weaponTravel -1 marks the frame of the switch, so nothing is drawn on that
				// frame.
				if (weaponTravel >= 0) {
					g.setClip(weaponX, weaponY - weaponTravel,
							fire7Image.getWidth() >> 1, fire7Image.getHeight());
					g.drawImage(fire7Image, weaponX, weaponY - weaponTravel, 0);
				}
			} else if (weaponState == 2) {
				// The dropping shot falls 5 pixels per frame, and passing npcY (3 at start) counts
				// one reaper hit. Starting from -1, it registers on the next paint at y 4.
				weaponTravel += 5;
				if (weaponTravel > npcY) {
					pendingCount++;
					weaponState = 0;
				}
				g.setClip(weaponX, weaponTravel, fire7Image.getWidth() >> 1,
						fire7Image.getHeight());
				g.drawImage(fire7Image, weaponX - (fire7Image.getWidth() >> 1), weaponTravel, 0);
			}

			g.setClip(0, 0, 128, 128);
			// One life icon per remaining life, at y 14.
			for (int i = 0; i < lives; i++)
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 14, 0);

			drawCountdownDigits(g);
			drawFireCountdown(g);

			paintStageFrame(g);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		/**
		 * Collision step, skipped during a title slide. A flying fireball at step 7 in the
		 * player's lane either costs a life (normal pose) or is bounced (guard pose). Ground fire
		 * at the player's x costs a life unless the player is already hurt.
		 */
		public void fireShot() {
			if (stageStarted == true && stageDone == false && transitionStep == 0) {
				if (playerState == 0) {
					// Only one fireball is handled per step, because of the break.
					for (int i = 0; i < leftFireFrame.length; i++) {
						if (leftFireFrame[i] == 7
								&& leftFireColumn[i] == playerCol - 1) {
							// 碰到岩浆球则失去生命
							lives--;
							playerState = 2;
							// The player is hurt for 2 steps. The fireball is moved to step 10 so
							// it cannot hit again.
							fireLock = 2;
							leftFireFrame[i] = 10;
							slotUsed[i + 2] = false;
							break;
						}
					}

				} else if (playerState == 1) {
					for (int i = 0; i < leftFireFrame.length; i++) {
						if (leftFireFrame[i] == 7
								&& leftFireColumn[i] == playerCol - 1) {
							// 挡住岩浆球并反弹
							weaponState = 1;
							// The shot starts centred on the player's frame, at the player's y.
							weaponTravel = 0;
							weaponX = playerX
									+ ((characterImage.getWidth() / 3 - (fire7Image.getWidth() >> 1)) >> 1);
							weaponY = playerY;
							leftFireFrame[i] = 10;
							slotUsed[i + 2] = false;
							// A block delays the reaper's next step by 10 frames.
							moveDelay = 10;
							break;
						}
					}
				}
				// Ground fire also hurts a guarding player; only the hurt pose is protected.
				if (playerState != 2) {
					for (int i = 0; i < boltTimer.length; i++)
						if (boltX[i] == playerX
								&& boltTimer[i] > 0) {
							lives--;
							playerState = 2;
							fireLock = 2;
							boltTimer[i] = 0;
							return;
						}
					return;
				}
			}
		}

		public void handleFireKey(int keyEnum) {
			switch (keyEnum) {
			case 3:
				GameCanvas.state = -23;
				break;
			case 4:
			// Steps are allowed only in the normal pose and only up to two columns from the
			// centre. Each step resets the idle counter that triggers homing.
			case 52:
				if (stageStarted == true && stageDone == false
						&& transitionStep == 0 && playerState == 0
						&& playerX > startX - stepSize * 2) {
					playerX -= stepSize;
					playerCol--;
					holdingFire = false;
					moveTimer = 0;
				}
				break;
			// Key 5 toggles the guard: on from the normal pose, off from the guard pose. A hurt
			// player can do neither.
			case 5:
				if (stageStarted == true && stageDone == false
						&& transitionStep == 0) {
					if (playerState == 0) {
						holdingFire = true;
						playerState = 1;
						break;
					}
					if (playerState == 1) {
						holdingFire = false;
						playerState = 0;
					}
				}
				break;
			case 6:
			case 54:
				if (stageStarted == true && stageDone == false
						&& transitionStep == 0 && playerState == 0
						&& playerX < startX + stepSize * 2) {
					playerX += stepSize;
					playerCol++;
					holdingFire = false;
					moveTimer = 0;
				}
				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			default:
				break;
			}
		}

		public void noOp(int keyEnum) {
			switch (keyEnum) {
			default:
				return;
			}
		}

		private void resetIntroTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		private void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) {
				characterImage = game.resources.loadImage("lee5");
				playerState = 0;
				// x is (128 - frame width)/2 + 3. startX copies it, so all five player columns
				// derive from this value.
				playerX = ((128 - characterImage.getWidth() / 3) >> 1) + 3;
				playerY = 90;
				playerCol = 3;
				npcImage = game.resources.loadImage("npc5");
				npcState = 0;
				npcX = (128 - npcImage.getWidth() / 3) >> 1;
				npcY = 3;
				npcCol = 3;
				fireballImage = game.resources.loadImage("fireball");
				// Every fireball step starts at 10 and every timer at 0, so nothing is in flight
				// or burning.
				for (int i = 0; i < leftFireFrame.length; i++) {
					leftFireFrame[i] = 10;
					leftFireColumn[i] = 0;
					rightFireFrame[i] = 10;
					rightFireColumn[i] = 0;
					boltTimer[i] = 0;
					boltFrame[i] = 0;
					boltX[i] = 0;
				}
				fire2Image = game.resources.loadImage("fire2");
				lifeImage = game.resources.loadImage("life");
				stepSize = 26;
				startX = playerX;
				columnGap = 15;
				npcStartX = npcX;
				for (int i = 0; i < slotUsed.length; i++) {
					slotUsed[i] = false;
					slotKind[i] = 0;
					slotPending[i] = false;
					slotSource[i] = 0;
				}
				fireLock = 0;
				fire7Image = game.resources.loadImage("fire7");
				weaponX = 0;
				weaponY = 0;
				weaponState = 0;
				weaponTravel = 0;
				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				mapImage = game.resources.loadImage("map6");
				nuqiImage = game.resources.loadImage("nuqi");
				readyImage = game.resources.loadImage("ready");
				goImage = game.resources.loadImage("go");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				game.pendingScore = 0;
				rageGauge = 60;
				stageScroll = 0;
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;
				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				movingRight = false;
				moveDelay = 3;
				spawnBase = 15;
				spawnRange = 10;
				spawnTimer = 0;
				pendingCount = 0;
				// Falling throws only begin once this countdown, which first runs after the
				// 900-point threshold, reaches 0.
				fallCountdown = 50;
				holdingFire = false;
				lives = 3;
				moveTimer = 0;
				exiting = false;
				// The reaper starts homing after 55 idle steps.
				moveLimit = 55;
				transitionStep = 0;
				// All thresholds start as not yet applied.
				for (int i = 0; i < thresholdPassed.length; i++)
					thresholdPassed[i] = true;
				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			} else if (frameCounter == introLength - 2) {
				frameCounter++;
			} else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				targetScreen = 41;
			}
		}

		private void drawIntroScreen(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				g.setColor(shade, shade, shade);
				g.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(g, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int keyEnum) {
		}

		private void onKeyReleaseNoop(int keyEnum) {
		}

		// 反弹的岩浆球击中死神后加分
		public void updateNpcHits() {
			// Scores one pending hit at a time, and only while the reaper is idle, switching it to
			// the hit pose. Further hits wait for later steps.
			if (pendingCount > 0 && npcState == 0) {
				npcState = 2;
				pendingCount--;
				game.pendingScore += 100;
			}
		}

		// 防御时消耗怒气值，否则恢复
		public void updateShield() {
			// The guard costs 1 rage per step and drops when rage runs out; otherwise rage refills
			// by 1 per step up to 60.
			if (holdingFire) {
				if (rageGauge > 0) {
					rageGauge--;
				} else {
					holdingFire = false;
					playerState = 0;
				}
			} else if (rageGauge < 60) {
				rageGauge++;
			}
		}

		// ......................................
		// 死神发射岩浆球及地面火焰控制
		// ......................................
		public void updateBolt() {
			// A throw needs the timer at 0 and an idle reaper; otherwise the timer just counts
			// down.
			if (spawnTimer == 0) {
				if (npcState == 0) {
					npcState = 1;
					moveDelay = 4;
					int slot;
					// Throws are flying while fallCountdown is positive. At 0, one falling throw
					// is made and the countdown restarts at 25.
					if (fallCountdown > 0)
						slot = 2;
					else {
						slot = 7;
						fallCountdown = 25;
					}

					// Looks for a free slot starting from the chosen one and wrapping from 11 back
					// to 2. A full flying range therefore spills into falling slots and the other
					// way round; the slot number, not the first choice, decides the kind.
					while (slotUsed[slot])
						if (++slot == 12)
							slot = 2;
					slotUsed[slot] = true;
					// The reaper's x picks the lane: each of its five columns maps to lane 0-4,
					// and falling slots also store lane plus 1 for the ground fire.
					if (npcX == npcStartX - columnGap * 2) {
						if (slot < 7) {
							leftFireFrame[slot - 2] = 0;
							leftFireColumn[slot - 2] = 0;
						} else {
							rightFireFrame[slot - 7] = 0;
							rightFireColumn[slot - 7] = 0;
							slotKind[slot] = 1;
						}
					} else if (npcX == npcStartX - columnGap) {
						if (slot < 7) {
							leftFireFrame[slot - 2] = 0;
							leftFireColumn[slot - 2] = 1;
						} else {
							rightFireFrame[slot - 7] = 0;
							rightFireColumn[slot - 7] = 1;
							slotKind[slot] = 2;
						}
					} else if (npcX == npcStartX) {
						if (slot < 7) {
							leftFireFrame[slot - 2] = 0;
							leftFireColumn[slot - 2] = 2;
						} else {
							rightFireFrame[slot - 7] = 0;
							rightFireColumn[slot - 7] = 2;
							slotKind[slot] = 3;
						}
					} else if (npcX == npcStartX + columnGap) {
						if (slot < 7) {
							leftFireFrame[slot - 2] = 0;
							leftFireColumn[slot - 2] = 3;
						} else {
							rightFireFrame[slot - 7] = 0;
							rightFireColumn[slot - 7] = 3;
							slotKind[slot] = 4;
						}
					} else if (npcX == npcStartX + columnGap * 2) {
						if (slot < 7) {
							leftFireFrame[slot - 2] = 0;
							leftFireColumn[slot - 2] = 4;
						} else {
							rightFireFrame[slot - 7] = 0;
							rightFireColumn[slot - 7] = 4;
							slotKind[slot] = 5;
						}
					}
					// With spawnBase 15 and spawnRange 10, throws come every 15 to 24 steps. The
					// thresholds lower spawnBase to as little as 5.
					spawnTimer = spawnBase + ScreenUtil.randomInt(spawnRange);
				}
			} else if (spawnTimer > 0)
				spawnTimer--;

			// The countdown to a falling throw only runs after the first threshold has lowered
			// moveLimit to 45.
			if (moveLimit <= 45 && fallCountdown > 0)
				fallCountdown--;

			// 落地的岩浆球变为地面火焰
			for (int i = 7; i < 12; i++) {
				// Each landed fireball takes the first free ground slot from 12 upward, and places
				// the fire at the player column that matches its lane.
				if (slotPending[i]) {
					int free;
					for (free = 12; slotUsed[free]; free++) {
					}
					slotUsed[free] = true;
					if (slotKind[i] == 1)
						boltX[free - 12] = startX
								- stepSize * 2;
					else if (slotKind[i] == 2)
						boltX[free - 12] = startX - stepSize;
					else if (slotKind[i] == 3)
						boltX[free - 12] = startX;
					else if (slotKind[i] == 4)
						boltX[free - 12] = startX + stepSize;
					else if (slotKind[i] == 5)
						boltX[free - 12] = startX + stepSize * 2;
					// Ground fire lasts 30 steps, and its falling slot stays in use until then
					// through slotSource.
					boltTimer[free - 12] = 30;
					slotSource[free] = i;
					slotPending[i] = false;
				}
			}

			// 地面火焰计时，结束后释放槽位
			for (int i = 12; i < 17; i++)
				if (boltTimer[i - 12] > 0)
					boltTimer[i - 12]--;
				else if (boltTimer[i - 12] == 0) {
					// At 0, both the ground slot and its falling slot are freed. The timer then
					// drops to -1, so this runs only once.
					slotUsed[i] = false;
					slotUsed[slotSource[i]] = false;
					boltTimer[i - 12]--;
				}
		}

		// ......................................
		// 死神横向移动控制
		// ......................................
		public void moveFireman() {
			// Idle steps count up to moveLimit, and once it is reached the reaper homes in.
			if (moveTimer < moveLimit)
				moveTimer++;
			else
				exiting = true;

			// The reaper moves one column when moveDelay reaches 0, returning to the idle pose.
			if (moveDelay == 0) {
				npcState = 0;
				if (!exiting) {
					if (movingRight) {
						// The patrol bounces between the outer columns. Going right it steps until
						// npcStartX + 30 and then turns; going left it steps to npcStartX - 30 and
						// turns.
						if (npcX < npcStartX + columnGap * 2) {
							npcX += columnGap;
							npcCol++;
						}
						if (npcX == npcStartX + columnGap * 2)
							movingRight = false;
					} else {
						if (npcX > npcStartX - columnGap * 2) {
							npcX -= columnGap;
							npcCol--;
						}
						if (npcX == npcStartX - columnGap * 2)
							movingRight = true;
					}
					moveDelay = 3;
				} else {
					// 移向玩家所在列
					if (npcCol < playerCol) {
						// Homing steps one column toward the player. Arriving ends homing, but
						// moveTimer is still at its limit, so homing restarts on the next step and
						// the reaper keeps following until the player moves.
						npcX += columnGap;
						npcCol++;
					} else if (npcCol > playerCol) {
						npcX -= columnGap;
						npcCol--;
					}
					if (npcCol == playerCol) {
						exiting = false;
						moveDelay = 3;
					}
				}
			} else if (moveDelay > 0)
				moveDelay--;
		}

		public void checkFireScore() {
			// Each threshold applies once. The else chain applies at most one per step, so a score
			// that jumps two thresholds applies them on consecutive steps.
			if (game.pendingScore > 900 && thresholdPassed[0]) {
				moveLimit = 45;
				spawnBase = 12;
				thresholdPassed[0] = false;
				// Each threshold clears the field and starts the title slide.
				resetFireState();
			} 
			else if (game.pendingScore > 1900 && thresholdPassed[1]) {
				moveLimit = 35;
				spawnBase = 10;
				thresholdPassed[1] = false;
				resetFireState();
			} 
			else if (game.pendingScore > 2900 && thresholdPassed[2]) {
				moveLimit = 25;
				spawnBase = 8;
				thresholdPassed[2] = false;
				resetFireState();
			}
			else if (game.pendingScore > 3900 && thresholdPassed[3]) {
				moveLimit = 15;
				spawnBase = 6;
				thresholdPassed[3] = false;
				resetFireState();
			}
			else if (game.pendingScore > 4900 && thresholdPassed[4]) {
				moveLimit = 10;
				spawnBase = 5;
				thresholdPassed[4] = false;
				resetFireState();
			}
		}

		/**
		 * Clears every fireball, fire, slot and bounced shot, and starts a title slide that holds
		 * for 10 frames. The player keeps position, lives and score.
		 */
		public void resetFireState() {
			holdingFire = false;
			flashCount = 10;
			transitionStep = 32;
			playerState = 0;
			npcState = 0;
			for (int i = 0; i < leftFireFrame.length; i++) {
				leftFireFrame[i] = 10;
				leftFireColumn[i] = 0;
				rightFireFrame[i] = 10;
				rightFireColumn[i] = 0;
				boltTimer[i] = 0;
				boltFrame[i] = 0;
				boltX[i] = 0;
			}
			for (int i = 0; i < slotUsed.length; i++) {
				slotUsed[i] = false;
				slotKind[i] = 0;
				slotPending[i] = false;
				slotSource[i] = 0;
			}
			fireLock = 0;
			weaponX = 0;
			weaponY = 0;
			weaponState = 0;
			weaponTravel = 0;
		}

		public void drawCountdownDigits(Graphics g) {
			if (flashCount > 0 || transitionStep != 0) {
				g.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else if (transitionStep < 256)
					transitionStep += 32;
				else
					transitionStep = 0;
				game.textRenderer.drawText(g, GameStrings.stageTitles[2],
						192 - transitionStep, 64, 17, game.fontImage, 7, 11);
			}
		}

		/**
		 * Draws the gauge and score the same way as the scroll stage.
		 */
		public void drawFireCountdown(Graphics g) {
			g.setClip(0, 2, nuqiImage.getWidth(), nuqiImage
					.getHeight() >> 1);
			g.drawImage(nuqiImage, 0, 2, 0);

			g.setClip(0, 2, rageGauge, nuqiImage.getHeight() >> 1);
			g.drawImage(nuqiImage, 0, 2 - (nuqiImage.getHeight() >> 1), 0);

			game.textRenderer.drawText(g, game.pendingScore + "", 128, 2, 24,
					game.fontImage, 7, 11);
		}
	}

	/**
	 * Balance stage. The character leans toward meterSide and moves through levels 0-6 as
	 * meterValue climbs past meterThresholds. Holding the direction key opposite the lean pushes
	 * it back and can flip the lean side, while holding the same side speeds the fall. Score rises
	 * by 10 per step; above 1000 lightning strikes on a timer and must be dodged with a jump on
	 * key 5, and above 5000 wind sometimes pushes one way. Reaching the last frame on either side,
	 * or losing all lives, ends the stage.
	 */
	public final class ThunderStage {

		public Image balanceImage;/*** 天平表图像 */
		public Image warningImage;
		/**
		 * Character frame for each level on side 0. Side 1 adds 6, so frames 0-5 lean one way,
		 * 6-11 the other way, and 12 is upright.
		 */
		public int[] meterFrames = { 0, 1, 2, 3, 4, 5 };
		/**
		 * meterValue bounds for levels 0-5. Passing meterThresholds[level] while leaning moves up
		 * one level.
		 */
		public int[] meterThresholds = { 17, 33, 47, 59, 68, 74 };
		/**
		 * Lean level 0-6. Frame 5 or 11, which is set when the level-5 bound is passed, means a
		 * fall.
		 */
		public byte meterLevel;
		/**
		 * Lean side, 0 or 1, chosen at random at start.
		 */
		public byte meterSide;
		public int meterValue;/** 天平角度值 */
		public int meterSpeed;/** 天平角度速度*/
		/**
		 * Steps spent holding against the lean, 0-10, restarting after 10.
		 */
		public byte meterTick;
		/**
		 * Held direction key: 0 left, 1 right, -1 none.
		 */
		public byte meterTarget;
		/**
		 * Beam offset in levels, signed by side. The moving part of the scale is drawn 4 pixels
		 * per level.
		 */
		public int balanceX;
		/**
		 * Wind side: -1 for calm, otherwise 0 or 1.
		 */
		public int targetSide;
		/**
		 * Wind push per step, equal to 4 + windLevel.
		 */
		public int windStrength;
		/**
		 * Steps after a wind change before it starts to blow.
		 */
		public int changeDelay;
		/**
		 * Steps until the wind toggles between calm and blowing.
		 */
		public int cycleTimer;
		public boolean windActive;/*** 影响因素-风*/
		/**
		 * Wind level 1-3; it lights that many warning cells.
		 */
		public int windLevel;
		/**
		 * Frame of each warning cell. Cells 0-2 sit on the left, cell 3 is the centre lightning
		 * light, and cells 4-6 are on the right.
		 */
		public int[] meterPositions = { 2, 2, 2, 7, 5, 5, 5 };
		/**
		 * Steps until the next lightning strike. In the last 50 steps the centre light blinks and
		 * a countdown from 5 to 1 is shown.
		 */
		public int tiltTimer;
		public Image characterImage;/**操作人物*/
		public int characterFrame;
		/**
		 * Frame to restore after a jump.
		 */
		public int savedFrame;
		/**
		 * True during a jump; lightning only hurts when this is false.
		 */
		public boolean dashing;
		/**
		 * Jump frames left.
		 */
		public int dashFrames;
		/**
		 * Raises the character by this many pixels; a fall drives it down to -50.
		 */
		public int dashOffset;
		/**
		 * Half-frame side shift applied when the character falls.
		 */
		public int characterOffset;
		public Image chudianImage;
		/**
		 * Frames of the shock animation after a strike. Leaning and scoring pause until it ends.
		 */
		public int lightningCount;
		public Image leidianImage;/*闪电图片*/
		public boolean lightningOn;
		/**
		 * Set to 1 by a strike and cleared by the next paint, which draws the bolt once.
		 */
		public int lightningTimer;
		public Image lifeImage;/** 显示剩余英雄数*/

		public void releaseImages() {
			mapImage = null;
			nuqiImage = null;
			readyImage = null;
			goImage = null;
			balanceImage = null;
			warningImage = null;
			characterImage = null;
			chudianImage = null;
			leidianImage = null;
			lifeImage = null;
			System.gc();
		}

		public void updateScreenState() {
			if (targetScreen == currentScreen || targetScreen < 40)
				return;
			game.frameCounter = 0;
			switch (targetScreen) {
			case 40:
				resetIntroTimer();
				break;

			case 41:
				resetTimers();
				break;

			default:
				break;
			}
			currentScreen = targetScreen;
		}

		public int getNextState() {

			nextScreen = -1;

			switch (currentScreen) {

			case 40:
				updateIntro();
				break;

			case 41:
				updateThunderLogic();
				break;
			}

			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}

			return nextScreen;
		}

		public void paintState(Graphics graphics) {
			switch (currentScreen) {
			case 40:
				drawIntroScreen(graphics);
				break;
			case 41:
				drawThunderScene(graphics);
				break;
			}
		}

		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {

			case 40:
				onKeyPressNoop(keyEnum);
				break;

			case 41:
				handleThunderKey(keyEnum);
				break;

			}
		}

		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {

			case 40:
				onKeyReleaseNoop(keyEnum);
				break;

			case 41:
				handleThunderRelease(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		/**
		 * While no jump, shock or strike is in progress, score and lean advance. Lightning timing
		 * runs on every step; after that, a jump ends once its 5 frames are used up, and a strike
		 * on a grounded character costs a life.
		 */
		public void updateThunderLogic() {
			if (game.soundOn) {
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}
			}

			if (stageStarted == true && stageDone == false) {
				if (!dashing && dashFrames == 0 && !lightningOn && lightningTimer == 0 && lightningCount == 0) {
					updateThunderTimer();
					// 调用天平角度控制总函数
					updateMeter();
				}
				updateDifficulty();
				// After the jump frames, the lean frame is restored and the character drops back.
				if (dashing) {
					if (dashFrames > 0) {
						dashFrames--;
					} else {
						characterFrame = savedFrame;
						dashOffset = 0;
						dashOffset = 0;
						dashing = false;
					}
				}
				// 被闪电击中
				if (lightningTimer > 0 && !dashing && lightningCount == 0) {
					// The shock lasts 10 paints, and a strike only counts when no shock is already
					// running.
					lightningCount = 10;
					lives--;
				}
			}

			// 失去平衡或生命耗尽时人物落下
			if (characterFrame == 5 || characterFrame == 11 || lives == 0 && lightningCount == 0) {
				// Losing the last life forces the fall frame on the current side: frames below 5
				// fall to 5, and all others, including upright 12, fall to 11.
				if (lives == 0 && lightningCount == 0) {
					if (characterFrame < 5)
						characterFrame = 5;
					else
						characterFrame = 11;
				}
				// The falling frame is shifted half a frame toward its side; the sheet has 13
				// frames.
				if (characterFrame == 5)
					characterOffset = -characterImage.getWidth() / 13 / 2;
				else
					characterOffset = characterImage.getWidth() / 13 / 2;
				stageDone = true;
				// Drops the character 10 pixels per step until it is 50 below its rest position.
				if (dashOffset > -50)
					dashOffset -= 10;
			}
		}

		public void drawThunderScene(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 0, 0, 0);

			if (lightningCount == 0) {
				// 绘制英雄
				g.setClip((128 - characterImage.getWidth() / 13 >> 1)
								+ characterOffset, 59 - dashOffset,
						characterImage.getWidth() / 13, characterImage.getHeight());
				// x centres one of the 13 frames plus characterOffset, then shifts left by
				// characterFrame frame widths. y is 59 minus dashOffset, which raises the
				// character during a jump and lowers it during a fall.
				g.drawImage(characterImage, (128 - characterImage.getWidth() / 13 >> 1)
								+ characterOffset - characterFrame
								* characterImage.getWidth() / 13, 59 - dashOffset, 0);
			} else {
				// 绘制触电
				lightningCount--;
				// The shock replaces the character and alternates its two frames as lightningCount
				// falls.
				g.setClip(128 - chudianImage.getWidth() / 2 >> 1, 59, chudianImage.getWidth() / 2, chudianImage.getHeight());
				g.drawImage(chudianImage, (128 - chudianImage.getWidth() / 2 >> 1) - lightningCount % 2 * chudianImage.getWidth() / 2, 59, 0);
			}
			// 绘制闪电
			if (lightningTimer > 0) {
				lightningTimer--;
				g.setClip(10, 0, leidianImage.getWidth(), leidianImage.getHeight());
				g.drawImage(leidianImage, 10, 0, 0);
			}
			// 绘制英雄头像
			g.setClip(0, 0, 128, 128);
			for (int i = 0; i < lives; i++)
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 2, 0);

			drawPlayer(g);

			drawCountdownDigits(g);

			drawLightning(g);

			// 绘制游戏关卡切换时资源
			drawCountdown(g);

			// 绘制游戏分数
			drawScoreHud(g);

			paintStageFrame(g);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		/**
		 * Direction and jump keys work only outside title slides, shocks and jumps, after the
		 * start banners, before the end, and while the lean is below level 6.
		 */
		public void handleThunderKey(int keyEnum) {
			switch(keyEnum) {
			case 3:
				GameCanvas.state = -23;
				break;
			case 4:
			case 52:
			 	// Pressing left targets side 0 and restarts the push ramp.
			 	if (transitionStep == 0 && lightningCount == 0 && dashing != true && dashFrames == 0
			 			&& stageStarted == true && stageDone == false && meterLevel < 6) {
		        	   meterTarget = 0;
		        	   meterTick = 0;
		        }
				break;
			case 5:
				if (transitionStep == 0 && lightningCount == 0 && dashing != true && dashFrames == 0
						&& stageStarted == true && stageDone == false && meterLevel < 6) {
	                	// Jump: 5 frames, raised 15 pixels, upright frame. The lean frame is saved
	                	// and given back afterwards.
	                	dashing = true;
	                	dashFrames = 5;
	                	dashOffset = 15;
	                	savedFrame = characterFrame;
	    				characterFrame = 12;
				}
				break;
	    	case 6:
			case 54:
				if (transitionStep == 0 && lightningCount == 0 && dashing != true && dashFrames == 0
						&& stageStarted == true && stageDone == false && meterLevel < 6) {
						meterTarget = 1;
						meterTick = 0;
				}
				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			default:
				break;
	    	}
	    }

		public void handleThunderRelease(int keyEnum) {
			switch (keyEnum) {
			case 4:
			case 52:
				// Releasing either direction stops the push, and the lean then drifts on its own.
				meterTarget = -1;
				break;
			case 6:
			case 54:
				meterTarget = -1;
				break;
			default:
				break;
			}
		}

		private void resetIntroTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		private void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) {

				// ......................................
				// 初始化雷电关卡资源
				// ......................................
				characterImage = game.resources.loadImage("lee6");
				// Starts upright on frame 12, with no shock and no bolt.
				characterFrame = 12;
				savedFrame = characterFrame;
				dashing = false;
				dashFrames = 0;
				dashOffset = 0;
				chudianImage = game.resources.loadImage("chudian");
				lightningCount = 0;
				leidianImage = game.resources.loadImage("leidian");
				lightningOn = false;
				lightningTimer = 0;
				lifeImage = game.resources.loadImage("life");

				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				// 加载背景图片至内存
				mapImage = game.resources.loadImage("map7");
				nuqiImage = game.resources.loadImage("nuqi");
				readyImage = game.resources.loadImage("ready");
				goImage = game.resources.loadImage("go");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				// 初始化计分资源
				game.pendingScore = 0;

				rageGauge = 0;
				stageScroll = 0;
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;
				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				balanceImage = game.resources.loadImage("pingheng");
				warningImage = game.resources.loadImage("jingbao");

				meterLevel = 0;
				// 天平起始倾斜方向随机
				meterSide = (byte) ScreenUtil.randomInt(2);
				meterValue = 0;
				meterSpeed = 0;
				meterTick = 0;
				meterTarget = -1;
				lives = 3;
				balanceX = 0;
				targetSide = -1;
				windStrength = 0;
				changeDelay = 0;
				cycleTimer = 0;
				windActive = false;
				windLevel = 0;
				// tiltTimer starts at 50, but it only counts once the score passes 1000.
				tiltTimer = 50;
				transitionStep = 0;
				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			}else if (frameCounter == introLength - 2) {
				frameCounter++;
			}else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				targetScreen = 41;
			}
		}

		private void drawIntroScreen(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				g.setColor(shade, shade, shade);
				g.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(g, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int keyEnum) {
		}

		private void onKeyReleaseNoop(int keyEnum) {
		}

		/***
		 * 调用天平主要控制函数往左倾或往右倾
		 */
		public void updateMeter() {
			// Lean update, skipped during a title slide and once level 6 is reached.
			if (transitionStep == 0) {
				// Frame base: 0 for side 0, 6 for side 1.
				int frameBase = meterSide * 6;
				int push = 0;
				// 风向，-1 表示无风
				int windDir = -1;
				// Wind only acts once its delay has passed.
				if (windActive == true)
					windDir = targetSide;

				if (meterLevel < 6) {
					// Holding the direction opposite the lean ramps speed up to 5 and lowers the
					// value by 3 + speed + push. push is the wind strength when the wind blows the
					// same way as the key, -1 when it blows against it, and 0 when calm.
					if (meterTarget != meterSide && meterTarget != -1) {
						// 按键方向与倾斜方向相反，天平回正
						if (meterTick < 10) {
							meterTick++;
							if (meterSpeed < 5)
								meterSpeed++;
						} else {
							meterTick = 0;
						}

						if (windActive) {
							if (windDir == meterTarget)
								push = windStrength;
							else
								push = -1;
						}
						// With speed 5 and a helping wind of 5 the value falls 13 per step;
						// against the wind it falls 7.
						meterValue -= 3 + meterSpeed + push;

						// Falling below the current level's bound steps back one level. At level 0
						// the character goes upright and the lean side flips.
						if (meterLevel > 0) {
							if (meterValue < meterThresholds[meterLevel]) {
								meterLevel--;
								characterFrame = meterFrames[meterLevel] + frameBase;
							}
						} else {
							characterFrame = 12;
							if (meterSide == 0)
								meterSide = 1;
							else
								meterSide = 0;
						}
					} else {
						// No opposing key is held, so the wind strength is the push if the wind is
						// blowing.
						if (windActive)
							push = windStrength;

						// With no key held and wind blowing away from the lean, the value drops by
						// push - 3 - speed. A push of 5 lowers it by 2 at speed 0 and raises it by
						// 1 at speed 3.
						if (windDir != meterSide && push > 0 && meterTarget == -1) {
							// 风力推向相反的方向
							meterValue -= push - 3 - meterSpeed;
							if (meterLevel > 0) {
								if (meterValue < meterThresholds[meterLevel]) {
									meterLevel--;
									characterFrame = meterFrames[meterLevel] + frameBase;
								}
							} else {
								characterFrame = 12;
								if (meterSide == 0)
									meterSide = 1;
								else
									meterSide = 0;
							}
						} else {
							// Otherwise the lean grows by 2 + push + speed, or by 4 + push + speed
							// while holding the key on the lean side. When calm with no key, it
							// grows 2 per step, so bound 17 is passed after 9 steps.
							if (meterTarget == -1)
								meterValue += 2 + push + meterSpeed;
							else
								meterValue += 4 + push + meterSpeed;
							// Passing the bound shows this level's frame and moves up a level.
							// Passing the level-5 bound of 74 shows frame 5 or 11, which causes
							// the fall.
							if (meterLevel < meterThresholds.length
									&& meterValue > meterThresholds[meterLevel]) {
								characterFrame = meterFrames[meterLevel] + frameBase;
								meterLevel++;
							}
						}
						// Push speed drops by 1 per step whenever the opposite key is not held.
						if (meterSpeed > 0)
							meterSpeed--;
					}
				}
			}
		}

		public void updateThunderTimer() {
			// Adds 10 points per active step. The equality tests below rely on that step size to
			// catch 1000, 5000, 10000 and 15000, each of which starts a title slide.
			game.pendingScore = game.pendingScore + 10;

			// 每到一定分数后，前进到下一个阶段
			if (game.pendingScore == 5000 || game.pendingScore == 10000 || game.pendingScore == 15000
					|| game.pendingScore == 1000) {

				flashCount = 10;
				transitionStep = 32;
			}

			if (transitionStep == 0) {
				// 分数大于5000时，随机产生风
				if (game.pendingScore > 5000) {
					// Above 5000, the wind toggles between calm and a random side every 40, 80 or
					// 120 steps, and starts to blow 20 steps after each change.
					if (cycleTimer == 0) {
						if (targetSide == -1)
							targetSide = ScreenUtil.randomInt(2);
						else
							targetSide = -1;
						changeDelay = 20;
						cycleTimer = 40 * (ScreenUtil.randomInt(3) + 1);
						// Wind level grows with the score: 1 below 10000, 1-2 below 15000, and 1-3
						// above that.
						if (game.pendingScore < 10000)
							windLevel = 1;
						else if (game.pendingScore < 15000)
							windLevel = ScreenUtil.randomInt(2) + 1;
						else
							windLevel = ScreenUtil.randomInt(3) + 1;
						windStrength = 4 + windLevel;
						// Resets the side cells, then lights the windLevel cells nearest the
						// centre on the windward side, with frame 0 on the left or frame 3 on the
						// right.
						for (int i = 0; i < meterPositions.length; i++)
							if (i < 3)
								meterPositions[i] = 2;
							else if (i > 3)
								meterPositions[i] = 5;

						if (targetSide == 0) {
							for (int q = 3 - windLevel; q < 3; q++)
								meterPositions[q] = 0;
						} else if (targetSide == 1) {
							for (int r = 3 + windLevel; r > 3; r--)
								meterPositions[r] = 3;
						}

						// Blowing waits for changeDelay to reach 0.
						windActive = false;
					} else {
						cycleTimer--;
						changeDelay--;
						if (targetSide > -1 && changeDelay == 0)
							windActive = true;
					}
				}
			}
		}

		public void updateDifficulty() {
			// Above 1000 points, a strike happens when tiltTimer reaches 0, and the next one comes
			// 100 to 500 steps later. In the last 50 steps the centre cell alternates frames 7 and
			// 6.
			if (transitionStep == 0) {
				// 分数大于1000后，倒计时结束时落下闪电
				if (game.pendingScore > 1000) {
					if (tiltTimer == 0) {
						meterPositions[3] = 7;
						lightningTimer = 1;
						tiltTimer = 100 * (ScreenUtil.randomInt(5) + 1);
					} else {
						tiltTimer--;
						if (tiltTimer > 0 && tiltTimer <= 50)
							if (tiltTimer % 2 == 0)
								meterPositions[3] = 7;
							else
								meterPositions[3] = 6;
					}
				}
			}
		}

		public void drawPlayer(Graphics g) {

			// The scale image holds the fixed beam in its first 69 pixels and the moving part
			// after them.
			int beamWidth = 69;
			// The beam offset follows the lean: -level on side 0 and +level on side 1. It stops
			// changing once level 6 is reached.
			if (meterLevel < 6) {
				if (meterSide == 0)
					balanceX = -meterLevel;
				else
					balanceX = meterLevel;
			}
            g.setClip(0, 0, 128, 128);
			g.setClip(128 - beamWidth >> 1, 34, beamWidth, balanceImage.getHeight());
			g.drawImage(balanceImage, 128 - beamWidth >> 1, 34, 0);
			// 绘制天平上下移动部分
			g.setClip((128 - (balanceImage.getWidth() - beamWidth) >> 1) + 2 + (balanceX << 2), 29,
					balanceImage.getWidth() - beamWidth, balanceImage.getHeight());
			// The moving part is centred and shifted 4 pixels per level. The image is moved left
			// by 69 so that only that part shows inside the clip.
			g.drawImage(balanceImage, (128 - (balanceImage.getWidth() - beamWidth) >> 1) + 2
							+ (balanceX << 2) - beamWidth, 29, 0);
		}

		public void drawCountdownDigits(Graphics g) {
			g.setClip(0, 0, 128, 128);

			// Seven 8-pixel warning cells, 10 pixels apart starting at x 29. Each cell shows frame
			// meterPositions[i].
			for (int i = 0; i < 7; i++) {
				g.setClip(29 + i * 10, 14, 8, warningImage.getHeight());
				g.drawImage(warningImage, 29 + i * 10
									- (meterPositions[i] << 3), 14, 0);
			}

			// The countdown digit is tiltTimer / 10 + 1, so 49 to 40 show 5 and 9 to 1 show 1.
			if (tiltTimer > 0 && tiltTimer < 50)
				game.textRenderer.drawText(g,
						(tiltTimer / 10 + 1) + "", 64,
								4, 17, game.fontImage, 7, 11);
		}

		public void drawLightning(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0xffffff);
			// Fifteen random white streaks per frame, each 20 pixels tall, whose bottom ends lean
			// by twice the wind drift. Positions range over 0-147 and are shifted up-left by 10
			// and 20.
			int drift = 0;
			if (windActive == true) {
				if (targetSide == 1)
					drift = windStrength;
				else if (targetSide == 0)
					drift = -windStrength;
			}
			for (int i = 0; i < 15; i++) {
				int x = ScreenUtil.randomInt(148);
				int y = ScreenUtil.randomInt(148);
				g.drawLine(x - 10, y - 20, x - 10 + (drift << 1), y);
			}
		}

		public void drawScoreHud(Graphics g) {
			game.textRenderer.drawText(g, game.pendingScore + "", 128, 2, 24,
					game.fontImage, 7, 11);
		}

		public void drawCountdown(Graphics g) {
			if (flashCount > 0 || transitionStep != 0) {
				g.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else if (transitionStep < 256)
					transitionStep += 32;
				else
					transitionStep = 0;

				game.textRenderer.drawText(g, GameStrings.stageTitles[2],
						192 - transitionStep, 64, 17, game.fontImage, 7, 11);
			}
		}
	}

	/**
	 * Reaction stage. Each round, attackSize skeletons appear at distinct positions out of six,
	 * each with a shrinking red ring and the digit key that strikes it. Once that many digits are
	 * entered, or any ring runs out, resolveAttacks plays strikes on the matched positions and
	 * then attacks from the rest, each of which costs a life. Hits score 80 and build a combo, and
	 * chooseDifficulty raises the skeleton count and ring speed with the score.
	 */
	public final class SkeletonStage {

		/**
		 * Top-left (x, y) of each position's key marker.
		 */
		public int[] markerCoords = { 8, 90, 10, 68, 19, 49, 99, 90, 97, 68, 88, 49 };
		/**
		 * Position i is struck with digit slotMap[i]. Positions 0-2 are on the left and 3-5 on the
		 * right.
		 */
		public int[] slotMap = { 7, 4, 1, 9, 6, 3 };//骷髅位置对应的按键
		public Image signImage;
		public int idleTime;
		public boolean roundOver;
		/**
		 * Steps for which logic is frozen; set to 1 when a strike lands.
		 */
		public byte delayFrames;
		public int missCount;
		/**
		 * Ring timers drop one step every countdownRate canvas frames.
		 */
		public int countdownRate;
		public int attackSize;/*一次最大骷髅数 1 , 2 ,3*/
		/**
		 * This round's positions, stored as position + 4 (4-9); 0 marks a position already
		 * resolved.
		 */
		public int[] targetSlots = new int[6];
		/**
		 * Digits entered so far. It is -1 between rounds, and is set to attackSize when a ring
		 * runs out, which forces resolution.
		 */
		public int pressIndex;
		public int[] pressedKeys = new int[6];/*** 按键保存*/
		/**
		 * Resolution order. Positive entries are hit positions (+4), negative entries are missed
		 * positions, and hits come first.
		 */
		public int[] hitQueue = new int[3];
		/**
		 * Set once the round has been matched into hitQueue.
		 */
		public boolean queued;
		/**
		 * Resolution phase: 0 strikes, 1 wait for effects, 2 misses, 3 finish.
		 */
		public int phase;
		/**
		 * Next hitQueue entry to play.
		 */
		public int queueIndex;
		/**
		 * Asks for one white full-screen flash when the last of two or more strikes lands.
		 */
		public boolean comboReady;
		/**
		 * Steps of one-pixel map shake after a triple.
		 */
		public byte flashTimer;
		public int flashOffset;
		/**
		 * One flag per score band; the title slide runs only the first time each band is reached.
		 */
		public boolean[] bonusAwarded = new boolean[11];
		public Image comboWordImage;
		public Image characterImage;
		/**
		 * Character frame, one of five: 0 idle, 1 strike left, 2 strike right, 3 hurt by a
		 * right-side skeleton, 4 hurt by a left-side one.
		 */
		public int hitState;
		public int characterX;
		public int characterY;
		/**
		 * True while a strike or hurt pose is playing; it blocks new rounds and input.
		 */
		public boolean attacking;
		/**
		 * Steps the current pose holds.
		 */
		public int hitDelay;
		public Image skullImage;
		/**
		 * Path step for each position, or -1 when no skeleton is there.
		 */
		public int[] skeletonState = new int[6];
		public int[] skeletonX = new int[6];
		public int[] skeletonY = new int[6];
		/**
		 * Steps until a strike lands on the position, or -1 when idle.
		 */
		public int[] hitCooldown = new int[6];
		/**
		 * Ring radius and time left, starting at 12.
		 */
		public int[] skeletonTimer = new int[6];
		/**
		 * Skeleton frame: 0 and 2 are waiting with a ring on the left and right, 1 and 3 are
		 * attacking, and -1 means none.
		 */
		public int[] skeletonAnim = new int[6];
		/**
		 * Attack frames left before an attacking skeleton disappears.
		 */
		public int[] skeletonFrames = new int[6];
		/**
		 * Entry path for each position as (x, y) points. The left paths start off-screen on the
		 * left and the right ones off-screen on the right.
		 */
		public int[][] skeletonPaths = {
				{ -19, 76, -3, 74, 12, 76 },
				{ -18, 39, -3, 50, 21, 57 },
				{ -16, 8, 1, 19, 13, 37, 21, 57 },
				{ 102, 76, 86, 74, 71, 79 },
				{ 100, 39, 85, 50, 69, 67 },
				{ 98, 8, 81, 19, 69, 37, 61, 57 } };
		public Image beijiImage;
		/**
		 * Where the hit effect for each position is drawn.
		 */
		public int[] scoreBoxX = { 13, 16, 23, 74, 69, 59 };
		public int[] scoreBoxY = { 67, 55, 43, 65, 49, 41 };
		/**
		 * Hit effect frame 0-1 for each position, or -1 for none.
		 */
		public int[] skeletonFlash = new int[6];
		public Image lifeImage;/** 显示剩余英雄数*/

		public void releaseImages() {
			mapImage = null;
			signImage = null;
			readyImage = null;
			goImage = null;
			hudImage = null;
			comboWordImage = null;
			characterImage = null;
			skullImage = null;
			beijiImage = null;
			lifeImage = null;
			System.gc();
		}

		public void updateScreenState() {
			if (targetScreen == currentScreen || targetScreen < 40)
				return;
			game.frameCounter = 0;
			switch (targetScreen) {
			case 40:
				resetIntroTimer();
				break;

			case 41:
				resetTimers();
				break;

			default:
				break;
			}
			currentScreen = targetScreen;
		}

		public int getNextState() {
			nextScreen = -1;

			switch (currentScreen) {
			case 40:
				updateIntro();
				break;
			case 41:
				updateSkeletonLogic();
				break;
			default:
				break;
			}

			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}

			return nextScreen;
		}

		public void paintState(Graphics graphics) {
			switch (currentScreen) {
			case 40:
				drawIntroScreen(graphics);
				break;
			case 41:
				drawSkeletonScene(graphics);
				break;
			}
		}

		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyPressNoop(keyEnum);
				break;

			case 41:
				handleSkeletonKey(keyEnum);
				break;
			}
		}

		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {

			case 40:
				onKeyReleaseNoop(keyEnum);
				break;

			case 41:
				noOp(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		public void updateSkeletonLogic() {
			if (game.soundOn) {
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}
			}

			// A landed strike freezes logic for one step. Otherwise the pose expires, a round
			// starts when idle, and resolution moves forward.
			if (delayFrames > 0) {
				delayFrames--;
			} else {
				if (hitState != 0) {
					if (hitDelay == 0) {
						hitState = 0;
						attacking = false;
					} else {
						hitDelay--;
					}
				}
				if (stageStarted == true && stageDone == false && !attacking && transitionStep == 0)
					startRound();
				resolveAttacks();
			}
			// The stage only ends after the last pose has finished.
			if (lives == 0 && !attacking)
				stageDone = true;
		}

		public void drawSkeletonScene(Graphics g) {
			
            g.setClip(0,0,128,128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);

			// 背景关卡地图上下抖动设置
			if (flashTimer % 2 == 0)
				flashOffset = -1;
			else
                flashOffset = 1;
			
			// The map shakes one pixel up and down for flashTimer paints, then settles.
			if (flashTimer > 0)
				flashTimer--;
			else
				flashOffset = 0;
			
			//绘制场景图 
			g.drawImage(mapImage, 0, 128 - mapImage.getHeight() + flashOffset, 0);

			// 绘制骷髅群
			for (int i = 0; i < skeletonState.length; i++) {
				// Skeletons move one path point per paint and stop at the last point. Attacking
				// ones disappear after skeletonFrames more paints.
				if (skeletonState[i] > -1) {
					g.setClip(skeletonX[i], skeletonY[i], skullImage.getWidth() >> 2, skullImage.getHeight());
					g.drawImage(skullImage, skeletonX[i] - skeletonAnim[i] * (skullImage.getWidth() >> 2), skeletonY[i], 0);
					if (skeletonState[i] < (skeletonPaths[i].length >> 1) - 1) {
						skeletonState[i]++;
						skeletonX[i] = skeletonPaths[i][skeletonState[i] * 2];
						skeletonY[i] = skeletonPaths[i][skeletonState[i] * 2 + 1];
					}
					if (skeletonAnim[i] == 1 || skeletonAnim[i] == 3) {
						if (skeletonFrames[i] == 0) {
							skeletonState[i] = -1;
							skeletonAnim[i] = -1;
						} else {
							skeletonFrames[i]--;
						}
					}
				}
			}

			// 绘制骷髅被击中的效果
			for (int i = 0; i < skeletonFlash.length; i++) {
				// Hit effects show two frames, then end and release one count of shakeAmount,
				// which resolveAttacks waits for.
				if (skeletonFlash[i] > -1) {
					g.setClip(scoreBoxX[i], scoreBoxY[i], beijiImage.getWidth() >> 1, beijiImage.getHeight());
					g.drawImage(beijiImage, scoreBoxX[i] - skeletonFlash[i] * (beijiImage.getWidth() >> 1), scoreBoxY[i], 0);
					if (skeletonFlash[i] < 1)
						skeletonFlash[i]++;
					else {
						skeletonFlash[i] = -1;
						if (shakeAmount > 0)
							shakeAmount--;
					}
				}
			}

			// 人物站位
			g.setClip(characterX, characterY, characterImage.getWidth() / 5, characterImage.getHeight());
			g.drawImage(characterImage, characterX - hitState * characterImage.getWidth() / 5, characterY, 0);

			// Rings are hidden during the one-step freeze after a strike.
			if (delayFrames == 0)
				drawMarkers(g);
			drawScoreHud(g);
			
			paintStageFrame(g);

			// 显示剩余英雄
			g.setClip(0, 0, 128, 128);
			for (int i = 0; i < lives; i++)
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 2, 0);
			
			// 多个骷髅同时击杀时白屏闪烁
			if (comboReady == true) {
				g.setClip(0, 0, 128, 128);
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 128);
				comboReady = false;
			}
			drawCombo(g);
			drawCountdown(g);

			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		public void handleSkeletonKey(int keyEnum) {
			switch (keyEnum) {
			case 3:
				GameCanvas.state = -23;
				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			case 49:
				// Each digit key stores its number in the next pressedKeys entry while a round is
				// open and input is not blocked. Presses beyond attackSize are ignored.
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 1;
					pressIndex++;
				}
				break;
			case 51:
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 3;
					pressIndex++;
				}
				break;
			case 52:
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 4;
					pressIndex++;
				}
				break;
			case 54:
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 6;
					pressIndex++;
				}
				break;
			case 55:
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 7;
					pressIndex++;
				}
				break;
			case 57:
				if (stageStarted && !stageDone && !attacking && pressIndex > -1 && pressIndex < attackSize) {
					pressedKeys[pressIndex] = 9;
					pressIndex++;
				}
				break;
			default:
				break;
			}
		}

		public void noOp(int keyEnum) {
			switch (keyEnum) {
			default:
				return;
			}
		}

		private void resetIntroTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		private void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) 
			{   // 载入人物
				characterImage = game.resources.loadImage("lee8");
				hitState = 0;
				// 初始化人物初始位置
				characterX = (128 - characterImage.getWidth() / 5) >> 1;
				characterY = 75;
				attacking = false;
				hitDelay = 0;
				// 初始化骷髅群
				skullImage = game.resources.loadImage("kulou");
				// All positions start empty, with no strike pending and no effect.
				for (int i = 0; i < skeletonState.length; i++) {
					skeletonState[i] = -1;
					skeletonX[i] = 0;
					skeletonY[i] = 0;
					skeletonTimer[i] = 0;
					skeletonAnim[i] = -1;
					hitCooldown[i] = -1;
					skeletonFrames[i] = 0;
					skeletonFlash[i] = -1;
				}
				beijiImage = game.resources.loadImage("beiji");
				lifeImage = game.resources.loadImage("life");
				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				// 加载背景图片至内存
				mapImage = game.resources.loadImage("map9");
				readyImage = game.resources.loadImage("ready");
				goImage = game.resources.loadImage("go");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				// 初始化计分资源
				game.pendingScore = 0;

				// 初始化怒气值量
				rageGauge = 0;

				// 设置关卡起始播放标志
				stageScroll = 0;
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;
				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				// 初始化关卡相关游戏资源数据
				signImage = game.resources.loadImage("biaoji");
				hudImage = game.resources.loadImage("word2");
				comboWordImage = game.resources.loadImage("word7");

				idleTime = 0;
				roundOver = false;
				delayFrames = 0;
				missCount = 0;
				lives = 3;
				// First band: one skeleton per round and rings that tick every 3 frames, with no
				// round open yet.
				countdownRate = 3;
				attackSize = 1;
				pressIndex = -1;
				for (int i = 0; i < pressedKeys.length; i++) {
					pressedKeys[i] = 0;
					targetSlots[i] = 0;
				}

				for (int i = 0; i < hitQueue.length; i++)
					hitQueue[i] = 0;
				queued = false;
				phase = 0;
				queueIndex = 0;
				shakeAmount = 0;
				comboReady = false;
				flashTimer = 0;
				flashOffset = 0;
				bonusFlag = 0;
				bonusCount = 0;
				bonusLevel = 0;
				transitionStep = 0;

				for (int i = 0; i < bonusAwarded.length; i++)
					bonusAwarded[i] = false;

				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			}else if (frameCounter == introLength - 2) {
				frameCounter++;
			}else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				targetScreen = 41;
			}
		}

		private void drawIntroScreen(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				g.setColor(shade, shade, shade);
				g.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(g, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int keyEnum) {
		}

		private void onKeyReleaseNoop(int keyEnum) {
		}

		// 按键输入完成后，依次结算击中与未击中的骷髅
		public void resolveAttacks() {
			// Runs once all digits are in, or once a ring has run out.
			if (pressIndex == attackSize) {
				// The first pass matches each digit, in press order, against every open position;
				// a match moves that position to hitQueue and clears it, so a repeated digit
				// cannot hit it twice. Leftover positions are queued as misses after the hits. For
				// targets 4 (key 7) and 8 (key 6) with digits 6 then 1, hitQueue becomes 8, -4.
				if (!queued) {
					// 正数为击中的骷髅，负数为未击中的骷髅
					for (int i = 0; i < attackSize; i++) {
						for (int j = 0; j < attackSize; j++) {
							if (targetSlots[j] > 0 && pressedKeys[i] == slotMap[targetSlots[j] - 4]) {
								hitQueue[queueIndex] = targetSlots[j];
								targetSlots[j] = 0;
								queueIndex++;
							}
						}
					}
					for (int i = 0; i < attackSize; i++) {
						if (targetSlots[i] > 0) {
							hitQueue[queueIndex] = -targetSlots[i];
							targetSlots[i] = 0;
							queueIndex++;
						}
					}
					queueIndex = 0;
					queued = true;
				} else {
					// Phase 0 starts one strike at a time, each when the previous pose ends. The
					// pose faces the side of the key (1, 4 and 7 are on the left), and the strike
					// lands 3 steps later. A miss entry or the end of the queue moves on to the
					// next phase.
					if (phase == 0) {
						if (queueIndex < attackSize) {
							if (!attacking) {
								if (hitQueue[queueIndex] > 0) {
									attacking = true;
									hitCooldown[hitQueue[queueIndex] - 4] = 3;
									shakeAmount++;
									if (slotMap[hitQueue[queueIndex] - 4] != 1 && slotMap[hitQueue[queueIndex] - 4] != 4
											&& slotMap[hitQueue[queueIndex] - 4] != 7) {
										hitState = 2;
									} else {
										hitState = 1;
									}
									hitDelay = 3;
									queueIndex++;
								} else {
									phase++;
								}
							}
						} else {
							phase++;
						}
					} else if (phase == 1) {
						// Phase 1 waits for every hit effect and pose to end. If every entry was a
						// hit, the round is cleared and the next one is chosen; otherwise the
						// misses follow.
						if (shakeAmount == 0 && !attacking) {
							if (queueIndex == attackSize) {
								// Clears the entered digits and sets pressIndex back to -1, which
								// lets startRound begin a new round.
								while (pressIndex > -1) {
									pressedKeys[pressIndex] = 0;
									pressIndex--;
								}
								queueIndex = 0;
								phase = 0;
								chooseDifficulty();
							} else {
								phase++;
							}
						}
					} else if (phase == 2) {
						// Phase 2 plays each miss. The skeleton attacks from its side, the
						// character takes the matching hurt pose, a life is lost, and the combo
						// resets with its label shown.
						if (queueIndex < attackSize) {
							if (!attacking && hitQueue[queueIndex] < 0) {
								if (Math.abs(hitQueue[queueIndex]) - 4 < 3) {
									skeletonAnim[Math.abs(hitQueue[queueIndex]) - 4] = 1;
									skeletonFrames[Math.abs(hitQueue[queueIndex]) - 4] = 3;
									hitState = 4;
								} else {
									skeletonAnim[Math.abs(hitQueue[queueIndex]) - 4] = 3;
									skeletonFrames[Math.abs(hitQueue[queueIndex]) - 4] = 3;
									hitState = 3;
								}
								attacking = true;
								hitDelay = 3;
								if (lives > 0)
									lives--;
								bonusFlag = 10;
								bonusCount = 0;
								bonusLevel = 0;
								queueIndex++;
							}
						} else {
							phase++;
						}
					} else if (phase == 3 && !attacking && queueIndex == attackSize) {
						// Phase 3 clears the round the same way once the last pose ends.
						while (pressIndex > -1) {
							pressedKeys[pressIndex] = 0;
							pressIndex--;
						}
						queueIndex = 0;
						phase = 0;
						chooseDifficulty();
					}
					// Counts down each landed strike's 3-step delay. At 0 it scores 80, extends
					// the combo, removes the skeleton and starts its hit effect. If the final
					// queue entry lands in a round of two or three, the screen flashes, and a
					// triple also shakes the map.
					for (int i = 0; i < attackSize; i++) {
						if (hitQueue[i] > 0) {
							if (hitCooldown[hitQueue[i] - 4] > 0) {
								hitCooldown[hitQueue[i] - 4]--;
							} else if (hitCooldown[hitQueue[i] - 4] == 0) {
								hitCooldown[hitQueue[i] - 4]--;
								delayFrames = 1;
								if (i == attackSize - 1 && attackSize > 1) {
									comboReady = true;
									if (attackSize == 3)
										flashTimer = 8;
								}
								game.pendingScore += 80;
								bonusLevel++;
								// The combo counter wraps from 100 to 1, which keeps it to two
								// digits.
								if (bonusLevel > 99)
									bonusLevel = 1;
								// The combo label shows from the third hit in a row.
								if (bonusLevel > 2) {
									bonusFlag = 10;
									bonusCount = 0;
								}
								skeletonState[hitQueue[i] - 4] = -1;
								skeletonAnim[hitQueue[i] - 4] = -1;
								skeletonFlash[hitQueue[i] - 4] = 0;
							}
						}
					}
				}
			}
		}

		// 根据分数决定每轮骷髅数和倒计时速度
		public void chooseDifficulty() {
			// A roll of 0-9 splits into 7-9 (30%), 5-6 (20%) and 0-4 (50%), which set the skeleton
			// count for each band. At 4800-5599, for example, that means 3, 2 or 1 skeletons, with
			// rings ticking every 3 frames.
			int roll = ScreenUtil.randomInt(10);
			if (game.pendingScore >= 8800) {
				if (roll > 6)
					attackSize = 1;
				else if (roll > 4)
					attackSize = 3;
				else
					attackSize = 2;
				countdownRate = 1;
				if (!bonusAwarded[0]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[0] = true;
				}
			} else if (game.pendingScore >= 8000) {
				if (roll > 6)
					attackSize = 3;
				else if (roll > 4)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 1;
				if (!bonusAwarded[1]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[1] = true;
				}
			} else if (game.pendingScore >= 7200) {
				if (roll > 6)
					attackSize = 1;
				else if (roll > 4)
					attackSize = 3;
				else
					attackSize = 2;
				countdownRate = 2;
				if (!bonusAwarded[2]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[2] = true;
				}
			} else if (game.pendingScore >= 6400) {
				if (roll > 6)
					attackSize = 3;
				else if (roll > 4)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 2;
				if (!bonusAwarded[3]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[3] = true;
				}
			} else if (game.pendingScore >= 5600) {
				if (roll > 6)
					attackSize = 1;
				else if (roll > 4)
					attackSize = 3;
				else
					attackSize = 2;
				countdownRate = 3;
				if (!bonusAwarded[4]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[4] = true;
				}
			} else if (game.pendingScore >= 4800) {
				if (roll > 6)
					attackSize = 3;
				else if (roll > 4)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 3;
				if (!bonusAwarded[5]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[5] = true;
				}
			} else if (game.pendingScore >= 4000) {
				// The bands from 2400 to 4799 add doubles 30% of the time, with ring rates 3, 2
				// and then 1.
				if (roll > 6)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 1;
				if (!bonusAwarded[6]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[6] = true;
				}
			} else if (game.pendingScore >= 3200) {
				if (roll > 6)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 2;
				if (!bonusAwarded[7]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[7] = true;
				}
			} else if (game.pendingScore >= 2400) {
				if (roll > 6)
					attackSize = 2;
				else
					attackSize = 1;
				countdownRate = 3;
				if (!bonusAwarded[8]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[8] = true;
				}
			} else if (game.pendingScore >= 1600) {
				// Below 2400 only one skeleton appears. Below 800 no branch applies, so count and
				// rate stay as they were.
				attackSize = 1;
				countdownRate = 1;
				if (!bonusAwarded[9]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[9] = true;
				}
			} else if (game.pendingScore >= 800) {
				attackSize = 1;
				countdownRate = 2;
				if (!bonusAwarded[10]) {
					transitionStep = 32;
					flashCount = 10;
					bonusAwarded[10] = true;
				}
			}
		}

		public void drawMarker(Graphics g, int x, int y, int radius, int key) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0xff0000);
			// Ring of the given radius centred 12 pixels in from (x, y), so it shrinks as the
			// timer drops. The key digit is drawn over it and the sign image on top.
			g.fillArc(x - radius + 12, y - radius + 12, radius << 1, radius << 1, 0, 360);
			game.textRenderer.drawText(g, key + "",
					x + 16, y + 6, 24, game.fontImage, 7, 11);
			g.setClip(0, 0, 128, 128);
			g.drawImage(signImage, x, y, 0);
		}

		public void startRound() {
			// Opens a round only when input has been reset and no pose is playing.
			if (pressIndex == -1 && !attacking) {
				shuffleSlots(targetSlots, attackSize);
				// 小怪物一个个跳出来
				for (int i = 0; i < attackSize; i++) {
					// Left positions (0-2) wait with frame 0 and right ones with frame 2. Each
					// gets a 12-step ring and starts at the first point of its path.
					if (targetSlots[i] - 4 < 3)
						skeletonAnim[targetSlots[i] - 4] = 0;
					else
						skeletonAnim[targetSlots[i] - 4] = 2;
					skeletonTimer[targetSlots[i] - 4] = 12;
					skeletonState[targetSlots[i] - 4] = 0;
					skeletonX[targetSlots[i] - 4] = skeletonPaths[targetSlots[i] - 4][skeletonState[targetSlots[i] - 4] * 2];
					skeletonY[targetSlots[i] - 4] = skeletonPaths[targetSlots[i] - 4][skeletonState[targetSlots[i] - 4] * 2 + 1];
				}
				// Opens input and clears the old queue.
				pressIndex = 0;
				for (int i = 0; i < hitQueue.length; i++)
					hitQueue[i] = 0;
				queued = false;
			}
		}

		public void shuffleSlots(int[] slots, int count) {
			for (int i = 0; i < count; i++) {
				// Picks count distinct values from 4 to 9. Each draw is checked against the other
				// entries from the start, and any repeat is re-rolled and the check starts over.
				slots[i] = ScreenUtil.randomInt(6) + 4;
				int j = -1;
				while (j < count - 1) {
					if (i != ++j && slots[i] == slots[j]) {
						slots[i] = ScreenUtil.randomInt(6) + 4;
						j = -1;
					}
				}
			}
		}

		public void drawMarkers(Graphics g) {
			// While input is open, each waiting skeleton's ring shrinks every countdownRate canvas
			// frames. A ring reaching 0 closes input at once, so skeletons without an entered
			// digit count as misses.
			if (pressIndex != attackSize) {
				for (int i = 0; i < skeletonAnim.length; i++) {
					if (skeletonAnim[i] == 0 || skeletonAnim[i] == 2) {
						if (skeletonTimer[i] > 0) {
							if (game.frameCounter % countdownRate == 0)
								skeletonTimer[i]--;
							drawMarker(g, markerCoords[i * 2], markerCoords[i * 2 + 1], skeletonTimer[i], slotMap[i]);
						} else {
							pressIndex = attackSize;
						}
					}
				}
			}
		}

		/**
		 * Shows the combo label for bonusFlag paints, sliding it in 30 pixels per paint for two
		 * paints. A count of 10 or more adds its tens digit at x 53, and the ones digit is always
		 * drawn beside it.
		 */
		public void drawCombo(Graphics g) {
			g.setClip(0, 0, 128, 128);
			if (bonusFlag > 0) {
				if (bonusCount < 2)
					bonusCount++;
				if (bonusLevel > 0) {
					// The tier (0-3, from the tens of hits) picks the label through stageOrder;
					// the label moves from x 118 to 88.
					int tier = bonusLevel / 10;
					if (tier > 3)
						tier = 3;
					game.textRenderer.drawText(g, GameStrings.bonusLabels[stageOrder[tier]],
							118 - bonusCount * 30 + 30, 20, 20, game.fontImage, 7, 11);
					int tens = bonusLevel / 10;
					int ones = bonusLevel % 10;
					if (bonusLevel >= 10) {
						g.setClip(53, 15, hudImage.getWidth() / 10, hudImage.getHeight());
						g.drawImage(hudImage, 53 - tens * (hudImage.getWidth() / 10), 15, 0);
					}
					g.setClip(53 + hudImage.getWidth() / 10, 15, hudImage.getWidth() / 10, hudImage.getHeight());
					g.drawImage(hudImage, 53 + hudImage.getWidth() / 10 - ones * (hudImage.getWidth() / 10), 15, 0);
				} else {
					// A combo of 0 shows the first label, which is the case after a miss; it moves
					// from x 128 to 98.
					game.textRenderer.drawText(g, GameStrings.bonusLabels[0],
							128 - bonusCount * 30 + 30, 20, 20, game.fontImage, 7, 11);
				}
				bonusFlag--;
			}
		}

		public void drawCountdown(Graphics graphics) {
			if (flashCount > 0 || transitionStep != 0) {
				graphics.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else if (transitionStep < 256)
					transitionStep += 32;
				else
					transitionStep = 0;

				game.textRenderer.drawText(graphics, GameStrings.stageTitles[2],
						192 - transitionStep, 64, 17, game.fontImage, 7, 11);
			}
		}

		public void drawScoreHud(Graphics g) {
			game.textRenderer.drawText(g, game.pendingScore + "", 128, 2, 24,
					game.fontImage, 7, 11);
		}
	}

	/**
	 * Memory stage. Mode 1 shows pairsTotal cards one at a time, each with its number. Mode 2
	 * unrolls a scroll, and mode 3 deals nine cards with smoke, placing the shown cards at random
	 * among distinct decoys. The player moves a cursor over the 3 by 3 grid and must pick the
	 * shown cards in the order they were shown; a wrong pick costs a life. Clearing a round scores
	 * 50 per card and starts again with a sequence that may be longer, and losing all lives rolls
	 * the scroll up and ends the stage.
	 */
	public final class PuzzleStage {

		public Image cardImage;/**麻将牌图片*/
		public Image scrollImage;
		public Image cursorImage;
		public Image checkImage;
		/**
		 * Scroll segments shown, from 0 up to 160 / scroll image width.
		 */
		public int slideStep;
		/**
		 * True while the scroll rolls back up.
		 */
		public boolean sliding;
		/**
		 * Cards to remember, in order; entries past pairsTotal stay -1. Values 0-11 index the 4 by
		 * 3 card sheet.
		 */
		public int[] cardValues = new int[9];
		/**
		 * Card in each of the nine grid cells, left to right and top to bottom.
		 */
		public int[] slotCards = new int[9];//显示麻将的位置
		/**
		 * Reveal countdown for each shown card, starting at 50. Above 30 the card's number shows,
		 * from 30 to 1 the card itself, and the character is hidden while it runs.
		 */
		public int revealTimer;
		/**
		 * Cards to remember this round, from 1 up to 6.
		 */
		public int pairsTotal;
		/**
		 * Cards shown so far in mode 1.
		 */
		public int shownCount;
		public byte mode;/*出题 记忆 翻牌  消除*/
		/**
		 * Grid cell 0-8 under the cursor.
		 */
		public int cursorSlot;
		/**
		 * Cell index where a correct pick was made, otherwise -1.
		 */
		public int[] slotMatched = new int[9];
		/**
		 * Correct picks so far, which is also the index of the card to pick next.
		 */
		public int matchesDone;
		/**
		 * True while a wrong pick's cross is blinking; it blocks input.
		 */
		public boolean mismatchShown;
		public int mismatchTimer;
		/**
		 * Steps between the end of a round (or the loss of the last life) and what follows.
		 */
		public int endTimer;
		/**
		 * Rounds cleared. The sequence grows after rounds 2, 7, 12, 17 and 22.
		 */
		public int roundCounter;
		public Image characterImage;
		public int characterX;
		public int characterY;
        public Image lifeImage;
		public Image[] flagImages = new Image[2];
        /**
         * 0 shows the split flag pair, 1 shows the single flag while a card is being revealed.
         */
        public int flagFrame; 
		public Image smokeImage; //烟雾图片
		public int smokeFrame; //烟雾帧动画
		public int smokeX;
		public int smokeY;
		public Image ropeImage;
		public int ropeX;
		public int ropeY;
		/**
		 * Rope frame, toggled on each paint.
		 */
		public int ropeFrame;

		public void releaseImages() {
			mapImage = null;
			nuqiImage = null;
			readyImage = null;
			goImage = null;
			cardImage = null;
			scrollImage = null;
			cursorImage = null;
			checkImage = null;
			characterImage = null;
			lifeImage = null;
			for (int i = 0; i < flagImages.length; i++)
				flagImages[i] = null;

			smokeImage = null;
			ropeImage = null;
			System.gc();
		}

		public void updateScreenState() {
			if (targetScreen == currentScreen || targetScreen < 40)
				return;
			game.frameCounter = 0;
			switch (targetScreen) {
			case 40:
				resetIntroTimer();
				break;

			case 41:
				resetTimers();
				break;

			default:
				break;
			}
			currentScreen = targetScreen;
		}

		public int getNextState() {
			nextScreen = -1;
			switch (currentScreen) {
			case 40:
				updateIntro();
				break;

			case 41:
				updatePuzzleLogic();
				break;

			default:
				break;
			}

			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}
			return nextScreen;
		}

		public void paintState(Graphics graphics) {
			switch (currentScreen) {
			case 40:
				drawIntroScreen(graphics);
				break;

			case 41:
				drawPuzzleScene(graphics);
				break;

			default:
				break;
			}
		}

		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyPressNoop(keyEnum);
				break;

			case 41:
				handlePuzzleKey(keyEnum);
				break;
			}
		}

		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyReleaseNoop(keyEnum);
				break;

			case 41:
				noOp(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		public void updatePuzzleLogic() {
			if (game.soundOn) {
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}
			}
			if (stageStarted == true && stageDone == false) {
				checkRoundTimer();
				checkRoundWin();
			}
		}

		public void drawPuzzleScene(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 0, 0, 0);
			// The character stands only between reveals.
			if (revealTimer == 0)
				g.drawImage(characterImage, characterX, characterY, 0);
			if (flagFrame == 0) {
				g.setClip(42, 60, flagImages[0].getWidth() >> 1, flagImages[0].getHeight());
				g.drawImage(flagImages[0], 42, 60, 0);
				g.setClip(82, 60, flagImages[0].getWidth() >> 1, flagImages[0].getHeight());
				g.drawImage(flagImages[0], 82 - (flagImages[0].getWidth() >> 1), 60, 0);
			} else g.drawImage(flagImages[1], 33, 75, 0);

			drawRevealedCard(g);
			drawQuestion(g);
			drawSlide(g);
			
			drawScoreText(g);
			g.setClip(0, 0, 128, 128);
			for (int n = 0; n < lives; n++)
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * n, 2, 0);

			drawCountdown(g);

			paintStageFrame(g);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		public void handlePuzzleKey(int keyEnum) {
			switch (keyEnum) {
			case 2:
			case 50:
				// Grid keys work only after all nine cards are dealt, while picks remain and no
				// cross is blinking.
				if (pairsTotal != matchesDone && tickCount >= slotCards.length)      //翻牌后需要响应上下左右4个按键
					if (!mismatchShown && cursorSlot / 3 > 0)
						cursorSlot -= 3;

				break;
			case 3:
				GameCanvas.state = -23;
				break;
	    	case 4:
			case 52:
				// Left and right move through cells 0-8 in reading order, so they wrap across
				// rows; up and down move by 3 within the three rows.
				if (pairsTotal != matchesDone && tickCount >= slotCards.length)
					if (!mismatchShown && cursorSlot > 0)
						cursorSlot--;
				break;
	    	case 5:
				if (pairsTotal != matchesDone && tickCount >= slotCards.length)
					{
					// A matched cell cannot be picked again, and the pick is judged against the
					// next card in the sequence.
					if (!mismatchShown && slotMatched[cursorSlot] == -1)   //翻过的麻将不能再翻
								matchCard(cursorSlot, matchesDone);
					}
				break;
			case 6:
			case 54:
				if (pairsTotal != matchesDone && tickCount >= slotCards.length)
					if (!mismatchShown && cursorSlot < 8)
						cursorSlot++;

				break;
	    	case 8:
			case 56:
				if (pairsTotal != matchesDone && tickCount >= slotCards.length)
						if (!mismatchShown && cursorSlot / 3 < 2)
						cursorSlot += 3;

				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			default:
				break;
			}
		}

		public void noOp(int keyEnum) {
			switch (keyEnum) {
			default:
				return;
			}
		}

		private void resetIntroTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		private void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) {
				characterImage = game.resources.loadImage("lee9");
				characterX = (128 - characterImage.getWidth()) >> 1;
				characterY = 69;
				lifeImage = game.resources.loadImage("life");
				flagImages[0] = game.resources.loadImage("flag");
				flagImages[1] = game.resources.loadImage("flag1");
				flagFrame = 0;
				smokeImage = game.resources.loadImage("yanwu");
				smokeFrame = -1;
				smokeX = 0;
				smokeY = 0;
				ropeImage = game.resources.loadImage("zhujuan");
				ropeX = 160;
				ropeY = 0;
				ropeFrame = 0;
				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				mapImage = game.resources.loadImage("map10");
				readyImage = game.resources.loadImage("ready");
				goImage = game.resources.loadImage("go");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				game.pendingScore = 0;
				rageGauge = 0;
				stageScroll = 0;
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;
				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				cardImage = game.resources.loadImage("quanshu");
				scrollImage = game.resources.loadImage("zhujuan1");
				cursorImage = game.resources.loadImage("maobi");
				checkImage = game.resources.loadImage("duicuo");
				slideStep = 0;
				sliding = false;
				revealTimer = 0;
				// The first round asks for a single card.
				pairsTotal = 1;
				shownCount = 0;
				for (int i = 0; i < slotCards.length; i++) {
					slotCards[i] = -1;
					cardValues[i] = -1;
					slotMatched[i] = -1;
				}
				// Chooses the sequence: pairsTotal distinct values from 0-11.
				fillRandomSlots(cardValues, pairsTotal);
				mode = 0;
				tickCount = 0;
				cursorSlot = 0;
				matchesDone = 0;
				mismatchShown = false;
				// Length of the cross blink, in steps.
				mismatchTimer = 10;
				endTimer = 0;
				lives = 3;
				roundCounter = 0;
				transitionStep = 0;
				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			} else if (frameCounter == introLength - 2) {
				frameCounter++;
			} else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				targetScreen = 41;
			}
		}
		
		private void drawIntroScreen(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				g.setColor(shade, shade, shade);
				g.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(g, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int keyEnum) {
		}

		private void onKeyReleaseNoop(int keyEnum) {
		}

		public void drawCountdown(Graphics g) {
			if (flashCount > 0 || transitionStep != 0) {
				g.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else if (transitionStep < 256)
					transitionStep += 32;
				else
					transitionStep = 0;
				game.textRenderer.drawText(g, GameStrings.stageTitles[2],
						192 - transitionStep, 64, 17, game.fontImage, 7, 11);
			}
		}

		public void checkRoundWin() {
			// With no lives left the scroll rolls up, and 10 steps later the stage ends.
			if (lives == 0) {
				if (endTimer == 0) {
					sliding = true;
					mode = 2;
					matchesDone = 0;
					flagFrame = 0;
					endTimer = 10;
				}
				if (endTimer > 0) {
					endTimer--;
					if (endTimer == 0)
						stageDone = true;
				}
			}
		}

		public void checkRoundTimer() {
			if (lives > 0) {
				// Once every pick is correct it waits 10 steps, scores 50 per card, may lengthen
				// the sequence and start a title slide, rolls the scroll up, and draws a new
				// sequence for mode 1 to show.
				if (matchesDone == pairsTotal) {
					matchesDone = 0;
					endTimer = 10;
				}
				if (endTimer > 0) {
					endTimer--;
					if (endTimer == 0) {
						// 本回合结束，加分并开始新回合
						sliding = true;
						mode = 2;
						game.pendingScore += pairsTotal * 50;
						revealTimer = 0;
						roundCounter++;
						// The length becomes 2 after the second round, 3 after the 7th, and so on
						// up to 6 after the 22nd.
						if ((roundCounter == 2 || (roundCounter - 2) % 5 == 0) && pairsTotal < 6) {
							pairsTotal++;
							flashCount = 10;
							transitionStep = 32;
						}
						shownCount = 0;
						for (int i = 0; i < slotCards.length; i++) {
							slotCards[i] = -1;
							cardValues[i] = -1;
							slotMatched[i] = -1;
						}
						fillRandomSlots(cardValues, pairsTotal);
						tickCount = 0;
						cursorSlot = 0;
						matchesDone = 0;
						flagFrame = 0;
					}
				}
			}
		}

		/**
		 * A correct pick shows the left half of the check image in its cell. The grid starts at x
		 * (128 - 3 card widths)/2 and y (128 - sheet height)/2 + 8.
		 */
		public void drawCards(Graphics g) {
			g.setClip(0, 0, 128, 128);
			int baseX = 0;
			int baseY = 0;
			int offsetX = 0;
			int offsetY = 8;
			for (int i = 0; i < slotMatched.length; i++) {
				if (slotMatched[i] > -1) {
					int col = slotMatched[i] % 3;
					int row = slotMatched[i] / 3;
					g.setClip((128 - (cardImage.getWidth() >> 2) * 3 >> 1) + col * (cardImage.getWidth() >> 2) + offsetX,
							(128 - cardImage.getHeight() >> 1) + row * (cardImage.getHeight() / 3) + offsetY,
							checkImage.getWidth() >> 1, checkImage.getHeight());
					g.drawImage(checkImage,
							(128 - (cardImage.getWidth() >> 2) * 3 >> 1) + col * (cardImage.getWidth() >> 2) + offsetX,
							(128 - cardImage.getHeight() >> 1) + row * (cardImage.getHeight() / 3) + offsetY, 0);
				}
			}
			// A wrong pick blinks the right half of the check image over the cursor cell on even
			// steps of its 10-step timer, then clears.
			if (mismatchShown) {
				if (mismatchTimer > 0) {
					mismatchTimer--;
				} else {
					mismatchShown = false;
					mismatchTimer = 10;
				}
				int col = cursorSlot % 3;
				int row = cursorSlot / 3;
				if (mismatchTimer % 2 == 0) {
					g.setClip((128 - (cardImage.getWidth() >> 2) * 3 >> 1) + col * (cardImage.getWidth() >> 2) + offsetX,
							(128 - cardImage.getHeight() >> 1) + row * (cardImage.getHeight() / 3) + offsetY,
							checkImage.getWidth() >> 1, checkImage.getHeight());
					g.drawImage(checkImage,
							(128 - (cardImage.getWidth() >> 2) * 3 >> 1) + col * (cardImage.getWidth() >> 2) + offsetX
							- (checkImage.getWidth() >> 1),
							(128 - cardImage.getHeight() >> 1) + row * (cardImage.getHeight() / 3) + offsetY, 0);
				}
			}
		}

		/***
		 * 对比麻将函数
		 */
		public void matchCard(int slot, int answer) {
			// Compares the cell with the sequence card at index answer, which the caller passes as
			// matchesDone.
			if (slotCards[slot] == cardValues[answer]) {
				slotMatched[slot] = slot;
				if (matchesDone < pairsTotal)
					matchesDone++;
			} else {
				lives--;
				mismatchShown = true;
			}
		}

		public void drawCursor(Graphics g, int x, int y) {
			g.setClip(0, 0, 128, 128);
				g.drawImage(cursorImage, x+12, y, 0);
		}

		/**
		 * Fills the entries that are still -1 among the first count with random values 0-11,
		 * re-rolling until each differs from every other entry; entries already filled are kept.
		 * Twelve possible values are enough for all nine cells.
		 */
		public void  fillRandomSlots(int[] slots, int count) {
			for (int j = 0; j < count; j++)
				if (slots[j] == -1) {
					slots[j] = ScreenUtil.randomInt(12);
					int k = -1;
					while (k < count - 1) {
						if (j != ++k && slots[j] == slots[k]) {
							slots[j] = ScreenUtil.randomInt(12);
							k = -1;
						}
					}
				}
		}

		/**
		 * Drops each sequence card into a random empty cell, then fills the other cells with cards
		 * that repeat nothing already on the grid, so each shown card appears exactly once.
		 */
		public void assignCards() {
			int i = 0;
			for (int card = 0; card < pairsTotal; card++) {
				i = ScreenUtil.randomInt(9);
				while (slotCards[i] > -1)
					i = ScreenUtil.randomInt(9);
				slotCards[i] = cardValues[card];
			}
			fillRandomSlots(slotCards, slotCards.length);
		}

		public void drawRound(Graphics g) {
			// Mode 3 deals the cards in cell order, each one after a two-frame smoke puff at its
			// cell. After the ninth card it shows the picks, the brush cursor and the number of
			// picks left.
			if (mode == 3) {
				for (int i = 0; i < tickCount; i++) {
					int tileCol = slotCards[i] % 4;
					int tileRow = slotCards[i] / 4;
					int cellCol = i % 3;
					int cellRow = i / 3;
					g.setClip(((128 - ((cardImage.getWidth() >> 2) * 3)) >> 1)
							+ cellCol * (cardImage.getWidth() >> 2), ((128 - cardImage.getHeight()) >> 1)
							+ cellRow * (cardImage.getHeight() / 3),
							cardImage.getWidth() >> 2,
							cardImage.getHeight() / 3);
					g.drawImage(cardImage,
							((128 - ((cardImage.getWidth() >> 2) * 3)) >> 1)
									+ cellCol * (cardImage.getWidth() >> 2)
									- (cardImage.getWidth() >> 2) * tileCol,
							((128 - cardImage.getHeight()) >> 1) + cellRow
									* (cardImage.getHeight() / 3) - cardImage.getHeight() / 3
									* tileRow, 0);
				}

				int cursorCol = cursorSlot % 3;
				int cursorRow = cursorSlot / 3;
				// A new puff starts at the next cell whenever none is running.
				if (tickCount < slotCards.length && smokeFrame == -1) {   /*烟雾*/
					int smokeCol = tickCount % 3;
					int smokeRow = tickCount / 3;
					smokeX = ((128 - ((cardImage.getWidth() >> 2) * 3)) >> 1)
							+ smokeCol * (cardImage.getWidth() >> 2);
					smokeY = ((128 - cardImage.getHeight()) >> 1)
							+ smokeRow
							* (cardImage.getHeight() / 3) + 8;
					smokeFrame = 0;
				}

				if (tickCount >= slotCards.length) {
					drawCards(g);
					drawCursor(g, ((128 - ((cardImage.getWidth() >> 2) * 3)) >> 1)
							+ cursorCol * (cardImage.getWidth() >> 2),
							((128 - cardImage.getHeight()) >> 1)
									+ cursorRow * (cardImage.getHeight() / 3));
					game.textRenderer.drawText(
							g,
							(pairsTotal - matchesDone) + "", 64, 118, 33,
							game.fontImage, 7, 11);
				}

				if (tickCount < slotCards.length && smokeFrame >= 0) {
				    g.setClip(smokeX, smokeY, smokeImage.getWidth() >> 1, smokeImage.getHeight());
				    g.drawImage(smokeImage, smokeX - smokeFrame * (smokeImage.getWidth() >> 1),
					smokeY, 0);
				    if (smokeFrame < 1) {
				    	smokeFrame++;
				    } else {
				    	smokeFrame = -1;
				    	tickCount++;
				    }
				}
			}
		}

		public void drawQuestion(Graphics g) {
			// In mode 1, each time a reveal ends with the flag down, the next card is shown for 50
			// steps. After the last card the scroll unrolls in mode 2. Nothing moves on once lives
			// are 0.
			if (mode == 1) {
				g.setClip(0, 0, 128, 128);
				if (revealTimer == 0) {
					if (flagFrame == 0 && lives > 0) {
						flagFrame = 1;
						if (shownCount < pairsTotal) {
							shownCount++;
							revealTimer = 50;
						} else {
							mode = 2;
						}
					}
				} else {
					revealTimer--;
					// The flag drops when the number gives way to the card.
					if (revealTimer == 30 && flagFrame == 1)
						flagFrame = 0;
				}
				if (revealTimer > 30)
					game.textRenderer.drawText(g, shownCount + "",
							64, 84, 17, game.fontImage, 7, 11);
			}
		}

		public void drawRevealedCard(Graphics g) {
			if (revealTimer > 0 && revealTimer <= 30) {
				g.setClip(0, 0, 128, 128);
				// Draws the card being shown at the character's position, using column value % 4
				// and row value / 4 in the 4 by 3 sheet.
				int col = cardValues[shownCount - 1] % 4;
				int row = cardValues[shownCount - 1] / 4;
				g.setClip(characterX, characterY, cardImage.getWidth() >> 2, cardImage.getHeight() / 3);
				g.drawImage(cardImage, characterX - (cardImage.getWidth() >> 2) * col,
								characterY - cardImage.getHeight() / 3 * row, 0);
			}
		}

		/**
		 * Unrolling adds one scroll segment per paint until the scroll spans 160 pixels, and then
		 * the cards are placed and dealt. Rolling up removes one segment per paint and then
		 * returns to mode 1. Segments are drawn from the right, and the rope sits at the moving
		 * edge.
		 */
		public void drawSlide(Graphics g) {
			if (mode >= 2) {
				g.setClip(0, 0, 128, 128);
				if (mode == 2) {
					if (!sliding) {
						if (slideStep < 160 / scrollImage.getWidth())
							slideStep++;
						else {
							assignCards();
							tickCount = 0;
							mode = 3;
						}
					} else if (slideStep > 0)
						slideStep--;
					 else {
						sliding = false;
						mode = 1;
					}
				}
				for (int i = 160 / scrollImage.getWidth() - slideStep; i < 160 / scrollImage.getWidth(); i++)
					g.drawImage(scrollImage, i * scrollImage.getWidth(), (128 - scrollImage.getHeight()) >> 1, 0);
				if (ropeFrame == 0)
					ropeFrame = 1;
				else
					ropeFrame = 0;
				g.setClip(ropeX, ropeY, ropeImage.getWidth() >> 1, ropeImage.getHeight());
				g.drawImage(ropeImage, ropeX - (ropeImage.getWidth() >> 1)
								* ropeFrame, ropeY, 0);
				if (!sliding)
					ropeX = scrollImage.getWidth() * (160 / scrollImage.getWidth() - slideStep - 1);
				else
					ropeX = scrollImage.getWidth() * (160 / scrollImage.getWidth() - slideStep + 1);
				drawRound(g);
			}
		}

		public void drawScoreText(Graphics g) {
			game.textRenderer.drawText(g, game.pendingScore + "", 128, 2, 24,
					game.fontImage, 7, 11);
		}
	}

	/**
	 * Aim-and-charge stage played over three rounds. First a vertical and a horizontal line sweep
	 * a box, and key 5 fixes the aim. Then rings charge in waves while a pointer climbs a colour
	 * gauge, and key 5 again scores the shot from both. The tower counts the displayed score up to
	 * the real one, and after the third round the total becomes the score. If the 12-step timer
	 * runs out, a low random shot is fired.
	 */
	public final class ShooterStage {

		public Image crosshairImage;
		public Image portraitImage;
		public Image digitImage;
		public Image reelImage;
		public Image reel2Image;
		public Image reel3Image;
		public int meterWidth;/*放档条宽度*/
		public int meterHeight;/*放档条高度*/
		public int boxWidth;//110
		public int boxHeight;//31
		public int columnWidth;//85
		public int columnHeight;//121
		/**
		 * Horizontal aim position 0-110, bouncing in steps of 11.
		 */
		public int meterFill;
		/**
		 * True while meterFill is falling.
		 */
		public boolean meterRising;
		/**
		 * Vertical aim position, falling by 1 per paint from 30 to 0 and then back to 30.
		 */
		public int scrollPos;
		/**
		 * Gauge pointer 0-30, rising by 5 per paint and wrapping to 0.
		 */
		public int pointerY;
		/**
		 * Completed charge waves. Each adds 10 to the shot, and from 2 waves on the box shakes.
		 */
		public int hitPhase;
		/**
		 * Rings lit in the current wave, 0-10, adding one every third canvas frame.
		 */
		public int shotCounter;
		/**
		 * Pause counter between waves: after 10 rings it counts -1, 0, 1, and then a new wave
		 * starts.
		 */
		public int timeSlot;
		/**
		 * Paints left to show the title after a wave.
		 */
		public int labelTimer;
		public int[] stripeColors = { 16766977, 16761857, 16755713, 16749570, 16744706 };
		public int lastDirection;/*用于不重复动画*/
		/**
		 * Aim time left. It loses 1 every 16 canvas frames until the shot.
		 */
		public int timeLeft;
		/**
		 * Tower scroll speed (15, 5 or 2) while counting, also used as the ring shift.
		 */
		public int scrollSpeed;
		/**
		 * Y of the ten tower rings, spaced half a ring image height apart.
		 */
		public int[] ringPositions = new int[10];
		/**
		 * Frames of the two reel images; both are set to -1 once counting ends.
		 */
		public int[] reelFrames = new int[2];
		/**
		 * Score shown on the tower, counting up toward pendingScore.
		 */
		public int scoreDisplay;
		/**
		 * 0 aiming, 1 charging, 2 shot taken.
		 */
		public int stateFrame;
		/**
		 * Set when the timer ran out and the shot was fired for the player.
		 */
		public boolean roundDone;
		/**
		 * Rounds finished before the current one, 0-2.
		 */
		public byte roundCount;
		/**
		 * Sum of the finished rounds, shown at the top right.
		 */
		public int scoreTotal;
		/**
		 * Steps to wait on the finished tower before the next round.
		 */
		public byte delayTimer;
		public Image characterImage;
		/**
		 * Character frame: 0 ready, 1 after the shot.
		 */
		public int characterState;
		public Image fireImage;
		/**
		 * Frame of each ring: 0-1 in wave 0, 2-3 in waves 1-2, 4-5 after that.
		 */
		public int[] ringFrames = new int[10];

		public void releaseImages() {
			mapImage = null;
			readyImage = null;
			goImage = null;
			crosshairImage = null;
			portraitImage = null;
			digitImage = null;
			reelImage = null;
			reel2Image = null;
			reel3Image = null;
			characterImage = null;
			fireImage = null;
			System.gc();
		}

		public void updateScreenState() {
			if (targetScreen == currentScreen || targetScreen < 40)
				return;
			game.frameCounter = 0;
			switch (targetScreen) {

			case 40:
				resetStageTimer();
				break;

			case 41:
				resetTimers();
				break;

			default:
				break;
			}

			currentScreen = targetScreen;
		}

		public int getNextState() {
			nextScreen = -1;
			switch (currentScreen) {
			case 40:
				updateIntro();
				break;
			case 41:
				updateShooterLogic();
				break;
			default:
				break;
			}

			if (targetScreen < 40) {
				nextScreen = targetScreen;
				targetScreen = currentScreen;
			}

			return nextScreen;
		}

		public void paintState(Graphics graphics) {
			switch (currentScreen) {
			case 40:
				drawIntroBar(graphics);
				break;
			case 41:
				drawShooterScene(graphics);
				break;
			}
		}

		public void handleKeyPressState(int keyEnum) {
			switch (currentScreen) {
			case 40:
				onKeyPressNoop(keyEnum);
				break;
			case 41:
				handleShooterKey(keyEnum);
				break;
			}
		}

		public void handleKeyReleaseState(int keyEnum) {
			switch (currentScreen) {

			case 40:
				onKeyReleaseNoop(keyEnum);
				break;

			case 41:
				noOp(keyEnum);
				break;
			}
		}

		public void resetTimers() {
			frameCounter = 0;
		}

		/**
		 * Only starts the music here; the rest of this stage moves forward inside its paint
		 * methods.
		 */
		public void updateShooterLogic() {
			if (game.soundOn) {
				if (game.soundStatus != 1) {
					game.sound.loadTrack(0);
					game.sound.setVolume(game.soundLevel);
					game.sound.play(-1);
					game.soundStatus = 1;
				}
			}
		}

		public void drawShooterScene(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 0, 0, 0);
			g.setClip((128 - (characterImage.getWidth() >> 1)) >> 1, 128 - characterImage.getHeight() - 5,
					characterImage.getWidth() >> 1, characterImage.getHeight());
			g.drawImage(characterImage, ((128 - (characterImage.getWidth() >> 1)) >> 1)
					- characterState * (characterImage.getWidth() >> 1), 128 - characterImage.getHeight() - 5, 0);
			// The aim and charge displays are hidden during the title slide, which also pauses
			// their animation.
			if (transitionStep == 0) {
				drawMeter(g);
				drawTarget(g);
			}
			if (transitionStep == 0) {
				drawTower(g);
			}
			drawCountdown(g);
			drawBestScore(g);

			paintStageFrame(g);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[0], 1);
			ScreenUtil.drawSoftkeyIconPlain(g,
					game.softkeyImageAlt, GameStrings.softkeys[1], 2);
		}

		private void handleShooterKey(int keyNum) {
			switch (keyNum) {
			case 3:
				GameCanvas.state = -23;
				break;
			case 5:
				if (stageStarted && !stageDone) {
					// Key 5 moves from aiming to charging and then from charging to the shot. It
					// is ignored once a shot has scored, because pendingScore is then non-zero.
					if (game.pendingScore == 0 && transitionStep == 0 && stateFrame < 2) {
						stateFrame++;
						if (stateFrame == 2)
							fireRound();
					}
				}
				break;
			case 10:
				game.needsReset = true;
				GameCanvas.state = -13;
				break;
			default:
				break;
	    	}
		}

		public void noOp(int i) {
			switch (i) {
			default:
				return;
			}
		}

		public void resetStageTimer() {
			introLength = 19;
			frameCounter = 0;
		}

		public void updateIntro() {
			if (frameCounter <= introLength - 10) {
				frameCounter++;
			} else if (frameCounter == introLength - 9) {
				characterImage = game.resources.loadImage("lee10");
				characterState = 0;
				fireImage = game.resources.loadImage("fire6");
				for (int i = 0; i < 10; i++)
					ringFrames[i] = 0;
				frameCounter++;
			} else if (frameCounter == introLength - 8) {
				mapImage = game.resources.loadImage("map11");
				readyImage = game.resources.loadImage("ready");
				goImage = game.resources.loadImage("go");
				frameCounter++;
			} else if (frameCounter == introLength - 7) {
				// 初始化计分资源
				game.pendingScore = 0;

				// 初始化怒气值量
				rageGauge = 0;

				// 设置关卡起始播放标志
				stageScroll = 0;
				scrollOffset = -64;
				stageTimer = 0;
				stageStarted = false;
				stageDone = false;
				bannerOffset = -64;

				frameCounter++;
			} else if (frameCounter == introLength - 6) {
				crosshairImage = game.resources.loadImage("miaozhun");
				portraitImage = game.resources.loadImage("touxiang");
				digitImage = game.resources.loadImage("word2");
				reelImage = game.resources.loadImage("zhuantou");
				reel2Image = game.resources.loadImage("zhuantou2");
				reel3Image = game.resources.loadImage("zhuantou3");

				// These sizes set the steps: 110/10 = 11 pixels across, and 30/8 = 3 halved to 1
				// pixel down.
				meterWidth = 110;
				meterHeight = 30;
				boxWidth = 110;
				boxHeight = 31;
				columnWidth = 85;
				columnHeight = 121;
				meterFill = 0;
				scrollPos = meterHeight;
				meterRising = false;
				pointerY = 0;
				hitPhase = 0;
				shotCounter = 0;
				timeSlot = -1;
				labelTimer = 0;
				lastDirection = 0;
				timeLeft = 12;

				// Rings start stacked from the tower's bottom edge downward: (128 - 121)/2 + 121 =
				// 124, then every half ring image height.
				for (int i = 0; i < ringPositions.length; i++)
					ringPositions[i] = (128 - columnHeight >> 1)
							+ columnHeight + i * (reelImage.getHeight() >> 1);

				reelFrames[0] = 1;
				reelFrames[1] = 3;
				scrollSpeed = 0;
				scoreDisplay = 0;
				stateFrame = 0;
				roundDone = false;
				roundCount = 0;
				scoreTotal = 0;
				delayTimer = 10;
				frameCounter++;
			} else if (frameCounter == introLength - 5) {
				frameCounter++;
			} else if (frameCounter == introLength - 4) {
				frameCounter++;
			} else if (frameCounter == introLength - 3) {
				frameCounter++;
			}else if (frameCounter == introLength - 2) {
				frameCounter++;
			}else if (frameCounter == introLength - 1) {
				frameCounter++;
			} else {
				targetScreen = 41;
			}
		}
		
		private void drawIntroBar(Graphics g) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawRect(22, 54, 0x4f, 12);
			int j;

			for (j = 0; j < frameCounter; j++) {
				int shade = 0x40 + ((Math.abs(32 - (
						j * 4 & 0x3f))) << 2);
				g.setColor(shade, shade, shade);
				g.fillRect(24 + (j << 2), 56, 4, 9);
			}

			game.textRenderer.drawText(g, GameStrings.loadingText,
					64, 98, 17, game.fontImage, 7, 11);
		}

		private void onKeyPressNoop(int i) {
		}

		private void onKeyReleaseNoop(int i) {
		}

		/***
		 * 根据准星位置和时间计算本次得分
		 */
		public void fireRound() {
			// Score weights for each aim cell, peaking at 10 in the middle of each axis.
			int[] hFactors = { 1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1 };
			int[] vFactors = { 1, 3, 5, 7, 10, 7, 5, 3, 1 };
			// Aim cells are 11 pixels wide across (0-10) and 3 pixels tall down (0-10, capped at
			// 8).
			int stepX = meterWidth / 10;
			int stepY = meterHeight / 8;
			// A timed-out shot scores a random 5-14.
			if (timeLeft <= 0) {
				game.pendingScore = 5 + ScreenUtil.randomInt(10);
			} else {
				int hPos = meterFill / stepX;
				int vPos = scrollPos / stepY;
				if (hPos > hFactors.length - 1)
					hPos = hFactors.length - 1;
				if (vPos > vFactors.length - 1)
					vPos = vFactors.length - 1;
				// Example: meterFill 55 (cell 5, weight 10), scrollPos 12 (cell 4, weight 10), 6
				// rings, pointer 20 and one wave give (10 + 10 + 6 + 20) * 5 + 10 = 240.
				game.pendingScore = (hFactors[hPos] + vFactors[vPos] + shotCounter + pointerY) * 5
						+ hitPhase * 10;
			}
			powerFlag = true;
			characterState = 1;
		}

		/***
		 * 返回随机偏移一格后的位置，用于抖动效果
		 */
		public int[] randomTarget(int x, int y, int dist) {
			// Returns (x, y) moved by dist in one of eight directions, or unmoved for 8. The
			// choice always differs from the previous one.
			int ai[] = new int[2];
			ai[0] = x;
			ai[1] = y;
			// Re-rolls until the direction changes, so two jitters in a row never repeat.
			int cvir = lastDirection;
			
			while (lastDirection == cvir) 
				lastDirection = ScreenUtil.randomInt(9);
			
			switch (lastDirection) {
			
			case 0:
				ai[0] = x - dist;
				ai[1] = y - dist;
				break;

			case 1:
				ai[0] = x + dist;
				ai[1] = y + dist;
				break;

			case 2:
				ai[0] = x - dist;
				ai[1] = y + dist;
				break;

			case 3:
				ai[0] = x + dist;
				ai[1] = y - dist;
				break;

			case 4:
				ai[0] = x - dist;
				break;

			case 5:
				ai[0] = x + dist;
				break;

			case 6:
				ai[1] = y - dist;
				break;

			case 7:
				ai[1] = y + dist;
				break;

			default:
				break;
			}
			return ai;
		}

		public void drawRect(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
			g.setClip(0, 0, 128, 128);
			g.setColor(borderColor);
			// Filled box with a 1-pixel border: the border colour fills one pixel larger on each
			// side, then the fill colour covers the inside.
			g.fillRect(x - 1, y - 1, width + 2, height + 2);
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}

		/**
		 * Aim display, plus its sweep while aiming: the vertical line bounces between 0 and 110,
		 * and the horizontal line falls to 0 and restarts at 30. Once the aim is fixed, a red and
		 * yellow dot marks where the lines cross.
		 */
		public void drawMeter(Graphics g) {
			if (stageStarted == true) {
				int meterY = 4;
				int stepX = meterWidth / 10;
				int stepY = meterHeight / 8;
	
				if (stateFrame == 0 && roundDone == false) {
					if (meterRising == false) {
						if (meterFill < meterWidth) {
							meterFill = meterFill + stepX;
							if (meterFill == meterWidth)
								meterRising = true;
						}
					} else if (meterFill > 0) {
						meterFill = meterFill - stepX;
						if (meterFill == 0)
							meterRising = false;
					}
					if (scrollPos > 0)
						scrollPos = scrollPos - (stepY >> 1);
					else
						scrollPos = meterHeight;
				}

				drawRect(g, 128 - meterWidth >> 1, meterY, meterWidth, meterHeight, 0x00ffffff, 0);
				
				g.setColor(0xff0000);
				// The crosshair image is anchored by its bottom-left corner (Graphics anchor 36)
				// on the box's bottom edge.
				g.drawImage(crosshairImage, 128 - crosshairImage.getWidth() >> 1, meterY + meterHeight, 36);
				g.drawLine(128 - meterWidth >> 1, meterY + scrollPos, 128 - (128 - meterWidth >> 1) - 1, meterY + scrollPos);
				g.drawLine((128 - meterWidth >> 1) + meterFill, meterY, (128 - meterWidth >> 1) + meterFill, meterY
						+ meterHeight - 1);

				if (stateFrame > 0) {
					g.fillArc((128 - meterWidth >> 1) + meterFill - 5, meterY + scrollPos - 5,
							10, 10, 0, 360);
					g.setColor(0xffff00);
					g.fillArc((128 - meterWidth >> 1) + meterFill - 3, meterY + scrollPos - 3,
							6, 6, 0, 360);
				}
			}
		}

		/**
		 * Charge display once the aim is fixed: the box, portrait, rings and colour gauge. While
		 * charging, rings light one per three frames, then after a short pause a new wave begins
		 * with a title flash; from wave 2 on, the box and gauge jitter.
		 */
		public void drawTarget(Graphics g) {
			if (stateFrame > 0) {
				int boxY = 38;
				int gaugeY = boxY + boxHeight + 4;
				int boxPos[] = new int[2];
				if (hitPhase >= 2 && stateFrame <= 1 && roundDone == false) {
					boxPos = randomTarget(128 - boxWidth >> 1, boxY, 1);
				} else {
					boxPos[0] = 128 - boxWidth >> 1;
					boxPos[1] = boxY;
				}
				drawRect(g, boxPos[0], boxPos[1], boxWidth, boxHeight, 0x00ffffff, 0);

				// The portrait shows only while charging, hanging below the box.
				if (stateFrame == 1)
					g.drawImage(portraitImage, boxPos[0], boxPos[1] + boxHeight, 36);

				if (labelTimer > 0) {
					labelTimer--;
				    game.textRenderer.drawText(g, GameStrings.stageTitles[2], 64, boxY + 10, 17, game.fontImage, 7, 11);
				}

				g.setClip(0, 0, 128, 128);
				g.setColor(0xffffff);
				// Ten empty ring outlines, 5 pixels apart.
				for (int i = 10; i > 0; i--)
					g.drawArc(boxWidth - 55 + 5 * i, boxY + boxHeight - 6, 3, 3,
						0, 360);

				if (stateFrame == 1 && roundDone == false) {
					for (int j = 0; j < shotCounter; j++) {
						if (hitPhase < 1) {
							if (ringFrames[j] == 0)
								ringFrames[j] = 1;
							else
								ringFrames[j] = 0;
						} else if (hitPhase < 3) {
							if (ringFrames[j] == 2)
								ringFrames[j] = 3;
							else
								ringFrames[j] = 2;
						} else if (ringFrames[j] == 4)
							ringFrames[j] = 5;
						else
							ringFrames[j] = 4;
						// Lit ring j is drawn 5 pixels further left per index, cropped to one of
						// six fire frames.
						g.setClip(boxWidth - 7 - 5 * j, boxY
										+ boxHeight - 16,
							fireImage.getWidth() / 6, fireImage.getHeight());
						g.drawImage(fireImage, boxWidth - 7 - 5 * j
								- ringFrames[j] * fireImage.getWidth() / 6,
								boxY + boxHeight - 14, 0);
					}

					// After the tenth ring, timeSlot runs -1, 0, 1 before the wave resets. After
					// the shot it runs to 2 and stops.
					if (shotCounter < 10) {
						if (game.frameCounter % 3 == 0)
							shotCounter++;
					} else if (timeSlot < 1)
						timeSlot++;
					else {
						shotCounter = 0;
						hitPhase++;
						timeSlot = -1;
						labelTimer = 10;
					}
				} else if (timeSlot < 2)
					timeSlot++;
				g.setClip(0, 0, 128, 128);
				int[] gaugePos = new int[2];
				if (hitPhase >= 2 && stateFrame <= 1 && roundDone == false) {
					gaugePos = randomTarget(128 - boxWidth >> 1, gaugeY, 1);
				} else {
					gaugePos[0] = 128 - boxWidth >> 1;
					gaugePos[1] = gaugeY;
				}
				// Gauge: four 6-pixel stripes, then the last colour fills the rest of the 30
				// pixels, all 15 pixels wide.
				for (int k = 0; k < stripeColors.length - 1; k++) {
					g.setColor(stripeColors[k]);
					g.fillRect(gaugePos[0], gaugePos[1] + k * 6, 15, 6);
				}

				g.setColor(stripeColors[stripeColors.length - 1]);
				g.fillRect(gaugePos[0], gaugePos[1] + (stripeColors.length - 1) * 6, 15, 30 - (stripeColors.length - 1) * 6);

				g.setColor(0xffffff);
				g.drawRect(gaugePos[0] - 1, gaugePos[1] - 1, 16, 31);

				// The pointer climbs 5 per paint and wraps once above 30, so it cycles 0, 5 ...
				// 30, 0.
				if (stateFrame == 1 && roundDone == false) {
					pointerY += 5;

					if (pointerY > 30)
						pointerY = 0;

				}

				g.setColor(0xff0000);

				// The pointer line is drawn pointerY pixels up from the bottom of the gauge.
				g.drawLine(gaugePos[0], (gaugePos[1] + 30) - 1 - pointerY, gaugePos[0] + 15 - 1, (gaugePos[1] + 30) - 1 - pointerY);
			}
		}

		public void scrollTargets(int y) {
			// Moves all rings up by the scroll speed (20 when the speed is 5 or more) until the
			// first ring passes y. Then the rings shift one place and the last one moves down half
			// a ring height.
			if (ringPositions[0] > y) {
				for (int i = ringPositions.length - 1; i > -1; i--)
					if (scrollSpeed / 5 > 0)
						ringPositions[i] = ringPositions[i] - 20;
					else
						ringPositions[i] = ringPositions[i] - scrollSpeed;
			} else {
				for (int j = 0; j < ringPositions.length - 1; j++)
					ringPositions[j] = ringPositions[j + 1];

				ringPositions[ringPositions.length - 1] += reelImage.getHeight() >> 1;
			}
		}

		public void drawScroll(Graphics g, Image image, int x, int y, int frame) {
			// Draws the given frame of a four-frame strip.
			g.setClip(x, y, image.getWidth() >> 2, image.getHeight());
			g.drawImage(image, x - frame * (image.getWidth() >> 2), y, 0);
		}

		// 绘制倒计时和滚动计分塔
		public void drawTower(Graphics g) {
			// The tower box is centred, and the timer is drawn above it, right of centre.
			int left = 128 - columnWidth >> 1;
			int top = 128 - columnHeight >> 1;
			int textY = 39 + boxHeight + 30;
			// The timer counts down only before the shot. Reaching 0 fires a random shot and marks
			// roundDone.
			if (stageStarted && timeLeft > 0) {
				if (timeLeft > 0 && stateFrame < 2) {
					if (game.frameCounter % 16 == 0)
						timeLeft--;
				}
				if (timeLeft == 0) {
					fireRound();
					roundDone = true;
				}
				drawNumber(g, timeLeft, 128 - ((128 - boxWidth >> 1) + 40) + 20, textY - 30, false);
			}
			// After the shot, the tower counts the score up, jitters while the display is more
			// than 15 behind, scrolls the rings while still counting, and shows the displayed
			// score on top.
			if (stateFrame == 2 || roundDone) {
				updateTower();
				int[] pos = new int[2];
				if (!roundDone) {
					if (scoreDisplay < game.pendingScore - 15 && !stageDone) {
						pos = randomTarget(left, top, 1);
					} else {
						pos[0] = left;
						pos[1] = top;
					}
				} else {
					pos[0] = left;
					pos[1] = top;
				}
				drawRect(g, pos[0], pos[1], columnWidth, columnHeight, 0x00ffffff, 0);
				if (!stageDone && scoreDisplay != game.pendingScore)
					scrollTargets(top + 80 - scrollSpeed);
				g.setClip(left, top, columnWidth, columnHeight);
				for (int i = 9; i > -1; i--) {
					if (i % 2 == 0)
						g.drawImage(reelImage, left + (columnWidth >> 1) - 1, ringPositions[i], 17);
					else
						g.drawImage(reelImage, left + (columnWidth >> 1) + 1, ringPositions[i], 17);
				}
				drawScroll(g, reel2Image, left + (columnWidth - (reel2Image.getWidth() >> 2) >> 1),
						top + 80 - 20 - scrollSpeed, reelFrames[1]);
				drawScroll(g, reel3Image, left + (columnWidth - (reel3Image.getWidth() >> 2) >> 1),
						top + 80 - 40 - scrollSpeed, reelFrames[0]);
				if (scoreDisplay < game.pendingScore - 15 && !stageDone)
					drawNumber(g, scoreDisplay, left + (columnWidth >> 1) + 8, top, true);
				else
					drawNumber(g, scoreDisplay, left + (columnWidth >> 1) + 8, top, false);
			}
		}

		// 显示分数逐步追上实际分数，结束后进入下一回合
		public void updateTower() {
			// Counts the shown score toward pendingScore: by 10 per step while more than 10
			// behind, by 1 every 4th frame when 6-10 behind, and by 1 every 8th frame when 1-5
			// behind, with slower reels each time. At the target it stops the reels and either
			// ends the stage on the third round or, after 10 steps, starts the next round.
			if (!stageDone) {
				if (scoreDisplay < game.pendingScore - 10) {
					for (int k = 0; k < 2; k++) {
						if (k == 1) {
							if (reelFrames[k] == 3)
								reelFrames[k] = 2;
							else
								reelFrames[k] = 3;
						} else if (reelFrames[k] == 1) {
							reelFrames[k] = 3;
						} else {
							reelFrames[k] = 1;
						}
					}
					scrollSpeed = 15;
					scoreDisplay += 10;
				} else if (scoreDisplay < game.pendingScore - 5) {
					for (int k = 0; k < 2; k++) {
						if (reelFrames[k] < 3)
							reelFrames[k]++;
						else
							reelFrames[k] = 0;
					}
					scrollSpeed = 5;
					if (game.frameCounter % 4 == 0)
						scoreDisplay++;
				} else if (scoreDisplay < game.pendingScore) {
					if (game.frameCounter % 2 == 0) {
						for (int k = 0; k < 2; k++) {
							if (reelFrames[k] < 3)
								reelFrames[k]++;
							else
								reelFrames[k] = 0;
						}
					}
					scrollSpeed = 2;
					if (game.frameCounter % 8 == 0)
						scoreDisplay++;
				} else {
					for (int k = 0; k < 2; k++)
						reelFrames[k] = -1;
					// A round completes only with a non-zero score, and a fired shot always scores
					// at least 5.
					if (game.pendingScore > 0) {
						// On the third round the total replaces the score, so the canvas sees the
						// stage total.
						if (roundCount >= 2) {
							stageDone = true;
							scoreTotal = scoreTotal + game.pendingScore;
							game.pendingScore = scoreTotal;
						} else if (delayTimer == 0) {
							// Otherwise the round is added to scoreTotal and every aiming,
							// charging and tower value is restored as at load. Setting
							// pendingScore back to 0 makes key 5 work again.
							flashCount = 10;
							transitionStep = 32;
							roundCount++;
							scoreTotal = scoreTotal + game.pendingScore;
							characterState = 0;
							for (int i = 0; i < 10; i++)
								ringFrames[i] = 0;
							meterFill = 0;
							scrollPos = meterHeight;
							meterRising = false;
							pointerY = 0;
							hitPhase = 0;
							shotCounter = 0;
							timeSlot = -1;
							labelTimer = 0;
							lastDirection = 0;
							timeLeft = 12;
							for (int i = 0; i < ringPositions.length; i++)
								ringPositions[i] = (128 - columnHeight >> 1)
										+ columnHeight + i * (reelImage.getHeight() >> 1);
							reelFrames[0] = 1;
							reelFrames[1] = 3;
							scrollSpeed = 0;
							scoreDisplay = 0;
							stateFrame = 0;
							roundDone = false;
							game.pendingScore = 0;
							delayTimer = 10;
						} else {
							delayTimer--;
						}
					}
				}
			}
		}

		public void drawCountdown(Graphics g) {
			if (flashCount > 0 || transitionStep != 0) {
				g.setClip(0, 0, 128, 128);
				if (flashCount > 0) {
					if (transitionStep < 128)
						transitionStep += 32;
					else {
						transitionStep = 128;
						flashCount--;
					}
				} else {
					if (transitionStep < 256)
						transitionStep += 32;
					else
						transitionStep = 0;
				}
				// The title index grows with the round, so each round shows its own title starting
				// from entry 2.
				game.textRenderer.drawText(g,
						GameStrings.stageTitles[2 + roundCount] + "",
						192 - transitionStep, 64, 17, game.fontImage, 7, 11);
			}
		}

		/***
		 * 绘制4位数字，前导零不显示
		 */
		public void drawNumber(Graphics g, int value, int rightX, int y, boolean shaking) {
			// Splits the value into four decimal digits and starts drawing at the first non-zero
			// one, so 240 shows 240 and 0 shows nothing. Digits are right-aligned on rightX using
			// the ten-cell digit strip.
			int digits[] = new int[4];
			boolean hasPart = false;
			digits[0] = value / 1000;
			digits[1] = value % 1000 / 100;
			digits[2] = value % 100 / 10;
			digits[3] = value % 10;
			for (int j = 0; j < digits.length; j++) {
				// Once any earlier digit is non-zero, later zeros are drawn too.
				for (int cursor = j; cursor > -1; cursor--)
					if (digits[cursor] > 0) {
						hasPart = true;
						break;
					}
				if (hasPart) {
					int pos[] = new int[2];
					if (!shaking) {
						pos[0] = rightX - (digits.length - 1 - j) * (digitImage.getWidth() / 10);
						pos[1] = y;
					} else {
						pos = randomTarget(rightX - (digits.length - 1 - j) * (digitImage.getWidth() / 10), y, 1);
					}
					g.setClip(pos[0], pos[1], digitImage.getWidth() / 10, digitImage.getHeight());
					g.drawImage(digitImage, pos[0] - digits[j] * (digitImage.getWidth() / 10), pos[1], 0);
				}
			}

		}

		public void drawBestScore(Graphics g) {
			game.textRenderer.drawText(g, scoreTotal + "", 128, 0, 24,
					game.fontImage, 7, 11);
		}
	}

	/**
	 * Shared banner sequence. Before play, titles 0 and 1 each slide in at 30 pixels per frame,
	 * hold 10 frames at x 64 and slide out; from -64 the slide in takes five frames (to 86,
	 * clamped to 64). After the second title, play starts. After stageDone, a timed sequence of
	 * the same speed runs and then the menu is rebuilt.
	 */
	public void paintStageFrame(Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		if (stageStarted == false) {
			if (stageTimer == 0)
				scrollOffset = scrollOffset + 30;
			else
				stageTimer--;

			if (stageScroll == 0 || stageScroll == 2) {

				if (scrollOffset >= 64) {
					scrollOffset = 64;
					stageTimer = 10;
					stageScroll++;
				}

			} else if (stageScroll == 1 || stageScroll == 3) {
				if (scrollOffset >= 192) {
					scrollOffset = -64;
					stageScroll++;
				}

			} else {
				// Starting play also opens the first bonus round in the scroll stage and the first
				// reveal in the puzzle stage.
				stageStarted = true;
				if (GameCanvas.levelOrder[GameCanvas.levelIndex] == 0) {
					scrollStage.inBonus = true;
					scrollStage.reverse = true;
				} else if (GameCanvas.levelOrder[GameCanvas.levelIndex] == 4) {
					puzzleStage.mode = 1;
				}
			}

			if (stageScroll < 2) {
				game.textRenderer
						.drawText(graphics, GameStrings.stageTitles[0],
								128 - scrollOffset, 64, 17, game.fontImage, 7,
								11);
			} else if (stageScroll < 4) {
				game.textRenderer
						.drawText(graphics, GameStrings.stageTitles[1],
								128 - scrollOffset, 64, 17, game.fontImage, 7,
								11);
			}
		} else {
			// From -64 the end offset clamps at 64 after five frames, holds for 10, then takes six
			// more frames to pass 224. On the frame after that, the canvas returns to a new menu
			// with selection 0.
			if (stageDone == true) {
				if (stageTimer == 0)
					bannerOffset = bannerOffset + 30;
				else
					stageTimer--;
				if (stageScroll == 4) {
					if (bannerOffset >= 64) {
						bannerOffset = 64;
						stageTimer = 10;
						stageScroll++;
					}
				} else if (stageScroll == 5) {
					if (bannerOffset >= 224) {
						stageScroll++;
					}
				} else {
					// 关卡结束，返回菜单
					GameCanvas.menu = null;
					GameCanvas.menu = new MenuScreen(game);
					game.selectIndex = 0;
					MenuScreen.selectedIndex = 0;
					GameCanvas.state = -20;
				}
			}
		}
	}
}
