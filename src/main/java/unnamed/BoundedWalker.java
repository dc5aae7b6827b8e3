package unnamed;

/**
 * An actor with an id. playMode 0 is steered by the keys (the player, id 0); the others get the
 * given mode (1 steers itself).
 */
public abstract class BoundedWalker extends Actor {
    public final int id;
    public final int playMode;

    public BoundedWalker(int id, int otherMode) {
        this.id = id;
        this.playMode = id == 0 ? 0 : otherMode;
    }
}
