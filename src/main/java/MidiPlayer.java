/*
 * Holds one MMAPI Player for a MIDI resource. loadMusic closes any previous player, creates,
 * realizes and prefetches a new one set to loop without end, and fetches its volume control. play
 * restarts the track with a given loop count, and stop halts it only while it is playing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Simple wrapper class for playing MIDI music.
 */
public class MidiPlayer implements PlayerListener {
	Player player;
	VolumeControl volumeControl;
	boolean looping = true;

	public MidiPlayer(String filename) {
		loadMusic(filename);
	}

	/**
	 * Loads a MIDI file using the given resource path.
	 */
	public void loadMusic(String midi) {
		InputStream inputStream = null;
		try {
			inputStream = GameWorld.openResource(getClass(), midi);
			if (player == null) {
				player = Manager.createPlayer(inputStream, "audio/midi");
			} else {
				// A second load stops and closes the old player before replacing it.
				player.stop();
				player.close();
				player = null;
				player = Manager.createPlayer(inputStream, "audio/midi");
			}
			if (player != null) {
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				// A loop count of -1 repeats forever until play sets another count.
				player.setLoopCount(-1);
			}
			// getControl returns null when the device offers no volume control.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		} catch (IOException e) {
			e.printStackTrace();
			// On failure, the partly built player and the stream are closed.
			release(inputStream);
		} catch (MediaException e) {
			e.printStackTrace();
			release(inputStream);
		}
	}

	/**
	 * Closes what a failed load left open.
	 */
	private void release(InputStream inputStream) {
		if (player != null) {
			player.close();
			player = null;
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the loaded track.
	 */
	public void play(int loops) {
		if (player != null) {
			try {
				player.stop();
				// The player is stopped first because setLoopCount is not allowed on a started
				// player.
				player.setLoopCount(loops);
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the playing track.
	 */
	public void stop() {
		if (player != null) {
			// 400 is Player.STARTED; stop is called only on a playing track.
			if (player.getState() == 400) {
				try {
					player.stop();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Player events are received but ignored.
	 */
	public void playerUpdate(Player source, String event, Object eventData) {

	}
}
