/*
 * The methods run in name order on one game. a_ stores progress at level 4 with 2500 gold and two
 * lives, continues it, and checks that story mode 0 resumes with those values. It then exits
 * through the pause menu to the main menu, where b_ picks start over.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saved progress: continue where the story stopped, or start it over */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends Harness {
    @Test
    public void a_continueLoadsTheSavedLevel() {
        toMainMenu();
        savedProgress(4, 4, 2500, 2);
        continueStory();
        awaitPlaying();
        assertEquals(4, GameView.level);
        assertEquals(0, stage().mode);
        assertEquals(2500, GameView.gold);
        assertEquals(2, Sprite2.livesLeft);
        pauseMenu(39);
        await("the exit question", () -> stage().state == 8);
        press(FIRE);
        await("the main menu", () -> view.state == 32);
    }

    @Test
    public void b_startOverResetsTheProgress() {
        toStoryMenu();
        choose(23);
        await("the start-over question", () -> view.menu.screen == 7 && menuIdle());
        choose(64);
        await("the difficulty menu", () -> view.menu.screen == 5 && menuIdle());
        assertEquals(0, GameView.gold);
        choose(14);
        await("level 1's briefing", () -> stage() != null && stage().state == 3, 15000);
        assertEquals(1, GameView.level);
        // Difficulty item 14 stores 2 in settings[7], while the highest level in settings[9] keeps
        // the 4 that a_ saved.
        assertEquals(2, GameView.settings[7]);
        assertEquals(4, GameView.settings[9]);
    }
}
