import javax.microedition.lcdui.Image;

/**
 * The images of one sprite set as {@link AudioCanvas#readSpriteSet(short, java.io.DataInputStream)}
 * reads them, each with its drawing offset inside the frame.
 */
class SpriteSet {

    /**
     * images, offsetX and offsetY are parallel: Resource.draw indexes all three with the same
     * frame.
     */
    Image[] images;
    short[] offsetX, offsetY;
    short frameWidth, frameHeight;

    /** Drops the images and offsets so they can be collected. */
    void release() {
        images = null;
        offsetX = null;
        offsetY = null;
    }
}
