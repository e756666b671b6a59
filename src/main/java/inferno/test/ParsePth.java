/*
 * Reads a pathfinding model from a file or stream and builds an Inferno KB from it. It can then
 * apply a tweak and, if asked, write visualization results files before returning the KB.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.io.MerlinOIS;
import merlin.io.inferno.PFRWriter;

/** Parse a pth */
public class ParsePth {
	/**
	 * Bit flags for loadOptions_ that combine with OR, so 3 requests both.
	 */
	public static final int OPT_PREPARE_VIS = 1, OPT_UPGRADE_DEFAULTS = 2;
	
	/** Load a pth and prepare it for use in Inferno. */
	public static KB load(String fullyQualifiedFileName_, File targetDir_, String buildNameWclassNum_, Tweaks.ITweak tweak_, int loadOptions_) {
		// The stream is closed on exit. Any Throwable, including one from the stream overload, is
		// printed and turned into a null return.
		try (FileInputStream fis = new FileInputStream(fullyQualifiedFileName_)) {
			return load(fis, targetDir_, buildNameWclassNum_, tweak_, loadOptions_); 
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}	
	
	/** Load a pathfinding resource and prepare it for use in Inferno. */
	public static KB load(InputStream in_, File targetDir_, String buildNameWclassNum_, Tweaks.ITweak tweak_, int loadOptions_) throws Throwable {
		// buildNameWclassNum_ may contain subdirectories, so their parent directory under
		// targetDir_ is created first.
		final File visDir = new File(targetDir_, buildNameWclassNum_).getParentFile();
		if (visDir != null)
			visDir.mkdirs();
		
		final MerlinData md = new MerlinData(false);
		final BufferedInputStream bis = new BufferedInputStream(in_);
		final MerlinOIS merlinOIS = new MerlinOIS(bis);
		final MerlinOIS.DecisionMaker dm = new MerlinOIS.DecisionMaker();
		// The upgrade choice is passed to the reader as a lambda that checks OPT_UPGRADE_DEFAULTS
		// in loadOptions_.
		dm.pre104UseNewDefaults = () ->  test(loadOptions_, OPT_UPGRADE_DEFAULTS);
		md.loadFrom(merlinOIS.readModel(dm));
		
		final String rootFn = InfernoUtil.rootFn(buildNameWclassNum_);
		final Param param = InfernoUtil.mkInfernoParam(null, md, targetDir_, rootFn, false);
		
		// Inferno stuff
		final java.util.List errFilters = new ArrayList<>();		
		InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(md, param, MerlinPrefs.KEY_ANNOTATE.defVal, errFilters);

		// Tweak
		if (tweak_ != null)
			tweak_.tweak(info.kb);
				
		// Write the PFR
		if (test(loadOptions_, OPT_PREPARE_VIS))
			try {
				// A failed write is printed but does not stop the KB from being returned.
				PFRWriter.createResultsFiles(md, targetDir_, rootFn, info, param);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return info.kb;
	}
	
	/** Is the bit field set in the loadOptions field? */
	private static boolean test(int loadOptions_, int bitField_) {
		// Every bit of bitField_ must be set: options 3 with field 2 gives 3 & 2 = 2, so true;
		// options 1 gives 0, so false.
		return (loadOptions_ & bitField_) == bitField_;
	}
}
