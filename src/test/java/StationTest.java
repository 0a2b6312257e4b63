/*
 * Plays level 1 from a new game down into the station below its street, and checks the station
 * through GameScreen's fields. The checks cover the gate cell at row 20, column 20 and a ticket's
 * price in coins, and the tracks lane, where the train costs a life and a ladder leads back. They
 * also cover stairs up and down that keep the station as it was left, and boarding, which ends a
 * level, stores the level reached, and on level 5 ends the game into the high-score table. The
 * helpers run in order: toStation, then buyTicket, then waitForTrain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The station under level 1's street: the ticket, the train, and finishing levels and the game. */
public class StationTest extends PhoneTest {
    /** Along the street, through its final part and down its stairs to the station. */
    private void toStation() throws Exception {
        // From column 26 of the final part on lane 1, holding RIGHT reaches the stairs; screen 11
        // is the change of part, and inStation together with state 3 means the station is being
        // played.
        phone.toFinalPart();
        phone.walkTo(26);
        phone.changeLane(1);
        phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 11, 4000);
        Phone.waitFor(() -> (Boolean) phone.game("inStation") && phone.num("screenState") == 3, 10000);
        phone.frames(2);
    }

    /** Walks up to the closed gate and buys the ticket. */
    private void buyTicket() throws Exception {
        // Column 19 is where the closed gate stops the hero, and STAR buys the ticket there.
        phone.walkTo(19);
        phone.press(Phone.STAR);
        assertTrue((Boolean) phone.game("purchaseDone"));
    }

    private void waitForTrain() throws InterruptedException {
        // The train comes without any input, so the test only waits, for up to 25 seconds.
        Phone.waitFor(() -> (Boolean) phone.game("trainIn"), 25000);
    }

    @Test
    public void stairsLeadDownToTheStationWithItsClock() throws Exception {
        phone = Phone.newGame();
        toStation();
        assertEquals(Player.STARTED, phone.track(10).getState());
        assertTrue((Boolean) phone.game("inStation"));
        assertEquals(112, phone.tile(20, 20));
        int frame = phone.num("frameCounter");
        phone.frames(10);
        assertTrue(phone.num("frameCounter") >= frame + 10);
    }

    @Test
    public void ticketGateStopsTheHeroAndSellsTheTicket() throws Exception {
        phone = Phone.newGame();
        toStation();
        phone.holdUntil(Phone.RIGHT, () -> phone.num("heroCol") >= 19, 4000);
        phone.hold(Phone.RIGHT, 6);
        // Held RIGHT for six more frames, the hero stays at column 19 because the gate blocks the
        // way.
        assertEquals(19, phone.num("heroCol"));
        String[] closed = (String[]) phone.game("messages");
        assertEquals(phone.text(0), closed[0]);
        // The closed-gate message puts the price, 3, between two game texts.
        assertEquals(phone.text(1) + " 3 " + phone.text(2), closed[1]);

        // Two coins are too few: the message switches to text 6 and the gate cell stays 112.
        phone.set("coins", (byte) 2);
        phone.press(Phone.STAR);
        assertArrayEquals(new String[] { phone.text(6) }, (String[]) phone.game("messages"));
        assertEquals(112, phone.tile(20, 20));

        phone.set("coins", (byte) 5);
        phone.press(Phone.STAR);
        // With five coins the ticket costs 3, leaving 2, and the gate cell turns to 113; walking
        // on to column 23 then shows the gate lets the hero through.
        assertEquals(113, phone.tile(20, 20));
        assertEquals(2, phone.num("coins"));
        assertArrayEquals(new String[] { phone.text(10) }, (String[]) phone.game("messages"));
        phone.walkTo(23);
    }

    @Test
    public void trainHitsAHeroOnTheTracksAndALadderLeadsBack() throws Exception {
        phone = Phone.newGame();
        toStation();
        buyTicket();
        phone.walkTo(27);
        phone.changeLane(2);
        // Lane 2 puts the hero on row 24; at column 30, UP starts the climb (heroState 15) that
        // ends on lane 1, row 21.
        Phone.waitFor(() -> phone.num("heroRow") == 24, 2000);
        phone.walkTo(30);
        phone.holdUntil(Phone.UP, () -> phone.num("heroState") == 15, 2000);
        Phone.waitFor(() -> phone.num("stage") == 1 && phone.num("heroState") == 3, 3000);
        assertEquals(21, phone.num("heroRow"));

        phone.changeLane(2);
        int lives = phone.num("livesLeft");
        // Back on the tracks, the test waits for track 11 to start and for screens 14 then 3;
        // after that one life is gone and the hero stands on lane 1 past column 20.
        Phone.waitFor(() -> phone.track(11).getState() == Player.STARTED, 20000);
        phone.waitForState(14, 8000);
        phone.waitForState(3, 8000);
        assertEquals(lives - 1, phone.num("livesLeft"));
        assertEquals(1, phone.num("stage"));
        assertTrue(phone.num("heroCol") > 20);
    }

    @Test
    public void stairsUpReturnToTheStreetAndTheStationStaysAsLeft() throws Exception {
        phone = Phone.newGame();
        toStation();
        phone.walkTo(18);
        int coins = phone.num("coins");
        buyTicket();
        // Holding LEFT from the gate takes the stairs up into the street's final part, with the
        // camera within 16 pixels of -464.
        phone.holdUntil(Phone.LEFT, () -> phone.num("screenState") == 11, 4000);
        phone.waitForState(3, 10000);
        phone.frames(2);
        assertFalse((Boolean) phone.game("inStation"));
        assertTrue((Boolean) phone.game("inFinalStage"));
        assertTrue(Math.abs(phone.num("cameraX") + 464) <= 16);
        assertEquals(82, phone.tile(21, 30));

        phone.changeLane(2);
        phone.walkTo(26);
        phone.changeLane(1);
        phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 11, 4000);
        phone.waitForState(3, 10000);
        phone.frames(2);
        // Back down, the station is as it was left: the gate cell is still 113, cell 21,16 still
        // 0, and the coins are still only 3 fewer, so there was no second charge.
        assertTrue((Boolean) phone.game("inStation"));
        assertEquals(113, phone.tile(20, 20));
        assertEquals(0, phone.tile(21, 16));
        assertEquals(coins - 3, phone.num("coins"));
    }

    @Test
    public void boardingEndsTheLevelAndStoresTheLevelReached() throws Exception {
        phone = Phone.newGame();
        toStation();
        buyTicket();
        waitForTrain();
        // Key 0 with the train in boards it; state 4 ends the level with a score, and state 11
        // moves on to level 2.
        phone.press('0');
        phone.waitForState(4, 2000);
        assertTrue(phone.num("totalScore") > 0);
        phone.waitForState(11, 15000);
        assertEquals(2, phone.num("level"));
        phone.waitForState(3, 10000);
        assertFalse((Boolean) phone.game("inStation"));
        // The level reached, 2, is stored at once, and the level select then lists two entries.
        assertEquals(2, ((Number) phone.call("SaveData", "getMaxLevel")).intValue());
        phone.press(Phone.SOFT_RIGHT);
        phone.set("menuSelection", 2);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.num("entryCount"));
    }

    @Test
    public void boardingTheLastLevelWinsTheGame() throws Exception {
        // Level select on a phone that has reached level 5; UP then SELECT starts level 5.
        phone = Phone.levelSelect(5);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitForState(3, 20000);
        assertEquals(5, phone.num("level"));
        toStation();
        phone.set("coins", (byte) 5);
        buyTicket();
        waitForTrain();
        // the four levels before, as a game from level 1 leaves them
        System.arraycopy(new int[] { 100, 200, 300, 400 }, 0, (int[]) phone.game("levelScores"), 0, 4);
        phone.set("totalScore", 1000);
        phone.press('0');
        phone.waitForState(15, 2000);
        // totalScore is read once boarding has shown state 15, and back at the menu it must head
        // the high-score table.
        int score = phone.num("totalScore");
        Phone.waitFor(() -> phone.num("frameCounter") > 70, 10000);
        phone.waitForState(8, 15000);
        assertEquals(score, phone.scores()[0]);
    }
}
