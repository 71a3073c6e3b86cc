/*
 * Launches with no key presses and checks that the game passes through states -1, 0 and 2 on its
 * own. The load counter must run past 100 before the main menu, state 113, appears.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadBarAndTitleLeadToTheMainMenuOnTheirOwn() {
        Phone.launch();
        Phone.await(-1);
        Phone.await(0);
        Phone.await(2);
        assertTrue("startup steps ran to 100", DCBolt.smVar[0] > 100);
        Phone.await(113);
    }
}
