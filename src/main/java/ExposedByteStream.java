import java.io.ByteArrayOutputStream;

/**
 * Allows access to the buffer, not just a copy.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {
    /**
     * Initializes an {@code ExposedByteStream} having a specified buffer length.
     *
     * @param size Initial size of an internal buffer.
     */
    public ExposedByteStream(int size) {
        super(size);
    }

    /**
     * Returns a reference to the internal data buffer.
     *
     * @return The internal byte array stored in the stream.
     */
    public final byte[] getBuffer() {
        // Only the first getCount() bytes are valid; the array can be larger and is replaced when
        // the stream grows.
        return buf;
    }

    /**
     * Returns the current size of the output buffer.
     *
     * @return The number of valid bytes in the buffer.
     */
    public final int getCount() {
        return count;
    }
}
