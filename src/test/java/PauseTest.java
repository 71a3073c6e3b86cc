/*
 * Pauses a quick race with the right soft key and checks that the distance holds while paused and
 * grows after resuming. It then sends the MIDlet through pauseApp and startApp, retries the race
 * from the pause state, 115, and leaves through the confirmation in state 121.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void aRacePausesResumesWhereItWasRetriesAndLeavesAfterConfirming() {
        Phone.toMainMenu();
        Phone.toQuickRace();
        Phone.awaitRacing();
        Phone.sleep(500);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(115);
        int raced = RaceEngine.getDistanceTravelled();
        Phone.sleep(500);
        assertTrue("the race stands still while paused", raced == RaceEngine.getDistanceTravelled());
        Phone.press('5');
        Phone.await(40);
        Phone.sleep(500);
        assertTrue("the race goes on from where it was", RaceEngine.getDistanceTravelled() > raced);

        // A pause from the host must also land in the pause menu. startApp only resumes, because
        // the loop thread already exists.
        DChocMIDlet.getInstance().pauseApp();
        Phone.await(115);
        DChocMIDlet.getInstance().startApp();
        Phone.sleep(300);
        Phone.press("85");
        Phone.await(65);
        Phone.pressUntil('5', 40);
        Phone.awaitRacing();
        // A distance below the one read while paused shows that the race began anew.
        assertTrue("retry starts the race again", RaceEngine.getDistanceTravelled() < raced);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(115);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(121);
        // In state 121 the right soft key cancels back to 115; the left soft key confirms and
        // reaches the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(115);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(121);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(113);
    }
}
