/*
 * Drives the main menu through key presses on a fresh phone and reads GameScreen's fields back. It
 * covers the splash, title and menu start, moving and wrapping the selection, and opening each
 * entry. It also checks that settings and high scores survive a restart, that help scrolling stops
 * at its limits, that exit stores the score, and that the title track follows the sound setting.
 * Restarts share the in-memory record stores, so a value written before phone.stop is read back by
 * the next Phone.start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends PhoneTest {
    @Test
    public void startGoesFromSplashThroughTitleToMenu() throws Exception {
        phone = Phone.start();
        assertEquals(9, phone.num("screenState"));
        phone.waitForState(1, 10000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(8, 3000);
        assertEquals(0, phone.num("menuState"));
    }

    @Test
    public void menuMovesWrapsAndOpensEachEntry() throws Exception {
        phone = Phone.atMenu();
        // From entry 0, UP wraps to 7, the last of eight entries, and DOWN wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(7, phone.num("menuSelection"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuSelection"));
        // Number keys 8 and 2 move the selection just as DOWN and UP do.
        phone.press('8');
        assertEquals(1, phone.num("menuSelection"));
        phone.press('2');
        assertEquals(0, phone.num("menuSelection"));
        assertFalse((Boolean) phone.game("hasSavedGame"));
        assertEquals("Demo", ((String[]) phone.game("menuTexts"))[17]);
        // entries 2..6 open level select, settings, high scores, help and about
        int[] opens = { 5, 1, 2, 4, 3 };
        for (int entry = 2; entry <= 6; entry++) {
            for (int i = 0; i < entry; i++) {
                phone.press(Phone.DOWN);
            }
            // Even entries are opened with SELECT and odd ones with SOFT_LEFT, so both keys are
            // covered.
            phone.press(entry % 2 == 0 ? Phone.SELECT : Phone.SOFT_LEFT);
            assertEquals(opens[entry - 2], phone.num("menuState"));
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(0, phone.num("menuState"));
            // Reset so that the next round's DOWN presses count from entry 0.
            phone.set("menuSelection", 0);
        }
    }

    @Test
    public void settingsToggleAreStoredAndComeBack() throws Exception {
        phone = Phone.atMenu();
        assertTrue((Boolean) phone.game("soundOn"));
        assertTrue((Boolean) phone.game("vibrationOn"));
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        assertEquals(1, phone.num("menuState"));
        // SELECT on the first settings line switches sound off, and SOFT_LEFT on the second line
        // switches vibration off.
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.game("soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) phone.game("vibrationOn"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("menuState"));
        phone.stop();

        // The restarted MIDlet must read both flags back from the record stores, since the earlier
        // screen is gone.
        phone = Phone.start();
        phone.waitForState(1, 10000);
        assertFalse((Boolean) phone.game("soundOn"));
        assertFalse((Boolean) phone.game("vibrationOn"));
    }

    @Test
    public void highScoresListBestFirstAndClear() throws Exception {
        phone = Phone.atMenu();
        // Six scores go into a five-place table, so 100, the lowest, is the one left out.
        for (int score : new int[] { 300, 100, 700, 200, 500, 600 }) {
            phone.call("SaveData", "saveScore", score);
        }
        phone.stop();
        // After the restart, the table comes from SaveData's static initialiser reading the store.
        phone = Phone.atMenu();
        assertArrayEquals(new int[] { 700, 600, 500, 300, 200 }, phone.scores());
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        assertEquals(2, phone.num("menuState"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("menuState"));
        assertEquals(5, phone.scores().length);
        // Back on the high-scores entry, SELECT then SOFT_LEFT clears the table and returns to the
        // menu.
        phone.set("menuSelection", 4);
        phone.press(Phone.SELECT);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.num("menuState"));
        assertEquals(0, phone.scores().length);
        // The clear is checked in the store as well as in memory.
        assertEquals(0, ((int[]) phone.call("SaveData", "loadScores")).length);
    }

    @Test
    public void helpScrollsAndStopsAtBothEnds() throws Exception {
        phone = Phone.atMenu();
        phone.set("menuSelection", 5);
        phone.press(Phone.SELECT);
        assertEquals(4, phone.num("menuState"));
        phone.press(Phone.UP);
        assertEquals(0, phone.num("menuSelection"));
        int lines = ((String[]) phone.game("menuTexts")).length;
        // The lowest scroll value: with 60 text lines it is -(60-39-2-15) = -4, and three extra
        // DOWN presses check that scrolling stops there.
        int bottom = -(lines - 39 - 2 - 15);
        assertTrue(bottom < -1);
        for (int i = 0; i < -bottom + 3; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(bottom, phone.num("menuSelection"));
        phone.press(Phone.UP);
        assertEquals(bottom + 1, phone.num("menuSelection"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("menuState"));
        // Leaving help restores the selection to the help entry.
        assertEquals(5, phone.num("menuSelection"));
    }

    @Test
    public void exitEndsTheMidletAndStoresItsScore() throws Exception {
        phone = Phone.atMenu();
        phone.set("totalScore", 1234);
        phone.press(Phone.UP);
        // A bare keyPressed, without press's frame waits, because the MIDlet ends on this key; UP
        // has made entry 7 the selection.
        phone.display().keyPressed(Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet(), 3000);
        phone = Phone.atMenu();
        // The next start finds 1234, set just before exit, as the only stored score.
        assertArrayEquals(new int[] { 1234 }, phone.scores());
    }

    @Test
    public void titleTrackPlaysOnlyWithSoundOn() throws Exception {
        phone = Phone.start();
        phone.waitForState(1, 10000);
        assertEquals(Player.STARTED, phone.track(0).getState());
        // Settings is entry 3, and the second SELECT switches sound off before the stop.
        phone.press(Phone.SOFT_LEFT);
        phone.set("menuSelection", 3);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.stop();

        phone = Phone.start();
        phone.waitForState(1, 10000);
        // With sound off, no track is started on the title screen.
        for (Player player : phone.tracks()) {
            assertNotSame(Player.STARTED, player.getState());
        }
    }
}
