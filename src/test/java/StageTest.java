/*
 * Plays each of the six stages end to end with bots that read the stage objects' fields and answer
 * with a key, then checks lives, the score and its saved table row. play brings a new player from
 * level choice into play. playToTheEnd steps frames, pressing whatever key the bot names, until
 * the level end (-20). scoreSaved checks the first table row both in memory and in the record
 * store. balancer holds keys itself instead, so its supplier always names 0. The remaining tests
 * cover failures, the in-game menu, the level end menu and the five-row score table.
 */
import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The six mini-games, each played from level choice to its end as a player would, reading the
 * screen's state to choose the keys.
 */
public class StageTest {

    /** A new player "CBA" on level choice, moved to the level, through its instructions into play. */
    static Phone play(int level) throws Exception {
        // A fresh record store means the name is new and level choice starts at 0, so RIGHT
        // pressed level times selects the level.
        Phone phone = new Phone(true);
        phone.toMenu(false);
        ShellTest.enterName(phone);
        phone.press(Phone.RIGHT, level);
        phone.press(Phone.FIRE);
        phone.until(-23, 5);
        phone.press(Phone.FIRE);
        phone.until(-5, 5);
        assertEquals(level, GameCanvas.levelIndex);
        return phone;
    }

    /** Frames until the stage ends; each frame the player may press the key the bot names (0: none). */
    static void playToTheEnd(Phone phone, IntSupplier bot, int limit) {
        // The bot is asked once per step, and a named key costs two frames, press and release. The
        // loop also ends as soon as the state leaves play, after which -20 must follow within 5
        // frames.
        for (int i = 0; i < limit && GameCanvas.state == -5; i++) {
            int key = bot.getAsInt();
            if (key != 0) {
                phone.press(key);
            } else {
                phone.frame();
            }
        }
        phone.until(-20, 5);
    }

