package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.Region;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AttachToAgentGoal;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PassiveModeGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.path.Estimate;
import inferno.util.MTListProcessorPool;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * The Class KB is the central domain knowledge-base of sim-related information.
 * It contains all the state needed for a sim run (including copies agent
 * states). Serialization of a KB instance serializes the entire state of the
 * sim (at least anything that needs to be saved, since there are items that are
 * referred to from here, such as Tris, that should not be serialized here by
 * convention in order to support other tools).
 * 
 */
public class KB implements Serializable {
    static final long serialVersionUID = 1L;

    public static final boolean DEBUG_PATHS = (System.getProperty("DEBUG_PATHS") != null);

    public static final boolean DEBUG_STEERING = (System
            .getProperty("DEBUG_STEERING") != null);

    /** The shuffler for the door queuing order. */
    private Random Q_SHUFFLER = new Random(1000L);
    /** The random generator for creating agents */
    private Random agentsRandomCreator = new Random(1L);
    /** The sim parameters. */
    private final Param d_param;

    /** The internal path estimates. */
    private Estimate d_pathEstimates;

    /** The ANode list for the path network. */
    private final List<ANode> d_nodes;

    /** List of nodes that are stairs. */
    private final List<ANode> d_stairNodes;

    /** List of nodes that are doors. */
    private final List<ANode> d_doorNodes;

    /** The DoorQueue instances where occupancy must be tracked. */
    private final List<DoorQueue> d_doors;

    /** Set of doors that are queuing. */
    private final Set<ANode> d_queuingDoors;

    /** The Occupant list containing description of the individuals to simulate. */
    private final List<Occupant> d_occs;

    /** The occupant agents corresponding to descriptions in {@link #d_occs}. */
    private final List<OccAgent> d_agents;

    /** All the occupant agents used in the sim (including any removed) */
    private final List<OccAgent> d_allAgentsEver;

    /** Optional locator for occupants in 3D space */
    private final OccLocator d_occFinder;

    /** The elevator scheduler. */
    private final ElevatorControl d_elevatorSched;

    /** The list of occupant blockages. */
    private final List<Blockage> d_blockages;

    /** The list of obscurations. */
    private final List<Obscuration> d_obscurations;

    /** The used obscuration Ids. */
    private final BitSet d_obscurationIds;

    /** The list of appearance modifications. */
    private final List<AppearanceMod> d_appearanceMods;

    /** The used appearance mod Ids. */
    private final BitSet d_appModIds;

    /** The camera descriptions. */
    private final List<Camera> d_cameras;

    /** The camera agent instances. */
    private final List<CameraAgent> d_camAgents;

    /** The cycle breaking state. */
    private final CycleBreaker d_cycleBreaker;

    /** The list of density regions. */
    private final List<Region> d_densityRegions;

    /** Lazily created name to blockage lists for blockages that are grouped. */
    private transient Map<String, List<Blockage>> d_blockageNameCache;

    /**
     * Lazily created map of id to node for animated nodes (only includes animated
     * nodes).
     */
    private transient Map<Integer, ANode> d_animatedNodesCache = null;

    /** The obscuration Id cache, lazily created. */
    private transient Map<Integer, Obscuration> d_obscurationIdCache = null;
    /** The thread pool instance. */
    private transient MTListProcessorPool d_threadPool;

    /** The misc. meta data list. */
    private final List<Object> d_meta;

    /** The debugging properties. */
    private transient IProps d_dbgProps;

    /** The current sim time. */
    private double d_simTime;

    /** The max occupant speed in use. */
    private double d_maxInUseVel = Double.NaN;

    /** The gravity accel. */
    private final Vector3d d_gravityAccel;

    /** The mesh used for occupant sim. */
    private Mesh d_navMesh;

    /** The geometry mesh. */
    private Mesh d_geomMesh;

    /** The events. */
    private final NavigableMap<Double, EngineOp> d_events;

    /** Occupant-related statistics. */
    private final OccStats d_occStats;

    /** The force idle flag. */
    private boolean d_forceIdle;

    /** Gives sim extensions access to fields of running FDS sim. */
    private KbLink d_fdsOutputData;

    /** Contains data about the occupants environment */
    private OccEnvData d_occEnvData;

    /**
     * Instantiates a new blank KB instance.
     *
     * @param param the {@link #d_param} sim param instance
     */
    public KB(Param param) {
        d_param = param;
        d_nodes = new Vector<ANode>();
        d_occs = new ArrayList<Occupant>();
        d_agents = new ArrayList<OccAgent>();
        d_allAgentsEver = new ArrayList<OccAgent>();
        d_occFinder = new OccLocator();
        d_gravityAccel = new Vector3d(0, 0, -9.8);
        d_doors = new ArrayList<DoorQueue>();
        d_doorNodes = new ArrayList<ANode>();
        d_stairNodes = new ArrayList<ANode>();
        d_dbgProps = new NullProps();
        d_pathEstimates = new Estimate(this);
        d_elevatorSched = new ElevatorControl();
        d_blockages = new ArrayList<Blockage>();
        d_obscurations = new ArrayList<Obscuration>();
        d_obscurationIds = new BitSet();
        d_appearanceMods = new ArrayList<AppearanceMod>();
        d_appModIds = new BitSet();
        d_cameras = new ArrayList<Camera>();
        d_camAgents = new ArrayList<CameraAgent>();
        d_cycleBreaker = new CycleBreaker();
        d_densityRegions = new ArrayList<Region>();
        d_events = new TreeMap<Double, EngineOp>();
        d_occStats = new OccStats();
        d_queuingDoors = new LinkedIdentityHashSet<ANode>();
        d_forceIdle = false;
        d_meta = new ArrayList<Object>();
        d_fdsOutputData = null;
        d_occEnvData = new OccEnvData();
        d_threadPool = new MTListProcessorPool();
    }

