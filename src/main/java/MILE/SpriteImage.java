package MILE;

import javax.microedition.lcdui.Image;

// An image loaded by GameCanvas.loadImage, with its size.
final class SpriteImage {
    Image image;
    /**
     * Width and height are kept as loadImage set them; nothing here changes them.
     */
    int width;
    int height;
}
