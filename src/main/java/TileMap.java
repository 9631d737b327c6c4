/**
 * Holds a list of layers read from a resource, each covering a span of a position axis, and draws
 * the layer whose span contains a given position. The constructor reads a header, per-layer ids,
 * then per-layer sizes that become running offsets. It then reads data for the layers it owns and
 * finally points shared entries at the layer they name. An id of -1 instead gives one unbounded
 * layer shared by all such maps. renderAt wraps the position by the total of all sizes and picks
 * the last layer whose offset is not past it.
 */
public final class TileMap {

    private int originX;

    private int originY;

    private int width;

    private int height;

    private Layer[] layers;

    private int[] layerSizes;

    private int[] layerOffsets;

    private int[] layerIds;

    private int totalSize;

    private boolean looping;
    private boolean visible;

    /**
     * zeroArray and maxArray serve the id -1 case as one offset of 0 and one unbounded size.
     */
    private static final int[] zeroArray = new int[1];
    private static final int[] maxArray = {Integer.MAX_VALUE};
    /**
     * Created by the first map built with id -1, which it is tied to; later id -1 maps reuse the
     * same layer.
     */
    private static Layer[] sharedLayer;

    public TileMap(int id, boolean loadNow) throws java.io.IOException {
        // Stays MAX_VALUE when any layer size is 0 or the id is -1, so renderAt never wraps in
        // those cases.
        totalSize = Integer.MAX_VALUE;
        visible = true;
        if (id == -1) {
            if (sharedLayer == null) {
                sharedLayer = new Layer[1];
                sharedLayer[0] = new Layer(true, this);
            }
            layers = sharedLayer;
            layerSizes = maxArray;
            layerIds = zeroArray;
            layerOffsets = zeroArray;

        } else {
            if (!loadNow) {
                SpriteCache.resetPending();
            }
            DataReader reader;
            int flags;
            // With flag bit 0 clear (wide true), the origin is read as signed bytes and the size
            // as unsigned bytes; with it set, four shorts are read. With bit 1 clear (compact
            // true), layer sizes are read as single bytes.
            boolean wide = ((flags = (reader = Platform.openResource(id)).readUnsignedByte()) & 1) == 0;
            boolean compact = (flags & 2) == 0;
            int count = reader.readUnsignedByte();
            layerSizes = new int[count];
            layerOffsets = new int[count];
            // layerIds exists only with more than one layer, and isLayerShared checks the layer
            // count first, so it never reads layerIds otherwise.
            if (count > 1) {
                layerIds = new int[count];
            }
            // Must be allocated before isLayerShared is called below, since that method reads
            // layers.length.
            layers = new Layer[count];
            looping = reader.readBoolean();
            // Skipped values are read only to keep the stream aligned, so the read order must
            // match the resource layout.
            reader.readBoolean();
            if (wide) {
                originX = reader.readByte();
                originY = reader.readByte();
                width = reader.readUnsignedByte();
                this.height = reader.readUnsignedByte();
            } else {
                originX = reader.readShort();
                originY = reader.readShort();
                width = reader.readShort();
                this.height = reader.readShort();
            }

            reader.readUnsignedByte();

            for (int i = 0; i < count; i++) {
                int id3 = reader.readUnsignedByte();
                if (count > 1) {
                    layerIds[i] = id3;
                }
                // An id of 255 marks a layer with its own data; any other id names the index of
                // the layer it shares.
                if (!isLayerShared(i)) {
                    layers[i] = new Layer(false, this);
                }
            }
            boolean allSized = false;
            int offset = 0;

            for (int i = 0; i < count; i++) {
                int size;
                if (compact) {
                    size = reader.readUnsignedByte();
                } else {
                    // Masking reads the short as unsigned, so a stored -1 gives 65535.
                    size = reader.readShort() & 0xFFFF;
                }
                // A size of 0 means unbounded and keeps totalSize from being set.
                if (size == 0) {
                    size = Integer.MAX_VALUE;
                    allSized = true;
                }
                layerSizes[i] = size;
                layerOffsets[i] = offset;
                offset += size;
            }

            if (!allSized) {
                // Sizes 10 and 20 give offsets 0 and 10 and a total of 30.
                totalSize = layerOffsets[count - 1] + layerSizes[count - 1];
            }

            reader.readBoolean();

            for (int i = 0; i < count; i++) {
                if (!isLayerShared(i)) {
                    layers[i].load(reader, wide, loadNow);
                }
            }

            if (count > 1) {
                for (int i = 0; i < count; i++) {
                    int target = layerIds[i];
                    // Shared entries are filled in index order after all owned layers are loaded,
                    // so the target should be a layer with id 255. A target that is itself shared
                    // and later in the list would still be null here.
                    if (isLayerShared(i)) {

                        layers[i] = layers[target];
                    }
                }
            } else {
                return;
            }
        }
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Return the same fields as the origin and size getters.
     */
    public final int getBaseX() {
        return originX;
    }

    public final int getBaseY() {
        return originY;
    }

    public final int getBaseWidth() {
        return width;
    }

    public final int getBaseHeight() {
        return height;
    }

    public final int getLayerCount() {
        return layers.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getTotalSize() {
        return totalSize;
    }

    public final int getLayerOffset(int index) {
        return layerOffsets[index];
    }

    public final int getLayerSize(int index) {
        return layerSizes[index];
    }

    public final void renderAt(int x, int y, int position) {
        TileMap self;
        int wrapped = position;
        // Position must not be negative, since nothing raises it and no offset would match,
        // leaving index -1. With a total of 30, position 35 wraps to 5 and picks layer 0, while 12
        // picks layer 1.
        if (position >= (self = this).totalSize) {
            wrapped = position % self.totalSize;
        }
        int pos = wrapped;
        int length = (self = this).layerSizes.length;
        int index;
        while (true) {
            // Scans from the last layer down to the first whose offset is at or below pos.
            if (--length < 0) {
                index = -1;
                break;
            }
            if (pos >= self.layerOffsets[length]) {
                index = length;
                break;
            }
        }
        int layerIndex = index;
        layers[layerIndex].draw(x, y);
    }

    public final Layer getLayer(int index) {
        return layers[index];
    }

    private boolean isLayerShared(int index) {
        TileMap self = this;
        if (layers.length > 1 && layerIds[index] != 255) {
            return true;
        }
        return false;
    }

    public final void releaseLayers() {
        int length = layers.length;

        // A layer shared by several entries is released once per entry.
        while (--length >= 0) {
            layers[length].release();
        }

    }

    public final boolean isVisible() {
        return visible;
    }

}
