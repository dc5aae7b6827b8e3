package unnamed;

/**
 * Something placed in the race world: a position, the sprite drawn there and the box it covers.
 */
public abstract class Actor {
    public int posX;
    public int posY;
    public AnimatedSprite sprite;
    public final Bounds bounds = new Bounds();

    public static final class Bounds {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /** Gives the actor its sprite; an actor has one, in slot 0. */
    public final void attachSprite(AnimatedSprite newSprite, int index) {
        sprite = newSprite;
        setPosition(posX, posY);
    }

    /** Moves the actor, its sprite and its bounds; the position is the centre of the frame. */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        sprite.setPosition(x, y);
        bounds.width = sprite.frameWidth;
        bounds.height = sprite.frameHeight;
        bounds.x = x - bounds.width / 2;
        bounds.y = y - bounds.height / 2;
    }
}
