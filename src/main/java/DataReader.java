/*
 * Declares the reads an implementation must supply: booleans, bytes, shorts and ints, plus the
 * total data length.
 */
import java.io.IOException;

/**
 * Big-endian reads over a resource.
 */
public interface DataReader {

    /** Total length of the data, not the bytes left to read. */
    int size();

    boolean readBoolean() throws IOException;

    byte readByte() throws IOException;

    int readUnsignedByte() throws IOException;

    short readShort() throws IOException;

    int readInt() throws IOException;
}
