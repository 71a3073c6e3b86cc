/*
 * Starts a two-player quick game and checks that the dialog names player 1, then player 2, before
 * each race. The second race is driven differently, and the ranking dialog lists the better player
 * first, with rank and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiplayerTest {
    @Test
    public void playersRaceInTurnThenTheRankingListsThemBestFirst() {
        Phone.toMainMenu();
        Phone.press('5');
        Phone.await(120);
        Phone.press("85");
        Phone.await(65);
        // Text 72 carries one %U token, filled here with the player number.
        assertTrue(Phone.text(DCBolt.smTextboxMenu).contains("Text 72 1|"));
        Phone.pressUntil('5', 40);
        Phone.await(41);
        Phone.pressUntil('5', 65);
        assertTrue(Phone.text(DCBolt.smTextboxMenu).contains("Text 72 2|"));
        Phone.pressUntil('5', 40);
        Phone.awaitRacing();
        // the second player drives differently, so the two scores differ
        GameScreen.instance.keyPressed('5');
        Phone.sleep(2000);
        GameScreen.instance.keyReleased('5');
        Phone.await(41);
        Phone.pressUntil('5', 66);
        int first = DCBolt.smQuickGamePlayerScore[0];
        int second = DCBolt.smQuickGamePlayerScore[1];
        assertTrue(first != second);
        String ranking = first > second ? "1|Text 46 " + first + "|2|Text 46 " + second
                : "2|Text 46 " + second + "|1|Text 46 " + first;
        // Text 77 has four tokens, filled with each player's rank and score. Equal scores are
        // ruled out above, so only these two orders can occur.
        assertEquals("Text 77|" + ranking + "|", Phone.text(DCBolt.smTextboxMenu));
        Phone.pressUntil('5', 113);
    }
}
