/*
 * The methods run in name order. a_ turns vibration on and German in through the menus, b_ reads
 * the string table in each language directly, and c_ saves scores. a_ and c_ then restart the game
 * and check that the stored values are read back.
 */
package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import common.MainMIDlet;

/** Settings and scores written to RMS and read back by a new start of the game */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Harness {
    /**
     * Stops the current view and shows a new GameView on the same MIDlet, which loads what was
     * stored. view must point at the new one so that later waits watch the new screen.
     */
    static void restart() {
        view.stopped = true;
        MainMIDlet midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        GameView restarted = new GameView(midlet);
        Display.getDisplay(midlet).setCurrent(restarted);
        view = restarted;
    }

    @Test
    public void a_settingsAreKeptAfterARestart() {
        toMainMenu();
        choose(20);
        await("the settings menu", () -> view.menu.screen == 2 && menuIdle());
        choose(28);
        assertEquals(1, GameView.settings[14]);
        await("the settings menu", () -> view.menu.screen == 2 && menuIdle());
        choose(44);
        await("the language menu", () -> view.menu.screen == 3 && menuIdle());
        choose(31);
        assertEquals("Spielen", GameView.getString(19));
        restart();
        await("the splash after a restart", () -> view.state == 64);
        assertEquals(1, GameView.settings[12]);
        assertEquals(1, GameView.settings[14]);
        assertEquals("Spielen", GameView.getString(19));
        assertEquals("Vibration an", GameView.getString(29));
    }

    @Test
    public void b_stringTableReadsBothLanguages() {
        view.loadLanguage(0);
        assertEquals(2, view.languageCount);
        assertEquals("Play", GameView.getString(19));
        String help = GameView.getString(81);
        assertEquals(help, GameView.getString(81));
        String briefing = GameView.getString(80);
        assertEquals(true, briefing.startsWith("<A"));
        view.loadLanguage(1);
        assertEquals("Spielen", GameView.getString(19));
        assertEquals("\u00dcberleben", GameView.getString(71));
        assertEquals(false, briefing.equals(GameView.getString(80)));
        assertEquals(false, help.equals(GameView.getString(81)));
        // Index 5 is past the two languages, yet the strings read are the English ones.
        view.loadLanguage(5);
        assertEquals("Play", GameView.getString(19));
    }

    @Test
    public void c_highScoresInsertInOrderAndAreReadBack() {
        // A score enters only if it beats the fifth row: 11000 ties it and is refused, while 12500
        // and 99000 both enter.
        assertEquals(false, view.saveScore("LOW", new int[] { 11000 }, false));
        assertEquals(true, view.saveScore("MID", new int[] { 12500 }, false));
        assertEquals(true, view.saveScore("TOP", new int[] { 99000 }, false));
        // Each entry pushes the lowest row out, so after both inserts only three defaults stay,
        // between TOP and MID.
        String[][] expected = { { "TOP", "99000" }, { "Olaf", "15000" }, { "Bjorn", "14000" }, { "Sven", "13000" }, { "MID", "12500" } };
        restart();
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i][0], view.highScores[i][0]);
            assertEquals(expected[i][1], view.highScores[i][1]);
        }
    }
}
