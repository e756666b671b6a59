package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * The simulation parameters. Fields are public and named as they appear in
 * input files, so {@link #set(String, String)} can assign them by name.
 */
public class Param implements Serializable
{
	/**
	 * Changing this makes instances serialized earlier unreadable.
	 */
	static final long serialVersionUID = 1L;

	/** console/log stream (not saved; reset to System.out on restore) */
	public transient PrintStream out = System.out;
	/** error stream (not saved; reset to System.err on restore) */
	public transient PrintStream err = System.err;

	/** open the debug 3D view */
	public boolean show_vis = false;
	/** delay per time step (ms), 0 for none */
	public volatile int slower = 0;

	/** initial (and minimum) time step (s) */
	public double dt_init = 0.025;
	/** stop time (s), 0 for no limit */
	public double max_time = 0.0;
	/** end the run once no agents are left */
	public boolean shutdown_empty = true;
	/** period of the occupant/geometry time-history output (s), 0 for every step */
	public double dt_vis = 0.25;
	/** period of the CSV output (s), 0 for none */
	public double dt_csv_data = 1.0;
	/** period of snapshots (s), 0 for none */
	public double dt_snapshot = 0.0;
	/** wall-clock seconds between progress reports */
	public double dt_wall_meta = 1.0;
	/** throttle the run to real time */
	public boolean realtime = false;

	/** keep occupants from overlapping */
	public boolean handle_collisions = true;
	/** true: steering mode; false: SFPE mode */
	public boolean reactive_steering = true;
	/** radius quantisation (m) when trimming the mesh */
	public double max_trim_error = 0.01;
	/** period (s) of the door queue size update */
	public double door_queue_update_interval = 1.0;
	/** max persons/m² in a node (SFPE mode), infinite for no limit */
	public double density_max = Double.POSITIVE_INFINITY;
	/** band (m) along stair boundaries not usable (SFPE mode) */
	public double boundary_layer = 0.15;
	/** SFPE mode: door flow from the density of the source room */
	public boolean door_flow_from_density = false;
	/** steering mode: max door flow (pers/(s·m)), infinite for no limit */
	public double specific_flowrate_max = Double.POSITIVE_INFINITY;

	/** attach fire-model data */
	public boolean smvDataEnable = false;
	/** the .smv file of the fire-model data */
	public String smvDataFilePath = null;

	// output file paths
	public String out_occ_time_history = null;
	public String out_geom_time_history = null;
	public String out_room_usage = null;
	public String out_door_usage = null;
	public String out_summary = null;
	public String out_performance = null;
	public String out_snapshot_base = null;
	public String out_occ_cumulative = null;
	/** per-occupant CSV path, {id} is replaced */
	public String out_occ_individual = null;
	public String out_results = null;

	/**
	 * Sets the field called name from its text value, parsed by the field's
	 * type ("inf" and "-inf" are accepted for infinite numbers).
	 *
	 * @throws IllegalArgumentException for an unknown name or a bad value
	 */
	public void set(String name, String value)
	{
		try {
			// getField finds only public fields, matched case-sensitively, so names must match the
			// field names exactly.
			Field f = Param.class.getField(name);
			Class<?> t = f.getType();
			// value must not be null. Strings are stored untrimmed, and every other type is parsed
			// from the trimmed text.
			String v = value.trim();
			if (t == String.class) f.set(this, value);
			else if (t == double.class) f.setDouble(this, parseDouble(v));
			else if (t == int.class) f.setInt(this, Integer.parseInt(v));
			else if (t == boolean.class) {
				// Boolean.parseBoolean yields false for any other text, so this check makes a
				// value such as "yes" an error instead of false.
				if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
					throw new IllegalArgumentException("not a boolean: " + value);
				f.setBoolean(this, Boolean.parseBoolean(v));
			}
			else throw new IllegalArgumentException("parameter cannot be set from text: " + name);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// Both reflective failures are reported as an unknown parameter.
			throw new IllegalArgumentException("unknown parameter: " + name, e);
		}
	}

	private static double parseDouble(String v)
	{
		// Double.parseDouble already accepts "Infinity"; "inf" is the shorter form, matched in any
		// case.
		if (v.equalsIgnoreCase("inf")) return Double.POSITIVE_INFINITY;
		if (v.equalsIgnoreCase("-inf")) return Double.NEGATIVE_INFINITY;
		// A malformed number throws NumberFormatException, which is an IllegalArgumentException,
		// as the contract of set states.
		return Double.parseDouble(v);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Default deserialization leaves the transient streams null.
		out = System.out;
		err = System.err;
	}
}
