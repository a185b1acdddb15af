/*
 * Decodes a packed sprite resource and draws its frames and timed animations on a MIDP Graphics.
 * The constructor reads a format byte and builds one of four forms: cell rectangles cut from a
 * named atlas image (format 0), per-cell images assembled from shared byte pieces (negative
 * formats), palette-indexed run-length cells decoded on demand into a shared pixel buffer (other
 * formats), or a combo that layers other sheets (format 5). Every non-combo sheet also loads
 * frames as lists of 4-byte cell records and animations as (frame, duration) pairs. drawFrame
 * turns a tick into an animation step with findCell, and drawSprite places each cell of the frame,
 * combining the caller's transform with the cell's own before handing off to the format's drawing
 * path. Unpreloaded negative-format sheets share a static round-robin image cache, sized by
 * reserveCache calls that must come before initCache.
 */
package veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.ResourceLoader;

public final class SpriteSheet {
    /**
     * Current palette row for run-length cells and the chunk kept at load for negative formats; it
     * is also part of the run-length cache key cellCount * frame + cell.
     */
    public byte frame = 0;
    public int indexBits;
    public int colorCount;
    /**
     * 2 to the power of indexBits; each palette colour is stored this many times in a row, though
     * lookups read only the first copy.
     */
    public int pixelRepeat;
    public byte frameCount;
    int palette[];
    /**
     * Run-length bytes of every cell; cell i spans frameOffsets[i] up to frameOffsets[i + 1].
     */
    byte runData[];
    int frameOffsets[];
    /**
     * Low 8 - indexBits bits of a run byte hold the palette index; the bits above them, shifted
     * down by indexShift, hold the run length minus one.
     */
    int indexMask;
    byte indexShift;
    private static int[] crcTable;
    /**
     * Size of pixels; at least the largest cell area, so any single cell fits after a reset.
     */
    public int capacity;
    /**
     * Shared buffer where run-length cells are decoded, each stored row-major and already
     * transformed.
     */
    public int pixels[] = null;
    /**
     * Width and height per cell at [2i] and [2i + 1] for the image and run-length formats; null
     * for atlas sheets.
     */
    short anchors[] = null;
    /**
     * Atlas rectangle per cell as x, y, width, height at [4i] to [4i + 3]; its presence with
     * anchors null selects atlas lookups.
     */
    short frameBounds[] = null;
    public int cellCount;
    public javax.microedition.lcdui.Image images[];
    public javax.microedition.lcdui.Image atlas;
    /**
     * Start offsets in pixels per cell and palette row, keyed by cellCount * frame + cell;
     * cacheIndex holds the untransformed copy, altCacheIndex one transformed copy whose code is in
     * cacheTransform, and -1 marks nothing cached.
     */
    int cacheIndex[], altCacheIndex[];
    byte cacheTransform[];
    /**
     * Byte offsets into cellData where each frame's 4-byte cell records begin, with one extra
     * entry marking the end of the last frame.
     */
    public short frameStarts[];
    public int widths[], heights[];
    /**
     * Step index in the animation found by the last findCell call.
     */
    int lastIndex;
    /**
     * Cell records of 4 bytes: byte 0 holds the index high bit (bit 7), the X high bits (bits
     * 6-5), the Y high bits (bits 4-3) and the cell's transform (bits 2-0); bytes 1, 2 and 3 are
     * the low bytes of index, X and Y.
     */
    public byte cellData[];
    /**
     * Optional per-frame rectangles of four shorts, read when flags bits 0 and 1 are set.
     */
    public short cellBoundsA[][], cellBoundsB[][];
    private SpriteSheet subSprites[]; // Sub sprite sheets
    private String subSpriteNames[]; //sub sprites names
    private byte subSpriteCount; // # of sub sprites
    private byte layerCounts[]; // # of sub sprites per layer
    private byte layerIds[]; // Sub sprite ids
    private short layerOffsets[]; // Sub sprite frames
    private byte layerCount; // # of layers
    private byte groupSizes[]; //# of cells/duration per group
    private short groupEntries[]; //Cell/duration
    private byte groupStarts[], layerStarts[];
/**
     * cell/duration pairs of each animation
     */
    public byte cellIndices[];
/**
     * total duration of each animation
     */
    public int frameCellCounts[];
    /**
     * Number of animations; a combo sheet reads it from a single byte.
     */
    public short groupCount;
/**
     * start of each animation in cellIndices
     */
    public short frameCellOffsets[];
    /**
     * Set by findCell when a non-looping animation has run past its end; drawFrame then returns
     * -1.
     */
    boolean clamped;
    /**
     * Bits 0 and 1 tell whether the two optional per-frame rectangle tables follow in the
     * resource.
     */
    private byte flags;
    /**
     * 5 means combo, 0 atlas, negative values prebuilt cell images, anything else palette
     * run-length cells.
     */
    private int format;
    /**
     * End of the used part of pixels; the next decoded cell is placed after it.
     */
    int usedCapacity;
    private boolean debugBounds;
    private int overlayAlpha;
    /**
     * Milliseconds added up by drawCached for lookup and drawing.
     */
    public long timeLookup, timeIndex, timeDraw;
    /**
     * Encoded image bytes per cell, kept when cell images are not built at load.
     */
    public byte frameData[][];
    public boolean preloaded;

    /**
     * Builds a sheet with no minimum pixel capacity, so a run-length buffer is sized to its
     * largest cell; preload decides whether negative-format cells become images at once.
     */
    public SpriteSheet(byte resData[], int startFrame, boolean preload) {
        this(resData, startFrame, -1, true, preload);
    }

    /**
     * capacity is a minimum size for the run-length pixel buffer.
     */
    public SpriteSheet(byte resData[], int startFrame, int capacity, boolean preload) {
        this(resData, startFrame, capacity, preload, preload);
    }

