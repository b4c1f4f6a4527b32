/*
 * Holds the tile and animation tables read from resource streams and builds the Sprite objects
 * that tiles are drawn with. init reads the global tables once. load reads a bank on first use and
 * then builds one set of that bank, fetching image data for each tile whose bit is set in the
 * set's mask. unload clears a set and frees sprites that no other built set uses, dropping the
 * bank's tables once none of its sets is built. Tile ids map through tileIndex to slots, so
 * several ids can share one Sprite, told apart by their tile flag. init must run before load,
 * isLoaded or unload, because they index arrays it allocates.
 */
import java.io.DataInputStream;

public final class TileData {
    /**
     * Thirteen byte patterns, merged into the image bytes of slots whose slotFlags entry is not
     * -1.
     */
    private static byte[][] patterns;
    /**
     * Sizes of consecutive slot-type blocks, walked by resourceId.
     */
    private static short[] blockSizes;
    /**
     * Per slot, the slot type whose resource holds the slot's image.
     */
    private static short[] slotTypes;
    private static byte[] slotFlags;
    private static Sprite[] slotObjects;
    /**
     * Per tile id, the index of its slot.
     */
    private static short[] tileIndex;
    /**
     * Per tile id, the draw flag. Bit 4 swaps width and height, and the flag also selects bit flag
     * + 24 in Sprite.context.
     */
    private static byte[] tileFlags;
    private static short[] groupCounts;
    static short[][] groupKeys;
    static short[][] groupValues;
    private static boolean[] bankLoaded;
    private static short[] nodeCounts;
    /**
     * Per bank and node: the edge count, plus each edge's target tile and packed offsets.
     */
    static byte[][] edgeCounts;
    static short[][][] edgeTargets;
    static int[][][] edgeOffsets;
    private static short[] entryCounts;
    private static short[][] entryLinkCounts;
    /**
     * Per bank and sequence: the node for each segment, with linkLengths holding each segment's
     * length.
     */
    static short[][][] nodeLinks;
    static int[][][] linkLengths;
    private static byte[] bankSizes;
    private static boolean[][] builtFlags;
    /**
     * Per bank and set: a bit set over tile ids, laid out like the pending buffer in load.
     */
    private static byte[][][] tileMasks;
    /**
     * Per bank and set: a group index or -1, which SpriteAnimator indexes by frame.
     */
    static byte[][] bankFlags;

    static byte getTileFlag(int id) {
        return tileFlags[id];
    }

    // Size of the tile packed as width << 16 | height, swapped when the tile is rotated
    static int getTilePacked(int id) {
        final Sprite slot = getSlot(id, false);
        int width;
        int height;
        // A rotated tile reports its size swapped: a 16 by 8 slot with bit 4 set returns 8 << 16 |
        // 16.
        if ((tileFlags[id] & 0x4) == 0) {
            width = slot.getWidth();
            height = slot.getHeight();
        } else {
            width = slot.getHeight();
            height = slot.getWidth();
        }
        return width << 16 | height;
    }

    static Sprite getSlot(final int id, final boolean create) {
        Sprite slot = TileData.slotObjects[TileData.tileIndex[id]];
        // A new Sprite goes into the shared slot, so every tile id mapped to that slot sees it.
        if (create && slot == null) {
            slot = new Sprite();
            setSlot(id, slot);
        }
        return slot;
    }

