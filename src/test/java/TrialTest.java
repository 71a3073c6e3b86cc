/*
 * Plays a quick race in trial mode and checks that only the "s" record is saved. It then expects
 * the trial to reach buy or exit after the time limit, with the buy address among the emulator
 * messages.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TrialTest {
    @Test
    public void trialPlaySavesNoProgressAndEndsInBuyOrExitAfterTheTimeLimit() throws IOException {
        // Collects the text of every emulator message so the buy address can be checked once the
        // game ends.
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.launch("--propertiesjad", Phone.jad("DCHOC-11: 35"));
        Phone.await(6);
        Phone.press('5');
        Phone.await(1);
        assertTrue(DCBolt.smFreeTrialMode);
        Phone.pressUntil('5', 113);
        Phone.toQuickRace();
        Phone.await(41);
        Phone.pressUntil('5', 120);
        // Of these four records, only "s" may be written during trial play.
        assertTrue(Phone.saved("s"));
        assertFalse(Phone.saved("g"));
        assertFalse(Phone.saved("hs"));
        assertFalse(Phone.saved("ghost"));
        Phone.press('5');
        Phone.await(6);
        Phone.press('5');
        Phone.sleep(500);
        assertTrue(Phone.ended());
        assertTrue(messages.toString().contains("http://localhost/buy"));
    }
}