    /**
     * Serializes the KB, followed by the self-referencing data of each node.
     *
     * @param stream the stream
     * @throws java.io.IOException Signals that an I/O exception has occurred.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The default fields go first and the per-node self-referencing data follows in d_nodes
        // order; readObject must consume it in exactly the same order.
        stream.defaultWriteObject();
        for (ANode node : d_nodes) {
            node.writeSelfRefData(stream);
        }
    }

    /**
     * Reads the KB, followed by the self-referencing data of each node, and
     * restores the transient state.
     *
     * @param stream the stream
     * @throws java.io.IOException            Signals that an I/O exception has
     *                                        occurred.
     * @throws java.lang.ClassNotFoundException the class not found exception
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // d_nodes is restored by defaultReadObject before its nodes read their self-referencing
        // data, so this order must match writeObject.
        stream.defaultReadObject();
        for (ANode node : d_nodes) {
            node.readSelfRefData(stream);
        }

        // Create the thread pool if needed
        if (d_threadPool == null) {
            d_threadPool = new MTListProcessorPool();
        }
        // Debug properties are transient and are reset to the null instance; any occupant dbgProps
        // maps kept from before are left as they were.
        d_dbgProps = new NullProps();
    }

    /**
     * Sets the link giving sim extensions access to the FDS output data.
     *
     * @param fdsOutputData
     *            the new FDS output accessor
     */
    public void setFdsOutputData(KbLink fdsOutputData) {
        d_fdsOutputData = fdsOutputData;
    }

    /**
     * Returns a link giving sim extensions access to the FDS output data.
     *
     * @return the link object
     */
    public KbLink getFdsOutputData() {
        return d_fdsOutputData;
    }

    /**
     * Returns the occupant environment data object
     * 
     */
    public OccEnvData getOccEnvData() {
        return d_occEnvData;
    }

    /**
     * Returns the force idle flag.
     * @return the force idle flag
     */
    public synchronized boolean getForceIdle() {
        return d_forceIdle;
    }

    /**
     * Sets the force idle flag.
     *
     * @param forceIdle
     *            the new force idle value
     */
    public synchronized void setForceIdle(boolean forceIdle) {
        d_forceIdle = forceIdle;
    }

    /**
     * Clears the per time step caches. Currently there are none.
     */
    public void clearPerTimeStepCaches() {

    }

    /**
     * Gets the thread pool used by this kb.
     *
     * @return the thread pool
     */
    public MTListProcessorPool getThreadPool() {
        return d_threadPool;
    }

    /**
     * Gets the default flowrate determination approach.
     *
     * @return the default flowrate
     */
    public IDoorFlowrate getDefaultFlowrate() {
        if (!d_param.reactive_steering) {
            return (d_param.door_flow_from_density ? (IDoorFlowrate.SFPE_FROM_DENSITY)
                    : (IDoorFlowrate.SFPE_SPECIFIC_FLOW));
        } else {
            if (Double.isInfinite(d_param.specific_flowrate_max)) {
                return (IDoorFlowrate.UNLIMITED);
            } else {
                return (IDoorFlowrate.SPECIFIC_FLOW);
            }
        }
    }

    /**
     * Returns the events list.
     *
     * @return the events
     */
    public NavigableMap<Double, EngineOp> getEvents() {
        return d_events;
    }

    /**
     * Adds the event at the given time.
     *
     * @param time the time
     * @param op   the op operation
     */
    public void addEvent(Double time, EngineOp op) {
        // Events are keyed by exact Double time. A second op at the same time is merged into a
        // MultiOp instead of replacing the first, so no scheduled op is lost. Times that differ
        // only by rounding stay separate events.
        EngineOp oldOp = d_events.get(time);
        if (oldOp != null) {
            if (oldOp instanceof EngineOp.MultiOp) {
                ((EngineOp.MultiOp) oldOp).ops.add(op);
            } else {
                EngineOp.MultiOp multiOp = new EngineOp.MultiOp(oldOp, op);
                d_events.put(time, multiOp);
            }
        } else {
            d_events.put(time, op);
        }
    }

    /**
     * Returns the internal path estimates.
     *
     * @return the estimate instance
     */
    public Estimate getPathEstimates() {
        return d_pathEstimates;
    }

    /**
     * Sets the path estimates.
     *
     * @param e the estimate instance
     */
    public void setPathEstimates(Estimate e) {
        d_pathEstimates = e;
    }

    /**
     * Returns the occupant statistics.
     *
     * @return the stats instance
     */
    public OccStats getOccStats() {
        return d_occStats;
    }

    /**
     * Returns the map of properties maps for debugging.
     *
     * @return the properties instance
     */
    public IProps getProps() {
        return d_dbgProps;
    }

    /**
     * Sets the properties instance.
     *
     * @param props the properties
     */
    public void setProps(IProps props) {
        // Occupant debug maps are only created or dropped when switching between a null and a
        // non-null props instance. Swapping one non-null props for another keeps the existing
        // maps.
        if (d_dbgProps.isNull() != props.isNull()) {
            for (Occupant occ : getOccs()) {
                synchronized (occ) {
                    // Each occupant is locked while its map is replaced, so code that reads
                    // occ.dbgProps under the same lock never sees it half switched.
                    occ.dbgProps = (props.isNull() ? null
                            : Collections.synchronizedMap(new HashMap<String, Object>()));
                }
            }
        }
        d_dbgProps = props;
    }