    public static void init() {
        // A non-null bankLoaded marks init as done. An exception thrown before the bank arrays are
        // allocated is swallowed and leaves bankLoaded null, so a later call reads again.
        if (TileData.bankLoaded == null) {
            try {
                final DataInputStream stream = ResourceLoader.open(50332340);
                ResourceLoader.evict(50332340);
                TileData.patterns = new byte[13][];
                for (int i = 0; i < 13; ++i) {
                    TileData.patterns[i] = new byte[stream.readShort()];
                    stream.read(TileData.patterns[i]);
                }
                TileData.blockSizes = new short[10];
                for (int i = 0; i < 10; ++i) {
                    TileData.blockSizes[i] = stream.readShort();
                }
                TileData.slotTypes = new short[724];
                TileData.slotFlags = new byte[724];
                TileData.slotObjects = new Sprite[724];
                for (int i = 0; i < 724; ++i) {
                    TileData.slotTypes[i] = stream.readShort();
                    TileData.slotFlags[i] = stream.readByte();
                }
                TileData.tileIndex = new short[1670];
                TileData.tileFlags = new byte[1670];
                for (int i = 0; i < 1670; ++i) {
                    TileData.tileIndex[i] = stream.readShort();
                    TileData.tileFlags[i] = stream.readByte();
                }
                TileData.groupCounts = new short[13];
                TileData.groupKeys = new short[13][];
                TileData.groupValues = new short[13][];
                for (int n = 0; n < 13; ++n) {
                    final short count = stream.readShort();
                    TileData.groupCounts[n] = count;
                    TileData.groupKeys[n] = new short[count];
                    TileData.groupValues[n] = new short[count];
                    for (int i = 0; i < count; ++i) {
                        TileData.groupKeys[n][i] = stream.readShort();
                        TileData.groupValues[n][i] = stream.readShort();
                    }
                }
                TileData.bankLoaded = new boolean[39];
                TileData.nodeCounts = new short[39];
                TileData.edgeCounts = new byte[39][];
                TileData.edgeTargets = new short[39][][];
                TileData.edgeOffsets = new int[39][][];
                TileData.entryCounts = new short[39];
                TileData.entryLinkCounts = new short[39][];
                TileData.nodeLinks = new short[39][][];
                TileData.linkLengths = new int[39][][];
                TileData.bankSizes = new byte[39];
                TileData.builtFlags = new boolean[39][];
                TileData.tileMasks = new byte[39][][];
                TileData.bankFlags = new byte[39][];
                stream.close();
            } catch (Exception ex) {}
        }
    }

