/*
 * Checks that StreamBytes.readAll returns every byte of a 20000-byte stream and an empty array for
 * an empty stream, and that nullStream still rejects an offset and length outside the array.
 */
package util.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Test;

public class StreamBytesTest {
    @Test
    public void readAllReturnsEveryByteAcrossChunks() throws Exception {
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        assertArrayEquals(data, StreamBytes.readAll(new ByteArrayInputStream(data)));
        assertArrayEquals(new byte[0], StreamBytes.readAll(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void nullStreamStillChecksItsArguments() throws Exception {
        StreamBytes.nullStream.write(new byte[3], 1, 2);
        // Offset 2 with length 5 runs past the end of a 3-byte array, so the write throws even
        // though the bytes would be discarded.
        assertThrows(IndexOutOfBoundsException.class, () -> StreamBytes.nullStream.write(new byte[3], 2, 5));
    }
}
