package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One picture of a vector resource (screens.bvg, tracks.bvg): filled rectangles drawn at the
 * sprite's position. The file holds an entry count byte, then for each entry a rectangle count
 * byte and per rectangle x, y, width and height as shorts and an RGB int.
 */
public final class ResourceSprite {
    private int[] rects;
    private int x;
    private int y;

    public ResourceSprite(String file, int index) {
        DataInputStream in = new DataInputStream(GameUtil.openResource(file));
        try {
            in.readUnsignedByte();
            for (int e = 0; e <= index; e++) {
                rects = new int[in.readUnsignedByte() * 5];
                for (int i = 0; i < rects.length; i++) {
                    rects[i] = i % 5 == 4 ? in.readInt() : in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < rects.length; i += 5) {
            g.setColor(rects[i + 4]);
            g.fillRect(x + rects[i], y + rects[i + 1], rects[i + 2], rects[i + 3]);
        }
    }
}
