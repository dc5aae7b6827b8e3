/*
 * Starts the MIDlet and drives its frame loop. The first startApp sets ServerConnection's retry
 * count, mode and server URL from three app properties, or from defaults when any of them is
 * missing. It then builds MainCanvas, queues its first screen, shows it and starts the loop; a
 * later startApp only resumes. The loop is not one long-lived thread: each run draws one frame and
 * reschedules itself through Display.callSerially. pauseGame breaks that chain, and resumeGame
 * starts a new one.
 */
package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.MusicPlayer;
import unnamed.ServerConnection;

public class MIDletController extends MIDlet implements Runnable {

	/**
	 * Set on the first startApp; its null check is what tells a first start from a restart after
	 * pauseApp.
	 */
	private static MIDletController instance;
	public static Display display;

	private boolean paused = false;

	public MainCanvas canvas;

	private Thread gameThread;
	private boolean running;
	private int fps;

	private static MusicPlayer musicPlayer;

	public static final MIDletController getInstance() {
		return instance;
	}

	public final void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);

			// Read optional JAD/manifest params
			if (super.getAppProperty("param_1") != null && super.getAppProperty("param_2") != null
					&& super.getAppProperty("param_3") != null) {
				// A non-numeric param_1 or param_2 makes parseInt throw out of startApp before any
				// canvas exists.
				ServerConnection.retryCount = Integer.parseInt(super.getAppProperty("param_1").trim());
				ServerConnection.mode = Integer.parseInt(super.getAppProperty("param_2").trim());
				ServerConnection.serverUrl = super.getAppProperty("param_3").trim();
			} else {
				ServerConnection.retryCount = 3;
				ServerConnection.mode = 1;
				ServerConnection.serverUrl = "http://scores.example/Receiver.do";
			}

			instance.canvas = new MainCanvas();
			instance.canvas.queueScreen(0, 0, -1);

			display.setCurrent(instance.canvas);

			// Launch the main game-loop thread
			instance.startGameThread();
		} else {
			instance.resumeGame();
		}
	}

	public final void pauseApp() {
		pauseGame();
	}

	/**
	 * The paused guard makes repeated pauses harmless, and the lock keeps pause and resume from
	 * interleaving.
	 */
	public final synchronized void pauseGame() {
		if (!paused) {
			paused = true;
			instance.canvas.pauseScreen();
			instance.stopGameThread();
		}
	}

	public final synchronized void resumeGame() {
		if (paused) {
			paused = false;
			instance.canvas.resumeScreen();
			instance.startGameThread();
		}
	}

	public final void destroyApp(boolean unconditional) {}

	public final void quit() {
		notifyDestroyed();
	}

	private void startGameThread() {
		instance.gameThread = new Thread(instance);
		instance.running = true;
		instance.gameThread.start();
	}

	/**
	 * The running thread is not interrupted; clearing these fields only stops its frame from
	 * rescheduling.
	 */
	private void stopGameThread() {
		instance.gameThread = null;
		instance.running = false;
	}

	/**
	 * Draws one frame, then paces it. A 40 ms frame gives fps 25 and sleeps 60 ms, so each frame
	 * spans at least 100 ms.
	 */
	public final void run() {
		try {
			long startTime = System.currentTimeMillis();
			// A frame still sleeping when the game is paused and resumed belongs to the old loop:
			// it queues no more frames once startGameThread has begun a new one.
			Thread loop = gameThread;

			canvas.tick();
			canvas.render();

			canvas.flushGraphics();

			// A frame that finds the game paused still draws once but queues no successor.
			if (!paused) {
				long elapsed;

				if ((elapsed = System.currentTimeMillis() - startTime) > 0L) {
					fps = (int) (1000L / elapsed);
				}

				// Enforce a minimum 100 ms frame interval (≈ 10 FPS cap)
				if (elapsed < 100L) {
					Thread.sleep(100L - elapsed);
				} else {
					Thread.yield();
				}

				if (instance.running && loop == gameThread) {
					display.callSerially(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getFps() {
		return fps + 1;
	}

	/**
	 * Created on first use and shared by every caller.
	 */
	public static final MusicPlayer getMusicPlayer() {
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer();
		}
		return musicPlayer;
	}
}