    /**
     * Gets the parameter set.
     *
     * @return the param
     */
    public Param getParams() {
        return d_param;
    }

    /**
     * Sets the mesh.
     *
     * @param m the mesh instance
     */
    public void setMesh(Mesh m) {
        assert m != null;
        d_geomMesh = m;
    }

    /**
     * Gets the mesh.
     *
     * @return the mesh
     */
    public Mesh getMesh() {
        return d_geomMesh;
    }

    /**
     * Returns the global gravity acceleration.
     *
     * @return the gravity accel
     */
    public Vector3d getGravityAccel() {
        return d_gravityAccel;
    }

    /**
     * Updates {@link #d_occFinder} based on the agent positions at the start
     * of a time-step.
     * @param dt the timestep
     * @return the updated occupant locator
     */
    public OccLocator updateOccFinder(double dt) {
        d_occFinder.update(this, getActiveAgents(), dt);
        return d_occFinder;
    }

    /**
     * Gets the occupant locator.
     *
     * @return the occFinder
     */
    public OccLocator getOccFinder() {
        return d_occFinder;
    }

    /**
     * Gets the active agents.
     *
     * @return the agents
     */
    public Collection<OccAgent> getActiveAgents() {
        return theUtil.filter(d_agents,
                (OccAgent agent) -> !agent.isDone());
    }

    /**
     * Gets the finished agents.
     *
     * @return the agents
     */
    public Collection<OccAgent> getFinishedAgents() {
        return theUtil.filter(d_agents,
                (OccAgent agent) -> agent.isDone());
    }

    /**
     * Find all occupants that interfere with a given test.
     *
     * @param test            the interference test
     * @param filter          the matching filter
     * @param includePassive  if true, passive occupants are included
     * @return the list of the matching occupants
     */
    public List<OccAgent> findOccs(ITest<AABox> test, Predicate<OccAgent> filter, boolean includePassive) {
        ArrayList<OccAgent> ret = new ArrayList<OccAgent>();
        findOccs(test, includePassive,
                new CollResult<OccAgent>(ret, OccAgent.class, filter));
        return (ret);
    }

    /**
     * Find all occupants that interfere with a given test.
     *
     * @param test            the interference test
     * @param includePassive  if false, passive occupants are ignored
     * @param res             the result collector
     */
    public void findOccs(ITest<AABox> test, boolean includePassive,
            final IResult<OccAgent> res) {
        IResult<OccAgent> resToUse = res;
        if (!includePassive) {
            final IResult<OccAgent> outer = resToUse;
            resToUse = (OccAgent agent, Containment con) -> {
                if (!agent.getOcc().isPassive) {
                    outer.mark(agent, con);
                }
            };
        }

        // If we have a tree, use it to find the occcupants. Otherwise
        // linear search all the agents
        if (!d_occFinder.isEmpty()) {
            d_occFinder.find(test, resToUse);

        } else {
            for (OccAgent agent : getActiveAgents()) {
                AABox box = agent.getOcc().getBoundingBox(true);
                Containment con = test.test(box);
                if (con.positive) {
                    resToUse.mark(agent, con);
                }
            }
        }
    }

    /**
     * Checks if a "potential" occupant position specific occupant overlaps with
     * current occupants.
     *
     *
     * @param src     the occupant agent instance
     * @param loc     the proposed occupant position
     * @param marginR the proposed margin between occupants
     * @return true if there is an overlap
     */
    public boolean occOverlapsOthers(OccAgent src, Point3d loc, double marginR) {
        if (!d_occFinder.isEmpty()) {
            return d_occFinder.occOverlapsOthers(src, loc, marginR);
        } else {
            final boolean ret[] = new boolean[] { false };
            AABox box = src.getOcc().getBoundingBox(loc, true);
            for (OccAgent t : getActiveAgents()) {
                if (src != t) {
                    AABox box2 = t.getOcc().getBoundingBox(true);
                    if (box.intersects(box2)) {
                        ret[0] = true;
                        break;
                    }
                }
            }
            return (ret[0]);
        }

    }

    /**
     * Returns the elevator control instance.
     *
     * @return the elevator control instance.
     */
    public ElevatorControl getElevatorControl() {
        return d_elevatorSched;
    }

    /**
     * Gets the current simulation time in seconds.
     *
     * @return the current sim time
     */
    public double getCurrentSimTime() {
        return d_simTime;
    }

    /**
     * Set the current simulation time in seconds.
     *
     * @param simTime the sim time
     */
    public void setCurrentSimTime(double simTime) {
        // Changing the time marks the cached max speed as stale (NaN), so it is recomputed at most
        // once per time value. Setting the same time again keeps the cache.
        if (d_simTime != simTime) {
            d_simTime = simTime;
            d_maxInUseVel = Double.NaN;
        }
    }

    /**
     * Updates maximum speed of the in-use agents, if needed.
     */
    private synchronized void updateMaxInUseVel() {
        // NaN is the "not computed" marker; any other value is reused until setCurrentSimTime
        // changes the time.
        if (!Double.isNaN(d_maxInUseVel)) {
            return;
        }

        // Squared lengths are compared so that only one sqrt is taken. With no active agents the
        // result is 0.
        double mv2 = 0;
        for (OccAgent agent : d_agents) {
            if (!agent.isDone()) {
                double v2 = agent.getVel().lengthSquared();
                if (v2 > mv2) {
                    mv2 = v2;
                }
            }
        }
        d_maxInUseVel = Math.sqrt(mv2);
    }

