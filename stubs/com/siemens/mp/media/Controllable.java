/* Stand-in for the Siemens media API's Controllable (see Manager). */
package com.siemens.mp.media;

public interface Controllable {
    Object getControl(String type);
}
