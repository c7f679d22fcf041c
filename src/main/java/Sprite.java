/*
 * Loads an animated sprite from a binary resource and draws its current frame onto a Graphics. The
 * constructor reads, in order, a magic int, a flag byte, source rectangles in the image, frames
 * whose parts each name a rectangle with an offset and transform, and sequences that list frames
 * under one sequence transform. setSequence and setFrame, or reset, pick what paint draws. paint
 * looks the frame up through the current sequence and blits each part, folding the sequence
 * transform into the part's transform and offsets. transform() rewrites the stored transform of
 * the current sequence, so its effect lasts for later paints.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Indexed [part transform][sequence transform]; paint draws each part with the entry found
     * here.
     */
    private static int[][] transformLookup = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    /**
     * Only column 2 is read, by transform(), to get the transform that replaces the current
     * sequence's one.
     */
    private static int[][] transformPairs = new int[][]{{6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}};
    private int[][] sequences;
    private int sequenceCount;
    private int[][] frames;
    private int frameCount;
    private int[][] regions;
    private int regionCount;
    /**
     * Both indices start at 0 and choose the sequence and frame that paint draws.
     */
    private int sequenceIndex;
    private int frameIndex;
    private Image image;
    private boolean loaded;
    private byte flags;
    private boolean compact;

    public Sprite(String resource, Image img) {
        InputStream is = getClass().getResourceAsStream(resource);
        try {
            DataInputStream data;
            int magicNumber;
            // A wrong magic number throws, which is caught below, so loaded stays false and paint
            // draws nothing.
            if((magicNumber = (data = new DataInputStream(is)).readInt()) != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }

            this.flags = data.readByte();
            // Bit 0 of the flags selects the compact sequence layout, with two ints per frame.
            if((this.flags & 1) != 0) {
                this.compact = true;
            }

            this.regionCount = data.readInt();
            this.regions = new int[this.regionCount][4];

            int i;
            for(i = 0; i < this.regionCount; ++i) {
                this.regions[i][0] = data.readInt();
                this.regions[i][1] = data.readInt();
                this.regions[i][2] = data.readInt();
                this.regions[i][3] = data.readInt();
            }

            this.frameCount = data.readInt();
            this.frames = new int[this.frameCount][];

            for(i = 0; i < this.frameCount; ++i) {
                // regionCount is reused as this frame's part count, so after loading it holds the
                // last frame's part count, not the number of regions.
                this.regionCount = data.readInt();
                int regionElements = data.readInt();
                // Layout is [total, partCount, extraCount, then four ints per part, then four per
                // extra entry]; 2 parts and 1 extra give 8 + 4 + 3 = 15 ints.
                int total = (this.regionCount << 2) + (regionElements << 2) + 3;
                this.frames[i] = new int[total];
                this.frames[i][0] = total;
                this.frames[i][1] = this.regionCount;
                this.frames[i][2] = regionElements;
                int pos = 3;

                int part;
                for(part = 0; part < this.regionCount; ++part) {
                    this.frames[i][pos + 0] = data.readInt();
                    this.frames[i][pos + 1] = data.readInt();
                    this.frames[i][pos + 2] = data.readInt();
                    this.frames[i][pos + 3] = data.readInt();
                    pos += 4;
                }

                for(part = 0; part < regionElements; ++part) {
                    this.frames[i][pos + 0] = data.readInt();
                    this.frames[i][pos + 1] = data.readInt();
                    this.frames[i][pos + 2] = data.readInt();
                    this.frames[i][pos + 3] = data.readInt();
                    pos += 4;
                }
            }

            this.sequenceCount = data.readInt();
            this.sequences = new int[this.sequenceCount][];
            int frameCount;
            int sequenceSize;
            int j;
            if(this.compact) {
                for(i = 0; i < this.sequenceCount; ++i) {
                    frameCount = data.readInt();
                    // Compact layout is [size, frameCount, transform, then pairs]. For example, 4
                    // frames give 11 ints. paint reads the first int of pair frameIndex.
                    sequenceSize = (frameCount << 1) + 3;
                    this.sequences[i] = new int[sequenceSize];
                    this.sequences[i][0] = sequenceSize;
                    this.sequences[i][1] = frameCount;
                    this.sequences[i][2] = data.readInt();
                    j = 3;

                    for(int k = 0; k < frameCount; ++k) {
                        this.sequences[i][j] = data.readInt();
                        this.sequences[i][j + 1] = data.readInt();
                        j += 2;
                    }
                }
            } else {
                for(i = 0; i < this.sequenceCount; ++i) {
                    frameCount = data.readInt();
                    // Non-compact layout is [size, frameCount, transform, then one frame index
                    // each], so 4 frames give 7 ints.
                    sequenceSize = frameCount + 3;
                    this.sequences[i] = new int[sequenceSize];
                    this.sequences[i][0] = sequenceSize;
                    this.sequences[i][1] = frameCount;
                    this.sequences[i][2] = data.readInt();
                    j = 3;

                    for(int k = 0; k < frameCount; ++j) {
                        this.sequences[i][j] = data.readInt();
                        ++k;
                    }
                }
            }

            // The image is kept and loaded set only after every section parsed, so a partial parse
            // leaves paint doing nothing.
            this.image = img;
            this.loaded = true;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // A missing resource gives a null stream; reading then fails and is printed, and
                // the failure to close it here is swallowed.
                is.close();
            } catch(Exception e) {
            }
        }

    }

    /**
     * The seq argument is not used: both indices go to 0, and with no sequences loaded it throws
     * instead.
     */
    public final void reset(int seq) {
        if(this.sequenceCount <= 0) {
            throw new IndexOutOfBoundsException();
        } else {
            this.sequenceIndex = 0;
            this.frameIndex = 0;
        }
    }

    /**
     * No bounds check, and frameIndex is kept, so follow with setFrame or reset when the new
     * sequence may be shorter.
     */
    public final void setSequence(int seq) {
        this.sequenceIndex = seq;
    }

    public final void setFrame(int frame) {
        // The range comes from the current sequence, so set the sequence first.
        if(frame >= 0 && frame < this.getFrameCount()) {
            this.frameIndex = frame;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    final void transform() {
        int current = this.sequences[this.sequenceIndex][2];
        // Writes into the shared sequence array, so the change stays for every later paint of this
        // sequence; a transform of 0 becomes 2.
        this.sequences[this.sequenceIndex][2] = transformPairs[current][2];
    }

    public final int getFrameCount() {
        return this.sequences[this.sequenceIndex][1];
    }

    public final void paint(Graphics g) {
        if(g == null) {
            throw new NullPointerException();
        } else {
            if(this.loaded) {
                int type;
                int frame;
                int partCount;
                int pos;
                int region;
                int xOffset;
                int yOffset;
                int partTransform;
                int srcX;
                int srcY;
                int width;
                int height;
                // Transform 0 takes the plain path, which draws each part at its stored offset.
                if((type = this.sequences[this.sequenceIndex][2]) == 0) {
                    // Compact sequences hold two ints per frame, so frameIndex 2 reads slot 7
                    // there and slot 5 otherwise.
                    frame = this.sequences[this.sequenceIndex][(this.compact ? this.frameIndex << 1 : this.frameIndex) + 3];
                    partCount = this.frames[frame][1];
                    pos = 3;

                    for(int part = 0; part < partCount; ++part) {
                        region = this.frames[frame][pos + 0];
                        xOffset = this.frames[frame][pos + 1];
                        yOffset = this.frames[frame][pos + 2];
                        partTransform = this.frames[frame][pos + 3];
                        srcX = this.regions[region][0];
                        srcY = this.regions[region][1];
                        width = this.regions[region][2];
                        height = this.regions[region][3];
                        drawRegion(g, this.image, srcX, srcY, width, height, partTransform, xOffset, yOffset, 0);
                        pos += 4;
                    }
                } else {
                    frame = this.sequences[this.sequenceIndex][(this.compact ? this.frameIndex << 1 : this.frameIndex) + 3];
                    partCount = this.frames[frame][1];
                    pos = 3;

                    for(int part = 0; part < partCount; ++part) {
                        region = this.frames[frame][pos + 0];
                        xOffset = this.frames[frame][pos + 1];
                        yOffset = this.frames[frame][pos + 2];
                        partTransform = this.frames[frame][pos + 3];
                        srcX = this.regions[region][0];
                        srcY = this.regions[region][1];
                        width = this.regions[region][2];
                        height = this.regions[region][3];
                        // The offsets are recomputed so that each flipped or rotated part stays
                        // mirrored about the sprite's origin rather than about its own corner.
                        int negX = 0 - xOffset;
                        int negY = 0 - yOffset;
                        // combine the part's own transform with the sequence transform
                        partTransform = transformLookup[partTransform][type];
                        switch(type) {
                            case 1:
                                yOffset = 0 - (height - negY);
                                break;
                            case 2:
                                // Example: width 16 and xOffset 4 give negX = -4 and xOffset =
                                // -(16 + 4) = -20, so the part spans -20 to -4, the mirror of 4 to
                                // 20.
                                xOffset = 0 - (width - negX);
                                break;
                            case 3:
                                xOffset = 0 - (width - negX);
                                yOffset = 0 - (height - negY);
                                break;
                            case 4:
                                // Transforms 4 to 7 swap the axes, so the old y offset becomes x
                                // and, in the cases below, height bounds the x span.
                                xOffset = 0 - negY;
                                yOffset = 0 - negX;
                                break;
                            case 5:
                                xOffset = 0 - (height - negY);
                                yOffset = 0 - negX;
                                break;
                            case 6:
                                xOffset = 0 - negY;
                                yOffset = 0 - (width - negX);
                                break;
                            case 7:
                                xOffset = 0 - (height - negY);
                                yOffset = 0 - (width - negX);
                                break;
                            default:
                                break;
                        }

                        // Offsets are used directly as coordinates, so the sprite is anchored at
                        // the current origin of g.
                        drawRegion(g, this.image, srcX, srcY, width, height, partTransform, xOffset, yOffset, 0);
                        pos += 4;
                    }
                }
            }

        }
    }

    /**
     * The clip is narrowed to the destination rectangle and left there, so later drawing on g
     * stays clipped until it is reset. Transforms 4 to 7 swap the axes, so the rectangle is height
     * wide and width tall. The anchor parameter is ignored and 0 is passed.
     */
    private static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.setClip(x, y, transform < 4 ? width : height, transform < 4 ? height : width);
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, 0);
    }
}
