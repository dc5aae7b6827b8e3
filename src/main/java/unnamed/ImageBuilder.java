package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Recolours a palette PNG: addPart sets one PLTE entry, build recomputes that chunk's CRC and
 * creates the image. CLDC has no java.util.zip, so the CRC-32 is computed here.
 */
public final class ImageBuilder {
    private final byte[] png;
    private int paletteStart = -1;
    private int paletteLength;

    public ImageBuilder(byte[] png) {
        this.png = png;
        // Chunks follow the 8-byte signature: a 4-byte length, a 4-byte type, data and a CRC.
        for (int pos = 8; pos + 8 <= png.length && paletteStart < 0; ) {
            int length = readInt(pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                paletteStart = pos + 8;
                paletteLength = length;
            }
            pos += 12 + length;
        }
    }

    public final void addPart(int index, int rgb) {
        int at = paletteStart + 3 * index;
        if (paletteStart >= 0 && 3 * index + 3 <= paletteLength) {
            png[at] = (byte) (rgb >> 16);
            png[at + 1] = (byte) (rgb >> 8);
            png[at + 2] = (byte) rgb;
        }
    }

    public final Image build() {
        if (paletteStart >= 0) {
            // The CRC covers the chunk type and data.
            int crc = crc32(paletteStart - 4, paletteLength + 4);
            int end = paletteStart + paletteLength;
            png[end] = (byte) (crc >>> 24);
            png[end + 1] = (byte) (crc >>> 16);
            png[end + 2] = (byte) (crc >>> 8);
            png[end + 3] = (byte) crc;
        }
        return Image.createImage(png, 0, png.length);
    }

    private int readInt(int pos) {
        return (png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | (png[pos + 3] & 0xff);
    }

    private int crc32(int from, int length) {
        int crc = 0xffffffff;
        for (int i = from; i < from + length; i++) {
            crc ^= png[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            }
        }
        return ~crc;
    }
}
