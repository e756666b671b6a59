package inferno.io.fdsout;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/** Reading helpers shared by the DataFinders. */
public class DataFinderCommon {
  /**
   * Reads exactly n bytes.
   * @return a little-endian buffer positioned at 0 with limit n
   * @throws EOFException if the channel ends first
   */
  public static ByteBuffer readBytes(FileChannel ch, int n) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    // A read may return fewer bytes than asked, or none, so it loops until the buffer is full. A
    // negative return means the channel ended.
    while (buf.hasRemaining()) {
      if (ch.read(buf) < 0)
        throw new EOFException();
    }
    // Sets the limit to n and the position to 0, ready for reading.
    buf.flip();
    return buf;
  }
}
