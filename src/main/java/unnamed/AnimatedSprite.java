package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames side by side in one image, drawn at a position. The position is the
 * frame's top left corner, or the point setRefPixel names inside the frame.
 */
public final class AnimatedSprite {
    public int frame;
    public int frames;
    public int frameWidth;
    public int frameHeight;
    public int x;
    public int y;
    /** Pixels a falling sprite moves down per tick. */
    public int speed = 3;
    public boolean visible = true;
    private final Image image;
    private int[] sequence;
    private int refX;
    private int refY;
    private int transform;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frames = image.getWidth() / frameWidth;
        sequence = new int[frames];
        for (int i = 0; i < frames; i++) {
            sequence[i] = i;
        }
    }

    public final int getFrameCount() {
        return sequence.length;
    }

    public final void setFrame(int index) {
        frame = index;
    }

    /** Steps to the next entry of the sequence, wrapping to the first. */
    public final void nextFrame() {
        frame = (frame + 1) % sequence.length;
    }

    public final void setFrameSequence(int[] newSequence) {
        sequence = newSequence;
        frame = 0;
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Sets the point inside the frame that the position names. */
    public final void setRefPixel(int newRefX, int newRefY) {
        refX = newRefX;
        refY = newRefY;
    }

    /** Sets the Sprite transform (TRANS_NONE .. TRANS_MIRROR_ROT90) the frame is drawn with. */
    public final void setTransform(int newTransform) {
        transform = newTransform;
    }

    public final void paint(Graphics g) {
        if (visible) {
            g.drawRegion(image, sequence[frame] * frameWidth, 0, frameWidth, frameHeight, transform, x - refX, y - refY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
