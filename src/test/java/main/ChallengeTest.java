package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenge: Surtr's arena first, fought and beaten as a player would, then the next boss; beating the table's last entry ends on the closing screen */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest extends Harness {
    /**
     * Highest level 10 is saved first, so the game-mode menu offers item 72 and the run starts at
     * level 3 against Surtr, kind 18.
     */
    @Test
    public void a_startsAtSurtrGoesOnToTheNextBossAndEndsOnTheClosingScreen() {
        toMainMenu();
        savedProgress(10, 10, 0, 3);
        toGameModes();
        choose(72);
        awaitPlaying();
        assertEquals(3, GameView.level);
        assertEquals(2, stage().mode);
        Sprite2 surtr = Sprite2.boss;
        assertEquals(18, surtr.kind);
        beatSurtr();
        assertFalse("Surtr is beaten", surtr.enabled);
        awaitPlaying();
        assertEquals(6, GameView.level);
        assertEquals(19, Sprite2.boss.kind);
        // Sets the stage counter to the table's last entry, so the boss that follows is the last
        // one and beating it ends the run.
        stage().stage = 3;
        // Captured once, so the condition keeps checking this boss object even if Sprite2.boss is
        // reassigned later.
        Sprite2 last = Sprite2.boss;
        play("the last boss is beaten", () -> !last.enabled, 300000);
        await("the closing screen", () -> stage() != null && stage().state == 20 && GameView.getString(78).equals(GameScreen.labels[0]));
    }

    /** Garm opens his fight with a leap and lands on one of the playfield's rows, in fixed point; so he does when Surtr fell while the camera was still catching up with the hero */
    @Test
    public void b_garmLandsFromHisLeapOnTheField() {
        toMainMenu();
        toGameModes();
        choose(72);
        awaitPlaying();
        stage().stage = 1;
        beatSurtr();
        // Sets scrolling right after Surtr falls, so Garm's fight starts while the camera is still
        // moving.
        stage().scrolling = true;
        awaitPlaying();
        Sprite2 garm = Sprite2.boss;
        assertEquals(20, garm.kind);
        // An array so the lambda can set it. The condition becomes true only on the first check
        // after state 34 has been seen and then left.
        boolean[] leapt = { false };
        play("Garm lands", () -> (leapt[0] |= garm.state == 34) && garm.state != 34, 60000);
        int landing = (Integer) field(garm, "velY");
        // velY is fixed point with 10 fraction bits, as the harness's >> 10 shows. A whole row
        // such as 56 << 10 = 57344 leaves 0 in the low bits.
        assertEquals("landing row " + landing, 0, landing & 1023);
    }

    /** Plays until the level changes, which stays, as the short loading states can pass while the test player strikes; or until the run ends */
    static void beatSurtr() {
        // Also ends when the stage is gone or in state 20, so a run lost at this boss fails the
        // caller's assertion instead of timing out.
        play("Surtr is beaten", () -> GameView.level != 3 || stage() == null || stage().state == 20, 300000);
    }
}
