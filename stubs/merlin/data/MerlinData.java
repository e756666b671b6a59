// Stand-in for the outside library merlin.data: the imported model. It holds the engine's own
// text input and parses it once, so the Param and KB taken from it belong together.
package merlin.data;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import inferno.parse2.SimpleParser;

/** Model container holding the model text and its parser. */
public class MerlinData {
	private String d_text;
	private SimpleParser d_parser;

	/** The flag has no meaning for text models. */
	public MerlinData(boolean flag) {
	}

	/** Takes the model text read by MerlinOIS. */
	public void loadFrom(String text) {
		d_text = text;
		d_parser = null;
	}

	/** The parser that has run on the model text (created and run on the first call). */
	public SimpleParser getParser() throws Exception {
		if (d_parser == null) {
			SimpleParser p = new SimpleParser(new ByteArrayInputStream(d_text.getBytes(StandardCharsets.UTF_8)));
			p.run();
			d_parser = p;
		}
		return d_parser;
	}
}
