import java.io.IOException;
import java.io.InputStream;

/**
 * Enforces a limit on the amount of data that can be transferred. Once
 * {@code length} bytes are read, the stream behaves as if it is closed, where
 * {@code read()} then always returns {@code -1}.
 */
final class LimitedInputStream extends InputStream {
    /**
     * The source stream that is being limited to {@code length} bytes.
     */
    private final InputStream source;

    /**
     * The current position in the {@code source} stream.
     */
    private int position;

    /**
     * The maximum number of bytes that may be read from the stream.
     */
    private final int length;

    /**
     * Initializes the {@code LimitedInputStream}.
     *
     * @param source The stream that is being limited to {@code size} bytes
     * @param size   The maximum number of bytes to read from {@code source}
     */
    public LimitedInputStream(InputStream source, long size) {
        this.source = source;
        // Sizes above Integer.MAX_VALUE are truncated by the cast, so such a limit behaves
        // unpredictably.
        this.length = (int) size;
    }

    /**
     * Reads one byte if the {@code LimitedInputStream} has not exceeded its limit.
     *
     * @return {@code -1} if there are no remaining bytes (i.e., the limit has been
     *         consumed); otherwise the integer representing the next byte
     * @throws IOException if an error occurs while reading
     */
    public final int read() throws IOException {
        if (position >= length) {
            return -1;
        }

        // The position advances only when the source gave a byte.
        int result = source.read();
        if (result >= 0) {
            position++;
        }

        return result;
    }

    /**
     * Reads up to {@code byteCount} bytes if the {@code LimitedInputStream} has not
     * exceeded its limit.
     *
     * @param buffer    The array to modify so that it contains the data
     * @param offset    The offset within {@code buffer} to begin modification
     * @param byteCount The maximum number of bytes to read
     * @return {@code -1} if there are no remaining bytes (i.e., the limit has been
     *         consumed); otherwise the number of bytes read to {@code buffer}
     * @throws IOException if an error occurs while reading
     */
    public final int read(byte[] buffer, int offset, int byteCount) throws IOException {
        // has the limit been reached?
        if (position >= length) {
            return -1;
        }

        // if reading byteCount bytes would result in going over the limit,
        // then read only the number of bytes up to the limit
        if (position + byteCount >= length) {
            // Clamping keeps the read from crossing the limit; for position 90, length 100 and
            // byteCount 20 only 10 bytes are requested.
            byteCount = length - position;
        }

        // read the data from the source stream
        int result = source.read(buffer, offset, byteCount);

        // advance the position in the stream by the number of bytes
        if (result > 0) {
            position += result;
        }

        return result;
    }

    /**
     * Skips up to {@code byteCount} bytes if the {@code LimitedInputStream} has not
     * exceeded its limit.
     *
     * @param byteCount The maximum number of bytes to skip
     * @return The number of bytes skipped
     * @throws IOException if an error occurs while skipping
     */
    public final long skip(long byteCount) throws IOException {
        // if skipping byteCount bytes would result in going over the limit,
        // then skip only the number of bytes up to the limit
        if (byteCount + position > length) {
            // The clamp can yield zero or a negative count once the limit is reached; what the
            // source does with a negative skip is its own behavior.
            byteCount = length - position;
        }

        // skip the bytes in the source stream
        final long result = source.skip(byteCount);

        // advance the position in the stream by the number of bytes
        position += result;

        return result;
    }

    /**
     * Returns the number of bytes that have been read so far from the stream.
     *
     * @return The position of the limited stream
     */
    public final int getPosition() {
        return position;
    }
}
