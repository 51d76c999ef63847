/*
 * a_ saves a highest level of 5, which offers two tiers in the level select; item 75 starts level
 * 4 in mode 3. b_ then loads each story level from 1 to 10 in turn, straight from the main menu.
 * It checks each level's triggers, barrels and enemies with sheets, and its boss where one is set.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest extends Harness {
    @Test
    public void a_levelSelectOffersTheTiersReachedAndEntersOne() {
        toMainMenu();
        savedProgress(5, 5, 0, 3);
        toGameModes();
        choose(73);
        await("the tiers", () -> view.menu.screen == 6 && menuIdle());
        assertEquals(2, menuItems()[6].length);
        choose(75);
        awaitPlaying();
        assertEquals(3, stage().mode);
        assertEquals(4, GameView.level);
    }

    /** Each story level as the loader reads it: the hero, its locked zones with enemies, barrels, its end, and its boss */
    @Test
    public void b_everyStoryLevelLoadsWhatItsJobsNeed() {
        // Indexed by level number, with 0 meaning no boss is checked; level 8, for example, must
        // load a boss of kind 20.
        int[] bossKinds = { 0, 0, 0, 18, 0, 0, 19, 0, 20, 0, 21 };
        for (int level = 1; level <= 10; level++) {
            // A final copy of the loop counter, which the lambda below needs.
            int expected = level;
            view.stage.setState(19, -1);
            await("the menu", () -> view.state == 32);
            GameView.level = level;
            GameView.settings[8] = 3;
            view.setState(16);
            await("level " + level, () -> GameView.level == expected && stage() != null && stage().state == 12 && Sprite2.hero != null);
            boolean end = false, zone = false;
            // Trigger type 1 ends the level and type 0 locks a zone, the same numbering the level
            // tool writes.
            for (int[] trigger : stage().triggers) {
                end |= trigger[0] == 1;
                zone |= trigger[0] == 0;
            }
            assertTrue("level " + level + " ends", end);
            assertTrue("level " + level + " locks a zone", zone);
            assertTrue("level " + level + " has a barrel", Sprite2.enemyIndices.length > 0);
            int enemies = 0;
            for (Sprite2 actor : Sprite2.actors) {
                // Kinds 1 to 16 count as enemies; 17 and above are left out.
                if (actor.kind > 0 && actor.kind < 17) {
                    enemies++;
                    assertNotNull("level " + level + " kind " + actor.kind + " has its sheet", actor.sheet);
                }
            }
            assertTrue("level " + level + " has enemies", enemies > 0);
            if (bossKinds[level] != 0) {
                assertEquals("level " + level + "'s boss", bossKinds[level], Sprite2.boss.kind);
                assertNotNull(stage().bossSheet);
            }
        }
    }
}
