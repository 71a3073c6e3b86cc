/*
 * Opens the exit prompt, state 100, from the main menu. The right soft key backs out without
 * writing settings store s; the left soft key writes it and ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theExitMenuCancelsOrSavesTheSettingsAndEnds() {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(100);
        assertFalse(Phone.saved("s"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(500);
        assertTrue(Phone.saved("s"));
        assertTrue(Phone.ended());
    }
}
