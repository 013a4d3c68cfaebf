import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the menu music, the short tones of the game events and the vibrations. Without a music
 * player every call still returns.
 */
final class Loader {
    private Player player;

    /**
     * Makes the looping music player; when that fails there is no music.
     */
    final void init() {
        try {
            InputStream in = getClass().getResourceAsStream("/m.mid");
            player = Manager.createPlayer(in, "audio/midi");
            // -1 loops the music until it is stopped.
            player.setLoopCount(-1);
            // Realized here, so a player that cannot be prepared fails now.
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    final void refresh() {
        // The old player is closed first, so the music stops until playMusic starts the new one.
        close();
        init();
    }

    /**
     * Called on every menu frame: starts the music only when it is on and not already playing.
     */
    final void playMusic() {
        // The STARTED check makes the call on every frame harmless while the music plays.
        if (player == null || !MainMenu.musicOn || player.getState() == Player.STARTED)
            return;
        try {
            // Applied at every start, so a volume changed in the menu takes effect.
            setVolume(MainMenu.musicVolume);
            player.start();
        } catch (Exception e) {
        }
    }

    final void stopMusic() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    final void setVolume(int level) {
        if (player == null)
            return;
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // Without a VolumeControl the player keeps its own level.
        if (volume != null)
            volume.setLevel(level);
    }

    final void onItemCollected() {
        // playTone takes a MIDI note number and a duration in milliseconds.
        tone(84, 150);
    }

    final void onBlockDestroyed() {
        tone(60, 100);
    }

    final void onCollision() {
        vibrate(200);
    }

    final void onLifeLost() {
        vibrate(500);
    }

    final void onGameOver() {
        vibrate(1000);
    }

    private void tone(int note, int duration) {
        // Tones obey the music switch and volume.
        if (!MainMenu.musicOn)
            return;
        try {
            Manager.playTone(note, duration, MainMenu.musicVolume);
        } catch (Exception e) {
        }
    }

    private void vibrate(int duration) {
        // Durations are in milliseconds.
        if (MainMenu.vibrationOn)
            Display.getDisplay(GameMidlet.midlet).vibrate(duration);
    }
}
