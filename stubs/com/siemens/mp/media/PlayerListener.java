/* Stand-in for the Siemens media API's player listener (see Manager). */
package com.siemens.mp.media;

public interface PlayerListener {
    void playerUpdate(Player source, String event, Object data);
}
