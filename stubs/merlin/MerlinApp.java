// Stand-in for the outside library merlin: the application's preference loading.
package merlin;

import java.io.FileNotFoundException;
import java.io.IOException;

import thunderheadeng.util.TeciProps;

/** Application-level services. */
public final class MerlinApp {
	private MerlinApp() {
	}

	/** There is no stored application preferences file here, so this always throws; callers use defaults. */
	public static TeciProps loadAppPreferences() throws IOException {
		throw new FileNotFoundException("no application preferences file");
	}
}