    public static void load(final int bank, final int set) {
        try {
            // The flag is set only once the whole bank has been read, so a read that fails builds
            // nothing and is tried again on the next call.
            if (!TileData.bankLoaded[bank]) {
                final DataInputStream stream = ResourceLoader.open(50332341 + bank);
                ResourceLoader.evict(50332341 + bank);
                final short nodeCount = stream.readShort();
                TileData.nodeCounts[bank] = nodeCount;
                TileData.edgeCounts[bank] = new byte[nodeCount];
                TileData.edgeTargets[bank] = new short[nodeCount][];
                TileData.edgeOffsets[bank] = new int[nodeCount][];
                for (int i = 0; i < nodeCount; ++i) {
                    final byte edgeCount = stream.readByte();
                    TileData.edgeCounts[bank][i] = edgeCount;
                    TileData.edgeTargets[bank][i] = new short[edgeCount];
                    TileData.edgeOffsets[bank][i] = new int[edgeCount];
                    for (int j = 0; j < edgeCount; ++j) {
                        TileData.edgeTargets[bank][i][j] = stream.readShort();
                        // The second short is masked to 16 bits so a negative value does not fill
                        // the upper half: 3 and -2 pack to 0x0003FFFE.
                        TileData.edgeOffsets[bank][i][j] = stream.readShort() << 16 | 0xFFFF & stream.readShort();
                    }
                }
                final short entryCount = stream.readShort();
                TileData.entryCounts[bank] = entryCount;
                TileData.entryLinkCounts[bank] = new short[entryCount];
                TileData.nodeLinks[bank] = new short[entryCount][];
                TileData.linkLengths[bank] = new int[entryCount][];
                for (int k = 0; k < entryCount; ++k) {
                    final byte entryLinkCount = stream.readByte();
                    TileData.entryLinkCounts[bank][k] = entryLinkCount;
                    // The byte read first is the number of links for this entry.
                    TileData.nodeLinks[bank][k] = new short[entryLinkCount];
                    TileData.linkLengths[bank][k] = new int[entryLinkCount];
                    for (int l = 0; l < entryLinkCount; ++l) {
                        TileData.nodeLinks[bank][k][l] = stream.readShort();
                        // A stored 4 becomes a segment length of 40.
                        TileData.linkLengths[bank][k][l] = stream.readShort() * 10;
                    }
                }
                final byte setCount = stream.readByte();
                TileData.bankSizes[bank] = setCount;
                TileData.builtFlags[bank] = new boolean[setCount];
                TileData.tileMasks[bank] = new byte[setCount][];
                TileData.bankFlags[bank] = new byte[setCount];
                for (int m = 0; m < setCount; ++m) {
                    final byte[][] masks = TileData.tileMasks[bank];
                    // The bit count is written at offset 0. The stream then supplies two more
                    // header bytes and the bits. For 1670 bits the array is 1674 bytes, and 211
                    // bytes are read into it starting at offset 2.
                    final int bitCount = stream.readUnsignedShort();
                    final byte[] mask = new byte[bitCount + 4];
                    StreamUtil.writeShort(mask, 0, (short)bitCount);
                    stream.readFully(mask, 2, (bitCount + 7) / 8 + 2);
                    masks[m] = mask;
                    TileData.bankFlags[bank][m] = stream.readByte();
                }
                stream.close();
                TileData.bankLoaded[bank] = true;
            }
        } catch (Exception ex) {
            return;
        }
        if (!TileData.builtFlags[bank][set]) {
            // The flag is set before building, so a set is built only once until unload clears the
            // flag.
            TileData.builtFlags[bank][set] = true;
            // Bit set of the slot types whose data still has to be fetched
            final byte[] pending = new byte[50];
            StreamUtil.writeShort(pending, 0, (short)366);
            int[] resourceIds = null;
            // Pass 0 marks the slot types that still need data and calls loadImage with null where
            // a sprite already has a buffer. Between the passes, all marked resources are fetched
            // in one call. Pass 1 loads the tiles whose context bit is still clear from the
            // fetched bytes, and afterwards the same resources are evicted.
            for (int pass = 0; pass < 2; ++pass) {
                for (int tile = 0; tile < 1670; ++tile) {
                    if (ByteReader.isBitSet(TileData.tileMasks[bank][set], tile)) {
                        final short slotType = TileData.slotTypes[TileData.tileIndex[tile]];
                        final Sprite sprite = getSlot(tile, true);
                        final byte flag = TileData.tileFlags[tile];
                        // Bit flag + 24 of context marks a sprite that already holds the image for
                        // this flag, so those tiles are skipped.
                        if ((sprite.context & 1 << flag + 24) == 0x0) {
                            if (pass == 0) {
                                if (sprite.buffer == null) {
                                    final int byteIndex = slotType / 8 + 4;
                                    final byte old = pending[byteIndex];
                                    // added is 1 only when the slot type was not yet marked, so
                                    // the count at offset 2 counts each type once, however many
                                    // tiles share it.
                                    int added = (ByteReader.isBitSet(pending, slotType) ? 1 : 0) == 0x0 ? 1 : 0;
                                    if (added != 0) {
                                        pending[byteIndex] = (byte)(old | 1 << slotType % 8);
                                    }
                                    StreamUtil.writeShort(pending, 2, (short)(added + ByteReader.readLength(pending)));
                                } else {
                                    sprite.loadImage(null, flag);
                                }
                            }
                            else {
                                final byte[] bytes = ResourceLoader.getBytes(resourceId(slotType));
                                if (TileData.slotFlags[TileData.tileIndex[tile]] != -1) {
                                    ByteMerger.merge(bytes, TileData.patterns[TileData.slotFlags[TileData.tileIndex[tile]]]);
                                }
                                sprite.loadImage(bytes, flag);
                                if (TileData.slotFlags[TileData.tileIndex[tile]] != -1) {
                                    ByteMerger.merge(bytes, TileData.patterns[TileData.slotFlags[TileData.tileIndex[tile]]]);
                                }
                            }
                        }
                    }
                }
                if (pass == 0) {
                    // The ids are listed in slot-type order. When nothing is pending, the array is
                    // empty.
                    resourceIds = new int[ByteReader.readLength(pending)];
                    int count = 0;
                    for (int type = 0; type < 366; ++type) {
                        if (ByteReader.isBitSet(pending, type)) {
                            resourceIds[count++] = resourceId(type);
                        }
                    }
                    ResourceLoader.getAllBytes(resourceIds);
                }
                else {
                    ResourceLoader.evictAll(resourceIds);
                }
            }
        }
    }