    /**
     * Gets the max speed of all occupants.
     * 
     * @return - max velocity
     */
    public double getMaxInUseVel() {
        updateMaxInUseVel();
        return d_maxInUseVel;
    }

    /**
     * Trim the area just before an edge to account for the presence of occupants.
     * 
     * @param rQuant - The minimum quantization of the occupant radii.
     */
    public void trimMeshes(double rQuant) {
        // rs.get(0) below would fail on an empty list, so return early.
        if (d_agents.isEmpty()) {
            return;
        }

        List<Double> rs = new ArrayList<Double>();
        for (OccAgent a : d_agents) {
            rs.add(a.getRadius());
        }
        // Sort radii in descending order
        Collections.sort(rs);
        Collections.reverse(rs);

        // Radii are quantized: walking down from the largest, a radius is kept only when it is
        // more than rQuant below the last one kept. For example, radii 0.30, 0.28, 0.25, 0.20 with
        // rQuant 0.04 keep 0.30, 0.25 and 0.20.
        List<Double> qRs = new ArrayList<Double>();
        Double lastR = rs.get(0);
        qRs.add(lastR);
        for (Double r : rs) {
            if (lastR - r > rQuant) {
                qRs.add(r);
                lastR = r;
            }
        }
        System.out
                .println("Trimming meshes using " + qRs.size() + " radii...");
        System.out.println(Arrays.toString(qRs.toArray()));

        getMesh().shrinkInternalEdgesFromBoundary(qRs);
        System.out.println("Done trimming meshes");
    }

    /**
     * Verifies that all the references in the object tree are consistent.
     *
     * @return true, if is valid
     */
    public boolean isValid() {
        // Each door node must appear in d_doorNodes and its queue in d_doors, and each node with
        // stairData must appear in d_stairNodes. registerDoor and registerStair keep these lists
        // in step.
        for (ANode node : d_nodes) {
            if (node.isDoor() && !d_doorNodes.contains(node)) {
                assert false;
                return (false);
            } else if (node.isDoor() && !d_doors.contains(node.doorQueue)) {
                assert false;
                return (false);
            } else if (node.stairData != null && !d_stairNodes.contains(node)) {
                assert false;
                return (false);
            }
        }

        return (true);
    }

    /**
     * Find the animation map. The map is lazily evaluated.
     *
     * @return the animation map
     */
    protected Map<Integer, ANode> getAnimNodes() {
        // The cache is built only once, from the nodes present at the first call. addNode does not
        // clear it, so nodes added later are not found. Only nodes with a non-negative animation
        // id are included, and a duplicate id keeps the last node.
        if (d_animatedNodesCache == null) {
            d_animatedNodesCache = new HashMap<Integer, ANode>();
            for (ANode n : d_nodes) {
                if (n.getAnimationId() >= 0) {
                    d_animatedNodesCache.put(n.getAnimationId(), n);
                }
            }
        }

        return (d_animatedNodesCache);
    }

    /**
     * Gets the animated node corresponding to an animation id.
     *
     * @param id the animated node id
     * @return the animated node
     */
    public ANode getAnimatedNode(int id) {
        return (getAnimNodes().get(id));
    }

    /**
     * Adds the node.
     *
     * @param n the node
     */
    public void addNode(ANode n) {
        d_nodes.add(n);
    }

    /**
     * Registers a door node. This also registers the node's door queue.
     *
     * @param n the node
     */
    public void registerDoor(ANode n) {
        // The node must already have been added with addNode before it is registered.
        assert (d_nodes.contains(n));
        assert (n.isDoor());
        d_doors.add(n.doorQueue);
        d_doorNodes.add(n);
    }

    /**
     * Registers a node as a stair data.
     *
     * @param n the node
     */
    public void registerStair(ANode n) {
        assert (d_nodes.contains(n));
        assert (n.stairData != null);
        d_stairNodes.add(n);
    }

    /**
     * Gets the nodes.
     *
     * @return the nodes
     */
    public List<ANode> getNodes() {
        return d_nodes;
    }

    /**
     * Gets door nodes.
     *
     * @return the door nodes
     */
    public List<ANode> getDoorNodes() {
        return d_doorNodes;
    }

    /**
     * Gets the stair nodes.
     *
     * @return the stair nodes
     */
    public List<ANode> getStairNodes() {
        return d_stairNodes;
    }

    /**
     * Adds an occupant instance.
     *
     * @param occ the occupant
     */
    public void addOcc(Occupant occ) {
        d_occs.add(occ);
    }

    /**
     * Initializes the sim engine.
     */
    public void init() {
        // Initialize agents
        createAgents();
        createCamAgents();
        // Init node occupancy data
        updateNodeArea(d_param.density_max);
        // Initialize FDS output data accessor
        if (this.getParams().smvDataEnable) {
            setFdsOutputData(createSmvDataLink(this.getParams().smvDataFilePath));
        }

        d_occEnvData.init(this);

        // Init ElevatorControl
        d_elevatorSched.init(this);

        // Init queuing doors
        if (!d_param.reactive_steering) {
            // Without reactive steering every door node is queuing. With reactive steering only
            // doors that can queue in at least one direction are included.
            d_queuingDoors.addAll(d_doorNodes);
        } else {
            for (ANode dn : d_doorNodes) {
                if (dn.doorQueue.isQueueable(this, DoorDir.POSITIVE)
                        || dn.doorQueue.isQueueable(this, DoorDir.NEGATIVE)) {
                    // The door is queuing in at least one direction
                    d_queuingDoors.add(dn);
                }
            }
        }
    }

