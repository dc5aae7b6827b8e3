/* Stand-in for the Siemens media API's volume control: sets the level of the host's control. */
package com.siemens.mp.media.control;

public final class VolumeControl {
    private final javax.microedition.media.control.VolumeControl control;

    public VolumeControl(javax.microedition.media.control.VolumeControl control) {
        this.control = control;
    }

    public int setLevel(int level) {
        return control.setLevel(level);
    }
}
