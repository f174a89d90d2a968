package unnamed;

/**
 * Vendor helper kept in Game.helper. The game calls nothing on it but the constructor.
 */
public final class Notifier {

    public Notifier() {
    }
}
