package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The file holds a series of records, one per write call: an 8-byte snapshot size, an 8-byte
 * simulation time, then the serialized snapshot.
 */
public class SnapshotWriter implements Serializable {
  /**
   * Constructs a writer that will dump compiled model in file \a
   * filename. If the file exists, it will be entirely *OVERWRITTEN*.
   */
  public SnapshotWriter(String filename) throws FileNotFoundException {
    d_filename = filename;
    try {
      // Delete file (if it exists) to forget about prior content.
      Path fileToDelete = Paths.get(filename);
      if (Files.exists(fileToDelete)) {
        // The file is deleted here, once per writer. Later write calls from this instance then
        // only append records to a fresh file.
        Files.delete(fileToDelete);
      }
    } catch (FileNotFoundException ex) {
      throw ex;
    } catch (IOException ex) {
      // Other I/O failures are rewrapped so the constructor only declares FileNotFoundException.
      throw new FileNotFoundException(ex.getLocalizedMessage());
    }
  }

  public String getFilename() {
    return d_filename;
  }

  /**
   * Dumps model into the output stream.
   */
  public void write(Engine engine) throws IOException {
    try (RandomAccessFile file = new RandomAccessFile(d_filename, "rw")) {
      try (BufferedOutputStream out = new BufferedOutputStream(
          Channels.newOutputStream(file.getChannel()))) {
         FileChannel fc = file.getChannel();
         // Starts after any earlier records, so previous snapshots are kept.
         fc.position(fc.size());  // Append new snapshot

         // Keep a reference to this snapshot location on disk.
         long sizePos = fc.position();

         // Reserve size indicator and snapshot time for writing later.
         DataOutputStream dos = new DataOutputStream(out);
         // A size of -1 and a NaN time mark an unfinished record. They stay in place if
         // serialization fails before the header is rewritten.
         dos.writeLong(-1);
         dos.writeDouble(Double.NaN);
         // Flushing pushes the buffered header into the channel, so mark0 is taken after these 16
         // bytes and not before them.
         dos.flush();

         // Now append snapshot
         long mark0 = fc.position();
         InfernoOOS os = new InfernoOOS(out);
         os.writeSnapshot(engine);
         // Without this flush, mark1 would miss bytes still held in the buffer, and the recorded
         // size would be too small.
         os.flush();
         long mark1 = fc.position();

         // Finally, write size and time of this snapshot. Seek back
         // to start of this snapshot on disk.
         fc.position(sizePos);
         // The size excludes the 16-byte header. For example, mark0 = 116 and mark1 = 1116 give
         // 1000.
         dos.writeLong(mark1 - mark0);
         dos.writeDouble(engine.t());
         // This flush writes the header in place at sizePos, through the same buffered stream,
         // before the streams close.
         dos.flush();
      }
    } catch (IOException ex) {
      throw ex;
    } catch (Throwable th) {
      // Non-I/O throwables are rewrapped so callers only handle IOException.
      throw new IOException(th.getLocalizedMessage());
    }
  }
  
  /**
   * Holds filename on which snapshot is written.
   */
  private final String d_filename;
  
  /** Satisfy super<Serializable>, which is recommended but not mandatory. */
  static final long serialVersionUID = 1L;
}
