/*
 * Stand-in for the converter's runtime bridge, which is not available. Only the member the game
 * calls is here, and it hands the lookup to the host: MicroEmulator's resource loader, which finds
 * the resource among the MIDlet's own (in its jar or on the application class path) whatever class
 * the caller passes, and returns a stream that skips and reads in full as a handset's does.
 */
package org.pelbelix;

import java.io.InputStream;

public final class MIDletBridge {
    public static InputStream getResourceAsStream(Class origClass, String name) {
        return org.microemu.Injected.getResourceAsStream(origClass, name);
    }
}
