/*
 * Submits 40 and 70 to table 0, opens the score table from the main menu, and checks the lines.
 * Each line is rank, text 46 and score: 70 first, then 40, then zeros for the empty places.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighscoreTest {
    @Test
    public void theTableShowsTheSavedScoresHighestFirst() {
        Phone.toMainMenu();
        HighscoreMenu scores = GameScreen.createHighscoreMenu();
        scores.submitScore(0, new int[] { 40 }, null);
        scores.submitScore(0, new int[] { 70 }, null);
        Phone.press("885");
        Phone.await(4);
        ListMenu table = (ListMenu) Phone.field(Phone.field("highscoreMenu"), HighscoreMenu.class, "currentMenu");
        assertEquals("1. Text 46 70 |2. Text 46 40 |3. Text 46 0 |4. Text 46 0 |5. Text 46 0 |", Phone.text(table));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }
}
