/*
 * Loads and caches images for the program. Paletted, RGB and RGBA images are decoded from raw
 * resources, and tile-map files are kept in a table by id. Sprites are kept in numbered slots held
 * in parallel arrays, either decoded at once or queued as pending records that loadNextPending
 * decodes one by one. initPalettes must run before any paletted image is decoded, because
 * decodeSprite reads paletteTable. All state is static and shared by every caller.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteCache {

    /**
     * Resource 2621459 is a list of 4-byte resource ids, one per palette. Each palette resource
     * holds RGB triples, and each is turned into an opaque ARGB value. If a palette read throws
     * IOException, that palette entry stays null.
     */
    public static void initPalettes() {
        DataReader dr = Platform.openResource(2621459);
        // Each id takes 4 bytes, so a 12-byte list gives 3 palettes.
        paletteTable = new int[dr.size() >> 2][];
        for (int i = 0, len = paletteTable.length; i < len; i++) {
            try {
                DataReader pr = Platform.openResource(dr.readInt());
                paletteTable[i] = new int[pr.size() / 3];
                for (int j = 0, l = paletteTable[i].length; j < l; j++) {
                    int r = pr.readUnsignedByte();
                    int g = pr.readUnsignedByte();
                    int b = pr.readUnsignedByte();
                    // Bytes 255, 0, 0, for example, give 0xFFFF0000.
                    paletteTable[i][j] = r << 16 | g << 8 | b | 0xFF000000;
                }
                // Entry 0 is forced to 0, a fully transparent pixel, so colour index 0 draws
                // nothing.
                paletteTable[i][0] = 0;
            } catch (IOException ex) {
            }
        }
    }

    public static void resetPending() {
        pendingIndex = 0;
    }

    /**
     * Returns the cached map for an id when one exists. A failed load returns null and caches
     * nothing, so the next call for that id tries again.
     */
    public static TileMap loadFile(int id, boolean loadNow) {
        // A queued load (loadNow false) restarts the pending read position but keeps the queue itself.
        if (!loadNow) resetPending();
        if (loadedFiles == null) {
            loadedFiles = new Hashtable();
        } else {
            TileMap df = (TileMap) loadedFiles.get(new Integer(id));
            if (df != null) return df;
        }
        TileMap df = null;
        try {
            df = new TileMap(id, loadNow);
        } catch (IOException ex) {
        }
        if (df != null) loadedFiles.put(new Integer(id), df);
        return df;
    }

    public static TileMap loadFileDefault(int id) {
        return loadFile(id, false);
    }

    public static TileMap[] loadFiles(int[] ids) {
        TileMap[] dfs = new TileMap[ids.length];
        for (int i = 0; i < ids.length; i++) {
            dfs[i] = loadFile(ids[i], false);
        }
        return dfs;
    }

    public static Image getImage(int id) {
        return getSprite(id).getImage();
    }
    private static Hashtable spriteTable;

    /**
     * Returns null for id -1. Results are cached under a key made of flip, scale, 1024 and id, and
     * since flip and scale are fixed here, the lookup and store keys always match, for example
     * "0.1024.1024.7".
     */
    public static ImageCanvas getSprite(int id) {
        ImageCanvas gs = null;
        if (id != -1) {
            int scale = 1024, flip = 0;
            // try cache
            if (spriteTable == null) {
                gs = null;
            } else {
                String key = flip + "." + scale + "." + 1024 + "." + id;
                gs = (ImageCanvas) spriteTable.get(key);
            }
            if (gs == null) {
                DataReader dr;
                // a six-byte resource refers to another image with a palette and a scale
                if ((dr = Platform.openResource(id)).size() == 6) {
                    try {
                        int fmt = ((dr.readUnsignedByte() >> 4) + 1) << 10;
                        gs = decodeSprite(dr.readInt(), dr.readUnsignedByte(), 0, fmt);
                    } catch (IOException ioe) {
                    }
                } else {
                    // Any other resource is loaded at once as a tile map; its first layer-0 image
                    // is used and the layers are released.
                    TileMap df = loadFile(id, true);
                    ImageCanvas[] buff = new ImageCanvas[]{null};
                    df.getLayer(0).getImages(buff);
                    gs = buff[0];
                    df.releaseLayers();
                }
                // cache it
                int scaleInner = scale, flipInner = flip;
                int widthInner = 1024, heightInner = 1024;
                int idInner = id;
                ImageCanvas gsInner = gs;
                if (spriteTable == null) {
                    spriteTable = new Hashtable();
                }
                String keyInner = flipInner + "." + widthInner + "." + heightInner + "." + idInner;
                // A null result is not cached, so a failed decode is tried again on the next call.
                if (gsInner != null) spriteTable.put(keyInner, gsInner);
            }
        }
        return gs;
    }

    /**
     * Finds or creates a slot for the image, palette and fmt, then writes the slot index to
     * buff[0] and pal to buff[1]. level is (fmt - 1) << 8, so fmt 2 gives 256. An id of -1 matches
     * any slot holding -1, whatever its palette or level.
     */
    public static void queueSprite(int imageIndex, int paletteId, int pal, int fmt, boolean load, int[] buff) {
        buff[1] = 0;
        int level = (fmt - 1) << 8;
        int index = -1; // match sprite in cache
        int id = imageIndex;
        for (int i = slots.size(); --i >= 0;) {
            if (slotIds[i] == id && (id == -1 || (paletteId == (slotTypes[i] & 0xff) && (level == slotLevels[i])))) {
                index = i;
                break;
            }
        }
        //------ load sprite if necessary
        if (index == -1) {
            index = slots.size();
            //------ enlarge auxiliary arrays
            if (index == slotIds.length) {
                int[] ids = slotIds;
                slotIds = new int[index << 1];
                byte[] types = slotTypes;
                slotTypes = new byte[index << 1];
                short[] rcount = slotRefCounts;
                slotRefCounts = new short[index << 1];
                short[] levels = slotLevels;
                slotLevels = new short[index << 1];
                System.arraycopy(ids, 0, slotIds, 0, index);
                System.arraycopy(types, 0, slotTypes, 0, index);
                System.arraycopy(rcount, 0, slotRefCounts, 0, index);
                System.arraycopy(levels, 0, slotLevels, 0, index);
            }
            //------
            slotRefCounts[index] = 0;
            slotIds[index] = imageIndex;
            slotTypes[index] = (byte) paletteId;
            slotLevels[index] = (short) level;
            //------
            if (index == slots.size()) {
                slots.addElement(null);
            }
            if (load) {
                // fmt << 10 turns the format into a scale in 1024ths, so fmt 1 decodes at the
                // stored size.
                ImageCanvas gs = decodeSprite(imageIndex, paletteId, 0, fmt << 10);
                slots.setElementAt(gs, index);
            } else {
                //------ add to pending list
                int ddx = index, ddy = imageIndex, ddz = paletteId, ddw = 0, ddf = fmt;
                if (pending == null) {
                    // 1640 ints hold 328 records before the buffer doubles.
                    pending = new int[1640];
                }
                int offset = pendingCount * 5;
                if (offset == pending.length) {
                    int[] np = new int[pending.length << 1];
                    System.arraycopy(pending, 0, np, 0, offset);
                    pending = np;
                }
                pending[offset++] = ddx;
                pending[offset++] = ddy;
                pending[offset++] = ddz;
                pending[offset++] = ddw;
                pending[offset] = ddf;
                pendingCount++;
                //------ sort by image index every time an item is added
                int j;
                // After the writes, offset points at the record's last int, so subtracting 4 moves
                // it to the record's start. The loop compares the image id at j + 1 with the
                // previous record's image id at j - 4.
                offset -= 4;
                for (j = offset; j > 0; j -= 5) {
                    if (pending[j + 1] < pending[j - 4]) {
                        //swap
                        for (int m = 5, s = j - 5, d = j; --m >= 0; d++, s++) {
                            int t = pending[d];
                            pending[d] = pending[s];
                            pending[s] = t;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        buff[0] = index;
        buff[1] = pal;
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * The caller must make sure a record is left, since pending is null once the queue has been
     * cleared. A slot that is already filled is not decoded again. When the last record is read,
     * the queue and both counters are cleared.
     */
    public static void loadNextPending() {
        int offset = pendingIndex * 5;
        int s = pending[offset++];
        if (getSpriteAt(s) == null) {
            ImageCanvas gs = decodeSprite(pending[offset++], pending[offset++], pending[offset++], pending[offset] << 10);
            slots.setElementAt(gs, s);
        }
        pendingIndex++;
        if (pendingIndex == pendingCount) {
            pending = null;
            pendingIndex = 0;
            pendingCount = 0;
        }
    }

    /**
     * Type 253 loads a platform image directly. Otherwise the first two bytes give the width as a
     * big-endian number. Types 254 and 255 store RGB or RGBA pixels from byte 2. Any other type
     * stores one palette index per pixel from byte 10 and uses paletteTable[type].
     */
    private static ImageCanvas decodeSprite(int id, int type, int flip, int width) {
        if (type == 253) {
            return new ImageCanvas(id);
        }
        int[] buff = null;
        byte[] data = Platform.loadBytes(id);
        int w = ((data[0] << 8) | (data[1] & 255));
        int h = 0;
        int offset = 0;
        int[] pal = null;
        if (type == 254 || type == 255) {
            offset = 2;
            // The height comes from the data length. For example, type 254 with width 4 and 50
            // bytes gives (48 / 4) / 3 = 4 rows.
            h = ((data.length - offset) / w) / ((type == 254) ? 3 : 4);
        } else {
            offset = 10;
            h = ((data.length - offset) / w);
            pal = paletteTable[type];
            type = -1;
        }
        buff = new int[w * h];
        int[] img = buff;
        for (int i = 0,
                index = offset; i < h; i++) {
            if (type == -1) {
                for (int j = w; --j >= 0;) {
                    int rgb = pal[data[index++] & 255];
                    // j counts down, so w - 1 - j runs from 0 to w - 1 and pixels are stored left
                    // to right.
                    img[i * w + (w - 1 - j)] = rgb;
                }
            } else {

                for (int j = w; --j >= 0;) {
                    int r = (data[index++] & 255) << 16;
                    int g = (data[index++] & 255) << 8;
                    int b = (data[index++] & 255) << 0;
                    int a = 0xFF000000;
                    if (type == 255) {
                        a = (data[index++] & 255) << 24;
                    }
                    int rgb = a | r | g | b;
                    img[i * w + (w - 1 - j)] = rgb;
                }
            }
        }
        // width is a scale in 1024ths, and 0x400 means no scaling. The image is resized by
        // nearest-neighbour sampling: at 2048, a 10-pixel row becomes 20 pixels, each source pixel
        // used twice.
        if (width != 0x400) {
            int nw = scaleSize(w, width);
            int nh = scaleSize(h, width);
            int[] nimg = new int[nw * nh];
            int offset2 = 0;
            for (int sy = 0, sx = 0; sy < nh; sy++) {
                int k = sy * h / nh * w;
                for (sx = 0; sx < nw; sx++) {
                    nimg[offset2++] = img[k + sx * w / nw];
                }
            }
            img = nimg;
            w = scaleSize(w, width);
            h = scaleSize(h, width);
        }
        if (flip != 0) {
            // When both low bits are set, reversing the whole array turns the image by 180
            // degrees. Bit 1 alone mirrors each row, and any other nonzero value mirrors the rows
            // top to bottom.
            if ((flip & 3) == 3) {
                for (int i = 0,
                        j = 0,
                        len = w * h,
                        lim = len >> 1,
                        k = len - 1; k >= lim;) {
                    int p = img[k];
                    img[k--] = img[j];
                    img[j++] = p;
                }
            } else if ((flip & 1) != 0) {
                int lim = w >> 1;
                for (int i = 0,
                        j = 0,
                        k = 0; i < h; i++, j += w) {
                    for (k = j + w - 1; j < lim + i * w; j++, k--) {
                        int p = img[j];
                        img[j] = img[k];
                        img[k] = p;
                    }
                    j -= lim;
                }
            } else {
                int lim = h >> 1;
                for (int i = 0,
                        j = lim * w,
                        k = (h - 1) * w; i < w; i++, j++, k++) {
                    for (int jj = i,
                            kk = k; jj < lim * w + i; jj += w, kk -= w) {
                        int p = img[jj];
                        img[jj] = img[kk];
                        img[kk] = p;
                    }
                }
            }
        }
        // Alpha is processed for every type but 254, so paletted index-0 pixels and RGBA alpha
        // stay transparent.
        boolean b = (type != 254);
        return new ImageCanvas(Image.createRGBImage(img, w, h, b));
    }

    /**
     * Never returns less than 1. Size 3 at scale 256 gives 0, which is raised to 1.
     */
    private static int scaleSize(int size, int scale) {
        int ds = (size * scale) >> 10;
        return ds > 0 ? ds : 1;
    }
    private static Hashtable loadedFiles;

    /**
     * Returns null for a slot whose queued record has not been decoded yet.
     */
    public static ImageCanvas getSpriteAt(int index) {
        ImageCanvas gs = (ImageCanvas) slots.elementAt(index);
        return gs;
    }
    /**
     * slots and the four arrays below are indexed by the same slot number. They start with 328
     * entries.
     */
    private static Vector slots = new Vector(41 * 8, 41 * 8);
    private static short[] slotRefCounts = new short[41 * 8];
    private static int[] slotIds = new int[41 * 8];
    private static byte[] slotTypes = new byte[41 * 8];
    private static short[] slotLevels = new short[41 * 8];
    private static int[][] paletteTable;
    private static int[] pending;
    private static int pendingCount = 0;
    private static int pendingIndex = 0;
}
