/*
 * The methods run in name order on one game, each starting where the last left off. The help and
 * credits pages open from the main menu and scroll, and the high-score table shows its defaults.
 * Exit comes last because it stops the game, and it leaves the language setting at the 0 that
 * toMainMenu's answers chose.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's pages, as a player opens them one after another; exit comes last */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {
    @Test
    public void a_helpScrollsAndReturns() {
        toMainMenu();
        choose(21);
        await("the help page", () -> view.state == 65);
        assertEquals(GameView.getString(81), field(view, "pageText"));
        // A scroll position past 20000 shows that the text has moved on by itself.
        await("the help text scrolls", () -> GameView.scrollPos > 20000);
        press(SOFT_RIGHT);
        await("back in the main menu", () -> view.state == 32);
    }

    @Test
    public void b_creditsScroll() {
        choose(22);
        await("the credits", () -> view.state == 66);
        // The credits page shows GameView.creditsText rather than a string from the language
        // table.
        assertEquals(GameView.creditsText, field(view, "pageText"));
        await("the credits scroll", () -> GameView.scrollPos > 20000);
        press(SOFT_RIGHT);
        await("back in the main menu", () -> view.state == 32);
    }

    @Test
    public void c_highScoreTableShowsTheDefaults() {
        await("the menu", () -> view.menu.ready && menuIdle());
        choose(50);
        await("the high-score table", () -> view.menu.state == 2);
        assertEquals("Olaf", view.highScores[0][0]);
        assertEquals("15000", view.highScores[0][1]);
        // The defaults descend from 15000 in the first row to 11000 in the fifth.
        assertEquals("11000", view.highScores[4][1]);
        press(SOFT_RIGHT);
        await("back in the main menu", () -> view.menu.state == 0);
    }

    @Test
    public void z_exitAsksThenShutsDown() {
        choose(16);
        await("the exit question", () -> view.menu.screen == 4 && menuIdle());
        press(FIRE);
        await("the game stops", () -> view.stopped);
        assertTrue(GameView.settings[12] == 0);
    }
}