    /** The level end: the score stands first in the level's table under the player's name, saved. */
    static int scoreSaved(Phone phone) throws Exception {
        // levelOrder maps the chosen level to the stage whose table and record are used. Record 3
        // + stage starts with the top score as an int, so stage 2 is record 5.
        int stage = GameCanvas.levelOrder[GameCanvas.levelIndex];
        int score = GameCanvas.pendingScore;
        assertTrue("score " + score, score > 0);
        assertEquals(score, phone.game.scores[stage][0]);
        assertEquals("CBA", phone.game.playerNames[stage][0]);
        // newScoreIndex 0 means the new score ranked first.
        assertEquals(0, phone.game.newScoreIndex);
        RecordStore store = RecordStore.openRecordStore("Game", false);
        assertEquals(score, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(3 + stage))).readInt());
        store.closeRecordStore();
        return score;
    }

    private static int digit(int n) {
        // MIDP key codes for the number keys start at 48 for 0, so digit(4) is 52.
        return 48 + n;
    }

    /** The roof jumper's keys: the bonus arrows shown, then the hinted digit for up to most jumps. */
    static IntSupplier roofJumper(final GameView.ScrollStage stage, final int[] jumps, final int most) {
        // The values in bonusHits index this array: 0 UP, 1 DOWN, 2 RIGHT, 3 LEFT.
        final int[] arrows = {Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.LEFT};
        return () -> {
            // In the bonus, the next arrow is pressed while no bonus has been scored and hits
            // remain.
            if (stage.inBonus && GameView.scoreBonus == 0 && stage.hitIndex < stage.slotCount) {
                return arrows[stage.bonusHits[stage.hitIndex]];
            }
            // Outside the bonus, each time a jump is armed and its timer runs, one jump is counted
            // and the hinted digit is pressed, until most jumps are made. After that no key is
            // named.
            if (!stage.inBonus && stage.keyArmed && stage.bonusTimer > 0 && jumps[0] < most) {
                jumps[0]++;
                return digit(stage.bonusSlots[5][stage.bonusSlot]);
            }
            return 0;
        };
    }

    @Test
    public void roofJumpsFollowTheDigitHintsAndTheBonusArrows() throws Exception {
        Phone phone = play(0);
        int[] jumps = {0};
        // Six jumps are made, each worth at least 30 points by the final check.
        playToTheEnd(phone, roofJumper(GameCanvas.scene.scrollStage, jumps, 6), 3000);
        assertEquals(6, jumps[0]);
        assertTrue(scoreSaved(phone) >= 6 * 30);
    }

    @Test
    public void fireDemonsBallsBounceOffTheGuard() throws Exception {
        Phone phone = play(4);
        final GameView.FireStage stage = GameCanvas.scene.fireStage;
        playToTheEnd(phone, () -> {
            boolean incoming = false;
            // A ball counts as incoming when its frame is 5 to 7 and it is in the column left of
            // the player.
            for (int i = 0; i < 5; i++) {
                incoming |= stage.leftFireFrame[i] >= 5 && stage.leftFireFrame[i] <= 7
                        && stage.leftFireColumn[i] == stage.playerCol - 1;
            }
            // FIRE toggles the player's state and is never pressed in state 2. It is pressed when
            // a ball is incoming and the state is not 1, or when none is and the state is 1. For
            // example, an incoming ball with state 0 presses FIRE, and no ball with state 1
            // presses it again.
            if (incoming != (stage.playerState == 1) && stage.playerState != 2) {
                return Phone.FIRE;
            }
            return 0;
        }, 3000);
        // The stage ends at zero lives, and every point was scored in steps of 100.
        assertEquals(0, GameView.lives);
        assertEquals(0, scoreSaved(phone) % 100);
    }

    /**
     * Holds the arrow against the tilt until the score passes stopAt, then lets go; with dodge it
     * jumps (5) as the lightning countdown ends. Keys are held across frames: it names none.
     */
    static IntSupplier balancer(final Phone phone, final GameView.ThunderStage stage, final boolean dodge,
            final int stopAt) {
        final int[] held = {0};
        return () -> {
            // No key is wanted once the score passes stopAt or before the stage starts. Otherwise
            // meterSide 0 wants RIGHT and any other side wants LEFT.
            int want = GameCanvas.pendingScore > stopAt || !GameCanvas.scene.stageStarted ? 0
                    : stage.meterSide == 0 ? Phone.RIGHT : Phone.LEFT;
            // With dodge, FIRE overrides the arrow while tiltTimer is 1 to 3 and no dash is
            // running.
            if (dodge && stage.tiltTimer > 0 && stage.tiltTimer < 4 && !stage.dashing) {
                want = Phone.FIRE;
            }
            // Only a change of key is sent: the old key is released and the new one pressed, so a
            // held arrow stays down across frames.
            if (want != held[0]) {
                if (held[0] != 0) {
                    phone.game.keyReleased(held[0]);
                }
                if (want != 0) {
                    phone.game.keyPressed(want);
                }
                held[0] = want;
            }
            return 0;
        };
    }

    @Test
    public void balancingLeansAgainstTheTiltAndJumpsTheLightning() throws Exception {
        Phone phone = play(1);
        final GameView.ThunderStage stage = GameCanvas.scene.thunderStage;
        // Waits until the stage has started and transitionStep is back to 0, so the digit reaches
        // the stage.
        waitFor(phone, () -> GameCanvas.scene.stageStarted && GameCanvas.scene.transitionStep == 0, 200);
        // Digit 4 sets meterTarget to -1.
        phone.press(digit(4));
        assertEquals(-1, stage.meterTarget);
        playToTheEnd(phone, balancer(phone, stage, true, 1500), 3000);
        // All 3 lives are kept and more than 1500 points scored. The bot stops leaning past 1500,
        // yet the stage still reaches its end.
        assertEquals(3, GameView.lives);
        assertTrue(scoreSaved(phone) > 1500);
    }

    @Test
    public void strikingHitsTheSkeletonsWithTheirDigits() throws Exception {
        Phone phone = play(5);
        final GameView.SkeletonStage stage = GameCanvas.scene.skeletonStage;
        playToTheEnd(phone, () -> {
            // Strikes only while the score is under 400, no attack runs and pressIndex names a set
            // target. A target slot value minus 4 indexes slotMap, whose entry is the digit to
            // press. Past 400 no key is pressed, so the lives run out.
            if (GameCanvas.pendingScore < 400 && GameCanvas.scene.stageStarted && !stage.attacking && stage.pressIndex >= 0
                    && stage.pressIndex < stage.attackSize && stage.targetSlots[stage.pressIndex] > 0) {
                return digit(stage.slotMap[stage.targetSlots[stage.pressIndex] - 4]);
            }
            return 0;
        }, 5000);
        assertEquals(0, GameView.lives);
        // Zero lives remain, and the score comes in steps of 80.
        assertEquals(0, scoreSaved(phone) % 80);
    }

    @Test
    public void memoryCardsAreChosenInTheOrderShown() throws Exception {
        Phone phone = play(2);
        final GameView.PuzzleStage stage = GameCanvas.scene.puzzleStage;
        // The cards are shown once the stage has started and tickCount reaches 9.
        waitFor(phone, () -> GameCanvas.scene.stageStarted && GameView.tickCount >= 9, 400);
        // once the cards are shown, the count of pairs left stands on y 118, bottom-anchored: its
        // 11-px row ends right above it
        phone.frame();
        int[] font = new int[1], counter = new int[11];
        // The top-left pixel of the font strip gives the text colour. The 11-px column at x 63,
        // from y 107 to 117, must be that colour throughout.
        GameCanvas.fontImage.getRGB(font, 0, 1, 0, 0, 1, 1);
        phone.screenImage.getRGB(counter, 0, 1, 63, 107, 1, 11);
        for (int pixel : counter) {
            assertEquals(font[0], pixel);
        }
        playToTheEnd(phone, () -> {
            // No key is named when all pairs are done, before the cards show, while a mismatch
            // shows, or before the stage starts.
            if (stage.pairsTotal == stage.matchesDone || GameView.tickCount < 9 || stage.mismatchShown
                    || !GameCanvas.scene.stageStarted) {
                return 0;
            }
            int want = 0;
            // The wanted slot holds the next card in cardValues order. From round 2 on, the target
            // is the slot after it, wrapping over the nine slots.
            while (stage.slotCards[want] != stage.cardValues[stage.matchesDone]) {
                want++;
            }
            if (stage.roundCounter >= 2) {
                want = (want + 1) % 9;
            }
            // Slots run three per row. The row is matched first with DOWN or UP, then the column
            // with RIGHT or LEFT, and FIRE is pressed only on a slot not yet matched (-1). For
            // example, with the cursor on 1 and 7 wanted, row 0 is below row 2, so DOWN.
            if (stage.cursorSlot / 3 < want / 3) {
                return Phone.DOWN;
            } else if (stage.cursorSlot / 3 > want / 3) {
                return Phone.UP;
            } else if (stage.cursorSlot < want) {
                return Phone.RIGHT;
            } else if (stage.cursorSlot > want) {
                return Phone.LEFT;
            }
            return stage.slotMatched[want] == -1 ? Phone.FIRE : 0;
        }, 5000);
        // Rounds go on until the lives run out, with at least 100 points scored.
        assertEquals(0, GameView.lives);
        assertTrue(scoreSaved(phone) >= 100);
    }

    @Test
    public void powerStrikeAimsAndStrikesThreeRounds() throws Exception {
        Phone phone = play(3);
        final GameView.ShooterStage stage = GameCanvas.scene.shooterStage;
        final int[] strikes = {0};
        playToTheEnd(phone, () -> {
            // FIRE only before any score, with no transition running, in stateFrame 0 or 1, and
            // with time left.
            if (GameCanvas.scene.stageStarted && GameCanvas.pendingScore == 0 && GameCanvas.scene.transitionStep == 0
                    && stage.stateFrame < 2 && stage.timeLeft > 0) {
                strikes[0]++;
                return Phone.FIRE;
            }
            return 0;
        }, 5000);
        // Six strikes are made in all, the round count stands at 2, and the saved score equals the
        // stage's own total.
        assertEquals(6, strikes[0]);
        assertEquals(2, stage.roundCount);
        assertEquals(stage.scoreTotal, scoreSaved(phone));
    }

    @Test
    public void inGameMenuAndInstructionsReturnToTheSameStage() throws Exception {
        Phone phone = play(2);
        GameView scene = GameCanvas.scene;
        // After 30 frames of play, the in-game menu opens with the cursor on Resume.
        phone.frames(30);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-13, 5);
        assertEquals("Resume", GameStrings.resumeLabels[GameCanvas.menu.cursors[1]]);
        // The next three entries open high scores, sound options and -6. The first two close with
        // FIRE and -6 with RIGHT_SOFT, each returning to the in-game menu.
        int[] opened = {-18, -10, -6};
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.until(opened[i], 5);
            phone.press(i == 2 ? Phone.RIGHT_SOFT : Phone.FIRE);
            phone.until(-13, 5);
        }
        // One more DOWN and FIRE resume play on the same scene object, not a rebuilt one.
        phone.choose(1, -5);
        assertSame(scene, GameCanvas.scene);
        // RIGHT_SOFT in play shows the instructions, and FIRE returns to the same scene.
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-23, 5);
        phone.press(Phone.FIRE);
        phone.until(-5, 5);
        assertSame(scene, GameCanvas.scene);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-13, 5);
        // One UP reaches the -6 entry. LEFT_SOFT there leaves for the main menu and drops the
        // scene.
        phone.choose(-1, -6);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4, 5);
        assertNull(GameCanvas.scene);
        assertFalse(GameCanvas.sceneActive);
    }

    @Test
    public void levelEndOffersHighScoresRetryAndLevelChoice() throws Exception {
        Phone phone = play(0);
        GameView.ScrollStage stage = GameCanvas.scene.scrollStage;
        // One jump scores, so the level end leads with the High Score label at rank offset 0.
        playToTheEnd(phone, roofJumper(stage, new int[1], 1), 3000);
        assertEquals(GameStrings.rankLabels[0], "High Score");
        assertEquals(0, phone.game.rankOffset);
        // FIRE opens the table with the new score highlighted at row 0, and FIRE again returns to
        // the level end.
        phone.press(Phone.FIRE);
        phone.until(-18, 5);
        assertEquals(0, phone.game.highlightIndex);
        phone.press(Phone.FIRE);
        phone.until(-20, 5);
        // Entry 1 retries the level, which builds a new scroll stage.
        phone.choose(1, -5);
        assertNotSame(stage, GameCanvas.scene.scrollStage);
        // With no keys the jumper scores 0, and the rank offset becomes 1.
        playToTheEnd(phone, () -> 0, 3000);
        assertEquals(0, GameCanvas.pendingScore);
        assertEquals(1, phone.game.rankOffset);
        // Two DOWN presses put menuIndex on 1, and FIRE there goes back to level choice.
        phone.press(Phone.DOWN, 2);
        assertEquals(1, phone.game.menuIndex);
        phone.press(Phone.FIRE);
        phone.until(-15, 5);
    }

    /** Frames until the condition holds; fails after limit frames. */
    static void waitFor(Phone phone, java.util.function.BooleanSupplier condition, int limit) {
        // The condition is checked before each frame. A supplier with side effects, such as a bot,
        // runs once per check and once more in the assertion.
        for (int i = 0; i < limit && !condition.getAsBoolean(); i++) {
            phone.frame();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void wrongKeysAndUnguardedHitsCostALifeAndScoreNothing() throws Exception {
        Phone phone = play(5);
        final GameView.SkeletonStage skeletons = GameCanvas.scene.skeletonStage;
        waitFor(phone, () -> GameCanvas.scene.stageStarted && skeletons.pressIndex == 0
                && skeletons.targetSlots[0] > 0, 200);
        // The wrong digit starts at 1 and steps past each target's digit, taking the targets in
        // order, and past 2, 5 and 8.
        int wrong = 1;
        for (int i = 0; i < skeletons.attackSize; i++) {
            while (wrong == skeletons.slotMap[skeletons.targetSlots[i] - 4] || wrong == 2 || wrong == 5 || wrong == 8) {
                wrong++;
            }
        }
        // Each wrong press costs one life, one per target, and scores nothing.
        phone.press(digit(wrong), skeletons.attackSize);
        waitFor(phone, () -> GameView.lives < 3, 100);
        assertEquals(3 - skeletons.attackSize, GameView.lives);
        assertEquals(0, GameCanvas.pendingScore);

        phone = play(2);
        final GameView.PuzzleStage cards = GameCanvas.scene.puzzleStage;
        waitFor(phone, () -> GameCanvas.scene.stageStarted && GameView.tickCount >= 9, 400);
        // Finds the first slot that does not hold the first card in order. RIGHT then moves the
        // cursor that many slots.
        int slot = 0;
        while (cards.slotCards[slot] == cards.cardValues[0]) {
            slot++;
        }
        phone.press(Phone.RIGHT, slot);
        phone.press(Phone.FIRE);
        // A wrong card costs a life at once and shows the mismatch.
        assertEquals(2, GameView.lives);
        assertTrue(cards.mismatchShown);
        assertEquals(0, cards.matchesDone);

        phone = play(4);
        // Balls left unguarded take a life without giving any points.
        waitFor(phone, () -> GameCanvas.scene.stageStarted && GameView.lives < 3, 400);
        assertEquals(0, GameCanvas.pendingScore);

        final Phone balancing = play(1);
        final GameView.ThunderStage balance = GameCanvas.scene.thunderStage;
        // Without dodge and with no score to stop at, the bot leans until the lightning costs a
        // life. Calling it inside the condition keeps the keys held every frame, and it always
        // returns 0.
        final IntSupplier lean = balancer(balancing, GameCanvas.scene.thunderStage, false, Integer.MAX_VALUE);
        waitFor(balancing, () -> lean.getAsInt() == 0 && GameCanvas.scene.stageStarted && GameView.lives < 3, 1000);
        // More than 1000 points are scored before that life is lost.
        assertTrue(GameCanvas.pendingScore > 1000);
    }

    @Test
    public void aWrongHintDigitLetsTheJumperFall() throws Exception {
        Phone phone = play(0);
        final GameView.ScrollStage stage = GameCanvas.scene.scrollStage;
        // With most set to 0 the bot presses only the bonus arrows, never a jump digit.
        final IntSupplier arrows = roofJumper(stage, new int[1], 0);
        waitFor(phone, () -> {
            int key = arrows.getAsInt();
            if (key != 0) {
                phone.press(key);
            }
            return !stage.inBonus && stage.keyArmed && stage.bonusTimer > 0;
        }, 400);
        int hint = stage.bonusSlots[5][stage.bonusSlot];
        // Presses a digit other than the hint, 3 when the hint is 1 and 1 otherwise. This clears
        // the timer and disarms the key.
        phone.press(digit(hint == 1 ? 3 : 1));
        assertEquals(0, stage.bonusTimer);
        assertFalse(stage.keyArmed);
        // With no more keys the jumper falls, and the level ends with 0 points.
        playToTheEnd(phone, () -> 0, 200);
        assertTrue(stage.falling);
        assertEquals(0, GameCanvas.pendingScore);
    }

    @Test
    public void levelTableKeepsTheFiveBestInOrder() throws Exception {
        Phone phone = play(3);
        int stage = GameCanvas.levelOrder[3];
        // Three forced level ends with these scores, each followed by a retry through entry 1.
        int[] scores = {100, 300, 200};
        for (int score : scores) {
            GameCanvas.pendingScore = score;
            GameCanvas.state = -20;
            phone.until(-20, 5);
            phone.choose(1, -5);
        }
        // The table keeps five rows in descending order, and the rows not earned stay at 0 under
        // the name COM.
        assertArrayEquals(new int[] {300, 200, 100, 0, 0}, phone.game.scores[stage]);
        assertEquals("[CBA, CBA, CBA, COM, COM]", java.util.Arrays.toString(phone.game.playerNames[stage]));
    }
}
