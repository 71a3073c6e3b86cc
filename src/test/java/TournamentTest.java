/*
 * Wins a tournament race against the first opponent, then checks the awarded points, the move to
 * the next opponent, and that the "g" record is written only after the points are spent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void aWinGivesUpgradePointsToSpendAndSavesTheProgress() {
        Phone.toMainMenu();
        Phone.press("85");
        Phone.await(30);
        assertEquals(28, Phone.field("currentOpponent"));
        Phone.toTournamentRace();
        assertEquals("the first opponent brings no cars", 0, RaceEngine.carIndices.length);
        Phone.await(31);
        int points = ((int[]) Phone.field("raceState"))[5];
        assertTrue("a point for the win and one for each goal reached", points >= 1);
        // Points beyond the one for the win must match the set bits of this opponent's entry.
        assertEquals(points - 1, Integer.bitCount(DCBolt.smOpponentRobotData[28][16]));
        assertFalse(Phone.saved("g"));
        Phone.spendPoints();
        // Each point adds three to a base of 13, so two points give 19.
        assertEquals(13 + 3 * points, DCBolt.smPlayerRobotData[0]);
        assertEquals(28, Phone.field("opponentCount"));
        assertEquals(27, Phone.field("currentOpponent"));
        assertTrue(Phone.saved("g"));
    }
}