    private SpriteSheet(byte resData[], int startFrame, int capacity, boolean preload, boolean preloaded) {
        this.preloaded=preloaded;
        try {
            // frame picks the chunk kept while assembling negative-format images, so it must be
            // set before readFrameTable runs.
            frame = (byte) startFrame;

            ByteArrayInputStream bais = new ByteArrayInputStream(resData, 0, resData.length);
            DataInputStream dis = new DataInputStream(bais);
            // The first header byte is read and ignored.
            dis.readByte();
            format = dis.readByte(); //gfx info
            flags = dis.readByte();
            // Combo sheets carry only sub-sheet names and layer and animation tables, so no cell
            // body follows.
            if (format == 5) {   /// Combo
                readSubSprites(dis);

                return;
            }
            readBody(capacity, dis);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reads everything after the three header bytes for non-combo sheets: cell table, frame
     * records, animation pairs, optional rectangles, then derives each frame's size.
     */
    private void readBody(int capacity, DataInputStream dis) throws IOException {
        boolean offsets = dis.readBoolean(); //offsets
        // A true flag means a block of short pairs sits before the body and is passed over.
        if (offsets) {
            skipHeader(dis);
        }
        if (format == 0) {
            // Atlas sheets name their image as a length byte followed by that many bytes.
            byte nameLen = dis.readByte();
            byte[] nameData = new byte[nameLen];
            dis.read(nameData);
            String imgName = new String(nameData);

            atlas = ResourceLoader.getInstance().loadImage(imgName);
        }

        cellCount = dis.readShort();

        this.capacity = capacity;
        // Must run after cellCount is known and before frame sizes are computed, since sizes read
        // the cell widths it stores.
        readFrameTable(dis, cellCount);
        short frames = dis.readShort(); //frames
        frameStarts = new short[frames + 1];
        frameStarts[0] = 0;
        int i;
        for (i = 0; i < frames; ++i) {
            // Stored values are cumulative end positions counted in cells; times 4 turns them into
            // byte offsets. Example: values 3 and 5 give frameStarts 0, 12, 20, so frame 1 uses
            // bytes 12 to 19.
            frameStarts[i + 1] = (short) (dis.readShort() * 4); //frames

        }

        cellData = new byte[frameStarts[i]];
        dis.read(cellData);
        
        groupCount = dis.readShort(); //indices
        frameCellOffsets = new short[groupCount + 1];
        frameCellOffsets[0] = 0;
        int k = 0;
        for (k = 0; k < groupCount; ++k) {
            // Same scheme for animations with 2-byte pairs, so each value times 2 is the byte end
            // of that animation in cellIndices.
            frameCellOffsets[k + 1] = (short) (dis.readShort() * 2); //indices
        }
        cellIndices = new byte[frameCellOffsets[k]];
        dis.read(cellIndices);
        frameCellCounts = new int[frameCellOffsets.length - 1];
        // Sums the unsigned duration byte (the odd byte of each pair) per animation. Example:
        // pairs (3, 10) and (4, 5) give a total of 15.
        for (int z = 0; z < frameCellCounts.length; ++z) {
            frameCellCounts[z] = 0;
            int hits = (frameCellOffsets[z + 1] - frameCellOffsets[z]) / 2;
            for (int p = 0; p < hits; ++p) {
                frameCellCounts[z] += 0xFF & cellIndices[frameCellOffsets[z] + p * 2 + 1];
            }
        }
        // Each rectangle table holds four shorts per frame and is present only when its flag bit
        // is set; the two reads must stay in this order to match the resource.
        if (hasCellFlags()) {
            cellBoundsA = new short[frames][4];
            for (int z = 0; z < frames; ++z) {
                cellBoundsA[z][0] = dis.readShort();
                cellBoundsA[z][1] = dis.readShort();
                cellBoundsA[z][2] = dis.readShort();
                cellBoundsA[z][3] = dis.readShort();
            }
        }
        if (hasCellBounds()) {
            cellBoundsB = new short[frames][4];
            for (int z = 0; z < frames; ++z) {
                cellBoundsB[z][0] = dis.readShort();
                cellBoundsB[z][1] = dis.readShort();
                cellBoundsB[z][2] = dis.readShort();
                cellBoundsB[z][3] = dis.readShort();
            }
        }
        widths = new int[frames];
        heights = new int[frames];
        // A frame's size is the span of the union of its cell rectangles. Example: a 10x10 cell at
        // (-5, 0) and an 8x20 cell at (3, 2) give minx -5, maxx 11, miny 0, maxy 22, so 16 by 22.
        // A frame with no cells keeps the sentinels, and MIN_VALUE - MAX_VALUE wraps to 1.
        for (int z = 0; z < frames; ++z) {
            int miny = Integer.MAX_VALUE;
            int minx = miny;
            int maxy = Integer.MIN_VALUE;
            int maxx = maxy;
            for (int p = frameStarts[z]; p < frameStarts[z + 1]; p += 4) {
                byte cell[] = readCellBytes(p);
                short cellX = readCellX(cell);
                short cellY = readCellY(cell);

                short cellIndex = readCellIndex(cell);
                int cellW = getRegionWidth(cellIndex);
                int cellH = getRegionHeight(cellIndex);
                minx = Math.min(minx, (int) cellX);
                maxx = Math.max(maxx, (int) cellX + cellW);
                miny = Math.min(miny, (int) cellY);
                maxy = Math.max(maxy, (int) cellY + cellH);
            }
            widths[z] = (int) (maxx - minx);
            heights[z] = (int) (maxy - miny);
        }
        System.gc();
    }

    /**
     * Values at or above frameCount are ignored, keeping the previous palette row.
     */
    public final void setFrame(int frame) {
        if (frame >= frameCount) {
            return;
        }
        this.frame = (byte) frame;
    }

    /**
     * Atlas X of a cell; -1 for sheets without atlas rectangles.
     */
    private int getRegionX(int index) {
        if (anchors == null && frameBounds != null) {
            return readUnsignedShort(frameBounds, index << 2);
        } else {
            return -1;
        }
    }

    private int getRegionY(int index) {
        if (anchors == null && frameBounds != null) {
            return readUnsignedShort(frameBounds, (index << 2) + 1);
        } else {
            return -1;
        }
    }

    /**
     * Reads the width from whichever table the format filled.
     */
    private int getRegionWidth(int index) {
        if (anchors == null && frameBounds != null) {
            return readUnsignedShort(frameBounds, (index << 2) + 2);
        } else {
            return readUnsignedShort(anchors, index << 1);
        }
    }

    /**
     * Sizes exist only after readBody has run, so combo sheets have none.
     */
    public final int getWidth(int frame) {
        return widths[frame];
    }

    public final int getHeight(int frame) {
        return heights[frame];
    }

    /**
     * Skips 4 bytes, then a count and that many pairs of shorts (4 bytes each).
     */
    private static void skipHeader(DataInputStream dis) throws IOException {
        dis.skipBytes(4);
        int count = dis.readShort();
        dis.skipBytes(count * 2 * 2);
    }

    /**
     * Example: bytes 0x01, 0x2C give 300.
     */
    private static short readShortBE(byte data[], int start) {
        return (short) (((0xFF & data[start]) << 8) | (0xFF & data[start + 1]));
    }

    // 10-bit value whose second byte carries two high bits; bit 1 marks a negative value
    private static short readPackedShort(byte data[], int start) {
        byte mask = (byte) (data[start + 1] & 0x02);
        // Example: low byte 0x10 with high bits 11 sets the sign, the high byte becomes 0x03 ^
        // 0xFC = 0xFF and the result 0xFF10 = -240; high bits 01 give 0x0110 = 272, so the range
        // is -512 to 511.
        int negMask = (mask == 0) ? 0 : 0xFFFFFFFF;
        return (short) ((((byte) (data[start + 1] ^ (negMask & 0xFC))) << 8) & 0xFF00 | ((byte) (0xFF & data[start]) & 0xFF));
    }

    /**
     * Sizes a level's key table from the keys reserved so far, so every reserveCache call for that
     * level must come first; level 1 then gets 50 image slots in set 1, level 0 in set 0.
     */
    public static void initCache(int level) {
        keySlots[level] = new short[cacheOffsets[level]];
        for (int i = 0; i < keySlots[level].length; ++i) {
            keySlots[level][i] = (short) -1;
        }
        switch (level) {
            case 1:
                cacheImages[1] = new javax.microedition.lcdui.Image[50];
                slotKeys[1] = new short[50];
                break;
            default:
                cacheImages[0] = new javax.microedition.lcdui.Image[50];
                slotKeys[0] = new short[50];
                break;
        }

    }
    /**
     * Static caches shared by all sheets, one per level: images in round-robin slots, the key each
     * slot holds, the slot each key maps to (-1 for none), the number of keys reserved and the
     * next slot to overwrite.
     */
    static Image cacheImages[][] = new Image[2][];
    static short slotKeys[][] = new short[2][];
    static short keySlots[][] = new short[2][];
    static short cacheOffsets[] = new short[2];
    static short nextSlot[] = new short[2];
    /**
     * First key of this sheet within its level's range, and that level, or -1 when the sheet uses
     * no shared cache.
     */
    int cacheBase;
    int currentCache = -1;

    /**
     * Claims frameCount * cellCount consecutive keys in a level's shared image cache. Example: two
     * sheets of 1 and 3 frames with 10 cells get bases 0 and 10, leaving 40 keys for initCache to
     * size.
     */
    public final void reserveCache(int level) {
        cacheBase = cacheOffsets[level];
        cacheOffsets[level] += frameCount * cellCount;
        currentCache = level;
    }

    /**
     * Reads the per-cell size table and whatever the format keeps with it. Atlas entries are x, y,
     * then width, height, two 12-bit values per 3 bytes.
     */
    private void readFrameTable(DataInputStream dis, int cellCount) throws IOException {
        if (format == 0) {
            frameBounds = new short[cellCount << 2];
            for (int i = 0; i < cellCount; ++i) {
                readFrameEntry(dis, i << 2);
                readFrameEntry(dis, (i << 2) + 2);
            }
            return;
        } else if (format < 0) {
            anchors = new short[cellCount << 2];
            int maxW = 0;
            for (int i = 0; i < cellCount; ++i) {
                readFrameEntry(dis, i);
            }
            frameCount = (byte) dis.read();
            int framelen = dis.readInt();
            byte[] frms = new byte[framelen];
            for (int i = 0; i < frameCount; ++i) {
                // Once the wanted chunk is read the rest are skipped, leaving the stream at the
                // shared head.
                if (i == frame) {
                    dis.read(frms);
                    dis.skip((frameCount - i - 1) * framelen);
                    break;
                }
                dis.skip(framelen);
            }
            byte[] pre = new byte[dis.readInt()];
            dis.read(pre);
            byte[] post = new byte[dis.readInt()];
            dis.read(post);
            // cells are stored as image pieces: shared head, the frame's chunk, cell data and shared tail
            int total = pre.length + frms.length + post.length + dis.readInt();
            // The head and the chosen chunk are copied in once; every cell then overwrites only
            // the part after them, and the extra int gives room for that per-cell data.
            byte[] test1 = new byte[total];

            int offset = 0;
            System.arraycopy(pre, 0, test1, 0, pre.length);
            offset += pre.length;

            System.arraycopy(frms, 0, test1, offset, frms.length);
            // With preloading every cell becomes an Image now; otherwise the encoded bytes are
            // kept for drawFromImage to decode through the shared cache.
            if(preloaded)
            {
                images = new Image[cellCount];
                for (int i = 0; i < cellCount; ++i) {
                    int index=i<<1;
                    images[i]=readFrameImage(dis, test1, pre, frms, post, readUnsignedShort(anchors, index), readUnsignedShort(anchors, index + 1));
                }
            }
            else
            {
                frameData = new byte[cellCount][];
                for (int i = 0; i < cellCount; ++i) {
                    int index=i<<1;
                    frameData[i] = readFrameBytes(dis, test1, pre, frms, post, readUnsignedShort(anchors, index), readUnsignedShort(anchors, index + 1));
                }
            }
            return;
        }
        // Run-length formats: width and height per cell, tracking the largest area to size pixels.
        anchors = new short[cellCount << 1];
        int maxW = 0;
        for (int i = 0; i < cellCount; ++i) {
            readFrameEntry(dis, i);

            int len = (int) ((int) (0xFFFF & anchors[i << 1]) * (int) (0xFFFF & anchors[(i << 1) + 1]));
            maxW = len > maxW ? len : maxW;
        }
        frameCount = (byte) dis.readByte();
        // A stored count of 0 means 256 colours.
        colorCount = 0xFF & (int) dis.readByte();

        if (colorCount == 0) {
            colorCount = 256;
        }
        indexBits = 0xFF & (int) dis.readByte();
        // Example: indexBits 3 gives pixelRepeat 8, and later indexShift 5 and indexMask 0x1F.
        pixelRepeat = indexBits == 0 ? 1 : 2 << (indexBits - 1);

        // Each palette row holds colorCount colours of 2 bytes each.
        byte palData[] = new byte[frameCount * colorCount * 2];
        dis.read(palData);
        palette = new int[frameCount * colorCount * pixelRepeat];

        for (int i = 0; i < frameCount; ++i) {
            // k walks the 2-byte entries of row i.
            for (int j = 0, k = i * colorCount * 2; j < colorCount; ++j, k += 2) {
                int rgb = unpackColor(palData, k);

                for (int l = 0; l < pixelRepeat; ++l) {
                    palette[pixelRepeat * colorCount * i + (pixelRepeat * j + l)] = rgb;
                }
            }
        }

        // Per-cell offsets into the run data follow its total length, which closes the last cell.
        int rleLen = dis.readInt();
        frameOffsets = new int[cellCount + 1];
        for (int i = 0; i < cellCount; ++i) {
            frameOffsets[i] = dis.readInt();
        }
        frameOffsets[cellCount] = rleLen;
        runData = new byte[rleLen];

        for (int i = 0; i < rleLen; ++i) {
            runData[i] = (byte) dis.readByte();
        }
        
        indexShift = (byte) (8 - indexBits);
        indexMask = 0xFF >>> indexBits;
        // A negative or smaller capacity from the caller is raised to the largest cell area.
        capacity = maxW > capacity ? maxW : capacity;
        pixels = new int[capacity];

        // Cache tables hold cellCount * frameCount * 2 entries and start empty.
        cacheIndex = new int[cellCount * frameCount << 1];
        altCacheIndex = new int[cellCount * frameCount << 1];
        cacheTransform = new byte[cellCount * frameCount << 1];
        resetCache();
        System.gc();
    }

    /**
     * Reads 3 bytes as two 12-bit numbers: the high nibble of byte 0 with byte 1, and the low
     * nibble with byte 2. Example: 0x12, 0x34, 0x56 give 0x134 = 308 and 0x256 = 598. They go to
     * frameBounds[slot] and [slot + 1] for atlas sheets, else to anchors[2 * slot] and [2 * slot +
     * 1].
     */
    private void readFrameEntry(DataInputStream dis, int slot) throws IOException {
        byte b1[] = new byte[3], b2, b3;
        dis.read(b1, 0, b1.length);
        b2 = (byte) ((byte) (b1[0] >> 4) & 0xF);

        b3 = (byte) (b1[0] & 0xF);
        short first = readShortBE(new byte[]{b2, b1[1]}, 0);

        short second = readShortBE(new byte[]{b3, b1[2]}, 0);

        if (anchors == null && frameBounds != null) {
            frameBounds[slot] = first;
            frameBounds[slot + 1] = second;
            return;
        }
        anchors[slot << 1] = first;
        anchors[(slot << 1) + 1] = second;
    }

    /**
     * Completes one cell image: reads the cell's data after head and chunk, appends the shared
     * tail, writes width at byte 16 and height at byte 20 as big-endian ints, stores the CRC-32 of
     * the 17 bytes from offset 12 at byte 29, and returns a copy of just the used bytes. The
     * buffer is reused, so each call overwrites the previous cell's part.
     */
    private static byte[] readFrameBytes(DataInputStream dis, byte test1[], byte pre[], byte frms[], byte post[], int width, int height) throws IOException {
        int offset = pre.length + frms.length;
        int frmlen = dis.readInt();
        dis.read(test1, offset, frmlen);

        int position = pre.length + frms.length + frmlen;
        System.arraycopy(post, 0, test1, position, post.length);
        writeIntBE(width, test1, 16);
        writeIntBE(height, test1, 20);
        long crc = crc32(test1, 12, 17);
        writeIntBE((int) crc, test1, 29);

        byte ret[] = new byte[frmlen + offset + post.length];
        System.arraycopy(test1, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Same assembly as readFrameBytes, but decodes the result straight into an Image.
     */
    private static Image readFrameImage(DataInputStream dis, byte test1[], byte pre[], byte frms[], byte post[], int width, int height) throws IOException {
        int offset = pre.length + frms.length;
        int frmlen = dis.readInt();
        dis.read(test1, offset, frmlen);

        int position = pre.length + frms.length + frmlen;
        System.arraycopy(post, 0, test1, position, post.length);
        writeIntBE(width, test1, 16);
        writeIntBE(height, test1, 20);
        long crc = crc32(test1, 12, 17);
        writeIntBE((int) crc, test1, 29);

        return Image.createImage(test1, 0, frmlen + offset + post.length);
    }

/**
 * Reads a combo sheet: sub-sheet names as a byte length then 2-byte chars, each loaded as its own
 * sheet with capacity 10000; then layers as (sub-sheet id, sub-sheet frame) pairs grouped per
 * layer, and animations as (duration, layer) pairs grouped per animation.
 */
private void readSubSprites(DataInputStream resDis) {
        try {
            subSpriteCount = (byte) resDis.readByte(); // # of sub sprites
            subSpriteNames = new String[this.subSpriteCount]; //READ sub-sprite names
            subSprites = new SpriteSheet[this.subSpriteCount];
            for (int i = 0; i < this.subSpriteCount; ++i) {
                char name[] = new char[(byte) resDis.readByte()];
                for (int j = 0; j < name.length; ++j) {
                    name[j] = (char) resDis.readChar();
                }
                this.subSpriteNames[i] = new String(name);
                subSprites[i] = new SpriteSheet(ResourceLoader.getInstance().readResource(subSpriteNames[i]), 0, 10000, true);
            }
            this.layerCount = (byte) resDis.readByte();//read # layers
            this.layerCounts = new byte[this.layerCount];
            resDis.read(layerCounts); // #subs/layer
            int totalSubs = 0;
            for (int i = 0; i < this.layerCount; ++i) {
                totalSubs += layerCounts[i];
            }
            layerIds = new byte[totalSubs];
            layerOffsets = new short[totalSubs];
            for (int i = 0; i < totalSubs; ++i) {
                layerIds[i] = (byte) resDis.readByte();
                layerOffsets[i] = (short) resDis.readShort();
            }
            this.groupCount = (byte) resDis.readByte();
            this.groupSizes = new byte[this.groupCount];
            resDis.read(groupSizes);
            totalSubs = 0;
            for (int i = 0; i < this.groupCount; ++i) {
                totalSubs += groupSizes[i];
            }
            groupEntries = new short[totalSubs * 2];
            for (int i = 0; i < totalSubs; ++i) {
                groupEntries[i * 2] = (short) resDis.readShort();
                groupEntries[i * 2 + 1] = (short) resDis.readShort();

            }
            // Prefix sums give each layer's first pair. Example: counts 2, 3, 1 give starts 0, 2,
            // 5.
            this.layerStarts = new byte[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                layerStarts[i] = (byte) (i == 0 ? 0 : (layerStarts[i - 1] + layerCounts[i - 1]));
            }
            this.frameCellCounts = new int[this.groupCount];
            this.groupStarts = new byte[this.groupCount];
            int g = 0;
            // Sums each animation's durations and records where its pairs start, matching
            // frameCellCounts in the non-combo path.
            for (int i = 0; i < this.groupCount; ++i) {
                int groupCells = 0;

                for (int j = 0; j < this.groupSizes[i]; ++j) {
                    groupCells += groupEntries[(g++) * 2];
                }
                frameCellCounts[i] = groupCells;
                groupStarts[i] = (byte) (i == 0 ? 0 : (groupSizes[i - 1] + groupStarts[i - 1]));
            }
            System.gc();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Bit 0 of flags: the first per-frame rectangle table is present.
     */
    public final boolean hasCellFlags()
{
        if ((flags & (1 << 0)) != 0) {
            return true;
        } else {
            return false;
        }
}

    /**
     * Bit 1 of flags: the second table is present.
     */
    public final boolean hasCellBounds()
{
        if ((flags & (1 << 1)) != 0) {
            return true;
        } else {
            return false;
        }
}

    /**
     * Draws the step of animation frame that tick reaches and returns its step index, or -1 once a
     * non-looping animation has ended. For combo sheets the step names a layer; otherwise its
     * cellIndices byte names the frame to draw. t is a transform code as Graphics.drawRegion takes
     * it.
     */
    public final int drawFrame(Graphics g, int frame, long tick, int _x, int _y, int t, boolean secvential) {
        overlayAlpha = -1;
        int cellIndex = findCell(frame, tick, secvential);
        int cell = this.format == 5 ? cellIndex : (int) (0xFF & cellIndices[cellIndex]);
        drawSprite(g, cell, _x, _y, t);
        return clamped ? -1 : lastIndex;
    }

    /**
     * tick is divided by 10, then wrapped by the animation's total when looping or capped at it
     * with clamped set. The walk adds step durations until they reach tick. Example: durations 10
     * and 5, tick 120 gives 12; step 0 ends at 10 < 12 so ind becomes 1, step 1 ends at 15 and
     * stops; tick 100 stops on step 0. Returns a layer for combo sheets, else the byte offset of
     * the step's pair.
     */
    private int findCell(int frame, long tick, boolean secvential) {
        clamped = false;

        tick /= 10;

        if (secvential) {
            try {
                // A zero total throws here; the exception is printed and tick is left unwrapped.
                tick %= frameCellCounts[frame];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else if (tick >= frameCellCounts[frame]) {
            clamped = true;
            tick = frameCellCounts[frame];
        }
        int t = 0;
        int ind = 0;
        if (format == 5) {
            // Combo steps are indexed across all animations, so the walk begins at this
            // animation's first pair.
            ind = groupStarts[frame];
        }
        while (t < tick) {
            t += this.format == 5 ? groupEntries[ind * 2] : (cellIndices[frameCellOffsets[frame] + ind * 2 + 1] & 0xFF);
            if (t < tick) {
                ind++;
            }
        }
        lastIndex = ind;
        return format == 5 ? ((int) groupEntries[ind * 2 + 1]) : frameCellOffsets[frame] + ind * 2;
    }

    /**
     * Returns the frame number of the step tick reaches, for non-combo sheets.
     */
    public final int getCellValue(int index, long tick, boolean secvential) {
        return cellIndices[findCell(index, tick, secvential)] & 0xFF;
    }

    /**
     * Draws one frame at (x, y) under transform t. A combo frame is a layer, drawn as each of its
     * sub-sheet frames in order, so later ones land on top.
     */
    public final void drawSprite(Graphics g, int frame, int x, int y, int t) {
        if (format == 5) {
            byte offset = layerStarts[frame];
            for (int q = 0; q < layerCounts[frame]; ++q) {
                short cell = this.layerOffsets[offset + q];
                byte lay = this.layerIds[offset + q];

                this.subSprites[lay].drawSprite(g, cell, x, y, t);
            }
            return;
        }


        long time = System.currentTimeMillis();
        // Each cell's offset is mirrored by the caller's transform before axes are swapped; a
        // mirrored offset becomes -offset - size, so a 12-wide cell at x 4 under code 2 lands at
        // -16.
        for (int k = frameStarts[frame], max = frameStarts[frame + 1]; k < max; k += 4) {
            byte[] cellB = readCellBytes(k);
            short cellIndex = readCellIndex(cellB);

            short relativeX = readCellX(cellB);
            short relativeY = readCellY(cellB);


            int cellW = getRegionWidth(cellIndex);
            int transformedX = flipX(t, cellW, relativeX);

            int cellH = getRegionHeight(cellIndex);
            int transformedY = flipY(t, cellH, relativeY);


            int currentTrans = getCellType(k);
            // Caller codes 4 to 7 swap axes, so the X and Y offsets trade places.
            if(t==5 || t==6 || t==7 || t==4)
            {
            int v=transformedX;
            transformedX=transformedY;
            transformedY=v;
            }
            if(currentTrans==5 || currentTrans==6 || currentTrans==7 || currentTrans==4)
            {             // keep a rotated cell centred on its unrotated position
            // Example: a 10x30 cell has X moved by 5 - 15 = -10 and Y by 15 - 5 = +10.
            transformedX += (cellW / 2);
			transformedY += (cellH / 2);
            transformedX -= cellH / 2;
			transformedY -= cellW / 2;
            }
            // The cell's own transform is combined with the caller's by XOR of the codes.
            drawTransformed(g, cellIndex, x + transformedX, y + transformedY, t ^ currentTrans);

        }
        time = (System.currentTimeMillis() - time);
    }

    /**
     * Copies the 4-byte record at byte offset k of cellData.
     */
    private byte[] readCellBytes(int k) {
        byte ret[] = new byte[4];
        System.arraycopy(cellData, k, ret, 0, ret.length);
        return ret;
    }

    /**
     * The index has 9 bits, bit 7 of byte 0 above byte 1, so 0 to 511. Example: 0x85, 0x02 give
     * 258.
     */
    private static short readCellIndex(byte data[]) {
        byte high = (byte) ((byte) (data[0] >>> 7) & 0x1);
        short index = readShortBE(new byte[]{high, data[1]}, 0);
        return index;
    }

    /**
     * Y uses byte 3 as its low byte and bits 4-3 of byte 0 as its two high bits, signed as
     * readPackedShort reads them.
     */
    private static short readCellY(byte[] cell) {
        return readPackedShort(new byte[]{cell[3],
                    (byte) ((byte) ((byte) (cell[0] >> 3)) & 0x3)}, 0);
    }

    /**
     * X uses byte 2 as its low byte and bits 6-5 of byte 0 as its two high bits.
     */
    private static short readCellX(byte[] cell) {
        return readPackedShort(new byte[]{cell[2],
                    (byte) ((byte) ((byte) (cell[0] >> 5)) & 0x3)}, 0);
    }

    /**
     * Low 3 bits of byte 0 of the record at k.
     */
    private int getCellType(int k) {
        return normalizeType((int) cellData[k] & 0x7);
    }

    /**
     * Keeps 0 to 7 as they are and maps anything else to 0.
     */
    private static int normalizeType(int t) {
        switch (t) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return 0;
    }

    /**
     * Codes 1, 3, 5 and 7 flip vertically, mirroring the offset so the cell's far edge lands where
     * its near edge was.
     */
    private static int flipY(int t, int cellH, int relativeY) {
        int transformedY = relativeY;
        if (t == 1 || t == 3 || t == 5 || t == 7) {
            transformedY = -relativeY - cellH;
        }
        return transformedY;
    }

    /**
     * Codes 2, 3, 6 and 7 mirror horizontally.
     */
    private static int flipX(int t, int cellW, int relativeX) {
        int transformedX = relativeX;
        if (t == 2 || t == 3 || t == 6 || t == 7) {
            transformedX = -relativeX - cellW;
        }
        return transformedX;
    }

    /**
     * Routes to the format's drawing path. When debugBounds is set it also outlines a fixed 20 by
     * 20 box whose place depends on t and draws the cell again clipped to it.
     */
    private void drawTransformed(Graphics g, int cellIndex, int x, int y, int t) {
        if (format == 0) {
            drawFromAtlas(g, cellIndex, x, y, t);
        } else if (format < 0) {
            drawFromImage(g, cellIndex, x, y, t);
        } else {
            drawCached(g, cellIndex, x, y, t);
        }
        if (debugBounds) {
            g.setColor(0xff);
            int cellW = 20;
            int cellH = 20;
            int origX = 170;
            int origY = 130;

            if (t == 5 || t == 2) {
                origX = 140;
            } else if (t == 3 || t == 7) {
                origX = 140;
                origY = 100;
            } else if (t == 6 || t == 1) {
                origY = 100;
            }
            g.drawRect(origX, origY, cellW, cellH);
            g.setClip(origX, origY, cellW, cellH);
            if (format < 0) {
                drawFromImage(g, cellIndex, x, y, t);
            } else {
                drawCached(g, cellIndex, x, y, (byte) t);
            }
        }
    }

    /**
     * Takes the prebuilt image, or for unpreloaded sheets looks the cell up in the shared cache at
     * level currentCache, decoding frameData into the next round-robin slot on a miss.
     */
    private void drawFromImage(Graphics g, int cellIndex, int x, int y, int t) {
        Image img = null;
        if(preloaded)
            img=images[cellIndex];
        else
        {

        try {
            if (currentCache >= 0) {
                int index = cellIndex + cacheBase;
                short cachedIndex = keySlots[currentCache][index];
                if (cachedIndex < 0) { //No cached image -> create and cache
                    cachedIndex = nextSlot[currentCache];
                    // The slot is reused: its old image is dropped and the key that pointed to it
                    // is reset to -1, so with 50 slots the 51st distinct cell evicts the first.
                    if (cacheImages[currentCache][cachedIndex] != null) {
                        cacheImages[currentCache][cachedIndex] = null;
                        keySlots[currentCache][slotKeys[currentCache][cachedIndex]] = (short) -1;
                    }
                    keySlots[currentCache][index] = cachedIndex;
                    slotKeys[currentCache][cachedIndex] = (short) index;
                    cacheImages[currentCache][cachedIndex] = Image.createImage(frameData[cellIndex], 0, frameData[cellIndex].length);
                    nextSlot[currentCache] = (short) ((cachedIndex + 1) % cacheImages[currentCache].length);
                }
                img = cacheImages[currentCache][cachedIndex];
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        }
        try {
            // Non-zero codes go through drawRegion over the whole image; with no cache level and
            // no preload img is null, and the exception is printed with nothing drawn.
            if (t != 0) {
            g.drawRegion(img,0,0,img.getWidth(),img.getHeight(), t, x, y, g.TOP | g.LEFT);
            } else
            {
            g.drawImage(img, x, y, g.TOP | g.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a run-length cell from pixels, decoding it first when this palette row has no copy
     * under transform t. Only one transformed copy per cell and row is kept, so alternating two
     * transforms decodes again at the same offset.
     */
    private void drawCached(Graphics g, int cellIndex, int x, int y, int t) {
        long time = System.currentTimeMillis();
        int anchorIndex = cellIndex << 1;
        int cellW = anchors[anchorIndex];
        int cellH = anchors[anchorIndex + 1];

        int offset = 0;
        int hash = cellCount * frame + cellIndex;
        int cacheI = -1;
        byte cacheT = -1;
        if (t == 0) {
            cacheI = cacheIndex[hash];
            cacheT = 0;
        } else {
            cacheI = altCacheIndex[hash];
            cacheT = (byte) cacheTransform[hash];
        }

        if (cacheI == -1 || cacheT != t) {
            cacheI = allocateCache(cellIndex, cellW, cellH, t, cacheI);
        }
        timeLookup += (System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        timeIndex += (System.currentTimeMillis() - time);

        time = System.currentTimeMillis();
        // Codes 4 to 7 store the cell with rows and columns swapped, so it is drawn with swapped
        // size.
        if (t == 7 || t == 4 || t == 5 || t == 6) {
            int tmp = cellW;
            cellW = cellH;
            cellH = tmp;
        }
        drawPixels(g, pixels, cacheI + offset, x, y, cellW, cellH);
        timeDraw += (System.currentTimeMillis() - time);
    }

    /**
     * Cuts the cell's rectangle from the atlas and lets drawRegion apply t.
     */
    private void drawFromAtlas(Graphics g, int cellIndex, int x, int y, int t) {
        long time = System.currentTimeMillis();
        int cellX = getRegionX(cellIndex);
        int cellY = getRegionY(cellIndex);
        int cellW = getRegionWidth(cellIndex);
        int cellH = getRegionHeight(cellIndex);

        g.drawRegion(atlas, cellX, cellY, cellW, cellH, t, x, y, g.TOP | g.LEFT);
    }

    // decodes the run-length cell into the pixel cache, already transformed, and returns its start
private int allocateCache(int cellImgIndex, int cellW, int cellH, int t, int cacheIndex) {
        int offset = 0;

        if (cacheIndex != -1) {
            offset = cacheIndex;
        } else {
            // Rows of the stored copy are cellH wide for codes 4 to 7, so the start is aligned to
            // that width.
            int coord = cellW;
            if (t == 7 || t == 4 || t == 5 || t == 6) {
                coord = cellH;
            }
            offset = getNextCacheSlot(coord, usedCapacity);
        }

        // If the cell would run past the buffer, everything cached is forgotten and decoding
        // starts at 0; a cell then fits, since capacity is at least the largest cell area.
        if (capacity - (offset + (cellW * cellH)) < 0) {
            resetCache();
            offset = 0;
        }
        cacheIndex = offset;
        int hash = cellCount * frame + cellImgIndex;
        if (t == 0) {
            this.cacheIndex[hash] = cacheIndex;
        } else {
            this.altCacheIndex[hash] = cacheIndex;
            cacheTransform[hash] = (byte) t;

        }
        // Each run byte gives a palette index in its low bits and a length minus one in its high
        // bits. Example with indexBits 3: 0x65 writes colour 5 four times. offset walks source
        // order and transformIndex places each pixel.
        for (int j = frameOffsets[cellImgIndex]; j < frameOffsets[cellImgIndex + 1]; ++j) {

            int h = indexMask & (int) runData[j];
            int memReps = ((0xFF & (int) (runData[j])) >>> indexShift) + 1;
            for (int c = 0; c < memReps; ++c) {


                int index = transformIndex(cacheIndex, offset, cellW, cellH, t);

                // Colour comes from the current palette row frame.
                pixels[index] = palette[frame * pixelRepeat * colorCount + h * pixelRepeat];


                offset += 1;
            }
        }
        // usedCapacity ends at the last pixel written, which getNextCacheSlot rounds up for the
        // next cell.
        if (offset > usedCapacity) {
            usedCapacity = offset;
        }

        return cacheIndex;
    }

    /**
     * A negative X or Y is handled by translating Graphics to that point, drawing at 0, 0, then
     * translating back.
     */
    private void drawPixels(Graphics g, int pixels[], int offset, int _x, int _y, int cellW, int cellH) {
        boolean transformed = _x < 0 || _y < 0;
        int origX = 0;
        int origY = 0;
        if (transformed) {
            origX = _x;
            origY = _y;
            _x = 0;
            _y = 0;
            g.translate(origX, origY);
        }
        // overlayAlpha is reset to -1 by drawFrame before every draw.
        if (overlayAlpha != -1) {
            int dstPixels[] = new int[cellW * cellH];
            for (int i = 0; i < dstPixels.length; ++i) {
                if ((pixels[offset + i] & 0xFFFFFF) != 0) {
                    dstPixels[i] = (pixels[offset + i]) & 0xFFFFFF; //copy colour without alpha
                    dstPixels[i] |= (overlayAlpha << 24); //apply overlay alpha
                } else {
                    dstPixels[i] = pixels[offset + i];
                }
            }
            drawRgb(g, dstPixels, offset, cellW, _x, _y, cellW, cellH, true, origX);
        } else {
            drawRgb(g, pixels, offset, cellW, _x, _y, cellW, cellH, true, origX);
        }
        if (transformed) {
            g.translate(-origX, -origY);
        }
    }

    /**
     * When the translated origin X is negative but smaller in size than the width, the off-screen
     * left columns are skipped. Example: origX -4 and width 10 start 4 pixels into each row, draw
     * 6 columns and place them at local X 4, which is screen X 0.
     */
    private static void drawRgb(Graphics g, int rgb[], int offset, int scanLine, int _x, int _y, int transformX, int transformY, boolean processAlpha, int origX) {
        int originX = Math.abs(origX);
        if (origX<0 && Math.abs(origX) < transformX) {
            offset+=originX;
                        transformX-=Math.abs(origX);
            _x=Math.abs(origX);
        }
        try {
            g.drawRGB(rgb, offset, scanLine, _x, _y, transformX, transformY, processAlpha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a pixel's place in source row-major order to its place in the transformed copy starting
     * at cacheIndex; codes 4 to 7 give rows dataH wide. Example: a 3x2 cell under code 5 sends
     * source (2, 0) to (1, 2), index cacheIndex + 2 * 2 + 1.
     */
    private static int transformIndex(int cacheIndex, int offset, int dataW, int dataH, int t) {
        if (t == 0) {
            return offset;
        }
        int cachedCell = offset - cacheIndex;
        int x = cachedCell % dataW;
        int y = cachedCell / dataW;

        int newX = 0, newY = 0;
        int width = dataW;
        switch ((byte) t) {
            case 5:
                newX = dataH - (y) - 1;
                newY = (x);
                width = dataH;
                break;
            case 2:
                newX = dataW - (x) - 1;
                newY = (y);
                break;
            case 6:
                newX = (y);
                newY = dataW - (x) - 1;
                width = dataH;
                break;
            case 1:
                newX = (x);
                newY = dataH - (y) - 1;
                break;
            case 4:
                newX = (y);
                newY = (x);
                width = dataH;
                break;
            case 3:
                newX = dataW - (x) - 1;
                newY = dataH - (y) - 1;
                break;
            case 7:
                newX = dataH - (y) - 1;
                newY = dataW - (x) - 1;
                width = dataH;
                break;
        }
        int index = cacheIndex + width * newY + newX;
        return index;
    }

    /**
     * Height from the atlas rectangles or from the size pairs.
     */
    private int getRegionHeight(int index) {
        if (anchors == null && frameBounds != null) {
            return readUnsignedShort(frameBounds, (index << 2) + 3);
        } else {
            return readUnsignedShort(anchors, (index << 1) + 1);
        }
    }

    // expands a 4-bit-per-channel ARGB pair of bytes to 32-bit ARGB
    private static int unpackColor(byte rgb[], int offset) {
        // Example: 0xF8, 0x4C give alpha 0xFF, red 0x88, green 0x44, blue 0xCC, so 0xFF8844CC;
        // multiplying a nibble by 17 repeats it in both halves of a byte.
        return (0xF0 & rgb[offset + 0]) * 17 << 20 | (0xF & rgb[offset + 0]) * 17 << 16 | (0xF0 & rgb[offset + 1]) * 17 << 4 | (0xF & rgb[offset + 1]) * 17;
    }

    /**
     * Reads a stored short as 0 to 65535.
     */
    private static int readUnsignedShort(short data[], int index) {
        return 0xFFFF & data[index];
    }

    /**
     * Rounds usedCapacity up to a multiple of the row width. Example: 25 with width 10 gives 30; 0
     * stays 0.
     */
    private int getNextCacheSlot(int cellW, int lastPixel) {
        int offset = 0;
        offset = usedCapacity == 0 ? usedCapacity : ((usedCapacity - 1) / cellW + 1) * cellW;
        return offset;
    }

    /**
     * Marks every cell as uncached and empties the pixel buffer.
     */
    private void resetCache() {
        for (int length = this.cacheIndex.length, i = 0; i < length; ++i) {
            this.cacheIndex[i] = this.altCacheIndex[i] = -1;
            this.cacheTransform[i] = -1;
        }
        usedCapacity = 0;
    }

    /**
     * Writes val as 4 big-endian bytes starting at _offset.
     */
    private static void writeIntBE(int val, byte data[], int _offset) {
        data[_offset] = (byte) (((val & 0xFF000000) >> 24));
        data[_offset + 1] = (byte) (((val & 0x00FF0000) >> 16));
        data[_offset + 2] = (byte) (((val & 0x0000FF00) >> 8));
        data[_offset + 3] = (byte) ((val & 0x000000FF));
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, building the 256-entry table on
     * first use and returning the result as an unsigned value in a long.
     */
    private static long crc32(byte input[], int _off, int _len) {
        if (crcTable == null) {

            /* Prepare crc32 lookup table */

            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {

                int c = n;

                for (int k = 8; --k >= 0;) {

                    if ((c & 1) != 0) {
                        c = (0xedb88320 ^ (c >>> 1));
                    } else {
                        c = (c >>> 1);
                    }
                }
                crcTable[n] = c;
            }
        }

        // Starts from all ones and inverts at the end, as the standard form does.
        int crc32 = 0xffffffff;

        for (int i = _off; --_len >= 0; i++) {

            crc32 = crcTable[(crc32 ^ input[i]) & 0xff] ^ (crc32 >>> 8);
        }
        crc32 = ~crc32;
        return (crc32 & 0xffffffffL);
    }

}
