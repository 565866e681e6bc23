/*
 * Carries an embedded picture's bytes and attributes as a media3 metadata entry. fromStream reads,
 * in fixed order, the picture type, a length-prefixed ASCII MIME type, a length-prefixed
 * description, width, height, quality, frame count and length-prefixed data, each length as a
 * 4-byte int; readData copies the data in bounded chunks. populateMediaMetadata hands the bytes
 * and type to the MediaMetadata builder as artwork. equals and hashCode cover every field,
 * comparing data by content.
 */
package picture;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;

import androidx.media3.common.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Represents an attached picture.
 */
public final class Picture implements Metadata.Entry {

  public final int pictureType;
  public final String mimeType;
  public final String description;
  public final int width;
  public final int height;
  public final int quality;
  public final int frameCount;
  public final byte[] data;

  public Picture(
      int pictureType,
      String mimeType,
      String description,
      int width,
      int height,
      int quality,
      int frameCount,
      byte[] data) {
    this.pictureType = pictureType;
    this.mimeType = mimeType;
    this.description = description;
    this.width = width;
    this.height = height;
    this.quality = quality;
    this.frameCount = frameCount;
    this.data = data;
  }

  /**
   * Instantiates a new Picture from its serialized form.
   */
  public static Picture fromStream(ParsableByteArray buffer) {
    int pictureType = buffer.readInt();
    int mimeTypeLength = buffer.readInt();
    // The MIME type is decoded as US-ASCII and normalized by MimeTypes before it is stored.
    String mimeType = MimeTypes
        .normalizeMimeType(buffer.readString(mimeTypeLength, StandardCharsets.US_ASCII));
    int descriptionLength = buffer.readInt();
    // Without a charset argument this string is decoded with the buffer's default, UTF-8.
    String description = buffer.readString(descriptionLength);
    int width = buffer.readInt();
    int height = buffer.readInt();
    int quality = buffer.readInt();
    int frameCount = buffer.readInt();
    int dataLength = buffer.readInt();
    byte[] data = readData(buffer, dataLength);
    return new Picture(pictureType, mimeType, description, width, height, quality, frameCount,
        data);
  }

  private static byte[] readData(ParsableByteArray buffer, int length) {
    // Chunk size is the data length capped at 8192, so a length of 20000 is copied as 8192, 8192
    // and 3616 bytes, and a length of 0 skips the loop and yields an empty array.
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int count = Math.min(remaining, chunk.length);
      // Each read advances the buffer, so the loop consumes exactly length bytes.
      buffer.readBytes(chunk, 0, count);
      out.write(chunk, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  @Override
  public void populateMediaMetadata(MediaMetadata.Builder builder) {
    // The builder decides from pictureType whether this picture replaces artwork it already has.
    builder.maybeSetArtworkData(data, pictureType);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || Picture.class != obj.getClass()) {
      return false;
    }
    Picture other = (Picture) obj;
    return pictureType == other.pictureType && mimeType.equals(other.mimeType) &&
      description.equals(other.description) && width == other.width && height == other.height &&
      quality == other.quality && frameCount == other.frameCount && Arrays.equals(data, other.data);
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, so equal pictures get equal hashes.
    int hash = 17;
    hash = 31 * hash + pictureType;
    hash = 31 * hash + mimeType.hashCode();
    hash = 31 * hash + description.hashCode();
    hash = 31 * hash + width;
    hash = 31 * hash + height;
    hash = 31 * hash + quality;
    hash = 31 * hash + frameCount;
    hash = 31 * hash + Arrays.hashCode(data);
    return hash;
  }

  @Override
  public String toString() {
    return "Picture: mimeType=" + mimeType + ", description=" + description;
  }
}
