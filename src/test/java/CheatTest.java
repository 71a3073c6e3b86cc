/*
 * Enters a key sequence on the main menu, checks that the menu then starts with the cheat item,
 * turns a cheat on there, and races a tournament that would be lost. It then checks that points
 * are still paid out and spent, and that nothing is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theCodeOpensTheCheatItemAndTheCheatKeysActWithoutSaving() {
        Phone.toMainMenu();
        Phone.press("26376437");
        Phone.await(99);
        Phone.pressUntil('5', 113);
        // The main menu's first line must now be text 39, the item the key sequence opens.
        assertTrue(Phone.text(((ListMenu[]) Phone.field("stateMenus"))[113]).startsWith("Text 39|"));
        Phone.press("85");
        Phone.await(125);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);

        Phone.press("885");
        Phone.await(30);
        Phone.toTournamentRace();
        // holding the centre key from the start wrecks the car: without the cheat the race is lost
        GameScreen.instance.keyPressed('5');
        Phone.press('7');
        Phone.await(31);
        GameScreen.instance.keyReleased('5');
        Phone.sleep(2200);
        Phone.press('9');
        // raceState[6] is the points counter that spendPoints drains; after the '9' key it holds
        // 4.
        assertEquals(4, ((int[]) Phone.field("raceState"))[6]);
        Phone.spendPoints();
        // Spending every point on the selected part leaves the first robot value 12 above 13.
        assertEquals(13 + 12, DCBolt.smPlayerRobotData[0]);
        // Record store g is never written while the cheat is on.
        assertFalse(Phone.saved("g"));
    }
}
