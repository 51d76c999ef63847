package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import main.GameView;

public final class MainMIDlet extends MIDlet
{
    /** Game's drawing surface */
    GameView canvas;

    /** Constructor: Initializes drawing canvas and requests the MIDlet to be resumed */
    public MainMIDlet()
    {
        canvas = new GameView(this);
        // GameView is built before the resume request, so startApp can always make it current. The
        // request asks the application manager to move the MIDlet into the active state, which
        // calls startApp.
        resumeRequest();
    }

    /** This function is automatically called when the game is paused */
    public final void pauseApp()
    {
        //Call GameView's global pause function first:
        canvas.pause();
        //finally, mark game as paused:
        notifyPaused();
    }

    /** This function is automatically called when the game is resumed (also the first time it's called) */
    public final void startApp()
    {
        //mark the game's canvas as the displayable surface:
        Display.getDisplay( this ).setCurrent( canvas );
    }

    /** This function is automatically called when the game is exited */
    public final void destroyApp( boolean forced )
    {
        //Mark game as terminated:
        notifyDestroyed();
    }

}
