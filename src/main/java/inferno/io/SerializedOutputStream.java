package inferno.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * A serializable handle on an output file. It keeps the file name and the number of bytes written
 * so far, so that a writer restored from a snapshot reopens the file where the snapshot left it:
 * the first open creates (or truncates) the file, a later open cuts it back to the bytes written
 * before and appends.
 */
public class SerializedOutputStream implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String d_filename;

  /** Bytes written so far, or -1 if the file was never opened. */
  private long d_length;

  public SerializedOutputStream(String filename) {
    d_filename = filename;
    d_length = -1;
  }

  /**
   * Opens the file for writing: truncated on the first open, otherwise cut back to the bytes
   * counted so far and appended to. Every byte written through the returned stream is counted.
   */
  public OutputStream open() throws FileNotFoundException {
    if (d_length < 0) {
      d_length = 0;
      return new Counter(new FileOutputStream(d_filename, false));
    }

    try (RandomAccessFile file = new RandomAccessFile(d_filename, "rw")) {
      // Drops the bytes written after the snapshot, so appending continues from the point the
      // snapshot recorded. A shorter file is extended, with unspecified contents.
      file.setLength(d_length);
    } catch (FileNotFoundException exc) {
      throw exc;
    } catch (IOException exc) {
      // Other I/O errors are rethrown as FileNotFoundException to fit the declared exception.
      throw new FileNotFoundException(exc.getLocalizedMessage());
    }
    return new Counter(new FileOutputStream(d_filename, true));
  }

  /** Passes bytes through to the file, adding them to the count. */
  private class Counter extends FilterOutputStream {
    Counter(OutputStream out) {
      super(out);
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
      // Counted only after the write succeeds, so a failed write adds nothing.
      d_length++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // Passes the block through in one call. The default FilterOutputStream version would go
      // through write(int) for each byte.
      out.write(b, off, len);
      d_length += len;
    }
  }
}
