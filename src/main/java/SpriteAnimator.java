/*
 * Plays a sequence from TileData as a timeline split into segments, where each segment names a
 * node whose edges are drawn as tiles. setSequence reads the segment lengths for the current bank
 * and sequence, so the bank must be set first; it totals the lengths and rewinds to the first
 * segment. advance moves the position by delta in the current direction across segment boundaries,
 * wrapping when looping and clamping at the end otherwise. reverse flips the direction and seek
 * jumps to a segment. draw renders the current segment's node at the origin, applying the flip and
 * rotate flags and, when the frame names a group, tile replacements.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    private int bank;
    private int sequence;
    /**
     * Index of the current segment; draw uses it to pick the node from TileData.nodeLinks.
     */
    private int segmentIndex;
    /**
     * Travel direction: 1 after setSequence, and negated by reverse.
     */
    private int direction;
    /**
     * Position where the current segment begins, in the direction of travel.
     */
    private int fromSegment;
    /**
     * Position where the current segment ends, in the direction of travel; advance checks the
     * position against it.
     */
    private int toSegment;
    /**
     * Time along the whole sequence, from 0 to totalLength.
     */
    private int position;
    private int totalLength;
    private int[] segmentLengths;
    private int segmentCount;
    private int originY;
    private boolean looping;
    private int originX;
    private int frame;
    /**
     * Bit 2 mirrors the first edge offset, bit 1 mirrors the second, and bit 4 decides whether the
     * two land swapped on screen.
     */
    private int flags;

    public SpriteAnimator() {
        this(0, 0);
    }

    private SpriteAnimator(int startBank, int startSequence) {
        this.setBankAndFrame(0, 0);
    }

    private void setDirection(int dir) {
        this.resetSegment(dir);
        this.position = this.fromSegment;
        this.direction = dir;
    }

    /**
     * Forward, the first segment spans 0 up to its length. Otherwise the last segment spans
     * totalLength down to totalLength minus its length. For lengths {30, 20}: forward gives 0 to
     * 30, backward gives 50 to 30. The sequence needs at least one segment, because element 0 or
     * the last element is read here.
     */
    private void resetSegment(int dir) {
        if (dir == 1) {
            this.segmentIndex = 0;
            this.fromSegment = 0;
            this.toSegment = this.segmentLengths[0];
        } else {
            this.segmentIndex = this.segmentCount - 1;
            this.fromSegment = this.totalLength;
            this.toSegment = this.totalLength - this.segmentLengths[this.segmentCount - 1];
        }
    }

    public final int getSegmentIndex() {
        return this.segmentIndex;
    }

    public final void resetPosition() {
        this.setDirection(this.direction);
    }

    public final void setFrame(int seqFrame) {
        this.frame = seqFrame;
    }

    public final void setBankAndFrame(int bank, int seqFrame) {
        this.bank = bank;
        this.frame = seqFrame;
    }

    public final void setSequence(int seq, boolean loop, int flags) {
        this.sequence = seq;
        // The lengths come from TileData, already multiplied by 10 when read.
        this.segmentLengths = TileData.linkLengths[this.bank][this.sequence];
        this.segmentCount = this.segmentLengths.length;
        this.totalLength = 0;
        for (int i = 0; i < this.segmentCount; ++i) {
            this.totalLength += this.segmentLengths[i];
        }
        this.looping = loop;
        this.setDirection(1);
        this.flags = flags;
    }

    public final void draw(Graphics g) {
        // The Graphics is held in a static field only while draw runs and is cleared at the end,
        // so it is shared by every animator.
        currentGraphics = g;
        int nodeId = TileData.nodeLinks[this.bank][this.sequence][this.segmentIndex];
        for (int pass = 0; pass >= 0; --pass) {
            // Edges are drawn from last to first, so edge 0 is drawn last and lands on top.
            int edge = TileData.edgeCounts[this.bank][nodeId] - 1;
            while (edge >= 0) {
                short[][] flipEntries;
                short tile = TileData.edgeTargets[this.bank][nodeId][edge];
                byte group = TileData.bankFlags[this.bank][this.frame];
                // A group of -1 means the frame has no replacement table. Otherwise the tile is
                // looked up in groupKeys, which must be sorted ascending for the binary search. A
                // match is replaced by the value at the same index; a miss keeps the tile
                // unchanged.
                if (group != -1) {
                    // Binary search for a replacement of the tile in the group
                    short[] groupKeys = TileData.groupKeys[group];
                    int lo = 0;
                    int hi = groupKeys.length - 1;
                    int idx = -1;
                    while (lo <= hi) {
                        // Addition binds tighter than the shift, so this is (lo + hi) >> 1.
                        int mid = lo + hi >> 1;
                        short key = groupKeys[mid];
                        if (key == tile) {
                            idx = mid;
                            break;
                        }
                        if (tile < key) {
                            hi = mid - 1;
                            continue;
                        }
                        if (tile <= key) continue;
                        lo = mid + 1;
                    }
                    if (idx == -1) {
                        setEntry(entryScratch[0], tile);
                        flipEntries = entryScratch;
                    } else {
                        setEntry(entryScratch[0], TileData.groupValues[group][idx]);
                        flipEntries = entryScratch;
                    }
                } else {
                    setEntry(entryScratch[0], tile);
                    flipEntries = entryScratch;
                }
                for (int pi = 0; pi < flipEntries.length; ++pi) {
                    int x = 0;
                    int y = 0;
                    short posTile = flipEntries[pi][0];
                    // The packed offset holds the first value in the upper 16 bits and the second
                    // in the lower 16. The shift and the short cast both sign-extend, so
                    // 0x0003FFFE gives 3 and -2.
                    x += TileData.edgeOffsets[this.bank][nodeId][edge] >> 16;
                    x += flipEntries[pi][1];
                    y = (short)(y + (short)TileData.edgeOffsets[this.bank][nodeId][edge]);
                    y += flipEntries[pi][2];
                    int packed = TileData.getTilePacked(posTile);
                    int tWidth = packed >>> 16;
                    int tHeight = packed & 0xFFFF;
                    // Mirroring negates the far edge, so the tile's span flips about the origin: x
                    // = 5 with width 8 becomes -13, covering -13 to -5.
                    if ((this.flags & 2) != 0) {
                        x = -(x + tWidth);
                    }
                    if ((this.flags & 1) != 0) {
                        y = -(y + tHeight);
                    }
                    if ((this.flags & 4) == 0) {
                        int temp = x;
                        x = y;
                        y = temp;
                    }
                    // The second offset goes to screen x and the first to screen y. When bit 4 is
                    // clear, the swap above cancels this out.
                    int drawX = this.originX + y;
                    int drawY = x + this.originY;
                    Sprite sprite = TileData.getSlot(posTile, false);
                    Graphics dg = currentGraphics;
                    int tf = this.flags;
                    byte tileDefault = TileData.getTileFlag(posTile);
                    int swap = tileDefault >> 2;
                    // The animator's flags are combined with the tile's own flag. swap is the tile
                    // flag shifted right by two, which for flags 0 to 7 is its bit 4. When swap is
                    // 1, the animator's bits 1 and 2 trade places and bit 4 is kept, then the
                    // result is XORed with the tile flag. Example: flags 2 with tile flag 4 gives
                    // 1, then 1 ^ 4 = 5.
                    tf = tf >> swap & 1 | (tf & 4 | tf << swap & 2);
                    sprite.drawFrame(dg, drawX, drawY, 20, tf ^= tileDefault);
                }
                --edge;
            }
        }
        currentGraphics = null;
    }

    public final boolean isAtEnd() {
        // Never true while looping. Otherwise it is true on the last segment in the direction of
        // travel once the position sits exactly on that segment's end.
        return !this.looping && this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0) && this.position == this.toSegment;
    }

    /**
     * Returns true only when this call reaches the end. With lengths {30, 20} moving forward,
     * position 25 plus delta 10 gives 35, which crosses into segment 1 with bounds 30 to 50. When
     * looping, 55 becomes 5 and the segments restart from segment 0. A call at the end, or with
     * delta 0, changes nothing and returns false.
     */
    public final boolean advance(int delta) {
        boolean finished = false;
        if (this.isAtEnd() || delta == 0) {
            return false;
        }
        this.position += this.direction * delta;
        while (this.direction > 0 && this.position >= this.toSegment || this.direction < 0 && this.position <= this.toSegment) {
            if (this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0)) {
                if (this.looping) {
                    this.position -= this.direction * this.totalLength;
                    this.resetSegment(this.direction);
                    continue;
                }
                // The clamp makes position equal to toSegment, so isAtEnd turns true afterwards.
                this.position = this.direction > 0 ? this.totalLength : 0;
                finished = true;
                break;
            }
            this.segmentIndex += this.direction;
            this.fromSegment = this.toSegment;
            this.toSegment += this.direction * this.segmentLengths[this.segmentIndex];
        }
        return finished;
    }

    public final int getTotalLength() {
        return this.totalLength;
    }

    /**
     * Swapping the bounds makes the boundary ahead become the one behind; the position and segment
     * index stay as they are.
     */
    public final void reverse() {
        int tmpDest = this.fromSegment;
        this.fromSegment = this.toSegment;
        this.toSegment = tmpDest;
        this.direction = -this.direction;
    }

    public final void setSequenceIndex(int index) {
        this.setSequence(index, false, this.flags);
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Rewinds, then advances by the total length of the segments passed before targetIndex in the
     * current direction. Moving forward with lengths {30, 20, 10} and target 2, the sum is 50, and
     * advance(50) lands at the start of segment 2, whose bounds are 50 to 60.
     */
    public final void seek(int targetIndex) {
        int pos = 0;
        this.setDirection(this.direction);
        int startIdx = this.direction > 0 ? 0 : this.segmentCount - 1;
        int endIdx = startIdx + this.direction * (targetIndex - startIdx);
        for (int i = startIdx; i < endIdx; ++i) {
            pos += this.segmentLengths[startIdx + this.direction * (i - startIdx)];
        }
        this.advance(pos);
    }

    /**
     * One shared entry of tile, x offset and y offset; setEntry always zeroes both offsets.
     */
    private static short[][] entryScratch = new short[1][3];
    private static Graphics currentGraphics;

    private static void setEntry(short[] target, short tile) {
        target[0] = tile;
        target[1] = 0;
        target[2] = 0;
    }
}
