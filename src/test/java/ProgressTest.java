/*
 * Wins points in a tournament race and spends them, runs a quick race, and exits with saving. It
 * then relaunches in the same JVM and checks that the first robot value, the opponent count, the
 * ghost and the best quick-race distance are all restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void tournamentProgressHighScoresAndTheGhostComeBackOnTheNextLaunch() {
        Phone.toMainMenu();
        Phone.press("85");
        Phone.await(30);
        Phone.toTournamentRace();
        Phone.await(31);
        Phone.spendPoints();
        int armour = DCBolt.smPlayerRobotData[0];
        Phone.await(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);

        Phone.press('2');
        Phone.toQuickRace();
        Phone.await(41);
        int distance = DCBolt.getFinalDistance();
        Phone.pressUntil('5', 120);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(100);
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(500);

        // The ghost is cleared first, so a non-null ghost after relaunch must have been read back
        // from its store.
        DCBolt.ghostData = null;
        Phone.toMainMenu();
        assertEquals(armour, DCBolt.smPlayerRobotData[0]);
        assertEquals(28, Phone.field("opponentCount"));
        assertNotNull(DCBolt.ghostData);
        int[][][] scores = (int[][][]) Phone.field(null, HighscoreMenu.class, "highscoreScores");
        // The best score of table 0 must equal the quick race's final distance.
        assertEquals(distance, scores[0][0][0]);
    }
}
