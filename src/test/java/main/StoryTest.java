/*
 * The methods run in name order on one game from a first start. Play leads to the difficulty menu,
 * and item 12 starts level 1's briefing. Play then breaks barrels, gathers a rune orb and rage,
 * and finishes the level into level 2. d_ stands apart, drawing a sheet's frames both ways.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.SpriteSheet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode from a first start, played through level 1 as a player would */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Harness {
    @Test
    public void a_storyStartsWithTheBriefing() {
        toMainMenu();
        choose(19);
        await("the difficulty menu", () -> view.menu.screen == 5 && menuIdle());
        choose(12);
        await("level 1's briefing", () -> stage() != null && stage().state == 3, 15000);
        assertEquals(1, GameView.level);
        // Difficulty item 12 stores 0 in settings[7].
        assertEquals(0, GameView.settings[7]);
        press(SOFT_RIGHT);
        awaitPlaying();
    }

    @Test
    public void b_fightingBreaksBarrelsAndCollectsPickups() {
        int gold = GameView.gold;
        play("a barrel's gold is collected", () -> GameView.gold >= gold + 500, 120000);
        play("a rune orb is picked up", () -> Sprite2.rageTimer > 0, 120000);
        assertTrue(stage().runeOrbs != null);
        play("rage", () -> Sprite2.rageOn, 60000);
    }

    @Test
    public void c_levelOneCompletesAndLevelTwoStarts() {
        play("level complete", () -> stage().state == 10, 2120000);
        await("level 2", () -> GameView.level == 2 && stage().state == 12);
        // settings[5] holds the saved current level, the slot that savedProgress writes.
        assertEquals(2, GameView.settings[5]);
    }

    /** A frame flagged as mirrored fills the box that drawFrame clips for it, one frame width right of its unflipped place; a flat box mirrored is the same box */
    @Test
    public void d_aFrameFlaggedMirroredIsDrawnInItsBox() {
        SpriteSheet frames = new SpriteSheet("0GUI", 0);
        for (int frame = 1; frame < frames.mirrored.length; frame++) {
            // Drawn unflipped one frame width to the right, for example at 150 for a frame 30
            // wide, it must match the mirrored draw at 120.
            int[] plain = drawn(frames, 120 + frames.frameWidth[frame], frame);
            frames.mirrored[frame] = true;
            assertArrayEquals("frame " + frame, plain, drawn(frames, 120, frame));
        }
    }

    /**
     * Draws one frame at (x, 120) on a blank 240 by 240 image and returns its pixels, so two draws
     * can be compared.
     */
    static int[] drawn(SpriteSheet sheet, int x, int frame) {
        Image image = Image.createImage(240, 240);
        Graphics g = image.getGraphics();
        sheet.drawFrame(g, x, 120, frame);
        int[] pixels = new int[240 * 240];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 240);
        return pixels;
    }
}
