/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves: a small
 * working replacement over MIDP 2.0 with only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /**
     * MIDP's transforms for 0, 90, 180 and 270 degrees counter-clockwise, then the same followed by
     * a horizontal flip.
     */
    private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    /**
     * A mutable MIDP image filled with the colour; MIDP's mutable images hold no alpha, so a fully
     * transparent fill is left as created.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                        int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
                        argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
            }

            /**
             * The rotation is counter-clockwise and applied before the flip; a vertical flip is a
             * horizontal one after a further half turn.
             */
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                int degrees = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    degrees += 180;
                }
                int quarter = degrees / 90 % 4;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirror ? MIRRORED[quarter] : PLAIN[quarter], x, y, anchor);
            }
        };
    }
}
