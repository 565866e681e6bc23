/*
 * Reads a whole input stream into one byte array by filling chunks of growing size and then
 * joining them, up to 2147483639 bytes. It also provides an output stream that discards everything
 * written to it.
 */
package util.bytes;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public final class StreamBytes {
    private static final int BUFFER_SIZE = 8192;

    public static byte[] joinChunks(Queue<byte[]> chunks, int totalLength) {
        // Not reached from readAll, which always queues a chunk first.
        if (chunks.isEmpty()) {
            return new byte[0];
        } else {
            byte[] first = chunks.remove();
            // A single chunk filled exactly is returned as is, with no copy.
            if (first.length == totalLength) {
                return first;
            } else {
                int remaining = totalLength - first.length;

                // copyOf also trims: after 100 bytes the first 128-byte chunk gives remaining -28,
                // so the loop is skipped and 100 bytes return.
                byte[] result = Arrays.copyOf(first, totalLength);
                int copied;
                // Example: with 700 bytes in chunks of 128, 512 and 2048, 572 remain. 512 are
                // copied to offset 128, then 60 to offset 640.
                for(; remaining > 0; remaining -= copied) {
                    byte[] chunk = chunks.remove();
                    copied = Math.min(remaining, chunk.length);
                    System.arraycopy(chunk, 0, result, totalLength - remaining, copied);
                }

                return result;
            }
        }
    }
    public static final OutputStream nullStream = new OutputStream() {
        @Override
        public void write(int value) {
        }

        @Override
        public void write(byte[] bytes) {
            // The array forms still throw on a null array or bad bounds, as Guava's Preconditions
            // do, even though the bytes are dropped.
            Preconditions.checkNotNull(bytes);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            Preconditions.checkNotNull(bytes);
            Preconditions.checkPositionIndexes(offset, offset + length, bytes.length);
        }

        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }
    };
    public static byte[] readAll(InputStream stream) throws IOException {
        Preconditions.checkNotNull(stream);
        // Starts with zero bytes read, so the first chunk is 128 bytes.
        return readChunks(stream, new ArrayDeque<>(20), 0);
    }

    public static byte[] readChunks(InputStream stream, Queue<byte[]> chunks, int totalLength) throws IOException {
        // The first chunk is twice the bytes already read, kept between 128 and BUFFER_SIZE.
        int bufSize = Math.min(BUFFER_SIZE, Math.max(128, Integer.highestOneBit(totalLength) * 2));

        // Chunk sizes grow ×4 below 4096 and ×2 after that, with the product saturating: 128, 512,
        // 2048, 8192, 16384 and so on.
        for(; totalLength < 2147483639; bufSize = IntMath.saturatedMultiply(bufSize, bufSize < 4096 ? 4 : 2)) {
            // The last chunk is cut so the total never passes the limit.
            int chunkSize = Math.min(bufSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            chunks.add(chunk);

            int read;
            // Each chunk is filled completely before the next one is made. A short read only moves
            // the offset.
            for(int offset = 0; offset < chunkSize; totalLength += read) {
                read = stream.read(chunk, offset, chunkSize - offset);
                if (read == -1) {
                    return joinChunks(chunks, totalLength);
                }

                offset += read;
            }
        }

        // At the limit, a single extra read tells an input that ends exactly there from one that
        // is too large.
        if (stream.read() == -1) {
            return joinChunks(chunks, 2147483639);
        } else {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
    }
}
