/*
 * Races a quick game holding the centre key, checks the result dialog against the engine's
 * figures, and checks that the best score and the ghost are saved. A second quick race must then
 * have the saved ghost as its only opponent, and the ghost must drive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest {
    @Test
    public void aRaceShowsItsResultSavesTheBestAndIsRacedAgainstNextTime() {
        Phone.toMainMenu();
        Phone.toQuickRace();
        Phone.awaitRacing();
        GameScreen.instance.keyPressed('5');
        Phone.await(41);
        GameScreen.instance.keyReleased('5');
        int distance = DCBolt.getFinalDistance();
        assertTrue(distance > 0);
        assertEquals(distance, DCBolt.smQuickGamePlayerScore[0]);
        // Text 76 carries five tokens, one per figure after the score line. The travelled value is
        // divided by 1000 and the spin by 1024 before being shown.
        assertEquals("a new best, then score, seconds and the race's other figures",
                "Text 75|Text 76|Text 46 " + distance + "|" + RaceEngine.getDistanceTravelled() / 1000 + "|"
                + RaceEngine.getFinishedCount() + "|" + RaceEngine.getTotalSpin() / 1024 + "|" + RaceEngine.getPasses() + "|",
                Phone.text(DCBolt.smTextboxMenu));
        assertTrue(Phone.saved("hs"));
        assertTrue(Phone.saved("ghost"));
        Phone.pressUntil('5', 120);
        Phone.press('5');
        Phone.await(65);
        assertNotNull(DCBolt.ghostData);
        Phone.pressUntil('5', 40);
        assertEquals("the ghost is the one opponent", 1, RaceEngine.carIndices.length);
        Phone.awaitRacing();
        Phone.sleep(1000);
        // Car positions are compared with startOffset shifted right by 8, on the same scale, so a
        // larger value means the ghost has left its start.
        assertTrue("the ghost drives", RaceEngine.getCarPositions()[0] > RaceEngine.startOffset >> 8);
        assertEquals("the ghost holds the control to the end, as the run it replays did",
                256, Phone.field(null, RaceEngine.class, "eventValue"));
    }
}
