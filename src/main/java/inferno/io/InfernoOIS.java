/*
 * Reads a saved Engine snapshot: the constructor consumes the stream header and then an int format
 * version, and readSnapshot deserializes the Engine that follows. The source file is kept only so
 * getReadDir can report its directory.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import merlin.Intl;

public class InfernoOIS extends ObjectInputStream {

  public InfernoOIS(InputStream in, File filename) throws IOException {
    super(in);
    d_readFilename = filename;
    // The version int precedes the serialized object, so it must be consumed here; otherwise
    // readObject would hit primitive data and fail.
    d_version = readInt();
    enableResolveObject(true);
  }

  public String getReadDir() {
    // Returns null when the file has no parent component, such as a bare file name.
    return d_readFilename.getParent();
  }

  public boolean canOpenVersion() {
    return true;
  }

  public int getVersion() {
    return d_version;
  }

  public Engine readSnapshot() throws IOException, ClassNotFoundException {
    System.out.println("Loading snapshot (v " + d_version + ")...");
    if (!canOpenVersion()) {
      throw new IOException(
          String.format(
              Intl.intl("[%s] Unsupported model version."),
              getClass().getName()));
    }
    // Throws ClassCastException if the next object is not an Engine.
    return (Engine)readObject();
  }

  @Override
  protected Class resolveClass(
      ObjectStreamClass osc) throws IOException, ClassNotFoundException {
    return super.resolveClass(osc);
  }

  @Override
  protected Object resolveObject(Object obj) throws IOException {
    return super.resolveObject(obj);
  }

  /** File being read from. */
  private final File d_readFilename;

  /** Version of format used to write compiled record. */
  private final int  d_version;
}
