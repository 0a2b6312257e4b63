/*
 * Checks the demo started from the main menu: it loads level 6, then moves the hero, kills an
 * enemy and picks up coins by itself. It then returns to the menu with level 1 and no saved game,
 * and any key stops it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo: level 6 played by the moves table while no game is in progress. */
public class DemoTest extends PhoneTest {

    private void startDemo() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        // State 2 is the loading screen and state 3 the level being played, the same states a new
        // game passes through.
        phone.waitForState(2, 3000);
        phone.waitForState(3, 20000);
        assertEquals(6, phone.num("level"));
    }

    @Test
    public void demoPlaysItselfAndReturnsToTheMenu() throws Exception {
        startDemo();
        int col = phone.num("heroCol");
        Phone.waitFor(() -> phone.num("heroCol") > col + 5, 5000);
        Phone.waitFor(() -> phone.num("enemiesKilled") == 1, 10000);
        assertTrue(phone.num("coins") > 0);
        phone.waitForState(8, 10000);
        assertEquals(1, phone.num("level"));
        assertFalse((Boolean) phone.game("hasSavedGame"));
        assertEquals(0, phone.num("menuState"));
    }

    @Test
    public void aKeyEndsTheDemoAtOnce() throws Exception {
        startDemo();
        phone.frames(4);
        // Checked straight after the press's own frames, so the menu, state 8, must already be
        // showing.
        phone.press('5');
        assertEquals(8, phone.num("screenState"));
        assertEquals(1, phone.num("level"));
    }
}
