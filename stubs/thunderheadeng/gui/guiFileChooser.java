// Stand-in for the outside library thunderheadeng.gui: a file chooser with an "All supported
// types" filter.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** JFileChooser that can offer one filter accepting what any of the added filters accepts. */
public class guiFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;

	private final List<FileFilter> d_filters = new ArrayList<>();
	private final FileFilter d_allSupported = new FileFilter() {
		@Override
		public boolean accept(File f) {
			for (FileFilter ff : d_filters)
				if (ff.accept(f))
					return true;
			return false;
		}

		@Override
		public String getDescription() {
			return "All supported types";
		}
	};

	public guiFileChooser() {
	}

	@Override
	public void addChoosableFileFilter(FileFilter filter) {
		// The superclass constructor adds its own filter before the fields exist.
		if (d_filters != null && filter != d_allSupported && filter != getAcceptAllFileFilter())
			d_filters.add(filter);
		super.addChoosableFileFilter(filter);
	}

	/** Adds or removes the "All supported types" filter. */
	public void setAllSupportedTypesFilterEnabled(boolean enabled) {
		if (enabled)
			super.addChoosableFileFilter(d_allSupported);
		else
			super.removeChoosableFileFilter(d_allSupported);
	}

	/**
	 * Selects the first added filter that accepts the file; for a directory, or a file none
	 * accepts, the "All supported types" filter if it is enabled.
	 */
	public void selectFirstAppropriateFilter(File f) {
		if (!f.isDirectory())
			for (FileFilter ff : d_filters)
				if (ff.accept(f)) {
					setFileFilter(ff);
					return;
				}
		for (FileFilter ff : getChoosableFileFilters())
			if (ff == d_allSupported) {
				setFileFilter(ff);
				return;
			}
	}
}
