/*
 * Loads a packed sprite file into flat int tables and draws its animation frames through
 * Graphics.drawRegion. The loading constructor reads, in order, part sizes, frames, sequences, and
 * then a block of masked PNG images that shares its indexes with parts. The copy constructor
 * duplicates the tables but shares the image array. A sequence lists frame indexes. A frame lists
 * placed parts, boxes and points, and a placed part's index picks both its size in parts and its
 * Image. Callers choose a sequence with setSequence, advance it with nextFrame and draw at
 * offsetX/offsetY. The box getters read rectangles from the current frame or from frame 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * Per sequence: [0] row length, [1] frame count, [2] 1 when each frame entry takes two ints,
     * [3] a transform code for the whole sequence, and frame entries from index 4.
     */
    int[][] sequences;
    int sequenceCount;
    /**
     * Per frame: [0] row length, [1] part count, [2] box count, [3] point count, [4..7] four ints
     * kept as read. These are followed by 4 ints per part, 4 per box (x, y, w, h) and 2 per point.
     */
    int[][] frames;
    int frameCount;
    /**
     * Four ints per part. drawFrame uses [2] as the width and [3] as the height of the source
     * region.
     */
    int[][] parts;
    int partCount;
    int sequenceIndex;
    int frameIndex;
    Image[] images;
    /**
     * Draw origin used by draw(), also added to box X and Y values.
     */
    int offsetX;
    int offsetY;
    boolean loaded;
    long lastTime;
    /**
     * Cleared whenever the sequence or frame changes.
     */
    boolean frameDirty;
    boolean looping;
    
    /**
     * The row is a part's own drawRegion transform, the column is the sequence transform, and the
     * entry is their combination. For example, [2][2] is 0 because mirroring an already mirrored
     * part cancels out.
     */
    public static final int[][] orientTable;
    public static final int[][] cornerTable;
    
    static {
        orientTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };
        cornerTable = new int[][] { { 6, 5, 2, 1 }, { 7, 4, 3, 0 }, { 4, 7, 0, 3 }, { 5, 6, 1, 2 }, { 1, 2, 5, 6 }, { 0, 3, 4, 7 }, { 3, 0, 7, 4 }, { 2, 1, 6, 5 } };
    }
    
    /**
     * Each sequence and frame row is copied up to the length stored in its slot 0, and each part
     * row copies 4 ints. The images array is shared, so both sprites draw the same Image objects.
     */
    public Sprite(final Sprite sprite) {
        this.sequenceCount = sprite.sequenceCount;
        this.frameCount = sprite.frameCount;
        this.partCount = sprite.partCount;
        this.sequences = new int[this.sequenceCount][];
        this.frames = new int[this.frameCount][];
        this.parts = new int[this.partCount][];
        for (int i = 0; i < this.sequenceCount; ++i) {
            final int length = sprite.sequences[i][0];
            this.sequences[i] = new int[length];
            System.arraycopy(sprite.sequences[i], 0, this.sequences[i], 0, length);
        }
        for (int j = 0; j < this.frameCount; ++j) {
            final int length = sprite.frames[j][0];
            this.frames[j] = new int[length];
            System.arraycopy(sprite.frames[j], 0, this.frames[j], 0, length);
        }
        for (int k = 0; k < this.partCount; ++k) {
            final int length = 4;
            this.parts[k] = new int[length];
            System.arraycopy(sprite.parts[k], 0, this.parts[k], 0, length);
        }
        this.sequenceIndex = sprite.sequenceIndex;
        this.frameIndex = sprite.frameIndex;
        this.images = sprite.images;
        this.offsetX = sprite.offsetX;
        this.offsetY = sprite.offsetY;
        this.loaded = sprite.loaded;
        this.lastTime = sprite.lastTime;
        this.frameDirty = sprite.frameDirty;
        this.looping = sprite.looping;
    }
    
    /**
     * Rejecting null means a load that never built an image array ends in NullPointerException
     * here.
     */
    public void setImages(final Image[] images) {
        if (images == null) {
            throw new NullPointerException();
        }
        this.images = images;
    }
    
    /**
     * While GameWorld.isSuspended() is true the call is ignored, and the current sequence and
     * frame stay as they are. Otherwise playback restarts at frame 0.
     */
    public void setSequence(final int sequenceIndex) {
        if (GameWorld.isSuspended()) {
            return;
        }
        if (sequenceIndex < 0 || sequenceIndex >= this.sequenceCount) {
            throw new IndexOutOfBoundsException();
        }
        this.sequenceIndex = sequenceIndex;
        this.frameIndex = 0;
        this.frameDirty = false;
    }
    
    public int getSequence() {
        return this.sequenceIndex;
    }
    
    public int getSequenceCount() {
        return this.sequenceCount;
    }
    
    /**
     * The bound is the current sequence's frame count, so when changing both, call setSequence
     * first.
     */
    public void setFrame(final int frameIndex) {
        if (frameIndex < 0 || frameIndex >= this.getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        this.frameIndex = frameIndex;
        this.frameDirty = false;
    }
    
    public int getFrame() {
        return this.frameIndex;
    }
    
    /**
     * Slot 3 of the sequence is the transform drawFrame applies to every part; 0 means parts are
     * drawn as stored.
     */
    public int getSequenceData() {
        return this.sequences[this.sequenceIndex][3];
    }
    
    public void nextFrame() {
        // Wraps around: with 4 frames, index 3 goes back to 0. A sequence with 0 frames throws
        // ArithmeticException here.
        this.frameIndex = (this.frameIndex + 1) % this.getFrameCount();
        this.frameDirty = false;
    }
    
    /**
     * In paired sequences each frame takes two ints and only the first one is read. For example,
     * frameIndex 2 reads slot 8 when paired and slot 6 otherwise.
     */
    public int getCurrentFrame() {
        if (this.hasPairedFrames()) {
            return this.sequences[this.sequenceIndex][4 + this.frameIndex * 2];
        }
        return this.sequences[this.sequenceIndex][4 + this.frameIndex];
    }
    
    public int getFrameCount() {
        return this.sequences[this.sequenceIndex][1];
    }
    
    public boolean hasPairedFrames() {
        return this.sequences[this.sequenceIndex][2] == 1;
    }
    
    /**
     * Reads frame 0 whatever the current sequence is. Box k starts after the placed parts: with 3
     * parts, box 1 starts at 8 + 12 + 4 = 24, so X is 24, Y 25, W 26 and H 27.
     */
    public int getDefaultBoxX(final int boxIndex, final boolean flag) {
        if (boxIndex < 0 || boxIndex >= this.frames[0][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[0][1] * 4 + boxIndex * 4;
        return this.frames[0][pos] + this.offsetX;
    }
    
    /**
     * Same layout as getDefaultBoxX, but it reads the frame currently shown and adds offsetX.
     */
    public int getBoxX(final int boxIndex) {
        final int currentFrame = this.getCurrentFrame();
        if (boxIndex < 0 || boxIndex >= this.frames[currentFrame][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (this.getPartCount() == 0) {
            return 0;
        }
        final int pos = 8 + this.frames[currentFrame][1] * 4 + boxIndex * 4;
        return this.frames[currentFrame][pos] + this.offsetX;
    }
    
    public int getDefaultBoxY(final int boxIndex, final boolean flag) {
        if (boxIndex < 0 || boxIndex >= this.frames[0][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[0][1] * 4 + boxIndex * 4 + 1;
        return this.frames[0][pos] + this.offsetY;
    }
    
    public int getBoxY(final int boxIndex) {
        final int currentFrame = this.getCurrentFrame();
        if (boxIndex < 0 || boxIndex >= this.frames[currentFrame][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (this.getPartCount() == 0) {
            return 0;
        }
        final int pos = 8 + this.frames[currentFrame][1] * 4 + boxIndex * 4 + 1;
        return this.frames[currentFrame][pos] + this.offsetY;
    }
    
    /**
     * Width and height are returned without any offset, unlike X and Y.
     */
    public int getDefaultBoxW(final int boxIndex, final boolean flag) {
        if (boxIndex < 0 || boxIndex >= this.frames[0][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[0][1] * 4 + boxIndex * 4 + 2;
        return this.frames[0][pos];
    }
    
    public int getBoxW(final int boxIndex) {
        final int currentFrame = this.getCurrentFrame();
        if (boxIndex < 0 || boxIndex >= this.frames[currentFrame][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[currentFrame][1] * 4 + boxIndex * 4 + 2;
        return this.frames[currentFrame][pos];
    }
    
    public int getDefaultBoxH(final int boxIndex, final boolean flag) {
        if (boxIndex < 0 || boxIndex >= this.frames[0][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[0][1] * 4 + boxIndex * 4 + 3;
        return this.frames[0][pos];
    }
    
    public int getBoxH(final int boxIndex) {
        final int currentFrame = this.getCurrentFrame();
        if (boxIndex < 0 || boxIndex >= this.frames[currentFrame][2]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int pos = 8 + this.frames[currentFrame][1] * 4 + boxIndex * 4 + 3;
        return this.frames[currentFrame][pos];
    }
    
    /**
     * Reads slot 2 of the current frame, which the loader fills with the frame's box count.
     */
    public int getPartCount() {
        return this.frames[this.getCurrentFrame()][2];
    }
    
    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. For example, x1 =
     * 0, w1 = 10 and x2 = 10 gives 10 <= 10, which is true.
     */
    public static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }
    
    public void drawFrame(final Graphics graphics, final int x, final int y) {
        final int sequenceData = this.getSequenceData();
        if (sequenceData == 0) {
            final int currentFrame = this.getCurrentFrame();
            final int partNum = this.frames[currentFrame][1];
            // Placed parts start at slot 8, four ints each: part index, x offset, y offset, own
            // transform.
            int pos = 8;
            for (int i = 0; i < partNum; ++i) {
                final int index = this.frames[currentFrame][0 + pos];
                final int drawX = this.frames[currentFrame][1 + pos] + x;
                final int drawY = this.frames[currentFrame][2 + pos] + y;
                final int transform = this.frames[currentFrame][3 + pos];
                final int width = this.parts[index][2];
                final int height = this.parts[index][3];
                // Anchor 20 is TOP|LEFT, so drawX/drawY is the part's top-left corner.
                drawRegion(graphics, this.images[index], width, height, transform, drawX, drawY, 20);
                pos += 4;
            }
        }
        else {
            // A non-zero sequence transform must both change each part's own transform and move
            // the part to its reflected or rotated place around (x, y).
            final int currentFrame2 = this.getCurrentFrame();
            final int partNum2 = this.frames[currentFrame2][1];
            int pos2 = 8;
            for (int j = 0; j < partNum2; ++j) {
                final int index2 = this.frames[currentFrame2][0 + pos2];
                int drawX2 = this.frames[currentFrame2][1 + pos2] + x;
                int drawY2 = this.frames[currentFrame2][2 + pos2] + y;
                final int transform2 = this.frames[currentFrame2][3 + pos2];
                final int width2 = this.parts[index2][2];
                final int height2 = this.parts[index2][3];
                // dx and dy are the part's offset from the origin with the sign flipped.
                final int dx = x - drawX2;
                final int dy = y - drawY2;
                final int combinedTransform = Sprite.orientTable[transform2][sequenceData];
                // mirror/rotate the part position around the sprite origin
                switch (sequenceData) {
                    case 1: {
                        drawY2 = y - (height2 - dy);
                        break;
                    }
                    // Horizontal mirror. For example, with x = 100 and a part 20 wide at offset 10
                    // (dx = -10), drawX becomes 100 - (20 + 10) = 70, so the part covers 70..90
                    // instead of 110..130.
                    case 2: {
                        drawX2 = x - (width2 - dx);
                        break;
                    }
                    case 3: {
                        drawX2 = x - (width2 - dx);
                        drawY2 = y - (height2 - dy);
                        break;
                    }
                    // The rotating cases swap axes: x uses dy and y uses dx. Cases 5 to 7 then
                    // subtract the part's height from x and its width from y, because rotation
                    // swaps the part's dimensions.
                    case 4: {
                        drawX2 = x - dy;
                        drawY2 = y - dx;
                        break;
                    }
                    case 5: {
                        drawX2 = x - (height2 - dy);
                        drawY2 = y - dx;
                        break;
                    }
                    case 6: {
                        drawX2 = x - dy;
                        drawY2 = y - (width2 - dx);
                        break;
                    }
                    case 7: {
                        drawX2 = x - (height2 - dy);
                        drawY2 = y - (width2 - dx);
                        break;
                    }
                }
                drawRegion(graphics, this.images[index2], width2, height2, combinedTransform, drawX2, drawY2, 20);
                pos2 += 4;
            }
        }
    }
    
    public void draw(final Graphics graphics) {
        this.drawFrame(graphics, this.offsetX, this.offsetY);
    }
    
    /**
     * The source region always starts at the image's (0,0) and uses the size from parts, so each
     * part needs its own Image.
     */
    public static void drawRegion(final Graphics graphics, final Image image, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        graphics.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
    }
    
    public Sprite(final String path) {
        System.out.println(path);
        // Stays null if reading fails before the image array is allocated; setImages then throws.
        Image[] loadedImages = null;
        // PNG signature followed by the IEND chunk tail; stored images omit both
        final byte[] pngWrapper = { -119, 80, 78, 71, 13, 10, 26, 10, 73, 69, 78, 68, -82, 66, 96, -126 };
        try {
            final InputStream resource = GameWorld.openResource(this.getClass(), path);
            final DataInputStream dataInputStream = new DataInputStream(resource);
            // If the first int is wrong, the part, frame and sequence tables are skipped entirely.
            // Reading still goes on to the image section.
            if (dataInputStream.readInt() != 1397772888) {
                try {
                    throw new Exception("invalid SpriteX format\n");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // The version and byte-order checks only print a stack trace, and reading
                // continues.
                if (dataInputStream.readByte() != 33) {
                    try {
                        throw new Exception("version no matching\n");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (dataInputStream.readByte() != 1) {
                    try {
                        throw new Exception("byte sequence error\n");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.partCount = dataInputStream.readInt();
                this.parts = new int[this.partCount][4];
                for (int i = 0; i < this.partCount; ++i) {
                    this.parts[i][0] = dataInputStream.readInt();
                    this.parts[i][1] = dataInputStream.readInt();
                    this.parts[i][2] = dataInputStream.readInt();
                    this.parts[i][3] = dataInputStream.readInt();
                }
                this.frameCount = dataInputStream.readInt();
                System.out.println("frameCount = " + this.frameCount);
                this.frames = new int[this.frameCount][];
                for (int j = 0; j < this.frameCount; ++j) {
                    final int partNum = dataInputStream.readInt();
                    final int boxNum = dataInputStream.readInt();
                    final int pointNum = dataInputStream.readInt();
                    // Example: 2 parts, 1 box and 3 points give 8 + 8 + 4 + 6 = 26 ints.
                    final int length = 8 + partNum * 4 + boxNum * 4 + pointNum * 2;
                    this.frames[j] = new int[length];
                    this.frames[j][0] = length;
                    this.frames[j][1] = partNum;
                    this.frames[j][2] = boxNum;
                    this.frames[j][3] = pointNum;
                    this.frames[j][4] = dataInputStream.readInt();
                    this.frames[j][5] = dataInputStream.readInt();
                    this.frames[j][6] = dataInputStream.readInt();
                    this.frames[j][7] = dataInputStream.readInt();
                    int pos = 8;
                    for (int k = 0; k < partNum; ++k) {
                        this.frames[j][0 + pos] = dataInputStream.readInt();
                        this.frames[j][1 + pos] = dataInputStream.readInt();
                        this.frames[j][2 + pos] = dataInputStream.readInt();
                        this.frames[j][3 + pos] = dataInputStream.readInt();
                        pos += 4;
                    }
                    for (int l = 0; l < boxNum; ++l) {
                        this.frames[j][0 + pos] = dataInputStream.readInt();
                        this.frames[j][1 + pos] = dataInputStream.readInt();
                        this.frames[j][2 + pos] = dataInputStream.readInt();
                        this.frames[j][3 + pos] = dataInputStream.readInt();
                        pos += 4;
                    }
                    for (int m = 0; m < pointNum; ++m) {
                        this.frames[j][0 + pos] = dataInputStream.readInt();
                        this.frames[j][1 + pos] = dataInputStream.readInt();
                        pos += 2;
                    }
                }
                this.sequenceCount = dataInputStream.readInt();
                this.sequences = new int[this.sequenceCount][];
                for (int s = 0; s < this.sequenceCount; ++s) {
                    final int frameNum = dataInputStream.readInt();
                    // The pair flag is one byte, unlike the int fields around it.
                    final int pairedFlag = dataInputStream.readByte();
                    final int length;
                    if (pairedFlag == 1) {
                        // Example: 5 frames give 14 ints when paired and 9 when not.
                        length = 4 + frameNum * 2;
                    }
                    else {
                        length = 4 + frameNum;
                    }
                    this.sequences[s] = new int[length];
                    this.sequences[s][0] = length;
                    this.sequences[s][1] = frameNum;
                    this.sequences[s][2] = pairedFlag;
                    this.sequences[s][3] = dataInputStream.readInt();
                    int pos = 4;
                    if (pairedFlag == 1) {
                        for (int f = 0; f < frameNum; ++f) {
                            this.sequences[s][pos] = dataInputStream.readInt();
                            this.sequences[s][pos + 1] = dataInputStream.readInt();
                            pos += 2;
                        }
                    }
                    else {
                        for (int f = 0; f < frameNum; ++f) {
                            this.sequences[s][pos] = dataInputStream.readInt();
                            ++pos;
                        }
                    }
                }
            }
            this.loaded = true;
            // A second marker int precedes the image block. A mismatch is only printed, and the
            // key and image count are read anyway.
            if (dataInputStream.readInt() != 1397704263) {
                try {
                    throw new Exception("invalid  PNG format\n");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final int key = dataInputStream.readInt();
            // The count byte is read signed, so negative values are shifted into 128..255; for
            // example, -4 becomes 252.
            int imageCount = dataInputStream.readByte();
            if (imageCount < 0) {
                imageCount = 256 + imageCount;
            }
            // A byte can count at most 255 images, so this one path replaces the count with 260.
            if (path.equals("/sprite/qfy.db")) {
                imageCount = 260;
            }
            loadedImages = new Image[imageCount];
            System.out.println("ima.length ============= " + loadedImages.length);
            for (int i = 0; i < imageCount; ++i) {
                // Each stored image omits 16 bytes. With a stored length of 100, size is 116, the
                // body fills 8..107, and 108..115 take the trailer.
                final int size = dataInputStream.readInt() + 16;
                final byte[] data = new byte[size];
                dataInputStream.readFully(data, 8, size - 16);
                // restore the PNG header/trailer and unmask the body
                for (int p = 0; p < size; ++p) {
                    // The first 8 bytes come from pngWrapper[0..7] and the last 8 from
                    // pngWrapper[8..15]. The middle is XORed with the key, and because the result
                    // is narrowed to a byte, only the key's low byte matters.
                    data[p] = ((p < size - 8) ? ((byte)((p < 8) ? pngWrapper[p] : (data[p] ^ key))) : pngWrapper[p + (16 - size)]);
                }
                loadedImages[i] = Image.createImage(data, 0, data.length);
            }
            // The stream is closed only when every read succeeds; an IOException skips this line.
            dataInputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even after a caught IOException, so a failed load surfaces here when
        // loadedImages is still null.
        this.setImages(loadedImages);
    }
}
