/*
 * Writes a picture block field by field in big-endian order, parses it with Picture.fromStream,
 * and checks both the parsed fields and the artwork it puts into MediaMetadata.
 */
package picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    @Test
    public void readsAPictureBlockAndSetsTheArtwork() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The order is picture type, MIME length and bytes, description length and bytes, then
        // width, height, depth, colour count, data length and the data; DataOutputStream writes
        // each int as four big-endian bytes.
        out.writeInt(3);
        out.writeInt(9);
        out.write("IMAGE/PNG".getBytes(StandardCharsets.US_ASCII));
        // 6 is the UTF-8 byte length, not the 5 characters: "cov" is 3 bytes, the é is 2 and "r"
        // is 1.
        out.writeInt(6);
        out.write("cov\u00e9r".getBytes(StandardCharsets.UTF_8));
        for (int v : new int[] {16, 8, 24, 0, 3}) {
            out.writeInt(v);
        }
        out.write(new byte[] {1, 2, 3});

        Picture picture = Picture.fromStream(new ParsableByteArray(bytes.toByteArray()));
        // The MIME type comes back lower-cased, IMAGE/PNG as image/png, while the type,
        // description, sizes and data carry over unchanged.
        assertEquals(new Picture(3, "image/png", "cov\u00e9r", 16, 8, 24, 0, new byte[] {1, 2, 3}), picture);

        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        picture.populateMediaMetadata(builder);
        MediaMetadata metadata = builder.build();
        assertArrayEquals(new byte[] {1, 2, 3}, metadata.artworkData);
        // The picture type, 3, becomes the artwork data type in the metadata.
        assertEquals(Integer.valueOf(3), metadata.artworkDataType);
    }
}
