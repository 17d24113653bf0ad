/*
 * Reads sprite entries and 15-bit colour palettes from one little-endian archive resource and
 * draws their frames on a MIDP Graphics. load parses the archive's entry and palette tables into
 * static arrays shared by every Sprite, and buildSprite then reads one entry's header, sizes,
 * offsets and pixels. Without build flag 32 the frames are decoded to ARGB at once, and
 * applyCommands turns them into Images for draw to blit. With flag 32 the run-length data stays in
 * memory and draw decodes frames on demand into a per-sprite cache or a shared scratch buffer.
 * load must run before any sprite is built, and all archive reads share one static, unsynchronized
 * 256-byte window.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Lookup from the low four transform-flag bits to the transform code handed to
     * Graphics.drawRegion; flags 1 select entry 2 and flags 3 select entry 3.
     */
    private static int[] transformOrder = { 0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5 };
    /**
     * Per-entry frame bytes kept in memory; rows are indexed by entry, the table has entryCount +
     * cacheSize rows, and appendFrameData grows a row by copying it.
     */
    private static byte[][] frameData = null;
    /**
     * Scratch ARGB buffer shared by all sprites for draws that bypass the frame cache; it only
     * grows, so it may be longer than the frame being decoded, and the next such draw overwrites
     * it.
     */
    private static int[] pixelBuffer = null;
    private static int pixelBufferSize = -1;
    /**
     * Static rows allocated by load with cacheSize entries; clearCache drops them.
     */
    private static byte[][] cachedData = null;
    /**
     * Extra rows added to each per-entry table; stays 0 unless resetCacheSize runs before load.
     */
    private static int cacheSize = 0;
    /**
     * Colour count minus one for each palette, as adjusted by load; read through & 255 so a stored
     * 255 counts as 255, not -1.
     */
    private static byte[] paletteColorCounts;
    /**
     * Per-entry table mapping 4-bit pixel codes to palette indices, present when an entry's pixel
     * format is below 8.
     */
    private static byte[][] indexData = null;
    /**
     * True when buildSprite allocated the entry's indexData itself, so it may drop the table again
     * after decoding.
     */
    private static boolean[] ownsIndexData = null;
    /**
     * Absolute archive offset of each palette's colour data, indexed by the entry type byte in
     * loadPalette.
     */
    private static short[] paletteOffsets = null;
    /**
     * Width and height pairs: one shared pair, or one pair per frame followed, when flag 12 is
     * set, by the bounding width and height.
     */
    private short[] frameSizes = null;
    /**
     * Per-entry frame offsets, two signed bytes or three packed bytes per position, read by draw.
     */
    static byte[][] framePositions = null;
    /**
     * Start of each frame within the entry's frame bytes; after re-encoding it points into
     * frameData, otherwise into the pixel section read from the archive.
     */
    private static int[][] frameDataStarts = null;
    private static short[] entryHeaderLengths = null;
    /**
     * Sixteen decoded ARGB palettes shared by every sprite; paletteSlots holds the matching
     * metadata for each slot.
     */
    private static int[][] paletteCache;
    /**
     * Decoded ARGB pixels per frame for sprites decoded at build time; applyCommands may append
     * mirrored variants after the originals and finally drops the array.
     */
    private int[][] framePixels = null;
    /**
     * Per-sprite draw cache for deferred sprites: each row holds one frame's pixels, then a usage
     * stamp, then a 10-value key.
     */
    private int[][] frameCache = null;
    /**
     * Metadata per palette slot: [0] usage stamp, [5] palette type, and [1] to [4] fixed values
     * that isPaletteCached requires.
     */
    private static int[][] paletteSlots;
    /**
     * Images built by applyCommands, one per frame; a frame of zero width or height keeps null.
     */
    private Image[] frameImages = null;
    private int entryIndex;
    /**
     * Per-sprite values: [0] frame count, [1] build flags, [2] pixel encoding mode, [4] cache slot
     * count, [5] part of the cache key, [6] and [11] palette slot hints, [7] cached draw counter,
     * [8] to [10] start indexes of the mirrored frame variants.
     */
    private short[] properties = new short[12];
    /**
     * [0] one size for all frames, [2] keep compressed data and decode at draw time, [4] build
     * Images, [6] three-byte positions, [7] transparency run lists follow pixel data, [8] 4-bit
     * packed pixels mapped through indexData, [9] frames re-encoded into frameData, [10] position
     * per frame, [11] one shared position, [12] bounding size stored.
     */
    private boolean[] flags = new boolean[14];
    /**
     * Deferred operations as {type, frame or 16384 for every frame, flags}; draw replays type 1
     * through transformPixels and type 3 through mirrorFrameSize, and applyCommands drops type 5
     * entries when it builds Images.
     */
    private short[][] commands = null;
    private static Sprite instance;
    /**
     * Shared scratch key compared against each cache row; draw sets its first four values and the
     * rest keep their initial zero.
     */
    private static short[] cacheKey;
    /**
     * Screen bounds used for culling and for choosing between drawRGB and per-pixel drawing.
     */
    private static int clipWidth;
    private static int clipHeight;
    private static boolean cacheMiss;
    /**
     * Palette slot found by the latest loadPalette call through its fallback search or a fresh
     * load, or -1; callers copy it into a slot hint.
     */
    private static int lastSlot;
    /**
     * Counter behind palette usage stamps; see nextUsageStamp.
     */
    private static byte usageClock;
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * 256-byte window over the archive stream; bufferStart is the archive offset of its first
     * byte.
     */
    private static byte[] readBuffer;
    private static int bufferStart;
    private static boolean streamOpen;
    /**
     * Absolute archive offset of the next byte to read.
     */
    private static int readPosition;
    private static byte[] shortBuffer;
    private static byte[] byteBuffer;
    /**
     * When true, closeStreamUnlessPinned leaves the stream and its window open between calls.
     */
    static boolean streamPinned;
    /**
     * Set by the first load so the archive header is parsed only once.
     */
    private static boolean loaded;
    /**
     * End offset of the last entry's data, used as its limit by getDataEnd.
     */
    private static int dataEnd;
    private static int entryCount;
    private static int paletteCount;
    /**
     * Absolute archive offset of each entry; the next entry's start marks where this one ends.
     */
    private static int[] entryStarts;
    private static byte[] entryTypes;

    /**
     * Takes effect only if called before load, which sizes the per-entry tables as entryCount +
     * cacheSize.
     */
    static void resetCacheSize() {
        cacheSize = 8;
    }

    /**
     * Parses the archive header once, then on every call rebuilds the palette tables and
     * reallocates all per-entry tables. Header: three-byte data end, two-byte entry count,
     * one-byte palette count, then four bytes per entry (three-byte start, one type byte), all
     * little-endian.
     */
    static void load(String archivePath) {
        if (!loaded) {
            loaded = true;
            resourceName = archivePath;
            openStream();
            short[] header = readUnsignedBytes(new short[6]);
            // Example: bytes 0x10, 0x27, 0x00 give 0x002710 = 10000.
            dataEnd = header[0] + (header[1] << 8) + (header[2] << 16);
            entryCount = header[3] + (header[4] << 8);
            paletteCount = header[5];
            entryStarts = new int[entryCount];
            entryTypes = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                short[] entry = new short[4];
                readUnsignedBytes(entry);
                entryStarts[i] = entry[0] + (entry[1] << 8) + (entry[2] << 16);
                // Stored as a signed byte, so types of 128 and up read back negative; buildSprite
                // gives -4 to -1 their own meaning.
                entryTypes[i] = (byte) entry[3];
            }

            closeStreamUnlessPinned();
        }

        // seekTo counts from the archive start, landing on the palette count table right after the
        // entry records.
        seekTo(6 + 4 * entryCount); // skip archive header
        paletteColorCounts = new byte[paletteCount];
        paletteOffsets = new short[paletteCount];
        readBytes(paletteColorCounts);

        // Offsets of each palette's color data, which follows the palette size table
        int offset = 6 + (entryCount << 2) + paletteCount;
        for (int e = 0; e < paletteCount; e++) {
            // Each stored count includes palette index 0, which is always transparent and has no
            // colour data, so one is taken off; a stored 16 becomes 15.
            paletteColorCounts[e] = (byte) (paletteColorCounts[e] - 1);
            paletteOffsets[e] = (short) offset;
            // Two bytes per stored colour: with 15 colours the next palette starts 30 bytes later.
            offset += (paletteColorCounts[e] & 255) << 1;
        }

        // The per-entry tables are freshly allocated, so data held for sprites built before this
        // call is dropped.
        indexData = new byte[entryCount + cacheSize][];
        ownsIndexData = new boolean[entryCount + cacheSize];
        frameData = new byte[entryCount + cacheSize][];
        framePositions = new byte[entryCount + cacheSize][];
        frameDataStarts = new int[entryCount + cacheSize][];
        entryHeaderLengths = new short[entryCount + cacheSize];
        cachedData = new byte[cacheSize][];
        closeStreamUnlessPinned();
        paletteCache = new int[16][];
        paletteSlots = new int[16][];
    }

    /**
     * Lets an entry's frame bytes be reclaimed; a deferred sprite of that entry then draws nothing
     * on its next cache miss, since draw returns when frameData is null.
     */
    static void releaseFrameData(int entryIdx) {
        frameData[entryIdx] = null;
        System.gc();
    }

    /**
     * The next uncached draw reallocates the buffer through getPixelBuffer.
     */
    static void releasePixelBuffer() {
        pixelBuffer = null;
        System.gc();
    }

    static final void collectGarbage() {
        System.gc();
    }

    /**
     * Builds with no build flags, so frames are decoded at once and applyCommands must run before
     * the sprite is drawn.
     */
    static Sprite createSprite(int entryIdx) {
        return buildSprite(entryIdx, 0, -1, -1);
    }

    /**
     * Build flag 32 selects deferred decoding; bits 1, 2 and 256 are applied by transformPixels,
     * and bits 1, 2, 4 and 8 also change how draw reflects position offsets.
     */
    static Sprite createSpriteWithFlags(int entryIdx, int spriteFlags) {
        return buildSprite(entryIdx, spriteFlags, -1, -1);
    }

    /**
     * Reads entry entryIdx from the archive and returns a new sprite: the entry's flags choose the
     * pixel format, size layout and position layout, then pixel data is either decoded to ARGB now
     * or kept compressed for draw. The entry's bytes run from entryStarts[entryIdx] to
     * getDataEnd().
     */
    private static Sprite buildSprite(int entryIdx, int spriteFlags, int unused1, int unused2) {
        System.gc();
        Sprite sprite = new Sprite();
        sprite.properties[3] = -1;
        sprite.properties[1] = (short) spriteFlags;
        if ((spriteFlags & 32) > 0) {
            sprite.flags[2] = true;
        }

        // Types -4 to -1 keep their value and anything else counts as 1; only -2, an entry with no
        // data, changes what happens here.
        byte entryType = entryTypes == null ? 0
                : entryTypes[entryIdx] < 0 && entryTypes[entryIdx] >= -4 ? entryTypes[entryIdx] : 1;
        boolean isEmptyEntry = entryType == -2;
        sprite.entryIndex = entryIdx;
        sprite.flags[4] = true;
        if (!isEmptyEntry) {
            int entryStart = entryStarts[sprite.entryIndex];
            // Positions the shared stream at the entry's absolute start.
            seekTo(entryStarts[sprite.entryIndex]);
            // Entry flags: low four bits pixel format, 16 shared position, 32 per-frame positions,
            // 64 three-byte positions, 128 run lists, bits 8 and 9 encoding mode, 1024 per-frame
            // sizes, 2048 bounding size.
            int entryFlags = readShort();
            int pixelFormat = entryFlags & 15;
            boolean hasSizePerFrame = false;
            if ((entryFlags & 1024) > 0) {
                hasSizePerFrame = true;
            }

            boolean hasTransparencyRuns = false;
            if ((entryFlags & 128) > 0) {
                hasTransparencyRuns = true;
            }

            boolean hasPositionPerFrame = false;
            if ((entryFlags & 32) > 0) {
                hasPositionPerFrame = true;
            }

            boolean hasSharedPosition = false;
            if ((entryFlags & 16) > 0) {
                hasSharedPosition = true;
            }

            boolean hasThreeBytePositions = false;
            if ((entryFlags & 64) > 0) {
                hasThreeBytePositions = true;
            }

            // Mode 0 is raw pixels and mode 1 run-length coded, as decodePixels reads them; a mode
            // 1 stream whose first count is 255 (15 when packed) is raw after that byte.
            int encodingMode = (entryFlags & 768) >> 8;
            boolean hasBoundingSize = false;
            if ((entryFlags & 2048) > 0) {
                hasBoundingSize = true;
            }

            sprite.properties[2] = (short) encodingMode;
            sprite.flags[0] = !hasSizePerFrame;
            sprite.flags[7] = hasTransparencyRuns;
            sprite.flags[10] = hasPositionPerFrame;
            sprite.flags[11] = hasSharedPosition;
            sprite.flags[6] = hasThreeBytePositions;
            sprite.flags[12] = hasBoundingSize;
            // Formats below 8 store 4-bit packed indices mapped through an index table
            int packedFlag = 0;
            if (pixelFormat < 8) {
                sprite.flags[8] = true;
                packedFlag = 1;
                int indexTableSize = readByte();
                // An index table already present for this entry is reused and refilled from the
                // archive; only a table allocated here is released after decoding.
                if (indexData[sprite.entryIndex] == null) {
                    indexData[sprite.entryIndex] = new byte[indexTableSize];
                    ownsIndexData[sprite.entryIndex] = true;
                } else {
                    ownsIndexData[sprite.entryIndex] = false;
                }

                readBytes(indexData[sprite.entryIndex]);
            }

            int frameCount = readShort();
            sprite.properties[0] = (short) frameCount;
            int nPos = 0;
            if (hasPositionPerFrame) {
                nPos = frameCount;
            }

            // A shared position wins over per-frame positions when both flags are set.
            if (hasSharedPosition) {
                nPos = 1;
            }

            if (nPos > 0) {
                // Two bytes per position, or three with flag 64; 10 frames with three-byte
                // positions need 30 bytes.
                nPos = !hasThreeBytePositions ? nPos << 1 : nPos * 3;
                framePositions[sprite.entryIndex] = new byte[nPos];
                readBytes(framePositions[sprite.entryIndex]);
            }

            frameDataStarts[sprite.entryIndex] = new int[frameCount];
            byte[] entryData;

            if (!hasSizePerFrame) {
                sprite.flags[0] = true;
                sprite.frameSizes = new short[2];
                short[] sizes = new short[3];
                readUnsignedBytes(sizes);
                // 12-bit sizes: the low bytes plus one nibble each from the third byte. Bytes
                // 0x40, 0x20, 0x12 give width 0x240 = 576 and height 0x120 = 288.
                sprite.frameSizes[0] = (short) (sizes[0] + ((sizes[2] & 15) << 8));
                sprite.frameSizes[1] = (short) (sizes[1] + ((sizes[2] & 240) << 4));
                frameData[sprite.entryIndex] = null;
                // The rest of the entry holds the pixel stream for all frames, followed by one run
                // list per frame when flag 128 is set.
                byte[] storedData = new byte[sprite.getDataEnd() - readPosition];
                readBytes(storedData);
                int frameLen = sprite.frameSizes[0] * sprite.frameSizes[1];
                int totalPixels = frameLen * frameCount;
                // One spare byte, because encodeRle looks up to two bytes past its current pixel
                // and may read the byte just after the last pixel.
                byte[] rawData = new byte[totalPixels + 1];
                // All frames decode as one stream into rawData; the returned offset is where the
                // run lists begin.
                int readerPos = decodePixels(storedData, totalPixels,
                        rawData, 0, 0, null,
                        packedFlag, sprite.properties[2]);

                // Decoded frames are RLE encoded again & appended to the frame data
                int bufferSize = (frameLen >> 1) * 3 + 8;
                // Headroom of 1.5 bytes per pixel plus 8, since run-length output can be longer
                // than the pixels it encodes.
                byte[] rleBuffer = new byte[bufferSize];
                int totalEncSize = 0;

                for (int f = 0; f < frameCount; f++) {
                    int size = encodeRle(rawData, rleBuffer, frameLen * f, 0, frameLen, packedFlag);
                    frameDataStarts[sprite.entryIndex][f] = totalEncSize;
                    totalEncSize += size;
                    appendFrameData(sprite.entryIndex, rleBuffer, 0, size);
                    if (sprite.flags[7]) {
                        int runListLength = 0;
                        // Copies one run list up to the first 0xFF byte after its first byte; the
                        // first byte is copied even if it is 0xFF, and the terminator is included.
                        do {
                            runListLength++;
                        } while (storedData[runListLength + readerPos] != -1);

                        runListLength++;
                        appendFrameData(sprite.entryIndex, storedData, readerPos, runListLength);
                        readerPos += runListLength;
                    }
                }

                entryData = frameData[sprite.entryIndex];
                // The re-encoded data is run-length coded whatever the stored mode was, and flag 9
                // records that frameData holds re-encoded frames.
                sprite.properties[2] = 1;
                sprite.flags[9] = true;
            } else {
                int boundingWidth = 0;
                int boundingHeight = 0;
                if (hasBoundingSize) {
                    int extW = readByte();
                    int extH = readByte();
                    int extHigh = readByte();
                    boundingWidth = extW + ((extHigh & 15) << 8);
                    boundingHeight = extH + ((extHigh & 240) << 4);
                    // Two extra slots at the end hold the bounding size, read by getFrameWidth and
                    // getFrameHeight.
                    sprite.frameSizes = new short[(frameCount << 1) + 2];
                } else {
                    sprite.frameSizes = new short[frameCount << 1];
                }

                sprite.flags[0] = false;
                short[] frameRecord = new short[5];
                int sizeIdx = 0;
                int totalFrameBytes = 0;

                for (int f = 0; f < frameCount; f++) {
                    readUnsignedBytes(frameRecord);
                    sprite.frameSizes[sizeIdx++] = (short) (frameRecord[0] + ((frameRecord[2] & 15) << 8));
                    sprite.frameSizes[sizeIdx++] = (short) (frameRecord[1] + ((frameRecord[2] & 240) << 4));
                    // Frame records are five bytes: width low, height low, shared high nibbles and
                    // a 16-bit data length. The running total is stored before each length is
                    // added, so lengths 100 and 40 store 0 and 100.
                    frameDataStarts[sprite.entryIndex][f] = totalFrameBytes;
                    totalFrameBytes += frameRecord[3] + (frameRecord[4] << 8);
                }

                if (hasBoundingSize) {
                    sprite.frameSizes[sizeIdx++] = (short) boundingWidth;
                    sprite.frameSizes[sizeIdx] = (short) boundingHeight;
                }

                // This is the header length of the entry. Added to entryStarts and
                // frameDataStarts it gives an archive offset for reading frames directly.
                entryHeaderLengths[sprite.entryIndex] = (short) (readPosition - entryStart);
                frameData[sprite.entryIndex] = null;
                if (frameData[sprite.entryIndex] == null) {
                    entryData = new byte[sprite.getDataEnd() - readPosition];
                    readBytes(entryData);
                    // Deferred sprites keep the entry's pixel bytes in memory; raw ones (mode 0)
                    // are decoded and re-encoded frame by frame below so draw always finds
                    // run-length data.
                    if (sprite.flags[2]) {
                        frameData[sprite.entryIndex] = entryData;
                        if (sprite.properties[2] == 0) {
                            frameData[sprite.entryIndex] = null;
                            int totalEncSize = 0;

                            for (int f = 0; f < frameCount; f++) {
                                int pixCount = sprite.frameSizes[f << 1] * sprite.frameSizes[1 + (f << 1)];
                                // Frames with no pixels are skipped and add no bytes.
                                if (pixCount != 0) {
                                    // The spare byte covers encodeRle's lookahead past the last
                                    // pixel.
                                    byte[] rawData = new byte[pixCount + 1];
                                    int pixelDataEnd = decodePixels(entryData,
                                            pixCount,
                                            rawData,
                                            frameDataStarts[sprite.entryIndex][f], 0, null,
                                            packedFlag, sprite.properties[2]);

                                    byte[] rleBuffer = new byte[(pixCount >> 1) * 3 + 8];
                                    int size = encodeRle(rawData, rleBuffer, 0, 0, pixCount, packedFlag);
                                    frameDataStarts[sprite.entryIndex][f] = totalEncSize;
                                    totalEncSize += size;
                                    appendFrameData(sprite.entryIndex, rleBuffer, 0, size);
                                    if (sprite.flags[7]) {
                                        int runListLength = 0;
                                        do {
                                            runListLength++;
                                        } while (entryData[runListLength + pixelDataEnd] != -1);

                                        runListLength++;
                                        appendFrameData(sprite.entryIndex, entryData, pixelDataEnd, runListLength);
                                    }
                                }
                            }

                            entryData = frameData[sprite.entryIndex];
                            sprite.properties[2] = 1;
                        }
                    }
                } else {
                    entryData = frameData[sprite.entryIndex];
                }
            }

            closeStreamUnlessPinned();
            // Immediate path: every frame becomes an ARGB array now, coloured by the palette found
            // through slot hint properties[11].
            if (!sprite.flags[2]) {
                sprite.framePixels = new int[frameCount][];
                int[] paletteEntries = sprite.loadPalette(false);
                if (lastSlot >= 0) {
                    sprite.properties[6] = (short) lastSlot;
                }

                for (int f = 0; f < frameCount; f++) {
                    int frameW = sprite.getWidth(f);
                    int frameH = sprite.getHeight(f);
                    int totalPixels = frameW * frameH;
                    int scanStart = frameDataStarts[sprite.entryIndex][f];
                    int readerPos = scanStart;
                    if (totalPixels > 0) {
                        sprite.framePixels[f] = new int[totalPixels];
                        // readerPos ends just after this frame's pixel bytes, where its run list
                        // starts when flag 128 is set.
                        readerPos = decodePixels(entryData,
                                totalPixels,
                                null,
                                scanStart, 0,
                                sprite.framePixels[f],
                                packedFlag, sprite.properties[2]);
                    }

                    int mapIdx = 0;
                    if (sprite.flags[8]) {
                        for (int row = 0; row < frameH; row++) {
                            for (int col = 0; col < frameW; col++) {
                                // Maps each 4-bit code through the entry's index table to a
                                // palette index.
                                sprite.framePixels[f][mapIdx] = indexData[sprite.entryIndex][sprite.framePixels[f][mapIdx]] & 255;
                                mapIdx++;
                            }
                        }
                    }

                    int pixIdx = 0;
                    boolean isTransparent = true;
                    int toFill = 0;

                    // Palette index 0 yields 0, a fully transparent pixel.
                    for (int row = 0; row < frameH; row++) {
                        for (int col = 0; col < frameW; col++) {
                            int colorIdx = sprite.framePixels[f][pixIdx];
                            sprite.framePixels[f][pixIdx] = paletteEntries[colorIdx];
                            // Runs alternate opaque and transparent, opaque first. A run byte of
                            // 255 is an ordinary run of 255 pixels.
                            if (sprite.flags[7] && toFill != 255) {
                                while (toFill < 1) {
                                    isTransparent = !isTransparent;
                                    toFill = entryData[readerPos] & 255;
                                    readerPos++;
                                }

                                toFill--;
                                if (isTransparent) {
                                    // Clears bit 24, the lowest alpha bit, so a transparent-run
                                    // pixel has alpha 0xFE.
                                    sprite.framePixels[f][pixIdx] &= -16777217;
                                }
                            }

                            pixIdx++;
                        }
                    }
                }
            }

            // Deferred sprites record their build flags as a command that draw replays on every
            // frame at each decode, instead of transforming pixels now.
            if (sprite.flags[2]) {
                short[] cmd = new short[3];
                cmd[0] = 1;
                cmd[1] = 16384;
                cmd[2] = (short) spriteFlags;
                int nIdx = 0;
                if (sprite.commands == null) {
                    sprite.commands = new short[1][];
                } else {
                    nIdx = sprite.commands.length;
                    short[][] grownCommands = new short[nIdx + 1][];
                    System.arraycopy(sprite.commands, 0, grownCommands, 0, nIdx);
                    sprite.commands = grownCommands;
                    System.gc();
                }

                sprite.commands[nIdx] = cmd;
            } else {
                // Immediate sprites get mirroring and the checkerboard applied to their pixels
                // once, here.
                int lastF = sprite.properties[0] - 1;
                for (int i = 0; i <= lastF; i++) {
                    sprite.transformPixels(spriteFlags, i, sprite.framePixels[i]);
                }
            }

            System.gc();
            // A deferred sprite keeps its index table, which draw needs for packed data on every
            // decode.
            if (!sprite.flags[2] && ownsIndexData[sprite.entryIndex]) {
                indexData[sprite.entryIndex] = null;
            }
        }

        return sprite;
    }

    /**
     * Also drops the shared scratch buffer; the next uncached draw reallocates it.
     */
    static void clearCache() {
        for (int c = 0; c < cacheSize; c++) {
            cachedData[c] = null;
        }

        pixelBuffer = null;
        System.gc();
    }

    /**
     * For deferred sprites only, gives the sprite cacheSize draw-cache rows, each large enough for
     * its biggest frame; 0 removes the cache so each draw decodes into the shared scratch buffer.
     * Example: frames of 16×16 and 8×32 both need 256 pixels, so each row has 256 + 11 ints.
     */
    final void setFrameCacheSize(int cacheSize) {
        if (flags[2]) {
            int bufSize = 0;
            short frameCount = properties[0];

            for (int f = 0; f < frameCount; f++) {
                int width = getWidth(f);
                int height = getHeight(f);
                if (bufSize < width * height) {
                    bufSize = width * height;
                }
            }

            if (cacheSize == 0) {
                frameCache = null;
                properties[4] = 0;
                frameImages = null;
                System.gc();
            } else {
                properties[4] = (short) cacheSize;
                frameCache = new int[cacheSize][];

                // Each slot holds the pixels followed by a stamp and a 10-value key
                for (int c = 0; c < cacheSize; c++) {
                    frameCache[c] = new int[bufSize + 10 + 1];
                    // Marks the row empty: draw stores 0 in a row's first key value, so -1 there
                    // means the row was never filled.
                    frameCache[c][bufSize + 1] = -1;
                }
            }
        }
    }

    /**
     * Must run after building an immediate sprite and before drawing it, since draw blits
     * frameImages, which only this method creates. For deferred sprites it only sets flags[5].
     */
    final void applyCommands() {
        flags[5] = true;
        if (flags[2]) {
            return;
        }

        if (flags[4]) {
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    // Type 5 commands are dropped without being applied when Images are built.
                    if (commands[i] != null && commands[i][0] == 5) {
                        commands[i] = null;
                    }
                }
            }
        } else if (!flags[2]) {
            short frameCount = properties[0];

            for (int f = 0; f < frameCount; f++) {
                for (int c = 0; c < framePixels[f].length; c++) {
                    if (framePixels[f][c] != 0) {
                        // Sets the lowest alpha bit on every non-zero pixel, restoring the bit
                        // that transparency runs cleared.
                        framePixels[f][c] |= 16777216;
                    }
                }
            }

            short spriteFlags = properties[1];
            if (!flags[4]) {
                short total = frameCount;
                // Variant blocks follow the originals: mirrored copies at properties[8],
                // row-reversed at [9], both at [10]; with 4 frames and both bits set they start at
                // 4, 8 and 12.
                if ((spriteFlags & 8192) > 0 || properties[8] == -1) {
                    properties[8] = frameCount;
                    total = (short) (frameCount + frameCount);
                }

                if ((spriteFlags & 16384) > 0 || properties[9] == -1) {
                    properties[9] = total;
                    total += frameCount;
                }

                if ((spriteFlags & 24576) > 0 || properties[10] == -1) {
                    properties[10] = total;
                    total += frameCount;
                }

                int[][] grownFrames = new int[total][];

                for (int c = 0; c < frameCount; c++) {
                    grownFrames[c] = framePixels[c];
                }

                framePixels = grownFrames;

                for (int c = 0; c < frameCount; c++) {
                    applyFrameTransform(c, spriteFlags);
                }

                if (commands != null) {
                    for (int c = 0; c < commands.length; c++) {
                        if (commands[c] != null && commands[c][0] == 5) {
                            applyFrameTransform(commands[c][1], commands[c][2]);
                            commands[c] = null;
                        }
                    }
                }
            }
        }

        if (flags[4]) {
            int frameCount = properties[0];
            frameImages = new Image[frameCount];

            for (int f = 0; f < frameCount; f++) {
                Image image = null;
                int frameH = getHeight(f);
                int frameW;
                if ((frameW = getWidth(f)) > 0 && frameH > 0) {
                    // createRGBImage with alpha processing keeps per-pixel transparency; each
                    // pixel array is released as soon as its Image exists.
                    image = Image.createRGBImage(framePixels[f], frameW, frameH, true);
                    framePixels[f] = null;
                    System.gc();
                }

                frameImages[f] = image;
            }

            // After this only frameImages remains, so paths that read framePixels no longer have
            // data.
            framePixels = null;
            System.gc();
        }
    }

    /**
     * Builds the mirrored variants of one frame into the slots reserved by applyCommands; the
     * both-flipped copy is made whenever either bit 8192 or 16384 is set, because the test masks
     * with both.
     */
    private void applyFrameTransform(int frameIdx, int transformFlags) {
        int width = getWidth(frameIdx);
        int height = getHeight(frameIdx);
        if ((transformFlags & 8192) > 0) {
            framePixels[properties[8] + frameIdx] = mirrorRows(framePixels[frameIdx], width, height);
        }

        if ((transformFlags & 16384) > 0) {
            framePixels[properties[9] + frameIdx] = reverseRowOrder(framePixels[frameIdx], width, height);
        }

        if ((transformFlags & 24576) > 0) {
            int[] temp = mirrorRows(framePixels[frameIdx], width, height);
            framePixels[properties[10] + frameIdx] = reverseRowOrder(temp, width, height);
        }
    }

    /**
     * Returns a new array with each row reversed, a left-right flip: row [a, b, c] becomes [c, b,
     * a].
     */
    private static int[] mirrorRows(int[] pixels, int width, int height) {
        int[] result = new int[width * height];
        int srcOff = 0;

        for (int cy = 0; cy < height; cy++) {
            int srcPos = srcOff;
            int dstPos = srcOff + width - 1;
            for (int cx = 0; cx < width; cx++) {
                result[dstPos--] = pixels[srcPos++];
            }

            srcOff += width;
        }

        return result;
    }

    /**
     * Returns a new array with rows in reverse order, an upside-down flip; with height 3, row 0
     * lands in row 2.
     */
    private static int[] reverseRowOrder(int[] pixels, int width, int height) {
        int len = width * height;
        int[] result = new int[len];
        int srcStart = 0;
        int dstStart = len - width;

        for (int cy = 0; cy < height; cy++) {
            int srcPos = srcStart;
            int dstPos = dstStart;

            for (int cx = 0; cx < width; cx++) {
                result[dstPos++] = pixels[srcPos++];
            }

            dstStart -= width;
            srcStart += width;
        }

        return result;
    }

    /**
     * Works in place on pixels laid out row by row at the frame's width: bit 256 clears a
     * checkerboard first, then bit 1 reverses each row and bit 2 swaps rows top to bottom.
     */
    private void transformPixels(int transformFlags, int frameIdx, int[] pixels) {
        int height = getHeight(frameIdx);
        int width = getWidth(frameIdx);
        boolean mirrorX = false;
        boolean mirrorY = false;
        if ((transformFlags & 1) > 0) {
            mirrorX = true;
        }

        if ((transformFlags & 2) > 0) {
            mirrorY = true;
        }

        // Checkerboard pattern: clears every other pixel
        if ((transformFlags & 256) > 0) {
            int pIdx = 0;

            for (int cy = 0; cy < height; cy++) {
                for (int cx = 0; cx < width; cx++) {
                    // Pixels where column plus row is odd are cleared, so (1, 0) and (0, 1) go and
                    // (0, 0) stays.
                    if ((cx + cy & 1) == 1) {
                        pixels[pIdx] = 0;
                    }

                    pIdx++;
                }
            }
        }

        if (mirrorX) {
            int rowStart = 0;
            // Odd widths leave the middle column where it is; width 5 swaps two pairs per row.
            int halfW = width >> 1;

            for (int cy = 0; cy < height; cy++) {
                int topPos = rowStart;
                int bottomPos = rowStart + width - 1;
                for (int cx = 0; cx < halfW; cx++) {
                    int temp = pixels[topPos];
                    pixels[topPos] = pixels[bottomPos];
                    pixels[bottomPos] = temp;
                    topPos++;
                    bottomPos--;
                }

                rowStart += width;
            }
        }

        if (mirrorY) {
            // Index of the first pixel in the bottom row; in column cx the pixel rowOff below the
            // top swaps with the one rowOff above the bottom.
            int lastRow = width * (height - 1);

            for (int cx = 0; cx < width; cx++) {
                int rowOff = 0;

                for (int cy = 0; cy < height >> 1; cy++) {
                    int temp = pixels[rowOff + cx];
                    pixels[rowOff + cx] = pixels[cx + lastRow - rowOff];
                    pixels[cx + lastRow - rowOff] = temp;
                    rowOff += width;
                }
            }
        }
    }

    /**
     * True when frameSizes holds more entries than the size layout and bounding size account for:
     * 2 shared or two per frame, plus 2 for the bounding size.
     */
    private boolean hasExtraFrameData() {
        int expectedSizeEntries = 2;
        if (!flags[0]) {
            expectedSizeEntries = properties[0] << 1;
        }

        if (flags[12]) {
            expectedSizeEntries += 2;
        }

        return frameSizes.length > expectedSizeEntries;
    }

    /**
     * Copies a frame's width and height from the mirrored end of frameSizes: pair k takes its
     * width from index length-1-2k and its height from length-2-2k.
     */
    private void mirrorFrameSize(int frameIdx) {
        int sizeIdx = 0;
        if (!flags[0]) {
            sizeIdx = frameIdx << 1;
        }

        frameSizes[sizeIdx] = frameSizes[frameSizes.length - 1 - sizeIdx];
        frameSizes[sizeIdx + 1] = frameSizes[frameSizes.length - 2 - sizeIdx];
    }

    /**
     * Draws frame 0.
     */
    final void draw(Graphics graphics, int posX, int posY, int transformFlags) {
        draw(graphics, posX, posY, 0, transformFlags);
    }

    /**
     * Anchors the position, adds the frame's stored offset adjusted for mirroring and rotation,
     * culls against the screen, then picks pixels: deferred sprites decode through the frame
     * cache, immediate sprites blit their Image, and bit 30 selects the framePixels variant path.
     * Pixel arrays go through drawRGB when fully on screen and are drawn per pixel otherwise.
     */
    final void draw(Graphics graphics, int posX, int posY, int frameIdx, int transformFlags) {
        int totalPixels = getWidth(frameIdx) * getHeight(frameIdx);
        if (totalPixels != 0) {
            int[] renderPixels = null;
            Image renderImage = null;
            boolean useImage = false;
            // Anchoring and culling use the bounding size when there is one, while decoding uses
            // the frame's own size.
            int frameWidth = getFrameWidth(frameIdx);
            int frameHeight = getFrameHeight(frameIdx);
            // Anchor adjustments
            if ((transformFlags & 7680) > 0) {
                if ((transformFlags & 1024) > 0) {
                    posX -= frameWidth >> 1;
                } else if ((transformFlags & 2048) > 0) {
                    posX -= frameWidth;
                }

                if ((transformFlags & 512) > 0) {
                    posY -= frameHeight >> 1;
                } else if ((transformFlags & 4096) > 0) {
                    posY -= frameHeight;
                }
            }

            int positionIndex = -1;
            if (flags[11]) {
                positionIndex = 0;
            }

            if (flags[10] && !flags[11]) {
                positionIndex = frameIdx;
            }

            // Bit 30 skips the stored offset.
            if ((transformFlags & 1073741824) == 0 && positionIndex >= 0) {
                int offsetX;
                int offsetY;
                if (flags[6]) {
                    int pIdx = positionIndex * 3;
                    int b1 = framePositions[entryIndex][pIdx++] & 255;
                    int b2 = framePositions[entryIndex][pIdx++] & 255;
                    int b3 = framePositions[entryIndex][pIdx] & 255;
                    offsetX = b1 + ((b3 & 15) << 8);
                    offsetY = b2 + ((b3 & 240) << 4);
                    // Three-byte offsets are signed 12-bit values: 4095 becomes -1 and 2048
                    // becomes -2048.
                    if (offsetX > 2047) {
                        offsetX -= 4096;
                    }

                    if (offsetY > 2047) {
                        offsetY -= 4096;
                    }
                } else {
                    int pIdx = positionIndex << 1;
                    // Two-byte offsets are signed bytes, from -128 to 127.
                    offsetX = framePositions[entryIndex][pIdx++];
                    offsetY = framePositions[entryIndex][pIdx];
                }

                boolean mirrorX = false;
                boolean mirrorY = false;
                boolean rotate = false;
                if ((transformFlags & 4) > 0) {
                    rotate = true;
                }

                if ((transformFlags & 1) > 0) {
                    mirrorX = true;
                }

                if ((transformFlags & 2) > 0) {
                    mirrorY = true;
                }

                // Bit 8 flips both axes; the sprite's own build flags then toggle the same
                // settings, so a mirror set in both cancels out.
                if ((transformFlags & 8) > 0) {
                    mirrorX = !mirrorX;
                    mirrorY = !mirrorY;
                }

                int spriteFlags = properties[1];
                if ((spriteFlags & 4) > 0) {
                    rotate = !rotate;
                }

                if ((spriteFlags & 1) > 0) {
                    mirrorX = !mirrorX;
                }

                if ((spriteFlags & 2) > 0) {
                    mirrorY = !mirrorY;
                }

                if ((spriteFlags & 8) > 0) {
                    mirrorX = !mirrorX;
                    mirrorY = !mirrorY;
                }

                // Rotation also toggles the vertical mirror before the offsets are reflected.
                if (rotate) {
                    mirrorY = !mirrorY;
                }

                // With a bounding box the offset is reflected inside it: box 32, frame 10, offset
                // 4 give 32 - 10 - 4 = 18. Without one it is reflected around the anchor, so width
                // 10 and offset 3 give -13.
                if (flags[12]) {
                    if (mirrorX) {
                        offsetX = frameWidth - getWidth(frameIdx) - offsetX;
                    }

                    if (mirrorY) {
                        offsetY = frameHeight - getHeight(frameIdx) - offsetY;
                    }
                } else {
                    if (mirrorX) {
                        offsetX = 0 - getWidth(frameIdx) - offsetX;
                    }

                    if (mirrorY) {
                        offsetY = 0 - getHeight(frameIdx) - offsetY;
                    }
                }

                // Rotation swaps the axes of the offset.
                if (rotate) {
                    int temp = offsetY;
                    offsetY = offsetX;
                    offsetX = temp;
                }

                posX += offsetX;
                posY += offsetY;
            }

            // Unless bit 32768 is set, a frame lying wholly beyond a screen edge is skipped; one
            // pixel still inside, such as posX = -31 for width 32, keeps it.
            if ((transformFlags & 32768) == 0) {
                if (posX + frameWidth <= 0) {
                    return;
                }

                if (posY + frameHeight <= 0) {
                    return;
                }

                if (posX >= clipWidth) {
                    return;
                }

                if (posY >= clipHeight) {
                    return;
                }
            }

            if (flags[2]) {
                int pixelCount = -1;
                int drawFlags = transformFlags;
                if (flags[1]) {
                    drawFlags = transformFlags & ~15;
                }

                // Index in each cache row of the usage stamp; the frame pixels fill the row before
                // it and the key the 10 slots after it.
                int stampIndex = 0;
                if (frameCache != null) {
                    stampIndex = frameCache[0].length - 1 - 10;
                }

                cacheMiss = true;
                int slot = -1;
                if (properties[4] != 0) {
                    // The key is the frame's offset in the compressed data, the draw flags and
                    // properties[5]; any different combination misses.
                    cacheKey[0] = 0;
                    cacheKey[1] = (short) frameDataStarts[entryIndex][frameIdx];
                    cacheKey[2] = (short) drawFlags;
                    cacheKey[3] = properties[5];
                    int cacheSize = properties[4];
                    if (cacheSize < 0) {
                        cacheSize = 0 - cacheSize;
                    }

                    // Draw counter for usage stamps; it is a short, so it wraps from 32767 to
                    // -32768.
                    properties[7]++;

                    for (int c = 0; c < cacheSize && slot == -1; c++) {
                        int[] cachedEntry = frameCache[c];
                        boolean isMatch;
                        if (cacheKey != null && cachedEntry != null) {
                            isMatch = true;

                            for (int k = 0; k < 10; k++) {
                                // Stored key values are ints and are narrowed back to short for
                                // comparison.
                                if ((short) cachedEntry[stampIndex + 1 + k] != cacheKey[k]) {
                                    isMatch = false;
                                    break;
                                }
                            }
                        } else {
                            isMatch = false;
                        }

                        if (isMatch) {
                            slot = c;
                        }
                    }

                    boolean stampsWrapped = false;
                    if (slot > -1) {
                        cacheMiss = false;
                    } else {
                        cacheMiss = true;
                        int oldestSlot = 0;
                        int oldestAge = 0;

                        // Pick an empty slot, else the least recently used one
                        for (int c = 0; c < cacheSize && slot == -1; c++) {
                            if (slot < 0) {
                                // An empty row is taken first; otherwise the row with the largest
                                // age, counted from its stamp to the current counter.
                                if (frameCache[c][stampIndex + 1] == -1) {
                                    slot = c;
                                } else {
                                    // A counter that wrapped gives a negative age, put right by
                                    // adding 65536: counter 5 and stamp 32000 give -31995, then
                                    // 33541.
                                    int age = properties[7] - (frameCache[c][stampIndex] & 32767);
                                    if (age < 0) {
                                        stampsWrapped = true;
                                        age += 65536;
                                    }

                                    if (age > oldestAge) {
                                        oldestAge = age;
                                        oldestSlot = c;
                                    }
                                }
                            }
                        }

                        if (slot < 0) {
                            slot = oldestSlot;
                        }
                    }

                    frameCache[slot][stampIndex] = properties[7];

                    for (int k = 0; k < 10; k++) {
                        frameCache[slot][stampIndex + 1 + k] = cacheKey[k];
                    }

                    // After a wrap every stamp is shifted right two places and masked to 14 bits;
                    // 32000 becomes 8000.
                    if (stampsWrapped) {
                        for (int c = 0; c < frameCache.length; c++) {
                            frameCache[c][stampIndex] = frameCache[c][stampIndex] >> 2 & 16383;
                        }
                    }
                }

                // With no cache the frame decodes into the shared scratch buffer, which the next
                // uncached draw of any sprite overwrites.
                if (slot == -1) {
                    if (hasExtraFrameData()) {
                        mirrorFrameSize(frameIdx);
                    }

                    cacheMiss = true;
                    pixelCount = getWidth(frameIdx) * getHeight(frameIdx);
                    renderPixels = getPixelBuffer(pixelCount);
                } else if (flags[1]) {
                    useImage = true;
                } else {
                    // A hit or a chosen row: decoding, when needed, writes straight into the row,
                    // so a miss also fills the cache.
                    renderPixels = frameCache[slot];
                }

                if (cacheMiss) {
                    if (hasExtraFrameData()) {
                        mirrorFrameSize(frameIdx);
                    }

                    if (useImage) {
                        renderPixels = getPixelBuffer(getWidth(frameIdx) * getHeight(frameIdx));
                    }

                    int packedFlag = 0;
                    if (flags[8]) {
                        if (indexData[entryIndex] == null) {
                            return;
                        }

                        packedFlag = 1;
                    }

                    if (pixelCount == -1) {
                        pixelCount = getWidth(frameIdx) * getHeight(frameIdx);
                    }

                    byte[] entryData;
                    int readerPos;
                    // Reads come from frameData, which for deferred sprites holds the entry's
                    // run-length frames; draw stops if it was released.
                    if (!flags[13] || flags[9]) {
                        if (frameData[entryIndex] == null) {
                            return;
                        }

                        entryData = frameData[entryIndex];
                        readerPos = frameDataStarts[entryIndex][frameIdx];
                    } else {
                        entryData = null;
                        readerPos = frameDataStarts[entryIndex][frameIdx] + entryHeaderLengths[entryIndex] + entryStarts[entryIndex];
                    }

                    // readerPos now points past the frame's pixel bytes, at its run list when flag
                    // 128 is set.
                    readerPos = decodePixels(entryData,
                            pixelCount,
                            null,
                            readerPos, 0,
                            renderPixels,
                            packedFlag, properties[2]);

                    // The base palette uses hint properties[6] and the run palette hint
                    // properties[11]; a slot found by fallback or a fresh load becomes the new
                    // hint.
                    int[] paletteEntries = loadPalette(true);
                    if (lastSlot >= 0) {
                        properties[6] = (short) lastSlot;
                    }

                    int[] transparentPalette = null;
                    if (flags[7]) {
                        transparentPalette = loadPalette(false);
                        if (lastSlot >= 0) {
                            properties[11] = (short) lastSlot;
                        }
                    }

                    int frameW = getWidth(frameIdx);
                    int frameH = getHeight(frameIdx);
                    boolean isTransparent = true;
                    int toFill = 0;
                    if (flags[8]) {
                        int pIdx = 0;

                        for (int cy = 0; cy < frameH; cy++) {
                            for (int cx = 0; cx < frameW; cx++) {
                                int colIdx = renderPixels[pIdx];
                                renderPixels[pIdx] = indexData[entryIndex][colIdx] & 255;
                                pIdx++;
                            }
                        }
                    }

                    int pIdx = 0;

                    for (int cy = 0; cy < frameH; cy++) {
                        for (int cx = 0; cx < frameW; cx++) {
                            // Decoded values index the palette directly unless remapped above;
                            // index 0 gives a transparent pixel.
                            int colIdx = renderPixels[pIdx];
                            renderPixels[pIdx] = paletteEntries[colIdx];
                            if (flags[7] && toFill != 255) {
                                while (toFill < 1) {
                                    isTransparent = !isTransparent;
                                    toFill = entryData[readerPos] & 255;
                                    readerPos++;
                                }

                                toFill--;
                                // Pixels inside a transparent run take their colour from the
                                // second palette instead.
                                if (isTransparent) {
                                    renderPixels[pIdx] = transparentPalette[colIdx];
                                }
                            }

                            pIdx++;
                        }
                    }

                    // Stored commands are replayed on each decode, before the draw's own flags,
                    // because the decoded pixels start from untransformed data.
                    if (commands != null) {
                        for (int i = 0; i < commands.length; i++) {
                            short[] cmd;
                            if ((cmd = commands[i]) != null) {
                                if (cmd[0] == 1) {
                                    short cmdFrame;
                                    // Frame 16384 matches every frame.
                                    if ((cmdFrame = cmd[1]) == 16384 || cmdFrame == frameIdx) {
                                        transformPixels(cmd[2], frameIdx, renderPixels);
                                    }
                                } else if (cmd[0] == 3) {
                                    short cmdFrame;
                                    if ((cmdFrame = cmd[1]) == 16384 || cmdFrame == frameIdx) {
                                        mirrorFrameSize(frameIdx);
                                    }
                                }
                            }
                        }
                    }

                    transformPixels(drawFlags, frameIdx, renderPixels);
                    if (useImage) {
                        frameImages[slot] = Image.createRGBImage(renderPixels, getWidth(frameIdx), getHeight(frameIdx), true);
                    }
                }

                if (useImage) {
                    renderImage = frameImages[slot];
                }
            } else if (flags[4] && (transformFlags & 1073741824) == 0) {
                useImage = true;
                renderImage = frameImages[frameIdx];
            } else {
                // Bit 30 path: transform bits 1 to 3 pick a variant block through properties[8] to
                // [10], falling back to the plain frame when that variant was not built.
                short variantOffset = 0;
                if ((transformFlags & 3) != 0) {
                    variantOffset = properties[(transformFlags & 3) + 7];
                }

                int pIdx;
                if ((pIdx = variantOffset + frameIdx) < framePixels.length) {
                    if (framePixels[pIdx] != null) {
                        renderPixels = framePixels[pIdx];
                    } else {
                        renderPixels = framePixels[frameIdx];
                    }
                }
            }

            if (useImage) {
                if (renderImage != null) {
                    // The low four flag bits index transformOrder to get drawRegion's transform.
                    int transform = transformOrder[transformFlags & 15];
                    // drawRegion takes the whole frame and puts its top-left corner at the
                    // adjusted position.
                    graphics.drawRegion(renderImage, 0, 0, getWidth(frameIdx), getHeight(frameIdx), transform, posX, posY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (renderPixels != null) {
                int frameW = getWidth(frameIdx);
                int frameH = getHeight(frameIdx);
                boolean clipped = false;
                if (posX < 0 || posY < 0) {
                    clipped = true;
                }

                if (posX + frameW > clipWidth) {
                    clipped = true;
                }

                if (posY + frameH > clipHeight) {
                    clipped = true;
                }

                // A frame crossing an edge is drawn one pixel at a time, skipping pixels whose
                // alpha byte is 0; any nonzero alpha is painted fully opaque.
                if (clipped) {
                    // Pixel-by-pixel drawing for frames crossing the screen edge
                    int rowStart = 0;

                    for (int y = posY; y < frameH + posY; y++) {
                        int p = rowStart;

                        for (int x = posX; x < frameW + posX; x++) {
                            // The signed shift turns alpha 0xFF into -1, still nonzero.
                            if (renderPixels[p] >> 24 != 0) {
                                graphics.setColor((renderPixels[p] >> 16) & 255, (renderPixels[p] >> 8) & 255, renderPixels[p] & 255);
                                graphics.fillRect(x, y, 1, 1);
                            }

                            p++;
                        }

                        rowStart += frameW;
                    }
                } else {
                    // drawRGB reads frameW ints per row from index 0, so anything past the frame
                    // in a cache row or scratch buffer is ignored.
                    graphics.drawRGB(renderPixels, 0, frameW, posX, posY, frameW, frameH, true);
                }
            }
        }
    }

    /**
     * Returns the shared scratch array, reallocating only when size exceeds the current capacity;
     * a request for 100 after one for 400 reuses the 400-int array.
     */
    private static int[] getPixelBuffer(int size) {
        boolean allocate = false;
        if (pixelBuffer == null) {
            allocate = true;
        } else if (pixelBufferSize < size) {
            allocate = true;
        }

        if (allocate) {
            pixelBuffer = new int[size];
            pixelBufferSize = size;
        }

        return pixelBuffer;
    }

    /**
     * useMainSlotHint uses the slot hint in properties[6], otherwise properties[11]. If the hint misses,
     * any cached slot of the same palette type is used before reading from the archive.
     */
    private int[] loadPalette(boolean useMainSlotHint) {
        // Stays -1 when the hint itself hits, so callers then leave their hint unchanged.
        lastSlot = -1;
        short slotHint = properties[11];
        if (useMainSlotHint) {
            slotHint = properties[6];
        }

        // Palettes are chosen by the entry's type byte.
        byte type = entryTypes[entryIndex];
        int[] palette;
        if (slotHint < 0 || !isPaletteCached(slotHint, type)) {
            palette = null;
            for (int k = 0; k < 16; k++) {
                if (isPaletteCached(k, type)) {
                    lastSlot = k;
                    paletteSlots[k][0] = nextUsageStamp();
                    palette = paletteCache[k];
                    break;
                }
            }
        } else {
            paletteSlots[slotHint][0] = nextUsageStamp();
            palette = paletteCache[slotHint];
        }

        if (palette != null) {
            return palette;
        }

        // Miss: the palette is read from the archive and decoded.
        seekTo(paletteOffsets[type]);
        byte[] paletteData = new byte[((paletteColorCounts[type] & 255) + 1) * 3];
        readBytes(paletteData);
        closeStreamUnlessPinned();
        int offset = 0;
        int size = (paletteColorCounts[type] & 255) + 1;
        int[] argbPalette = new int[size];
        argbPalette[0] = 0;

        // 15-bit colors expanded to opaque ARGB
        for (int k = 1; k < size; k++) {
            // Two little-endian bytes: red in bits 0 to 4, green in 5 to 9, blue in 10 to 14;
            // 0x7FFF gives 251 per channel.
            int raw = (paletteData[offset++] & 255) + ((paletteData[offset++] & 255) << 8);
            int red = ((raw & 31) << 3) + 3;
            int green = ((raw >> 5 & 31) << 3) + 3;
            int blue = ((raw >> 10 & 31) << 3) + 3;
            // Subtracting 0x01000000 from a 24-bit colour sets the alpha byte to 0xFF, so
            // 0x00FBFBFB becomes 0xFFFBFBFB.
            argbPalette[k] = blue + (green << 8) + (red << 16) - 16777216;
        }

        int replaceSlot = 0;
        int oldestAge = 0;

        // An empty slot is preferred; the large negative sentinel keeps filled slots after it from
        // displacing it.
        for (int i = 0; i < 16; i++) {
            boolean useSlot = false;
            if (paletteSlots[i] == null) {
                useSlot = true;
                oldestAge = -2147483647;
            } else if (paletteSlots[i][0] < oldestAge) {
                useSlot = true;
                oldestAge = paletteSlots[i][0];
            }

            if (useSlot) {
                replaceSlot = i;
            }
        }

        if (paletteSlots[replaceSlot] == null) {
            paletteSlots[replaceSlot] = new int[6];
        }

        // Fields 1 to 4 get the values isPaletteCached checks for.
        paletteSlots[replaceSlot][0] = nextUsageStamp();
        paletteSlots[replaceSlot][5] = type;
        paletteSlots[replaceSlot][1] = 256;
        paletteSlots[replaceSlot][2] = 256;
        paletteSlots[replaceSlot][3] = 256;
        paletteSlots[replaceSlot][4] = 32;
        paletteCache[replaceSlot] = argbPalette;
        lastSlot = replaceSlot;
        return argbPalette;
    }

    /**
     * A slot matches when it has metadata, the same type and the four fixed values set by
     * loadPalette.
     */
    private static boolean isPaletteCached(int slot, int type) {
        if (paletteCache == null) {
            return false;
        } else if (paletteCache.length <= slot) {
            return false;
        } else {
            int[] slotData;
            if ((slotData = paletteSlots[slot]) == null) {
                return false;
            } else if (slotData[5] != type) {
                return false;
            } else if (slotData[1] != 256) {
                return false;
            } else if (slotData[2] != 256) {
                return false;
            } else if (slotData[3] != 256) {
                return false;
            } else if (slotData[4] != 32) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Hands out increasing stamps; at 127 every slot stamp is quartered and the clock restarts at
     * 32, so new stamps still outrank old ones: 127 becomes 31, below the next stamp 32.
     */
    private static byte nextUsageStamp() {
        if (usageClock >= 127) {
            for (int i = 0; i < 16; i++) {
                if (paletteSlots[i] != null) {
                    paletteSlots[i][0] >>= 2;
                }
            }

            usageClock = 32;
        } else {
            usageClock++;
        }

        return usageClock;
    }

    /**
     * Bounding width when flag 12 is set, stored right after the per-frame pairs at index
     * frameCount*2; otherwise the frame's own width.
     */
    final int getFrameWidth(int frameIdx) {
        return flags[12] ? frameSizes[properties[0] << 1] : this.getWidth(frameIdx);
    }

    final int getFrameHeight(int frameIdx) {
        return flags[12] ? frameSizes[(properties[0] << 1) + 1] : this.getHeight(frameIdx);
    }

    /**
     * With a shared size every frame reads pair 0.
     */
    private int getWidth(int frameIdx) {
        if (flags[0]) {
            return frameSizes[0];
        } else {
            return frameSizes[frameIdx << 1];
        }
    }

    private int getHeight(int frameIdx) {
        if (flags[0]) {
            return frameSizes[1];
        } else {
            return frameSizes[(frameIdx << 1) + 1];
        }
    }

    /**
     * An entry ends where the next one starts, the last one at dataEnd.
     */
    private int getDataEnd() {
        return entryIndex >= entryCount - 1 ? dataEnd : entryStarts[entryIndex + 1];
    }

    // Decodes raw or RLE pixel data into byteOut or intOut; with (decodeFlags & 1) the data is 4-bit packed
    private static int decodePixels(byte[] source, int pixelCount, byte[] byteOut, int srcStart, int unused, int[] intOut, int decodeFlags, int mode) {
        int count = 0;
        int written = 0;
        int pos = srcStart;
        int literalBase = 127;
        boolean packed = (decodeFlags & 1) > 0;
        if (packed) {
            // Packed streams count nibbles relative to srcStart, so the nibble position starts at
            // 0.
            pos = 0;
            literalBase = 7;
        }

        boolean toBytes = byteOut != null;
        if (mode == 1) {
            if (packed) {
                pos++;
                // A first count of 15, or 255 unpacked, means the data after it is stored raw.
                if ((count = readNibble(source, srcStart, 0)) == 15) {
                    mode = 0;
                }
            } else {
                pos++;
                if ((count = source[srcStart] & 255) == 255) {
                    mode = 0;
                }
            }
        }

        if (mode == 0) {
            if (!toBytes) {
                if (packed) {
                    while (written < pixelCount) {
                        intOut[written++] = readNibble(source, srcStart, pos++);
                    }
                } else {
                    while (written < pixelCount) {
                        intOut[written++] = source[pos++] & 255;
                    }
                }
            } else if (packed) {
                while (written < pixelCount) {
                    byteOut[written++] = readNibble(source, srcStart, pos++);
                }
            } else {
                System.arraycopy(source, pos, byteOut, 0, pixelCount);
                pos += pixelCount;
            }

            if (packed) {
                // Nibble positions round up to whole bytes: 5 nibbles from srcStart 10 return 10 +
                // 3 = 13.
                return srcStart + (pos + 1 >> 1);
            }

            return pos;
        }

        // Counts above literalBase introduce literal runs, others repeat the next value count + 2 times
        if (!toBytes) {
            if (packed) {
                while (true) {
                    if (count > literalBase) {
                        // Count 10 yields 3 literals; count 0 repeats the next value twice.
                        int literals = count - literalBase;
                        do {
                            intOut[written++] = readNibble(source, srcStart, pos++);
                        } while (--literals > 0);
                    } else {
                        count += 2;
                        byte value = readNibble(source, srcStart, pos++);
                        do {
                            intOut[written++] = value;
                        } while (--count > 0);
                    }

                    // Runs must end exactly on pixelCount, since the check comes only after each
                    // whole run.
                    if (written == pixelCount) {
                        break;
                    }

                    count = readNibble(source, srcStart, pos++);
                }
            } else {
                // Unpacked counts 128 to 255 give 1 to 128 literals, and 0 to 127 give repeats of
                // 2 to 129.
                while (true) {
                    if (count > literalBase) {
                        int literals = count - literalBase;
                        do {
                            intOut[written++] = source[pos++] & 255;
                        } while (--literals > 0);
                    } else {
                        count += 2;
                        int value = source[pos++] & 255;
                        for (; count > 0; count--) {
                            intOut[written++] = value;
                        }
                    }

                    if (written == pixelCount) {
                        break;
                    }

                    count = source[pos++] & 255;
                }
            }
        } else {
            while (true) {
                if (count > literalBase) {
                    int literals = count - literalBase;
                    if (packed) {
                        do {
                            byteOut[written++] = readNibble(source, srcStart, pos++);
                        } while (--literals > 0);
                    } else {
                        // Unpacked literals are copied in one arraycopy.
                        System.arraycopy(source, pos, byteOut, written, literals);
                        pos += literals;
                        written += literals;
                    }
                } else {
                    count += 2;
                    byte value;
                    if (packed) {
                        value = readNibble(source, srcStart, pos++);
                    } else {
                        value = source[pos++];
                    }

                    do {
                        byteOut[written++] = value;
                    } while (--count > 0);
                }

                if (written == pixelCount) {
                    break;
                }

                if (packed) {
                    count = readNibble(source, srcStart, pos++);
                    continue;
                }

                count = source[pos++] & 255;
            }
        }

        if (packed) {
            return srcStart + (pos + 1 >> 1);
        }

        return pos;
    }

    // RLE encodes pixelCount bytes from srcOff into output; with (packedFlag & 1) the result is packed to nibbles
    private static int encodeRle(byte[] source, byte[] output, int srcOff, int unused, int pixelCount, int packedFlag) {
        if (pixelCount == 0) {
            return 0;
        }

        int literalBase = 127;
        if ((packedFlag & 1) > 0) {
            literalBase = 7;
        }

        int maxRepeat = literalBase + 2;
        int maxRun = literalBase;
        int pos = srcOff;
        int totalLen = 0;
        int lastRepeat = 0;
        int end = pixelCount + srcOff;

        do {
            // One or two trailing pixels always go out as a literal run with header literalBase +
            // 1 or + 2.
            if (end - pos < 3) {
                output[totalLen++] = (byte) (literalBase + end - pos);
                do {
                    output[totalLen++] = source[pos++];
                } while (pos < end);
                break;
            }

            if (source[pos] != source[pos + 1]) {
                int headerPos;
                int run;
                if (lastRepeat == 2) {
                    // A preceding repeat of two is merged into this literal run
                    headerPos = totalLen - 2;
                    // The repeat was stored as [0, v]. v is duplicated and the 0 becomes this
                    // run's header.
                    output[totalLen] = output[totalLen - 1];
                    run = 2;
                } else {
                    headerPos = totalLen;
                    run = 0;
                }

                lastRepeat = 0;
                totalLen++;
                // The run continues while the next two pixels differ, and also over a pair of
                // equal pixels that the following pixel does not extend, since a repeat of two
                // takes as many bytes as two literals.
                do {
                    output[totalLen++] = source[pos++];
                } while (++run < maxRun && pos < end && source[pos] != source[pos + 1]
                        || run + 1 < maxRun && pos + 1 < end && source[pos + 1] != source[pos + 2]);

                output[headerPos] = (byte) (literalBase + run);
                // Only the stream's first literal run is held to literalBase, keeping its header
                // below 255 (15 packed), the first-count value decodePixels reads as a raw marker;
                // later runs may reach literalBase + 1, the largest literal count.
                maxRun = literalBase + 1;
            } else {
                int run = 1;
                // A repeat holds at most literalBase + 2 pixels (129, or 9 when packed), the most one
                // count can express.
                while (++run < maxRepeat && pos + run < end && source[pos] == source[pos + run]) {
                }

                pos += run;
                lastRepeat = run;
                run -= 2;
                output[totalLen++] = (byte) run;
                output[totalLen++] = source[pos - 1];
            }
        } while (pos < end);

        // Packed output squeezes pairs of codes into bytes, low nibble first to match readNibble;
        // codes 2, 5, 9 become 0x52, 0x09, with a 0 pad for the odd count.
        if ((packedFlag & 1) > 0) {
            output[totalLen] = 0;
            int src = 0;
            int packedLen = totalLen + 1 >> 1;
            totalLen = 0;

            for (int k = 0; k < packedLen; k++) {
                output[totalLen++] = (byte) (output[src + 1] << 4 | output[src] & 15);
                src += 2;
            }
        }

        return totalLen;
    }

    /**
     * Appends len bytes from source[off] to the entry's frameData row, copying the old row into a
     * new larger array each time.
     */
    private static void appendFrameData(int entryIdx, byte[] source, int off, int len) {
        int globalOff;
        if (frameData[entryIdx] != null) {
            globalOff = frameData[entryIdx].length;
            byte[] extended = new byte[len + globalOff];
            System.arraycopy(frameData[entryIdx], 0, extended, 0, globalOff);
            frameData[entryIdx] = extended;
        } else {
            globalOff = 0;
            frameData[entryIdx] = new byte[len];
        }

        for (int i = 0; i < len; i++) {
            frameData[entryIdx][globalOff++] = source[i + off];
        }

        System.gc();
    }

    /**
     * Even pixel indexes read the low nibble and odd ones the high nibble of the same byte: byte
     * 0xA3 gives 3, then 10.
     */
    private static byte readNibble(byte[] data, int startIdx, int pixelIdx) {
        byte result;
        if ((pixelIdx & 1) == 0) {
            byte raw = data[startIdx + (pixelIdx >> 1)];
            result = (byte) (raw & 15);
        } else {
            byte raw = data[startIdx + (pixelIdx >> 1)];
            result = (byte) (((raw + 256) >> 4) & 15);
        }

        return result;
    }

    /**
     * Calls applyCommands on every non-null sprite from index 0 through lastIndex inclusive.
     */
    static void refreshSprites(Sprite[] spriteList, int unused, int lastIndex) {
        for (int i = 0; i <= lastIndex; i++) {
            if (spriteList[i] != null) {
                spriteList[i].applyCommands();
            }
        }
    }

    final void paint(Graphics graphics, int posX, int posY, int transformFlags) {
        this.draw(graphics, posX, posY, transformFlags);
    }

    final void paintFrame(Graphics graphics, int posX, int posY, int frameIdx, int transformFlags) {
        this.draw(graphics, posX, posY, frameIdx, transformFlags);
    }

    /**
     * Uses frame 0's bounding size, or its own size when there is none.
     */
    final int getDefaultWidth() {
        return this.getFrameWidth(0);
    }

    final int getDefaultHeight() {
        return this.getFrameHeight(0);
    }

    static {
        instance = new Sprite();
        instance.flags = null;
        instance.properties = null;
        cacheKey = new short[10];
        // Default screen bounds for culling and for the drawRGB or per-pixel choice.
        clipWidth = 240;
        clipHeight = 320;
        cacheMiss = true;
        lastSlot = -1;
        usageClock = 0;
        byte[] pngHead = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0,
                0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127};
        byte[] pngTail = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        int[] indexBits = new int[]{368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229};
        resourceName = null;
        readBuffer = null;
        bufferStart = -1;
        streamOpen = false;
        readPosition = 0;
        shortBuffer = new byte[2];
        byteBuffer = new byte[1];
        streamPinned = false;
        loaded = false;
        dataEnd = -1;
        entryCount = -1;
        paletteCount = -1;
        entryStarts = null;
        entryTypes = null;
    }

    /**
     * Because openStream resets readPosition, the offset is absolute; a position before the
     * current window makes the next read reopen the stream.
     */
    private static void seekTo(int offset) {
        openStream();
        readPosition += offset;
    }

    /**
     * When the stream is already open this only rewinds readPosition to 0. seekTo(n) therefore
     * moves to absolute archive offset n rather than skipping n bytes. A closed stream is reopened
     * and its first 256 bytes loaded into readBuffer.
     */
    private static void openStream() {
        if (streamOpen) {
            readPosition = 0;
        } else {
            bufferStart = 0;
            // Class.getResourceAsStream resolves the name against String's class, so a leading
            // slash is what makes it an absolute resource path.
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            streamOpen = true;
            if (readBuffer == null) {
                readBuffer = new byte[256];
            }

            try {
                // Failures are swallowed, leaving readBuffer's zero or previous contents in place.
                fillReadBuffer();
            } catch (Exception e) {
            }

            readPosition = 0;
        }
    }

    /**
     * One read may return fewer bytes than asked for, so this reads until the 256-byte window is
     * full or the stream ends.
     */
    private static void fillReadBuffer() throws IOException {
        int filled = 0;
        int count;
        // If the stream ends early, the rest of the window keeps its old bytes.
        while (filled < 256 && (count = resourceStream.read(readBuffer, filled, 256 - filled)) > 0) {
            filled += count;
        }
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort() {
        readFully(shortBuffer);
        int low = shortBuffer[0] & 255;
        int high = shortBuffer[1] & 255;
        return low | high << 8;
    }

    /**
     * Widens each byte to 0 to 255 so header fields add up without sign errors.
     */
    private static short[] readUnsignedBytes(short[] out) {
        if (out != null) {
            byte[] rawBytes = new byte[out.length];
            readFully(rawBytes);

            for (int k = 0; k < out.length; k++) {
                out[k] = (short) (rawBytes[k] & 255);
            }
        }

        return out;
    }

    private static byte[] readBytes(byte[] buffer) {
        if (buffer != null) {
            readFully(buffer);
        }

        return buffer;
    }

    private static int readByte() {
        readFully(byteBuffer);
        return byteBuffer[0] & 255;
    }

    /**
     * Copies buffer.length bytes from readPosition, refilling the 256-byte window as the position
     * moves forward, so one read may span windows. Example: bufferStart 256 and readPosition 600
     * give offset 344, so one refill moves the window to 512 and copying starts at 88.
     */
    private static void readFully(byte[] buffer) {
        int bytesLeft = buffer.length;
        int offsetInBuffer = 0;
        int offsetInChunk = readPosition - bufferStart;
        // Reading backwards requires reopening the stream
        if (offsetInChunk < 0) {
            // Reopening resets the window to offset 0, then forward refills walk back up to
            // oldPos.
            int oldPos = readPosition;
            closeStream();
            openStream();
            readPosition = oldPos;
            offsetInChunk = oldPos - bufferStart;
        }

        int chunk;
        do {
            if (offsetInChunk >= 256) {
                // Each refill reads the next 256 stream bytes in order, so skipping ahead still
                // reads every byte in between.
                while (offsetInChunk >= 256) {
                    try {
                        fillReadBuffer();
                        bufferStart += 256;
                        offsetInChunk -= 256;
                    } catch (Exception e) {
                    }
                }
            }

            chunk = Math.min(bytesLeft, 256 - offsetInChunk);
            System.arraycopy(readBuffer, offsetInChunk, buffer, offsetInBuffer, chunk);
            offsetInChunk += chunk;
            offsetInBuffer += chunk;
            readPosition += chunk;
        } while ((bytesLeft -= chunk) > 0);
    }

    private static void closeStreamUnlessPinned() {
        if (!streamPinned) {
            closeStream();
        }
    }

    /**
     * Also drops the read window; the next seekTo reopens the stream from the archive start.
     */
    public static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }

        resourceStream = null;
        readBuffer = null;
        streamOpen = false;
        System.gc();
    }
}
