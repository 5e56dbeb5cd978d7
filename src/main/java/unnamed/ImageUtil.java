package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the packed pictures and draws images with the MIDP 2.0 Sprite transforms.
 *
 * <p>Pack format, all big-endian: a short with the number of images, then for each image an int
 * length followed by that many bytes of an indexed PNG (colour type 3) stored without PLTE and
 * tRNS chunks: the 8-byte signature, the IHDR chunk (so always the first 33 bytes), the IDAT
 * chunks and IEND. A font sheet or a full-screen picture is a pack holding one image.
 *
 * <p>The palettes are RaceCanvas.dataBlocks, as MainClass reads them from paletas.bin: block p
 * holds the n data bytes of a PLTE chunk (3 bytes per colour) followed by the chunk's 4-byte CRC.
 * Loading an image splices a PLTE chunk built from the chosen block in right after IHDR and, when
 * the image's flag is set, a tRNS chunk that makes palette index 0 fully transparent; the result
 * goes to Image.createImage.
 */
public final class ImageUtil {
    /** Bytes of the PNG signature plus the IHDR chunk, after which PLTE is inserted. */
    private static final int HEADER_LENGTH = 33;
    /** A whole tRNS chunk, CRC included, giving palette index 0 alpha 0 and the rest alpha 255. */
    private static final byte[] TRANSPARENT_CHUNK = {0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 0x40, (byte) 0xe6, (byte) 0xd8, 0x66};

    /**
     * Images first..first + count - 1 of a pack. Image i of the call takes palettes[i] and flags[i];
     * an array shorter than the call, such as a one-entry array, gives entry 0 to the rest.
     */
    public Image[] loadImages(String pack, short count, short first, byte[] palettes, boolean[] flags) {
        Image[] images = new Image[count];
        DataInputStream in = open(pack);

        try {
            in.readShort();

            for (int i = 0; i < first; ++i) {
                skip(in, in.readInt());
            }

            for (int i = 0; i < count; ++i) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                images[i] = createIndexedImage(data, palettes[i < palettes.length ? i : 0], flags[i < flags.length ? i : 0]);
            }
        } catch (IOException e) {
            throw new RuntimeException(pack + ": " + e);
        } finally {
            close(in);
        }

        return images;
    }

    /**
     * Cuts the one-image pack sheet into columns x rows glyphs of cell[0] x cell[1] pixels, numbered
     * row by row from the top left.
     */
    public Image[] loadFontImages(String sheet, short columns, short rows, short[] cell, byte palette, boolean flag) {
        Image source = loadImage(sheet, palette, flag);
        Image[] glyphs = new Image[columns * rows];

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                glyphs[row * columns + column] = Image.createImage(source, column * cell[0], row * cell[1], cell[0], cell[1], 0);
            }
        }

        return glyphs;
    }

    /**
     * The only image of a one-image pack, such as a full-screen picture.
     */
    public Image loadImage(String file, byte palette, boolean flag) {
        return loadImages(file, (short) 1, (short) 0, new byte[]{palette}, new boolean[]{flag})[0];
    }

    /**
     * A width x height image of one colour; the top byte of argb is its alpha.
     */
    public static Image createColorImage(int argb, int width, int height) {
        int[] pixels = new int[width * height];

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws img at (x, y) with a Graphics anchor and a Sprite transform (0 none, 2 mirror,
     * 3 rotate 180, 5 rotate 90, 6 rotate 270).
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Repeats img from (x, y) over a width x height area. The clip is narrowed to the area while
     * drawing, so partial tiles stay inside it, and restored afterwards.
     */
    public static void tileImage(Graphics g, Image img, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int tileWidth = img.getWidth();
        int tileHeight = img.getHeight();
        g.clipRect(x, y, width, height);

        for (int tileY = y; tileY < y + height; tileY += tileHeight) {
            for (int tileX = x; tileX < x + width; tileX += tileWidth) {
                g.drawImage(img, tileX, tileY, 20);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds the whole PNG from a stored image and palette block, then decodes it.
     */
    private static Image createIndexedImage(byte[] data, int palette, boolean transparent) {
        byte[] block = RaceCanvas.dataBlocks[palette];
        int colourBytes = block.length - 4;
        int length = data.length + 8 + block.length;
        if (transparent) {
            length += TRANSPARENT_CHUNK.length;
        }

        byte[] png = new byte[length];
        System.arraycopy(data, 0, png, 0, HEADER_LENGTH);
        int pos = HEADER_LENGTH;
        png[pos++] = (byte) (colourBytes >>> 24);
        png[pos++] = (byte) (colourBytes >>> 16);
        png[pos++] = (byte) (colourBytes >>> 8);
        png[pos++] = (byte) colourBytes;
        png[pos++] = 'P';
        png[pos++] = 'L';
        png[pos++] = 'T';
        png[pos++] = 'E';
        System.arraycopy(block, 0, png, pos, block.length);
        pos += block.length;
        if (transparent) {
            System.arraycopy(TRANSPARENT_CHUNK, 0, png, pos, TRANSPARENT_CHUNK.length);
            pos += TRANSPARENT_CHUNK.length;
        }

        System.arraycopy(data, HEADER_LENGTH, png, pos, data.length - HEADER_LENGTH);
        return Image.createImage(png, 0, png.length);
    }

    private DataInputStream open(String path) {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new RuntimeException(path + " not found");
        }

        return new DataInputStream(stream);
    }

    private static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                throw new EOFException();
            }

            count -= skipped;
        }
    }

    private static void close(DataInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
