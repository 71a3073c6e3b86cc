/*
 * Opens help pages and the about page from the main menu. The right soft key returns each to where
 * it was opened: states 106 and 109 back to 102, and 102 and 116 back to the main menu, 113.
 */
import org.junit.Test;

public class MenuPagesTest {
    @Test
    public void helpPagesAndAboutGoBackWhereTheyWereOpenedFrom() {
        Phone.toMainMenu();
        Phone.press("888");
        Phone.press('5');
        Phone.await(102);
        Phone.press('5');
        Phone.await(106);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(102);
        Phone.press("8885");
        Phone.await(109);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(102);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        Phone.press("85");
        Phone.await(116);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
    }
}
