/*
 * Draws rectangular regions of one image, reading each frame's rectangle out of a packed long and
 * applying one of eight standard transforms. Both public create methods load the image their own
 * way and share one private factory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one image and its frames, each packed in a long as x, y, width and height of
 * 16 bits apiece, x in the top bits.
 */
public final class SpriteSheet {
    // Transform codes 0..7 as SpriteAnimation.computeOffset uses them.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT90};
    private Image image;
    /**
     * The packed frames, indexed by frame id in every accessor.
     */
    private long[] frames;

    public static SpriteSheet create(int imageId, long[] frames, byte[] pairFirst, byte[] pairSecond, boolean z) {
        return create(frames, RenderContext.loadRemappedImage(imageId));
    }

    public static SpriteSheet create(int imageId, long[] frames, byte[] pairFirst, byte[] pairSecond, boolean z, byte[] png,
        int[] palette) {
        return create(frames, RenderContext.loadImageWithPalette(imageId, png, palette));
    }

    private static SpriteSheet create(long[] frames, Image image) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = image;
        sheet.frames = frames;
        return sheet;
    }

    /**
     * An unsigned 16-bit slice: 0x0010002000300040L gives x 16, y 32, width 48, height 64.
     */
    private int field(int id, int shift) {
        return (int) (frames[id] >>> shift) & 0xffff;
    }

    public int getFrameWidth(int id) {
        return field(id, 16);
    }

    public int getFrameHeight(int id) {
        return field(id, 0);
    }

    public int getTransformedWidth(int id, int transform) {
        // Odd codes turn the frame a quarter turn, so width and height swap.
        return (transform & 1) != 0 ? getFrameHeight(id) : getFrameWidth(id);
    }

    public int getTransformedHeight(int id, int transform) {
        return (transform & 1) != 0 ? getFrameWidth(id) : getFrameHeight(id);
    }

    public void draw(int id, int transform, int x, int y) {
        // The transform must be 0..7, and the region is anchored at its top-left corner.
        RenderContext.graphics.drawRegion(image, field(id, 48), field(id, 32), getFrameWidth(id), getFrameHeight(id),
            TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
