/*
 * Drives the shell from boot to exit on a fresh or kept emulator record store, one scenario per
 * test, checking menu states, texts and saved records. Each test builds a Phone, walks it to a
 * state with key presses and Phone.until, then reads the statics of GameCanvas, MenuScreen and
 * GameStrings or opens the "Game" record store directly. The states are used as numbers: -4 is the
 * main menu, -17 name entry, -15 level choice, -23 the instructions and -5 play. StageTest reuses
 * enterName and assertRowsFull.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The menus around the mini-games, played through Main and GameCanvas. */
public class ShellTest {

    @Test
    public void startGoesFromLogoThroughLanguageAndSoundToTheMenu() throws Exception {
        // A fresh phone has no records, so the boot path asks for the language.
        Phone phone = new Phone(true);
        phone.until(-21, 100);
        // Five DOWN presses move from the first language row to the sixth, Turkish in the
        // GameConfig row order, and LEFT_SOFT picks it.
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-14, 10);
        // The Turkish texts are already loaded when the sound prompt shows.
        assertEquals("SES A%IK?", GameStrings.settingLabels[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-9, 5);
        // LEFT_SOFT at the prompt leaves sound on, with status 1.
        assertTrue(phone.game.soundOn);
        assertEquals(1, phone.game.soundStatus);
        phone.press(Phone.FIRE);
        phone.until(-4, 5);
        // Record 2 holds the player: a boolean, the name as UTF, then two ints. After a first
        // start the boolean is false, the name is empty and the second int is 0. The first int is
        // read only to skip it.
        RecordStore store = RecordStore.openRecordStore("Game", false);
        DataInputStream player = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        store.closeRecordStore();
        assertFalse(player.readBoolean());
        assertEquals("", player.readUTF());
        player.readInt();
        assertEquals(0, player.readInt());
    }

    /**
     * Collects the indexes the cursor visits while DOWN is pressed, until it is back on the
     * starting entry. The cap of 9 ends the loop even if the cursor never returns. Hidden entries
     * never get the cursor, so they stay out of the set.
     */
    private static TreeSet<Integer> menuEntries(Phone phone) {
        TreeSet<Integer> seen = new TreeSet<Integer>();
        int start = MenuScreen.selectedIndex;
        do {
            seen.add(MenuScreen.selectedIndex);
            phone.press(Phone.DOWN);
        } while (MenuScreen.selectedIndex != start && seen.size() < 9);
        return seen;
    }

