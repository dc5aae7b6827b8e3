/*
 * Stand-in for the Siemens media API's player: wraps an MMAPI player of the host and passes its
 * events on to the Siemens listener.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

import com.siemens.mp.media.control.VolumeControl;

public final class Player implements Controllable, javax.microedition.media.PlayerListener {
    private final javax.microedition.media.Player player;
    private PlayerListener listener;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    /**
     * The stub keeps only the latest listener, while MMAPI players, which this API mirrors, notify
     * every listener that was added.
     */
    public void addPlayerListener(PlayerListener newListener) {
        listener = newListener;
        player.addPlayerListener(this);
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void close() {
        player.close();
    }

    public Object getControl(String type) {
        javax.microedition.media.Control control = player.getControl(type);
        return control instanceof javax.microedition.media.control.VolumeControl
                ? new VolumeControl((javax.microedition.media.control.VolumeControl) control) : null;
    }

    public void playerUpdate(javax.microedition.media.Player source, String event, Object data) {
        listener.playerUpdate(this, event, data);
    }
}
