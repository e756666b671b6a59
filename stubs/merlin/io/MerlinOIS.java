// Stand-in for the outside library merlin.io: the model file reader. A .pth here holds the
// engine's own text input, so the reader returns that text.
package merlin.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Reads a model file: the whole stream as UTF-8 text. */
public class MerlinOIS {
	/** Choices the reader may ask about while reading. */
	public static class DecisionMaker {
		/** Whether models in the older format take the newer defaults (text models have no older format). */
		public BooleanSupplier pre104UseNewDefaults = () -> false;
	}

	private final InputStream d_in;

	public MerlinOIS(InputStream in) {
		d_in = in;
	}

	/** The model text. */
	public String readModel(DecisionMaker dm) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = d_in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