    @Test
    public void menuShowsContinueOnlyWithANameAndMoreGamesOnlyWithTheLink() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(true);
        // With no name, entry 0 is missing; with no WAP-LINK line in the descriptor, entry 6 is
        // missing too.
        assertEquals("[1, 2, 3, 4, 5, 7]", menuEntries(phone).toString());
        phone = new Phone(true, "WAP-LINK: http://localhost/");
        phone.toMenu(true);
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", menuEntries(phone).toString());
        enterName(phone);
        // Once a name is stored and level choice is left with RIGHT_SOFT, the menu adds entry 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4, 5);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", menuEntries(phone).toString());
    }

    /** From name entry, or the menu on "Game Start" with no name: "CBA", then level choice. */
    static void enterName(Phone phone) {
        // Only the menu needs FIRE: it opens name entry from Game Start, where the cursor stands
        // when no name is stored.
        if (GameCanvas.state == -4) {
            phone.press(Phone.FIRE);
        }
        phone.until(-17, 5);
        // Two DOWN presses step the first letter two places along nameChars, from A to C. RIGHT
        // moves to the next letter and one DOWN makes it B. After the second RIGHT the third
        // letter is left at A, so the name reads CBA.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-15, 5);
        assertEquals("CBA", phone.game.playerName);
    }

    @Test
    public void newGameAsksToDeleteDataThenTakesNameLevelAndInstructionsToPlay() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        // A new name starts level choice at level 0, so two RIGHT presses give level 2.
        enterName(phone);
        phone.press(Phone.RIGHT, 2);
        assertEquals(2, GameCanvas.levelIndex);
        // RIGHT_SOFT leaves level choice for the menu, where the stored name puts the cursor on
        // entry 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4, 5);
        assertEquals(0, MenuScreen.selectedIndex);
        // With a name stored, Game Start first asks (-24) whether to delete the data. UP and then
        // FIRE answer it, and name entry follows.
        phone.choose(1, -24);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        enterName(phone);
        // LEFT steps back and wraps below level 0, so two presses from the start land on 4 of the
        // six levels.
        phone.press(Phone.LEFT, 2);
        assertEquals(4, GameCanvas.levelIndex);
        phone.press(Phone.FIRE);
        phone.until(-23, 5);
        // Level 4's instructions are checked for greedy word wrap.
        assertRowsFull(phone.game.menuBox);
        // Holding DOWN over three frames scrolls the text, which moves stateTimer off 0.
        phone.game.keyPressed(Phone.DOWN);
        phone.frames(3);
        phone.game.keyReleased(Phone.DOWN);
        phone.frame();
        assertTrue(GameCanvas.stateTimer > 0);
        phone.press(Phone.FIRE);
        // FIRE leaves the instructions for play, and level 4 builds the fire stage.
        phone.until(-5, 5);
        assertTrue(GameCanvas.sceneActive);
        assertNotNull(GameCanvas.scene.fireStage);
    }

    /**
     * Each row of the 118-px box is as long as it can be: the next row's first word would take it
     * past 16 characters.
     */
    static void assertRowsFull(TextLayout box) throws Exception {
        // spans holds two ints per row, the first being the row's start index in text. Rows are 13
        // px high, so the row count is the total height divided by 13.
        Field field = TextLayout.class.getDeclaredField("spans");
        field.setAccessible(true);
        int[] spans = (int[]) field.get(box);
        field = TextLayout.class.getDeclaredField("text");
        field.setAccessible(true);
        String text = (String) field.get(box);
        // row + 1 stays below the row count, so the next row's start exists. The first word of
        // that row ends at the next space after its first character, or at the end of the text.
        // For example, a row starting at 0 whose next word ends at 20 passes, since 20 > 16.
        for (int row = 0; row + 1 < box.getTotalHeight() / 13; row++) {
            int word = text.indexOf(' ', spans[2 * row + 2] + 1);
            word = word < 0 ? text.length() : word;
            assertTrue(text.substring(spans[2 * row], word), word - spans[2 * row] > 16);
        }
    }

    @Test
    public void continueReadsNameAndLevelBackAfterARestart() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        enterName(phone);
        phone.press(Phone.RIGHT, 4);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4, 5);
        // A phone made without fresh keeps the records. The restart finds the stored name and sets
        // the cursor on Continue, entry 0.
        phone = new Phone(false);
        phone.toMenu(false);
        assertEquals(0, MenuScreen.selectedIndex);
        // Continue goes straight to level choice, with the name and level 4 read back.
        phone.press(Phone.FIRE);
        phone.until(-15, 5);
        assertEquals("CBA", phone.game.playerName);
        assertEquals(4, GameCanvas.levelIndex);
    }

    @Test
    public void highScoresBrowseTheSixTablesAndSurviveARestart() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        enterName(phone);
        // One RIGHT picks level 1. The score is then set and state -20 is forced, so the level end
        // ranks 321 without the stage being played.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.until(-23, 5);
        phone.press(Phone.FIRE);
        phone.until(-5, 5);
        GameCanvas.pendingScore = 321;
        GameCanvas.state = -20;
        phone.until(-20, 5);
        phone = new Phone(false);
        phone.toMenu(false);
        // With a name stored the cursor starts on 0, so two DOWN presses reach the high scores
        // (-18).
        phone.choose(2, -18);
        List<String> titles = new ArrayList<String>();
        // Six RIGHT presses pass each tab once, collecting each table's title through levelOrder,
        // and wrap back to tab 0. LEFT then wraps to tab 5.
        for (int i = 0; i < 6; i++) {
            titles.add(GameStrings.levelTitles[GameCanvas.levelOrder[phone.game.selectedTab]]);
            phone.press(Phone.RIGHT);
        }
        assertEquals(0, phone.game.selectedTab);
        assertEquals(6, new TreeSet<String>(titles).size());
        phone.press(Phone.LEFT);
        assertEquals(5, phone.game.selectedTab);
        // Level 1's table, found through levelOrder, kept the score and the name across the
        // restart.
        assertEquals(321, phone.game.scores[GameCanvas.levelOrder[1]][0]);
        assertEquals("CBA", phone.game.playerNames[GameCanvas.levelOrder[1]][0]);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4, 5);
    }

    @Test
    public void soundOptionsSaveTheVolumeInRecordOne() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(true);
        // Without a name the cursor starts on Game Start (1), so two DOWN presses reach the sound
        // options at 3.
        phone.choose(2, -10);
        // These presses leave volume 2 with sound off, and LEFT_SOFT saves them.
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4, 5);
        assertEquals(2, phone.game.soundLevel);
        assertFalse(phone.game.soundOn);
        RecordStore store = RecordStore.openRecordStore("Game", false);
        // The first byte of record 1 is the volume.
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void languageChangeFromTheMenuLoadsTextsAndFont() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        assertEquals("Game Start", GameStrings.labels[1]);
        // Entry 4 opens the language list (-21). One DOWN from English picks French.
        phone.choose(3, -21);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4, 5);
        assertEquals("COMMENCER", GameStrings.labels[1]);
        // The renderer shares French's symbol array. The loaded strip has 7 px per cell over 26
        // letters, 10 digits and the symbols: 7 × (36 + 11) = 329 px.
        assertSame(GameConfig.languageSymbols[1], GameCanvas.textRenderer.symbols);
        assertEquals(7 * (36 + GameConfig.languageSymbols[1].length), GameCanvas.fontImage.getWidth());
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        // Entry 5 opens About (-8), whose text carries the MIDlet-Version from the descriptor that
        // Phone writes.
        phone.choose(4, -8);
        java.lang.reflect.Field text = TextLayout.class.getDeclaredField("text");
        text.setAccessible(true);
        assertTrue(((String) text.get(phone.game.messageBox)).contains("VERSION:1.0.0/nPUBLISHED BY"));
        // Each frame in About adds one to stateTimer.
        int scrolled = GameCanvas.stateTimer;
        phone.frames(5);
        assertEquals(scrolled + 5, GameCanvas.stateTimer);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-4, 5);
    }

    @Test
    public void moreGamesRequestsTheLinkAndEndsTheMidlet() throws Exception {
        // Collects the texts the emulator reports, so the link request can be seen.
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        // The WAP-LINK line makes entry 6 appear, and five DOWN presses from Game Start reach it.
        Phone phone = new Phone(true, "WAP-LINK: http://localhost/");
        phone.toMenu(false);
        phone.choose(5, -26);
        assertNotNull(phone.game.wapLinkImage);
        // LEFT_SOFT requests the link. The short wait gives the emulator time to report it and end
        // the MIDlet, after which a different MIDlet is current.
        phone.press(Phone.LEFT_SOFT);
        Thread.sleep(200);
        assertTrue(messages.toString(), messages.toString().contains("http://portal.example/"));
        assertNotSame(phone.midlet, Phone.current());
    }

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        // UP from Game Start skips the hidden entry 0 and wraps to Exit at 7, which asks (-7).
        // RIGHT_SOFT declines and returns to the menu with the cursor still on Exit, so FIRE asks
        // again.
        phone.choose(-1, -7);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(-4, 5);
        phone.press(Phone.FIRE);
        phone.until(-7, 5);
        // LEFT_SOFT confirms: the game loop stops and the emulator drops the MIDlet.
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.game.running);
        assertNotSame(phone.midlet, Phone.current());
    }

    @Test
    public void interruptionPausesAndTheLeftSoftkeyResumes() throws Exception {
        Phone phone = new Phone(true);
        phone.toMenu(false);
        phone.choose(4, -8);
        // Hiding and then showing the canvas turns About into the pause state -16. There FIRE
        // changes nothing, and only LEFT_SOFT returns to the state that was left.
        phone.game.hideNotify();
        phone.game.showNotify();
        phone.until(-16, 5);
        phone.press(Phone.FIRE);
        assertEquals(-16, GameCanvas.state);
        phone.press(Phone.LEFT_SOFT);
        phone.until(-8, 5);
    }
}