    /**
     * Creates the link to the Smokeview output data found under the given path.
     *
     * @param parentPath the data path
     * @return the link, or null if it could not be created
     */
    private KbLink createSmvDataLink(String parentPath) {
        try {
            File parent = new File(parentPath);
            DataFinderSmvPlot3d dataFinder = new DataFinderSmvPlot3d(parent);
            DataInquisitor data = new DataInquisitor(dataFinder);
            KbLink link = new KbLink(data);
            for (DataFinder.Quantity q : data.getQuantities()) {
                link.addSensor(new KbLink.SensorInfo(q,
                        String.format("%s (%s)", q.friendlyName, q.unit)));
            }
            return link;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calculate areas of the nodes.
     *
     * @param nodeDensityMax the node density max
     */
    private void updateNodeArea(double nodeDensityMax) {
        for (ANode n : getNodes()) {
            double area = getArea(n.getMesh());
            // Without reactive steering, stair nodes lose a band of width boundary_layer along
            // their boundary edges from their usable area.
            if (!d_param.reactive_steering && n.stairData != null) {
                area -= getBoundaryLayerArea(n.getMesh(), d_param.boundary_layer);
            }
            n.setArea(area);

            if (!d_param.reactive_steering) {
                n.setMaxOccDensity(nodeDensityMax);
            }
        }
    }

    /**
     * Gets the mesh surface area.
     *
     * @param mesh the triangular mesh
     * @return the surface area
     */
    private double getArea(List<Tri> mesh) {
        double ret = 0;
        for (Tri t : mesh) {
            ret += t.getArea();
        }

        return ret;
    }

    /**
     * Gets the boundary layer area.
     *
     * @param mesh             the triangular mesh
     * @param boundaryDistance the boundary distance
     * @return the boundary layer area
     */
    private double getBoundaryLayerArea(List<Tri> mesh,
            double boundaryDistance) {
        double ret = 0;
        for (Tri t : mesh) {
            // Loop over edges to find boundary edges
            for (WingedEdgeUse wu : t.eu) {
                if (wu.wedge.isBoundary()) {
                    // Found a boundary, add the length of the edge to our sum
                    ret += wu.wedge.base.n1.p.distance(wu.wedge.base.n2.p);
                }
            }
        }

        // The band is approximated as boundary length times width, with corners ignored. For
        // example, 10 m of boundary edge with a 0.3 m layer removes 3 m².
        return ret * boundaryDistance;
    }

    /**
     * Adds the meta data.
     *
     * @param e the meta data
     */
    public void addMetaData(Object e) {
        d_meta.add(e);
    }

    /**
     * Gets the meta data.
     *
     * @return the meta data
     */
    public List<Object> getMetaData() {
        return (d_meta);
    }

    /**
     * Checks for queuing doors.
     *
     * @return true, if successful
     */
    public boolean hasQueueingDoors() {
        return (!d_queuingDoors.isEmpty());
    }

    /**
     * Gets the queuing doors.
     *
     * @return the queuing doors
     */
    public Set<ANode> getQueuingDoors() {
        return (d_queuingDoors);
    }

    /**
     * Checks if is queuing door.
     *
     * @param node the node
     * @return true, if successful
     */
    public boolean isQueueingDoor(ANode node) {
        return (d_queuingDoors.contains(node));
    }

    /**
     * Creates the group of agents used in the simulation.
     */
    protected void createAgents() {
        // Both flags are local constants set to false, so only the per-occupant loop in the else
        // branch runs.
        boolean assisted = false;
        boolean teams = false;
        if (assisted) {
            // Hook AttachToAgentGoal in.
            VehicleAgent.IS_ATTACHABLE = true;

            if (teams) {
                // Teams of VehicleAgents and assisting OccAgents
                createAssistedEvacTeamsTest();
            } else {
                // VehicleAgents assisted without teams
                createAssistedEvacTest();
            }
        } else {
            for (Occupant occ : d_occs) {
                createAgent(occ);
            }
        }
    }

    /**
     * Testing procedures for assisted evac.
     */
    private void createAssistedEvacTest() {
        ArrayList<Pair<IGoal, IGoal>> waitGoals = new ArrayList<Pair<IGoal, IGoal>>();
        waitGoals.add(new Pair<IGoal, IGoal>(new WaitForAssistanceGoal(), null));

        Random rand = new Random(5L);
        // The last 20 occupants are the helpers and the rest are passive vehicles. This needs more
        // than 20 occupants, and the agent at index i must be the one for occupant i, since
        // d_agents.get(i) is cast to VehicleAgent below.
        for (int i = 0; i < d_occs.size() - 20; i++) {
            createAgent(d_occs.get(i), true, waitGoals, rand);
        }

        ArrayList<Pair<IGoal, IGoal>> attachGoals = new ArrayList<Pair<IGoal, IGoal>>();
        for (int i = 0; i < d_occs.size() - 20; i++) {
            Occupant o = getOccs().get(i);
            OccAgent a = d_agents.get(i);
            TriPoint triPoint = new TriPoint(o.tri, o.loc);
            AttachToAgentGoal ag = new AttachToAgentGoal((VehicleAgent) a,
                    triPoint, a.getOcc().bodyShape.getEnclosingRadius() + 1.0,
                    this);
            PassiveModeGoal pg = new PassiveModeGoal((VehicleAgent) a, this);
            attachGoals.add(new Pair<IGoal, IGoal>(ag, pg));

        }
        for (int i = d_occs.size() - 20; i < d_occs.size(); i++) {
            createAgent(d_occs.get(i), false, attachGoals, rand);
        }
    }

    /**
     * Testing procedures for assisted evac with teams.
     */
    private void createAssistedEvacTeamsTest() {
        int nTeams = 3;
        int perTeam = 5;

        // Occupants are split as [passive vehicles][team 1][team 2][team 3]. Each team assists one
        // contiguous slice of nPVehicles / nTeams vehicles. For example, 45 occupants give 30
        // vehicles and slices of 10; any remainder from the division is never assigned to a team.
        int nPVehicles = d_occs.size() - nTeams * perTeam;

        ArrayList<Pair<IGoal, IGoal>> waitGoals = new ArrayList<Pair<IGoal, IGoal>>();
        waitGoals.add(new Pair<IGoal, IGoal>(new WaitForAssistanceGoal(), null));

        // Passive VehicleAgents
        Random rand = new Random(5L);
        for (int i = 0; i < nPVehicles; i++) {
            createAgent(d_occs.get(i), true, waitGoals, rand);
        }

        // Active OccAgents
        int vehicleOffset = 0;
        int vehicleStart = 0;
        int vehicleStop = nPVehicles / nTeams;
        int pairStart = nPVehicles;
        int pairStop = pairStart + perTeam;
        for (int i = 0; i < nTeams; i++) {
            ArrayList<Pair<IGoal, IGoal>> driveGoals = new ArrayList<Pair<IGoal, IGoal>>();
            for (int p = vehicleStart; p < vehicleStop; p++) {
                Occupant o = getOccs().get(p);
                OccAgent a = d_agents.get(p);
                TriPoint triPoint = new TriPoint(o.tri, o.loc);
                AttachToAgentGoal ag = new AttachToAgentGoal(
                        (VehicleAgent) a, triPoint,
                        a.getOcc().bodyShape.getEnclosingRadius() + 1.0, this);
                PassiveModeGoal pg = new PassiveModeGoal((VehicleAgent) a, this);
                driveGoals.add(new Pair<IGoal, IGoal>(ag, pg));
            }
            for (int h = pairStart; h < pairStop; h++) {
                createAgent(d_occs.get(h), false, driveGoals, rand);
            }
            // Next team starting positions
            vehicleOffset += (nPVehicles / nTeams);
            vehicleStart = vehicleOffset;
            vehicleStop = vehicleStart + (nPVehicles / nTeams);
            pairStart = pairStop;
            pairStop = pairStart + perTeam;
        }
    }

    /**
     * Create a VehicleAgent or an OccAgent with an AssistOccupantsGoal based on
     * the typeGoals Pair.
     * 
     * Adds the agent to d_agents
     * Adds attach goals to a passive vehicle's goal list
     */
    private void createAgent(Occupant occ, boolean isPassiveVehicle,
            ArrayList<Pair<IGoal, IGoal>> typeGoals, Random rand) {
        // Add the map that will be used to track occ debugging properties
        if (!getProps().isNull()) {
            occ.dbgProps = Collections
                    .synchronizedMap(new HashMap<String, Object>());
        }

        // Create and add the agent
        OccAgent agent = null;
        if (isPassiveVehicle) {
            // useType is fixed at 2, so bodies are split roughly in thirds between wheelchair, bed
            // with 2 nurses and bed with 3 nurses.
            int useType = 2;
            switch (useType) {
            case 1: {
                VehicleAgent.BodyType bodyType;
                if (rand.nextBoolean()) {
                    bodyType = VehicleAgent.BodyType.WHEELCHAIR_PUSHED;
                } else {
                    bodyType = VehicleAgent.BodyType.BED_WITH_2_NURSES;
                }
                agent = new VehicleAgent(occ, this, bodyType);
                break;
            }
            case 2: {
                double rnd = rand.nextDouble();
                VehicleAgent.BodyType bodyType;
                if (rnd < 0.33) {
                    bodyType = VehicleAgent.BodyType.WHEELCHAIR_PUSHED;
                } else if (rnd < 0.66) {
                    bodyType = VehicleAgent.BodyType.BED_WITH_2_NURSES;
                } else {
                    bodyType = VehicleAgent.BodyType.BED_WITH_3_NURSES;
                }
                agent = new VehicleAgent(occ, this, bodyType);
                break;
            }
            case 3: {
                agent = new VehicleAgent(occ, this);
                break;
            }
            }
        } else {
            // Create a regular occ
            agent = new OccAgent(d_param, occ);
            AssistOccupantsGoal ag = new AssistOccupantsGoal(typeGoals, this,
                    agent, AssistOccupantsGoal.OrderGoalsBy.DISTANCE);
            // assisting occupants is the first priority!
            occ.goal.add(0, ag);
        }

        // Collect the attach and passive mode goals; a passive vehicle gets
        // them at the front of its goal list.
        ArrayList<IGoal> goalList = new ArrayList<IGoal>();
        // Passive vehicles put their attach and passive-mode goals ahead of their existing goals.
        // Regular agents only receive these goals through AssistOccupantsGoal.
        for (Pair<IGoal, IGoal> pair : typeGoals) {
            goalList.add(pair.v1); // add attach goal
            if (pair.v2 != null) {
                goalList.add(pair.v2); // add the passive mode goal
            }
        }
        if (isPassiveVehicle) {
            occ.goal.addAll(0, goalList);
        }

        d_agents.add(agent);
        d_allAgentsEver.add(agent);
    }

    /**
     * 
     * Create an {@link OccAgent} (or {@link VehicleAgent}) instance for the
     * given occupant. Adds the new agent to the list of agents and all agents.
     *
     * @param occ the occupant instance
     * @return the agent instance
     */
    public OccAgent createAgent(Occupant occ) {
        // Add the map that will be used to track occ debugging properties
        if (!getProps().isNull()) {
            occ.dbgProps = Collections
                    .synchronizedMap(new HashMap<String, Object>());
        }

        // Create and add the agent
        OccAgent agent = null;
        // agentsRandomCreator has a fixed seed, so which occupants become VehicleAgents repeats
        // across runs with the same order of createAgent calls.
        if (agentsRandomCreator.nextDouble() < VehicleAgent.percentage) {
            agent = new VehicleAgent(occ, this);
        } else {
            agent = new OccAgent(d_param, occ);
        }
        d_agents.add(agent);
        d_allAgentsEver.add(agent);
        return (agent);
    }

    /**
     * Gets the occupant agents.
     *
     * @return the agents
     */
    public List<OccAgent> getAgents() {
        return d_agents;
    }

    /**
     * Gets the list of all occupant agents ever created. Useful for saving and
     * restoring a sim run.
     *
     * @return the all agents ever
     */
    public List<OccAgent> getAllAgentsEver() {
        return d_allAgentsEver;
    }

    /**
     * Removes any inactive agents.
     */
    public void pruneFinishedAgents() {
        // The loop runs backwards so that removing an element does not shift indices still to be
        // visited. Removed agents stay in d_allAgentsEver.
        for (int i = d_agents.size() - 1; i >= 0; i--) {
            if (d_agents.get(i).isDone()) {
                d_agents.remove(i);
            }
        }
    }

    /**
     * Invalidate a set of agents.
     *
     * @param agentsToInvalidate the agents to invalidate
     */
    public void invalidateAgents(Collection<OccAgent> agentsToInvalidate) {
        // Unlike pruning, this also drops the agents from d_allAgentsEver, so they are not saved
        // or restored.
        d_agents.removeAll(agentsToInvalidate);
        d_allAgentsEver.removeAll(agentsToInvalidate);
    }

    /**
     * Adds a controlled occupant and its agent at the given position.
     *
     * @param name           the agent name
     * @param group          the agent group
     * @param startPos       the start position in absolute model coordinates
     * @param occupantRadius the occupant radius
     * @param maxSpeed       the max agent speed
     * @param orient         The initial orientation of the occupant
     * @return the occupant agent instance
     */
    public OccAgent addControlledAgent(String name, String group,
            Point3d startPos, double occupantRadius,
            double maxSpeed, Vector3d orient) {
        // Create a new occupant at the start position
        Tri startTri = getMesh().getTri(startPos);
        if (startTri == null) {
            String msg = String.format(
                    "The point (%.2f, %.2f, %.2f) does not lie on the "
                            + "simulation mesh.",
                    startPos.x, startPos.y, startPos.z);
            throw new IllegalArgumentException(msg);
        }

        // Make a new controllable occupant
        int id = d_occs.size();
        List<IGoal> occGoals = new ArrayList<IGoal>();
        occGoals.add(ControlledOccGoal.INSTANCE);
        Occupant occ = new Occupant(id, name, group, occGoals, startTri,
                startPos);
        occ.radius = occupantRadius;
        occ.maxVel = (float) maxSpeed;
        occ.accelFactor = 2;
        occ.obeyOnewayDoors = false;
        occ.canUseStairs = true;
        occ.walkOnMovingTerrain = true;
        occ.orient = orient;
        addOcc(occ);
        // The agent must be created and initialized after the occupant is added. createAgent may
        // still make it a VehicleAgent at random.
        OccAgent agent = createAgent(occ);
        agent.init(this, getParams());
        return (agent);
    }

    /**
     * Gets the occupants.
     *
     * @return the occs
     */
    public List<Occupant> getOccs() {
        return d_occs;
    }

    /**
     * Gets the blockages list.
     *
     * @return the list of blockages
     */
    public List<Blockage> getBlockages() {
        return (d_blockages);
    }

    /**
     * Gets the blockage names.
     *
     * @return the blockage names
     */
    public Set<String> getBlockageNames() {
        return (getBlockageMap().keySet());
    }

    /**
     * Gets the blockages for a given name.
     *
     * @param name the name
     * @return the blockages
     */
    public List<Blockage> getBlockages(String name) {
        List<Blockage> ret = getBlockageMap().get(name);
        return (ret == null ? (Collections.<Blockage>emptyList()) : ret);
    }

    /**
     * Gets the blockage map.
     *
     * @return the blockage map
     */
    protected Map<String, List<Blockage>> getBlockageMap() {
        if (d_blockageNameCache == null) {
            // LinkedHashMap keeps the names in the order they are first seen. addBlockage clears
            // the cache so it is rebuilt.
            d_blockageNameCache = new LinkedHashMap<String, List<Blockage>>();
            for (Blockage b : d_blockages) {
                List<Blockage> blockages = d_blockageNameCache.get(b.getName());
                if (blockages == null) {
                    blockages = new ArrayList<Blockage>();
                    d_blockageNameCache.put(b.getName(), blockages);
                }
                blockages.add(b);
            }
        }
        return (d_blockageNameCache);
    }

    /**
     * Adds a blockage.
     *
     * @param block the blockage instance
     */
    public void addBlockage(Blockage block) {
        d_blockages.add(block);
        d_blockageNameCache = null;
    }

    /**
     * Gets the cameras.
     *
     * @return the cameras
     */
    public List<Camera> getCameras() {
        return (d_cameras);
    }

    /**
     * Adds a camera.
     *
     * @param cam the camera instance
     */
    public void addCamera(Camera cam) {
        d_cameras.add(cam);
    }

    /**
     * Creates the camera agents.
     */
    protected void createCamAgents() {
        for (Camera cam : d_cameras) {
            createCamAgent(cam);
        }
    }

    /**
     * Creates a camera agent.
     *
     * @param cam the camera instance
     * @return the camera agent instance
     */
    public CameraAgent createCamAgent(Camera cam) {
        CameraAgent ret = new CameraAgent(cam);
        d_camAgents.add(ret);
        return (ret);
    }

    /**
     * Gets the camera agents.
     *
     * @return the camera agents
     */
    public List<CameraAgent> getCameraAgents() {
        return (d_camAgents);
    }

    /**
     * Returns the density regions list.
     *
     * @return list of density regions
     */
    public List<Region> getDensityRegions() {
        return (d_densityRegions);
    }

    /**
     * Adds a new density region.
     *
     * @param rc the Region instance
     */
    public void addDensityRegion(Region rc) {
        d_densityRegions.add(rc);
    }

    /**
     * Gets the next appearance modifier id.
     *
     * @return the id if successful.
     */
    public int getNextAppearanceModId() {
        // This returns the lowest unused id. removeAppearanceMod never clears the bit, so ids are
        // not reused after removal.
        return (d_appModIds.nextClearBit(0));
    }

    /**
     * Adds an appearance modifier.
     *
     * @param amod the AppearanceMod instance
     */
    public void addAppearanceMod(AppearanceMod amod) {
        d_appearanceMods.add(amod);
        d_appModIds.set(amod.id);
    }

    /**
     * Removes an appearance modifier.
     *
     * @param amod the AppearanceModifier
     */
    public void removeAppearanceMod(AppearanceMod amod) {
        d_appearanceMods.remove(amod);
    }

    /**
     * Gets the list of appearance modifiers.
     *
     * @return the list of appearance modifiers
     */
    public List<AppearanceMod> getAppearanceMods() {
        return (d_appearanceMods);
    }

    /**
     * Gets the next obscuration id.
     *
     * @return - the id
     */
    public int getNextObscurationId() {
        // This returns the lowest id not yet set. removeObscuration leaves the bit set, so removed
        // ids are not handed out again.
        return (d_obscurationIds.nextClearBit(0));
    }

    /**
     * Adds an obscuration.
     *
     * @param obscuration - The obscuration instance.
     */
    public void addObscuration(Obscuration obscuration) {
        d_obscurations.add(obscuration);
        d_obscurationIds.set(obscuration.id);
        // This keeps the lazy id cache consistent only if it has already been built; otherwise it
        // is built on the first lookup.
        if (d_obscurationIdCache != null) {
            d_obscurationIdCache.put(obscuration.id, obscuration);
        }
    }

    /**
     * Removes an obscuration.
     *
     * @param obscuration - The obscuration instance.
     */
    public void removeObscuration(Obscuration obscuration) {
        d_obscurations.remove(obscuration);
        if (d_obscurationIdCache != null) {
            d_obscurationIdCache.remove(obscuration.id);
        }
    }

    /**
     * Gets the list of active obscurations.
     *
     * @return the obscurations
     */
    public List<Obscuration> getObscurations() {
        return (d_obscurations);
    }

    /**
     * Gets a specific obscuration.
     *
     * @param id - The obscuration id.
     * @return the obscuration instance.
     */
    public Obscuration getObscuration(int id) {
        if (d_obscurationIdCache == null) {
            d_obscurationIdCache = new HashMap<Integer, Obscuration>();
            for (Obscuration o : d_obscurations) {
                d_obscurationIdCache.put(o.id, o);
            }
        }
        return (d_obscurationIdCache.get(id));
    }

    /**
     * Updates the occupant counts of all nodes.
     */
    public void updateNodeCounts() {
        for (ANode n : d_nodes) {
            n.updateOccupantCounts();
        }
    }

    /**
     * Finds a node by its name.
     *
     * @param name  the node's name
     * @return the node specified by name
     */
    private ANode findNode(String name) {
        for (ANode node : getNodes()) {
            if (node.name.equals(name)) {
                return (node);
            }
        }
        return null;
    }

    /**
     * Updates each door queue.
     *
     * @param trueDt the true dt
     */
    public void updateDoors(double trueDt) {
        // If there are no queuing doors in the model, return
        if (d_queuingDoors.isEmpty()) {
            return;
        }

        // Each pass updates every door still pending; a door whose updateQueue returns false is
        // retried in the next pass, so the loop runs until every door reports true. If some door
        // never returns true, this loop does not end.
        List<ANode> queueUpdateList = new ArrayList<ANode>(d_queuingDoors);
        while (!queueUpdateList.isEmpty()) {
            // Shuffle makes an equiprobable permutation of the list
            Collections.shuffle(queueUpdateList, Q_SHUFFLER);
            List<ANode> newQueueList = new ArrayList<ANode>();
            for (ANode dn : queueUpdateList) {
                if (!dn.doorQueue.updateQueue(this, trueDt)) {
                    newQueueList.add(dn);
                }
            }
            queueUpdateList = newQueueList;
        }
    }

    /**
     * Gets the cycle breaker.
     *
     * @return the cycle breaking instance
     */
    public CycleBreaker getCycleBreaker() {
        return (d_cycleBreaker);
    }

    /**
     * A toString method for console printing and error reporting.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // This lists only fields declared on this class, not inherited ones, and the entries come
        // out in HashMap order.
        Field[] fields = getClass().getDeclaredFields();
        Map<String, Object> info = new HashMap<String, Object>();
        for (Field field : fields) {
            String fieldName = field.getName();
            field.setAccessible(true);
            try {
                info.put(fieldName, field.get(this));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : info.entrySet()) {
            sb.append(e.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
}
