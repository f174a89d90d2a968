/*
 * Stand-in for the vendor SDK base class, which is outside code and not to be had here. It holds only
 * the members the game calls: the running instance, application properties, quit, pause and resume.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {

    /** The running MIDlet. */
    public static SDKMIDlet a;

    /** Accumulated paint time in ms. */
    public long b;

    /** Paused: set by b(), cleared by a(). */
    public boolean c;

    /** Time base of the key events and the uptime: the start time in ms. */
    public long d;

    protected SDKMIDlet() {
        a = this;
        d = System.currentTimeMillis();
    }

    /** Application property (JAD or manifest attribute), or null. */
    public static String a(String name) {
        return a.getAppProperty(name);
    }

    /** Quits the application. */
    public static void c() {
        try {
            a.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        a.notifyDestroyed();
    }

    /** Resume. */
    public abstract void a();

    /** Pause. */
    public abstract void b();
}
