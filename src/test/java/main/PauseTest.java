/*
 * The methods run in name order on one level, started from saved level 2. The pause menu toggles
 * sound and vibration, opens help and resumes. The phone pausing the app leaves the level in its
 * pause menu after the app resumes, and exit returns to the main menu.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu in a level, and the phone pausing the app */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends Harness {
    @Test
    public void a_pauseMenuTogglesSoundAndVibrationShowsHelpAndContinues() {
        toMainMenu();
        savedProgress(2, 2, 0, 3);
        continueStory();
        awaitPlaying();
        int sound = GameView.settings[13], vibration = GameView.settings[14];
        // The item to pick follows the current value: 25 when sound is on and 26 when it is off;
        // vibration picks 29 or 28 the same way.
        pauseMenu(sound != 0 ? 25 : 26);
        await("sound toggled", () -> GameView.settings[13] != sound);
        pauseMenu(vibration != 0 ? 29 : 28);
        await("vibration toggled", () -> GameView.settings[14] != vibration);
        pauseMenu(21);
        await("the in-game help", () -> stage().state == 7);
        press(SOFT_RIGHT);
        await("back in the pause menu", () -> stage().state == 6);
        pauseMenu(48);
        await("the level goes on", () -> stage().state == 12);
    }

    @Test
    public void b_thePhonePausingTheAppBringsBackThePauseMenu() throws Exception {
        MIDletAccess app = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        app.pauseApp();
        assertTrue(view.paused);
        assertEquals(6, stage().state);
        app.startApp();
        sleep(500);
        assertEquals(false, view.paused);
        // Resuming clears paused but keeps the stage in state 6, so play goes on only once
        // continue is picked.
        assertEquals(6, stage().state);
        pauseMenu(48);
        await("the level goes on", () -> stage().state == 12);
    }

    @Test
    public void c_exitLeavesForTheMainMenu() {
        pauseMenu(39);
        await("the exit question", () -> stage().state == 8);
        press(FIRE);
        await("the main menu", () -> view.state == 32);
    }
}