    private static void setSlot(final int id, final Sprite sprite) {
        TileData.slotObjects[TileData.tileIndex[id]] = sprite;
    }

    public static boolean isLoaded(final int bank, final int set) {
        // Returns false for an unread bank without touching builtFlags, which may be null.
        return TileData.bankLoaded[bank] ? TileData.builtFlags[bank][set] : false;
    }

    // Resource id of a slot type: the block it falls into goes in the upper half
    private static int resourceId(final int type) {
        int block = 0;
        for (int rest = type; rest >= TileData.blockSizes[block]; rest -= TileData.blockSizes[block], block++) {}
        return 571015900 + (block << 16) + type;
    }

    public static void unload(final int bank, final int set) {
        if (TileData.bankLoaded[bank]) {
            int released = 1;
            if (TileData.builtFlags[bank][set]) {
                TileData.builtFlags[bank][set] = false;
                // Every tile id that has a slot is checked, not only the ids in this set's mask. A
                // sprite is kept while any built set in any loaded bank still includes the tile.
                for (int tile = 0; tile < 1670; ++tile) {
                    final Sprite sprite = getSlot(tile, false);
                    if (sprite != null) {
                        boolean shared = false;
                        for (int otherBank = 0; otherBank < 39; ++otherBank) {
                            if (!shared && TileData.bankLoaded[otherBank]) {
                                for (int otherSet = 0; otherSet < TileData.bankSizes[otherBank]; ++otherSet) {
                                    if (TileData.builtFlags[otherBank][otherSet] && ByteReader.isBitSet(TileData.tileMasks[otherBank][otherSet], tile)) {
                                        shared = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!shared) {
                            // Only this tile's flag bit is cleared. The buffer and the slot are
                            // released only once the sprite reports no flags left.
                            sprite.context &= ~(1 << TileData.tileFlags[tile] + 24);
                            if (!sprite.hasFlag()) {
                                sprite.buffer = null;
                            }
                            if (!sprite.hasFlag()) {
                                setSlot(tile, null);
                            }
                        }
                    }
                }
            }
            else {
                // A set that was not built releases nothing, so the bank tables are kept.
                released = 0;
            }
            if (released != 0) {
                boolean inUse = false;
                // The bank's tables are dropped only when none of its sets remains built.
                for (int part = 0; part < TileData.bankSizes[bank]; ++part) {
                    if (TileData.builtFlags[bank][part]) {
                        inUse = true;
                        break;
                    }
                }
                // nodeCounts, entryCounts and bankSizes stay as they are. Clearing bankLoaded makes
                // the next load read the bank again.
                if (!inUse && TileData.bankLoaded[bank]) {
                    TileData.bankLoaded[bank] = false;
                    TileData.edgeCounts[bank] = null;
                    TileData.edgeTargets[bank] = null;
                    TileData.edgeOffsets[bank] = null;
                    TileData.entryLinkCounts[bank] = null;
                    TileData.nodeLinks[bank] = null;
                    TileData.linkLengths[bank] = null;
                    TileData.builtFlags[bank] = null;
                    TileData.tileMasks[bank] = null;
                    TileData.bankFlags[bank] = null;
                }
            }
        }
    }
}
