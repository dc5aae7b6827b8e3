/*
 * Plays one of four MIDI resources on a background thread. play stores the requested track in the
 * static currentTrack and starts a thread whose run closes any earlier player and starts a new one
 * for that track. A request for the track that is already current is ignored. stopPlayback clears
 * the track and stops the player, and end of media clears it too, so the same track can be played
 * again. All state is static, so every instance shares one player.
 */
package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;
import com.siemens.mp.media.control.VolumeControl;

import java.io.InputStream;

public final class MusicPlayer implements PlayerListener, Runnable {

	/**
	 * One loop count per track, indexed like resourceNames.
	 */
	private static final int[] loopCounts = { 1, 1, 1, 1 };

	private static final String[] resourceNames = { "JNG02", "MSC01", "SND01", "SND02" };

	private static int currentTrack;
	private static Player player;
	/**
	 * Every player created in run reports to this shared instance, not to whoever called play.
	 */
	private static PlayerListener listener = new MusicPlayer();

	public MusicPlayer() {
		currentTrack = -1;
	}

	public final void play(int track) {
		// Only indexes 0 to 3 are accepted, and only while sound is on.
		if (GameUtil.isSoundOn() && track < 4 && track >= 0 && track != currentTrack) {
			try {
				currentTrack = track;
				new Thread(this).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final synchronized void stopPlayback() {
		// Cleared first, so a playback thread that has not started its player yet starts none.
		currentTrack = -1;
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
				player = null;
			}
		}
	}

	public final void playerUpdate(Player source, String event, Object data) {
		if (event == "endOfMedia") {
			currentTrack = -1;
		}
	}

	public final void stopMusic() {
		stopPlayback();
	}

	/**
	 * Synchronized with stopPlayback, so a stop cannot land between closing the old player and
	 * starting the new one.
	 */
	public final synchronized void run() {
		try {
			if (currentTrack < 0) {
				return;
			}
			// The track before is closed, so it stops and frees its player.
			if (player != null) {
				player.close();
			}
			// Track 1, for example, loads "/MSC01.mid".
			InputStream stream = getClass().getResourceAsStream(
					new StringBuffer().append("/").append(resourceNames[currentTrack]).append(".mid").toString());
			player = Manager.createPlayer(stream, "audio/midi");
			player.prefetch();
			player.addPlayerListener(listener);
			player.setLoopCount(loopCounts[currentTrack]);

			((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
