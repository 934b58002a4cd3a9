/*
 * Runs one of four mini-games, chosen by GameScreen.stageOrder[GameScreen.stageIndex], through one
 * shared lifecycle. The constructor builds the scene object, changeScene calls its enter,
 * updateScene its update, renderScene its paint and handleKey its key handler, and disposeScene
 * drops its images. Each scene has two sub-states in currentScene: 40 for a stepped loading screen
 * and 41 for play. Loading only records a request for 41, and the switch takes effect on the next
 * enter. Static fields such as gauge, lives, distance, gameOver and frameIndex carry state between
 * the scenes and renderTransition, which slides in the start labels, sets ready and, after game
 * over, rebuilds the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {
   /**
    * Smash scene: strike effects still playing. Each strike that lands adds one, and each finished
    * two-frame effect removes one. Phase 1 of checkMatches waits for this to reach zero before it
    * ends a round.
    */
   public static int activeHits;
   /**
    * Smash scene: the streak of strikes that landed. It is reset to 0 on every miss and wraps back
    * to 1 once it passes 99.
    */
   public static int hits;
   /**
    * Intro scene progress in a run. It is set to the gauge when a question run starts and raised
    * by the gauge after each hit; no question is issued or accepted once it reaches
    * distanceLimits[level].
    */
   public static int distance;
   /**
    * Shoot scene: caught shots whose bonus animation has finished. awardBonus turns each one into
    * 100 points, at most one per tick.
    */
   public static int medals;
   /**
    * Set by a scene when play ends. Once ready is true, renderTransition then runs its game-over
    * steps, which lead back to a new MenuScreen.
    */
   public static boolean gameOver;
   /**
    * Lives for the shoot and smash scenes. Both set it to 3 while loading and draw one icon per
    * life.
    */
   public static int lives;
   /**
    * Drawn as a fill width of up to 60 pixels inside a 62-pixel outline. The intro and shoot
    * scenes start it at 60; the smash and aim scenes start it at 0.
    */
   public static int gauge;
   /**
    * Loading progress counter in every scene, one bar cell per step. After loading, the intro
    * scene reuses it as its position in frameSequence.
    */
   public static int frameIndex;
   /**
    * Request handed back by a scene's update, -1 meaning none. It is written and read only through
    * the two static accessors below.
    */
   private int pendingScene;
   public GameScreen host;
   public IntroScene introScene;
   public ShootScene shootScene;
   public SmashScene smashScene;
   public AimScene aimScene;
   /**
    * Step of renderTransition. Phases 0 to 3 slide the two start labels in and out, 4 starts play,
    * and phases 4 to 6 then run the game-over steps.
    */
   public int phase;
   /**
    * Horizontal slide of the start labels, which are drawn at x = 128 - slideX. A value of 64 puts
    * them at the centre of the 128-pixel screen.
    */
   public int slideX;
   /**
    * Hold at the centre of a slide, in painted frames. While it is above zero, slideX and fadeX do
    * not move.
    */
   public int waitTicks;
   /**
    * False while the start labels play. renderTransition sets it at phase 4, and every scene
    * ignores play keys and most game logic until then.
    */
   public boolean ready;
   /**
    * Counter for the game-over steps. It moves like slideX, but nothing is drawn from it.
    */
   public int fadeX;
   /**
    * Number of loading steps. Every scene sets it to 19, so loadStep does its work when frameIndex
    * is 10, 12 and 13 and requests play once frameIndex reaches 19.
    */
   public int stepTotal;
   /**
    * Intro scene flag. playStep sets it when a hit animation ends, and the next fast-scroll tick
    * in moveBackground clears it.
    */
   public static boolean stageClear;
   /**
    * Sub-state now being run: -1 before the first enter, 40 while loading and 41 while playing.
    */
   public int currentScene;
   /**
    * Sub-state asked for. enter switches to it when it differs from currentScene and is 40 or
    * more; update hands any value below 40 back to the caller.
    */
   public int requestedScene;
   /**
    * Slide position of the banner label, advanced by each scene's banner painter. Most game logic
    * waits while it is non-zero, so setting it to 32 together with bannerFrames starts a paused
    * banner.
    */
   public int fadeOffset;
   /**
    * Intro scene: ticks of fast scrolling left. While this is above zero the buildings move 32
    * pixels a tick instead of 16, and no new question is issued.
    */
   public static int pendingWaves;
   /**
    * Vertical offset added to the intro scene's building row. That scene resets it to 5 and only
    * ever raises it while it is below 5.
    */
   public static int shakeY;
   /**
    * Frames the banner label stays centred. It is counted down only after fadeOffset has reached
    * 128.
    */
   public int bannerFrames;

   /**
    * Starts with no current sub-state and a request for loading (40), so the first changeScene
    * call runs the scene's startLoading. Only the scene for the current stage is created.
    */
   public GameController(GameScreen host) {
      this.host = host;
      this.currentScene = -1;
      this.requestedScene = 40;
      this.createScene(GameScreen.stageOrder[GameScreen.stageIndex]);
   }

   /**
    * Builds only the scene object for stage number 0 to 3; any other number builds nothing.
    */
   private void createScene(int scene) {
      System.out.println("game!!!!!!!!!!!!! " + scene);
      switch(scene) {
      case 0:
         this.introScene = new IntroScene();
         break;
      case 1:
         this.shootScene = new ShootScene();
         break;
      case 2:
         this.smashScene = new SmashScene();
         break;
      case 3:
         this.aimScene = new AimScene();
      }

   }

   /**
    * Forwards to the scene's enter. The switch from loading to play happens only through this
    * call, because loadStep just records the request in requestedScene.
    */
   public final void changeScene(int scene) {
      switch(scene) {
      case 0:
         this.introScene.enter();
         break;
      case 1:
         this.shootScene.enter();
         break;
      case 2:
         this.smashScene.enter();
         break;
      case 3:
         this.aimScene.enter();
      }

   }

   /**
    * Runs one tick of the scene and returns its pending request. It returns -1 when there is no
    * request or when the stage number matches no scene.
    */
   public final int updateScene(int scene) {
      switch(scene) {
      case 0:
         return this.introScene.update();
      case 1:
         return this.shootScene.update();
      case 2:
         return this.smashScene.update();
      case 3:
         return this.aimScene.update();
      default:
         return -1;
      }
   }

   public final void renderScene(int scene, Graphics graphics) {
      switch(scene) {
      case 0:
         this.introScene.paint(graphics);
         break;
      case 1:
         this.shootScene.paint(graphics);
         break;
      case 2:
         this.smashScene.paint(graphics);
         break;
      case 3:
         this.aimScene.paint(graphics);
      }

   }

   public final void handleKey(int scene, int key) {
      switch(scene) {
      case 0:
         this.introScene.key(key);
         break;
      case 1:
         this.shootScene.key(key);
         break;
      case 2:
         this.smashScene.key(key);
         break;
      case 3:
         this.aimScene.key(key);
      }

   }

   /**
    * Drops the scene's images and then its reference. Only the constructor creates scenes, so that
    * scene number cannot be updated, painted or entered again on this controller.
    */
   public final void disposeScene(int scene) {
      switch(scene) {
      case 0:
         this.introScene.dispose();
         this.introScene = null;
         break;
      case 1:
         this.shootScene.dispose();
         this.shootScene = null;
         break;
      case 2:
         this.smashScene.dispose();
         this.smashScene = null;
         break;
      case 3:
         this.aimScene.dispose();
         this.aimScene = null;
      }

   }

   /**
    * Each scene calls this at the end of its paint, so it advances once per painted frame. Before
    * ready, it slides label 0 in from the right, holds it 10 frames and slides it out, does the
    * same with label 1, and sets ready at phase 4. After ready it does nothing unless gameOver is
    * set.
    */
   public final void renderTransition(Graphics g) {
      g.setClip(0, 0, 128, 160);
      if (!this.ready) {
         // A hold set at the centre freezes the slide; otherwise the label moves 30 pixels per
         // frame.
         if (this.waitTicks == 0) {
            this.slideX += 30;
         } else {
            --this.waitTicks;
         }

         // Phases 0 and 2 slide a label in, phases 1 and 3 slide it out, and any later phase ends
         // the start sequence.
         if (this.phase != 0 && this.phase != 2) {
            if (this.phase != 1 && this.phase != 3) {
               // The intro stage opens with its direction round, so that scene's flags are
               // switched on here rather than in the scene.
               this.ready = true;
               if (GameScreen.stageOrder[GameScreen.stageIndex] == 0) {
                  this.introScene.answering = true;
                  this.introScene.showNext = true;
               }
            } else if (this.slideX >= 192) {
               this.slideX = -64;
               ++this.phase;
            }
         } else if (this.slideX >= 64) {
            this.slideX = 64;
            this.waitTicks = 10;
            ++this.phase;
         }

         // Anchor 17 is the MIDP HCENTER|TOP combination, so x = 128 - slideX is the centre of the
         // label.
         if (this.phase < 2) {
            GameScreen.glyphFont.drawText(g, Texts.labels[0], 128 - this.slideX, 80, 17, GameScreen.fontImage, 7, 11);
         } else if (this.phase < 4) {
            GameScreen.glyphFont.drawText(g, Texts.labels[1], 128 - this.slideX, 80, 17, GameScreen.fontImage, 7, 11);
         }
      } else if (gameOver) {
         if (this.waitTicks == 0) {
            this.fadeX += 30;
         } else {
            --this.waitTicks;
         }

         if (this.phase == 4) {
            if (this.fadeX >= 64) {
               this.fadeX = 64;
               this.waitTicks = 10;
               ++this.phase;
            }
         } else if (this.phase != 5) {
            // From phase 6 on, this runs on every painted frame that gets here. It replaces the
            // menu screen, resets the host's menu timer and the selection, and posts pendingAction
            // -20.
            GameScreen.menuScreen = null;
            GameScreen.menuScreen = new MenuScreen(this.host);
            this.host.menuTimer = 0;
            MenuScreen.selectedIndex = 0;
            GameScreen.pendingAction = -20;
         } else if (this.fadeX >= 224) {
            ++this.phase;
         }
      }

   }

   /**
    * Static accessors for the private pendingScene. The setter returns the value it stored.
    */
   public static int setPendingScene(GameController controller, int scene) {
      controller.pendingScene = scene;
      return scene;
   }

   public static int getPendingScene(GameController controller) {
      return controller.pendingScene;
   }

   /**
    * Intro stage. A run alternates between two rounds. In the direction round, keys 2, 4, 6 and 8
    * must match a random value shown in each of one to three slots. In the question round, the
    * digit key for the number shown must be pressed before answerTimer runs out. updateScroll
    * moves the overlay image that divides the rounds, and playStep animates the character and adds
    * distance. A wrong or late answer makes the character fall, which ends the game.
    */
   public final class IntroScene {
      private final GameController outer;
      public Image cloudImage;
      public int cloudX;
      public Image bannerImage;
      public boolean hitPending;
      /**
       * Frames left to answer the number shown. paintQuestion counts it down, moveBackground sets
       * it from timeLimits[level] for each new question, and any answer sets it to zero.
       */
      public int answerTimer;
      /**
       * Index into answerSets[5] of the number being asked, or -1 when no question is pending.
       */
      public int answerIndex;
      /**
       * Difficulty row, 0 to 5, into timeLimits and distanceLimits. It rises after every five
       * runs.
       */
      public int level;
      public int tick;
      public int stepCount;
      public int bgOffset;
      /**
       * Runs finished at the current level. Five of them raise the level.
       */
      public int roundCount;
      /**
       * Set only when paintQuestion has actually drawn the question. checkAnswer ignores keys
       * until then and clears it after one answer.
       */
      public boolean answerOpen;
      public Image buildingImage;
      /**
       * X positions of the three building images. They stay 128 pixels apart and are recycled, so
       * the row scrolls without gaps.
       */
      public int[] buildingX;
      /**
       * Only row 5 is read, both to pick a question and to check the answer. Its digits are
       * exactly the values handlePlayKey passes to checkAnswer.
       */
      public int[][] answerSets;
      /**
       * Answer time per level, in painted frames, falling from 50 to 10.
       */
      public int[] timeLimits;
      /**
       * Only the first entry is read, so the overlay always moves 13 pixels per tick.
       */
      public int[] scrollSpeeds;
      /**
       * Distance per level at which a run stops asking questions.
       */
      public int[] distanceLimits;
      public Image digitImage;
      /**
       * True during the direction round. Number keys are ignored then, and direction keys are
       * ignored at all other times.
       */
      public boolean answering;
      /**
       * Number of slots in the direction round: 1 at first, 2 from level 2 and 3 from level 4.
       */
      public int slotCount;
      public int slotsFilled;
      /**
       * Holds each slot's random value while it is pending, then 4 after a matching key or 5 after
       * a wrong one. The value is also the sprite frame painted for that slot.
       */
      public int[] answerSlots;
      public int correctHits;
      public Image characterImage;
      public int characterX;
      public int characterY;
      /**
       * Ticks left in the hit animation.
       */
      public int frameLeft;
      /**
       * Frame of the six-frame character sheet: 3 while waiting for a question, 4 during a hit,
       * and values from frameSequence while running.
       */
      public int characterFrame;
      /**
       * Run phase: 0 for the direction round while the overlay crosses, 1 for the question round,
       * and 2 while the overlay returns after a finished run.
       */
      public int runPhase;
      /**
       * Vertical offset added to the character. It grows during a hit and during the fall.
       */
      public int characterOffset;
      /**
       * Set when a question window closes without a correct answer. The character then falls until
       * it leaves the play area, and the game ends.
       */
      public boolean sceneEndReady;
      /**
       * While true, playStep cycles the character through its running frames.
       */
      public boolean showNext;
      public int[] frameSequence;
      {
         this.outer = GameController.this;
         this.buildingX = new int[3];
         this.answerSets = new int[][]{{2, 8}, {2, 4, 8}, {2, 4, 6, 8}, {1, 2, 3, 4, 6, 8}, {1, 2, 3, 4, 6, 8}, {1, 2, 3, 4, 6, 8}};
         this.timeLimits = new int[]{50, 45, 40, 30, 20, 10};
         this.scrollSpeeds = new int[]{13, 13, 17, 17, 20, 20};
         this.distanceLimits = new int[]{200, 240, 280, 300, 320, 360};
         this.answerSlots = new int[6];
         this.frameSequence = new int[]{1, 5, 2, 5};
      }

      /**
       * Drops the image references and asks the VM to collect them. Painting this scene afterwards
       * would use null images.
       */
      public final void dispose() {
         this.cloudImage = null;
         this.bannerImage = null;
         this.buildingImage = null;
         this.digitImage = null;
         this.characterImage = null;
         System.gc();
      }

      /**
       * Applies a new request for 40 or 41 once. It resets GameScreen.frameCounter, runs the start
       * method for that sub-state and records it as current. Calls made with no new request do
       * nothing.
       */
      public final void enter() {
         if (this.outer.requestedScene != this.outer.currentScene && this.outer.requestedScene >= 40) {
            GameScreen.frameCounter = 0;
            switch(this.outer.requestedScene) {
            case 40:
               this.startLoading();
               break;
            case 41:
               this.startPlay();
            }

            this.outer.currentScene = this.outer.requestedScene;
         }

      }

      /**
       * Clears the pending request and runs one step of the current sub-state. A request below 40
       * then becomes the return value and is cancelled by resetting requestedScene to
       * currentScene. Requests of 40 or more are left for enter.
       */
      public final int update() {
         GameController.setPendingScene(this.outer, -1);
         switch(this.outer.currentScene) {
         case 40:
            this.loadStep();
            break;
         case 41:
            this.playStep();
         }

         if (this.outer.requestedScene < 40) {
            GameController.setPendingScene(this.outer, this.outer.requestedScene);
            this.outer.requestedScene = this.outer.currentScene;
         }

         return GameController.getPendingScene(this.outer);
      }

      public final void paint(Graphics graphics) {
         switch(this.outer.currentScene) {
         case 40:
            this.paintLoading(graphics);
            break;
         case 41:
            this.paintPlay(graphics);
         }

      }

      /**
       * Keys are handled only in play and are dropped during loading.
       */
      public final void key(int key) {
         switch(this.outer.currentScene) {
         case 41:
            this.handlePlayKey(key);
         }

      }

      /**
       * Restarts frameIndex, which play uses as its position in frameSequence.
       */
      private void startPlay() {
         GameController.frameIndex = 0;
      }

      /**
       * The character and background stay still until the start labels finish. Each tick after
       * that scrolls the scene, moves the overlay and then steps the character animation.
       */
      private void playStep() {
         if (this.outer.ready) {
            this.moveBackground();
            this.updateScroll();
            // Hit animation: the character moves down 5 pixels a tick for five ticks. It then
            // returns to the waiting frame, starts five fast-scroll ticks and adds the current
            // gauge to distance.
            if (this.characterFrame == 4) {
               --this.frameLeft;
               this.characterOffset += 5;
               if (this.frameLeft == 0) {
                  this.characterFrame = 3;
                  this.characterOffset = -15;
                  GameController.pendingWaves = 5;
                  // Worked example from a full gauge of 60: the run starts at distance 60. The
                  // first hit lowers the gauge to 55 and adds it (115), the second adds 50 (165)
                  // and the third adds 45 (210). That passes the level-0 limit of 200 and ends the
                  // questions.
                  GameController.distance += GameController.gauge;
                  GameController.stageClear = true;
               }
            } else if (this.showNext) {
               if (GameController.frameIndex < 3) {
                  ++GameController.frameIndex;
               } else {
                  GameController.frameIndex = 0;
               }

               this.characterFrame = this.frameSequence[GameController.frameIndex];
            }

            // A correct answer becomes a hit only when the character is waiting in frame 3.
            // frameLeft is reset either way.
            if (this.hitPending) {
               if (this.characterFrame == 3) {
                  this.characterFrame = 4;
               }

               this.frameLeft = 5;
               this.hitPending = false;
            }

            // An empty gauge zeroes the timer, which paintQuestion then treats as a missed answer.
            if (this.characterFrame == 3 && GameController.gauge <= 0) {
               this.answerTimer = 0;
            }
         }

         // Fall after a miss: the offset grows 10 pixels a tick until characterY + offset reaches
         // 128. From characterY 70 and offset 0 that takes six ticks (offset 60), and then the
         // game ends. This part runs even before ready.
         if (this.sceneEndReady) {
            if (this.characterY + this.characterOffset < 128) {
               this.characterOffset += 10;
               return;
            }

            GameController.gameOver = true;
         }

      }

      /**
       * Paints back to front: the background fill, buildings, overlay and question first, then the
       * character, the slots, banner and score, and finally the transition labels and soft keys on
       * top.
       */
      private void paintPlay(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(1332156);
         graphics.fillRect(0, 0, 128, 160);
         this.paintBuildings(graphics);
         this.paintBackground(graphics);
         this.paintQuestion(graphics);
         // Clipping to one sixth of the sheet and shifting the sheet left by frame × that width
         // shows only the chosen frame. The character is drawn 30 pixels below characterY.
         graphics.setClip(this.characterX, this.characterY + this.characterOffset + 30, this.characterImage.getWidth() / 6, this.characterImage.getHeight());
         graphics.drawImage(this.characterImage, this.characterX - this.characterImage.getWidth() / 6 * this.characterFrame, this.characterY + this.characterOffset + 30, 0);
         this.paintAnswers(graphics, 55);
         this.paintBanner(graphics);
         this.paintScore(graphics);
         this.outer.renderTransition(graphics);
         GameUtil.drawSoftKey(graphics, 2, 153, 1, 16776960);
         GameUtil.drawSoftKey(graphics, 121, 153, 0, 16776960);
      }

      /**
       * Scrolls the building row and issues new questions.
       */
      private void moveBackground() {
         int index;
         // Fast scroll, used after a hit or when questions start: 32 pixels per tick, with each
         // tick using up one of pendingWaves.
         if (GameController.pendingWaves > 0) {
            if (GameController.stageClear) {
               GameController.stageClear = false;
            }

            for(index = 0; index < this.buildingX.length; ++index) {
               this.buildingX[index] -= 32;
            }

            this.bgOffset += 24;
            --GameController.pendingWaves;
         } else {
            for(index = 0; index < this.buildingX.length; ++index) {
               this.buildingX[index] -= 16;
            }

            this.bgOffset += 8;
         }

         // Once the first building is a full screen width off the left, each position takes the
         // next one's value and the last moves 128 to the right. Worked example: 0, 128, 256
         // becomes -128, 0, 128 after eight slow ticks, and this shift gives 0, 128, 256 again.
         if (this.buildingX[0] <= -128) {
            for(index = 0; index < this.buildingX.length - 1; ++index) {
               this.buildingX[index] = this.buildingX[index + 1];
            }

            this.buildingX[2] += 128;
         }

         // A question is issued only when none is pending (answerIndex is -1), the fast scroll is
         // over, the direction round is off, play is on and distance is below the level limit.
         if (GameController.pendingWaves == 0 && this.outer.ready && !this.answering && this.answerIndex == -1 && !GameController.gameOver && GameController.distance < this.distanceLimits[this.level]) {
            this.answerTimer = this.timeLimits[this.level];
            this.answerIndex = GameUtil.randomInt(this.answerSets[5].length);
         }

      }

      /**
       * The row rests on the bottom edge, pushed down by shakeY.
       */
      private void paintBuildings(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);

         for(int index = 0; index < this.buildingX.length; ++index) {
            graphics.drawImage(this.buildingImage, this.buildingX[index], 160 - this.buildingImage.getHeight() + GameController.shakeY, 0);
         }

      }

      /**
       * During the direction round, keys 2, 8, 6 and 4 are checked against the values 0, 1, 2 and
       * 3. At other times, keys 49, 50, 51, 52, 54 and 56 (the character codes of '1', '2', '3',
       * '4', '6' and '8') answer the question. In both rounds, key 3 posts action -23, and key 10
       * sets the host's exitRequested and posts -13.
       */
      private void handlePlayKey(int key) {
         switch(key) {
         case 2:
            if (this.answering) {
               this.checkSlot(0);
               return;
            }
            break;
         case 3:
            GameScreen.pendingAction = -23;
            break;
         case 4:
            if (this.answering) {
               this.checkSlot(3);
               return;
            }
            break;
         case 6:
            if (this.answering) {
               this.checkSlot(2);
               return;
            }
            break;
         case 8:
            if (this.answering) {
               this.checkSlot(1);
               return;
            }
            break;
         case 10:
            this.outer.host.exitRequested = true;
            GameScreen.pendingAction = -13;
            return;
         case 49:
            if (!this.answering) {
               this.checkAnswer(1);
               return;
            }
            break;
         case 50:
            if (!this.answering) {
               this.checkAnswer(2);
               return;
            }
            break;
         case 51:
            if (!this.answering) {
               this.checkAnswer(3);
               return;
            }
            break;
         case 52:
            if (!this.answering) {
               this.checkAnswer(4);
               return;
            }
            break;
         case 54:
            if (!this.answering) {
               this.checkAnswer(6);
               return;
            }
            break;
         case 56:
            if (!this.answering) {
               this.checkAnswer(8);
               return;
            }
            break;
         default:
            break;
         }

      }

      /**
       * Nineteen steps plus the tick that makes the request mean loading lasts at least twenty
       * update ticks. frameIndex restarts so the progress bar starts empty.
       */
      private void startLoading() {
         this.outer.stepTotal = 19;
         GameController.frameIndex = 0;
      }

      /**
       * Does one piece of work per tick, chosen by frameIndex. Values 0 to 9 only advance the bar,
       * 10 loads the character, 12 resets the shared controller state and 13 loads the scene
       * images and resets play. Once frameIndex reaches 19, play is requested.
       */
      private void loadStep() {
         if (GameController.frameIndex <= this.outer.stepTotal - 10) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 9) {
            this.characterImage = GameScreen.imageLoader.loadImage("lee2");
            // Centres one frame of the six-frame sheet: (128 - width / 6) / 2.
            this.characterX = 128 - this.characterImage.getWidth() / 6 >> 1;
            this.characterY = 70;
            this.characterFrame = 0;
            this.characterOffset = 0;
            this.sceneEndReady = false;
            this.runPhase = 0;
            this.frameLeft = 0;
            this.showNext = false;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 8) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 7) {
            // Reset shared by every scene: the score is cleared, the transition restarts at phase
            // 0 with the label off the right (slideX -64), and the game is neither ready nor over.
            GameScreen.score = 0;
            GameController.gauge = 60;
            this.outer.phase = 0;
            this.outer.slideX = -64;
            this.outer.waitTicks = 0;
            this.outer.ready = false;
            GameController.gameOver = false;
            this.outer.fadeX = -64;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 6) {
            this.cloudImage = GameScreen.imageLoader.loadImage("louding");
            this.bannerImage = GameScreen.imageLoader.loadImage("takken1");
            this.buildingImage = GameScreen.imageLoader.loadImage("building");
            this.cloudX = -20;

            // Buildings start side by side at x 0, 128 and 256.
            for(int index = 0; index < this.buildingX.length; ++index) {
               this.buildingX[index] = 128 * index;
            }

            this.hitPending = false;
            this.answerTimer = 0;
            // Setting -1 means no question is pending, which lets moveBackground issue the first
            // one.
            this.answerIndex = -1;
            this.level = 0;
            this.tick = 0;
            this.stepCount = 0;
            this.bgOffset = 0;
            GameController.pendingWaves = 0;
            this.roundCount = 0;
            GameController.distance = 0;
            this.answerOpen = false;
            GameController.stageClear = false;
            GameController.shakeY = 5;
            this.outer.fadeOffset = 0;
            this.answering = false;
            this.slotCount = 1;
            this.slotsFilled = 0;
            this.correctHits = 0;

            // Only the first slotCount slots get a value. The rest keep their old contents and are
            // not painted.
            for(int slot = 0; slot < this.slotCount; ++slot) {
               this.answerSlots[slot] = GameUtil.randomInt(4);
            }

            this.digitImage = GameScreen.imageLoader.loadImage("takken2");
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 5) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 4) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 3) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 2) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 1) {
            ++GameController.frameIndex;
         } else {
            this.outer.requestedScene = 41;
         }
      }

      /**
       * Draws the progress outline and one 4-pixel cell per completed step, so 19 steps fill x 24
       * to 99 inside the outline that runs from 22 to 101.
       */
      private void paintLoading(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.drawRect(22, 70, 79, 12);

         for(int step = 0; step < GameController.frameIndex; ++step) {
            // The shade repeats every 16 cells. Step 0 gives 64 + (32 << 2) = 192, step 4 gives
            // 128, step 8 gives 64, and step 16 is back at 192.
            int shade = 64 + (Math.abs(32 - (step << 2 & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(24 + (step << 2), 72, 4, 9);
         }

         GameScreen.glyphFont.drawText(graphics, Texts.loadingText, 64, 140, 17, GameScreen.fontImage, 7, 11);
      }

      /**
       * Each slot shows frame answerSlots[slot] of the six-frame sheet. The row starts at (128 -
       * 30 × slotCount) / 2, which is 49, 34 or 19 for one to three slots. Slots are one frame
       * width plus 4 pixels apart.
       */
      private void paintAnswers(Graphics graphics, int y) {
         if (this.answering) {
            int spacing = this.digitImage.getWidth() / 6 + 4;

            for(int slot = 0; slot < this.slotCount; ++slot) {
               graphics.setClip((128 - 30 * this.slotCount >> 1) + slot * spacing, y, this.digitImage.getWidth() / 6, this.digitImage.getHeight());
               graphics.drawImage(this.digitImage, (128 - 30 * this.slotCount >> 1) + slot * spacing - this.answerSlots[slot] * (this.digitImage.getWidth() / 6), y, 0);
            }
         }

      }

      /**
       * Checks the next unfilled slot against the given value and marks it 4 on a match or 5 on a
       * miss. Presses after the last slot are ignored. A round in which every slot matches refills
       * the gauge to 60.
       */
      private void checkSlot(int direction) {
         if (this.slotsFilled < this.slotCount) {
            if (direction == this.answerSlots[this.slotsFilled]) {
               ++this.correctHits;
               this.answerSlots[this.slotsFilled] = 4;
            } else {
               this.answerSlots[this.slotsFilled] = 5;
            }

            if (this.slotsFilled < this.slotCount) {
               ++this.slotsFilled;
            }

            if (this.correctHits == this.slotCount) {
               GameController.gauge = 60;
            }
         }

      }

      /**
       * Accepted only while the drawn question is open, play has started, the direction round is
       * off, time remains and the run is below its distance limit. Any answer closes the window.
       */
      private void checkAnswer(int number) {
         if (this.answerOpen && this.outer.ready && !this.answering && this.answerTimer > 0 && GameController.distance < this.distanceLimits[this.level]) {
            if (number == this.answerSets[5][this.answerIndex]) {
               this.hitPending = true;
               this.answerTimer = 0;
               this.answerIndex = -1;
               // Points use the gauge before it drops, in whole tens: a gauge of 60 gives 6 × 30 =
               // 180 and 55 gives 5 × 30 = 150. The gauge then falls by 5.
               GameScreen.score += GameController.gauge / 10 * 30;
               GameController.gauge -= 5;
            } else {
               // A wrong number only zeroes the timer. The next paintQuestion then finds the
               // window closed with the character still in frame 3 and starts the fall.
               this.answerTimer = 0;
            }

            this.answerOpen = false;
         }

      }

      /**
       * Moves the overlay image, which is drawn at x = -cloudX, and switches rounds when it passes
       * fixed positions.
       */
      private void updateScroll() {
         if (this.outer.ready) {
            if (this.cloudX < this.cloudImage.getWidth()) {
               this.cloudX += this.scrollSpeeds[0];
               // While the overlay is within 65 pixels left of 0 (five steps of 13), shakeY rises
               // by one per tick, up to 5.
               if (this.cloudX < 0 && this.cloudX > -(this.scrollSpeeds[0] * 5) && GameController.shakeY < 5) {
                  ++GameController.shakeY;
               }
            } else if (GameController.distance >= this.distanceLimits[this.level]) {
               this.cloudX = -180;
               ++this.roundCount;
               this.runPhase = 2;
            }

            // A cloudX of 130 or more puts the overlay's left edge at x -130 or further left. A
            // run in phase 0 then becomes a question run, and distance restarts at the current
            // gauge.
            if (this.cloudX >= 130) {
               if (this.runPhase == 0) {
                  this.characterFrame = 3;
                  this.characterOffset = -10;
                  this.runPhase = 1;
                  this.showNext = false;
                  this.answering = false;
                  GameController.pendingWaves = 5;
                  GameController.distance = 0;
                  GameController.distance += GameController.gauge;
                  // Every fifth run below level 5 raises the level and starts a level banner.
                  // Levels 2 and 3 use two slots, and level 4 uses three; level 5 keeps three.
                  if (this.roundCount == 5 && this.level < 5) {
                     this.outer.fadeOffset = 32;
                     this.outer.bannerFrames = 10;
                     ++this.level;
                     this.roundCount = 0;
                     if (this.level == 3 || this.level == 2) {
                        this.slotCount = 2;
                        return;
                     }

                     if (this.level == 4) {
                        this.slotCount = 3;
                        return;
                     }
                  }
               }
            } else if (this.cloudX >= 0 && this.runPhase == 2) {
               GameController.shakeY = 5;
               this.showNext = true;
               this.characterOffset = 0;
               this.runPhase = 0;
               this.answering = true;
               this.slotsFilled = 0;
               this.correctHits = 0;

               for(int slot = 0; slot < this.slotCount; ++slot) {
                  this.answerSlots[slot] = GameUtil.randomInt(4);
               }
            }
         }

      }

      /**
       * Drawn on the bottom edge, and only until it has moved its full width.
       */
      private void paintBackground(Graphics graphics) {
         if (this.cloudX < this.cloudImage.getWidth()) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(this.cloudImage, 0 - this.cloudX, 160 - this.cloudImage.getHeight(), 0);
         }

      }

      /**
       * Runs only when the character waits in frame 3, no banner shows, the fast scroll is over,
       * the direction round is off and distance is below the limit. While time remains, it opens
       * the window for checkAnswer, draws the number near the bottom centre and uses up one frame
       * of answerTimer. A zero timer under the same conditions starts the fall.
       */
      private void paintQuestion(Graphics graphics) {
         if (this.outer.fadeOffset == 0 && this.outer.ready && !this.answering && GameController.pendingWaves <= 0 && GameController.distance < this.distanceLimits[this.level] && this.characterFrame == 3) {
            if (this.answerTimer > 0) {
               this.answerOpen = true;
               graphics.setClip(0, 0, 128, 160);
               graphics.drawImage(this.bannerImage, 128 - this.bannerImage.getWidth() >> 1, 140, 0);
               GameScreen.glyphFont.drawText(graphics, this.answerSets[5][this.answerIndex] + "", 63, 142, 17, GameScreen.fontImage, 7, 11);
               --this.answerTimer;
               return;
            }

            this.sceneEndReady = true;
         }

      }

      /**
       * The outline is 62 × 6 at (0, 2), so a gauge of 60 fills x 1 to 60. Anchor 24 (MIDP
       * RIGHT|TOP) right-aligns the score on the screen edge.
       */
      private void paintScore(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16776960);
         graphics.drawRect(0, 2, 61, 5);
         graphics.setColor(16711680);
         graphics.fillRect(1, 3, GameController.gauge, 4);
         GameScreen.glyphFont.drawText(graphics, GameScreen.score + "", 128, 0, 24, GameScreen.fontImage, 7, 11);
      }

      /**
       * Slides label 2 across the screen. fadeOffset climbs in steps of 32 from its starting 32 to
       * 128, stays there while bannerFrames counts down from 10, then climbs to 256 and resets to
       * 0. Drawn centred at 192 - fadeOffset, the label is held at x 64 and leaves at x -64.
       */
      private void paintBanner(Graphics graphics) {
         if (this.outer.bannerFrames > 0 || this.outer.fadeOffset != 0) {
            graphics.setClip(0, 0, 128, 160);
            if (this.outer.bannerFrames > 0) {
               if (this.outer.fadeOffset < 128) {
                  this.outer.fadeOffset += 32;
               } else {
                  this.outer.fadeOffset = 128;
                  --this.outer.bannerFrames;
               }
            } else if (this.outer.fadeOffset < 256) {
               this.outer.fadeOffset += 32;
            } else {
               this.outer.fadeOffset = 0;
            }

            GameScreen.glyphFont.drawText(graphics, Texts.labels[2], 192 - this.outer.fadeOffset, 80, 17, GameScreen.fontImage, 7, 11);
         }

      }
   }

   /**
    * Shoot stage. A cannon sweeps across five columns at the top and fires shots along the five
    * lanes of pathPoints toward a gun that moves between five positions. Slot-table entries 2 to 6
    * drive the leftShot arrays, entries 7 to 11 the rightShot arrays, whose shots leave a flame on
    * the gun's row, and entries 12 to 16 the flames. Key 5 raises a guard that drains the gauge
    * and catches a shot for 100 points. Score milestones shorten the sweep and the spawn delay.
    */
   public final class ShootScene {
      public int gunX;
      public int gunY;
      /**
       * Gun column 1 to 5, with 3 in the centre. A shot must be in lane gunPosition - 1 to reach
       * the gun.
       */
      public int gunPosition;
      /**
       * Ticks until the next shot starts its search in the 7 to 11 range. It counts down only once
       * waveSize is 45 or less.
       */
      public int spawnCountdown;
      /**
       * Set after waveSize ticks without the player moving. The cannon then follows the gun
       * instead of sweeping.
       */
      public boolean spawnsDone;
      public int waveSize;
      /**
       * Cannon's centre x. The five cannon positions are baseX + k × spacing for k = -2 to 2, and
       * they pick lanes 0 to 4.
       */
      public int baseX;
      /**
       * Ticks until the cannon may act again. Firing sets it to 4, a catch sets it to 10, and each
       * move sets it to 3.
       */
      public int cooldown;
      public boolean movingRight;
      /**
       * Gun's centre x. Gun positions and flame columns are centerX + k × stepX.
       */
      public int centerX;
      /**
       * The delay between shots is spawnBase plus GameUtil.randomInt(spawnVariance) ticks.
       */
      public int spawnBase;
      public int spawnDelay;
      public int spawnVariance;
      public boolean[] milestoneReady;
      /**
       * 0 lets spawnEnemies fire. 1 marks a shot fired this tick and is cleared at the start of
       * the next playStep. 2 is set by awardBonus and cleared when the cannon's cooldown next
       * reaches 0.
       */
      public int reloadState;
      public int spacing;
      /**
       * Ticks since the player last moved, capped at waveSize.
       */
      public int shotsFired;
      /**
       * Gun sprite frame and state: 0 normal, 1 guarding, 2 hit.
       */
      public int gunLane;
      public int stepX;
      public boolean gaugeDraining;
      /**
       * Ticks the hit pose lasts before gunLane returns to 0.
       */
      public int pauseFrames;
      public Image stageImage;
      public int cannonX;
      public int cannonY;
      /**
       * Cannon column 1 to 5, numbered the same way as gunPosition.
       */
      public int cannonSlot;
      public Image fireballImage;
      /**
       * Path frame and lane of each shot. A leftShot is active below frame 10 and a rightShot
       * below frame 7; 10 marks either one as idle.
       */
      public int[] leftShotFrame;
      public int[] leftShotLane;
      public int[] rightShotFrame;
      public int[] rightShotLane;
      public Image flameImage;
      /**
       * Flame sprite frame, switched between 0 and 1 on every paint.
       */
      public int[] pickupFlicker;
      /**
       * Flame lifetime in ticks: 30 when created, 0 frees its slots, and -1 means idle.
       */
      public int[] movingTargetTimer;
      public int[] movingTargetX;
      public Image lifeImage;
      /**
       * Five lanes of twelve x, y points, read at frame × 2 and frame × 2 + 1. Lane 2 drops
       * straight down at x 57.
       */
      public int[][] pathPoints;
      public Image gunImage;
      /**
       * Slot table of 20 entries, of which entries 2 to 16 are used. slotUsed marks which are
       * taken, slotKind stores lane + 1 for shots in 7 to 11, slotSpawn marks such a shot that has
       * landed, and slotOrigin links a flame slot to the shot slot that made it.
       */
      public boolean[] slotUsed;
      public int[] slotKind;
      public boolean[] slotSpawn;
      public int[] slotOrigin;
      public int bonusX;
      public int bonusY;
      public int bonusTargetY;
      public Image bonusImage;
      /**
       * Bonus state: 0 none, 1 rising from the gun, 2 dropping at the cannon.
       */
      public int bonusState;
      private final GameController outer;
      {
         this.outer = GameController.this;
         this.milestoneReady = new boolean[5];
         this.leftShotFrame = new int[5];
         this.leftShotLane = new int[5];
         this.rightShotFrame = new int[5];
         this.rightShotLane = new int[5];
         this.pickupFlicker = new int[5];
         this.movingTargetTimer = new int[5];
         this.movingTargetX = new int[5];
         this.pathPoints = new int[][]{{25, 14, 22, 23, 19, 33, 16, 43, 13, 53, 11, 63, 9, 73, 7, 81, 5, 91, 3, 101, 1, 110, -1, 119}, {42, 14, 41, 23, 39, 33, 37, 43, 35, 53, 34, 63, 32, 73, 31, 81, 29, 91, 28, 101, 27, 110, 26, 119}, {57, 14, 57, 23, 57, 33, 57, 43, 57, 53, 57, 63, 57, 73, 57, 81, 57, 91, 57, 101, 57, 110, 57, 119}, {74, 14, 75, 23, 76, 33, 77, 43, 78, 53, 80, 63, 81, 73, 81, 81, 82, 91, 84, 101, 85, 110, 86, 119}, {89, 14, 92, 23, 94, 33, 97, 43, 99, 53, 102, 63, 104, 73, 107, 81, 110, 91, 112, 101, 112, 110, 117, 119}};
         this.slotUsed = new boolean[20];
         this.slotKind = new int[20];
         this.slotSpawn = new boolean[20];
         this.slotOrigin = new int[20];
      }

      public final void dispose() {
         this.gunImage = null;
         this.stageImage = null;
         this.fireballImage = null;
         this.flameImage = null;
         this.lifeImage = null;
         this.bonusImage = null;
         System.gc();
      }

      public final void enter() {
         if (this.outer.requestedScene != this.outer.currentScene && this.outer.requestedScene >= 40) {
            GameScreen.frameCounter = 0;
            switch(this.outer.requestedScene) {
            case 40:
               this.startLoading();
               break;
            case 41:
               this.startPlay();
            }

            this.outer.currentScene = this.outer.requestedScene;
         }

      }

      public final int update() {
         GameController.setPendingScene(this.outer, -1);
         switch(this.outer.currentScene) {
         case 40:
            this.loadStep();
            break;
         case 41:
            this.playStep();
         }

         if (this.outer.requestedScene < 40) {
            GameController.setPendingScene(this.outer, this.outer.requestedScene);
            this.outer.requestedScene = this.outer.currentScene;
         }

         return GameController.getPendingScene(this.outer);
      }

      public final void paint(Graphics graphics) {
         switch(this.outer.currentScene) {
         case 40:
            this.paintLoading(graphics);
            break;
         case 41:
            this.paintPlay(graphics);
         }

      }

      public final void key(int key) {
         switch(this.outer.currentScene) {
         case 41:
            this.handlePlayKey(key);
         }

      }

      private void startPlay() {
         GameController.frameIndex = 0;
      }

      /**
       * Runs one tick of play.
       */
      private void playStep() {
         // Game logic runs only after the start labels and before game over.
         if (this.outer.ready && !GameController.gameOver) {
            // A shot fired last tick is released here, so spawnEnemies then only waits on
            // spawnDelay.
            if (this.reloadState == 1) {
               this.reloadState = 0;
            }

            // The hit pose lasts pauseFrames ticks, and then the gun returns to normal.
            if (this.pauseFrames > 0) {
               --this.pauseFrames;
            } else if (this.gunLane == 2) {
               this.gunLane = 0;
            }

            // The cannon and spawning wait while a banner shows. The gauge, bonus payout and
            // milestones still update.
            if (this.outer.fadeOffset == 0) {
               this.moveCannon();
               this.spawnEnemies();
            }

            this.updateGauge();
            this.awardBonus();
            this.checkScore();
            this.checkHits();
         }

         // The game ends only after the last hit pose has run out.
         if (GameController.lives == 0 && this.pauseFrames == 0) {
            this.gunLane = 0;
            GameController.gameOver = true;
         }

      }

      /**
       * Draws the play screen and also steps the shots, flames and bonus animation.
       */
      private void paintPlay(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(8486308);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setClip(this.cannonX, this.cannonY + 10, this.stageImage.getWidth(), this.stageImage.getHeight());
         graphics.drawImage(this.stageImage, this.cannonX, this.cannonY + 10, 0);

         int index;
         // Shots advance here, once per painted frame. A left shot is drawn at frames 1 to 10 and
         // frees its slot (index + 2) on reaching 10.
         for(index = 0; index < this.leftShotFrame.length; ++index) {
            if (this.leftShotFrame[index] < 10) {
               ++this.leftShotFrame[index];
               graphics.setClip(this.pathPoints[this.leftShotLane[index]][this.leftShotFrame[index] * 2], this.pathPoints[this.leftShotLane[index]][this.leftShotFrame[index] * 2 + 1], this.fireballImage.getWidth() >> 1, this.fireballImage.getHeight());
               graphics.drawImage(this.fireballImage, this.pathPoints[this.leftShotLane[index]][this.leftShotFrame[index] * 2], this.pathPoints[this.leftShotLane[index]][this.leftShotFrame[index] * 2 + 1], 0);
               if (this.leftShotFrame[index] == 10) {
                  this.slotUsed[index + 2] = false;
               }
            }
         }

         // Right shots stop at frame 7 and flag their slot (7 + index), and spawnEnemies turns the
         // flagged slot into a flame. They are drawn shifted left by half the fireball width.
         for(index = 0; index < this.rightShotFrame.length; ++index) {
            if (this.rightShotFrame[index] < 7) {
               ++this.rightShotFrame[index];
               graphics.setClip(this.pathPoints[this.rightShotLane[index]][this.rightShotFrame[index] * 2], this.pathPoints[this.rightShotLane[index]][this.rightShotFrame[index] * 2 + 1], this.fireballImage.getWidth() >> 1, this.fireballImage.getHeight());
               graphics.drawImage(this.fireballImage, this.pathPoints[this.rightShotLane[index]][this.rightShotFrame[index] * 2] - (this.fireballImage.getWidth() >> 1), this.pathPoints[this.rightShotLane[index]][this.rightShotFrame[index] * 2 + 1], 0);
               if (this.rightShotFrame[index] == 7) {
                  this.slotSpawn[7 + index] = true;
               }
            }
         }

         // Flames switch between the two halves of their sheet on every frame and sit 14 pixels
         // below the top of the gun.
         for(index = 0; index < this.movingTargetTimer.length; ++index) {
            if (this.movingTargetTimer[index] > 0) {
               if (this.pickupFlicker[index] == 0) {
                  this.pickupFlicker[index] = 1;
               } else {
                  this.pickupFlicker[index] = 0;
               }

               graphics.setClip(this.movingTargetX[index], this.gunY + 14, this.flameImage.getWidth() >> 1, this.flameImage.getHeight());
               graphics.drawImage(this.flameImage, this.movingTargetX[index] - this.pickupFlicker[index] * (this.flameImage.getWidth() >> 1), this.gunY + 14, 0);
            }
         }

         // The gun sheet has three frames, chosen by gunLane.
         graphics.setClip(this.gunX, this.gunY, this.gunImage.getWidth() / 3, this.gunImage.getHeight());
         graphics.drawImage(this.gunImage, this.gunX - this.gunLane * this.gunImage.getWidth() / 3, this.gunY, 0);
         // Bonus rise: bonusY grows 10 per frame, and the sprite is drawn at bonusTargetY -
         // bonusY, moving up from the gun. Once it passes the top, it is re-centred on the cannon
         // and state 2 starts at -1.
         if (this.bonusState == 1) {
            this.bonusY += 10;
            if (this.bonusTargetY - this.bonusY < 0) {
               this.bonusState = 2;
               this.bonusX = this.cannonX + (this.stageImage.getWidth() - (this.bonusImage.getWidth() >> 1) >> 1);
               this.bonusY = -1;
            }

            if (this.bonusY >= 0) {
               graphics.setClip(this.bonusX, this.bonusTargetY - this.bonusY, this.bonusImage.getWidth() >> 1, this.bonusImage.getHeight());
               graphics.drawImage(this.bonusImage, this.bonusX, this.bonusTargetY - this.bonusY, 0);
            }
         } else if (this.bonusState == 2) {
            this.bonusY += 5;
            if (this.bonusY > this.cannonY) {
               ++GameController.medals;
               this.bonusState = 0;
            }

            graphics.setClip(this.bonusX, this.bonusY, this.bonusImage.getWidth() >> 1, this.bonusImage.getHeight());
            graphics.drawImage(this.bonusImage, this.bonusX - (this.bonusImage.getWidth() >> 1), this.bonusY, 0);
         }

         graphics.setClip(0, 0, 128, 160);

         // One life icon per remaining life, side by side from x 0.
         for(index = 0; index < GameController.lives; ++index) {
            graphics.drawImage(this.lifeImage, 0 + this.lifeImage.getWidth() * index, 8, 0);
         }

         this.paintBanner(graphics);
         this.paintScoreBar(graphics);
         this.outer.renderTransition(graphics);
         GameUtil.drawSoftKey(graphics, 2, 153, 1, 16776960);
         GameUtil.drawSoftKey(graphics, 121, 153, 0, 16776960);
      }

      /**
       * Shots are tested at path frame 7, the point at y 81 just above the gun's top at 90, and
       * only in lane gunPosition - 1. Nothing is tested while a banner shows.
       */
      private void checkHits() {
         if (this.outer.ready && !GameController.gameOver && this.outer.fadeOffset == 0) {
            int index;
            if (this.gunLane == 0) {
               for(index = 0; index < this.leftShotFrame.length; ++index) {
                  // When not guarding, the first matching shot costs a life and starts the
                  // two-tick hit pose. The shot is retired at frame 10, and its slot is freed.
                  if (this.leftShotFrame[index] == 7 && this.leftShotLane[index] == this.gunPosition - 1) {
                     --GameController.lives;
                     this.gunLane = 2;
                     this.pauseFrames = 2;
                     this.leftShotFrame[index] = 10;
                     this.slotUsed[index + 2] = false;
                     break;
                  }
               }
            } else if (this.gunLane == 1) {
               // When guarding, the shot is caught instead. The bonus rises from the gun's centre,
               // and the cannon is held for 10 ticks.
               for(index = 0; index < this.leftShotFrame.length; ++index) {
                  if (this.leftShotFrame[index] == 7 && this.leftShotLane[index] == this.gunPosition - 1) {
                     this.bonusState = 1;
                     this.bonusY = 0;
                     this.bonusX = this.gunX + (this.gunImage.getWidth() / 3 - (this.bonusImage.getWidth() >> 1) >> 1);
                     this.bonusTargetY = this.gunY;
                     this.leftShotFrame[index] = 10;
                     this.slotUsed[index + 2] = false;
                     this.cooldown = 10;
                     break;
                  }
               }
            }

            // A flame hits whenever it stands in the gun's exact column, whether or not the guard
            // is up. Only the hit pose protects.
            if (this.gunLane != 2) {
               for(index = 0; index < this.movingTargetTimer.length; ++index) {
                  if (this.movingTargetX[index] == this.gunX && this.movingTargetTimer[index] > 0) {
                     --GameController.lives;
                     this.gunLane = 2;
                     this.pauseFrames = 2;
                     this.movingTargetTimer[index] = 0;
                     return;
                  }
               }
            }
         }

      }

      /**
       * Keys 4 or 52 and 6 or 54 ('4' and '6') move the gun one column. Moving drops the guard and
       * resets shotsFired, which sends the cannon back to sweeping. Key 5 switches the guard on or
       * off, but not during the hit pose.
       */
      private void handlePlayKey(int key) {
         switch(key) {
         case 2:
            return;
         case 3:
            GameScreen.pendingAction = -23;
            break;
         case 4:
         case 52:
            // Worked example: the gun starts at centerX. The test gunX > centerX - 52 allows two
            // steps of 26, down to centerX - 52, and the matching test on the right allows two
            // steps the other way.
            if (this.outer.ready && !GameController.gameOver && this.outer.fadeOffset == 0 && this.gunLane != 2 && this.gunX > this.centerX - this.stepX * 2) {
               this.gunX -= this.stepX;
               --this.gunPosition;
               this.gaugeDraining = false;
               this.gunLane = 0;
               this.shotsFired = 0;
               return;
            }
            break;
         case 5:
            if (this.outer.ready && !GameController.gameOver && this.outer.fadeOffset == 0) {
               if (this.gunLane == 0) {
                  this.gaugeDraining = true;
                  this.gunLane = 1;
                  return;
               }

               if (this.gunLane == 1) {
                  this.gaugeDraining = false;
                  this.gunLane = 0;
                  return;
               }
            }
            break;
         case 6:
         case 54:
            if (this.outer.ready && !GameController.gameOver && this.outer.fadeOffset == 0 && this.gunLane != 2 && this.gunX < this.centerX + this.stepX * 2) {
               this.gunX += this.stepX;
               ++this.gunPosition;
               this.gaugeDraining = false;
               this.gunLane = 0;
               this.shotsFired = 0;
               return;
            }
            break;
         case 8:
            return;
         case 10:
            this.outer.host.exitRequested = true;
            GameScreen.pendingAction = -13;
            return;
         default:
            break;
         }

      }

      private void startLoading() {
         this.outer.stepTotal = 19;
         GameController.frameIndex = 0;
      }

      /**
       * Same step layout as the intro loading: images and positions at step 10, the shared reset
       * at 12 and play state at 13.
       */
      private void loadStep() {
         if (GameController.frameIndex <= this.outer.stepTotal - 10) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 9) {
            this.gunImage = GameScreen.imageLoader.loadImage("lee5");
            this.gunLane = 0;
            // Centres one third of the gun sheet, then moves it 3 pixels right.
            this.gunX = (128 - this.gunImage.getWidth() / 3 >> 1) + 3;
            this.gunY = 90;
            this.gunPosition = 3;
            this.stageImage = GameScreen.imageLoader.loadImage("npc5");
            this.reloadState = 0;
            this.cannonX = 128 - this.stageImage.getWidth() >> 1;
            this.cannonY = 3;
            this.cannonSlot = 3;
            this.fireballImage = GameScreen.imageLoader.loadImage("fireball");

            // All shots start idle at frame 10, and all flames idle with timer 0.
            for(int index = 0; index < this.leftShotFrame.length; ++index) {
               this.leftShotFrame[index] = 10;
               this.leftShotLane[index] = 0;
               this.rightShotFrame[index] = 10;
               this.rightShotLane[index] = 0;
               this.movingTargetTimer[index] = 0;
               this.pickupFlicker[index] = 0;
               this.movingTargetX[index] = 0;
            }

            this.flameImage = GameScreen.imageLoader.loadImage("fire2");
            this.lifeImage = GameScreen.imageLoader.loadImage("life");
            this.stepX = 26;
            // The gun's starting x becomes the centre reference for its columns, and the cannon's
            // starting x does the same for the cannon.
            this.centerX = this.gunX;
            this.spacing = 15;
            this.baseX = this.cannonX;

            for(int slot = 0; slot < this.slotUsed.length; ++slot) {
               this.slotUsed[slot] = false;
               this.slotKind[slot] = 0;
               this.slotSpawn[slot] = false;
               this.slotOrigin[slot] = 0;
            }

            this.pauseFrames = 0;
            this.bonusImage = GameScreen.imageLoader.loadImage("fire7");
            this.bonusX = 0;
            this.bonusTargetY = 0;
            this.bonusState = 0;
            this.bonusY = 0;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 8) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 7) {
            GameScreen.score = 0;
            GameController.gauge = 60;
            this.outer.phase = 0;
            this.outer.slideX = -64;
            this.outer.waitTicks = 0;
            this.outer.ready = false;
            GameController.gameOver = false;
            this.outer.fadeX = -64;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 6) {
            // Starting values: the cannon sweeps left, shots are at least 15 ticks apart, and the
            // 50-tick countdown to the 7 to 11 range does not yet run. The player has three lives,
            // and the cannon sweeps for 55 ticks before following the gun.
            this.movingRight = false;
            this.cooldown = 3;
            this.spawnBase = 15;
            this.spawnVariance = 10;
            this.spawnDelay = 0;
            GameController.medals = 0;
            this.spawnCountdown = 50;
            this.gaugeDraining = false;
            GameController.lives = 3;
            this.shotsFired = 0;
            this.spawnsDone = false;
            this.waveSize = 55;
            this.outer.fadeOffset = 0;

            for(int index = 0; index < this.milestoneReady.length; ++index) {
               this.milestoneReady[index] = true;
            }

            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 5) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 4) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 3) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 2) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 1) {
            ++GameController.frameIndex;
         } else {
            this.outer.requestedScene = 41;
         }
      }

      private void paintLoading(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.drawRect(22, 70, 79, 12);

         for(int step = 0; step < GameController.frameIndex; ++step) {
            int shade = 64 + (Math.abs(32 - (step << 2 & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(24 + (step << 2), 72, 4, 9);
         }

         GameScreen.glyphFont.drawText(graphics, Texts.loadingText, 64, 140, 17, GameScreen.fontImage, 7, 11);
      }

      /**
       * Pays out one medal per tick as 100 points, but only when no shot was fired this tick.
       * reloadState 2 then blocks firing until the cannon's cooldown next reaches 0.
       */
      private void awardBonus() {
         if (GameController.medals > 0 && this.reloadState == 0) {
            this.reloadState = 2;
            --GameController.medals;
            GameScreen.score += 100;
         }

      }

      /**
       * Guarding drains the gauge by 1 per tick, and the guard drops when it reaches 0. Otherwise
       * the gauge refills by 1 per tick up to 60, so a full gauge allows 60 ticks of guarding.
       */
      private void updateGauge() {
         if (this.gaugeDraining) {
            if (GameController.gauge > 0) {
               --GameController.gauge;
               return;
            }

            this.gaugeDraining = false;
            this.gunLane = 0;
            return;
         }

         if (GameController.gauge < 60) {
            ++GameController.gauge;
         }

      }

      /**
       * Fires shots from the cannon's column, turns landed shots into flames and retires flames
       * when they expire.
       */
      private void spawnEnemies() {
         // A shot fires when the spawn delay has run out and reloadState is 0.
         if (this.spawnDelay == 0) {
            if (this.reloadState == 0) {
               this.reloadState = 1;
               this.cooldown = 4;
               int unusedIndex = 0;
               int slot;
               // The free-slot search starts at 2, or at 7 once spawnCountdown has run out, which
               // also restarts the countdown at 25. Because the search wraps over 2 to 11, a full
               // range spills into the other one.
               if (this.spawnCountdown > 0) {
                  slot = 2;
               } else {
                  slot = 7;
                  this.spawnCountdown = 25;
               }

               // find the next free shot slot, wrapping from 11 back to 2
               while(this.slotUsed[slot]) {
                  if (++slot == 12) {
                     slot = 2;
                  }
               }

               this.slotUsed[slot] = true;
               // The cannon's offset from baseX, counted in spacing steps from -2 to +2, gives
               // lanes 0 to 4. Slots 7 to 11 also record lane + 1 in slotKind.
               if (this.cannonX == this.baseX - this.spacing * 2) {
                  if (slot < 7) {
                     this.leftShotFrame[slot - 2] = 0;
                     this.leftShotLane[slot - 2] = 0;
                  } else {
                     this.rightShotFrame[slot - 7] = 0;
                     this.rightShotLane[slot - 7] = 0;
                     this.slotKind[slot] = 1;
                  }
               } else if (this.cannonX == this.baseX - this.spacing) {
                  if (slot < 7) {
                     this.leftShotFrame[slot - 2] = 0;
                     this.leftShotLane[slot - 2] = 1;
                  } else {
                     this.rightShotFrame[slot - 7] = 0;
                     this.rightShotLane[slot - 7] = 1;
                     this.slotKind[slot] = 2;
                  }
               } else if (this.cannonX == this.baseX) {
                  if (slot < 7) {
                     this.leftShotFrame[slot - 2] = 0;
                     this.leftShotLane[slot - 2] = 2;
                  } else {
                     this.rightShotFrame[slot - 7] = 0;
                     this.rightShotLane[slot - 7] = 2;
                     this.slotKind[slot] = 3;
                  }
               } else if (this.cannonX == this.baseX + this.spacing) {
                  if (slot < 7) {
                     this.leftShotFrame[slot - 2] = 0;
                     this.leftShotLane[slot - 2] = 3;
                  } else {
                     this.rightShotFrame[slot - 7] = 0;
                     this.rightShotLane[slot - 7] = 3;
                     this.slotKind[slot] = 4;
                  }
               } else if (this.cannonX == this.baseX + this.spacing * 2) {
                  if (slot < 7) {
                     this.leftShotFrame[slot - 2] = 0;
                     this.leftShotLane[slot - 2] = 4;
                  } else {
                     this.rightShotFrame[slot - 7] = 0;
                     this.rightShotLane[slot - 7] = 4;
                     this.slotKind[slot] = 5;
                  }
               }

               // Worked example: with spawnBase 15 and spawnVariance 10, the next shot waits 15
               // plus GameUtil.randomInt(10) ticks.
               this.spawnDelay = this.spawnBase + GameUtil.randomInt(this.spawnVariance);
            }
         } else if (this.spawnDelay > 0) {
            --this.spawnDelay;
         }

         // The countdown toward the 7 to 11 range only runs once the first milestone has cut
         // waveSize to 45.
         if (this.waveSize <= 45 && this.spawnCountdown > 0) {
            --this.spawnCountdown;
         }

         int origin;
         // Each landed shot in 7 to 11 takes the first free flame slot from 12 upward. The flame
         // sits at the gun column that matches the shot's lane and lasts 30 ticks.
         for(origin = 7; origin < 12; ++origin) {
            if (this.slotSpawn[origin]) {
               int flameSlot;
               for(flameSlot = 12; this.slotUsed[flameSlot]; ++flameSlot) {
               }

               this.slotUsed[flameSlot] = true;
               if (this.slotKind[origin] == 1) {
                  this.movingTargetX[flameSlot - 12] = this.centerX - this.stepX * 2;
               } else if (this.slotKind[origin] == 2) {
                  this.movingTargetX[flameSlot - 12] = this.centerX - this.stepX;
               } else if (this.slotKind[origin] == 3) {
                  this.movingTargetX[flameSlot - 12] = this.centerX;
               } else if (this.slotKind[origin] == 4) {
                  this.movingTargetX[flameSlot - 12] = this.centerX + this.stepX;
               } else if (this.slotKind[origin] == 5) {
                  this.movingTargetX[flameSlot - 12] = this.centerX + this.stepX * 2;
               }

               this.movingTargetTimer[flameSlot - 12] = 30;
               this.slotOrigin[flameSlot] = origin;
               this.slotSpawn[origin] = false;
            }
         }

         // Flame timers count down. At 0, the flame slot and its source shot slot are both freed,
         // and -1 keeps them from being freed twice. Until then the source slot stays taken.
         for(origin = 12; origin < 17; ++origin) {
            if (this.movingTargetTimer[origin - 12] > 0) {
               --this.movingTargetTimer[origin - 12];
            } else if (this.movingTargetTimer[origin - 12] == 0) {
               this.slotUsed[origin] = false;
               this.slotUsed[this.slotOrigin[origin]] = false;
               --this.movingTargetTimer[origin - 12];
            }
         }

      }

      /**
       * Moves the cannon one column at a time, either sweeping between the ends or following the
       * gun.
       */
      private void moveCannon() {
         // Counts ticks since the player last moved. After waveSize of them the cannon stops
         // sweeping.
         if (this.shotsFired < this.waveSize) {
            ++this.shotsFired;
         } else {
            this.spawnsDone = true;
         }

         // The cannon acts when cooldown reaches 0. While sweeping, it moves one 15-pixel step and
         // turns at baseX ± 30, then waits 3 more ticks, which gives one step every 4 ticks.
         if (this.cooldown == 0) {
            this.reloadState = 0;
            if (!this.spawnsDone) {
               if (this.movingRight) {
                  if (this.cannonX < this.baseX + this.spacing * 2) {
                     this.cannonX += this.spacing;
                     ++this.cannonSlot;
                  }

                  if (this.cannonX == this.baseX + this.spacing * 2) {
                     this.movingRight = false;
                  }
               } else {
                  if (this.cannonX > this.baseX - this.spacing * 2) {
                     this.cannonX -= this.spacing;
                     --this.cannonSlot;
                  }

                  if (this.cannonX == this.baseX - this.spacing * 2) {
                     this.movingRight = true;
                  }
               }

               this.cooldown = 3;
               return;
            }

            // follow the player until the cannon is above the same lane
            if (this.cannonSlot < this.gunPosition) {
               this.cannonX += this.spacing;
               ++this.cannonSlot;
            } else if (this.cannonSlot > this.gunPosition) {
               this.cannonX -= this.spacing;
               --this.cannonSlot;
            }

            // While following, it moves one column per tick, since no cooldown is set until it
            // lines up with the gun. spawnsDone is cleared once they line up, but the next tick
            // sets it again unless the player has moved and reset shotsFired.
            if (this.cannonSlot == this.gunPosition) {
               this.spawnsDone = false;
               this.cooldown = 3;
               return;
            }
         } else if (this.cooldown > 0) {
            --this.cooldown;
         }

      }

      /**
       * The thresholds are 900, 1900, 2900, 3900 and 4900, each taken once and at most one per
       * tick. waveSize drops 55 → 45 → 35 → 25 → 15 → 10, and spawnBase drops 15 → 12 → 10 → 8 → 6
       * → 5. Score in this scene grows only by 100 per medal, so the first milestone comes at
       * 1000, after ten catches.
       */
      private void checkScore() {
         if (GameScreen.score > 900 && this.milestoneReady[0]) {
            this.waveSize = 45;
            this.spawnBase = 12;
            this.milestoneReady[0] = false;
            this.resetRound();
         } else if (GameScreen.score > 1900 && this.milestoneReady[1]) {
            this.waveSize = 35;
            this.spawnBase = 10;
            this.milestoneReady[1] = false;
            this.resetRound();
         } else if (GameScreen.score > 2900 && this.milestoneReady[2]) {
            this.waveSize = 25;
            this.spawnBase = 8;
            this.milestoneReady[2] = false;
            this.resetRound();
         } else if (GameScreen.score > 3900 && this.milestoneReady[3]) {
            this.waveSize = 15;
            this.spawnBase = 6;
            this.milestoneReady[3] = false;
            this.resetRound();
         } else if (GameScreen.score > 4900 && this.milestoneReady[4]) {
            this.waveSize = 10;
            this.spawnBase = 5;
            this.milestoneReady[4] = false;
            this.resetRound();
         }

      }

      /**
       * Clears every shot, flame and slot and the bonus, drops the guard and starts a level
       * banner. The banner pauses spawning and hit tests until it has slid out.
       */
      private void resetRound() {
         this.gaugeDraining = false;
         this.outer.bannerFrames = 10;
         this.outer.fadeOffset = 32;
         this.gunLane = 0;
         this.reloadState = 0;

         for(int index = 0; index < this.leftShotFrame.length; ++index) {
            this.leftShotFrame[index] = 10;
            this.leftShotLane[index] = 0;
            this.rightShotFrame[index] = 10;
            this.rightShotLane[index] = 0;
            this.movingTargetTimer[index] = 0;
            this.pickupFlicker[index] = 0;
            this.movingTargetX[index] = 0;
         }

         for(int slot = 0; slot < this.slotUsed.length; ++slot) {
            this.slotUsed[slot] = false;
            this.slotKind[slot] = 0;
            this.slotSpawn[slot] = false;
            this.slotOrigin[slot] = 0;
         }

         this.pauseFrames = 0;
         this.bonusX = 0;
         this.bonusTargetY = 0;
         this.bonusState = 0;
         this.bonusY = 0;
      }

      /**
       * Same slide as the intro banner: fadeOffset climbs to 128, holds for bannerFrames, then
       * goes on to 256 and back to 0.
       */
      private void paintBanner(Graphics graphics) {
         if (this.outer.bannerFrames > 0 || this.outer.fadeOffset != 0) {
            graphics.setClip(0, 0, 128, 160);
            if (this.outer.bannerFrames > 0) {
               if (this.outer.fadeOffset < 128) {
                  this.outer.fadeOffset += 32;
               } else {
                  this.outer.fadeOffset = 128;
                  --this.outer.bannerFrames;
               }
            } else if (this.outer.fadeOffset < 256) {
               this.outer.fadeOffset += 32;
            } else {
               this.outer.fadeOffset = 0;
            }

            GameScreen.glyphFont.drawText(graphics, Texts.labels[2], 192 - this.outer.fadeOffset, 80, 17, GameScreen.fontImage, 7, 11);
         }

      }

      private void paintScoreBar(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16776960);
         graphics.drawRect(0, 2, 61, 5);
         graphics.setColor(16711680);
         graphics.fillRect(1, 3, GameController.gauge, 4);
         GameScreen.glyphFont.drawText(graphics, GameScreen.score + "", 128, 0, 24, GameScreen.fontImage, 7, 11);
      }
   }

   /**
    * Smash stage. Each round shows one to three of six holes, and their markers shrink while the
    * player types the digits shown on them. When the keys are in or a marker runs out,
    * checkMatches strikes each matched hole for 80 points and then makes each missed one cost a
    * life. chooseRound raises the hole count and marker speed as the score passes multiples of
    * 800.
    */
   public final class SmashScene {
      /**
       * Marker positions for holes 0 to 5, stored as x, y pairs.
       */
      public int[] holeX;
      /**
       * Marker timers drop once every roundSpeed frames, so lower values are faster.
       */
      public int roundSpeed;
      /**
       * Hole ids picked for the round (hole index = id - 4). checkMatches zeroes each entry as it
       * sorts them.
       */
      public int[] pressed;
      /**
       * -1 before holes are picked, then the number of keys typed. It equals targetCount once
       * input is closed.
       */
      public int pressIndex;
      /**
       * Hit hole ids in key order, followed by missed ids stored as negative values.
       */
      public int[] matchOrder;
      /**
       * Phase 0 strikes hits, 1 waits for their effects, 2 punishes misses, and 3 finishes the
       * round.
       */
      public int matchPhase;
      public int matchCount;
      /**
       * One-tick freeze after each strike lands. The markers are hidden while it is set.
       */
      public byte flashTimer;
      public Image markerImage;
      /**
       * Character sprite frame: 0 idle, 1 or 2 striking, 3 or 4 after a miss.
       */
      public int hitOffset;
      public boolean[] milestoneDone;
      /**
       * Set when every target of a round with two or more holes was hit. The next paint fills the
       * screen once.
       */
      public boolean bonusPending;
      public Image holeImage;
      /**
       * Path step of each hole's sprite, or -1 when hidden.
       */
      public int[] holeFrame;
      public int[] holeXPos;
      public int[] holeYPos;
      /**
       * Ticks until a strike on the hole lands, or -1 when idle.
       */
      public int[] hitTimer;
      /**
       * Marker countdown, which is also the radius of the marker circle.
       */
      public int[] holeTimer;
      /**
       * Hole sprite frame: 0 or 2 while approaching, 1 or 3 after a miss, -1 when idle.
       */
      public int[] holeFlip;
      /**
       * Frames a missed hole stays on screen before it hides.
       */
      public int[] holeDelay;
      /**
       * Path points for each hole as x, y pairs. Holes 2 and 5 have four points; the others have
       * three.
       */
      public int[][] holePaths;
      public Image beijiImage;
      /**
       * Fixed positions of each hole's two-frame strike effect.
       */
      public int[] beijiX;
      public int[] beijiY;
      public int[] beijiFrame;
      public Image characterImage;
      public int characterX;
      public int characterY;
      public Image lifeImage;
      public int targetCount;
      public boolean roundBusy;
      public int busyTicks;
      /**
       * Digit shown on, and typed for, each hole index.
       */
      public int[] symbolIds;
      public boolean matchChecked;
      public int[] pressedKeys;
      public byte bonusFlash;
      private final GameController outer;
      {
         this.outer = GameController.this;
         this.holeX = new int[]{8, 90, 10, 68, 19, 49, 99, 90, 97, 68, 88, 49};
         this.symbolIds = new int[]{7, 4, 1, 9, 6, 3};
         this.pressed = new int[6];
         this.pressedKeys = new int[6];
         this.matchOrder = new int[3];
         this.milestoneDone = new boolean[11];
         this.holeFrame = new int[6];
         this.holeXPos = new int[6];
         this.holeYPos = new int[6];
         this.hitTimer = new int[6];
         this.holeTimer = new int[6];
         this.holeFlip = new int[6];
         this.holeDelay = new int[6];
         this.holePaths = new int[][]{{-19, 76, -3, 74, 12, 76}, {-18, 39, -3, 50, 21, 57}, {-16, 8, 1, 19, 13, 37, 21, 57}, {102, 76, 86, 74, 71, 79}, {100, 39, 85, 50, 69, 67}, {98, 8, 81, 19, 69, 37, 61, 57}};
         this.beijiX = new int[]{13, 16, 23, 74, 69, 59};
         this.beijiY = new int[]{67, 55, 43, 65, 49, 41};
         this.beijiFrame = new int[6];
      }

      public final void dispose() {
         this.markerImage = null;
         this.characterImage = null;
         this.holeImage = null;
         this.beijiImage = null;
         this.lifeImage = null;
         System.gc();
      }

      public final void enter() {
         if (this.outer.requestedScene != this.outer.currentScene && this.outer.requestedScene >= 40) {
            GameScreen.frameCounter = 0;
            switch(this.outer.requestedScene) {
            case 40:
               this.startLoading();
               break;
            case 41:
               this.startPlay();
            }

            this.outer.currentScene = this.outer.requestedScene;
         }

      }

      public final int update() {
         GameController.setPendingScene(this.outer, -1);
         switch(this.outer.currentScene) {
         case 40:
            this.loadStep();
            break;
         case 41:
            this.playStep();
         }

         if (this.outer.requestedScene < 40) {
            GameController.setPendingScene(this.outer, this.outer.requestedScene);
            this.outer.requestedScene = this.outer.currentScene;
         }

         return GameController.getPendingScene(this.outer);
      }

      public final void paint(Graphics graphics) {
         switch(this.outer.currentScene) {
         case 40:
            this.paintLoading(graphics);
            break;
         case 41:
            this.paintPlay(graphics);
         }

      }

      public final void key(int key) {
         switch(this.outer.currentScene) {
         case 41:
            this.handlePlayKey(key);
         }

      }

      private void startPlay() {
         GameController.frameIndex = 0;
      }

      /**
       * Runs one tick of play.
       */
      private void playStep() {
         // A landed strike freezes the logic for one tick.
         if (this.flashTimer > 0) {
            --this.flashTimer;
         } else {
            // A strike or miss pose lasts busyTicks ticks. After that the character is idle, and
            // the next step may start.
            if (this.hitOffset != 0) {
               if (this.busyTicks == 0) {
                  this.hitOffset = 0;
                  this.roundBusy = false;
               } else {
                  --this.busyTicks;
               }
            }

            // New holes are picked only when idle, ready, not over and with no banner showing.
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.outer.fadeOffset == 0) {
               this.pickHoles();
            }

            this.checkMatches();
         }

         // The game ends only once the last pose has finished.
         if (GameController.lives == 0 && !this.roundBusy) {
            GameController.gameOver = true;
         }

      }

      /**
       * Draws the play screen and also steps the hole sprites and strike effects.
       */
      private void paintPlay(Graphics graphics) {
         System.out.println("PaintInGamePaintInGame");
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(7512360);
         graphics.fillRect(0, 0, 128, 160);
         if (this.bonusFlash > 0) {
            --this.bonusFlash;
         }

         int index;
         // Hole sprites move one path point per frame until the last point. A missed hole (frame 1
         // or 3) hides after holeDelay more frames.
         for(index = 0; index < this.holeFrame.length; ++index) {
            if (this.holeFrame[index] > -1) {
               graphics.setClip(this.holeXPos[index], this.holeYPos[index], this.holeImage.getWidth() >> 2, this.holeImage.getHeight());
               graphics.drawImage(this.holeImage, this.holeXPos[index] - this.holeFlip[index] * (this.holeImage.getWidth() >> 2), this.holeYPos[index], 0);
               if (this.holeFrame[index] < (this.holePaths[index].length >> 1) - 1) {
                  ++this.holeFrame[index];
                  this.holeXPos[index] = this.holePaths[index][this.holeFrame[index] * 2];
                  this.holeYPos[index] = this.holePaths[index][this.holeFrame[index] * 2 + 1];
               }

               if (this.holeFlip[index] == 1 || this.holeFlip[index] == 3) {
                  if (this.holeDelay[index] == 0) {
                     this.holeFrame[index] = -1;
                     this.holeFlip[index] = -1;
                  } else {
                     --this.holeDelay[index];
                  }
               }
            }
         }

         // Each strike effect shows frames 0 and 1 and then releases one activeHits count, which
         // phase 1 of checkMatches waits for.
         for(index = 0; index < this.beijiFrame.length; ++index) {
            if (this.beijiFrame[index] > -1) {
               graphics.setClip(this.beijiX[index], this.beijiY[index], this.beijiImage.getWidth() >> 1, this.beijiImage.getHeight());
               graphics.drawImage(this.beijiImage, this.beijiX[index] - this.beijiFrame[index] * (this.beijiImage.getWidth() >> 1), this.beijiY[index], 0);
               if (this.beijiFrame[index] < 1) {
                  ++this.beijiFrame[index];
               } else {
                  this.beijiFrame[index] = -1;
                  if (GameController.activeHits > 0) {
                     --GameController.activeHits;
                  }
               }
            }
         }

         // The character sheet has five frames, chosen by hitOffset.
         graphics.setClip(this.characterX, this.characterY, this.characterImage.getWidth() / 5, this.characterImage.getHeight());
         graphics.drawImage(this.characterImage, this.characterX - this.hitOffset * this.characterImage.getWidth() / 5, this.characterY, 0);
         // Markers are hidden during the one-tick freeze after a strike.
         if (this.flashTimer == 0) {
            this.paintHoles(graphics);
         }

         this.paintScoreText(graphics);
         this.outer.renderTransition(graphics);
         graphics.setClip(0, 0, 128, 160);

         for(index = 0; index < GameController.lives; ++index) {
            graphics.drawImage(this.lifeImage, 0 + this.lifeImage.getWidth() * index, 2, 0);
         }

         // Full-screen fill drawn once when every target of a round with two or more holes was
         // hit.
         if (this.bonusPending) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            this.bonusPending = false;
         }

         this.paintBanner(graphics);
         GameUtil.drawSoftKey(graphics, 2, 153, 1, 16776960);
         GameUtil.drawSoftKey(graphics, 121, 153, 0, 16776960);
      }

      /**
       * Keys 49, 51, 52, 54, 55 and 57 (the character codes of '1', '3', '4', '6', '7' and '9')
       * record that digit while input is open, meaning pressIndex is from 0 to below targetCount.
       * Keys typed after that are ignored.
       */
      private void handlePlayKey(int key) {
         switch(key) {
         case 2:
            return;
         case 3:
            GameScreen.pendingAction = -23;
            break;
         case 5:
            return;
         case 8:
            return;
         case 10:
            this.outer.host.exitRequested = true;
            GameScreen.pendingAction = -13;
            return;
         case 49:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 1;
               ++this.pressIndex;
               return;
            }
            break;
         case 51:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 3;
               ++this.pressIndex;
               return;
            }
            break;
         case 52:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 4;
               ++this.pressIndex;
               return;
            }
            break;
         case 54:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 6;
               ++this.pressIndex;
               return;
            }
            break;
         case 55:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 7;
               ++this.pressIndex;
               return;
            }
            break;
         case 57:
            if (this.outer.ready && !GameController.gameOver && !this.roundBusy && this.pressIndex > -1 && this.pressIndex < this.targetCount) {
               this.pressedKeys[this.pressIndex] = 9;
               ++this.pressIndex;
               return;
            }
            break;
         default:
            break;
         }

      }

      private void startLoading() {
         this.outer.stepTotal = 19;
         GameController.frameIndex = 0;
      }

      /**
       * Same step layout as the other scenes' loading: images at step 10, the shared reset at 12
       * and play state at 13.
       */
      private void loadStep() {
         if (GameController.frameIndex <= this.outer.stepTotal - 10) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 9) {
            this.characterImage = GameScreen.imageLoader.loadImage("lee8");
            this.hitOffset = 0;
            this.characterX = 128 - this.characterImage.getWidth() / 5 >> 1;
            this.characterY = 75;
            this.roundBusy = false;
            this.busyTicks = 0;
            this.holeImage = GameScreen.imageLoader.loadImage("kulou");

            // All holes, strikes and effects start idle.
            for(int index = 0; index < this.holeFrame.length; ++index) {
               this.holeFrame[index] = -1;
               this.holeXPos[index] = 0;
               this.holeYPos[index] = 0;
               this.holeTimer[index] = 0;
               this.holeFlip[index] = -1;
               this.hitTimer[index] = -1;
               this.holeDelay[index] = 0;
               this.beijiFrame[index] = -1;
            }

            this.beijiImage = GameScreen.imageLoader.loadImage("beiji");
            this.lifeImage = GameScreen.imageLoader.loadImage("life");
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 8) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 7) {
            GameScreen.score = 0;
            // This stage starts with an empty gauge, unlike the intro and shoot stages.
            GameController.gauge = 0;
            this.outer.phase = 0;
            this.outer.slideX = -64;
            this.outer.waitTicks = 0;
            this.outer.ready = false;
            GameController.gameOver = false;
            this.outer.fadeX = -64;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 6) {
            this.markerImage = GameScreen.imageLoader.loadImage("biaoji");
            GameScreen.imageLoader.loadImage("word2");
            this.flashTimer = 0;
            GameController.lives = 3;
            // First rounds use one hole, with markers dropping every third frame. Input stays
            // closed until pickHoles.
            this.roundSpeed = 3;
            this.targetCount = 1;
            this.pressIndex = -1;

            int index;
            for(index = 0; index < this.pressedKeys.length; ++index) {
               this.pressedKeys[index] = 0;
               this.pressed[index] = 0;
            }

            for(index = 0; index < this.matchOrder.length; ++index) {
               this.matchOrder[index] = 0;
            }

            this.matchChecked = false;
            this.matchPhase = 0;
            this.matchCount = 0;
            GameController.activeHits = 0;
            this.bonusPending = false;
            this.bonusFlash = 0;
            GameController.hits = 0;
            this.outer.fadeOffset = 0;

            for(index = 0; index < this.milestoneDone.length; ++index) {
               this.milestoneDone[index] = false;
            }

            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 5) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 4) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 3) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 2) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 1) {
            ++GameController.frameIndex;
         } else {
            this.outer.requestedScene = 41;
         }
      }

      private void paintLoading(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.drawRect(22, 70, 79, 12);

         for(int step = 0; step < GameController.frameIndex; ++step) {
            int shade = 64 + (Math.abs(32 - (step << 2 & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(24 + (step << 2), 72, 4, 9);
         }

         GameScreen.glyphFont.drawText(graphics, Texts.loadingText, 64, 140, 17, GameScreen.fontImage, 7, 11);
      }

      /**
       * Settles a round once input is closed: strikes each matched hole, then makes each missed
       * hole cost a life, then picks the next round.
       */
      private void checkMatches() {
         // Runs once input is closed, either by the last key or by a marker running out.
         if (this.pressIndex == this.targetCount) {
            int index;
            if (!this.matchChecked) {
               // matched targets first in key order, then the missed ones as negative values
               for(index = 0; index < this.targetCount; ++index) {
                  for(int target = 0; target < this.targetCount; ++target) {
                     // Worked example: holes 5 and 8 show 4 and 6, and the keys typed are 6 then
                     // 1. Key 6 matches hole 8, key 1 matches nothing, and hole 5 is left over as
                     // -5, giving matchOrder {8, -5}.
                     if (this.pressed[target] > 0 && this.pressedKeys[index] == this.symbolIds[this.pressed[target] - 4]) {
                        this.matchOrder[this.matchCount] = this.pressed[target];
                        this.pressed[target] = 0;
                        ++this.matchCount;
                     }
                  }
               }

               for(index = 0; index < this.targetCount; ++index) {
                  if (this.pressed[index] > 0) {
                     this.matchOrder[this.matchCount] = -this.pressed[index];
                     this.pressed[index] = 0;
                     ++this.matchCount;
                  }
               }

               // matchCount restarts here as the read position for the phases below.
               this.matchCount = 0;
               this.matchChecked = true;
               return;
            }

            // Phase 0 starts one strike per idle step for each positive entry. Holes showing 1, 4
            // or 7 use character frame 1, and the others use frame 2. The first negative entry, or
            // the end of the list, moves on to phase 1.
            if (this.matchPhase == 0) {
               if (this.matchCount < this.targetCount) {
                  if (!this.roundBusy) {
                     if (this.matchOrder[this.matchCount] > 0) {
                        this.roundBusy = true;
                        this.hitTimer[this.matchOrder[this.matchCount] - 4] = 3;
                        ++GameController.activeHits;
                        if (this.symbolIds[this.matchOrder[this.matchCount] - 4] != 1 && this.symbolIds[this.matchOrder[this.matchCount] - 4] != 4 && this.symbolIds[this.matchOrder[this.matchCount] - 4] != 7) {
                           this.hitOffset = 2;
                        } else {
                           this.hitOffset = 1;
                        }

                        this.busyTicks = 3;
                        ++this.matchCount;
                     } else {
                        ++this.matchPhase;
                     }
                  }
               } else {
                  ++this.matchPhase;
               }
            } else if (this.matchPhase == 1) {
               if (GameController.activeHits == 0 && !this.roundBusy) {
                  if (this.matchCount == this.targetCount) {
                     while(this.pressIndex > -1) {
                        this.pressedKeys[this.pressIndex] = 0;
                        --this.pressIndex;
                     }

                     this.matchCount = 0;
                     this.matchPhase = 0;
                     this.chooseRound();
                  } else {
                     ++this.matchPhase;
                  }
               }
            } else if (this.matchPhase == 2) {
               if (this.matchCount < this.targetCount) {
                  if (!this.roundBusy && this.matchOrder[this.matchCount] < 0) {
                     // Holes 0 to 2 use frame 1 and pose 4; holes 3 to 5 use frame 3 and pose 3.
                     if (Math.abs(this.matchOrder[this.matchCount]) - 4 < 3) {
                        this.holeFlip[Math.abs(this.matchOrder[this.matchCount]) - 4] = 1;
                        this.holeDelay[Math.abs(this.matchOrder[this.matchCount]) - 4] = 3;
                        this.hitOffset = 4;
                     } else {
                        this.holeFlip[Math.abs(this.matchOrder[this.matchCount]) - 4] = 3;
                        this.holeDelay[Math.abs(this.matchOrder[this.matchCount]) - 4] = 3;
                        this.hitOffset = 3;
                     }

                     this.roundBusy = true;
                     this.busyTicks = 3;
                     if (GameController.lives > 0) {
                        --GameController.lives;
                     }

                     GameController.hits = 0;
                     ++this.matchCount;
                  }
               } else {
                  ++this.matchPhase;
               }
            } else if (this.matchPhase == 3 && !this.roundBusy && this.matchCount == this.targetCount) {
               while(this.pressIndex > -1) {
                  this.pressedKeys[this.pressIndex] = 0;
                  --this.pressIndex;
               }

               this.matchCount = 0;
               this.matchPhase = 0;
               this.chooseRound();
            }

            // Strike timers run on every unfrozen tick, in any phase. When a timer set to 3 has
            // counted down, the strike lands: one-tick freeze, 80 points, a higher streak, the
            // hole hidden and its effect started.
            for(index = 0; index < this.targetCount; ++index) {
               if (this.matchOrder[index] > 0) {
                  if (this.hitTimer[this.matchOrder[index] - 4] > 0) {
                     --this.hitTimer[this.matchOrder[index] - 4];
                  } else if (this.hitTimer[this.matchOrder[index] - 4] == 0) {
                     --this.hitTimer[this.matchOrder[index] - 4];
                     this.flashTimer = 1;
                     // The last entry is positive only when every target was hit, because misses
                     // are stored after hits.
                     if (index == this.targetCount - 1 && this.targetCount > 1) {
                        this.bonusPending = true;
                        if (this.targetCount == 3) {
                           this.bonusFlash = 8;
                        }
                     }

                     GameScreen.score += 80;
                     ++GameController.hits;
                     if (GameController.hits > 99) {
                        GameController.hits = 1;
                     }

                     this.holeFrame[this.matchOrder[index] - 4] = -1;
                     this.holeFlip[this.matchOrder[index] - 4] = -1;
                     this.beijiFrame[this.matchOrder[index] - 4] = 0;
                  }
               }
            }
         }

      }

      /**
       * Sets the next round from the score in 800-point bands, and each band from 800 upward shows
       * the level banner once. Below 800 nothing changes, so rounds keep one hole at speed 3. At
       * 80 points per hit, 800 comes after ten hits. Speeds run 2, 1, 3 and repeat up the bands.
       * Higher bands allow two or three holes, depending on whether a GameUtil.randomInt(10) roll
       * is above 6, above 4, or neither.
       */
      private void chooseRound() {
         int roll = GameUtil.randomInt(10);
         if (GameScreen.score >= 8800) {
            if (roll > 6) {
               this.targetCount = 1;
            } else if (roll > 4) {
               this.targetCount = 3;
            } else {
               this.targetCount = 2;
            }

            this.roundSpeed = 1;
            if (!this.milestoneDone[0]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[0] = true;
            }
         } else if (GameScreen.score >= 8000) {
            if (roll > 6) {
               this.targetCount = 3;
            } else if (roll > 4) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 1;
            if (!this.milestoneDone[1]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[1] = true;
            }
         } else if (GameScreen.score >= 7200) {
            if (roll > 6) {
               this.targetCount = 1;
            } else if (roll > 4) {
               this.targetCount = 3;
            } else {
               this.targetCount = 2;
            }

            this.roundSpeed = 2;
            if (!this.milestoneDone[2]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[2] = true;
            }
         } else if (GameScreen.score >= 6400) {
            if (roll > 6) {
               this.targetCount = 3;
            } else if (roll > 4) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 2;
            if (!this.milestoneDone[3]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[3] = true;
            }
         } else if (GameScreen.score >= 5600) {
            if (roll > 6) {
               this.targetCount = 1;
            } else if (roll > 4) {
               this.targetCount = 3;
            } else {
               this.targetCount = 2;
            }

            this.roundSpeed = 3;
            if (!this.milestoneDone[4]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[4] = true;
            }
         } else if (GameScreen.score >= 4800) {
            if (roll > 6) {
               this.targetCount = 3;
            } else if (roll > 4) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 3;
            if (!this.milestoneDone[5]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[5] = true;
            }
         } else if (GameScreen.score >= 4000) {
            if (roll > 6) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 1;
            if (!this.milestoneDone[6]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[6] = true;
            }
         } else if (GameScreen.score >= 3200) {
            if (roll > 6) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 2;
            if (!this.milestoneDone[7]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[7] = true;
            }
         } else if (GameScreen.score >= 2400) {
            if (roll > 6) {
               this.targetCount = 2;
            } else {
               this.targetCount = 1;
            }

            this.roundSpeed = 3;
            if (!this.milestoneDone[8]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[8] = true;
            }
         } else if (GameScreen.score >= 1600) {
            this.targetCount = 1;
            this.roundSpeed = 1;
            if (!this.milestoneDone[9]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[9] = true;
            }
         } else if (GameScreen.score >= 800) {
            this.targetCount = 1;
            this.roundSpeed = 2;
            if (!this.milestoneDone[10]) {
               this.outer.fadeOffset = 32;
               this.outer.bannerFrames = 10;
               this.milestoneDone[10] = true;
            }
         }

      }

      /**
       * Draws a filled circle of the given radius centred on (x + 12, y + 12), the digit
       * right-aligned at (x + 16, y + 6), and the marker image at (x, y) on top. The circle closes
       * in as holeTimer shrinks.
       */
      private void paintHitMarker(Graphics graphics, int x, int y, int radius, int label) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16711680);
         graphics.fillArc(x - radius + 12, y - radius + 12, radius << 1, radius << 1, 0, 360);
         GameScreen.glyphFont.drawText(graphics, label + "", x + 16, y + 6, 24, GameScreen.fontImage, 7, 11);
         graphics.setClip(0, 0, 138, 170);
         graphics.drawImage(this.markerImage, x, y, 0);
      }

      /**
       * Starts a round. It picks targetCount distinct holes and puts each on the first point of
       * its path, with a marker timer of 12 and the approach frame (0 for holes 0 to 2, 2 for
       * holes 3 to 5). It then opens input and clears the previous match list.
       */
      private void pickHoles() {
         if (this.pressIndex == -1 && !this.roundBusy) {
            this.shuffle(this.pressed, this.targetCount);

            int index;
            for(index = 0; index < this.targetCount; ++index) {
               if (this.pressed[index] - 4 < 3) {
                  this.holeFlip[this.pressed[index] - 4] = 0;
               } else {
                  this.holeFlip[this.pressed[index] - 4] = 2;
               }

               this.holeTimer[this.pressed[index] - 4] = 12;
               this.holeFrame[this.pressed[index] - 4] = 0;
               this.holeXPos[this.pressed[index] - 4] = this.holePaths[this.pressed[index] - 4][this.holeFrame[this.pressed[index] - 4] * 2];
               this.holeYPos[this.pressed[index] - 4] = this.holePaths[this.pressed[index] - 4][this.holeFrame[this.pressed[index] - 4] * 2 + 1];
            }

            this.pressIndex = 0;

            for(index = 0; index < this.matchOrder.length; ++index) {
               this.matchOrder[index] = 0;
            }

            this.matchChecked = false;
         }

      }

      // fills the first count entries with distinct values from 4 to 9
      private void shuffle(int[] values, int count) {
         // Each new value is compared with all of the first count entries, including later ones
         // still holding last round's values. A clash redraws it and restarts the comparison from
         // 0.
         for(int index = 0; index < count; ++index) {
            values[index] = GameUtil.randomInt(6) + 4;
            int other = -1;

            while(other < count - 1) {
               ++other;
               if (index != other && values[index] == values[other]) {
                  values[index] = GameUtil.randomInt(6) + 4;
                  other = -1;
               }
            }
         }

      }

      /**
       * While input is open, each approaching hole's timer drops by 1 every roundSpeed frames and
       * is drawn as its circle's radius. The first timer to reach 0 closes input. Worked example:
       * a timer of 12 at roundSpeed 3 lasts about 36 frames.
       */
      private void paintHoles(Graphics graphics) {
         if (this.pressIndex != this.targetCount) {
            for(int index = 0; index < this.holeFlip.length; ++index) {
               if (this.holeFlip[index] == 0 || this.holeFlip[index] == 2) {
                  if (this.holeTimer[index] > 0) {
                     if (GameScreen.frameCounter % this.roundSpeed == 0) {
                        --this.holeTimer[index];
                     }

                     this.paintHitMarker(graphics, this.holeX[index * 2], this.holeX[index * 2 + 1], this.holeTimer[index], this.symbolIds[index]);
                  } else {
                     this.pressIndex = this.targetCount;
                  }
               }
            }
         }

      }

      private void paintBanner(Graphics graphics) {
         if (this.outer.bannerFrames > 0 || this.outer.fadeOffset != 0) {
            graphics.setClip(0, 0, 128, 160);
            if (this.outer.bannerFrames > 0) {
               if (this.outer.fadeOffset < 128) {
                  this.outer.fadeOffset += 32;
               } else {
                  this.outer.fadeOffset = 128;
                  --this.outer.bannerFrames;
               }
            } else if (this.outer.fadeOffset < 256) {
               this.outer.fadeOffset += 32;
            } else {
               this.outer.fadeOffset = 0;
            }

            GameScreen.glyphFont.drawText(graphics, Texts.labels[2], 192 - this.outer.fadeOffset, 80, 17, GameScreen.fontImage, 7, 11);
         }

      }

      private void paintScoreText(Graphics graphics) {
         GameScreen.glyphFont.drawText(graphics, GameScreen.score + "", 128, 0, 24, GameScreen.fontImage, 7, 11);
      }
   }

   /**
    * Aim stage, played over three rounds. A vertical line sweeps across a 110 × 30 box while a
    * horizontal line climbs it. The first press of key 5 stops the lines, the second stops the
    * meter, and computeScore turns the crossing point, flames and meter line into points, which a
    * counter then counts up on a panel. update only runs loading; during play the state moves
    * inside the paint helpers, once per painted frame.
    */
   public final class AimScene {
      public Image crosshairImage;
      public int aimWidth;
      public int aimHeight;
      public int meterWidth;
      public int meterHeight;
      /**
       * X offset of the vertical line in the box. It bounces between 0 and aimWidth in steps of
       * aimWidth / 10.
       */
      public int meterFill;
      public boolean markerDescending;
      /**
       * Completed flame rows. From 2 on, the meter panel and bar shake.
       */
      public int stage;
      /**
       * Flames lit in the current row, 0 to 10.
       */
      public int fillCount;
      public int fillDelay;
      public int randomMode;
      public Image digitImage;
      public int scrollStep;
      public Image spinImage2;
      /**
       * Number shown on the panel, counted up toward GameScreen.score.
       */
      public int currentPoints;
      public Image spinImage;
      public int[] ringY;
      public Image faceImage;
      public int panelWidth;
      public int[] iconFrames;
      public Image flameImage;
      /**
       * Round state: 0 aiming, 1 meter, 2 scoring. Key 5 advances it.
       */
      public int roundState;
      public Image spinImage3;
      public int panelHeight;
      public int[] flameFrames;
      public int[] meterColors;
      /**
       * Round number, 0 to 2. Finishing the count in round 2 ends the game.
       */
      public byte roundNumber;
      /**
       * Sum of finished rounds, shown at the top right.
       */
      public int totalScore;
      /**
       * Set when the round timer runs out, which forces a low random score.
       */
      public boolean roundOver;
      /**
       * Round timer shown as a number: 12 steps of 16 frames.
       */
      public int fillsLeft;
      /**
       * Height of the line in the bar, 0 to 30 in steps of 5.
       */
      public int meterLevel;
      /**
       * Frames to wait after the count finishes before the next round starts.
       */
      public byte roundsTimer;
      public Image titleImage;
      /**
       * Y offset of the horizontal line. It falls by 1 per frame from aimHeight to 0 and then
       * wraps.
       */
      public int markerY;
      public int flashTicks;
      private final GameController outer;
      {
         this.outer = GameController.this;
         this.meterColors = new int[]{16766977, 16761857, 16755713, 16749570, 16744706};
         this.ringY = new int[10];
         this.iconFrames = new int[2];
         this.flameFrames = new int[10];
      }

      public final void dispose() {
         this.crosshairImage = null;
         this.faceImage = null;
         this.digitImage = null;
         this.spinImage = null;
         this.spinImage2 = null;
         this.spinImage3 = null;
         this.titleImage = null;
         this.flameImage = null;
         System.gc();
      }

      public final void enter() {
         if (this.outer.requestedScene != this.outer.currentScene && this.outer.requestedScene >= 40) {
            GameScreen.frameCounter = 0;
            switch(this.outer.requestedScene) {
            case 40:
               this.startLoading();
               break;
            case 41:
               this.startPlay();
            }

            this.outer.currentScene = this.outer.requestedScene;
         }

      }

      /**
       * Only loading is stepped here. During play the state moves in paint.
       */
      public final int update() {
         GameController.setPendingScene(this.outer, -1);
         switch(this.outer.currentScene) {
         case 40:
            this.loadStep();
         }

         if (this.outer.requestedScene < 40) {
            GameController.setPendingScene(this.outer, this.outer.requestedScene);
            this.outer.requestedScene = this.outer.currentScene;
         }

         return GameController.getPendingScene(this.outer);
      }

      public final void paint(Graphics graphics) {
         switch(this.outer.currentScene) {
         case 40:
            this.paintLoading(graphics);
            break;
         case 41:
            this.paintPlay(graphics);
         }

      }

      public final void key(int key) {
         switch(this.outer.currentScene) {
         case 41:
            this.handlePlayKey(key);
         }

      }

      private void startPlay() {
         GameController.frameIndex = 0;
      }

      /**
       * The aim box and meter are drawn only when no banner shows, and since they move while being
       * drawn, a banner also freezes them.
       */
      private void paintPlay(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16615680);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setClip(128 - this.titleImage.getWidth() >> 1, 160 - this.titleImage.getHeight() - 5, this.titleImage.getWidth(), this.titleImage.getHeight());
         graphics.drawImage(this.titleImage, 128 - this.titleImage.getWidth() >> 1, 160 - this.titleImage.getHeight() - 5, 0);
         if (this.outer.fadeOffset == 0) {
            this.drawTarget(graphics);
            this.drawMeter(graphics);
         }

         if (this.outer.fadeOffset == 0) {
            this.drawFight(graphics);
         }

         this.paintLevel(graphics);
         this.paintScore(graphics);
         this.outer.renderTransition(graphics);
         GameUtil.drawSoftKey(graphics, 2, 153, 1, 16776960);
         GameUtil.drawSoftKey(graphics, 121, 153, 0, 16776960);
      }

      /**
       * Key 5 advances roundState from 0 toward 2, but only while the round's score is still 0.
       * Reaching 2 computes the score.
       */
      private void handlePlayKey(int key) {
         switch(key) {
         case 2:
            return;
         case 3:
            GameScreen.pendingAction = -23;
            break;
         case 4:
            return;
         case 5:
            if (this.outer.ready && !GameController.gameOver && GameScreen.score == 0 && this.outer.fadeOffset == 0 && this.roundState < 2) {
               ++this.roundState;
               if (this.roundState == 2) {
                  this.computeScore();
                  return;
               }
            }
            break;
         case 6:
            return;
         case 8:
            return;
         case 10:
            this.outer.host.exitRequested = true;
            GameScreen.pendingAction = -13;
            return;
         default:
            break;
         }

      }

      private void startLoading() {
         this.outer.stepTotal = 19;
         GameController.frameIndex = 0;
      }

      /**
       * Same step layout as the other scenes' loading: images at step 10, the shared reset at 12,
       * and the remaining images and play state at 13.
       */
      private void loadStep() {
         if (GameController.frameIndex <= this.outer.stepTotal - 10) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 9) {
            this.titleImage = GameScreen.imageLoader.loadImage("lee10");
            this.flameImage = GameScreen.imageLoader.loadImage("fire6");

            for(int index = 0; index < 10; ++index) {
               this.flameFrames[index] = 0;
            }

            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 8) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 7) {
            GameScreen.score = 0;
            GameController.gauge = 0;
            this.outer.phase = 0;
            this.outer.slideX = -64;
            this.outer.waitTicks = 0;
            this.outer.ready = false;
            GameController.gameOver = false;
            this.outer.fadeX = -64;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 6) {
            this.crosshairImage = GameScreen.imageLoader.loadImage("miaozhun");
            this.faceImage = GameScreen.imageLoader.loadImage("touxiang");
            this.digitImage = GameScreen.imageLoader.loadImage("word2");
            this.spinImage = GameScreen.imageLoader.loadImage("zhuantou");
            this.spinImage2 = GameScreen.imageLoader.loadImage("zhuantou2");
            this.spinImage3 = GameScreen.imageLoader.loadImage("zhuantou3");
            this.aimWidth = 110;
            this.aimHeight = 30;
            this.meterWidth = 110;
            this.meterHeight = 31;
            this.panelWidth = 85;
            this.panelHeight = 121;
            this.meterFill = 0;
            // The horizontal line starts at the bottom of the box.
            this.markerY = this.aimHeight;
            this.markerDescending = false;
            this.meterLevel = 0;
            this.stage = 0;
            this.fillCount = 0;
            this.fillDelay = -1;
            this.flashTicks = 0;
            this.randomMode = 0;
            this.fillsLeft = 12;

            for(int index = 0; index < this.ringY.length; ++index) {
               // Ten rings stacked below the panel, starting at its bottom edge (19 + 121 = 140),
               // each half a sheet height lower than the last.
               this.ringY[index] = (160 - this.panelHeight >> 1) + this.panelHeight + index * (this.spinImage.getHeight() >> 1);
            }

            this.iconFrames[0] = 1;
            this.iconFrames[1] = 3;
            this.scrollStep = 0;
            this.currentPoints = 0;
            this.roundState = 0;
            this.roundOver = false;
            this.roundNumber = 0;
            this.totalScore = 0;
            this.roundsTimer = 10;
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 5) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 4) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 3) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 2) {
            ++GameController.frameIndex;
         } else if (GameController.frameIndex == this.outer.stepTotal - 1) {
            ++GameController.frameIndex;
         } else {
            this.outer.requestedScene = 41;
         }
      }

      private void paintLoading(Graphics graphics) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.drawRect(22, 70, 79, 12);

         for(int step = 0; step < GameController.frameIndex; ++step) {
            int shade = 64 + (Math.abs(32 - (step << 2 & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(24 + (step << 2), 72, 4, 9);
         }

         GameScreen.glyphFont.drawText(graphics, Texts.loadingText, 64, 140, 17, GameScreen.fontImage, 7, 11);
      }

      /**
       * Turns the crossing point of the two lines, the lit flames, the meter line and the
       * completed stages into the round's score.
       */
      private void computeScore() {
         int[] horizontal = new int[]{1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1};
         int[] vertical = new int[]{1, 3, 5, 7, 10, 7, 5, 3, 1};
         int stepX = this.aimWidth / 10;
         int stepY = this.aimHeight / 8;
         // A round that timed out scores 5 plus GameUtil.randomInt(10).
         if (this.fillsLeft <= 0) {
            GameScreen.score = 5 + GameUtil.randomInt(10);
            return;
         }

         // Columns are 11 pixels wide (110 / 10) and rows 3 pixels high (30 / 8). markerY values
         // from 27 to 30 give rows 9 and 10, which are clamped to the last entry, 8.
         int column = this.meterFill / stepX;
         int row = this.markerY / stepY;
         if (this.meterFill / stepX > horizontal.length - 1) {
            column = horizontal.length - 1;
         }

         if (this.markerY / stepY > vertical.length - 1) {
            row = vertical.length - 1;
         }

         // Worked example: meterFill 55 gives column 5 (10), markerY 12 gives row 4 (10), and with
         // fillCount 10, meterLevel 30 and stage 1 the score is (10 + 10 + 10 + 30) × 5 + 1 × 10 =
         // 310.
         GameScreen.score = (horizontal[column] + vertical[row] + this.fillCount + this.meterLevel) * 5 + this.stage * 10;
      }

      // returns the point shifted by amount in a random direction different from the previous one
      private int[] randomPosition(int x, int y, int amount) {
         int[] position = new int[2];
         position[0] = x;
         position[1] = y;
         int previousMode = this.randomMode;

         // randomMode is shared by every caller, so two calls in a row from anywhere never repeat
         // a mode.
         while(this.randomMode == previousMode) {
            this.randomMode = GameUtil.randomInt(9);
         }

         // Modes: 0 up-left, 1 down-right, 2 down-left, 3 up-right, 4 left, 5 right, 6 up, 7 down,
         // and 8 no change. Modes 1, 2 and 7 fall through to the y + amount below.
         switch(this.randomMode) {
         case 0:
            position[0] = x - amount;
            position[1] = y - amount;
            return position;
         case 1:
            position[0] = x + amount;
            break;
         case 2:
            position[0] = x - amount;
            break;
         case 3:
            position[0] = x + amount;
            position[1] = y - amount;
            return position;
         case 4:
            position[0] = x - amount;
            return position;
         case 5:
            position[0] = x + amount;
            return position;
         case 6:
            position[1] = y - amount;
            return position;
         case 7:
            break;
         default:
            return position;
         }

         position[1] = y + amount;
         return position;
      }

      /**
       * Fills the border colour one pixel larger on every side first, leaving a 1-pixel border
       * around the fill colour.
       */
      private void drawBlock(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(borderColor);
         graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
         graphics.setColor(fillColor);
         graphics.fillRect(x, y, width, height);
      }

      /**
       * Moves the two lines while aiming and draws the box, the lines and, after the first press,
       * the crossing point.
       */
      private void drawTarget(Graphics graphics) {
         if (this.outer.ready) {
            int stepX = this.aimWidth / 10;
            int stepY = this.aimHeight / 8;
            // The lines move only while aiming. meterFill bounces between 0 and 110 in steps of
            // 11, and markerY climbs from 30 to 0 by 1 per frame ((30 / 8) >> 1) and restarts at
            // 30.
            if (this.roundState == 0 && !this.roundOver) {
               if (!this.markerDescending) {
                  if (this.meterFill < this.aimWidth) {
                     this.meterFill += stepX;
                     if (this.meterFill == this.aimWidth) {
                        this.markerDescending = true;
                     }
                  }
               } else if (this.meterFill > 0) {
                  this.meterFill -= stepX;
                  if (this.meterFill == 0) {
                     this.markerDescending = false;
                  }
               }

               if (this.markerY > 0) {
                  this.markerY -= stepY >> 1;
               } else {
                  this.markerY = this.aimHeight;
               }
            }

            // Box at x 9 ((128 - 110) / 2) and y 12.
            this.drawBlock(graphics, 128 - this.aimWidth >> 1, 12, this.aimWidth, this.aimHeight, 16777215, 0);
            graphics.setColor(16711680);
            // Anchor 36 is MIDP BOTTOM|LEFT, so the image's bottom rests on the box's last row.
            graphics.drawImage(this.crosshairImage, 128 - this.crosshairImage.getWidth() >> 1, 12 + this.aimHeight - 1, 36);
            graphics.drawLine(128 - this.aimWidth >> 1, 12 + this.markerY, 128 - (128 - this.aimWidth >> 1) - 1, 12 + this.markerY);
            graphics.drawLine((128 - this.aimWidth >> 1) + this.meterFill, 12, (128 - this.aimWidth >> 1) + this.meterFill, 12 + this.aimHeight - 1);
            // After the first press, the crossing point is marked by two nested circles.
            if (this.roundState > 0) {
               graphics.fillArc((128 - this.aimWidth >> 1) + this.meterFill - 5, 12 + this.markerY - 5, 10, 10, 0, 360);
               graphics.setColor(16776960);
               graphics.fillArc((128 - this.aimWidth >> 1) + this.meterFill - 3, 12 + this.markerY - 3, 6, 6, 0, 360);
            }
         }

      }

      /**
       * Draws the meter stage: the panel, the flame row that fills and restarts, and the bar whose
       * line rises and wraps.
       */
      private void drawMeter(Graphics graphics) {
         if (this.roundState > 0) {
            int barY = 63 + this.meterHeight + 5;
            int[] position = new int[2];
            // From stage 2 on, the panel and bar jitter by one pixel each frame during the meter
            // state.
            if (this.stage >= 2 && this.roundState <= 1 && !this.roundOver) {
               position = this.randomPosition(128 - this.meterWidth >> 1, 63, 1);
            } else {
               position[0] = 128 - this.meterWidth >> 1;
               position[1] = 63;
            }

            this.drawBlock(graphics, position[0], position[1], this.meterWidth, this.meterHeight, 16777215, 0);
            if (this.roundState == 1) {
               graphics.drawImage(this.faceImage, position[0], position[1] + this.meterHeight - 1, 36);
            }

            if (this.flashTicks > 0) {
               --this.flashTicks;
               GameScreen.glyphFont.drawText(graphics, Texts.labels[2], 64, 73, 17, GameScreen.fontImage, 7, 11);
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);

            int index;
            // Ten ring outlines at x 60 to 105 mark the flame positions.
            for(index = 10; index > 0; --index) {
               graphics.drawArc(this.meterWidth - 55 + 5 * index, 63 + this.meterHeight - 6, 3, 3, 0, 360);
            }

            // Flames are lit from x 103 (meterWidth - 7) leftward in 5-pixel steps. Each switches
            // between sheet frames 0 and 1 in stage 0, 2 and 3 in stages 1 and 2, and 4 and 5 from
            // stage 3 on.
            if (this.roundState == 1 && !this.roundOver) {
               for(index = 0; index < this.fillCount; ++index) {
                  if (this.stage < 1) {
                     if (this.flameFrames[index] == 0) {
                        this.flameFrames[index] = 1;
                     } else {
                        this.flameFrames[index] = 0;
                     }
                  } else if (this.stage < 3) {
                     if (this.flameFrames[index] == 2) {
                        this.flameFrames[index] = 3;
                     } else {
                        this.flameFrames[index] = 2;
                     }
                  } else if (this.flameFrames[index] == 4) {
                     this.flameFrames[index] = 5;
                  } else {
                     this.flameFrames[index] = 4;
                  }

                  graphics.setClip(this.meterWidth - 7 - 5 * index, 63 + this.meterHeight - 16, this.flameImage.getWidth() / 6, this.flameImage.getHeight());
                  graphics.drawImage(this.flameImage, this.meterWidth - 7 - 5 * index - this.flameFrames[index] * this.flameImage.getWidth() / 6, 63 + this.meterHeight - 14, 0);
               }

               // A flame is added every third frame. After the tenth, two frames of fillDelay
               // pass, then the row clears, the stage rises and label 2 flashes for 10 frames.
               if (this.fillCount < 10) {
                  if (GameScreen.frameCounter % 3 == 0) {
                     ++this.fillCount;
                  }
               } else if (this.fillDelay < 1) {
                  ++this.fillDelay;
               } else {
                  this.fillCount = 0;
                  ++this.stage;
                  this.fillDelay = -1;
                  this.flashTicks = 10;
               }
            } else if (this.fillDelay < 2) {
               ++this.fillDelay;
            }

            graphics.setClip(0, 0, 128, 160);
            int[] barPosition = new int[2];
            if (this.stage >= 2 && this.roundState <= 1 && !this.roundOver) {
               barPosition = this.randomPosition(128 - this.meterWidth >> 1, barY, 1);
            } else {
               barPosition[0] = 128 - this.meterWidth >> 1;
               barPosition[1] = barY;
            }

            // Four 6-pixel colour bands, plus a last band that fills the remaining 6 pixels of the
            // 30-pixel bar.
            for(index = 0; index < this.meterColors.length - 1; ++index) {
               graphics.setColor(this.meterColors[index]);
               graphics.fillRect(barPosition[0], barPosition[1] + index * 6, 15, 6);
            }

            graphics.setColor(this.meterColors[this.meterColors.length - 1]);
            graphics.fillRect(barPosition[0], barPosition[1] + (this.meterColors.length - 1) * 6, 15, 30 - (this.meterColors.length - 1) * 6);
            graphics.setColor(16777215);
            graphics.drawRect(barPosition[0] - 1, barPosition[1] - 1, 16, 31);
            // meterLevel steps through 5, 10 and on to 30, then 35 wraps to 0. The line is drawn
            // that many pixels above the bar's bottom row.
            if (this.roundState == 1 && !this.roundOver) {
               this.meterLevel += 5;
               if (this.meterLevel > 30) {
                  this.meterLevel = 0;
               }
            }

            graphics.setColor(16711680);
            graphics.drawLine(barPosition[0], barPosition[1] + 30 - 1 - this.meterLevel, barPosition[0] + 15 - 1, barPosition[1] + 30 - 1 - this.meterLevel);
         }

      }

      /**
       * Moves the rings up by scrollStep, or by 20 px once scrollStep is 5 or more. When the first
       * ring reaches the limit, each ring takes the next one's place and the last drops by half a
       * sheet height.
       */
      private void scrollTicks(int limit) {
         int index;
         if (this.ringY[0] > limit) {
            for(index = this.ringY.length - 1; index > -1; --index) {
               if (this.scrollStep / 5 > 0) {
                  this.ringY[index] -= 20;
               } else {
                  this.ringY[index] -= this.scrollStep;
               }
            }

            return;
         }

         for(index = 0; index < this.ringY.length - 1; ++index) {
            this.ringY[index] = this.ringY[index + 1];
         }

         this.ringY[this.ringY.length - 1] += this.spinImage.getHeight() >> 1;
      }

      private void drawIcon(Graphics graphics, Image image, int x, int y, int frame) {
         graphics.setClip(x, y, image.getWidth() >> 2, image.getHeight());
         graphics.drawImage(image, x - frame * (image.getWidth() >> 2), y, 0);
      }

      /**
       * Runs the round timer and, once the round is scored, draws the panel and counts the points
       * up.
       */
      private void drawFight(Graphics graphics) {
         // The 85 × 121 panel is centred at (21, 19).
         int panelX = 128 - this.panelWidth >> 1;
         int panelY = 160 - this.panelHeight >> 1;
         int labelY = 55 + this.meterHeight + 30;
         if (this.outer.ready && this.fillsLeft > 0) {
            // Round timer: one step every 16th frame while not yet scoring, 12 steps in all. At 0
            // the score is forced and the round is marked over.
            if (this.fillsLeft > 0 && this.roundState < 2 && GameScreen.frameCounter % 16 == 0) {
               --this.fillsLeft;
            }

            if (this.fillsLeft == 0) {
               this.computeScore();
               this.roundOver = true;
            }

            // Drawn at x 128 - (9 + 40) + 15 = 94.
            GameScreen.glyphFont.drawText(graphics, this.fillsLeft + "", 128 - ((128 - this.meterWidth >> 1) + 40) + 15, labelY - 10, 0, GameScreen.fontImage, 7, 11);
         }

         if (this.roundState == 2 || this.roundOver) {
            this.updateFight();
            int[] position = new int[2];
            // The panel shakes while more than 15 points remain to count.
            if (!this.roundOver && this.currentPoints < GameScreen.score - 15 && !GameController.gameOver) {
               position = this.randomPosition(panelX, panelY, 1);
            } else {
               position[0] = panelX;
               position[1] = panelY;
            }

            this.drawBlock(graphics, position[0], position[1], this.panelWidth, this.panelHeight, 16777215, 0);
            // Rings scroll only while the count is running.
            if (!GameController.gameOver && this.currentPoints != GameScreen.score) {
               this.scrollTicks(panelY + 80 - this.scrollStep);
            }

            graphics.setClip(panelX, panelY, this.panelWidth, this.panelHeight);

            // Even and odd rings alternate one pixel left and right of the centre.
            for(int index = 9; index > -1; --index) {
               if (index % 2 == 0) {
                  graphics.drawImage(this.spinImage, panelX + (this.panelWidth >> 1) - 1, this.ringY[index], 17);
               } else {
                  graphics.drawImage(this.spinImage, panelX + (this.panelWidth >> 1) + 1, this.ringY[index], 17);
               }
            }

            this.drawIcon(graphics, this.spinImage2, panelX + (this.panelWidth - (this.spinImage2.getWidth() >> 2) >> 1), panelY + 80 - 20 - this.scrollStep, this.iconFrames[1]);
            this.drawIcon(graphics, this.spinImage3, panelX + (this.panelWidth - (this.spinImage3.getWidth() >> 2) >> 1), panelY + 80 - 40 - this.scrollStep, this.iconFrames[0]);
            if (this.currentPoints < GameScreen.score - 15 && !GameController.gameOver) {
               this.drawNumber(graphics, this.currentPoints, panelX + (this.panelWidth >> 1) + 8, panelY, true);
               return;
            }

            this.drawNumber(graphics, this.currentPoints, panelX + (this.panelWidth >> 1) + 8, panelY, false);
         }

      }

      /**
       * Moves currentPoints toward the score and, once it gets there, ends the game or starts the
       * next round.
       */
      private void updateFight() {
         if (!GameController.gameOver) {
            int index;
            // Counts at three speeds. More than 10 behind: +10 every frame. 6 to 10 behind: +1
            // every 4th frame. 1 to 5 behind: +1 every 8th frame. Worked example: a score of 310
            // reaches 300 after 30 fast frames and then slows down.
            if (this.currentPoints < GameScreen.score - 10) {
               for(index = 0; index < 2; ++index) {
                  if (index == 1) {
                     if (this.iconFrames[1] == 3) {
                        this.iconFrames[1] = 2;
                     } else {
                        this.iconFrames[1] = 3;
                     }
                  } else if (this.iconFrames[0] == 1) {
                     this.iconFrames[0] = 3;
                  } else {
                     this.iconFrames[0] = 1;
                  }
               }

               this.scrollStep = 15;
               this.currentPoints += 10;
               return;
            }

            if (this.currentPoints < GameScreen.score - 5) {
               for(index = 0; index < 2; ++index) {
                  if (this.iconFrames[index] < 3) {
                     ++this.iconFrames[index];
                  } else {
                     this.iconFrames[index] = 0;
                  }
               }

               this.scrollStep = 5;
               if (GameScreen.frameCounter % 4 == 0) {
                  ++this.currentPoints;
                  return;
               }
            } else if (this.currentPoints < GameScreen.score) {
               if (GameScreen.frameCounter % 2 == 0) {
                  for(index = 0; index < 2; ++index) {
                     if (this.iconFrames[index] < 3) {
                        ++this.iconFrames[index];
                     } else {
                        this.iconFrames[index] = 0;
                     }
                  }
               }

               this.scrollStep = 2;
               if (GameScreen.frameCounter % 8 == 0) {
                  ++this.currentPoints;
                  return;
               }
            } else {
               for(index = 0; index < 2; ++index) {
                  this.iconFrames[index] = -1;
               }

               if (GameScreen.score > 0) {
                  if (this.roundNumber >= 2) {
                     GameController.gameOver = true;
                     this.totalScore += GameScreen.score;
                     GameScreen.score = this.totalScore;
                     return;
                  }

                  if (this.roundsTimer == 0) {
                     this.outer.bannerFrames = 10;
                     this.outer.fadeOffset = 32;
                     ++this.roundNumber;
                     this.totalScore += GameScreen.score;

                     for(index = 0; index < 10; ++index) {
                        this.flameFrames[index] = 0;
                     }

                     this.meterFill = 0;
                     this.markerY = this.aimHeight;
                     this.markerDescending = false;
                     this.meterLevel = 0;
                     this.stage = 0;
                     this.fillCount = 0;
                     this.fillDelay = -1;
                     this.flashTicks = 0;
                     this.randomMode = 0;
                     this.fillsLeft = 12;

                     for(index = 0; index < this.ringY.length; ++index) {
                        this.ringY[index] = (160 - this.panelHeight >> 1) + this.panelHeight + index * (this.spinImage.getHeight() >> 1);
                     }

                     this.iconFrames[0] = 1;
                     this.iconFrames[1] = 3;
                     this.scrollStep = 0;
                     this.currentPoints = 0;
                     this.roundState = 0;
                     this.roundOver = false;
                     GameScreen.score = 0;
                     this.roundsTimer = 10;
                     return;
                  }

                  --this.roundsTimer;
               }
            }
         }

      }

      /**
       * Same banner slide as the other scenes, but the label is labels[2 + roundNumber], so each
       * round shows its own text.
       */
      private void paintLevel(Graphics graphics) {
         if (this.outer.bannerFrames > 0 || this.outer.fadeOffset != 0) {
            graphics.setClip(0, 0, 128, 160);
            if (this.outer.bannerFrames > 0) {
               if (this.outer.fadeOffset < 128) {
                  this.outer.fadeOffset += 32;
               } else {
                  this.outer.fadeOffset = 128;
                  --this.outer.bannerFrames;
               }
            } else if (this.outer.fadeOffset < 256) {
               this.outer.fadeOffset += 32;
            } else {
               this.outer.fadeOffset = 0;
            }

            GameScreen.glyphFont.drawText(graphics, Texts.labels[2 + this.roundNumber] + "", 192 - this.outer.fadeOffset, 80, 17, GameScreen.fontImage, 7, 11);
         }

      }

      /**
       * Splits the value into four decimal digits, so values up to 9999 show in full. Digits are
       * right-aligned, ending at x, one frame width (sheet width / 10) apart. A value of 0 draws
       * nothing, since every one of its digits counts as a leading zero.
       */
      private void drawNumber(Graphics graphics, int value, int x, int y, boolean shaking) {
         int[] digits = new int[4];
         int visible = 0;
         digits[0] = value / 1000;
         digits[1] = value % 1000 / 100;
         digits[2] = value % 100 / 10;
         digits[3] = value % 10;

         for(int index = 0; index < digits.length; ++index) {
            // leading zeros are skipped
            for(int previous = index; previous > -1; --previous) {
               // Once any digit so far is non-zero, visible stays 1 for the rest of the digits.
               if (digits[previous] > 0) {
                  visible = 1;
                  break;
               }
            }

            if (visible != 0) {
               int[] position = new int[2];
               if (!shaking) {
                  position[0] = x - (digits.length - 1 - index) * (this.digitImage.getWidth() / 10);
                  position[1] = y;
               } else {
                  position = this.randomPosition(x - (digits.length - 1 - index) * (this.digitImage.getWidth() / 10), y, 1);
               }

               graphics.setClip(position[0], position[1], this.digitImage.getWidth() / 10, this.digitImage.getHeight());
               graphics.drawImage(this.digitImage, position[0] - digits[index] * (this.digitImage.getWidth() / 10), position[1], 0);
            }
         }

      }

      /**
       * Shows the total of finished rounds, not the round being counted.
       */
      private void paintScore(Graphics graphics) {
         GameScreen.glyphFont.drawText(graphics, this.totalScore + "", 128, 0, 24, GameScreen.fontImage, 7, 11);
      }
   }
}
