package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Opens and closes the simulator's text output files.
 */
public class Output
{
	private Output()
	{
	}

	/** Opens a (buffered) text stream on a serializable output file; see SerializedOutputStream. */
	public static PrintStream openTxtStream(SerializedOutputStream stream) throws FileNotFoundException
	{
		// Buffered, with no autoflush: text reaches the file only on flush or close.
		return new PrintStream(new BufferedOutputStream(stream.open()));
	}

	/** Opens a (buffered) text stream on a file, replacing any former content. */
	public static PrintStream openTxtStream(String path) throws FileNotFoundException
	{
		// FileOutputStream truncates an existing file, and throws FileNotFoundException if the
		// file cannot be opened or created.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(path)));
	}

	/** Closes a stream, if any; an error on closing is only printed. */
	public static void close(Closeable c)
	{
		if (c == null)
			return;

		try
		{
			// An IOException here never reaches the caller.
			c.close();
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
	}
}
