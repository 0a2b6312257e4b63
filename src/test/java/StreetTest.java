/*
 * Drives level 1 of the game through the inherited phone helper. Each test starts a game (new,
 * from the menu or from level select), presses or holds keys and walks the hero to map columns. It
 * then waits on conditions with time limits and asserts on game fields read by name. Some tests
 * set fields or write into the tileMap array to force a case, such as low hitPoints or a blocked
 * column. The vibration counter on Handset is static and outlives a game, so tests compare it
 * before and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Level 1's street, played with the handset's keys. */
public class StreetTest extends PhoneTest {
    /** Walks to the first enemy, an enemy of type 0. */
    private void toFirstEnemy() throws Exception {
        // Column 34 is where the tests below meet enemy 0, which a new game sets to type 0.
        phone.walkTo(34);
    }

    @Test
    public void newGameLoadsLevelOneStreet() throws Exception {
        // Tile 88 at row 22, column 13 is the cell a later test expects to read 0 once the hero
        // has walked past it.
        phone = Phone.newGame();
        assertEquals(1, phone.num("level"));
        assertEquals(3, phone.num("livesLeft"));
        assertEquals(0, phone.num("coins"));
        assertEquals(10, phone.num("hitPoints"));
        assertEquals(22, phone.num("heroRow"));
        assertEquals(88, phone.tile(22, 13));
        assertEquals(0, phone.enemyNum(0, "type"));
        assertEquals(1, phone.enemyNum(1, "type"));
        assertTrue((Boolean) phone.enemy(0, "active"));
    }

    @Test
    public void walkingJumpingLaneChangeAndView() throws Exception {
        phone = Phone.newGame();
        int col = phone.num("heroCol");
        int cameraX = phone.num("cameraX");
        phone.hold(Phone.RIGHT, 6);
        // Walking right raises heroCol while cameraX falls, so the view scrolls through negative
        // camera values.
        assertTrue(phone.num("heroCol") > col);
        assertTrue(phone.num("cameraX") < cameraX);
        phone.hold(Phone.LEFT, 4);
        // Facing 4 follows a left move, and the jump loop relies on it to know which way the
        // column should change.
        assertEquals(4, phone.num("heroFacing"));
        phone.walkTo(12);
        int ground = phone.num("groundLevel");
        for (int key : new int[] { Phone.UP, '3', '1' }) {
            int before = phone.num("heroCol");
            // Each key is held until cameraY rises above groundLevel, then the test waits for it
            // to return and for heroState to leave 1. Facing 4 means the column must fall, any
            // other facing that it must rise. '1' must end facing 4 and '3' facing 2; for UP the
            // expected value is the facing itself, so only the column check applies.
            phone.holdUntil(key, () -> phone.num("cameraY") > ground, 2000);
            Phone.waitFor(() -> phone.num("cameraY") == ground && phone.num("heroState") != 1, 2000);
            assertTrue(phone.num("heroFacing") == 4 ? phone.num("heroCol") < before : phone.num("heroCol") > before);
            assertEquals(key == '1' ? 4 : key == '3' ? 2 : phone.num("heroFacing"), phone.num("heroFacing"));
        }
        phone.walkTo(10);
        phone.changeLane(2);
        // The two lanes sit on rows 24 and 22, two rows apart.
        assertEquals(24, phone.num("heroRow"));
        phone.changeLane(1);
        assertEquals(22, phone.num("heroRow"));
        // '#' takes cameraY below ground and back, while STAR takes it above.
        phone.press('#');
        Phone.waitFor(() -> phone.num("cameraY") < ground, 2000);
        Phone.waitFor(() -> phone.num("cameraY") == ground, 4000);
        phone.press(Phone.STAR);
        Phone.waitFor(() -> phone.num("cameraY") > ground, 2000);
    }

