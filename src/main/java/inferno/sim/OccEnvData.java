/*
 * Tracks fire-simulation quantities sampled at each occupant agent that requested time-history
 * output, plus a derived cumulative FED value. init must run first. It builds the name-to-quantity
 * map from the KbLink sensors, adds FED only when CO2, CO and O2 are all present, freezes the map,
 * and seeds each qualifying agent's values with zeros. update then sends the link one batch query
 * per step for tracked agents still moving, stores the results and accumulates FED. OccDataWriter
 * reads both through the getters.
 */
package inferno.sim;

import inferno.io.fdsout.KbLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class OccEnvData implements Serializable {
	private static final long serialVersionUID = 1L;

	////// Use FDS quantity names. //////
	public static final String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION";
	public static final String FDS_CO = "CARBON MONOXIDE VOLUME FRACTION"; 
	public static final String FDS_O2 = "OXYGEN VOLUME FRACTION";
	public static final String FDS_FED_TOTAL = "*FED_TOTAL*";

	////// Data //////
	private Map<String, QInfo> d_fdsNameToQuantity = new LinkedHashMap<>();
	private Map<OccAgent, Map<QInfo, Double>> d_values = new HashMap<>();
	/**
	 * Lets each finished agent's reset happen only once.
	 */
	private Set<OccAgent> d_finalized = new HashSet<>();

	public void init(KB kb) {
		////// Setup //////
		KbLink link = kb.getFdsOutputData();

		if (link == null) {
			// Without FDS output the map stays empty and no agent gets a value map.
			return;
		}

		for (KbLink.SensorInfo sensor : link.getSensors()) {
			// Column of this quantity within each row of query results.
			int index = link.getQuanityIndex(sensor.quantity);

			QInfo qinfo = new QInfo(index, sensor.quantity.fdsName,
					sensor.label, sensor.quantity.unit);

			d_fdsNameToQuantity.put(sensor.quantity.fdsName, qinfo);
		}

		if (d_fdsNameToQuantity.keySet()
				.containsAll(Arrays.asList(FDS_CO2, FDS_CO, FDS_O2))) {
			// Index -1 marks a derived quantity not read from query results; update and
			// finalizeAgentData both skip it.
			QInfo fed_total = new QInfo(-1, FDS_FED_TOTAL, "FED", "");
			d_fdsNameToQuantity.put(FDS_FED_TOTAL, fed_total);
		}

		d_fdsNameToQuantity = Collections.unmodifiableMap(d_fdsNameToQuantity);

		////// Initialize per agent data. //////
		for (OccAgent oa : kb.getAllAgentsEver()) {
			int stride  = oa.getOcc().outputTimeHistory;

			// Only agents with positive outputTimeHistory get a map; getValues returns null for
			// the rest.
			if (0 < stride) {
				Map<QInfo, Double> map = new HashMap<>();

				for (QInfo qinfo : d_fdsNameToQuantity.values()) {
					map.put(qinfo, 0.0);
				}

				d_values.put(oa, map);
			}
		}
	}

	private void finalizeAgentData(OccAgent finishedAgent) {
		Map<QInfo, Double> map = d_values.get(finishedAgent);

		for (QInfo qinfo : d_fdsNameToQuantity.values()) {
			// Sampled quantities drop to 0 while FED keeps its accumulated total.
			if (qinfo.index != -1) {
				map.put(qinfo, 0.0);
			}
		}
	}

	public void update(KB kb, double t, double dt) {
		KbLink link = kb.getFdsOutputData();

		if (kb.getFdsOutputData() == null
				|| kb.getActiveAgents().isEmpty()) {
			return;
		}

		////// Run queries and update values.
		List<OccAgent> activeAgents = new ArrayList<>();

		for (OccAgent oa : d_values.keySet()) {
			if (!oa.isDone()) {
				activeAgents.add(oa);
			} else if (!d_finalized.contains(oa)) {
				finalizeAgentData(oa);
				d_finalized.add(oa);
			}
		}

		List<Vector3d> queryLocations = new ArrayList<>();

		for (OccAgent oa : activeAgents) {
			// Samples at 90% of occupant height, e.g. 1.62 m above the location for a 1.8 m
			// occupant.
			queryLocations.add(Util3D.add(oa.getLoc().p, new Vector3d(0, 0,
					0.9 * oa.getOcc().height)));
		}

		double[][] queryResults = link.query(t, queryLocations);
		QInfo fedTotal = d_fdsNameToQuantity.get(FDS_FED_TOTAL);
		QInfo co = d_fdsNameToQuantity.get(FDS_CO);
		QInfo co2 = d_fdsNameToQuantity.get(FDS_CO2);
		QInfo o2 = d_fdsNameToQuantity.get(FDS_O2);

		// Row ind belongs to the agent at the same position in activeAgents, the list that also
		// ordered queryLocations.
		int ind = 0;

		for (OccAgent oa : activeAgents){
			Map<QInfo, Double> queries = d_values.get(oa);

			for (QInfo quant : d_fdsNameToQuantity.values()) {
				if (quant.index != -1) {
					queries.put(quant, queryResults[ind][quant.index]);
				}
			}

			if (fedTotal != null) {
				assert queries.containsKey(co);
				assert queries.containsKey(co2);
				assert queries.containsKey(o2);

				// Uses this step's fresh CO, CO2 and O2 values.
				double newFed = calcFedIncrease(dt, queries.get(co),
						queries.get(co2), queries.get(o2));
				queries.put(fedTotal, queries.get(fedTotal) + newFed);
			}

			ind++;
		}
	}

	private static double calcFedIncrease(double dt, double co, double co2,
			double o2) {
		// Inputs are volume fractions, converted to ppm for CO and percent for CO2 and O2; with no
		// CO, dco is 0 and only the oxygen term adds.
		double dco = 3.317e-05 * Math.pow(ppm(co), 1.036) * 25.0
				/ 30.0;
		double dco2 = Math.exp(0.1903 * pct(co2) + 2.0004) / 7.1;
		double do2 = 0.0;

		// Below 0.209 oxygen fraction only; at or above it the oxygen term stays 0.
		if (o2 < 0.209) {
			do2 = 1.0 / Math.exp(8.13 - 0.54 * (20.9 - pct(o2)));
		}

		// Rates are per minute, so dt of 30 s scales them by 0.5.
		return (dco * dco2 + do2) * minutes(dt);
	}

	private static double ppm(double frac) {
		return 1000000.0 * frac;
	}

	private static double pct(double frac) {
		return 100.0 * frac;
	}

	private static double minutes(double secs) {
		return secs / 60.0;
	}

	public Map<String, QInfo> getSupportedQuantities() {
		return d_fdsNameToQuantity;
	}

	public Map<QInfo, Double> getValues(OccAgent oa) {
		return d_values.get(oa);
	}

	/**
	 * Used as a map key by identity, since equals and hashCode are not overridden.
	 */
	public static class QInfo implements Serializable {
		// Member Data.
		public final int index;
		public final String fdsName;
		public final String outputLabel;
		public final String unit;

		// CTOR.
		public QInfo(int newIndex, String newFdsName, String newOutputLabel,
				String newUnit) {
			index = newIndex;
			fdsName = newFdsName;
			outputLabel = newOutputLabel;
			unit = newUnit;
		}
	}
}
