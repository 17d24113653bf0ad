/*
 * Plays the track named by TrackList through the MIDP media API, keeping one current player in
 * midiPlayer. play releases any earlier track, then creates, realizes and prefetches a player set
 * to loop, and starts it when asked. stopAll, and setEnabled through it, also stop every player in
 * the players array. While disabled, play does nothing. Failures in the media calls are ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer {
  private Player[] players = new Player[16];
  private Player midiPlayer;
  private boolean enabled = true;

  public final void setEnabled(boolean enabled) {
    stopAll();
    this.enabled = enabled;
  }

  public final void stopAll() {
    for (int i = 0; i < 16; i++) {
      if (players[i] != null) {
        try {
          players[i].stop();
          players[i].close();
          players[i] = null;
        } catch (Exception e) {
        }
      }
    }
    stopMidi();
  }

  public final void play(int id, boolean startPlaying) {
    if (!enabled) {
      return;
    }

    int trackCount = TrackList.getCount();
    if (trackCount <= 0) {
      return;
    }

    String path = TrackList.getTrackPath();
    // A track still loaded is stopped and released before the next one replaces it.
    stopMidi();
    try {
      InputStream stream = getClass().getResourceAsStream(path);
      if (path.endsWith(".mid")) {
        midiPlayer = Manager.createPlayer(stream, "audio/midi");
      }
      midiPlayer.realize();
    } catch (Exception e) {
    }

    try {
      if (midiPlayer == null) {
        return;
      }
      midiPlayer.prefetch();
      // -1 loops indefinitely; it is set before start. Without startPlaying the track is only
      // prefetched.
      midiPlayer.setLoopCount(-1);
      if (startPlaying) {
        midiPlayer.start();
      }
    } catch (Exception e) {
    }
  }

  public final void stopMidi() {
    if (midiPlayer != null) {
      try {
        midiPlayer.stop();
        midiPlayer.close();
        midiPlayer = null;
      } catch (Exception e) {
        // If stop or close fails, midiPlayer keeps its reference.
        return;
      }
    }
  }

  /**
   * Sets the volume of the playing track; level runs from 0 to 1000.
   */
  public final void setVolume(int level) {
    try {
      VolumeControl volume = (VolumeControl) midiPlayer.getControl("VolumeControl");
      if (volume != null) {
        // VolumeControl takes 0 to 100, so 750 becomes 75.
        volume.setLevel(level / 10);
      }
    } catch (Exception e) {
    }
  }

  public final int getState() {
    if (midiPlayer != null) {
      // Returns the Player state constant, or -1 when no track is loaded.
      return midiPlayer.getState();
    }
    return -1;
  }
}