    @Test
    public void stepLadderLedgeAndLongFall() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(11);
        phone.walkTo(9);
        // After turning left at column 9, UP is held until heroState 1, then the test waits for
        // state 3. Three frames later the hero must be on row 21, column 7.
        phone.holdUntil(Phone.UP, () -> phone.num("heroState") == 1, 2000);
        Phone.waitFor(() -> phone.num("heroState") == 3, 2000);
        phone.frames(3);
        assertEquals(21, phone.num("heroRow"));
        assertEquals(7, phone.num("heroCol"));
        phone.walkTo(25);
        // UP at column 25 climbs to row 7. Walking along it to 28 must add a coin without losing
        // hitPoints, and walking off at 31 lands on row 22 one hit point down.
        phone.holdUntil(Phone.UP, () -> phone.num("heroRow") == 7, 4000);
        int coins = phone.num("coins");
        phone.walkTo(28);
        phone.frames(3);
        assertEquals(7, phone.num("heroRow"));
        assertEquals(coins + 1, phone.num("coins"));
        assertEquals(10, phone.num("hitPoints"));
        phone.walkTo(31);
        Phone.waitFor(() -> phone.num("heroRow") == 22 && phone.num("heroState") == 3, 4000);
        assertEquals(9, phone.num("hitPoints"));
    }

    @Test
    public void swipeHurtsTheEnemyAheadUntilItDies() throws Exception {
        phone = Phone.newGame();
        toFirstEnemy();
        // Two SELECT presses at the first enemy bring its health to 0 and end it, adding 50 to the
        // score and one coin.
        assertTrue((Boolean) phone.game("hintMode"));
        int coins = phone.num("coins");
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        Phone.waitFor(() -> !(Boolean) phone.enemy(0, "active"), 3000);
        assertEquals(0, phone.enemyNum(0, "health"));
        assertEquals(1, phone.num("enemiesKilled"));
        assertEquals(50, phone.num("totalScore"));
        assertEquals(coins + 1, phone.num("coins"));
    }

    @Test
    public void pounceBreaksBlocksAndWalkingPushesTheCrate() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(10);
        phone.press('0');
        Phone.waitFor(() -> phone.num("heroRow") == 24 && phone.num("heroState") == 3, 2000);
        phone.walkTo(13);
        // The first block leaves tile 88, which walking on collects as a coin; the second leaves 0
        // and opens the way to the crate.
        pounce(88);
        phone.holdUntil(Phone.RIGHT, () -> phone.num("coins") == 1, 2000);
        phone.walkTo(19);
        pounce(0);
        // The crate column is read before pushing, so a larger column afterwards shows that
        // holding RIGHT moved it.
        int crate = crateColumn();
        pushRight();
        phone.hold(Phone.RIGHT, 8);
        assertTrue(crateColumn() > crate);
    }

    /**
     * Scans row 24 across 64 columns for tile 87 and returns the first match, or -1 when there is
     * none, which fails the comparison after the push.
     */
    private int crateColumn() {
        for (int col = 0; col < 64; col++) {
            if (phone.tile(24, col) == 87) {
                return col;
            }
        }
        return -1;
    }

    /** Walks right until the hero pushes against a block. */
    private void pushRight() throws Exception {
        phone.holdUntil(Phone.RIGHT, () -> phone.num("heroState") == 13, 4000);
    }

    /** Fire beside a block: the pounce breaks it, leaving the given tile. */
    private void pounce(int leaves) throws Exception {
        // The next column on row 24 must hold tile 94 or 125. SELECT puts heroState at 7 at once,
        // and the wait lasts until that cell reads the given tile and the hero is back in state 3.
        int col = phone.num("heroCol") + 1;
        assertTrue(phone.tile(24, col) == 94 || phone.tile(24, col) == 125);
        phone.press(Phone.SELECT);
        assertEquals(7, phone.num("heroState"));
        Phone.waitFor(() -> phone.tile(24, col) == leaves && phone.num("heroState") == 3, 3000);
    }

    @Test
    public void pickupsAndTheHintLook() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(14);
        // By column 14 two coins are taken and the row 22, column 13 cell is cleared. By column 18
        // livesLeft is 4 and hint mode shows texts 7 and 8.
        assertEquals(2, phone.num("coins"));
        assertEquals(0, phone.tile(22, 13));
        phone.walkTo(18);
        assertEquals(4, phone.num("livesLeft"));
        assertTrue((Boolean) phone.game("hintMode"));
        assertArrayEquals(new String[] { phone.text(7), phone.text(8) }, (String[]) phone.game("messages"));
        phone.press(Phone.SELECT);
        // SELECT in hint mode sets swipeDone. UP then makes cameraOffset negative, and DOWN raises
        // it again.
        assertTrue((Boolean) phone.game("swipeDone"));
        phone.press(Phone.UP);
        int up = phone.num("cameraOffset");
        assertTrue(up < 0);
        phone.press(Phone.DOWN);
        assertTrue(phone.num("cameraOffset") > up);
    }

    @Test
    public void enemiesPatrolSpotAttackAndThrow() throws Exception {
        phone = Phone.newGame();
        int x = phone.enemyNum(0, "x");
        // a run of blocks from the enemy's row to the top of the map, ahead of it as it scans
        byte[] map = (byte[]) phone.game("tileMap");
        // A tileMap row spans 192 bytes, three per column, so row * 192 + 35 * 3 + 1 is byte 1 of
        // column 35; for row 2 that is 384 + 105 + 1 = 490.
        byte[] column = new byte[24];
        for (int row = 0; row < 24; row++) {
            column[row] = map[row * 192 + 35 * 3 + 1];
            map[row * 192 + 35 * 3 + 1] = 94;
        }
        phone.walkTo(31);
        Phone.waitFor(() -> phone.enemyNum(0, "x") != x && phone.enemyNum(0, "dir") == 1, 5000);
        // Putting the saved bytes back lets the second half run on the unchanged street.
        for (int row = 0; row < 24; row++) {
            map[row * 192 + 35 * 3 + 1] = column[row];
        }
        toFirstEnemy();
        Phone.waitFor(() -> phone.num("hitPoints") < 10, 8000);
        assertTrue((Boolean) phone.enemy(0, "active"));

        // Wiping and stopping the first game lets a fresh one jump to the final part, where enemy
        // 0 is type 2 and must throw with phase above 0 before hitPoints drop.
        Phone.wipe();
        phone.stop();
        phone = Phone.newGame();
        phone.toFinalPart();
        assertEquals(2, phone.enemyNum(0, "type"));
        phone.changeLane(1);
        phone.walkTo(16);
        int health = phone.num("hitPoints");
        Phone.waitFor(() -> (Boolean) phone.enemy(0, "throwing") && phone.enemyNum(0, "phase") > 0, 8000);
        Phone.waitFor(() -> phone.num("hitPoints") < health, 8000);
    }

    @Test
    public void hitsVibrateOnlyWithTheSecondSettingOn() throws Exception {
        phone = Phone.newGame();
        // Only growth during this game counts, since the static counter carries earlier
        // vibrations.
        int vibrations = Phone.Handset.vibrations;
        toFirstEnemy();
        Phone.waitFor(() -> phone.num("hitPoints") < 10, 8000);
        assertTrue(Phone.Handset.vibrations > vibrations);
        phone.stop();

        phone = Phone.atMenu();
        // Entry 3, DOWN and SELECT turn vibrationOn off; after entry 0 starts a game, a hit must
        // leave the counter unchanged.
        phone.set("menuSelection", 3);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.game("vibrationOn"));
        phone.press(Phone.SOFT_RIGHT);
        phone.set("menuSelection", 0);
        phone.newGameFromMenu();
        int before = Phone.Handset.vibrations;
        toFirstEnemy();
        Phone.waitFor(() -> phone.num("hitPoints") < 10, 8000);
        assertEquals(before, Phone.Handset.vibrations);
    }

    @Test
    public void healthKioskSellsHealthWhileCoinsAndRefillsLast() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(21);
        phone.set("hitPoints", (byte) 4);
        phone.frames(3);
        int refills = phone.num("kioskRefills");
        // With hitPoints forced to 4 at column 21, refills must be (9 - 3) / 2 = 3. STAR then
        // gives 9 hitPoints for all the coins and one refill.
        assertEquals((9 - 3) / 2, refills);
        phone.press(Phone.STAR);
        assertEquals(9, phone.num("hitPoints"));
        assertEquals(0, phone.num("coins"));
        assertEquals(refills - 1, phone.num("kioskRefills"));
        phone.frames(8);
        phone.press(Phone.STAR);
        assertArrayEquals(new String[] { phone.text(6) }, (String[]) phone.game("messages"));
        phone.set("kioskRefills", (byte) 0);
        phone.set("coins", (byte) 2);
        // With no refills and two coins, STAR shows text 9 and keeps both coins.
        phone.press(Phone.STAR);
        assertArrayEquals(new String[] { phone.text(9) }, (String[]) phone.game("messages"));
        assertEquals(2, phone.num("coins"));
    }

    @Test
    public void lostLivesRestartTheStreetThenGameOverStoresTheScore() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(25);
        phone.set("hitPoints", (byte) 1);
        // With one hit point, the long fall from row 7 costs a life: state 14 comes, then state 3
        // with full hitPoints and cameraX back at -96.
        phone.holdUntil(Phone.UP, () -> phone.num("heroRow") == 7, 4000);
        int lives = phone.num("livesLeft");
        phone.walkTo(31);
        phone.waitForState(14, 4000);
        phone.waitForState(3, 8000);
        assertEquals(lives - 1, phone.num("livesLeft"));
        assertEquals(10, phone.num("hitPoints"));
        assertEquals(-96, phone.num("cameraX"));

        toFirstEnemy();
        // Past cameraX -464, a death restarts at -464 instead of -96.
        phone.holdUntil(Phone.RIGHT, () -> phone.num("cameraX") < -464, 2000);
        phone.set("hitPoints", (byte) 1);
        phone.waitForState(14, 10000);
        phone.waitForState(3, 8000);
        assertEquals(lives - 2, phone.num("livesLeft"));
        assertEquals(-464, phone.num("cameraX"));
        phone.set("livesLeft", (byte) 1);

        phone.set("totalScore", 321);
        phone.set("hitPoints", (byte) 1);
        int coins = phone.num("coins");
        phone.walkTo(35);
        phone.waitForState(7, 10000);
        phone.waitForState(8, 15000);
        assertFalse((Boolean) phone.game("hasSavedGame"));
        // On the last life the game reaches state 8 with no saved game. The only stored score is
        // the total plus 25 per coin; with 321 and 2 coins that is 371.
        assertArrayEquals(new int[] { 321 + coins * 25 }, phone.scores());
    }

    @Test
    public void streetPartsKeepCoinsBlocksAndEnemiesBothWays() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(14);
        phone.toFinalPart();
        phone.changeLane(1);
        phone.walkTo(13);
        assertEquals(0, phone.tile(22, 12));
        assertEquals(0, phone.tile(22, 13));
        int enemyHealth = phone.enemyNum(0, "health");
        // Walking back left must find the taken coins still gone, byte 2 of row 24, column 13 at
        // 125, and enemy 0 again type 0.
        phone.holdUntil(Phone.LEFT, () -> !(Boolean) phone.game("inFinalStage") && phone.num("screenState") == 3, 5000);
        assertEquals(0, phone.tile(22, 13));
        assertEquals(0, phone.tile(22, 14));
        assertEquals(125, ((byte[]) phone.game("tileMap"))[24 * 192 + 13 * 3 + 2]);
        assertEquals(0, phone.enemyNum(0, "type"));
        phone.enterFinalPart();
        phone.frames(2);
        assertEquals(0, phone.tile(22, 12));
        // Re-entering must keep the cleared cell and the enemy's health.
        assertEquals(enemyHealth, phone.enemyNum(0, "health"));
    }

    @Test
    public void pauseResumesAndTheMenuContinuesTheSameGame() throws Exception {
        phone = Phone.newGame();
        phone.walkTo(15);
        // SOFT_LEFT sets screenState 0, and frames then leave heroCol still. A second press
        // returns to 3. SOFT_RIGHT opens screenState 8 with a saved game and entry 1 selected,
        // where SELECT continues at the same column and coins.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.num("screenState"));
        int col = phone.num("heroCol");
        phone.frames(3);
        assertEquals(col, phone.num("heroCol"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, phone.num("screenState"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.num("screenState"));
        assertTrue((Boolean) phone.game("hasSavedGame"));
        assertEquals(1, phone.num("menuSelection"));
        phone.press(Phone.SELECT);
        phone.waitForState(3, 10000);
        phone.frames(2);
        assertEquals(col, phone.num("heroCol"));
        assertEquals(2, phone.num("coins"));

        // the phone pauses the MIDlet (a call comes in) and resumes it: the game goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet());
        access.pauseApp();
        access.startApp();
        phone.frames(2);
        assertEquals(3, phone.num("screenState"));
        assertEquals(col, phone.num("heroCol"));
    }

    @Test
    public void levelSelectListsLevelsReachedAndStartsTheChosenOne() throws Exception {
        // Reaching level 3 lists three entries in menuState 5. UP selects entry 2, and a second UP
        // with SELECT starts level 2 with three lives.
        phone = Phone.levelSelect(3);
        assertEquals(5, phone.num("menuState"));
        assertEquals(3, phone.num("entryCount"));
        phone.press(Phone.UP);
        assertEquals(2, phone.num("menuSelection"));
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitForState(3, 20000);
        assertEquals(2, phone.num("level"));
        assertEquals(3, phone.num("livesLeft"));
    }
}
