/*
 * Runs one of six mini-games, chosen at construction from GameCanvas.stageOrder[GameCanvas.stage].
 * Each game is an inner scene class that shares this object's actor arrays, images and many static
 * counters. Every scene follows the same cycle. changeState enters the loading state 40 or the
 * play state 41 requested through index. tick advances that state once per frame and returns -1 or
 * a request below 40. paint draws the state, keyPressed passes on input only during play, and
 * release drops the shared resources. The outer paint plays the two-image intro that sets
 * finished; once levelPaused is raised, it runs a closing count, picks resultIndex from the score
 * and sets canvas state -22.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStage {
    /**
     * Step counter shared by every scene. tickLoad raises it by one per frame from 0, and
     * paintLoad reads it to size the loading bar. enterLoad and enterPlay both set it back to 0.
     * Being static, it is shared by all GameStage instances, so only one stage should be loading
     * at a time.
     */
    public static int stateTick;
    /**
     * State the active scene is in: -1 before the first changeState, then 40 while loading and 41
     * while playing. tick, paint and keyPressed all switch on this value, so in state -1 none of
     * them does anything.
     */
    public int currentState;
    /**
     * Requested state. A value of 40 or more that differs from currentState is applied by the next
     * changeState. A value below 40 is returned once by tick, and index then falls back to
     * currentState. It starts at 40 so that the first changeState begins loading.
     */
    public int index;
    public GameCanvas game;
    /**
     * Type code of each actor, filled in tickLoad alongside actors and always the same length. Its
     * length is the loop bound for updating and drawing actors, and it is passed with the count to
     * SoundEngine.setChannels.
     */
    public short[] actorTypes;
    /**
     * Actors of the running scene, built in tickLoad with a scene-specific count (4, 20, 6, 16, 10
     * or 11) and set to null by release. What each index means differs per scene. setCellState is
     * the usual way to change an actor's state, because state 0 also deactivates the actor.
     */
    public Actor[] actors;
    /**
     * Created in tickLoad and attached to every actor there. release stops it only when it is not
     * null, so releasing a scene that never loaded does not fail on it.
     */
    public SoundEngine soundPlayer;
    /**
     * Number of loading steps, set to 34 by enterLoad. tickLoad triggers its work on stateTick
     * values counted back from it (levelLength - 9 down to levelLength - 1), and paintLoad divides
     * the loading image height by it.
     */
    public int levelLength;
    /**
     * Shared images loaded by tickLoad. mapImage is the stage background, nuqiImage is the two-row
     * gauge strip, and backgroundImage and backgroundImage2 are the two intro images that paint
     * slides across. backgroundImage3 is the digit strip GroundLayer uses for the combo count.
     */
    public Image mapImage;
    public Image nuqiImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image backgroundImage3;
    /**
     * Horizontal position of the sliding level-up banner; 0 means no banner. Setting it to 32
     * together with transitionCount 10 starts a banner. The scene's drawTransition or drawBanner
     * then moves it in 32-pixel steps. Most input and game logic checks that it is 0 before
     * acting, so play pauses while a banner crosses.
     */
    public int transitionOffset;
    /**
     * Frames the banner stays centred at offset 352 before sliding out. It is counted down only
     * while the offset is held at 352.
     */
    public int transitionCount;
    /**
     * Level-up banner image, loaded in tickLoad with the language suffix and slid across by the
     * scenes' banner methods.
     */
    public Image levelUpImage;
    /**
     * Holds tick's return value between the two static accessors. -1 means no request this frame;
     * a value below 40 is a request taken from index.
     */
    private int accessValue;
    /**
     * Raised by a scene when its round is over. It stops that scene's play logic and makes paint
     * start the closing sequence and the result step. tickLoad sets it back to false.
     */
    public static boolean levelPaused;
    /**
     * Width in pixels of the lit part of the gauge drawn from nuqiImage. Map3Scene treats it as a
     * resource that hits spend and a full bonus refills. CloudLayer treats it as a hold meter that
     * drains and refills. The other scenes set it to 0.
     */
    public static int gaugeWidth;
    /**
     * Phase counter of the outer paint. Phases 0 to 3 slide the two intro images in and out, and 4
     * marks the start of play. Phases 4 and 5 then drive the closing slide, and 6 is the result
     * step. The closing sequence continues from 4, so it only works after the intro has finished.
     */
    public int pauseTimer;
    /**
     * Sets where the intro image is drawn: its centre is at x 352 - scrollX. It starts at -64, so
     * the image begins off the right edge and moves 30 pixels left per frame.
     */
    public int scrollX;
    /**
     * Frames left to hold an intro or closing image in place. While it is above 0, paint counts it
     * down instead of moving the image.
     */
    public int delay;
    /**
     * False while the intro plays; paint sets it to true when the intro ends. Scenes accept play
     * keys and run most of their timers only after that.
     */
    public boolean finished;
    /**
     * Slide position of the closing sequence. Once levelPaused is set, it advances by 30 per frame
     * from -64, with the same hold rule as the intro.
     */
    public int countdown;
    /**
     * GroundLayer combo display. bonusCounter is the number of frames left to show it, and
     * drawDigits uses specialCounter as its slide step. comboCount is the running streak of scored
     * circles, reset to 0 on a miss.
     */
    public static int bonusCounter;
    public static int specialCounter;
    public static int comboCount;
    /**
     * Maps the combo tens digit, capped at 3, to an entry of Constants.comboLabels. A streak of 1
     * to 9 uses entry 5, 10 to 19 entry 2, 20 to 29 entry 3, and 30 or more entry 4.
     */
    public int[] comboLabelIndices = {5, 2, 3, 4};
    /**
     * Counter that several scenes set to 3 while loading. Each decrement switches one of three
     * icon actors to state 2, and reaching 0 ends the round in CloudLayer, GroundLayer and
     * Map10Scene. Being static, it keeps its value between scenes and must be reset by each
     * scene's load.
     */
    public static int pendingHits;
    public int auxCounter;
    /**
     * Map3Scene boost frames. While above 0, the city layers scroll faster and no new hint is
     * issued. tickScroll sets it to 5 each time a bonus section closes, and scrollLayers counts it
     * down.
     */
    public static int delayTicks;
    /**
     * Map3Scene value compared with scoreTargets[levelStep]. Hints, hits and the hint display only
     * run while it is below that target, and a new far-layer pass only starts once it has reached
     * it. It becomes the remaining gaugeWidth when a bonus section closes.
     */
    public static int scoreTarget;
    /**
     * When true during a Map3Scene boost frame, scrollLayers launches actor 2 from its start point
     * and clears this flag, so each setting launches the actor once.
     */
    public static boolean bonusReady;
    /**
     * Vertical offset added to the Map3Scene middle and building layers. tickScroll sets it to 5
     * when a bonus opens, and raises it by one per frame up to 5 in the frames before the far
     * layer crosses 0.
     */
    public static int shakeOffset;
    /**
     * CloudLayer counter. While it is above 0 and actor 1 is in state 1, tickSpecial turns one
     * unit per frame into 100 points and knocks actor 1 into state 6.
     */
    public static int hitTimer;
    /**
     * GroundLayer counter, raised once for each circle queued for a hit. tickQueue's step 1 waits
     * until it is back to 0, and until the player is unlocked, before judging misses.
     */
    public static int missTimer;
    /**
     * Map10Scene count of board cells already revealed. Selection keys only work once it reaches
     * 9, the board size, and drawTargets draws only that many tiles.
     */
    public static int revealCount;
    /**
     * Raised by HudLayer.fireShot each time a shot is taken, whether by the player or by the
     * timer.
     */
    public static boolean shotFired;
    /**
     * Only the scene that matches the stage type is created; the other five stay null. The layer
     * dispatch methods below rely on this.
     */
    public Map10Scene levelMap10Scene;
    public Map7Scene levelMap7Scene;
    public GroundLayer groundLayer;
    public Map3Scene levelMap3Scene;
    public CloudLayer cloudLayer;
    public HudLayer hudLayer;

    /**
     * Static accessors let the inner scene classes reach the private accessValue field.
     */
    public static int setAccessValue(GameStage stage, int value) {
        stage.accessValue = value;
        return value;
    }

    /**
     * Read by each scene's tick as its return value: -1, or a request below 40 taken from index.
     */
    public static int getAccessValue(GameStage stage) {
        return stage.accessValue;
    }

    /**
     * Starts with currentState -1 and index 40, so the first changeState call runs the chosen
     * scene's enterLoad. The stage type comes from the canvas's current stage order entry.
     */
    public GameStage(GameCanvas canvas) {
        this.game = canvas;
        this.currentState = -1;
        this.index = 40;
        this.createScene(GameCanvas.stageOrder[GameCanvas.stage]);
    }

    // Builds the mini-game that belongs to the given stage type.
    private void createScene(int stageType) {
        // Stage types 0 to 5 create Map3Scene, CloudLayer, Map7Scene, GroundLayer, Map10Scene and
        // HudLayer in that order. Any other value creates nothing, which leaves every scene field
        // null.
        switch (stageType) {
            case 0: {
                this.levelMap3Scene = new Map3Scene();
                return;
            }
            case 1: {
                this.cloudLayer = new CloudLayer();
                return;
            }
            case 2: {
                this.levelMap7Scene = new Map7Scene();
                return;
            }
            case 3: {
                this.groundLayer = new GroundLayer();
                return;
            }
            case 4: {
                this.levelMap10Scene = new Map10Scene();
                return;
            }
            case 5: {
                this.hudLayer = new HudLayer();
                break;
            }
        }
    }

    /**
     * Scrolling game in which actor 0 must press the digit shown in a timed hint. Each correct hit
     * scores points taken from the gauge, and scoreTarget gates how long hints keep coming. A far
     * layer sweeps across once per pass. As it passes, a bonus section opens where the player
     * enters one to three directions, and a fully correct set refills the gauge. Every five passes
     * raise levelStep, which shortens hint times and adds answers.
     */
    public final class Map3Scene {
        public Image farImage;
        public Image bannerImage;
        public Image skyImage;
        public Image buildingImage;
        public Image buildingImage2;
        /**
         * Scroll of the far layer. It runs from 10 up to farImage's width in fallSpeeds[0] steps
         * and is set to -420 to start another pass. Reaching 0 during a pass opens a bonus section
         * in tickScroll, and reaching 400 closes it.
         */
        public int farScroll;
        /**
         * x positions of three building tiles, 352 pixels apart. They move left together, and
         * scrollLayers recycles the first tile when it leaves the screen.
         */
        public int[] buildingOffsets;
        /**
         * Set by a correct hit in handleHit. The next tickPlay uses it to move actor 0 into its
         * success state and then clears it.
         */
        public boolean hitPending;
        /**
         * Frames left for the current hint on screen. drawHint counts it down while it draws the
         * hint, and a value of 0 with conditions met puts actor 0 into state 8.
         */
        public int hintTimer;
        /**
         * Index into hitPatterns[5] of the digit being asked for, or -1 when no hint is pending. A
         * new hint is only issued while it is -1.
         */
        public int hintIndex;
        /**
         * Difficulty step 0 to 5. It indexes hintDelays and scoreTargets and is raised after every
         * five passes. Entry 5 is the last, so it stops there.
         */
        public int levelStep;
        /**
         * Digit sets per step. The hint digit is drawn from row 5, which holds 1, 2, 3, 4, 6 and
         * 8, matching the digit keys that handleKey forwards.
         */
        public int[][] hitPatterns;
        /**
         * Frames a hint stays on screen at each levelStep, from 50 at step 0 down to 10 at step 5.
         */
        public int[] hintDelays;
        /**
         * Far-layer step per frame. tickScroll reads entry 0, 13 pixels, so a pass from -420
         * reaches 0 after 33 frames.
         */
        public int[] fallSpeeds;
        /**
         * Start x, y pairs for actors 0 to 3: actors 0 and 2 at (176, 338), and actors 1 and 3 at
         * (-50, 50).
         */
        public int[] spawnPositions;
        /**
         * Sky offset, moved one pixel per frame and wrapped at the sky image width.
         */
        public int skyScroll;
        public int transBarX;
        /**
         * Middle layer offset, moved 8 pixels per frame (24 during a boost) and wrapped at the
         * middle image width.
         */
        public int midScroll;
        /**
         * scoreTarget values that close the hint phase at each levelStep, from 200 up to 360.
         */
        public int[] scoreTargets;
        /**
         * Far-layer passes completed at the current levelStep; the fifth pass triggers the
         * level-up and resets it.
         */
        public int roundCount;
        /**
         * Set while a hint is being drawn. handleHit only judges a key while it is set and clears
         * it after the first judged key, so only one key per hint counts.
         */
        public boolean hintActive;
        /**
         * Per-frame speeds for actor 3's dash, one picked at random: 5, 20 or 40 pixels.
         */
        public int[] dashSteps;
        /**
         * Frames until the next background dash. It starts at 30 and is set to 200 each time a
         * dash begins.
         */
        public int waitTimer;
        public int dashIndex;
        public boolean dashing;
        public int dashLane;
        /**
         * True during a bonus section. Direction keys then give answers and digit keys are
         * ignored; outside a bonus it is the other way round.
         */
        public boolean bonusActive;
        /**
         * Frame index for each answer cell. 0 to 3 is the direction to press; it is replaced by 4
         * after a correct answer and 5 after a wrong one.
         */
        public int[] answerSlots;
        public Image takkenImage2;
        /**
         * Answers per bonus: 1 at first, 2 at steps 2 and 3, and 3 from step 4 on.
         */
        public int answerCount;
        /**
         * Next answer cell to judge, and the count of answers already given in this bonus.
         */
        public int answerIndex;
        public int correctCount;
        /**
         * The enclosing stage, through which every method reaches the shared actors, images and
         * counters.
         */
        private final GameStage outer;

        {
            // Tables are filled here at construction. Per-run values are set in tickLoad, so a
            // scene object can be loaded again after release.
            outer = GameStage.this;
            buildingOffsets = new int[3];
            hitPatterns = new int[][]{
                    {2, 8},
                    {2, 4, 8},
                    {2, 4, 6, 8},
                    {1, 2, 3, 4, 6, 8},
                    {1, 2, 3, 4, 6, 8},
                    {1, 2, 3, 4, 6, 8}
            };
            hintDelays = new int[]{50, 45, 40, 30, 20, 10};
            fallSpeeds = new int[]{13, 13, 17, 17, 20, 20};
            spawnPositions = new int[]{176, 338, -50, 50, 176, 338, -50, 50};
            scoreTargets = new int[]{200, 240, 280, 300, 320, 360};
            dashSteps = new int[]{5, 20, 40};
            answerSlots = new int[6];
        }

        /**
         * Stops the sound engine if one was made, then drops the shared and scene images and the
         * actor arrays and asks for garbage collection. After this the scene must not be ticked or
         * painted until tickLoad has built the actors again.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            farImage = null;
            bannerImage = null;
            skyImage = null;
            buildingImage = null;
            buildingImage2 = null;
            outer.levelUpImage = null;
            System.gc();
        }

        /**
         * Applies a pending state request. Only when index is 40 or more and differs from
         * currentState does it run the entry step and copy index into currentState, resetting
         * GameCanvas.animFrame so animations restart. A request for any other value of 40 or more
         * is copied without an entry step.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Clears the return value to -1 and runs the current state's frame. A request below 40 is
         * then handed back exactly once: its value is returned and index is restored to
         * currentState, so it is not seen again on the next frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41. Before the first
         * changeState (state -1), nothing is drawn.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Keys are only handled in play; they are ignored while loading and before the first state
         * change.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter. All play state was already prepared during loading.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * Active actors update every frame even before the intro ends, but scrolling, dashes and
         * hit handling wait for finished. When actor 0 reaches state 0, the level is marked
         * paused, which starts the outer closing sequence.
         */
        private void tickPlay() {
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                if (outer.actors[i].active) {
                    outer.actors[i].update();
                }
            }
            if (outer.finished) {
                this.scrollLayers();
                this.tickScroll();
                this.tickDash();
                // A correct hit recorded by handleHit takes effect here on the next frame: state 5
                // moves to 6 and state 7 to 4. In any other state nothing changes, but the flag is
                // still cleared.
                if (this.hitPending) {
                    if (outer.actors[0].state == 5) {
                        outer.setCellState(0, (byte) 6);
                    } else if (outer.actors[0].state == 7) {
                        outer.setCellState(0, (byte) 4);
                    }
                    this.hitPending = false;
                }
                // When the gauge is used up while actor 0 is in state 5 or 7, the hint timer is
                // cleared and sound 7, the same one played for a wrong key, starts. This is
                // checked on every frame while finished.
                if ((outer.actors[0].state == 5 || outer.actors[0].state == 7) && GameStage.gaugeWidth <= 0) {
                    this.hintTimer = 0;
                    if (outer.game.musicOn) {
                        GameCanvas.sound.play(7);
                        GameCanvas.sound.setVolume(outer.game.musicVolume);
                        GameCanvas.sound.setLoop(1);
                    }
                }
            }
            if (outer.actors[0].state == 0) {
                GameStage.levelPaused = true;
            }
        }

        /**
         * Layer order matters here. First the black fill, background, far layer and hint; then
         * active actors, the bonus answers at y 168 and the level-up banner; then the gauge and
         * score. The outer intro or closing overlay and the two arrow icons go on top.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            this.drawBackground(graphics, this.skyScroll, this.midScroll);
            this.drawFarLayer(graphics);
            this.drawHint(graphics);
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                if (outer.actors[i].active) {
                    outer.actors[i].draw(graphics, outer.actors[i].x, outer.actors[i].y);
                }
            }
            this.drawAnswers(graphics, 168);
            this.drawBanner(graphics);
            this.drawScore(graphics);
            outer.paint(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        private void scrollLayers() {
            // Boost frames move the building row 32 pixels and the middle layer 24 per frame,
            // against 16 and 8 otherwise, and consume one of delayTicks each.
            if (GameStage.delayTicks > 0) {
                if (GameStage.bonusReady) {
                    outer.actors[2].x = outer.actors[2].startX;
                    outer.actors[2].active = true;
                    outer.setCellState(2, (byte) 1);
                    GameStage.bonusReady = false;
                }
                for (int i = 0; i < this.buildingOffsets.length; ++i) {
                    this.buildingOffsets[i] -= 32;
                }
                this.midScroll += 24;
                --GameStage.delayTicks;
            } else {
                for (int i = 0; i < this.buildingOffsets.length; ++i) {
                    this.buildingOffsets[i] -= 16;
                }
                this.midScroll += 8;
            }
            // Once launched, actor 2 drifts 8 pixels left per frame.
            if (outer.actors[2].active) {
                outer.actors[2].x -= 8;
            }
            // The sky moves one pixel per frame and wraps at its image width. drawBackground draws
            // two copies, so the wrap shows no gap.
            if (++this.skyScroll >= this.skyImage.getWidth()) {
                this.skyScroll = 0;
            }
            // Recycles the building row. With offsets 0, 352 and 704 at 16 pixels a frame, after
            // 22 frames they are -352, 0 and 352. The shift gives 0, 352, 352, and adding 352 to
            // the last restores 0, 352, 704.
            if (this.buildingOffsets[0] <= -352) {
                for (int j = 0; j < this.buildingOffsets.length - 1; ++j) {
                    this.buildingOffsets[j] = this.buildingOffsets[j + 1];
                }
                this.buildingOffsets[2] += 352;
            }
            if (this.midScroll >= this.buildingImage2.getWidth()) {
                this.midScroll = 0;
            }
            // A new hint is issued only when no boost runs, the intro is over, no bonus or earlier
            // hint is pending, the level is not paused, and scoreTarget is still below this step's
            // target.
            if (GameStage.delayTicks == 0 && outer.finished && !this.bonusActive && this.hintIndex == -1 && !GameStage.levelPaused && GameStage.scoreTarget < this.scoreTargets[this.levelStep]) {
                this.hintTimer = this.hintDelays[this.levelStep];
                // hintIndex picks one of the six digits of hitPatterns[5], and hintTimer is set to
                // this step's display time.
                this.hintIndex = ArrowDrawer.random(this.hitPatterns[5].length);
            }
        }

        /**
         * Draws two copies of the sky and middle images one image width apart, so the wrap back to
         * offset 0 shows no gap. The map band sits at y 87, the middle layer at y 236 and the
         * building row on the bottom edge; the last two are lowered by shakeOffset.
         */
        private void drawBackground(Graphics graphics, int skyOffset, int midOffset) {
            graphics.setClip(0, 0, 352, 416);
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(this.skyImage, this.skyImage.getWidth() * i - skyOffset, 0, 0);
            }
            graphics.drawImage(outer.mapImage, 0, 87, 0);
            for (int j = 0; j < 2; ++j) {
                graphics.drawImage(this.buildingImage2, this.buildingImage2.getWidth() * j - midOffset, 236 + GameStage.shakeOffset, 0);
            }
            for (int k = 0; k < this.buildingOffsets.length; ++k) {
                graphics.drawImage(this.buildingImage, this.buildingOffsets[k], 416 - this.buildingImage.getHeight() + GameStage.shakeOffset, 0);
            }
        }

        /**
         * Still version of the background with every layer at offset 0 and no shake offset. It
         * draws no actors.
         */
        public final void paintBackground(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(this.skyImage, 0, 0, 0);
            graphics.drawImage(outer.mapImage, 0, 87, 0);
            graphics.drawImage(this.buildingImage2, 0, 236, 0);
            graphics.drawImage(this.buildingImage, 0, 416 - this.buildingImage.getHeight(), 0);
        }

        /**
         * While bonusActive, keys 2, 8, 6 and 4 answer 0, 1, 2 and 3. Otherwise the key codes 49
         * to 56, the characters '1' to '8', become a hit with that digit; '5' and '7' are not
         * handled. Key 3 sets GameCanvas.nextState to -23. Key 10 raises menuRequested and sets it
         * to -13.
         */
        private void handleKey(int key) {
            switch (key) {
                case 2: {
                    if (this.bonusActive) {
                        this.setAnswer(0);
                        break;
                    }
                    break;
                }
                case 3: {
                    GameCanvas.nextState = -23;
                    break;
                }
                case 6: {
                    if (this.bonusActive) {
                        this.setAnswer(2);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.bonusActive) {
                        this.setAnswer(3);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (this.bonusActive) {
                        this.setAnswer(1);
                        break;
                    }
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
                case 49: {
                    if (!this.bonusActive) {
                        this.handleHit(1);
                        break;
                    }
                    break;
                }
                case 50: {
                    if (!this.bonusActive) {
                        this.handleHit(2);
                        break;
                    }
                    break;
                }
                case 51: {
                    if (!this.bonusActive) {
                        this.handleHit(3);
                        break;
                    }
                    break;
                }
                case 52: {
                    if (!this.bonusActive) {
                        this.handleHit(4);
                        break;
                    }
                    break;
                }
                case 54: {
                    if (!this.bonusActive) {
                        this.handleHit(6);
                        break;
                    }
                    break;
                }
                case 56: {
                    if (!this.bonusActive) {
                        this.handleHit(8);
                        break;
                    }
                    break;
                }
            }
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter. tickLoad does the
         * actual work.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Spreads loading over 35 ticks. stateTick 0 to 24 only counts; 25 creates the actors, 26
         * loads shared images, 27 resets shared counters, and 28 loads scene images and resets
         * scene state. 29 to 33 only count, and at 34 index is set to 41 so that the next
         * changeState enters play.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                // Each actor i gets type and kind i, so actors 0 to 3 are four different types.
                // The sound engine is told the types before any actor is attached to it.
                outer.actors = new Actor[4];
                outer.actorTypes = new short[4];
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    outer.actorTypes[i] = (short) i;
                    outer.actors[i] = new Actor((short) i);
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    outer.setCellState(j, (byte) 1);
                    // Actor 2 starts inactive and is launched later by scrollLayers when
                    // bonusReady is set.
                    if (j == 2) {
                        outer.actors[j].active = false;
                    }
                    outer.actors[j].kind = (byte) j;
                    // Actors start at their spawnPositions pair, and startX/startY keep that point
                    // so tickDash and scrollLayers can send actors back to it.
                    outer.actors[j].x = outer.actors[j].startX = this.spawnPositions[j * 2];
                    outer.actors[j].y = outer.actors[j].startY = this.spawnPositions[j * 2 + 1];
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map3");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                // The gauge starts at 60 pixels here, rather than at the full image width that
                // CloudLayer uses.
                GameStage.gaugeWidth = 60;
                outer.pauseTimer = 0;
                // The intro and closing counters start at -64 and pauseTimer 0, which is what the
                // outer paint expects on its first frame.
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                GameCanvas.imageLoader.load("haishui");
                this.farImage = GameCanvas.imageLoader.load("louding");
                this.bannerImage = GameCanvas.imageLoader.load("takken1");
                this.skyImage = GameCanvas.imageLoader.load("sky");
                this.buildingImage = GameCanvas.imageLoader.load("building");
                this.buildingImage2 = GameCanvas.imageLoader.load("building2");
                this.farScroll = 10;
                for (int k = 0; k < this.buildingOffsets.length; ++k) {
                    // Building tiles start at 0, 352 and 704, one screen width apart.
                    this.buildingOffsets[k] = 352 * k;
                }
                this.hitPending = false;
                this.hintTimer = 0;
                // hintIndex -1 lets scrollLayers issue the first hint once play starts.
                this.hintIndex = -1;
                this.levelStep = 0;
                this.skyScroll = 0;
                this.transBarX = 0;
                this.midScroll = 0;
                GameStage.delayTicks = 0;
                this.roundCount = 0;
                GameStage.scoreTarget = 0;
                this.hintActive = false;
                GameStage.bonusReady = false;
                // The first dash starts 30 frames into play; later dashes wait 200 frames each.
                this.waitTimer = 30;
                this.dashIndex = 0;
                this.dashing = false;
                this.dashLane = 0;
                // shakeOffset starts at 5, the value that tickScroll climbs back to.
                GameStage.shakeOffset = 5;
                outer.transitionOffset = 0;
                outer.levelUpImage = GameCanvas.imageLoader.load("levelup" + outer.game.langSuffix);
                this.bonusActive = false;
                this.answerCount = 1;
                this.answerIndex = 0;
                this.correctCount = 0;
                // The first bonus gets one random direction, 0 to 3; tickScroll rolls new ones
                // each time a bonus opens.
                for (int l = 0; l < this.answerCount; ++l) {
                    this.answerSlots[l] = ArrowDrawer.random(4);
                }
                this.takkenImage2 = GameCanvas.imageLoader.load("takken2");
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        /**
         * Draws loadingImg0 centred, then reveals loadingImg1 from the bottom up. The clip top is
         * the image top plus h - (h / levelLength) * stateTick; for a 68-pixel image that is 2
         * pixels per step, fully shown at stateTick 34. In 352 - w >> 1, subtraction binds first,
         * so it centres the image.
         */
        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * Draws one frame of the six-frame takkenImage2 strip per answer. The row starts at (352 -
         * 30 * answerCount) >> 1, and each cell is a frame width plus 4 to the right. For example,
         * with 180-pixel art each frame is 30 wide, and two answers start at x 146 and 180.
         */
        private void drawAnswers(Graphics graphics, int y) {
            if (this.bonusActive) {
                final int cellStep = this.takkenImage2.getWidth() / 6 + 4;
                for (int i = 0; i < this.answerCount; ++i) {
                    graphics.setClip((352 - 30 * this.answerCount >> 1) + i * cellStep, y, this.takkenImage2.getWidth() / 6, this.takkenImage2.getHeight());
                    graphics.drawImage(this.takkenImage2, (352 - 30 * this.answerCount >> 1) + i * cellStep - this.answerSlots[i] * (this.takkenImage2.getWidth() / 6), y, 0);
                }
            }
        }

        /**
         * Judges the direction pressed against the next unanswered cell, marks it with frame 4 or
         * 5 and moves on. Presses after the last cell do nothing. Only a fully correct set refills
         * gaugeWidth to the full gauge width; the bonus itself closes later in tickScroll.
         */
        private void setAnswer(int answer) {
            if (this.answerIndex < this.answerCount) {
                if (answer == this.answerSlots[this.answerIndex]) {
                    ++this.correctCount;
                    this.answerSlots[this.answerIndex] = 4;
                } else {
                    this.answerSlots[this.answerIndex] = 5;
                }
                if (this.answerIndex < this.answerCount) {
                    ++this.answerIndex;
                }
                if (this.correctCount == this.answerCount) {
                    GameStage.gaugeWidth = outer.nuqiImage.getWidth();
                }
            }
        }

        /**
         * Runs occasional background dashes while not dashing: once waitTimer reaches 0, lane 0
         * sends actor 3 and lane 1 sends actor 1, each lowered by up to 19 pixels. Actor 3 moves
         * at 5, 20 or 40 pixels per frame until x passes 382. Actor 1 moves one pixel per frame
         * until it passes 704. Each then returns to its start point.
         */
        private void tickDash() {
            if (!this.dashing) {
                if (this.waitTimer > 0) {
                    --this.waitTimer;
                } else {
                    this.dashing = true;
                    this.dashLane = ArrowDrawer.random(2);
                    if (this.dashLane == 0) {
                        outer.actors[3].y += ArrowDrawer.random(20);
                        this.dashIndex = ArrowDrawer.random(3);
                    } else {
                        outer.actors[1].y += ArrowDrawer.random(20);
                        this.dashIndex = 0;
                    }
                    this.waitTimer = 200;
                }
            } else if (this.dashLane == 0) {
                outer.actors[3].x += this.dashSteps[this.dashIndex];
                if (outer.actors[3].x > 382) {
                    this.dashing = false;
                    outer.actors[3].x = outer.actors[3].startX;
                    outer.actors[3].y = outer.actors[3].startY;
                }
            } else {
                ++outer.actors[1].x;
                if (outer.actors[1].x > 704) {
                    this.dashing = false;
                    outer.actors[1].x = outer.actors[1].startX;
                    outer.actors[1].y = outer.actors[1].startY;
                }
            }
        }

        /**
         * A key only counts while a hint is on screen and still timed, the intro is over, no bonus
         * runs and scoreTarget is below the step target. A match scores (gaugeWidth / 10) * 30 and
         * costs 5 gauge pixels: at 60 that is 180 points leaving 55, and the next hit scores 150.
         * A mismatch plays sound 7 and clears hintTimer.
         */
        private void handleHit(int key) {
            if (this.hintActive && outer.finished && !this.bonusActive && this.hintTimer > 0 && GameStage.scoreTarget < this.scoreTargets[this.levelStep]) {
                if (key == this.hitPatterns[5][this.hintIndex]) {
                    this.hitPending = true;
                    this.hintTimer = 0;
                    this.hintIndex = -1;
                    GameCanvas.totalScore += GameStage.gaugeWidth / 10 * 30;
                    GameStage.gaugeWidth -= 5;
                    if (outer.game.musicOn) {
                        GameCanvas.sound.play(6);
                        GameCanvas.sound.setVolume(outer.game.musicVolume);
                        GameCanvas.sound.setLoop(1);
                    }
                } else {
                    if (outer.game.musicOn) {
                        GameCanvas.sound.play(7);
                        GameCanvas.sound.setVolume(outer.game.musicVolume);
                        GameCanvas.sound.setLoop(1);
                    }
                    // With hintTimer 0 and hintIndex still set, drawHint puts actor 0 into state 8
                    // on the next paint if actor 0 is in state 5 or 7.
                    this.hintTimer = 0;
                }
                this.hintActive = false;
            }
        }

        /**
         * Moves the far layer and opens or closes bonus sections. Opening happens once the layer
         * has reached 0 while actor 0 is in state 5 or 7; closing happens at 400 while actor 0 is
         * in state 2.
         */
        private void tickScroll() {
            if (!outer.finished) {
                return;
            }
            // While the far layer is still on screen, it advances 13 pixels per frame. In the five
            // frames before it crosses 0 (from -56 to -4 on a pass starting at -420), the shake
            // offset rises by one per frame, up to 5.
            if (this.farScroll < this.farImage.getWidth()) {
                this.farScroll += this.fallSpeeds[0];
                if (this.farScroll < 0 && this.farScroll > -(this.fallSpeeds[0] * 5) && GameStage.shakeOffset < 5) {
                    ++GameStage.shakeOffset;
                }
            } else if (GameStage.scoreTarget >= this.scoreTargets[this.levelStep]) {
                this.farScroll = -420;
                ++this.roundCount;
            }
            // Closing a bonus puts actor 0 into state 3, starts a 5-frame boost and sets
            // scoreTarget to the gauge left, so a full refill raises it. After the fifth round
            // below step 5, the level-up banner starts and levelStep rises: answerCount becomes 2
            // at steps 2 and 3 and 3 at step 4.
            if (this.farScroll >= 400) {
                if (outer.actors[0].state == 2) {
                    outer.setCellState(0, (byte) 3);
                    this.bonusActive = false;
                    GameStage.delayTicks = 5;
                    GameStage.scoreTarget = 0;
                    GameStage.scoreTarget += GameStage.gaugeWidth;
                    if (this.roundCount == 5 && this.levelStep < 5) {
                        outer.transitionOffset = 32;
                        outer.transitionCount = 10;
                        ++this.levelStep;
                        this.roundCount = 0;
                        if (this.levelStep == 3 || this.levelStep == 2) {
                            this.answerCount = 2;
                        } else if (this.levelStep == 4) {
                            this.answerCount = 3;
                        }
                    }
                }
            } else if (this.farScroll >= 0 && (outer.actors[0].state == 5 || outer.actors[0].state == 7)) {
                GameStage.shakeOffset = 5;
                outer.setCellState(0, (byte) 2);
                this.bonusActive = true;
                this.answerIndex = 0;
                this.correctCount = 0;
                for (int i = 0; i < this.answerCount; ++i) {
                    this.answerSlots[i] = ArrowDrawer.random(4);
                }
            }
        }

        /**
         * Draws the far layer on the bottom edge shifted left by farScroll, only while it has not
         * scrolled past its own width.
         */
        private void drawFarLayer(Graphics graphics) {
            if (this.farScroll < this.farImage.getWidth()) {
                graphics.setClip(0, 0, 352, 416);
                graphics.drawImage(this.farImage, 0 - this.farScroll, 416 - this.farImage.getHeight(), 0);
            }
        }

        /**
         * Draws the hint only when no banner moves, the intro is over, no bonus or boost runs, the
         * step target is not yet met, and actor 0 is in state 5 or 7. Each drawn frame takes one
         * off hintTimer, so the hint shows for hintDelays[levelStep] painted frames.
         */
        private void drawHint(Graphics graphics) {
            if (outer.transitionOffset == 0 && outer.finished && !this.bonusActive && GameStage.delayTicks <= 0 && GameStage.scoreTarget < this.scoreTargets[this.levelStep] && (outer.actors[0].state == 5 || outer.actors[0].state == 7)) {
                if (this.hintTimer > 0) {
                    this.hintActive = true;
                    graphics.setClip(0, 0, 352, 416);
                    graphics.drawImage(this.bannerImage, 352 - this.bannerImage.getWidth() >> 1, 334, 0);
                    // The requested digit is drawn in the lit font just above the banner image,
                    // centred on x 175.
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, this.hitPatterns[5][this.hintIndex] + "", 175, 335, 17, GameCanvas.fontImageLit, 14, 30);
                    --this.hintTimer;
                } else {
                    outer.setCellState(0, (byte) 8);
                }
            }
        }

        /**
         * Draws the top half of nuqiImage at full width as the empty gauge, then its bottom half
         * over it, clipped to gaugeWidth. The total score is drawn at the top right.
         */
        private void drawScore(Graphics graphics) {
            graphics.setClip(4, 13, outer.nuqiImage.getWidth(), outer.nuqiImage.getHeight() >> 1);
            graphics.drawImage(outer.nuqiImage, 4, 13, 0);
            graphics.setClip(4, 13, GameStage.gaugeWidth, outer.nuqiImage.getHeight() >> 1);
            graphics.drawImage(outer.nuqiImage, 4, 13 - (outer.nuqiImage.getHeight() >> 1), 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, GameCanvas.totalScore + "", 346, 7, 24, GameCanvas.fontImageLit, 14, 30);
        }

        /**
         * Slides the level-up banner during paint, one 32-pixel step per painted frame. From 32 it
         * takes 10 frames to reach 352 (centred) and holds for transitionCount frames. It then
         * takes 11 more frames to reach 704 (off the left edge), when the offset returns to 0. The
         * image x is its centred position plus 352 - transitionOffset.
         */
        private void drawBanner(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                }
                graphics.drawImage(outer.levelUpImage, (352 - outer.levelUpImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - outer.levelUpImage.getHeight() >> 1, 0);
            }
        }
    }

    /**
     * Game in which actor 0 moves across five columns below actor 1, which walks along its own
     * five positions and drops objects into the column under it. The player holds key 5 to catch
     * kind 2 drops, which drains the gauge. Touching a drop without holding, or touching a kind 4
     * actor, costs one of three tries. Actor 1 chases the player's column when the player stays
     * still too long. Score milestones shorten that wait and speed up drops.
     */
    public final class CloudLayer {
        /**
         * Player columns are xBase + colSpacing * c for c from 0 to 4, so x runs from 40 to 320 in
         * steps of 70. Drops land at bottomY.
         */
        public int xBase;
        public int bottomY;
        public int colSpacing;
        /**
         * Actor 1 walks along x = rowBase + rowSpacing * c for c from 0 to 4, from 120 to 240 in
         * steps of 30, at y topY. Each of its positions lines up with one player column.
         */
        public int rowBase;
        public int topY;
        public int rowSpacing;
        /**
         * Start x, y pairs: player (180, 381), actor 1 (180, 148), falling objects (0, 0), and the
         * three icons 17 to 19 at y 29.
         */
        public int[] slotPos;
        /**
         * Direction of actor 1's walk when not chasing: true moves right toward 240, false left
         * toward 120, flipping at each end.
         */
        public boolean rising;
        /**
         * Frames until actor 1 may step again. It is set to 3 after a step, 4 after a drop and 10
         * after a tickSpecial hit.
         */
        public int moveDelay;
        /**
         * Frames until the next drop. After each drop it is reset to spawnBase +
         * random(spawnRange), at first 15 to 24, and milestones lower spawnBase.
         */
        public int spawnDelay;
        public int spawnBase;
        public int spawnRange;
        /**
         * While above 0, drops are kind 2, taken from actors 2 to 6. At 0, one kind 3 drop from
         * actors 7 to 11 is made and the timer restarts at 25. It only counts down once moveLimit
         * is 45 or less, so before the first milestone every drop is kind 2.
         */
        public int chargeTimer;
        /**
         * Drawing order for paintPlay: actor 1 first, then kind 4 actors 12 to 16, then the drops
         * 2 to 11, the player 0, and the icons 17 to 19 on top.
         */
        public int[] laneOrder;
        /**
         * True while key 5 keeps actor 0 in state 3. tickGauge drains the gauge while it is set.
         */
        public boolean holding;
        /**
         * Frames since the player last moved. Reaching moveLimit makes actor 1 chase the player's
         * column, and any player move restarts the count.
         */
        public int movesMade;
        public boolean syncing;
        public int moveLimit;
        /**
         * True means that score milestone has not fired yet; all five start true and each is
         * cleared when it fires.
         */
        public boolean[] milestoneDone;
        private final GameStage outer;

        {
            outer = GameStage.this;
            xBase = 40;
            bottomY = 381;
            colSpacing = 70;
            rowBase = 120;
            topY = 148;
            rowSpacing = 30;
            slotPos = new int[]{
                    xBase + (colSpacing << 1), bottomY,
                    rowBase + (rowSpacing << 1), topY,
                    0, 0,
                    4, 29,
                    28, 29,
                    52, 29
            };
            laneOrder = new int[]{1, 12, 13, 14, 15, 16, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 17, 18, 19};
            milestoneDone = new boolean[5];
        }

        /**
         * Stops the sound engine if one was made and drops the shared images and actor arrays.
         * This scene holds no images of its own.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            outer.levelUpImage = null;
            System.gc();
        }

        /**
         * Same request handling as the other scenes. Both entry steps reset stateTick, and only
         * loading also sets levelLength.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Returns -1, or a request below 40 exactly once, after running the current state's frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Input only reaches handleKey during play.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter for the play state.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * Music track 3 is started once and looped, with musicState 1 marking it as playing. The
         * move, spawn and gauge logic runs only after the intro and while not paused; moving and
         * spawning also wait for any banner to pass.
         */
        private void tickPlay() {
            if (outer.game.musicOn && outer.game.musicState != 1) {
                GameCanvas.sound.play(3);
                GameCanvas.sound.setVolume(outer.game.musicVolume);
                GameCanvas.sound.setLoop(-1);
                outer.game.musicState = 1;
            }
            if (outer.finished && !GameStage.levelPaused) {
                if (outer.transitionOffset == 0) {
                    this.tickMove();
                    this.tickSpawn();
                }
                this.tickGauge();
                this.tickSpecial();
                this.checkMilestones();
            }
            // Each active actor other than 0 is tested against actor 0 before that actor's own
            // update runs in the frame.
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                if (outer.actors[i].state != 0) {
                    if (i > 0) {
                        this.handleCollision(0, i);
                    }
                    outer.actors[i].update();
                }
            }
            // With no tries left, actor 0 is switched to state 7 once and the level is marked
            // paused, which starts the closing sequence.
            if (GameStage.pendingHits == 0) {
                if (outer.actors[0].state != 7) {
                    outer.setCellState(0, (byte) 7);
                }
                GameStage.levelPaused = true;
            }
        }

        /**
         * Draws the map on the bottom edge, then every actor not in state 0 in laneOrder, then the
         * banner, gauge, outer overlay and arrow icons.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.mapImage, 0, 416 - outer.mapImage.getHeight(), 0);
            for (int i = 0; i < this.laneOrder.length; ++i) {
                if (outer.actors[this.laneOrder[i]].state != 0) {
                    outer.actors[this.laneOrder[i]].draw(graphics, outer.actors[this.laneOrder[i]].x, outer.actors[this.laneOrder[i]].y);
                }
            }
            this.drawTransition(graphics);
            this.drawGauge(graphics);
            outer.paint(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        /**
         * Draws only the map, aligned to the bottom edge.
         */
        public final void paintBackground(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(outer.mapImage, 0, 416 - outer.mapImage.getHeight(), 0);
        }

        /**
         * Keys 3 and 10 work at any time in play. Moves and the hold key need the intro finished,
         * no pause and no banner.
         */
        private void handleKey(int key) {
            switch (key) {
                case 3: {
                    GameCanvas.nextState = -23;
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
                case 4:
                case 52: {
                    if (outer.finished && !GameStage.levelPaused && outer.transitionOffset == 0) {
                        // A left move is refused while actor 0 is in state 5, so a second press
                        // waits until it leaves that state, and in the leftmost column. Each move
                        // shifts 70 pixels, lowers hitCount, ends any hold and restarts movesMade.
                        if (outer.actors[0].state != 5 && outer.actors[0].x > this.xBase) {
                            outer.actors[0].x -= this.colSpacing;
                            --outer.actors[0].hitCount;
                            this.holding = false;
                            outer.setCellState(0, (byte) 5);
                            this.movesMade = 0;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 5: {
                    if (outer.finished && !GameStage.levelPaused && outer.transitionOffset == 0) {
                        // Key 5 toggles holding: state 1 becomes the hold state 3, and state 3
                        // goes back to 1. In any other state the key does nothing.
                        if (outer.actors[0].state == 1) {
                            this.holding = true;
                            outer.setCellState(0, (byte) 3);
                            break;
                        }
                        if (outer.actors[0].state == 3) {
                            this.holding = false;
                            outer.setCellState(0, (byte) 1);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 6:
                case 54: {
                    if (outer.finished && !GameStage.levelPaused && outer.transitionOffset == 0) {
                        // A right move is refused while actor 0 is in state 4 and in the rightmost
                        // column, x 320. It raises hitCount, which tickMove compares with actor
                        // 1's hitCount when chasing.
                        if (outer.actors[0].state != 4 && outer.actors[0].x < this.xBase + this.colSpacing * 4) {
                            outer.actors[0].x += this.colSpacing;
                            ++outer.actors[0].hitCount;
                            this.holding = false;
                            outer.setCellState(0, (byte) 4);
                            this.movesMade = 0;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Same 35-step loading schedule as the other scenes, with this scene's 20 actors.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                outer.actors = new Actor[20];
                outer.actorTypes = new short[20];
                // Actors 0 and 1 get their own types. Actors 2 to 6 get type 2, 7 to 11 type 3, 12
                // to 16 type 4 and 17 to 19 type 5.
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    if (i < 2) {
                        outer.actorTypes[i] = (short) i;
                        outer.actors[i] = new Actor((short) i);
                    } else if (i < 7) {
                        outer.actorTypes[i] = 2;
                        outer.actors[i] = new Actor((short) 2);
                    } else if (i < 12) {
                        outer.actorTypes[i] = 3;
                        outer.actors[i] = new Actor((short) 3);
                    } else if (i < 17) {
                        outer.actorTypes[i] = 4;
                        outer.actors[i] = new Actor((short) 4);
                    } else {
                        outer.actorTypes[i] = 5;
                        outer.actors[i] = new Actor((short) 5);
                    }
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    if (j < 2) {
                        outer.setCellState(j, (byte) 1);
                        outer.actors[j].kind = (byte) j;
                        outer.actors[j].x = outer.actors[j].startX = this.slotPos[j * 2];
                        outer.actors[j].y = outer.actors[j].startY = this.slotPos[j * 2 + 1];
                        // Player and actor 1 both start with hitCount 3, their 1-based column. x
                        // 180 is the third column in each row.
                        outer.actors[j].hitCount = 3;
                    } else if (j < 17) {
                        // Drop and kind 4 actors start hidden at (0, 0), to be placed by
                        // tickSpawn.
                        outer.setCellState(j, (byte) 0);
                        if (j < 7) {
                            outer.actors[j].kind = 2;
                        } else if (j < 12) {
                            outer.actors[j].kind = 3;
                        } else {
                            outer.actors[j].kind = 4;
                            // Kind 4 actors start with timer -1, the idle value that tickSpawn
                            // ignores.
                            outer.actors[j].timer = -1;
                        }
                        outer.actors[j].x = outer.actors[j].startX = this.slotPos[4];
                        outer.actors[j].y = outer.actors[j].startY = this.slotPos[5];
                    } else {
                        outer.setCellState(j, (byte) 1);
                        outer.actors[j].kind = 5;
                        // Icons 17 to 19 read pairs 3 to 5 of slotPos: j * 2 - 28 gives 6, 8 and
                        // 10.
                        outer.actors[j].x = outer.actors[j].startX = this.slotPos[j * 2 - 28];
                        outer.actors[j].y = outer.actors[j].startY = this.slotPos[j * 2 - 27];
                    }
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map6");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                // The gauge starts full here, at the width of nuqiImage.
                GameStage.gaugeWidth = outer.nuqiImage.getWidth();
                outer.pauseTimer = 0;
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                this.rising = false;
                this.moveDelay = 3;
                this.spawnBase = 15;
                this.spawnRange = 10;
                this.spawnDelay = 0;
                GameStage.hitTimer = 0;
                this.chargeTimer = 50;
                this.holding = false;
                // Three tries; each one lost switches an icon and lowers this count.
                GameStage.pendingHits = 3;
                this.movesMade = 0;
                this.syncing = false;
                this.moveLimit = 55;
                outer.transitionOffset = 0;
                outer.levelUpImage = GameCanvas.imageLoader.load("levelup" + outer.game.langSuffix);
                for (int k = 0; k < this.milestoneDone.length; ++k) {
                    // All milestones start pending, so checkMilestones can fire each one once.
                    this.milestoneDone[k] = true;
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        /**
         * Loading bar drawing, the same as in the other scenes.
         */
        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * player is actor 0 and other is another actor; only kinds 2 and 4 react.
         */
        private void handleCollision(int player, int other) {
            if (outer.actors[other].kind == 2) {
                // While actor 0 holds (state 3), its hit box 1 catches a kind 2 drop: the drop is
                // pinned to the player's position and set to state 6. Later frames skip it because
                // of the state check.
                if (outer.actors[player].state == 3) {
                    if (ArrowDrawer.collides(outer.actors[player].hitBox(1), outer.actors[other].hitBox(0)) > 0 && outer.actors[other].state != 6) {
                        outer.actors[other].x = outer.actors[player].x;
                        outer.actors[other].y = outer.actors[player].y;
                        outer.setCellState(other, (byte) 6);
                    }
                } else if (outer.actors[player].state == 1 && ArrowDrawer.collides(outer.actors[player].hitBox(0), outer.actors[other].hitBox(0)) > 0) {
                    outer.setCellState(other, (byte) 0);
                    outer.actors[other].locked = false;
                    outer.setCellState(player, (byte) 6);
                    if (GameStage.pendingHits > 0) {
                        outer.setCellState(16 + GameStage.pendingHits, (byte) 2);
                        --GameStage.pendingHits;
                    }
                }
            } else if (outer.actors[other].kind == 4 && ArrowDrawer.collides(outer.actors[player].hitBox(0), outer.actors[other].hitBox(0)) > 0) {
                outer.setCellState(other, (byte) 0);
                this.movesMade = 0;
                outer.actors[other].locked = false;
                outer.actors[outer.actors[other].linkIndex].locked = false;
                outer.actors[other].timer = -1;
                outer.setCellState(player, (byte) 6);
                if (GameStage.pendingHits > 0) {
                    outer.setCellState(16 + GameStage.pendingHits, (byte) 2);
                    --GameStage.pendingHits;
                }
            }
        }

        /**
         * Spends one unit of hitTimer per frame while actor 1 is in state 1: 100 points, actor 1
         * into state 6, and a 10-frame wait before its next step.
         */
        private void tickSpecial() {
            if (GameStage.hitTimer > 0 && outer.actors[1].state == 1) {
                outer.setCellState(1, (byte) 6);
                this.moveDelay = 10;
                --GameStage.hitTimer;
                GameCanvas.totalScore += 100;
            }
        }

        /**
         * Holding drains 3 gauge pixels per frame and forces a release at 0. Otherwise the gauge
         * refills 1 pixel per frame up to the image width, so a 60-pixel gauge drains in 20 frames
         * and refills in 60.
         */
        private void tickGauge() {
            if (this.holding) {
                if (GameStage.gaugeWidth > 0) {
                    GameStage.gaugeWidth -= 3;
                } else {
                    this.holding = false;
                    outer.setCellState(0, (byte) 1);
                }
            } else if (GameStage.gaugeWidth < outer.nuqiImage.getWidth()) {
                ++GameStage.gaugeWidth;
            }
        }

        /**
         * Drops come only when spawnDelay is 0 and actor 1 is in state 1. Actor 1 shows state 2
         * for a kind 2 drop and state 3 for a kind 3 drop. The drop takes the first unlocked actor
         * in its group.
         */
        private void tickSpawn() {
            if (this.spawnDelay == 0) {
                if (outer.actors[1].state == 1) {
                    if (this.chargeTimer > 0) {
                        outer.setCellState(1, (byte) 2);
                    } else {
                        outer.setCellState(1, (byte) 3);
                    }
                    this.moveDelay = 4;
                    int actorIndex = 0;
                    if (this.chargeTimer > 0) {
                        actorIndex = 2;
                    } else {
                        actorIndex = 7;
                        this.chargeTimer = 25;
                    }
                    // Precondition: a free actor must exist at or after the start index, since
                    // this scan has no upper bound.
                    while (outer.actors[actorIndex].locked) {
                        ++actorIndex;
                    }
                    outer.actors[actorIndex].locked = true;
                    // The drop's state and row, 1 to 5, come from actor 1's position: x 120 gives
                    // 1, 150 gives 2, and so on up to 240 giving 5.
                    if (outer.actors[1].x == this.rowBase) {
                        outer.setCellState(actorIndex, (byte) 1);
                        outer.actors[actorIndex].row = 1;
                    } else if (outer.actors[1].x == this.rowBase + this.rowSpacing) {
                        outer.setCellState(actorIndex, (byte) 2);
                        outer.actors[actorIndex].row = 2;
                    } else if (outer.actors[1].x == this.rowBase + this.rowSpacing * 2) {
                        outer.setCellState(actorIndex, (byte) 3);
                        outer.actors[actorIndex].row = 3;
                    } else if (outer.actors[1].x == this.rowBase + this.rowSpacing * 3) {
                        outer.setCellState(actorIndex, (byte) 4);
                        outer.actors[actorIndex].row = 4;
                    } else if (outer.actors[1].x == this.rowBase + this.rowSpacing * 4) {
                        outer.setCellState(actorIndex, (byte) 5);
                        outer.actors[actorIndex].row = 5;
                    }
                    this.spawnDelay = this.spawnBase + ArrowDrawer.random(this.spawnRange);
                }
            } else if (this.spawnDelay > 0) {
                --this.spawnDelay;
            }
            // chargeTimer only counts down after the first milestone, when moveLimit has fallen to
            // 45.
            if (this.moveLimit <= 45 && this.chargeTimer > 0) {
                --this.chargeTimer;
            }
            // A kind 3 actor that raises spawnPending gets a free kind 4 partner at the bottom of
            // its column. Row r maps to x = xBase + colSpacing * (r - 1), so row 3 is at x 180.
            // The partner lives 30 frames and keeps the kind 3 actor's index in linkIndex.
            for (int i = 7; i < 12; ++i) {
                if (outer.actors[i].spawnPending) {
                    int k;
                    // As in the drop scan, a free kind 4 actor must exist from index 12 on.
                    for (k = 12; outer.actors[k].locked; ++k) {
                    }
                    outer.actors[k].locked = true;
                    if (outer.actors[i].row == 1) {
                        outer.actors[k].x = this.xBase;
                    } else if (outer.actors[i].row == 2) {
                        outer.actors[k].x = this.xBase + this.colSpacing;
                    } else if (outer.actors[i].row == 3) {
                        outer.actors[k].x = this.xBase + this.colSpacing * 2;
                    } else if (outer.actors[i].row == 4) {
                        outer.actors[k].x = this.xBase + this.colSpacing * 3;
                    } else if (outer.actors[i].row == 5) {
                        outer.actors[k].x = this.xBase + this.colSpacing * 4;
                    }
                    outer.actors[k].timer = 30;
                    outer.actors[k].linkIndex = (byte) i;
                    outer.setCellState(k, (byte) 1);
                    outer.actors[k].y = this.bottomY;
                    outer.actors[i].spawnPending = false;
                }
            }
            // When a kind 4 actor's timer runs out, it is cleared and both it and its linked kind
            // 3 actor are unlocked. The timer then drops to -1, so this happens only once.
            for (int j = 12; j < 17; ++j) {
                if (outer.actors[j].timer > 0) {
                    --outer.actors[j].timer;
                } else if (outer.actors[j].timer == 0) {
                    outer.actors[j].locked = false;
                    outer.actors[outer.actors[j].linkIndex].locked = false;
                    outer.setCellState(j, (byte) 0);
                    --outer.actors[j].timer;
                }
            }
        }

        /**
         * movesMade counts frames without a player move. Once it reaches moveLimit, actor 1
         * switches to chasing.
         */
        private void tickMove() {
            if (this.movesMade < this.moveLimit) {
                ++this.movesMade;
            } else {
                this.syncing = true;
            }
            // Normal walking steps actor 1 one position every fourth frame (moveDelay 3, then
            // three countdown frames), bouncing between 120 and 240. While chasing, it steps once
            // per frame toward the player's hitCount, and walking resumes when they match.
            if (this.moveDelay == 0) {
                if (!this.syncing) {
                    if (this.rising) {
                        if (outer.actors[1].x < this.rowBase + this.rowSpacing * 4) {
                            outer.actors[1].x += this.rowSpacing;
                            ++outer.actors[1].hitCount;
                            outer.setCellState(1, (byte) 4);
                        }
                        if (outer.actors[1].x == this.rowBase + this.rowSpacing * 4) {
                            this.rising = false;
                        }
                    } else {
                        if (outer.actors[1].x > this.rowBase) {
                            outer.actors[1].x -= this.rowSpacing;
                            --outer.actors[1].hitCount;
                            outer.setCellState(1, (byte) 5);
                        }
                        if (outer.actors[1].x == this.rowBase) {
                            this.rising = true;
                        }
                    }
                    this.moveDelay = 3;
                } else {
                    if (outer.actors[1].hitCount < outer.actors[0].hitCount) {
                        outer.actors[1].x += this.rowSpacing;
                        ++outer.actors[1].hitCount;
                        outer.setCellState(1, (byte) 4);
                    } else if (outer.actors[1].hitCount > outer.actors[0].hitCount) {
                        outer.actors[1].x -= this.rowSpacing;
                        --outer.actors[1].hitCount;
                        outer.setCellState(1, (byte) 5);
                    }
                    if (outer.actors[1].hitCount == outer.actors[0].hitCount) {
                        this.syncing = false;
                        this.moveDelay = 3;
                    }
                }
            } else if (this.moveDelay > 0) {
                --this.moveDelay;
            }
        }

        /**
         * Milestones fire one per frame, in order, each only once. At 2000 points with none fired,
         * the first frame fires the 900 milestone. On the next frame its flag is false, so the
         * chain falls through to 1900. Each lowers moveLimit and spawnBase and calls resetLanes.
         */
        private void checkMilestones() {
            if (GameCanvas.totalScore > 900 && this.milestoneDone[0]) {
                this.moveLimit = 45;
                this.spawnBase = 12;
                this.milestoneDone[0] = false;
                this.resetLanes();
            } else if (GameCanvas.totalScore > 1900 && this.milestoneDone[1]) {
                this.moveLimit = 35;
                this.spawnBase = 10;
                this.milestoneDone[1] = false;
                this.resetLanes();
            } else if (GameCanvas.totalScore > 2900 && this.milestoneDone[2]) {
                this.moveLimit = 25;
                this.spawnBase = 8;
                this.milestoneDone[2] = false;
                this.resetLanes();
            } else if (GameCanvas.totalScore > 3900 && this.milestoneDone[3]) {
                this.moveLimit = 15;
                this.spawnBase = 6;
                this.milestoneDone[3] = false;
                this.resetLanes();
            } else if (GameCanvas.totalScore > 4900 && this.milestoneDone[4]) {
                this.moveLimit = 10;
                this.spawnBase = 5;
                this.milestoneDone[4] = false;
                this.resetLanes();
            }
        }

        /**
         * Starts the level-up banner, releases any hold, puts the player in state 1 and actor 1 in
         * state 7. It also returns actors 2 to 16 to their start points, hidden and unlocked,
         * clearing pending spawns.
         */
        private void resetLanes() {
            this.holding = false;
            outer.transitionCount = 10;
            outer.transitionOffset = 32;
            outer.setCellState(0, (byte) 1);
            outer.setCellState(1, (byte) 7);
            for (int i = 2; i < 17; ++i) {
                outer.setCellState(i, (byte) 0);
                outer.actors[i].locked = false;
                outer.actors[i].x = outer.actors[i].startX;
                outer.actors[i].y = outer.actors[i].startY;
                outer.actors[i].spawnPending = false;
            }
        }

        /**
         * Same banner slide as the other scenes, except that when the banner leaves, actor 1 is
         * put into state 8.
         */
        private void drawTransition(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                    outer.setCellState(1, (byte) 8);
                }
                graphics.drawImage(outer.levelUpImage, (352 - outer.levelUpImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - outer.levelUpImage.getHeight() >> 1, 0);
            }
        }

        /**
         * Draws the gauge as two halves of nuqiImage, the lit half clipped to gaugeWidth, and the
         * score at the top right.
         */
        private void drawGauge(Graphics graphics) {
            graphics.setClip(4, 13, outer.nuqiImage.getWidth(), outer.nuqiImage.getHeight() >> 1);
            graphics.drawImage(outer.nuqiImage, 4, 13, 0);
            graphics.setClip(4, 13, GameStage.gaugeWidth, outer.nuqiImage.getHeight() >> 1);
            graphics.drawImage(outer.nuqiImage, 4, 13 - (outer.nuqiImage.getHeight() >> 1), 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, GameCanvas.totalScore + "", 346, 7, 24, GameCanvas.fontImageLit, 14, 30);
        }
    }

    /**
     * Balance game in which actor 0 leans further to one side each frame, and the player pushes
     * the opposite way with the lean keys to bring it back past upright. The lean level
     * (levelIndex) selects the actor's frame and the marker on the balance bar. Past 5000 points,
     * gusts that help or hinder the push are announced on the lamp row. Past 1000, a warning
     * countdown precedes actor 1, whose collision with actor 0 costs one of three tries.
     */
    public final class Map7Scene {
        public Image skyImage;
        public Image cloudImage;
        public Image stormImage;
        public Image lightningImage;
        public Image balanceImage;
        public Image alarmImage;
        /**
         * Cloud layer offset, 2 pixels per frame, wrapped at the cloud image width.
         */
        public int cloudScrollX;
        /**
         * Frames until the next lightning strike. At 1 the screen flashes white; at 0 the bolt is
         * drawn and the timer restarts at 10 to 40.
         */
        public int lightningTimer;
        public int lightningXPos;
        /**
         * Start x, y pairs: actors 0 and 2 at (176, 392), actor 1 at (176, 365), and icons 3 to 5
         * along y 13.
         */
        public int[] positions;
        /**
         * Added to frameBase to pick the lean frame for a level: 1 to 6, or 9 to 14 for direction
         * 1.
         */
        public byte[] speedLevels;
        /**
         * Lean amounts at which levelIndex changes. It rises when meterValue exceeds
         * thresholds[levelIndex] and falls when meterValue drops below the entry at the current
         * level.
         */
        public int[] thresholds;
        /**
         * Number of thresholds passed, 0 to 6. At 6, tickDirection, drawBalance's tilt update and
         * the lean keys all stop.
         */
        public byte levelIndex;
        /**
         * Side the lean grows toward, 0 or 1. It is picked at random on load and swapped whenever
         * a push carries the lean back past upright.
         */
        public byte direction;
        /**
         * Lean accumulator that tickDirection raises or lowers each frame.
         */
        public int meterValue;
        /**
         * Push speed, 0 to 5. It rises while the player pushes against the lean and decays by one
         * per frame otherwise.
         */
        public int meterSpeed;
        /**
         * Push tally that counts to 10 and restarts; the lean keys reset it.
         */
        public byte meterTick;
        /**
         * Side the player is pushing, 0 or 1, or -1 when no lean key is held.
         */
        public byte meterTarget;
        /**
         * Signed lean level: -levelIndex for direction 0 and levelIndex for direction 1. It moves
         * the balance marker 8 pixels per level.
         */
        public int tiltOffset;
        /**
         * Side a gust blows from, 0 or 1, or -1 during calm. It switches between calm and a random
         * side at each wind cycle after 5000 points.
         */
        public int directionTarget;
        /**
         * Gust strength, 4 + speedLevel, so 5 to 7.
         */
        public int windStrength;
        /**
         * Frames after a gust is announced before it takes effect.
         */
        public int timer;
        /**
         * Frames until the next wind cycle: 40, 80 or 120.
         */
        public int balanceTimer;
        /**
         * True once the announced gust is in effect; tickDirection only applies windStrength while
         * it is set.
         */
        public boolean targetReady;
        /**
         * Gust size, 1 to 3. It sets windStrength and how many lamps light on the gust side.
         */
        public int speedLevel;
        /**
         * Frame index for each of the seven lamps that drawSlots draws. Lamps 0 to 2 and 4 to 6
         * show the gust side and strength; lamp 3 is the warning lamp that tickWarn blinks.
         */
        public int[] meterPositions;
        /**
         * Frames until actor 1 appears. The last 50 frames blink lamp 3 and show a countdown
         * digit.
         */
        public int warnTimer;
        private final GameStage outer;

        {
            outer = GameStage.this;
            positions = new int[]{
                    176, 392,
                    176, 365,
                    176, 392,
                    4, 13,
                    28, 13,
                    52, 13
            };
            speedLevels = new byte[]{1, 2, 3, 4, 5, 6};
            thresholds = new int[]{17, 33, 47, 59, 68, 74};
            meterPositions = new int[]{2, 2, 2, 7, 5, 5, 5};
        }

        /**
         * Stops the sound engine if one was made and drops all shared and scene images and the
         * actor arrays.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            skyImage = null;
            cloudImage = null;
            stormImage = null;
            lightningImage = null;
            balanceImage = null;
            alarmImage = null;
            outer.levelUpImage = null;
            System.gc();
        }

        /**
         * Same request handling as the other scenes: entry steps run only on a real change to 40
         * or more.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Returns -1, or a request below 40 exactly once, after running the current state's frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Key presses reach handleKey only during play.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Key releases are only handled in play, matching keyPressed; they clear the push side.
         */
        public final void keyReleased(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.releaseKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter for the play state.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * Starts looping music track 4 once. While actor 0 is in state 8 or actor 1 or 2 is in
         * state 1, the score, wind and lean stop, though the warning countdown keeps running.
         */
        private void tickPlay() {
            if (outer.game.musicOn && outer.game.musicState != 1) {
                GameCanvas.sound.play(4);
                GameCanvas.sound.setVolume(outer.game.musicVolume);
                GameCanvas.sound.setLoop(-1);
                outer.game.musicState = 1;
            }
            if (outer.finished && !GameStage.levelPaused) {
                if (outer.actors[0].state != 8 && outer.actors[1].state != 1 && outer.actors[2].state != 1) {
                    this.tickSpeed();
                    this.tickDirection();
                }
                this.tickWarn();
            }
            // Actor 1 is tested against actor 0 before its update, and every actor updates each
            // frame whatever its state.
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                if (i == 1) {
                    this.checkHit(0, i);
                }
                outer.actors[i].update();
            }
            // actor 2 raising locked ends the sequence that checkHit started: actor 0 returns to
            // the state saved in linkIndex, and actor 2 is hidden again.
            if (outer.actors[2].locked) {
                this.setActorState(0, outer.actors[0].linkIndex);
                this.setActorState(2, (byte) 0);
                outer.actors[2].locked = false;
            }
        }

        /**
         * Every actor is drawn whatever its state, followed by the balance bar, lamps, wind
         * streaks, banner, score and overlays.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            this.paintBackground(graphics);
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                outer.actors[i].draw(graphics, outer.actors[i].x, outer.actors[i].y);
            }
            this.drawBalance(graphics);
            this.drawSlots(graphics);
            this.drawSpeedLines(graphics);
            this.drawTransition(graphics);
            this.drawScore(graphics);
            outer.paint(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        /**
         * Advances the lightning and cloud timers as it draws, so they run once per painted frame.
         * The map and storm images are aligned to the bottom edge.
         */
        public final void paintBackground(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(this.skyImage, 0, 0, 0);
            if (this.lightningTimer == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
            }
            if (this.lightningTimer > 0) {
                --this.lightningTimer;
            } else {
                graphics.drawImage(this.lightningImage, this.lightningXPos, this.cloudImage.getHeight(), 0);
                this.lightningTimer = 10 * (ArrowDrawer.random(4) + 1);
                this.lightningXPos = 30 + ArrowDrawer.random(60);
            }
            if (this.cloudScrollX < this.cloudImage.getWidth()) {
                this.cloudScrollX += 2;
            } else {
                this.cloudScrollX = 0;
            }
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(this.cloudImage, i * this.cloudImage.getWidth() - this.cloudScrollX, 0, 0);
            }
            graphics.drawImage(outer.mapImage, 0, 416 - outer.mapImage.getHeight(), 0);
            graphics.drawImage(this.stormImage, 0, 416 - this.stormImage.getHeight(), 0);
        }

        /**
         * Left and right set meterTarget to 0 or 1 and restart the push tally. Key 5 saves actor
         * 0's state in linkIndex and sets state 8. All three are refused during the banner, while
         * actor 0 is in state 8, while actor 2 is in state 1, before play starts, when paused and
         * once levelIndex reaches 6.
         */
        private void handleKey(int key) {
            switch (key) {
                case 3: {
                    if (outer.game.musicOn && outer.game.musicState != 0) {
                        GameCanvas.sound.stop();
                        outer.game.musicState = 0;
                    }
                    GameCanvas.nextState = -23;
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
                case 4:
                case 52: {
                    if (outer.transitionOffset == 0 && outer.actors[2].state != 1 && outer.actors[0].state != 8 && outer.finished && !GameStage.levelPaused && this.levelIndex < 6) {
                        this.meterTarget = 0;
                        this.meterTick = 0;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (outer.transitionOffset == 0 && outer.actors[2].state != 1 && outer.actors[0].state != 8 && outer.finished && !GameStage.levelPaused && this.levelIndex < 6) {
                        outer.actors[0].linkIndex = outer.actors[0].state;
                        this.setActorState(0, (byte) 8);
                        break;
                    }
                    break;
                }
                case 6:
                case 54: {
                    if (outer.transitionOffset == 0 && outer.actors[2].state != 1 && outer.actors[0].state != 8 && outer.finished && !GameStage.levelPaused && this.levelIndex < 6) {
                        this.meterTarget = 1;
                        this.meterTick = 0;
                        break;
                    }
                    break;
                }
            }
        }

        /**
         * Releasing key 4 or 6 sets meterTarget to -1, meaning no push.
         */
        private void releaseKey(int key) {
            switch (key) {
                case 4:
                case 52: {
                    this.meterTarget = -1;
                    break;
                }
                case 6:
                case 54: {
                    this.meterTarget = -1;
                    break;
                }
            }
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Same 35-step loading schedule as the other scenes, with this scene's six actors and
         * images.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                outer.actors = new Actor[6];
                outer.actorTypes = new short[6];
                // Actors 0 to 2 get their own types, and icons 3 to 5 share type 3.
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    if (i < 3) {
                        outer.actorTypes[i] = (short) i;
                        outer.actors[i] = new Actor((short) i);
                    } else {
                        outer.actorTypes[i] = 3;
                        outer.actors[i] = new Actor((short) 3);
                    }
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    if (j == 0) {
                        // Actor 0 starts upright in state 16, actors 1 and 2 start hidden in state
                        // 0, and icons 3 to 5 start in state 1.
                        this.setActorState(j, (byte) 16);
                    } else if (j < 3) {
                        this.setActorState(j, (byte) 0);
                    } else {
                        this.setActorState(j, (byte) 1);
                    }
                    if (j < 3) {
                        outer.actors[j].kind = (byte) j;
                    } else {
                        outer.actors[j].kind = 3;
                    }
                    outer.actors[j].x = outer.actors[j].startX = this.positions[j * 2];
                    outer.actors[j].y = outer.actors[j].startY = this.positions[j * 2 + 1];
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map7");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                // This scene draws no gauge, so gaugeWidth is set to 0.
                GameStage.gaugeWidth = 0;
                outer.pauseTimer = 0;
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                this.skyImage = GameCanvas.imageLoader.load("sky4");
                this.cloudImage = GameCanvas.imageLoader.load("yun6");
                this.stormImage = GameCanvas.imageLoader.load("luanshi2");
                this.lightningImage = GameCanvas.imageLoader.load("shandian");
                this.balanceImage = GameCanvas.imageLoader.load("pingheng");
                this.alarmImage = GameCanvas.imageLoader.load("jingbao");
                this.cloudScrollX = 0;
                this.lightningTimer = 10 * (ArrowDrawer.random(4) + 1);
                this.lightningXPos = 30 + ArrowDrawer.random(60);
                this.levelIndex = 0;
                // The first lean side is random, 0 or 1.
                this.direction = (byte) ArrowDrawer.random(2);
                this.meterValue = 0;
                this.meterSpeed = 0;
                this.meterTick = 0;
                // No push and no gust at start: meterTarget -1 and directionTarget -1.
                this.meterTarget = -1;
                GameStage.pendingHits = 3;
                this.tiltOffset = 0;
                this.directionTarget = -1;
                this.windStrength = 0;
                this.timer = 0;
                this.balanceTimer = 0;
                this.targetReady = false;
                this.speedLevel = 0;
                // The first warning comes 50 frames after the score passes 1000.
                this.warnTimer = 50;
                outer.transitionOffset = 0;
                outer.levelUpImage = GameCanvas.imageLoader.load("levelup" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * Unlike setCellState, this writes the state even when it is unchanged, so setState runs
         * again. State 0 also makes the actor inactive.
         */
        private void setActorState(int actorIndex, byte state) {
            outer.actors[actorIndex].state = state;
            if (state == 0) {
                outer.actors[actorIndex].setState(state);
                outer.actors[actorIndex].active = false;
            } else {
                outer.actors[actorIndex].setState(state);
            }
        }

        /**
         * When actor 0 and actor 1 are both visible and their hit boxes overlap, actor 0's state
         * is saved in linkIndex and actor 0 is hidden. Actor 2 is put in state 1, and icon 2 +
         * pendingHits switches to state 2, which is actor 5 with three tries left. tickPlay later
         * restores actor 0 when actor 2 locks.
         */
        private void checkHit(int player, int other) {
            if (outer.actors[other].state != 0 && outer.actors[player].state != 0 && ArrowDrawer.collides(outer.actors[player].hitBox(0), outer.actors[other].hitBox(0)) > 0) {
                outer.actors[player].linkIndex = outer.actors[player].state;
                this.setActorState(player, (byte) 0);
                this.setActorState(2, (byte) 1);
                this.setActorState(2 + GameStage.pendingHits, (byte) 2);
                if (GameStage.pendingHits > 0) {
                    --GameStage.pendingHits;
                }
            }
        }

        /**
         * meterValue accumulates the lean and levelIndex counts how many thresholds it has
         * passed. frameBase adds 8 to the actor state for direction 1, so states 1..6 show one
         * side, 9..14 the other, and 16 is upright.
         */
        private void tickDirection() {
            if (outer.transitionOffset == 0) {
                // frameBase is 0 or 8.
                final byte frameBase = (byte) (this.direction << 3);
                int i = 0;
                int j = -1;
                if (this.targetReady) {
                    j = this.directionTarget;
                }
                if (this.levelIndex < 6) {
                    // Pushing against the lean ramps meterSpeed up to 5, while the tally counts
                    // to 10 and restarts. Each frame lowers the accumulator by 3 + meterSpeed.
                    // A ready gust adds windStrength if it blows the same way as the push and
                    // subtracts 1 if it does not. E.g. X at 2 with a helping gust of 6 removes 11
                    // in one frame.
                    if (this.meterTarget != this.direction && this.meterTarget != -1) {
                        if (this.meterTick < 10) {
                            ++this.meterTick;
                            if (this.meterSpeed < 5) {
                                ++this.meterSpeed;
                            }
                        } else {
                            this.meterTick = 0;
                        }
                        if (this.targetReady) {
                            if (j == this.meterTarget) {
                                i = this.windStrength;
                            } else {
                                i = -1;
                            }
                        }
                        this.meterValue -= 3 + this.meterSpeed + i;
                        if (this.levelIndex > 0) {
                            // Going below the threshold of the current level steps back one level:
                            // at levelIndex 2, any meterValue below 47 drops it to 1, showing
                            // speedLevels[1] + frameBase.
                            if (this.meterValue < this.thresholds[this.levelIndex]) {
                                --this.levelIndex;
                                this.setActorState(0, (byte) (this.speedLevels[this.levelIndex] + frameBase));
                            }
                        } else {
                            // At levelIndex 0, a push against the lean turns actor 0 upright and
                            // swaps direction; meterValue is left as it is.
                            this.setActorState(0, (byte) 16);
                            if (this.direction == 0) {
                                this.direction = 1;
                            } else {
                                this.direction = 0;
                            }
                        }
                    } else {
                        if (this.targetReady) {
                            i = this.windStrength;
                        }
                        // Not pushing, or pushing toward the lean side: a ready gust from a side
                        // other than the lean, with no key held, pulls the accumulator back by
                        // windStrength - 3 - meterSpeed, e.g. 6 - 3 - 0 = 3.
                        if (j != this.direction && i > 0 && this.meterTarget == -1) {
                            this.meterValue -= i - 3 - this.meterSpeed;
                            if (this.levelIndex > 0) {
                                if (this.meterValue < this.thresholds[this.levelIndex]) {
                                    --this.levelIndex;
                                    this.setActorState(0, (byte) (this.speedLevels[this.levelIndex] + frameBase));
                                }
                            } else {
                                this.setActorState(0, (byte) 16);
                                if (this.direction == 0) {
                                    this.direction = 1;
                                } else {
                                    this.direction = 0;
                                }
                            }
                        } else {
                            // Otherwise the lean grows by 2 per frame when idle or by 4 when
                            // pushing toward the lean side, plus meterSpeed and any ready gust.
                            // Idle with no gust gives +2 a frame, so the first threshold of 17 is
                            // passed on the ninth frame (18).
                            if (this.meterTarget == -1) {
                                this.meterValue += 2 + i + this.meterSpeed;
                            } else {
                                this.meterValue += 4 + i + this.meterSpeed;
                            }
                            // Rising past thresholds[levelIndex] shows the next lean frame and
                            // counts the level. From 74 on the sixth step, levelIndex becomes 6
                            // and the lean freezes.
                            if (this.levelIndex < this.thresholds.length && this.meterValue > this.thresholds[this.levelIndex]) {
                                this.setActorState(0, (byte) (this.speedLevels[this.levelIndex] + frameBase));
                                ++this.levelIndex;
                            }
                        }
                        // meterSpeed decays by one on each frame the player is not pushing
                        // against the lean.
                        if (this.meterSpeed > 0) {
                            --this.meterSpeed;
                        }
                    }
                }
            }
        }

        /**
         * Adds 10 points per play frame. Score changes only here during play, in steps of 10 from
         * 0, so the exact banner values are always reached. Gusts start after 5000.
         */
        private void tickSpeed() {
            GameCanvas.totalScore += 10;
            if (GameCanvas.totalScore == 5000 || GameCanvas.totalScore == 10000 || GameCanvas.totalScore == 15000 || GameCanvas.totalScore == 1000) {
                outer.transitionCount = 10;
                outer.transitionOffset = 32;
            }
            if (outer.transitionOffset != 0 || GameCanvas.totalScore <= 5000) {
                return;
            }
            // Each wind cycle switches between calm (-1) and a gust from a random side, and
            // restarts the 20-frame announce delay and the 40, 80 or 120-frame cycle length.
            if (this.balanceTimer == 0) {
                if (this.directionTarget == -1) {
                    this.directionTarget = ArrowDrawer.random(2);
                } else {
                    this.directionTarget = -1;
                }
                this.timer = 20;
                this.balanceTimer = 40 * (ArrowDrawer.random(3) + 1);
                // Gust size grows with the score: always 1 below 10000, 1 or 2 below 15000, and 1
                // to 3 after that.
                if (GameCanvas.totalScore < 10000) {
                    this.speedLevel = 1;
                } else if (GameCanvas.totalScore < 15000) {
                    this.speedLevel = ArrowDrawer.random(2) + 1;
                } else {
                    this.speedLevel = ArrowDrawer.random(3) + 1;
                }
                this.windStrength = 4 + this.speedLevel;
                // Resets the side lamps: 0 to 2 to frame 2 and 4 to 6 to frame 5. Lamp 3 is left
                // to tickWarn.
                for (int i = 0; i < this.meterPositions.length; ++i) {
                    if (i < 3) {
                        this.meterPositions[i] = 2;
                    } else if (i > 3) {
                        this.meterPositions[i] = 5;
                    }
                }
                // Lights speedLevel lamps nearest the centre on the gust side. Side 0 with size 2
                // sets lamps 1 and 2 to frame 0; side 1 with size 2 sets lamps 4 and 5 to frame 3.
                if (this.directionTarget == 0) {
                    for (int j = 3 - this.speedLevel; j < 3; ++j) {
                        this.meterPositions[j] = 0;
                    }
                } else if (this.directionTarget == 1) {
                    for (int k = 3 + this.speedLevel; k > 3; --k) {
                        this.meterPositions[k] = 3;
                    }
                }
                this.targetReady = false;
                return;
            }
            // After 20 frames of a gust cycle, targetReady turns on and stays on until the next
            // cycle. timer keeps falling below 0 but is only tested for 0.
            --this.balanceTimer;
            --this.timer;
            if (this.directionTarget <= -1 || this.timer != 0) {
                return;
            }
            this.targetReady = true;
        }

        /**
         * Runs after 1000 points while no banner moves. At 0, lamp 3 is set to frame 7, actor 1 is
         * put in state 1, and the next warning is 100 to 500 frames away. In the last 50 frames,
         * lamp 3 alternates between frames 7 and 6 on even and odd counts.
         */
        private void tickWarn() {
            if (outer.transitionOffset != 0 || GameCanvas.totalScore <= 1000) {
                return;
            }
            if (this.warnTimer == 0) {
                this.meterPositions[3] = 7;
                this.setActorState(1, (byte) 1);
                this.warnTimer = 100 * (ArrowDrawer.random(5) + 1);
                return;
            }
            --this.warnTimer;
            if (this.warnTimer > 0 && this.warnTimer <= 50) {
                if (this.warnTimer % 2 == 0) {
                    this.meterPositions[3] = 7;
                } else {
                    this.meterPositions[3] = 6;
                }
            }
        }

        /**
         * Draws the left 111 pixels of balanceImage as the bar at (120, 208). The rest of the
         * image is the marker, centred and shifted 8 pixels per lean level: 16 pixels left at
         * direction 0 and level 2.
         */
        private void drawBalance(Graphics graphics) {
            if (this.levelIndex < 6) {
                if (this.direction == 0) {
                    this.tiltOffset = -this.levelIndex;
                } else {
                    this.tiltOffset = this.levelIndex;
                }
            }
            graphics.setClip(0, 0, 352, 416);
            graphics.setClip(120, 208, 111, this.balanceImage.getHeight());
            graphics.drawImage(this.balanceImage, 120, 208, 0);
            graphics.setClip((352 - (this.balanceImage.getWidth() - 111) >> 1) + 2 + this.tiltOffset * 8, 203, this.balanceImage.getWidth() - 111, this.balanceImage.getHeight());
            graphics.drawImage(this.balanceImage, (352 - (this.balanceImage.getWidth() - 111) >> 1) + 2 + this.tiltOffset * 8 - 111, 203, 0);
        }

        /**
         * Each lamp is a 12-pixel frame of alarmImage, placed 14 pixels apart from x 127. In the
         * last 50 warning frames the digit warnTimer / 10 + 1 counts down: 49 shows 5 and 9 shows
         * 1. The first frame of each digit, a count ending in 9, uses the big font and is drawn 10
         * pixels higher.
         */
        private void drawSlots(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            for (int i = 0; i < 7; ++i) {
                graphics.setClip(127 + i * 14, 183, 12, this.alarmImage.getHeight());
                graphics.drawImage(this.alarmImage, 127 + i * 14 - this.meterPositions[i] * 12, 183, 0);
            }
            if (this.warnTimer > 0 && this.warnTimer < 50) {
                if (this.warnTimer % 10 == 9) {
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, this.warnTimer / 10 + 1 + "", 176, 148, 17, GameCanvas.fontImageBig, 23, 40);
                } else {
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, this.warnTimer / 10 + 1 + "", 176, 158, 17, GameCanvas.fontImageLit, 14, 30);
                }
            }
        }

        /**
         * Draws 15 random white streaks each frame. While a gust is in effect, each streak slants
         * by 2 * windStrength toward the gust side: 12 pixels for strength 6.
         */
        private void drawSpeedLines(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(16777215);
            int slant = 0;
            if (this.targetReady) {
                if (this.directionTarget == 1) {
                    slant = this.windStrength;
                } else if (this.directionTarget == 0) {
                    slant = -this.windStrength;
                }
            }
            for (int i = 0; i < 15; ++i) {
                final int x = ArrowDrawer.random(372);
                final int y = ArrowDrawer.random(436);
                graphics.drawLine(x - 10, y - 20, x - 10 + (slant << 1), y);
            }
        }

        /**
         * Only the score is drawn here, at the top right; this scene has no gauge.
         */
        private void drawScore(Graphics graphics) {
            GameCanvas.fontRenderer.drawTextWithImage(graphics, GameCanvas.totalScore + "", 346, 7, 24, GameCanvas.fontImageLit, 14, 30);
        }

        /**
         * Same banner slide as the other scenes, 32 pixels per painted frame.
         */
        private void drawTransition(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                }
                graphics.drawImage(outer.levelUpImage, (352 - outer.levelUpImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - outer.levelUpImage.getHeight() >> 1, 0);
            }
        }
    }

    /**
     * Reaction game in which one to three circles appear, each labelled with a digit and shrinking
     * as its timer runs down. The player types the digits before any circle runs out. tickQueue
     * then matches typed digits to circles: matched circles are hit one after another for 80
     * points each and build a combo, and each unmatched circle costs one of three tries. Round
     * size and shrink speed grow in 800-point bands.
     */
    public final class GroundLayer {
        /**
         * Start x, y pairs: the player at (176, 371), icons 1 to 3 at y 9, the circles' shared
         * start (0, 0) as pair 4, and partner actors 10 to 15 as pairs 5 to 10.
         */
        public int[] actorPos;
        /**
         * Screen position of each of the six circles, three at x 65 and three at x 255, stacked at
         * y 310, 270 and 220.
         */
        public int[] slotPos;
        /**
         * Digit each circle asks for, in circle order 4 to 9: 7, 4 and 1 on the x 65 side, and 9,
         * 6 and 3 on the x 255 side. These match the six digit keys that handleKey accepts.
         */
        public int[] slotKinds;
        public Image skyImage;
        public int bgScroll;
        public Image markerImage;
        /**
         * Frames of play logic to skip. It is set to 1 after each scored hit, so the game stops
         * for one frame.
         */
        public byte restTimer;
        /**
         * A circle shrinks only on frames where animFrame is a multiple of this value, so 1 is
         * fastest and 3 slowest.
         */
        public int animRate;
        /**
         * Circles per round, 1 to 3, chosen by pickQueueSize from the score.
         */
        public int queueSize;
        /**
         * Actor indices (4 to 9) of the current round's circles. Entries are set to 0 as tickQueue
         * sorts them.
         */
        public int[] queue;
        /**
         * -1 when no round is running; otherwise the number of digits typed so far. Setting it to
         * queueSize, once all digits are typed or a circle runs out, closes input and starts
         * judging.
         */
        public int queueIndex;
        /**
         * Digits typed, in order; 0 means none was typed, and 0 matches no circle.
         */
        public int[] answers;
        /**
         * Judged circles: positive actor indices for circles matched by an answer, in answer
         * order, followed by negative indices for unmatched circles.
         */
        public int[] resultOrder;
        public boolean sorted;
        /**
         * Judging stage in tickQueue: 0 queues hits, 1 waits for them to finish, 2 applies misses,
         * and 3 waits to start the next round.
         */
        public int step;
        /**
         * Read cursor into resultOrder while judging; during sorting, it is the write cursor.
         */
        public int queuePos;
        /**
         * Set for one painted frame to flash the screen white after the last hit of a multi-circle
         * round.
         */
        public boolean flashWhite;
        /**
         * Frames of background shake, set to 8 after the last hit of a three-circle round.
         */
        public byte flashTimer;
        public int bobOffset;
        /**
         * One flag per score band in pickQueueSize, so each band's level-up banner shows only
         * once.
         */
        public boolean[] spawned;
        private final GameStage outer;

        {
            outer = GameStage.this;
            actorPos = new int[]{
                    176, 371,
                    4, 9,
                    28, 9,
                    52, 9,
                    0, 0,
                    120, 320,
                    120, 284,
                    120, 250,
                    240, 320,
                    240, 284,
                    240, 250
            };
            slotPos = new int[]{
                    65, 310,
                    65, 270,
                    65, 220,
                    255, 310,
                    255, 270,
                    255, 220
            };
            slotKinds = new int[]{7, 4, 1, 9, 6, 3};
            queue = new int[6];
            answers = new int[6];
            resultOrder = new int[3];
            spawned = new boolean[11];
        }

        /**
         * Stops the sound engine if one was made and drops the shared and scene images, including
         * the digit strip in backgroundImage3.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            skyImage = null;
            markerImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            outer.backgroundImage3 = null;
            outer.levelUpImage = null;
            System.gc();
        }

        /**
         * Same request handling as the other scenes: entry steps run only on a real change to 40
         * or more.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Returns -1, or a request below 40 exactly once, after running the current state's frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Key presses reach handleKey only during play.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter for the play state.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * restTimer skips one whole frame of logic and actor updates. New rounds are filled only
         * after the intro, while not paused, when the player is unlocked and no banner moves.
         * Judging and actor updates run whenever no rest is pending.
         */
        private void tickPlay() {
            if (this.restTimer > 0) {
                --this.restTimer;
            } else {
                if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && outer.transitionOffset == 0) {
                    this.fillQueue();
                }
                this.tickQueue();
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    outer.actors[i].update();
                }
            }
            // With all three tries used, actor 0 goes to state 6 once it is unlocked.
            if (GameStage.pendingHits == 0 && !outer.actors[0].locked) {
                outer.setCellState(0, (byte) 6);
            }
        }

        /**
         * The white flash covers everything drawn before it and lasts one painted frame. The combo
         * digits, banner and arrow icons are drawn after it, so they stay visible.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            this.paintBackground(graphics);
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                outer.actors[i].draw(graphics, outer.actors[i].x, outer.actors[i].y);
            }
            if (this.restTimer == 0) {
                this.drawTargets(graphics);
            }
            this.drawScore(graphics);
            outer.paint(graphics);
            if (this.flashWhite) {
                graphics.setClip(0, 0, 352, 416);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                this.flashWhite = false;
            }
            this.drawDigits(graphics);
            this.drawTransition(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        /**
         * Scrolls the sky one pixel per painted frame and wraps it at 352. While flashTimer runs,
         * it shakes the map by one pixel up or down on alternate frames.
         */
        public final void paintBackground(Graphics graphics) {
            if (this.bgScroll < 352) {
                ++this.bgScroll;
            } else {
                this.bgScroll = 0;
            }
            graphics.setClip(0, 0, 352, 416);
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(this.skyImage, i * 352 - this.bgScroll, 0, 0);
            }
            if (this.flashTimer % 2 == 0) {
                this.bobOffset = -1;
            } else {
                this.bobOffset = 1;
            }
            if (this.flashTimer > 0) {
                --this.flashTimer;
            } else {
                this.bobOffset = 0;
            }
            graphics.drawImage(outer.mapImage, 0, 416 - outer.mapImage.getHeight() + this.bobOffset, 0);
        }

        /**
         * Keys 3 and 10 work at any time in play. The six digit keys store a digit only while a
         * round is open and not yet full, after the intro, while not paused and with the player
         * unlocked.
         */
        private void handleKey(int key) {
            switch (key) {
                case 3: {
                    GameCanvas.nextState = -23;
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
                case 49: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 1;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
                case 51: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 3;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
                case 55: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 7;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
                case 57: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 9;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
                case 52: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 4;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
                case 54: {
                    if (outer.finished && !GameStage.levelPaused && !outer.actors[0].locked && this.queueIndex > -1 && this.queueIndex < this.queueSize) {
                        this.answers[this.queueIndex] = 6;
                        ++this.queueIndex;
                        break;
                    }
                    break;
                }
            }
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Same 35-step loading schedule as the other scenes, with this scene's 16 actors.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                outer.actors = new Actor[16];
                outer.actorTypes = new short[16];
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    if (i == 0) {
                        outer.actorTypes[i] = (short) i;
                        outer.actors[i] = new Actor((short) i);
                    } else if (i < 4) {
                        outer.actorTypes[i] = 1;
                        outer.actors[i] = new Actor((short) 1);
                    } else if (i < 10) {
                        // Circles 4 to 9 get types 2 to 7, one type per circle; partners 10 to 15
                        // share type 8.
                        outer.actorTypes[i] = (short) (i - 2);
                        outer.actors[i] = new Actor((short) (i - 2));
                    } else {
                        outer.actorTypes[i] = 8;
                        outer.actors[i] = new Actor((short) 8);
                    }
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    // The player and icons 1 to 3 start in state 1; circles and partners start
                    // hidden.
                    if (j < 4) {
                        outer.setCellState(j, (byte) 1);
                    } else {
                        outer.setCellState(j, (byte) 0);
                    }
                    if (j == 0) {
                        outer.actors[j].kind = (byte) j;
                    } else if (j < 4) {
                        outer.actors[j].kind = 1;
                    } else if (j < 10) {
                        outer.actors[j].kind = 2;
                    } else {
                        outer.actors[j].kind = 3;
                    }
                    if (j < 4) {
                        outer.actors[j].x = outer.actors[j].startX = this.actorPos[j * 2];
                        outer.actors[j].y = outer.actors[j].startY = this.actorPos[j * 2 + 1];
                    } else if (j < 10) {
                        outer.actors[j].x = outer.actors[j].startX = this.actorPos[8];
                        outer.actors[j].y = outer.actors[j].startY = this.actorPos[9];
                        // Each circle keeps its screen position in gridX/gridY and its digit in
                        // lane. Its x, y stay at the shared start point.
                        outer.actors[j].gridX = this.slotPos[2 * (j - 4)];
                        outer.actors[j].gridY = this.slotPos[2 * (j - 4) + 1];
                        outer.actors[j].lane = this.slotKinds[j - 4];
                        if (j < 7) {
                            // dir is 0 for circles on the x 65 side and 8 for the x 255 side. It
                            // picks which way the circle drifts and offsets the player's miss
                            // state to 5 or 13.
                            outer.actors[j].dir = 0;
                        } else {
                            outer.actors[j].dir = 8;
                        }
                        // hitDelay -1 is the idle value; tickQueue sets 3 when a hit is queued.
                        outer.actors[j].hitDelay = -1;
                    } else {
                        // Partners 10 to 15 read pairs 5 to 10 of actorPos: j * 2 - 10 gives 10
                        // for actor 10, so (120, 320).
                        outer.actors[j].x = outer.actors[j].startX = this.actorPos[j * 2 - 10];
                        outer.actors[j].y = outer.actors[j].startY = this.actorPos[j * 2 - 9];
                    }
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map9");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                GameStage.gaugeWidth = 0;
                outer.pauseTimer = 0;
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                this.skyImage = GameCanvas.imageLoader.load("sky6");
                this.markerImage = GameCanvas.imageLoader.load("biaoji");
                outer.backgroundImage3 = GameCanvas.imageLoader.load("word2");
                outer.levelUpImage = GameCanvas.imageLoader.load("levelup" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("word7");
                this.bgScroll = 0;
                this.restTimer = 0;
                GameStage.pendingHits = 3;
                this.animRate = 3;
                // One circle per round at first; queueIndex -1 lets fillQueue start the first
                // round.
                this.queueSize = 1;
                this.queueIndex = -1;
                for (int k = 0; k < this.answers.length; ++k) {
                    this.answers[k] = 0;
                    this.queue[k] = 0;
                }
                for (int l = 0; l < this.resultOrder.length; ++l) {
                    this.resultOrder[l] = 0;
                }
                this.sorted = false;
                this.step = 0;
                this.queuePos = 0;
                GameStage.missTimer = 0;
                this.flashWhite = false;
                this.flashTimer = 0;
                this.bobOffset = 0;
                // The combo display and streak start cleared.
                GameStage.bonusCounter = 0;
                GameStage.specialCounter = 0;
                GameStage.comboCount = 0;
                outer.transitionOffset = 0;
                for (int j = 0; j < this.spawned.length; ++j) {
                    this.spawned[j] = false;
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        /**
         * Loading bar drawing, the same as in the other scenes.
         */
        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * Judging runs only after input has closed, with queueIndex equal to queueSize. The first
         * call sorts the circles and returns. Later calls work through step 0 to step 3 and count
         * down queued hits.
         */
        private void tickQueue() {
            if (this.queueIndex == this.queueSize) {
                if (!this.sorted) {
                    // Sorting example: circles 5 (digit 4) and 8 (digit 6) are queued, and the
                    // answers are 6 and 1. The first pass puts 8 in resultOrder[0]; digit 1
                    // matches nothing. The second loop then adds -5 as resultOrder[1]. Each circle
                    // is used once, because it is zeroed in queue when matched.
                    for (int i = 0; i < this.queueSize; ++i) {
                        for (int j = 0; j < this.queueSize; ++j) {
                            if (this.queue[j] > 0 && this.answers[i] == outer.actors[this.queue[j]].lane) {
                                this.resultOrder[this.queuePos] = this.queue[j];
                                this.queue[j] = 0;
                                ++this.queuePos;
                            }
                        }
                    }
                    for (int k = 0; k < this.queueSize; ++k) {
                        if (this.queue[k] > 0) {
                            this.resultOrder[this.queuePos] = -this.queue[k];
                            this.queue[k] = 0;
                            ++this.queuePos;
                        }
                    }
                    this.queuePos = 0;
                    this.sorted = true;
                    return;
                }
                // Step 0 queues one matched circle per frame while the player is unlocked, locking
                // the player and picking its pose with cueSlot. The first unmatched entry, or the
                // end of the list, moves on to step 1.
                if (this.step == 0) {
                    if (this.queuePos < this.queueSize) {
                        if (!outer.actors[0].locked) {
                            if (this.resultOrder[this.queuePos] > 0) {
                                outer.actors[0].locked = true;
                                outer.actors[this.resultOrder[this.queuePos]].hitDelay = 3;
                                ++GameStage.missTimer;
                                this.cueSlot(outer.actors[this.resultOrder[this.queuePos]].lane);
                                ++this.queuePos;
                            } else {
                                ++this.step;
                            }
                        }
                    } else {
                        ++this.step;
                    }
                } else if (this.step == 1) {
                    if (GameStage.missTimer == 0 && !outer.actors[0].locked) {
                        if (this.queuePos == this.queueSize) {
                            this.queueIndex = -1;
                            this.queuePos = 0;
                            this.step = 0;
                            this.pickQueueSize();
                        } else {
                            ++this.step;
                        }
                    }
                } else if (this.step == 2) {
                    if (this.queuePos < this.queueSize) {
                        if (!outer.actors[0].locked && this.resultOrder[this.queuePos] < 0) {
                            outer.actors[0].locked = true;
                            outer.setCellState(0, (byte) (5 + outer.actors[Math.abs(this.resultOrder[this.queuePos])].dir));
                            outer.setCellState(Math.abs(this.resultOrder[this.queuePos]), (byte) 3);
                            if (GameStage.pendingHits > 0) {
                                if (outer.game.musicOn) {
                                    GameCanvas.sound.play(8);
                                    GameCanvas.sound.setVolume(outer.game.musicVolume);
                                    GameCanvas.sound.setLoop(1);
                                }
                                outer.setCellState(GameStage.pendingHits, (byte) 2);
                                --GameStage.pendingHits;
                            }
                            GameStage.bonusCounter = 10;
                            GameStage.specialCounter = 0;
                            GameStage.comboCount = 0;
                            ++this.queuePos;
                        }
                    } else {
                        ++this.step;
                    }
                } else if (this.step == 3 && !outer.actors[0].locked && this.queuePos == this.queueSize) {
                    this.queueIndex = -1;
                    this.queuePos = 0;
                    this.step = 0;
                    this.pickQueueSize();
                }
                // Queued hits resolve here: hitDelay 3 counts down one per call, and the hit
                // scores when it reaches 0, which then becomes -1 so it scores once. Each hit
                // gives 80 points and one combo step, sends the circle back to its start hidden,
                // and shows its partner, actor index + 6.
                for (int i = 0; i < this.queueSize; ++i) {
                    if (this.resultOrder[i] <= 0) {
                        continue;
                    }
                    if (outer.actors[this.resultOrder[i]].hitDelay > 0) {
                        --outer.actors[this.resultOrder[i]].hitDelay;
                    } else {
                        if (outer.actors[this.resultOrder[i]].hitDelay != 0) {
                            continue;
                        }
                        --outer.actors[this.resultOrder[i]].hitDelay;
                        this.restTimer = 1;
                        // Only the last circle of a two- or three-circle round flashes the screen;
                        // a three-circle round also shakes the map for 8 frames.
                        if (i == this.queueSize - 1 && this.queueSize > 1) {
                            this.flashWhite = true;
                            if (this.queueSize == 3) {
                                this.flashTimer = 8;
                            }
                        }
                        GameCanvas.totalScore += 80;
                        ++GameStage.comboCount;
                        // The streak wraps from 100 to 1, and from 3 on each hit restarts the
                        // combo display.
                        if (GameStage.comboCount > 99) {
                            GameStage.comboCount = 1;
                        }
                        if (GameStage.comboCount > 2) {
                            GameStage.bonusCounter = 10;
                            GameStage.specialCounter = 0;
                        }
                        if (outer.game.musicOn) {
                            GameCanvas.sound.play(8);
                            GameCanvas.sound.setVolume(outer.game.musicVolume);
                            GameCanvas.sound.setLoop(1);
                        }
                        outer.actors[this.resultOrder[i]].x = outer.actors[this.resultOrder[i]].startX;
                        outer.setCellState(this.resultOrder[i], (byte) 0);
                        outer.setCellState(this.resultOrder[i] + 6, (byte) 1);
                    }
                }
            }
        }

        /**
         * Picks the player's pose for the digit being hit: 1, 4 and 7 give states 4, 3 and 2, and
         * 3, 6 and 9 give 12, 11 and 10. Any other value leaves the state alone.
         */
        private void cueSlot(int lane) {
            switch (lane) {
                case 1: {
                    outer.setCellState(0, (byte) 4);
                    break;
                }
                case 3: {
                    outer.setCellState(0, (byte) 12);
                    break;
                }
                case 4: {
                    outer.setCellState(0, (byte) 3);
                    break;
                }
                case 6: {
                    outer.setCellState(0, (byte) 11);
                    break;
                }
                case 7: {
                    outer.setCellState(0, (byte) 2);
                    break;
                }
                case 9: {
                    outer.setCellState(0, (byte) 10);
                    break;
                }
            }
        }

        /**
         * Picks the next round's size and shrink speed from the score in 800-point bands, starting
         * the level-up banner the first time each band is reached. Below 800 nothing changes, so
         * size 1 and animRate 3 from loading stay. random(10) above 6 is 3 of 10 values and 5 to 6
         * is 2. In the 4800 band, that gives 3 circles 30%, 2 circles 20% and 1 circle 50% of the
         * time.
         */
        private void pickQueueSize() {
            final int random = ArrowDrawer.random(10);
            if (GameCanvas.totalScore >= 8800) {
                if (random > 6) {
                    this.queueSize = 1;
                } else if (random > 4) {
                    this.queueSize = 3;
                } else {
                    this.queueSize = 2;
                }
                this.animRate = 1;
                if (!this.spawned[0]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[0] = true;
                }
            } else if (GameCanvas.totalScore >= 8000) {
                if (random > 6) {
                    this.queueSize = 3;
                } else if (random > 4) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 1;
                if (!this.spawned[1]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[1] = true;
                }
            } else if (GameCanvas.totalScore >= 7200) {
                if (random > 6) {
                    this.queueSize = 1;
                } else if (random > 4) {
                    this.queueSize = 3;
                } else {
                    this.queueSize = 2;
                }
                this.animRate = 2;
                if (!this.spawned[2]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[2] = true;
                }
            } else if (GameCanvas.totalScore >= 6400) {
                if (random > 6) {
                    this.queueSize = 3;
                } else if (random > 4) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 2;
                if (!this.spawned[3]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[3] = true;
                }
            } else if (GameCanvas.totalScore >= 5600) {
                if (random > 6) {
                    this.queueSize = 1;
                } else if (random > 4) {
                    this.queueSize = 3;
                } else {
                    this.queueSize = 2;
                }
                this.animRate = 3;
                if (!this.spawned[4]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[4] = true;
                }
            } else if (GameCanvas.totalScore >= 4800) {
                if (random > 6) {
                    this.queueSize = 3;
                } else if (random > 4) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 3;
                if (!this.spawned[5]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[5] = true;
                }
            } else if (GameCanvas.totalScore >= 4000) {
                if (random > 6) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 1;
                if (!this.spawned[6]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[6] = true;
                }
            } else if (GameCanvas.totalScore >= 3200) {
                if (random > 6) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 2;
                if (!this.spawned[7]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[7] = true;
                }
            } else if (GameCanvas.totalScore >= 2400) {
                if (random > 6) {
                    this.queueSize = 2;
                } else {
                    this.queueSize = 1;
                }
                this.animRate = 3;
                if (!this.spawned[8]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[8] = true;
                }
            } else if (GameCanvas.totalScore >= 1600) {
                this.queueSize = 1;
                this.animRate = 1;
                if (!this.spawned[9]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[9] = true;
                }
            } else if (GameCanvas.totalScore >= 800) {
                this.queueSize = 1;
                this.animRate = 2;
                if (!this.spawned[10]) {
                    outer.transitionOffset = 32;
                    outer.transitionCount = 10;
                    this.spawned[10] = true;
                }
            }
        }

        /**
         * Draws a red disc of the given radius centred at (x + 32, y + 32) with the number and
         * marker on top. The radius is the circle's remaining timer.
         */
        private void drawCircle(Graphics graphics, int x, int y, int radius, int number) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(16711680);
            graphics.fillArc(x - radius + 32, y - radius + 32, radius << 1, radius << 1, 0, 360);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, number + "", x + 25 + 19, y + 2 + 10, 24, GameCanvas.fontImageBig, 23, 40);
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(this.markerImage, x, y, 0);
        }

        /**
         * Starts a round only when none is open and the player is unlocked. It picks queueSize
         * distinct circles, shows each in state 1 with timer 32, opens input at index 0 and clears
         * the previous answers and results.
         */
        private void fillQueue() {
            if (this.queueIndex == -1 && !outer.actors[0].locked) {
                shuffleUnique(this.queue, this.queueSize);
                for (int i = 0; i < this.queueSize; ++i) {
                    outer.setCellState(this.queue[i], (byte) 1);
                    outer.actors[this.queue[i]].timer = 32;
                }
                this.queueIndex = 0;
                for (int j = 0; j < this.resultOrder.length; ++j) {
                    this.resultOrder[j] = 0;
                }
                for (int j = 0; j < this.answers.length; ++j) {
                    this.answers[j] = 0;
                }
                this.sorted = false;
            }
        }

        /**
         * Fills the first count entries with distinct random(6) + 4 values (circle actor indices),
         * redrawing on any clash and rescanning from the start. It needs at least count distinct
         * values to finish.
         */
        private static void shuffleUnique(int[] array, int count) {
            for (int i = 0; i < count; ++i) {
                array[i] = ArrowDrawer.random(6) + 4;
                int j = -1;
                while (j < count - 1) {
                    // i != ++j both advances j and skips comparing the entry with itself. Setting
                    // j to -1 after a redraw restarts the comparison from entry 0.
                    if (i != ++j && array[i] == array[j]) {
                        array[i] = ArrowDrawer.random(6) + 4;
                        j = -1;
                    }
                }
            }
        }

        /**
         * Only circles in state 2 are drawn and shrink, and only while input is open. Each shrink
         * step takes 2 off the timer and moves the actor 1 pixel, right for dir 0 and left for dir
         * 8; the disc itself stays at gridX, gridY. From 32, a circle at animRate 3 runs out after
         * 16 steps, about 48 frames. When any circle reaches 0, input closes.
         */
        private void drawTargets(Graphics graphics) {
            if (this.queueIndex != this.queueSize) {
                for (int i = 4; i < outer.actorTypes.length; ++i) {
                    if (outer.actors[i].state == 2) {
                        if (outer.actors[i].timer > 0) {
                            if (GameCanvas.animFrame % this.animRate == 0) {
                                outer.actors[i].timer -= 2;
                                if (outer.actors[i].dir == 0) {
                                    ++outer.actors[i].x;
                                } else {
                                    --outer.actors[i].x;
                                }
                            }
                            this.drawCircle(graphics, outer.actors[i].gridX, outer.actors[i].gridY, outer.actors[i].timer, outer.actors[i].lane);
                        } else {
                            this.queueIndex = this.queueSize;
                        }
                    }
                }
            }
        }

        /**
         * While bonusCounter runs, draws the combo label sliding left 30 pixels per frame for two
         * frames: from x 262 it stops at 202. A positive streak adds its count from the digit
         * strip; a streak of 0 shows label 0 at x 272 and up to 60 pixels left.
         */
        private void drawDigits(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            if (GameStage.bonusCounter > 0) {
                if (GameStage.specialCounter < 2) {
                    ++GameStage.specialCounter;
                }
                if (GameStage.comboCount > 0) {
                    int label;
                    // Label choice example: a streak of 23 gives tens 2, so comboLabelIndices[2]
                    // picks label 3. Any streak of 40 or more is capped at tens 3.
                    if ((label = GameStage.comboCount / 10) > 3) {
                        label = 3;
                    }
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.comboLabels[outer.comboLabelIndices[label]], 262 - GameStage.specialCounter * 30, 150, 20, GameCanvas.fontImageLit, 14, 30);
                    final int tens = GameStage.comboCount / 10;
                    final int units = GameStage.comboCount % 10;
                    // The tens digit is drawn at x 127 only from 10 up; the units digit sits one
                    // frame width to its right. A streak of 23 shows frames 2 and 3.
                    if (GameStage.comboCount >= 10) {
                        graphics.setClip(127, 125, outer.backgroundImage3.getWidth() / 10, outer.backgroundImage3.getHeight());
                        graphics.drawImage(outer.backgroundImage3, 127 - tens * (outer.backgroundImage3.getWidth() / 10), 125, 0);
                    }
                    graphics.setClip(127 + outer.backgroundImage3.getWidth() / 10, 125, outer.backgroundImage3.getWidth() / 10, outer.backgroundImage3.getHeight());
                    graphics.drawImage(outer.backgroundImage3, 127 + outer.backgroundImage3.getWidth() / 10 - units * (outer.backgroundImage3.getWidth() / 10), 125, 0);
                } else {
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.comboLabels[0], 272 - GameStage.specialCounter * 30, 150, 20, GameCanvas.fontImageLit, 14, 30);
                }
                --GameStage.bonusCounter;
            }
        }

        /**
         * Same banner slide as the other scenes, 32 pixels per painted frame.
         */
        private void drawTransition(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                }
                graphics.drawImage(outer.levelUpImage, (352 - outer.levelUpImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - outer.levelUpImage.getHeight() >> 1, 0);
            }
        }

        /**
         * Only the score is drawn, at the top right.
         */
        private void drawScore(Graphics graphics) {
            GameCanvas.fontRenderer.drawTextWithImage(graphics, GameCanvas.totalScore + "", 346, 7, 24, GameCanvas.fontImageLit, 14, 30);
        }
    }

    /**
     * Memory game. Helper actors slide in; then tiles from a 4 x 3 sheet are shown one at a time
     * in a sequence. A scroll unrolls, and a 3 x 3 board of distinct tiles is revealed that
     * contains every tile of the sequence. The player moves a cursor and picks the tiles in the
     * order shown. A full sequence scores sequenceLen * 50 and starts a longer one over time. A
     * wrong pick costs one of three tries.
     */
    public final class Map10Scene {
        /**
         * Start pairs: actor 0 at (176, 368) and actor 1 at (384, 10). Actors 2 (-32, 368) and 3
         * (384, 368) slide in from the sides. Actors 4 and 5 start at the centre (176, 208), actor
         * 6 at (0, 0), and icons 7 to 9 at y 9.
         */
        public int[] actorPos;
        /**
         * A 4 x 3 sheet of 12 tiles; tile t is at column t % 4, row t / 4. A board cell is one
         * tile, and the board is centred on screen.
         */
        public Image tileImage;
        public Image scrollImage;
        public Image penImage;
        public Image wrongImage;
        /**
         * Number of scroll strips shown, from 0 up to 384 / scrollImage width.
         */
        public int scrollCount;
        /**
         * True while the scroll rolls back up between rounds; false while it unrolls.
         */
        public boolean scrolling;
        /**
         * Tiles to find, in order. Only the first sequenceLen entries are set; the rest stay -1.
         */
        public int[] targets;
        /**
         * Tile shown in each of the 9 board cells. pickTargets puts every target somewhere on the
         * board and fills the rest with other distinct tiles.
         */
        public int[] choices;
        /**
         * Frames left for the current tile in the showing phase. Above 30 the tile's number is
         * drawn; from 1 to 30 the tile itself is shown over actor 0.
         */
        public int phaseTimer;
        /**
         * Tiles in the sequence, 1 to 6.
         */
        public int sequenceLen;
        /**
         * Tiles of the sequence shown so far in phase 1.
         */
        public int shownCount;
        /**
         * 0: helpers slide in; 1: the sequence is shown; 2: the scroll moves; 3: the board is
         * revealed and played.
         */
        public byte phase;
        /**
         * Selected board cell 0 to 8, in row cursor / 3 and column cursor % 3.
         */
        public int cursor;
        /**
         * -1 for an unpicked cell, or the cell's own index once it has been picked correctly.
         * Picked cells are marked and cannot be chosen again.
         */
        public int[] hitSlots;
        /**
         * Tiles of the sequence found so far; a pick is judged against targets[matched].
         */
        public int matched;
        /**
         * Set by a wrong pick. It blocks selection while drawAnswers blinks the cursor cell for 10
         * painted frames.
         */
        public boolean lockInput;
        public int blinkCount;
        /**
         * 30-frame delay after a round ends, before the helpers change state or the level pauses.
         */
        public int waitTimer;
        /**
         * Rounds won; sequenceLen grows at rounds 2, 7, 12 and so on.
         */
        public int roundCount;
        private final GameStage outer;

        {
            outer = GameStage.this;
            actorPos = new int[]{
                    176, 368,
                    384, 10,
                    -32, 368,
                    384, 368,
                    176, 208,
                    176, 208,
                    0, 0,
                    4, 9,
                    28, 9,
                    52, 9
            };
            targets = new int[9];
            choices = new int[9];
            hitSlots = new int[9];
        }

        /**
         * Stops the sound engine if one was made and drops all shared and scene images and the
         * actor arrays.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            tileImage = null;
            scrollImage = null;
            penImage = null;
            wrongImage = null;
            outer.levelUpImage = null;
            System.gc();
        }

        /**
         * Same request handling as the other scenes: entry steps run only on a real change to 40
         * or more.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Returns -1, or a request below 40 exactly once, after running the current state's frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Key presses reach handleKey only during play.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter for the play state.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * Starts looping music track 5 once. The helper slide and the win and loss checks run only
         * after the intro and while not paused. Every actor updates each frame.
         */
        private void tickPlay() {
            if (outer.game.musicOn && outer.game.musicState != 1) {
                GameCanvas.sound.play(5);
                GameCanvas.sound.setVolume(outer.game.musicVolume);
                GameCanvas.sound.setLoop(-1);
                outer.game.musicState = 1;
            }
            if (outer.finished && !GameStage.levelPaused) {
                this.tickPhase();
                this.checkRoundWin();
                this.checkRoundLoss();
            }
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                (outer.actors[i]).update();
            }
        }

        /**
         * Drawing order: background, the highlighted tile, actors 0, 2 and 3 (actor 1 is drawn by
         * drawScene over the scroll), the count number and the scroll scene. Then the score, icons
         * 7 to 9, the banner and the outer overlays.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            this.paintBackground(graphics);
            this.drawHighlight(graphics);
            for (int i = 0; i < 4; ++i) {
                if (i != 1) {
                    outer.actors[i].draw(graphics, outer.actors[i].x, outer.actors[i].y);
                }
            }
            this.drawPhaseLabel(graphics);
            this.drawScene(graphics);
            this.drawScore(graphics);
            for (int j = 7; j < 10; ++j) {
                outer.actors[j].draw(graphics, outer.actors[j].x, outer.actors[j].y);
            }
            this.drawTransition(graphics);
            outer.paint(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        /**
         * Actor 6 is drawn as part of the background, directly over the map.
         */
        public final void paintBackground(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(outer.mapImage, 0, 0, 0);
            outer.actors[6].draw(graphics, outer.actors[6].x, outer.actors[6].y);
        }

        /**
         * All selection keys need an unfinished round and a fully revealed board, and all but key
         * 5 also need input unlocked. Up and down move one row and are refused at the edge. Left
         * and right step through cells 0 to 8 in reading order, so left from cell 3 goes to cell
         * 2.
         */
        private void handleKey(int key) {
            switch (key) {
                case 2:
                case 50: {
                    if (this.sequenceLen != this.matched && GameStage.revealCount >= this.choices.length && !this.lockInput && this.cursor / 3 > 0) {
                        this.cursor -= 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (outer.game.musicOn && outer.game.musicState != 0) {
                        GameCanvas.sound.stop();
                        outer.game.musicState = 0;
                    }
                    GameCanvas.nextState = -23;
                    break;
                }
                case 4:
                case 52: {
                    if (this.sequenceLen != this.matched && GameStage.revealCount >= this.choices.length && !this.lockInput && this.cursor > 0) {
                        --this.cursor;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.sequenceLen != this.matched && GameStage.revealCount >= this.choices.length) {
                        final int col = this.cursor % 3;
                        final int row = this.cursor / 3;
                        // Only an unpicked cell can be chosen while input is unlocked. The pen
                        // moves to the cell and the pick is judged against targets[matched].
                        if (!this.lockInput && this.hitSlots[this.cursor] == -1) {
                            this.moveSelector((352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + col * (this.tileImage.getWidth() >> 2), (416 - this.tileImage.getHeight() >> 1) + row * (this.tileImage.getHeight() / 3));
                            this.checkMatch(this.cursor, this.matched);
                        }
                        break;
                    }
                    break;
                }
                case 6:
                case 54: {
                    if (this.sequenceLen != this.matched && GameStage.revealCount >= this.choices.length && !this.lockInput && this.cursor < 8) {
                        ++this.cursor;
                        break;
                    }
                    break;
                }
                case 8:
                case 56: {
                    if (this.sequenceLen != this.matched && GameStage.revealCount >= this.choices.length && !this.lockInput && this.cursor / 3 < 2) {
                        this.cursor += 3;
                        break;
                    }
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
            }
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Same 35-step loading schedule as the other scenes, with this scene's 10 actors.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                outer.actors = new Actor[10];
                outer.actorTypes = new short[10];
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    if (i < 7) {
                        outer.actorTypes[i] = (short) i;
                        outer.actors[i] = new Actor((short) i);
                    } else {
                        outer.actorTypes[i] = 7;
                        outer.actors[i] = new Actor((short) 7);
                    }
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    // Actors 4 and 5 start hidden in state 0; all others start in state 1.
                    if (j != 4 && j != 5) {
                        outer.setCellState(j, (byte) 1);
                    } else {
                        outer.setCellState(j, (byte) 0);
                    }
                    outer.actors[j].kind = (byte) j;
                    outer.actors[j].x = outer.actors[j].startX = this.actorPos[j * 2];
                    outer.actors[j].y = outer.actors[j].startY = this.actorPos[j * 2 + 1];
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map10");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                GameStage.gaugeWidth = 0;
                outer.pauseTimer = 0;
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                // The tile sheet depends on GameCanvas.selectedLevel; level 1 loads the sheet
                // numbered 0.
                this.tileImage = GameCanvas.imageLoader.load("quanshu" + (GameCanvas.selectedLevel - 1) + "");
                this.scrollImage = GameCanvas.imageLoader.load("zhujuan1");
                this.penImage = GameCanvas.imageLoader.load("maobi");
                this.wrongImage = GameCanvas.imageLoader.load("duicuo");
                this.scrollCount = 0;
                this.scrolling = false;
                this.phaseTimer = 0;
                this.sequenceLen = 1;
                this.shownCount = 0;
                // All three boards are cleared to -1, the value fillUnique fills and hitSlots uses
                // for unpicked.
                for (int i = 0; i < this.choices.length; ++i) {
                    this.choices[i] = -1;
                    this.targets[i] = -1;
                    this.hitSlots[i] = -1;
                }
                // The first round asks for a single random tile.
                fillUnique(this.targets, this.sequenceLen);
                this.phase = 0;
                GameStage.revealCount = 0;
                this.cursor = 0;
                this.matched = 0;
                this.lockInput = false;
                this.blinkCount = 10;
                this.waitTimer = 0;
                GameStage.pendingHits = 3;
                this.roundCount = 0;
                outer.transitionOffset = 0;
                outer.levelUpImage = GameCanvas.imageLoader.load("levelup" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        /**
         * Loading bar drawing, the same as in the other scenes.
         */
        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * Same banner slide as the other scenes, 32 pixels per painted frame.
         */
        private void drawTransition(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                }
                graphics.drawImage(outer.levelUpImage, (352 - outer.levelUpImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - outer.levelUpImage.getHeight() >> 1, 0);
            }
        }

        /**
         * With no tries left, once the pen is idle, the scroll rolls up and actors 2 and 3 are put
         * in state 5. After 30 frames the level is marked paused, which stops the play logic and
         * starts the closing sequence.
         */
        private void checkRoundLoss() {
            if (GameStage.pendingHits == 0) {
                if (this.waitTimer == 0 && outer.actors[4].state == 0) {
                    this.scrolling = true;
                    this.phase = 2;
                    this.matched = 0;
                    outer.setCellState(2, (byte) 5);
                    outer.setCellState(3, (byte) 5);
                    this.waitTimer = 30;
                }
                if (this.waitTimer > 0) {
                    if (--this.waitTimer == 0) {
                        GameStage.levelPaused = true;
                    }
                }
            }
        }

        /**
         * Once every tile is found and the pen is idle, the round scores sequenceLen * 50 and a
         * new sequence is drawn. The scroll rolls up, and phase 1 shows the sequence again after
         * the helpers return to state 2 thirty frames later.
         */
        private void checkRoundWin() {
            if (GameStage.pendingHits > 0) {
                if (outer.actors[4].state == 0 && this.matched == this.sequenceLen) {
                    this.scrolling = true;
                    this.phase = 2;
                    this.matched = 0;
                    GameCanvas.totalScore += this.sequenceLen * 50;
                    this.phaseTimer = 0;
                    ++this.roundCount;
                    // sequenceLen grows at rounds 2, 7, 12, 17 and 22, reaching 6 at most, and
                    // each growth shows the level-up banner.
                    if ((this.roundCount == 2 || (this.roundCount - 2) % 5 == 0) && this.sequenceLen < 6) {
                        ++this.sequenceLen;
                        outer.transitionCount = 10;
                        outer.transitionOffset = 32;
                    }
                    this.shownCount = 0;
                    for (int i = 0; i < this.choices.length; ++i) {
                        this.choices[i] = -1;
                        this.targets[i] = -1;
                        this.hitSlots[i] = -1;
                    }
                    fillUnique(this.targets, this.sequenceLen);
                    GameStage.revealCount = 0;
                    this.cursor = 0;
                    this.matched = 0;
                    outer.setCellState(2, (byte) 4);
                    outer.setCellState(3, (byte) 4);
                    this.waitTimer = 30;
                }
                if (this.waitTimer > 0) {
                    if (--this.waitTimer == 0) {
                        outer.setCellState(2, (byte) 2);
                        outer.setCellState(3, (byte) 2);
                    }
                }
            }
        }

        /**
         * Marks each correctly picked cell with the left half of wrongImage. After a wrong pick,
         * it blinks the right half over the cursor cell on even counts for 10 painted frames and
         * then unlocks input.
         */
        private void drawAnswers(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            int cellCol = 0;
            int cellRow = 0;
            for (int i = 0; i < this.hitSlots.length; ++i) {
                if (this.hitSlots[i] > -1) {
                    cellCol = this.hitSlots[i] % 3;
                    cellRow = this.hitSlots[i] / 3;
                    graphics.setClip((352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2) + 8, (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3) + 16, this.wrongImage.getWidth() >> 1, this.wrongImage.getHeight());
                    graphics.drawImage(this.wrongImage, (352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2) + 8, (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3) + 16, 0);
                }
            }
            if (this.lockInput) {
                if (this.blinkCount > 0) {
                    --this.blinkCount;
                } else {
                    this.lockInput = false;
                    this.blinkCount = 10;
                }
                cellCol = this.cursor % 3;
                cellRow = this.cursor / 3;
                if (this.blinkCount % 2 == 0) {
                    graphics.setClip((352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2) + 8, (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3) + 16, this.wrongImage.getWidth() >> 1, this.wrongImage.getHeight());
                    graphics.drawImage(this.wrongImage, (352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2) + 8 - (this.wrongImage.getWidth() >> 1), (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3) + 16, 0);
                }
            }
        }

        /**
         * A correct pick marks the cell and counts one match. A wrong pick spends a try and locks
         * input for the blink; the count of matches is kept, so the player carries on from the
         * same tile.
         */
        private void checkMatch(int index, int nextIndex) {
            if (this.choices[index] == this.targets[nextIndex]) {
                this.hitSlots[index] = index;
                if (this.matched < this.sequenceLen) {
                    ++this.matched;
                }
            } else {
                // The icon for the try being spent is actor 6 + pendingHits, so with three left it
                // is actor 9. It switches only if it is still in state 1.
                if (outer.actors[6 + GameStage.pendingHits].state == 1) {
                    outer.setCellState(6 + GameStage.pendingHits, (byte) 2);
                }
                --GameStage.pendingHits;
                this.lockInput = true;
            }
        }

        /**
         * The pen image is drawn over the cursor cell only while actor 4 is idle in state 0.
         */
        private void drawSelector(Graphics graphics, int cellX, int cellY) {
            if (outer.actors[4].state == 0) {
                graphics.setClip(0, 0, 352, 416);
                graphics.drawImage(this.penImage, cellX + 24 + 4, cellY + 10, 0);
            }
        }

        /**
         * Moves actor 4 to the chosen cell, offset by (36, 50), and starts it if idle. Its return
         * to state 0 is what the win and loss checks wait for.
         */
        private void moveSelector(int cellX, int cellY) {
            outer.actors[4].x = cellX + 32 + 4;
            outer.actors[4].y = cellY + 40 + 10;
            if (outer.actors[4].state == 0) {
                outer.setCellState(4, (byte) 1);
            }
        }

        /**
         * Fills each -1 entry among the first count with a random(12) value distinct from all of the
         * first count entries, restarting the scan on a clash. Entries already set are kept and must
         * already be distinct, and there must be at least count distinct values available.
         */
        private static void fillUnique(int[] array, int count) {
            for (int i = 0; i < count; ++i) {
                if (array[i] == -1) {
                    array[i] = ArrowDrawer.random(12);
                    int j = -1;
                    while (j < count - 1) {
                        if (i != ++j && array[i] == array[j]) {
                            array[i] = ArrowDrawer.random(12);
                            j = -1;
                        }
                    }
                }
            }
        }

        /**
         * Places each target tile in a random empty cell, then fills the other cells with distinct
         * tiles. All 9 cells end up distinct, so each target appears exactly once.
         */
        private void pickTargets() {
            int cell = 0;
            for (int i = 0; i < this.sequenceLen; ++i) {
                for (cell = ArrowDrawer.random(9); this.choices[cell] > -1; cell = ArrowDrawer.random(9)) {
                }
                this.choices[cell] = this.targets[i];
            }
            fillUnique(this.choices, this.choices.length);
        }

        /**
         * In phase 3, draws the first revealCount cells' tiles in reading order. While cells
         * remain hidden, actor 5 is placed over the next one and restarted whenever it is idle.
         * Once all 9 are shown, it draws the marks, the pen and the number of tiles still to find.
         */
        private void drawTargets(Graphics graphics) {
            if (this.phase == 3) {
                int tileCol = 0;
                int tileRow = 0;
                int cellCol = 0;
                int cellRow = 0;
                for (int i = 0; i < GameStage.revealCount; ++i) {
                    tileCol = this.choices[i] % 4;
                    tileRow = this.choices[i] / 4;
                    cellCol = i % 3;
                    cellRow = i / 3;
                    graphics.setClip((352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2), (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3), this.tileImage.getWidth() >> 2, this.tileImage.getHeight() / 3);
                    graphics.drawImage(this.tileImage, (352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2) - (this.tileImage.getWidth() >> 2) * tileCol, (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3) - this.tileImage.getHeight() / 3 * tileRow, 0);
                }
                cellCol = this.cursor % 3;
                cellRow = this.cursor / 3;
                if (GameStage.revealCount < this.choices.length && outer.actors[5].state == 0) {
                    tileCol = GameStage.revealCount % 3;
                    tileRow = GameStage.revealCount / 3;
                    outer.actors[5].x = (352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + tileCol * (this.tileImage.getWidth() >> 2) + 25 + 4 + 5;
                    outer.actors[5].y = (416 - this.tileImage.getHeight() >> 1) + tileRow * (this.tileImage.getHeight() / 3) + 28 + 10 + 5;
                    outer.setCellState(5, (byte) 1);
                }
                if (GameStage.revealCount >= this.choices.length) {
                    this.drawAnswers(graphics);
                    this.drawSelector(graphics, (352 - (this.tileImage.getWidth() >> 2) * 3 >> 1) + cellCol * (this.tileImage.getWidth() >> 2), (416 - this.tileImage.getHeight() >> 1) + cellRow * (this.tileImage.getHeight() / 3));
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, this.sequenceLen - this.matched + "", 176, 341, 33, GameCanvas.fontImageBig, 23, 40);
                }
                outer.actors[5].draw(graphics, outer.actors[5].x, outer.actors[5].y);
            }
        }

        /**
         * In phase 1, whenever phaseTimer is 0 and actor 2 is in state 2, it starts showing the
         * next tile for 50 frames with actors 2 and 3 in state 3. At 30 frames left they return to
         * state 2. After the last tile, phase 2 begins. The tile's number is drawn during the
         * first 20 frames.
         */
        private void drawPhaseLabel(Graphics graphics) {
            if (this.phase == 1) {
                graphics.setClip(0, 0, 352, 416);
                if (this.phaseTimer == 0) {
                    if (outer.actors[2].state == 2) {
                        outer.setCellState(2, (byte) 3);
                        outer.setCellState(3, (byte) 3);
                        if (outer.actors[0].state != 1) {
                            outer.setCellState(0, (byte) 1);
                        }
                        if (this.shownCount < this.sequenceLen) {
                            ++this.shownCount;
                            this.phaseTimer = 50;
                        } else {
                            this.phase = 2;
                        }
                    }
                } else {
                    --this.phaseTimer;
                    if (this.phaseTimer == 30 && outer.actors[2].state == 3) {
                        outer.setCellState(2, (byte) 2);
                        outer.setCellState(3, (byte) 2);
                    }
                }
                if (this.phaseTimer > 30) {
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, this.shownCount + "", 173, 308, 17, GameCanvas.fontImageBig, 23, 40);
                }
            }
        }

        /**
         * Slides actor 2 right and actor 3 left by 8 pixels per frame until they reach x 116 and x
         * 229. Actor 2 arriving in state 1 starts the showing phase.
         */
        private void tickPhase() {
            if (this.phase == 0) {
                outer.actors[2].x += 8;
                if (outer.actors[2].x > 116) {
                    outer.actors[2].x = 116;
                    if (outer.actors[2].state == 1) {
                        outer.setCellState(2, (byte) 2);
                        this.phase = 1;
                    }
                }
                outer.actors[3].x -= 8;
                if (outer.actors[3].x < 229) {
                    outer.actors[3].x = 229;
                    if (outer.actors[3].state == 1) {
                        outer.setCellState(3, (byte) 2);
                    }
                }
            }
        }

        /**
         * During the last 30 frames of each shown tile, the tile targets[shownCount - 1] is drawn
         * above actor 0, which is put in state 0.
         */
        private void drawHighlight(Graphics graphics) {
            if (this.phaseTimer > 0 && this.phaseTimer <= 30) {
                if (outer.actors[0].state != 0) {
                    outer.setCellState(0, (byte) 0);
                }
                graphics.setClip(0, 0, 352, 416);
                final int col = this.targets[this.shownCount - 1] % 4;
                final int row = this.targets[this.shownCount - 1] / 4;
                graphics.setClip(outer.actors[0].x - (this.tileImage.getWidth() >> 3), outer.actors[0].y - this.tileImage.getHeight() / 3, this.tileImage.getWidth() >> 2, this.tileImage.getHeight() / 3);
                graphics.drawImage(this.tileImage, outer.actors[0].x - (this.tileImage.getWidth() >> 3) - (this.tileImage.getWidth() >> 2) * col, outer.actors[0].y - this.tileImage.getHeight() / 3 - this.tileImage.getHeight() / 3 * row, 0);
            }
        }

        /**
         * In phase 2, the scroll unrolls one strip per painted frame and then starts phase 3 with
         * a fresh board. When rolling up, it shrinks back to 0 and returns to phase 1. With a
         * 64-pixel strip, 384 / 64 gives 6 strips.
         */
        private void drawScene(Graphics graphics) {
            if (this.phase >= 2) {
                graphics.setClip(0, 0, 352, 416);
                if (this.phase == 2) {
                    if (!this.scrolling) {
                        if (this.scrollCount < 384 / this.scrollImage.getWidth()) {
                            ++this.scrollCount;
                        } else {
                            this.pickTargets();
                            GameStage.revealCount = 0;
                            this.phase = 3;
                        }
                    } else if (this.scrollCount > 0) {
                        --this.scrollCount;
                    } else {
                        this.scrolling = false;
                        this.phase = 1;
                    }
                }
                // Strips are drawn from the right end inward, so the scroll grows leftward. Actor
                // 1 rides just past its moving edge.
                for (int i = 384 / this.scrollImage.getWidth() - this.scrollCount; i < 384 / this.scrollImage.getWidth(); ++i) {
                    graphics.drawImage(this.scrollImage, i * this.scrollImage.getWidth(), 416 - this.scrollImage.getHeight() >> 1, 0);
                }
                outer.actors[1].draw(graphics, outer.actors[1].x, outer.actors[1].y);
                if (!this.scrolling) {
                    outer.actors[1].x = this.scrollImage.getWidth() * (384 / this.scrollImage.getWidth() - this.scrollCount - 1);
                } else {
                    outer.actors[1].x = this.scrollImage.getWidth() * (384 / this.scrollImage.getWidth() - this.scrollCount + 1);
                }
                outer.actors[1].y = 416 - this.scrollImage.getHeight() >> 1;
                this.drawTargets(graphics);
                outer.actors[4].draw(graphics, outer.actors[4].x, outer.actors[4].y);
            }
        }

        /**
         * Only the score is drawn, at the top right.
         */
        private void drawScore(Graphics graphics) {
            GameCanvas.fontRenderer.drawTextWithImage(graphics, GameCanvas.totalScore + "", 346, 7, 24, GameCanvas.fontImageLit, 14, 30);
        }
    }

    /**
     * Aiming game of up to three shots. A crosshair sweeps a box until the first key 5 press
     * freezes it. The charge panel then fills in levels until the second press fires, or the
     * 12-step timer fires on its own for a small random score. The shot value is counted up on a
     * spinning ring, banked, and the next shot starts with a "second" and then "final" banner.
     * After the third, the level pauses with the banked total as the score.
     */
    public final class HudLayer {
        public Image skyImage;
        public Image aimImage;
        public Image aimImage2;
        public Image chargeImage;
        public Image chargeImage2;
        public Image portraitImage;
        public Image crackImage;
        public Image wordImage;
        public Image spinImage;
        public Image spinImage2;
        public Image spinImage3;
        public Image scatterImage;
        public Image secondImage;
        public Image finalImage;
        /**
         * x, y of actor 0, (176, 376); only this pair is read.
         */
        public int[] lanes;
        /**
         * Sizes of the aim box (190 x 84), the charge panel (190 x 62) and the ring box (85 x
         * 121). The aim box steps are barWidth / 10 and barHeight / 8.
         */
        public int barWidth;
        public int barHeight;
        public int panelWidth;
        public int panelHeight;
        public int boxWidth;
        public int boxHeight;
        /**
         * x of the vertical aim line inside the box, 0 to barWidth in 19-pixel steps, bouncing
         * between the ends while aiming.
         */
        public int barFill;
        /**
         * y of the horizontal aim line inside the box, falling 5 pixels per painted frame from
         * barHeight and wrapping back once it is no longer above 0.
         */
        public int cursorY;
        public boolean barReturning;
        /**
         * Height of the moving line in the charge gauge. It climbs 10 per frame while charging,
         * wraps past the gauge height, and adds straight into the shot value.
         */
        public int panelScroll;
        /**
         * Charge level reached during this shot. Each level adds 10 points and changes the charge
         * actors' state and actor 0's state.
         */
        public int level;
        /**
         * Charge actors shown, 0 to 10, drawn right to left under the panel.
         */
        public int spawnCount;
        /**
         * Crack frame shown in the panel: -1 for none, then 0 to 2.
         */
        public int spinIndex;
        /**
         * Frames left to show the LEVEL UP text.
         */
        public int levelUpTimer;
        /**
         * Five colours for the bands of the charge gauge, from top to bottom.
         */
        public int[] gradientColors;
        /**
         * Last jitter pattern used by pickSpot, kept so that the next call picks a different one.
         */
        public int lastPattern;
        /**
         * Countdown from 12, one step every 16 animation frames while the shot is not yet fired.
         * At 0 the shot fires on its own.
         */
        public int fireTimer;
        /**
         * Ring scroll speed: 15, 5 or 2 from tickRing, or 0 when idle.
         */
        public int hitStep;
        /**
         * y of ten ring images inside the ring box, scrolled up by scrollRing.
         */
        public int[] ringY;
        /**
         * Frames for spinImage3 and spinImage2; -1 draws neither frame's cell, since the clip
         * holds no part of the strip.
         */
        public int[] frames;
        /**
         * Score shown on the ring, counted up toward totalScore by tickRing.
         */
        public int displayScore;
        /**
         * 0 while aiming, 1 while charging, 2 once fired by the player.
         */
        public int pressCount;
        /**
         * Set when the timer fired the shot instead of the player. It freezes the aim and charge
         * panel and shows the ring.
         */
        public boolean resetPending;
        /**
         * Shots finished so far, 0 to 2, which also selects the banner image.
         */
        public byte endPhase;
        /**
         * Sum of finished shots, shown at the top right.
         */
        public int bankedScore;
        /**
         * Frames to wait after the ring count ends before the next shot starts.
         */
        public byte waitFrames;
        private final GameStage outer;

        {
            outer = GameStage.this;
            lanes = new int[]{176, 376};
            gradientColors = new int[]{16766977, 16761857, 16755713, 16749570, 16744706};
            ringY = new int[10];
            frames = new int[2];
        }

        /**
         * Stops the sound engine if one was made and drops the shared and scene images and the
         * actor arrays. The level-up image is not loaded by this scene.
         */
        public final void release() {
            if (outer.soundPlayer != null) {
                outer.soundPlayer.stop();
            }
            outer.actors = null;
            outer.actorTypes = null;
            outer.mapImage = null;
            outer.nuqiImage = null;
            outer.backgroundImage = null;
            outer.backgroundImage2 = null;
            skyImage = null;
            aimImage = null;
            aimImage2 = null;
            chargeImage = null;
            chargeImage2 = null;
            portraitImage = null;
            crackImage = null;
            wordImage = null;
            spinImage = null;
            spinImage2 = null;
            spinImage3 = null;
            scatterImage = null;
            secondImage = null;
            finalImage = null;
            System.gc();
        }

        /**
         * Same request handling as the other scenes: entry steps run only on a real change to 40
         * or more.
         */
        public final void changeState() {
            if (outer.index != outer.currentState && outer.index >= 40) {
                GameCanvas.animFrame = 0;
                switch (outer.index) {
                    case 40: {
                        this.enterLoad();
                        break;
                    }
                    case 41: {
                        enterPlay();
                        break;
                    }
                }
                outer.currentState = outer.index;
                return;
            }
        }

        /**
         * Returns -1, or a request below 40 exactly once, after running the current state's frame.
         */
        public final int tick() {
            GameStage.setAccessValue(outer, -1);
            switch (outer.currentState) {
                case 40: {
                    this.tickLoad();
                    break;
                }
                case 41: {
                    this.tickPlay();
                    break;
                }
            }
            if (outer.index < 40) {
                GameStage.setAccessValue(outer, outer.index);
                outer.index = outer.currentState;
            }
            return GameStage.getAccessValue(outer);
        }

        /**
         * Draws the loading screen in state 40 and the game in state 41.
         */
        public final void paint(Graphics graphics) {
            switch (outer.currentState) {
                case 40: {
                    this.paintLoad(graphics);
                    break;
                }
                case 41: {
                    this.paintPlay(graphics);
                    break;
                }
            }
        }

        /**
         * Key presses reach handleKey only during play.
         */
        public final void keyPressed(int key) {
            switch (outer.currentState) {
                case 41: {
                    this.handleKey(key);
                    break;
                }
            }
        }

        /**
         * Only resets the shared step counter for the play state.
         */
        private static void enterPlay() {
            GameStage.stateTick = 0;
        }

        /**
         * Only music and actor updates run here. The aim, charge, timer and ring logic runs inside
         * the draw methods called from paintPlay, so it advances once per painted frame.
         */
        private void tickPlay() {
            if (outer.game.musicOn && outer.game.musicState != 1) {
                GameCanvas.sound.play(4);
                GameCanvas.sound.setVolume(outer.game.musicVolume);
                GameCanvas.sound.setLoop(-1);
                outer.game.musicState = 1;
            }
            for (int i = 0; i < outer.actorTypes.length; ++i) {
                outer.actors[i].update();
            }
        }

        /**
         * The aim box, charge panel and ring are skipped while a banner moves, which also pauses
         * their logic.
         */
        private void paintPlay(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            this.paintBackground(graphics);
            outer.actors[0].draw(graphics, outer.actors[0].x, outer.actors[0].y);
            if (outer.transitionOffset == 0) {
                this.drawBar(graphics);
                this.drawRect(graphics);
            }
            for (int i = 1; i < outer.actorTypes.length; ++i) {
                outer.actors[i].draw(graphics, outer.actors[i].x, outer.actors[i].y);
            }
            if (outer.transitionOffset == 0) {
                this.drawRing(graphics);
            }
            this.drawBanner(graphics);
            this.drawScore(graphics);
            outer.paint(graphics);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 1);
            ArrowDrawer.draw(graphics, outer.game.hudImage2, 2);
        }

        /**
         * The map is anchored BOTTOM | LEFT (36) at y 416, so it sits on the bottom edge whatever
         * its height. The banked score is drawn here too.
         */
        public final void paintBackground(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.drawImage(this.skyImage, 0, 0, 0);
            graphics.drawImage(outer.mapImage, 0, 416, 36);
            this.drawScore(graphics);
        }

        /**
         * Loading bar drawing, the same as in the other scenes.
         */
        private void paintLoad(Graphics graphics) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            graphics.drawImage(outer.game.loadingImg0, 352 - outer.game.loadingImg0.getWidth() >> 1, 416 - outer.game.loadingImg0.getHeight() >> 1, 0);
            graphics.setClip(352 - outer.game.loadingImg1.getWidth() >> 1, (416 - outer.game.loadingImg1.getHeight() >> 1) + outer.game.loadingImg1.getHeight() - outer.game.loadingImg1.getHeight() / outer.levelLength * GameStage.stateTick, outer.game.loadingImg1.getWidth(), outer.game.loadingImg1.getHeight());
            graphics.drawImage(outer.game.loadingImg1, 352 - outer.game.loadingImg1.getWidth() >> 1, 416 - outer.game.loadingImg1.getHeight() >> 1, 0);
            GameCanvas.fontRenderer.drawTextWithImage(graphics, Constants.loadingText, 176, 386, 17, GameCanvas.fontImage, 9, 17);
        }

        /**
         * Fixes the loading length at 34 steps and restarts the step counter.
         */
        private void enterLoad() {
            outer.levelLength = 34;
            GameStage.stateTick = 0;
        }

        /**
         * Same 35-step loading schedule as the other scenes, with this scene's 11 actors.
         */
        private void tickLoad() {
            if (GameStage.stateTick <= outer.levelLength - 10) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 9) {
                outer.soundPlayer = new SoundEngine();
                outer.actors = new Actor[11];
                outer.actorTypes = new short[11];
                for (int i = 0; i < outer.actorTypes.length; ++i) {
                    if (i == 0) {
                        outer.actorTypes[i] = (short) i;
                        outer.actors[i] = new Actor((short) i);
                    } else {
                        // Actors 1 to 10 share type 1; they are the charge markers.
                        outer.actorTypes[i] = 1;
                        outer.actors[i] = new Actor((short) 1);
                    }
                }
                outer.soundPlayer.setChannels(outer.actorTypes.length, outer.actorTypes);
                for (int j = 0; j < outer.actorTypes.length; ++j) {
                    outer.actors[j].attach(outer.soundPlayer);
                    if (j == 0) {
                        outer.setCellState(j, (byte) 1);
                    } else {
                        outer.setCellState(j, (byte) 0);
                    }
                    outer.actors[j].kind = (byte) j;
                    if (j == 0) {
                        // Only actor 0 reads lanes, with j 0 giving x 176, y 376. The charge
                        // markers start hidden at (0, 0).
                        outer.actors[j].x = outer.actors[j].startX = this.lanes[j * 2];
                        outer.actors[j].y = outer.actors[j].startY = this.lanes[j * 2 + 1];
                    } else {
                        outer.actors[j].startX = 0;
                        outer.actors[j].x = 0;
                        outer.actors[j].startY = 0;
                        outer.actors[j].y = 0;
                    }
                }
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 8) {
                outer.mapImage = GameCanvas.imageLoader.load("map11");
                outer.nuqiImage = GameCanvas.imageLoader.load("nuqi");
                outer.backgroundImage = GameCanvas.imageLoader.load("ready");
                outer.backgroundImage2 = GameCanvas.imageLoader.load("go");
                GameCanvas.imageLoader.load("gameover" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Perfect" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("Awesome" + outer.game.langSuffix);
                GameCanvas.imageLoader.load("good" + outer.game.langSuffix);
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 7) {
                GameCanvas.totalScore = 0;
                GameStage.gaugeWidth = 0;
                outer.pauseTimer = 0;
                outer.scrollX = -64;
                outer.delay = 0;
                outer.finished = false;
                GameStage.levelPaused = false;
                outer.countdown = -64;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 6) {
                this.skyImage = GameCanvas.imageLoader.load("sky7");
                this.aimImage = GameCanvas.imageLoader.load("miaozhun");
                this.aimImage2 = GameCanvas.imageLoader.load("miaozhun2");
                this.chargeImage = GameCanvas.imageLoader.load("xuli");
                this.chargeImage2 = GameCanvas.imageLoader.load("xuli2");
                this.portraitImage = GameCanvas.imageLoader.load("touxiang");
                this.crackImage = GameCanvas.imageLoader.load("polie");
                this.wordImage = GameCanvas.imageLoader.load("word2");
                this.spinImage = GameCanvas.imageLoader.load("zhuantou");
                this.spinImage2 = GameCanvas.imageLoader.load("zhuantou2");
                this.spinImage3 = GameCanvas.imageLoader.load("zhuantou3");
                this.scatterImage = GameCanvas.imageLoader.load("suishi");
                this.secondImage = GameCanvas.imageLoader.load("second" + outer.game.langSuffix);
                this.finalImage = GameCanvas.imageLoader.load("final" + outer.game.langSuffix);
                this.barWidth = 190;
                this.barHeight = 84;
                this.panelWidth = 190;
                this.panelHeight = 62;
                this.boxWidth = 85;
                this.boxHeight = 121;
                this.barFill = 0;
                // The horizontal aim line starts at the bottom of the box, barHeight.
                this.cursorY = this.barHeight;
                this.barReturning = false;
                this.panelScroll = 0;
                this.level = 0;
                this.spawnCount = 0;
                this.spinIndex = -1;
                this.levelUpTimer = 0;
                this.lastPattern = 0;
                this.fireTimer = 12;
                for (int k = 0; k < this.ringY.length; ++k) {
                    // Rings stack downward from the bottom edge of the ring box, half a spin image
                    // height apart.
                    this.ringY[k] = (416 - this.boxHeight >> 1) + this.boxHeight + k * (this.spinImage.getHeight() >> 1);
                }
                this.frames[0] = 1;
                this.frames[1] = 3;
                this.hitStep = 0;
                this.displayScore = 0;
                this.pressCount = 0;
                this.resetPending = false;
                this.endPhase = 0;
                this.bankedScore = 0;
                this.waitFrames = 10;
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 5) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 4) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 3) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 2) {
                ++GameStage.stateTick;
                return;
            }
            if (GameStage.stateTick == outer.levelLength - 1) {
                ++GameStage.stateTick;
                return;
            }
            outer.index = 41;
        }

        /**
         * Key 5 counts presses, but only after the intro, while not paused, before this shot has
         * scored (totalScore 0) and while no banner moves. The first press freezes the aim, and
         * the second fires.
         */
        private void handleKey(int key) {
            switch (key) {
                case 3: {
                    if (outer.game.musicOn && outer.game.musicState != 0) {
                        GameCanvas.sound.stop();
                        outer.game.musicState = 0;
                    }
                    GameCanvas.nextState = -23;
                    break;
                }
                case 5: {
                    if (outer.finished && !GameStage.levelPaused && GameCanvas.totalScore == 0 && outer.transitionOffset == 0 && this.pressCount < 2) {
                        ++this.pressCount;
                        if (this.pressCount == 2) {
                            this.fireShot();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 10: {
                    outer.game.menuRequested = true;
                    GameCanvas.nextState = -13;
                    break;
                }
            }
        }

        /**
         * Scores the frozen aim and charge. Player shot example: barFill 95 gives column 5, worth
         * 10; cursorY 40 gives row 4, worth 10. With spawnCount 4, panelScroll 20 and level 1, the
         * score is (10 + 10 + 4 + 20) * 5 + 10 = 230. A timer shot scores 5 to 14.
         */
        private void fireShot() {
            final int[] xScores = {1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1};
            final int[] yScores = {1, 3, 5, 7, 10, 7, 5, 3, 1};
            final int columnWidth = this.barWidth / 10;
            final int rowHeight = this.barHeight / 8;
            if (this.fireTimer <= 0) {
                GameCanvas.totalScore = 5 + ArrowDrawer.random(10);
            } else {
                // The tables have 11 and 9 entries, one more than the step counts, so barFill 190
                // and cursorY 84 still index them.
                GameCanvas.totalScore = (xScores[this.barFill / columnWidth] + yScores[this.cursorY / rowHeight] + this.spawnCount + this.panelScroll) * 5 + this.level * 10;
            }
            GameStage.shotFired = true;
            outer.setCellState(0, (byte) 7);
        }

        /**
         * Returns (x, y) moved by distance in one of eight directions, or unmoved for pattern 8. The
         * pattern is redrawn until it differs from the last one, so the jitter changes on every
         * call.
         */
        private int[] pickSpot(int x, int y, int distance) {
            final int[] array = new int[2];
            array[0] = x;
            array[1] = y;
            int previous = this.lastPattern;
            while (this.lastPattern == previous) {
                this.lastPattern = ArrowDrawer.random(9);
            }
            switch (this.lastPattern) {
                case 0: {
                    array[0] = x - distance;
                    array[1] = y - distance;
                    break;
                }
                case 1: {
                    array[0] = x + distance;
                    array[1] = y + distance;
                    break;
                }
                case 2: {
                    array[0] = x - distance;
                    array[1] = y + distance;
                    break;
                }
                case 3: {
                    array[0] = x + distance;
                    array[1] = y - distance;
                    break;
                }
                case 4: {
                    array[0] = x - distance;
                    break;
                }
                case 5: {
                    array[0] = x + distance;
                    break;
                }
                case 6: {
                    array[1] = y - distance;
                    break;
                }
                case 7: {
                    array[1] = y + distance;
                    break;
                }
            }
            return array;
        }

        /**
         * Fills a 1-pixel border in borderColor around a w x h box in fillColor.
         */
        private static void drawBox(Graphics graphics, int x, int y, int w, int h, int borderColor, int fillColor) {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(borderColor);
            graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, w, h);
        }

        /**
         * While aiming (no press yet, no timer shot), the vertical line bounces by 19 pixels and
         * the horizontal line falls by 5 pixels per painted frame. The box is centred at x 81.
         * Both lines are red, and once the aim is frozen a red dot with a yellow centre marks the
         * spot.
         */
        private void drawBar(Graphics graphics) {
            if (outer.finished) {
                final int xStep = this.barWidth / 10;
                final int yStep = this.barHeight / 8;
                if (this.pressCount == 0 && !this.resetPending) {
                    if (!this.barReturning) {
                        if (this.barFill < this.barWidth) {
                            this.barFill += xStep;
                            if (this.barFill == this.barWidth) {
                                this.barReturning = true;
                            }
                        }
                    } else if (this.barFill > 0) {
                        this.barFill -= xStep;
                        if (this.barFill == 0) {
                            this.barReturning = false;
                        }
                    }
                    if (this.cursorY > 0) {
                        this.cursorY -= yStep >> 1;
                    } else {
                        this.cursorY = this.barHeight;
                    }
                }
                drawBox(graphics, 352 - this.barWidth >> 1, 70, this.barWidth, this.barHeight, 16777215, 0);
                graphics.setColor(16711680);
                if (this.pressCount > 0) {
                    // Anchor 36 is BOTTOM | LEFT, so the aim images sit on top of the box's bottom
                    // edge, centred horizontally.
                    graphics.drawImage(this.aimImage2, 352 - this.aimImage2.getWidth() >> 1, 70 + this.barHeight, 36);
                }
                graphics.drawImage(this.aimImage, 352 - this.aimImage.getWidth() >> 1, 70 + this.barHeight, 36);
                graphics.drawLine(352 - this.barWidth >> 1, 70 + this.cursorY, 352 - (352 - this.barWidth >> 1) - 1, 70 + this.cursorY);
                graphics.drawLine((352 - this.barWidth >> 1) + this.barFill, 70, (352 - this.barWidth >> 1) + this.barFill, 70 + this.barHeight - 1);
                if (this.pressCount > 0) {
                    graphics.fillArc((352 - this.barWidth >> 1) + this.barFill - 5, 70 + this.cursorY - 5, 10, 10, 0, 360);
                    graphics.setColor(16776960);
                    graphics.fillArc((352 - this.barWidth >> 1) + this.barFill - 3, 70 + this.cursorY - 3, 6, 6, 0, 360);
                }
            }
        }

        /**
         * Runs only after the first press. It draws the charge panel and gauge, and moves the
         * charge on while the shot is held and not fired by the timer. From level 2, the panel and
         * gauge jitter by a pixel each frame until the shot is fired.
         */
        private void drawRect(Graphics graphics) {
            if (this.pressCount > 0) {
                final int gaugeY = 166 + this.panelHeight + 10;
                int[] panelPos = new int[2];
                if (this.level >= 2 && this.pressCount <= 1 && !this.resetPending) {
                    panelPos = this.pickSpot(352 - this.panelWidth >> 1, 166, 1);
                } else {
                    panelPos[0] = 352 - this.panelWidth >> 1;
                    panelPos[1] = 166;
                }
                drawBox(graphics, panelPos[0], panelPos[1], this.panelWidth, this.panelHeight, 16777215, 0);
                if (!this.resetPending) {
                    this.drawSegment(graphics, panelPos[0], panelPos[1], this.spinIndex);
                }
                if (this.pressCount == 1) {
                    graphics.drawImage(this.portraitImage, panelPos[0], panelPos[1] + this.panelHeight, 36);
                }
                if (this.levelUpTimer > 0) {
                    --this.levelUpTimer;
                    GameCanvas.fontRenderer.drawTextWithImage(graphics, "LEVEL UP", 191, 181, 17, GameCanvas.fontImageLit, 14, 30);
                }
                graphics.setClip(0, 0, 352, 416);
                graphics.drawImage(this.chargeImage2, 352 - ((352 - this.panelWidth >> 1) + 10), 166 + this.panelHeight - 4, 40);
                if (this.pressCount == 1 && !this.resetPending) {
                    // Charge marker i + 1 is placed right to left from x 352 - (81 + 10) - 5 =
                    // 256, one tenth of chargeImage2's width apart. Markers start in state 2 below
                    // level 1, in state 3 at levels 1 and 2, and in state 4 from level 3.
                    for (int i = 0; i < this.spawnCount; ++i) {
                        if (outer.actors[i + 1].state == 0) {
                            if (this.level < 1) {
                                outer.setCellState(i + 1, (byte) 2);
                            } else if (this.level < 3) {
                                outer.setCellState(i + 1, (byte) 3);
                            } else {
                                outer.setCellState(i + 1, (byte) 4);
                            }
                        }
                        outer.actors[i + 1].x = 352 - ((352 - this.panelWidth >> 1) + 10) - 5 - this.chargeImage2.getWidth() / 10 * i;
                        outer.actors[i + 1].y = 166 + this.panelHeight - 8;
                    }
                    // One marker is added on every third animation frame. After 10, the crack
                    // advances twice; then the markers clear, the level rises and LEVEL UP shows
                    // for 10 frames. Actor 0 takes state 1 + level up to level 5.
                    if (this.spawnCount < 10) {
                        if (GameCanvas.animFrame % 3 == 0) {
                            ++this.spawnCount;
                        }
                    } else if (this.spinIndex < 1) {
                        ++this.spinIndex;
                    } else {
                        for (int j = 0; j < this.spawnCount; ++j) {
                            outer.setCellState(j + 1, (byte) 0);
                        }
                        this.spawnCount = 0;
                        ++this.level;
                        this.spinIndex = -1;
                        this.levelUpTimer = 10;
                        if (this.level < 6) {
                            outer.setCellState(0, (byte) (1 + this.level));
                        }
                    }
                } else if (this.spinIndex < 2) {
                    ++this.spinIndex;
                }
                int[] gaugePos = new int[2];
                if (this.level >= 2 && this.pressCount <= 1 && !this.resetPending) {
                    gaugePos = this.pickSpot(352 - this.panelWidth >> 1, gaugeY, 1);
                } else {
                    gaugePos[0] = 352 - this.panelWidth >> 1;
                    gaugePos[1] = gaugeY;
                }
                // Fills the gauge with five colour bands of chargeImage height / 5 each; the last
                // band takes the remainder. For a 52-pixel gauge that is four bands of 10 and one
                // of 12.
                for (int l = 0; l < this.gradientColors.length - 1; ++l) {
                    graphics.setColor(this.gradientColors[l]);
                    graphics.fillRect(gaugePos[0], gaugePos[1] + l * (this.chargeImage.getHeight() / 5), this.chargeImage.getWidth(), this.chargeImage.getHeight() / 5);
                }
                graphics.setColor(this.gradientColors[this.gradientColors.length - 1]);
                graphics.fillRect(gaugePos[0], gaugePos[1] + (this.gradientColors.length - 1) * (this.chargeImage.getHeight() / 5), this.chargeImage.getWidth(), this.chargeImage.getHeight() - (this.gradientColors.length - 1) * (this.chargeImage.getHeight() / 5));
                if (this.pressCount == 1 && !this.resetPending) {
                    this.panelScroll += 10;
                    if (this.panelScroll > this.chargeImage.getHeight()) {
                        this.panelScroll = 0;
                    }
                }
                graphics.setColor(16711680);
                // The red line rises with panelScroll from the gauge bottom, then the gauge frame
                // image is drawn over it.
                graphics.drawLine(gaugePos[0], gaugePos[1] + this.chargeImage.getHeight() - 1 - this.panelScroll, gaugePos[0] + this.chargeImage.getWidth() - 1, gaugePos[1] + this.chargeImage.getHeight() - 1 - this.panelScroll);
                graphics.drawImage(this.chargeImage, gaugePos[0], gaugePos[1], 0);
            }
        }

        /**
         * Moves all rings up by hitStep, or by 20 once hitStep is 5 or more, until the first ring
         * passes the limit. Then each entry takes the next one's position and the last moves down
         * half an image height.
         */
        private void scrollRing(int limit) {
            if (this.ringY[0] > limit) {
                for (int i = this.ringY.length - 1; i > -1; --i) {
                    if (this.hitStep / 5 > 0) {
                        this.ringY[i] -= 20;
                    } else {
                        this.ringY[i] -= this.hitStep;
                    }
                }
            } else {
                for (int j = 0; j < this.ringY.length - 1; ++j) {
                    this.ringY[j] = this.ringY[j + 1];
                }
                this.ringY[this.ringY.length - 1] += this.spinImage.getHeight() >> 1;
            }
        }

        /**
         * Draws frame index of a strip of four equal frames side by side.
         */
        private static void drawClipped(Graphics graphics, Image image, int x, int y, int index) {
            graphics.setClip(x, y, image.getWidth() >> 2, image.getHeight());
            graphics.drawImage(image, x - index * (image.getWidth() >> 2), y, 0);
        }

        /**
         * While the shot is unfired, it counts fireTimer down once every 16 animation frames (12
         * steps take 192 frames) and shows it at x 251; at 0 it fires. After firing, it runs
         * tickRing and draws the ring box. The box jitters while the count is more than 15 behind,
         * and the shown score sits above the box.
         */
        private void drawRing(Graphics graphics) {
            final int boxX = 352 - this.boxWidth >> 1;
            final int boxY = 416 - this.boxHeight >> 1;
            final int timerY = 183 + this.panelHeight + 30;
            if (outer.finished && this.fireTimer > 0) {
                if (this.fireTimer > 0 && this.pressCount < 2 && GameCanvas.animFrame % 16 == 0) {
                    --this.fireTimer;
                }
                if (this.fireTimer == 0) {
                    this.fireShot();
                    this.resetPending = true;
                }
                this.drawNumberBox(graphics, this.fireTimer, 352 - ((352 - this.panelWidth >> 1) + 40) + 20, timerY, false);
            }
            if (this.pressCount == 2 || this.resetPending) {
                this.tickRing();
                int[] boxPos = new int[2];
                if (!this.resetPending && this.displayScore < GameCanvas.totalScore - 15 && !GameStage.levelPaused) {
                    boxPos = this.pickSpot(boxX, boxY, 1);
                } else {
                    boxPos[0] = boxX;
                    boxPos[1] = boxY;
                }
                drawBox(graphics, boxPos[0], boxPos[1], this.boxWidth, this.boxHeight, 16777215, 0);
                graphics.drawImage(this.scatterImage, boxPos[0], boxPos[1] + (this.boxHeight - this.scatterImage.getHeight() >> 1), 0);
                if (!GameStage.levelPaused && this.displayScore != GameCanvas.totalScore) {
                    this.scrollRing(boxY + 80 - this.hitStep);
                }
                graphics.setClip(boxX, boxY, this.boxWidth, this.boxHeight);
                // Rings alternate one pixel left and right of the box centre, drawn bottom-up so
                // the upper ones overlap the lower ones.
                for (int i = 9; i > -1; --i) {
                    if (i % 2 == 0) {
                        graphics.drawImage(this.spinImage, boxX + (this.boxWidth >> 1) - 1, this.ringY[i], 17);
                    } else {
                        graphics.drawImage(this.spinImage, boxX + (this.boxWidth >> 1) + 1, this.ringY[i], 17);
                    }
                }
                drawClipped(graphics, this.spinImage2, boxX + (this.boxWidth - (this.spinImage2.getWidth() >> 2) >> 1), boxY + 80 - 20 - this.hitStep, this.frames[1]);
                drawClipped(graphics, this.spinImage3, boxX + (this.boxWidth - (this.spinImage3.getWidth() >> 2) >> 1), boxY + 80 - 40 - this.hitStep, this.frames[0]);
                if (this.displayScore < GameCanvas.totalScore - 15 && !GameStage.levelPaused) {
                    this.drawNumberBox(graphics, this.displayScore, boxX + (this.boxWidth >> 1) + 8, boxY - 10, true);
                } else {
                    this.drawNumberBox(graphics, this.displayScore, boxX + (this.boxWidth >> 1) + 8, boxY - 10, false);
                }
            }
        }

        /**
         * Counts displayScore up in three speeds. For a score of 230: +10 per frame until 220 (22
         * frames), then +1 every 4th animation frame to 225, then +1 every 8th. When the count
         * ends and 10 wait frames pass, the shot is banked and the next one starts, or after the
         * third the level pauses with the banked total.
         */
        private void tickRing() {
            if (!GameStage.levelPaused) {
                if (this.displayScore < GameCanvas.totalScore - 10) {
                    for (int i = 0; i < 2; ++i) {
                        if (i == 1) {
                            if (this.frames[1] == 3) {
                                this.frames[1] = 2;
                            } else {
                                this.frames[1] = 3;
                            }
                        } else if (this.frames[0] == 1) {
                            this.frames[0] = 3;
                        } else {
                            this.frames[0] = 1;
                        }
                    }
                    this.hitStep = 15;
                    this.displayScore += 10;
                } else if (this.displayScore < GameCanvas.totalScore - 5) {
                    for (int j = 0; j < 2; ++j) {
                        if (this.frames[j] < 3) {
                            ++this.frames[j];
                        } else {
                            this.frames[j] = 0;
                        }
                    }
                    this.hitStep = 5;
                    if (GameCanvas.animFrame % 4 == 0) {
                        ++this.displayScore;
                    }
                } else if (this.displayScore < GameCanvas.totalScore) {
                    if (GameCanvas.animFrame % 2 == 0) {
                        for (int k = 0; k < 2; ++k) {
                            if (this.frames[k] < 3) {
                                ++this.frames[k];
                            } else {
                                this.frames[k] = 0;
                            }
                        }
                    }
                    this.hitStep = 2;
                    if (GameCanvas.animFrame % 8 == 0) {
                        ++this.displayScore;
                    }
                } else {
                    for (int l = 0; l < 2; ++l) {
                        this.frames[l] = -1;
                    }
                    // The first two finished shots start the banner and bank their score. Every
                    // per-shot counter is reset and totalScore is set back to 0, which lets key 5
                    // work again.
                    if (GameCanvas.totalScore > 0) {
                        // On the third shot, its score is banked and totalScore becomes the banked
                        // total, the value the outer result step compares.
                        if (this.endPhase >= 2) {
                            GameStage.levelPaused = true;
                            this.bankedScore += GameCanvas.totalScore;
                            GameCanvas.totalScore = this.bankedScore;
                        } else if (this.waitFrames == 0) {
                            outer.transitionCount = 10;
                            outer.transitionOffset = 32;
                            ++this.endPhase;
                            this.bankedScore += GameCanvas.totalScore;
                            for (int i = 0; i < outer.actorTypes.length; ++i) {
                                if (i == 0) {
                                    outer.setCellState(i, (byte) 1);
                                } else {
                                    outer.setCellState(i, (byte) 0);
                                }
                            }
                            this.barFill = 0;
                            this.cursorY = this.barHeight;
                            this.barReturning = false;
                            this.panelScroll = 0;
                            this.level = 0;
                            this.spawnCount = 0;
                            this.spinIndex = -1;
                            this.levelUpTimer = 0;
                            this.lastPattern = 0;
                            this.fireTimer = 12;
                            for (int i = 0; i < this.ringY.length; ++i) {
                                this.ringY[i] = (416 - this.boxHeight >> 1) + this.boxHeight + i * (this.spinImage.getHeight() >> 1);
                            }
                            this.frames[0] = 1;
                            this.frames[1] = 3;
                            this.hitStep = 0;
                            this.displayScore = 0;
                            this.pressCount = 0;
                            this.resetPending = false;
                            GameCanvas.totalScore = 0;
                            this.waitFrames = 10;
                        } else {
                            --this.waitFrames;
                        }
                    }
                }
            }
        }

        /**
         * Draws frame index of crackImage, a strip of three frames stacked vertically; -1 draws
         * nothing.
         */
        private void drawSegment(Graphics graphics, int x, int y, int index) {
            if (index > -1) {
                graphics.setClip(x, y, this.crackImage.getWidth(), this.crackImage.getHeight() / 3);
                graphics.drawImage(this.crackImage, x, y - this.crackImage.getHeight() / 3 * index, 0);
            }
        }

        /**
         * Same banner slide as the other scenes, but the image is chosen by endPhase: secondImage
         * after the first shot and finalImage after the second. With endPhase 0 the counters move
         * but nothing is drawn.
         */
        private void drawBanner(Graphics graphics) {
            if (outer.transitionCount > 0 || outer.transitionOffset != 0) {
                graphics.setClip(0, 0, 352, 416);
                if (outer.transitionCount > 0) {
                    if (outer.transitionOffset < 352) {
                        outer.transitionOffset += 32;
                    } else {
                        outer.transitionOffset = 352;
                        --outer.transitionCount;
                    }
                } else if (outer.transitionOffset < 704) {
                    outer.transitionOffset += 32;
                } else {
                    outer.transitionOffset = 0;
                }
                if (this.endPhase == 1) {
                    graphics.drawImage(this.secondImage, (352 - this.secondImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - this.secondImage.getHeight() >> 1, 0);
                } else if (this.endPhase == 2) {
                    graphics.drawImage(this.finalImage, (352 - this.finalImage.getWidth() >> 1) + 352 - outer.transitionOffset, 416 - this.finalImage.getHeight() >> 1, 0);
                }
            }
        }

        /**
         * Draws value as up to four frames from wordImage, a 10-frame digit strip, right-aligned so
         * the last digit sits at rightX + 5. Leading zeros are skipped, so 240 draws "240" in the
         * three rightmost cells and 0 draws nothing. value must stay below 10000, since value
         * / 1000 is used as one frame index. With shaking true each digit jitters by 1 pixel.
         */
        private void drawNumberBox(Graphics graphics, int value, int rightX, int y, boolean shaking) {
            final int[] array = new int[4];
            int started = 0;
            array[0] = value / 1000;
            array[1] = value % 1000 / 100;
            array[2] = value % 100 / 10;
            array[3] = value % 10;
            for (int i = 0; i < array.length; ++i) {
                // started latches once any digit so far is non-zero, so zeros after the first
                // non-zero digit are still drawn.
                for (int j = i; j > -1; --j) {
                    if (array[j] > 0) {
                        started = 1;
                        break;
                    }
                }
                if (started != 0) {
                    int[] pickSpot = new int[2];
                    if (!shaking) {
                        pickSpot[0] = rightX - (array.length - 1 - i) * (this.wordImage.getWidth() / 10) + 5;
                        pickSpot[1] = y;
                    } else {
                        pickSpot = this.pickSpot(rightX - (array.length - 1 - i) * (this.wordImage.getWidth() / 10) + 5, y, 1);
                    }
                    graphics.setClip(pickSpot[0], pickSpot[1], this.wordImage.getWidth() / 10, this.wordImage.getHeight());
                    graphics.drawImage(this.wordImage, pickSpot[0] - array[i] * (this.wordImage.getWidth() / 10), pickSpot[1], 0);
                }
            }
        }

        /**
         * Shows the banked score, not the current shot, at the top right edge.
         */
        private void drawScore(Graphics graphics) {
            GameCanvas.fontRenderer.drawTextWithImage(graphics, this.bankedScore + "", 346, 0, 24, GameCanvas.fontImageLit, 14, 30);
        }
    }

	/**
	 * Result category picked by paint: 0 below all thresholds, 1 to 3 for stage types above 9, and
	 * 4 to 6 for the others, from best to worst.
	 */
	public int resultIndex;
	
	/**
	 * Routes to the scene for layerIndex, numbered as in createScene. Only the created scene is
	 * non-null, so the index must be the current stage type.
	 */
	final public void updateLayer(int layerIndex) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.update();
		break;
	case 1:
		cloudLayer.update();
		break;
	case 2:
		levelMap7Scene.update();
		break;
	case 3:
		groundLayer.update();
		break;
	case 4:
		levelMap10Scene.update();
		break;
	case 5:
		hudLayer.update();
		break;
	}
	}

	/**
	 * Reads the state of the scene for p, numbered as in createScene, or returns -1 for an index
	 * outside 0 to 5.
	 */
	final public int getLayerState(int p) {
	    switch (p) {
	        case 0:
	            return this.levelMap3Scene.getState();
	        case 1:
	            return this.cloudLayer.getState();
	        case 2:
	            return this.levelMap7Scene.getState();
	        case 3:
	            return this.groundLayer.getState();
	        case 4:
	            return this.levelMap10Scene.getState();
	        case 5:
	            return this.hudLayer.getState();
	        default:
	            return -1;
	    }
	}

	/**
	 * Paints the scene for layerIndex; the index must match the scene that was created.
	 */
	final public void paintLayer(int layerIndex, Graphics g) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.paint(g);
		break;
	case 1:
		cloudLayer.paint(g);
		break;
	case 2:
		levelMap7Scene.paint(g);
		break;
	case 3:
		groundLayer.paint(g);
		break;
	case 4:
		levelMap10Scene.paint(g);
		break;
	case 5:
		hudLayer.paint(g);
		break;
	}
	}

	/**
	 * Passes value to the scene for layerIndex, using the same numbering.
	 */
	final public void setLayerValue(int layerIndex, int value) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.setValue(value);
		break;
	case 1:
		cloudLayer.setValue(value);
		break;
	case 2:
		levelMap7Scene.setValue(value);
		break;
	case 3:
		groundLayer.setValue(value);
		break;
	case 4:
		levelMap10Scene.setValue(value);
		break;
	case 5:
		hudLayer.setValue(value);
		break;
	}
	}

	/**
	 * Only layer 2 is forwarded; indices 0 and 1 and any other index do nothing.
	 */
	final public void notifyLayer(int layerIndex, int value) {
	switch (layerIndex) {
	case 0:
		break;
	case 1:
		break;
	case 2:
		levelMap7Scene.notify(value);
		break;
	}
	}

	/**
	 * Calls the scene's release and then clears the field, so a later call with the same index
	 * meets a null scene.
	 */
	final public void releaseLayer(int layerIndex) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.release();
		levelMap3Scene = null;
		break;
	case 1:
		cloudLayer.release();
		cloudLayer = null;
		break;
	case 2:
		levelMap7Scene.release();
		levelMap7Scene = null;
		break;
	case 3:
		groundLayer.release();
		groundLayer = null;
		break;
	case 4:
		levelMap10Scene.release();
		levelMap10Scene = null;
		break;
	case 5:
		hudLayer.release();
		hudLayer = null;
		break;
	}
	}

	/**
	 * Draws the background of the scene for layerIndex, using the same numbering as createScene.
	 */
	final public void paintLayerBack(int layerIndex, Graphics g) {
		switch (layerIndex) {
		case 0:
			levelMap3Scene.paintBack(g);
			break;
		case 1:
			cloudLayer.paintBack(g);
			break;
		case 2:
			levelMap7Scene.paintBack(g);
			break;
		case 3:
			groundLayer.paintBack(g);
			break;
		case 4:
			levelMap10Scene.paintBack(g);
			break;
		case 5:
			hudLayer.paintBack(g);
			break;
		}
	}
	
    // mudar o estado do ator; se o estado for igual a zero
	// o ator fica inativo
    public final void setCellState( int cell, byte v ){
			// An unchanged state returns at once, so setState is not called again for it, unlike
			// Map7Scene.setActorState.
			if( actors[cell].state == v ) return;
			actors[cell].state = v;
			if (v == 0){
				actors[cell].setState(v);
				actors[cell].active = false;
			} else {
				actors[cell].setState(v);
			}
	}

	// animação das imagens de entrada e, quando pausado, da saída para a tela de resultado
    public  final void paint(Graphics g) {		

    	//habilita o que sera desenhado na tela
    	g.setClip(0, 0, 352, 416);
    	
    	// Intro, from the first frame: each image slides in by 30 pixels per frame from scrollX
    	// -64 and reaches the centre after 8 frames (-64 + 240 = 176). It holds for 10 frames and
    	// then leaves after 8 more (176 + 240 = 416). The first image uses phases 0 and 1 and the
    	// second 2 and 3, about 52 frames in all.
    	if (!finished){
    		// trocar as imagens de pausa
	    	if ( delay == 0 )
	    		scrollX += 30;
	    		else delay--;	    		
	    		// Even phases bring an image to the centre, 352 - 176 = 176, and start the
	    		// 10-frame hold.
	    		if ( pauseTimer == 0 || pauseTimer == 2){
	    		
	    			if ( scrollX >= 176 )
	    			{ scrollX = 176;
	    				pauseTimer++;
	    				delay = 10;
	    			}
	    		}
	    		else if ( pauseTimer == 1 || pauseTimer == 3 )
	    		{
	    			   			
	    			// Odd phases run the image off the left edge, 352 - 416 = -64, and rewind
	    			// scrollX for the next image.
	    			if ( scrollX >= 416 )
	    			{ scrollX = -64;
	    				pauseTimer++;
	    			}
	    		}
	    		else  {
	    			// Phase 4 ends the intro. Play starts on the next frame, and pauseTimer stays
	    			// at 4 for the closing sequence.
	    			finished = true;
	    			
	    			// For stage type 0, the player actor is put into state 2 as play starts.
	    			if (GameCanvas.stageOrder[GameCanvas.stage] == 0) {
	    				this.levelMap3Scene.tempVolume = true;
	    			    this.setCellState(0, (byte)2);
	    			    
	    				}
	    		}
	    		if(pauseTimer < 2){
	    		    // TOP | HCENTER places the image's centre at x 352 - scrollX and its top at
	    		    // (416 - height) >> 1, so it is centred vertically.
	    		    g.drawImage(backgroundImage, 352 - scrollX, 416 - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER );
	    		}else if(pauseTimer < 4){		    
	    			g.drawImage(backgroundImage2, 352 - scrollX, 416 - backgroundImage2.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER );
	    		}
	    	}else {
	    		// Closing sequence after a scene raises levelPaused: countdown reaches 176 after 8
	    		// frames and holds 10 frames in phase 4. It then passes 448 after 10 more frames
	    		// in phase 5.
	    		if( levelPaused) {
	    			if ( delay == 0 )
	    				countdown += 30;
	    				else delay--;
	    		
		    		if ( pauseTimer == 4 )
		    		{
		    			if ( countdown >= 176 )
		    			{ countdown = 176;
		    				pauseTimer++;
		    				delay = 10;
		    			}
		    		}
		    		else if ( pauseTimer == 5)
		    		{
		    			if ( countdown >= 448 )
		    			{
		    				pauseTimer++;
	    					
		    			}
		    		}
		    		else  {
	    					// Result step: builds a fresh menu screen, resets the menu indices,
	    					// picks resultIndex and sets canvas state -22. No counter is changed
	    					// here, so the step repeats on each later paint until the canvas moves
	    					// on.
	    					GameCanvas.menu = null;
	    					GameCanvas.menu = new MenuScreen(game);
	    					game.optionIndex = 0;
	    					MenuScreen.menuIndex = 0;
	
	    					resultIndex = 0;
	    					//tela de resultado
	    					if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][0]){
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 1;
	    						else 
	    							resultIndex = 4;
	    					}
	    					else if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][1]){
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 2;
	    						else 
	    							resultIndex = 5;
	    						
	    						}
	    					else if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][4]){
	    						
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 3;
	    						else 
	    							resultIndex = 6;
	    					}
	
	    					GameCanvas.nextState = -22;
	    				
	    				
		    		}
	    			
	    			
	    			
	    		}
	    			   		
	    	}
	    	
    }
}
