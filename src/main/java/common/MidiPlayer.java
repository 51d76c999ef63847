package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Wraps one MIDI player. Every failure is swallowed, so callers never see an exception and play or
 * stop simply do nothing when no player exists.
 */
public final class MidiPlayer
{
  //==========================================================================
  // internal members
  //==========================================================================

  private Player player;

  //==========================================================================
  // initialization and shutdown subroutines
  //==========================================================================

  public final void load(String audio)
  {
    //open resource file
    InputStream input = getClass().getResourceAsStream("/" + audio + ".mid");

    //open player
    try
    {
      //prefetch
      player = Manager.createPlayer(input, "audio/midi");
      // Prefetch acquires the player's resources now, so start() has less to do. A missing
      // resource or a player error leaves playback silent.
      player.prefetch();

      //close stream
      input.close();
    }
    catch(Throwable e)
    {
    }
  }

  /**
   * Stops before closing. The field is cleared afterwards, so calling this again is a no-op.
   */
  public final void release()
  {
    //stop audio
    stop();

    //release audio
    if(player != null)
    {
      //close player
      player.close();

      //nullify
      player = null;
    }
  }

  //==========================================================================
  // playback subroutines
  //==========================================================================

  public final void play(boolean loop)
  {
    //stop audio
    stop();

    //play audio if possible
    if(player == null) return;
    // A loop count of -1 repeats indefinitely and 1 plays once.
    try
    {
      //set loop
      player.setLoopCount(loop ? -1 : 1);

      //play audio
      player.start();
    }
    catch(Throwable e)
    {
    }
  }

  public final void stop()
  {
    //stop audio if possible
    if(player == null) return;
    try
    {
      player.stop();
    }
    catch(Throwable e)
    {
    }
  }
}
