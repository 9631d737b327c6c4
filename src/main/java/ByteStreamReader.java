/*
 * Reads big-endian primitives from a window of a byte array through a DataInputStream, and can
 * return the bytes of that window. wrap is the only way to build an instance, and it sets every
 * field the read methods and toByteArray use. End-of-stream errors reach the caller unchecked; any
 * other IOException makes a read return false or 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ByteStreamReader implements DataReader {

    private ByteStreamReader() {
    }

    /**
     * Reads start at off and stop after len bytes. The array is kept by reference, so later
     * changes to buff show up in both reads and toByteArray.
     */
    public static ByteStreamReader wrap(byte[] buff, int off, int len) {
        ByteStreamReader bsr = new ByteStreamReader();
        ByteArrayInputStream bais = new ByteArrayInputStream(buff, off, len);
        bsr.input = new DataInputStream(bais);
        bsr.data = buff;
        bsr.length = len;
        bsr.offset = off;
        bsr.open = true;
        return bsr;
    }

    /**
     * For a wrapped reader this is the window length, not the number of bytes still unread.
     */
    public final int size() {
        return open ? length : baos.size();
    }

    public final boolean readBoolean() {
        try {
            return input.readBoolean();
        } catch (EOFException eof) {
            // The generic helper throws the checked EOFException without a throws clause, so
            // reading past the window still stops the caller.
            throw ByteStreamReader.<RuntimeException>rethrow(eof);
        } catch (IOException e) {
            return false;
        }
    }

    public final byte readByte() {
        try {
            return input.readByte();
        } catch (EOFException eof) {
            throw ByteStreamReader.<RuntimeException>rethrow(eof);
        } catch (IOException e) {
            return 0;
        }
    }

    public final int readUnsignedByte() {
        try {
            return input.readUnsignedByte();
        } catch (EOFException eof) {
            throw ByteStreamReader.<RuntimeException>rethrow(eof);
        } catch (IOException e) {
            return 0;
        }
    }

    public final short readShort() {
        try {
            return input.readShort();
        } catch (EOFException eof) {
            throw ByteStreamReader.<RuntimeException>rethrow(eof);
        } catch (IOException e) {
            return 0;
        }
    }

    public final int readInt() {
        try {
            return input.readInt();
        } catch (EOFException eof) {
            throw ByteStreamReader.<RuntimeException>rethrow(eof);
        } catch (IOException e) {
            return 0;
        }
    }

    public final byte[] toByteArray() {
        if (open) {
            // When the window covers the whole array, the array itself is returned rather than a
            // copy. Otherwise a window of, say, off 4 and len 8 copies bytes 4 to 11. Either way
            // the result ignores how far reading has gone.
            if (offset == 0 && length == data.length) {
                return data;
            }
            byte[] buff = new byte[length];
            System.arraycopy(data, offset, buff, 0, length);
            return buff;
        } else {
            return baos.toByteArray();
        }
    }

    // passes the end-of-stream exception on to the caller without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private boolean open;
    private int offset;
    private int length;
    private byte[] data;
    private ByteArrayOutputStream baos;
    private DataInputStream input;
}
