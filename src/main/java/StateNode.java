/**
 * A segment holding up to two linked segment ids, its base and rotated points, and the
 * control points and lengths of its pieces.
 */
public final class StateNode implements Shape {

    /**
     * Sized frameCount * 4 by allocate, four entries per piece, so 3 pieces give 12; zBuffer holds
     * one entry per piece.
     */
    private int[] xBuffer;

    private int[] yBuffer;

    private int[] zBuffer;

    private int frameCount;

    private int length;

    /**
     * baseX, baseY, outX and outY each hold nodeCount entries, allocated by init.
     */
    private int[] baseX;

    private int[] baseY;

    private int[] outX;

    private int[] outY;

    private int nodeCount;

    private boolean active;

    /**
     * Two linked ids, with -1 meaning empty; allocated by init, so addSlot, setCurrent and getSlot
     * need init first.
     */
    private short[] slots;

    private int currentSlot;

    private int id;

    private int previous;

    /**
     * Counts successful addSlot calls; nothing here lowers it.
     */
    private int usedSlots;


    public int tag;

    private Creature owner;

    public StateNode(int id, Creature owner) {
        this.id = id;
        this.owner = owner;
    }

    /**
     * Drops every array, including slots, so init must run again before the slot methods are used.
     */
    public final void clearBuffers() {
        xBuffer = null;
        yBuffer = null;
        zBuffer = null;
        baseX = null;
        baseY = null;
        outX = null;
        outY = null;
        slots = null;
    }

    public final int[] getOutX() {
        return outX;
    }

    public final int[] getOutY() {
        return outY;
    }

    public final int getCount() {
        return nodeCount;
    }

    public final int[] getX() {
        return baseX;
    }

    public final int[] getY() {
        return baseY;
    }

    public final void init(int nodeCount) {
        this.nodeCount = nodeCount;
        baseX = new int[this.nodeCount];
        baseY = new int[this.nodeCount];
        this.outX = new int[this.nodeCount];
        outY = new int[this.nodeCount];
        active = true;
        currentSlot = 0;
        usedSlots = 0;
        slots = new short[2];
        for (int slot = 0; slot < 2; slot++) {
            slots[slot] = -1;
        }
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Fills the first empty slot and returns false when both are taken; the value is cast to
     * short, so 70000 is stored as 4464.
     */
    public final boolean addSlot(int value) {
        for (int s = 0; s < 2; s++) {
            if (slots[s] == -1) {
                usedSlots++;
                slots[s] = (short) value;
                return true;
            }
        }

        return false;
    }

    public final int getId() {
        return id;
    }

    /**
     * Setting a previous segment always clears active.
     */
    public final void setPrevious(int previous) {
        active = false;
        this.previous = previous;
    }

    public final int getPrevious() {
        return previous;
    }

    /**
     * Index must be 0 or 1; choosing an empty slot leaves the current one unchanged.
     */
    public final void setCurrent(int index) {
        if (slots[index] != -1) {
            currentSlot = index;
        }

    }

    /**
     * Returns -1 while no slot has been filled, since currentSlot starts at 0 and slot 0 is filled
     * first.
     */
    public final int getCurrentSlotValue() {
        return slots[currentSlot];
    }

    public final int getCurrentSlot() {
        return currentSlot;
    }

    public final int getUsedSlots() {
        return usedSlots;
    }

    public final int getSlot(int index) {
        return slots[index];
    }

    public final void allocate(int count) {
        frameCount = count;
        int size = frameCount << 2;
        xBuffer = new int[size];
        yBuffer = new int[size];
        zBuffer = new int[frameCount];
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int total) {
        length = total;
    }

    public final int[] getXBuffer() {
        return xBuffer;
    }

    public final int[] getYBuffer() {
        return yBuffer;
    }

    public final int[] getZBuffer() {
        return zBuffer;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final int countDepth() {
        return depthOf(this);

    }

    /**
     * Follows the current slot through owner.getSegment, counting this segment and each linked
     * one: a chain of three ending in a segment with no slots gives 3. The chain must end, since
     * each link adds one level of recursion.
     */
    private int depthOf(StateNode node) {
        int depth = 1;
        if (node.usedSlots > 0) {
            depth = 1 + depthOf(owner.getSegment(node.getCurrentSlotValue()));
        }
        return depth;
    }

}
