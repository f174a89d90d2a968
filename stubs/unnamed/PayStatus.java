/*
 * Stand-in for the billing service (SMS / WAP purchase), which is outside code and not to be had
 * here. It holds only the members the game calls. No purchase can be made through it: every
 * purchase ends unpaid, so the game's purchase check stays in force.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class PayStatus {

    /** Pay mode: 1 one purchase, 0 three SMS (SequencePlayer.purchaseCount counts them). */
    public static int status;

    /** The last purchase succeeded. */
    public static boolean ok;

    /** The running purchase has ended. */
    public static boolean isFinished;

    private final SDKMIDlet midlet;

    /** Paid (1) or unpaid (0), as last told by setState. */
    private int state;

    public PayStatus(SDKMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Reports the service as reachable (0); the purchase itself is refused in start. */
    public int connect() {
        return 0;
    }

    /**
     * Ends every purchase unpaid: isFinished is set, ok stays false and no SMS is counted. The
     * answer comes from another thread after a second, as a service's reply would, while the
     * caller polls isFinished behind its wait screen.
     */
    public void start(int tries) {
        ok = false;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                isFinished = true;
            }
        }.start();
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Clears the finished flag before the next purchase; ok is kept. */
    public static void reset() {
        isFinished = false;
    }
}
