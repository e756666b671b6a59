// Stand-in for the outside library thunderheadeng.io: a file chooser filter by extension.
package thunderheadeng.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and files ending in "." + the extension (case-insensitive). */
public class ExampleFileFilter extends FileFilter {
	private final String d_ext;
	private final String d_description;

	public ExampleFileFilter(String ext, String description) {
		d_ext = ext.toLowerCase();
		d_description = description + " (*." + ext + ")";
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || FilenameManager.splitFilename(f.getName())[1].toLowerCase().equals(d_ext);
	}

	@Override
	public String getDescription() {
		return d_description;
	}
}
