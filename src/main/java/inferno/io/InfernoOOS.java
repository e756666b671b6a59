package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Object stream a snapshot is written with; the counterpart of {@link InfernoOIS}, which reads the
 * version int right after the stream header, then the Engine.
 */
public class InfernoOOS extends ObjectOutputStream {

  /** Version of the snapshot format written. */
  private static final int VERSION = 1;

  public InfernoOOS(OutputStream out) throws IOException {
    super(out);
    // The version must be the first thing after the stream header, because InfernoOIS reads it
    // there.
    writeInt(VERSION);
  }

  public void writeSnapshot(Engine engine) throws IOException {
    writeObject(engine);
  }
}
