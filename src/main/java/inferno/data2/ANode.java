package inferno.data2;

import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.IdentityHashSet;

/**
 * Describes an element in the architectural model.
 * Element can be any part of the environment: room,
 * corridor, etc.
 */
public class ANode implements Serializable, IAnimSrc
{
	// SERIALIZEABLE INSTANCE VARS
	final static public long serialVersionUID = 1L;
	public final String name;
	public StairData stairData = null;
	
	private double d_tForFirstPersonEntering;
	private double d_tForLastPersonEntering;
	private double d_tForLastPersonExiting;
	private double d_area;
	private int    d_numOccupants;
	private int    d_peakOccupants;
	private int    d_maxOccupants;
	private int    d_numExitedVia;

	private int    d_tsEntered;    // how many occs entered during the current time step
	private int    d_enteringCount; // adjusted during this TS for occs transacting with the node.
	
	/** Time estimate for when the node opens again, or null if open */
	private ITimeEstimate d_closedFor;
	
	/** The direction the door can be traversed, or null if two-way */
	private DoorDir d_doorDir;
	
	// TRANSIENT INSTANCE VARS (written separately by writeSelfRefData)
	//   if this is a vertex in the door-queue graph, doorQueue points to
	//   the corresponding data; else it is null
	public transient DoorQueue doorQueue = null;
	
	//Geometry
	private transient List<Tri> d_mesh;
	/**
	 * These transient fields are skipped by default serialization and stay null after
	 * deserialization until readSelfRefData restores them.
	 */
	private transient List<ANode> d_adjNodes;
	private transient List<WingedEdge> d_doorEdges;
	private transient Set<Occupant> d_totalUsage;
	private transient Set<OccAgent> d_currentUsage;
	private transient IDensityField d_densityField;
	
	//cached bounds of the mesh, computed on first request
	private transient AABox d_geometryBounds;
	
	//Animation
	// -1 until an animation id is assigned
	private int d_animationId;
	private Vector3d d_animOffset;
	private Quat4d d_animRot;
	
	//the lift level this node represents, if any
	private ElevatorLevel d_elevatorLevel;
	
	//scale applied to an occupant's squeeze factor while inside this node, or null for none
	private Double d_occRadMod;
	
	// CONSTRUCTOR, INIT
	public ANode(String name)
	{
		this.name = name;
		// MAX_VALUE marks "nobody entered yet"; the getters report it as 0.
		d_tForFirstPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonExiting = 0.0;
		// Area stays NaN until setArea is called. getDensity and setMaxOccDensity both use it.
		d_area = Double.NaN;
		d_numOccupants = 0;
		d_maxOccupants = Integer.MAX_VALUE; // no limit by default
		d_numExitedVia = 0;
		d_tsEntered = 0;
		d_enteringCount = 0;
		
		d_closedFor = null;
		
		d_doorDir = null;
		
		d_densityField = EmptyDensityField.INSTANCE;
		
		//no mesh by default. set mesh elements as they are created along with the owning node
		d_mesh = new Vector<>();
		d_adjNodes = new ArrayList<>();
		d_doorEdges = new ArrayList<>();
		d_totalUsage = new IdentityHashSet<>();
		d_currentUsage = new IdentityHashSet<>();
		
		d_animationId = -1;
		d_animOffset = new Vector3d(0,0,0);
		d_animRot = new Quat4d();
		d_occRadMod = null;
	}
	
	//write instance variables that are references to data that might also be referenced by other
	// instances, and therefore by their order might otherwise be restored with improperly duplicated
	// data
	public void writeSelfRefData(ObjectOutputStream obj_output) throws IOException {
		// The write order here must match the read order in readSelfRefData exactly; a new field
		// needs the same position in both.
		obj_output.writeObject(doorQueue);
		obj_output.writeObject(d_mesh);
		obj_output.writeObject(d_adjNodes);
		obj_output.writeObject(d_doorEdges);
		obj_output.writeObject(d_totalUsage);
		obj_output.writeObject(d_densityField);
		obj_output.writeObject(d_currentUsage);
	}
	
	public void readSelfRefData(ObjectInputStream obj_input) throws IOException, ClassNotFoundException {
		// The casts assume the order written by writeSelfRefData.
		doorQueue = (DoorQueue)obj_input.readObject();
		d_mesh = (List<Tri>)obj_input.readObject();
		d_adjNodes = (List<ANode>)obj_input.readObject();
		d_doorEdges = (List<WingedEdge>)obj_input.readObject();
		d_totalUsage = (Set<Occupant>)obj_input.readObject();
		d_densityField = (IDensityField)obj_input.readObject();
		d_currentUsage = (Set<OccAgent>)obj_input.readObject();
	}
	
	
	// ------ GENERIC STUFF -------------------------------------------------------
	
	// -------- RADIUS MODIFIER
	public void setRadiusModifier(Double r){
		d_occRadMod = r;
	}
	
	public void setElevatorLevel(ElevatorLevel elevatorLevel) {
		d_elevatorLevel = elevatorLevel;
	}
	
	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}
	
	//geometry bounds
	public synchronized AABox getGeometryBounds() {
		//calculate and save them if we haven't yet
		if (d_geometryBounds == null) {
			AABox abox = new AABox();
			
			for (Tri tri : d_mesh) {
				for (Vertex v : tri.v) {
					abox.add(v.p);
				}
			}
			
			d_geometryBounds = abox;
		}
		
		return d_geometryBounds;
	}
		
	public void setDoorDir(DoorDir d)
	{
		this.d_doorDir=d;
	}
	
	public DoorDir getOnewayDir(){
		return this.d_doorDir;
	}
	
	public void setClosed(ITimeEstimate timeEst)
	{
		d_closedFor=timeEst;
	}
	
	public boolean isClosed()
	{
		return d_closedFor!=null;
	}
	
	/**	 returns expected time at which the node will open */
	public double getNextOpenTime(KB kb) {
		// This throws NullPointerException when the node is open; check isClosed first.
		return d_closedFor.getTime(kb);
	}
	
	public ITimeEstimate getNextOpenTimeEst() { return d_closedFor; }
	
	/** Closes the nodes of the doors attached to this ANode

	 * @param timeEst    a time estimate for when the doors open again
	 */
	public void setDoorsClosed(ITimeEstimate timeEst) {
		// This closes the door node of each attached edge, not this node.
		for(WingedEdge we: getDoorEdges()){
			we.data.node.setClosed(timeEst);
		}
	}

	/** use existing polygon boundaries and agents in this node to build
	 * its density field
	 */
	public void updateDensityField(KB kb) {
		//doors have no density field of their own
		if (isDoor()) return;
		
		final AABox abox = new AABox(getGeometryBounds());
		// An empty or flat mesh leaves the current density field unchanged.
		if (!abox.isValid() || abox.getWidth()==0 || abox.getDepth()==0) return;

		final Set<LineSeg> inners = new LinkedHashSet<>();

		//collect the node's outer and boundary edges
		for (Tri t : getMesh()) {
			for (int i=0;i<3;i++) {
				final WingedEdge we = t.eu[i].wedge;
				//skip internal edges unless they're boundary edges
				if (!we.isInternal() || we.isBoundary()) {
					inners.add(new LineSeg(we.p1(), we.p2()));
				}
			}
		}
        
		// add walls from bounding box. extend the box out beyond the node's geometry
		//  in case agents get pushed outside by physics
		final AABox abox2 = abox.scale(10);
		final Set<LineSeg> boundary = new LinkedHashSet<>();

        // The four corners lie at min Z and are joined in order into a closed rectangle.
        Point3d ext0 = new Point3d(abox2.getMinX(),abox2.getMaxY(),abox2.getMinZ()),
        		ext1 = new Point3d(abox2.getMaxX(),abox2.getMaxY(),abox2.getMinZ()),
        		ext2 = new Point3d(abox2.getMaxX(),abox2.getMinY(),abox2.getMinZ()),
        		ext3 = new Point3d(abox2.getMinX(),abox2.getMinY(),abox2.getMinZ());
		boundary.add(new LineSeg(ext0, ext1));
		boundary.add(new LineSeg(ext1, ext2));
		boundary.add(new LineSeg(ext2, ext3));
		boundary.add(new LineSeg(ext3, ext0));
		
		final VorDensityField.Builder builder = new VorDensityField.Builder(boundary);

		//add the agents currently in this node
		for (OccAgent oa : kb.getActiveAgents()) {
			// Only agents whose current node is this one are added.
			if (oa.getOcc().curNode != this) continue;
			final Point3d l = oa.getOcc().loc;
			
			builder.add(new Point2d(l.x, l.y), 1, oa);
		}

		final VorDensityField out = builder.build(inners);
		// On failure the previous field is kept and only a message is logged.
		if (out != null) {
			d_densityField = out;
		} else {
			System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());
		}

		return;
	}
	
	public IDensityField getDensityField() {
		return d_densityField;
	}
	
	public void createStairData(KB kb, double rise, double run) {
		//already have it? we'll simply overwrite
		stairData = new StairData(rise, run);
		kb.registerStair(this);
	}
	
	public void createDoorQueueData(KB kb, Param params, ANode r1, ANode r2,
									IDoorFlowrate flow_r1_to_r2,double width)
	{
		doorQueue = new DoorQueue
						(params,this, r1,r2,
								flow_r1_to_r2,width);
		// A null side, as on an exit door, gets no adjacency link.
		if(r1!=null)
		{
			r1.addAdjacentNode(this);//reciprocity
			this.addAdjacentNode(r1);
		}
		if(r2!=null)
		{
			r2.addAdjacentNode(this);//reciprocity
			this.addAdjacentNode(r2);
		}
		kb.registerDoor(this);
	}
	
	// ----------  ADJACENCY 
	private void addAdjacentNode(ANode n)
	{
		// Null, self and duplicates are ignored; contains is a linear scan.
		if(n != null && n!=this && !d_adjNodes.contains(n)){
			d_adjNodes.add(n);
		}
	}
	public Collection<ANode> getAdjacentNodes(){
		return Collections.unmodifiableCollection(d_adjNodes);
	}
	public boolean isAdjacent(ANode n){
		return d_adjNodes.contains(n);
	}
	
	// OCCUPANT GETTERS/SETTERS --------------------------------------------------
	
	public void addDoorEdge(WingedEdge we)
	{
		if(we!=null && !d_doorEdges.contains(we))
			d_doorEdges.add(we);
	}
	
	/**
	 * This returns the live list, so callers can change it.
	 */
	public List<WingedEdge> getDoorEdges(){
		return d_doorEdges;
	}
	
	public void setAnimationId(int anim_id) {
		d_animationId = anim_id;
	}
	public int getAnimationId() {
		return d_animationId;
	}
	public void setAnimationXform(Vector3d animOffset, Quat4d animRot) {
		d_animOffset = animOffset;
		d_animRot = animRot;
	}
	
	@Override
	public Vector3d getAnimOffset() {
		return d_animOffset;
	}
	
	@Override
	public Quat4d getAnimRot() {
		return d_animRot;
	}
	
	@Override
	public Matrix4d getAnimXform()
	{
		Matrix4d M_trans = new Matrix4d();
		M_trans.setIdentity();
		M_trans.setTranslation(d_animOffset);
		Matrix4d M_rot = new Matrix4d();
		M_rot.setIdentity();
		M_rot.setRotation(d_animRot);
		// The matrix is translation times rotation, so a point is rotated first and then offset.
		M_trans.mul(M_rot);
		return M_trans;
	}
	
	public double getArea() {
		return d_area;
	}
	
	/** replaces the stored value */
	public void setArea(double d)
	{
		d_area=d;
	}
	
	public void setMaxOccDensity(double density)
	{
		// Infinite density means no limit. Otherwise the limit is at least 1, even when maxPersons
		// gives 0; area must be set first.
		if(Double.isInfinite(density))
			setMaxOccupants(Integer.MAX_VALUE);
		else
			setMaxOccupants(Math.max(1,KnownFuncs.maxPersons(density,d_area)));
	}
	
	/** replaces the stored value */
	public void setMaxOccupants(int o)
	{
		assert(0<=o);
		d_maxOccupants = o;
	}
	
	/** Is there an occupants limit associated with this node? */
	public boolean hasOccLimit() {
		// Integer.MAX_VALUE is the "no limit" value.
		if(d_maxOccupants < Integer.MAX_VALUE) return true;
		return false;
	}
	
	public int getMaxOccupants() {
		return d_maxOccupants;
	}
	
	/** Test if the node has room for one more occupant
	 * 
	 * @return  true unless full according to:
	 * <code>maxOccupants - (numOccupants + enteringCount) > 0</code>
	 */
	public boolean hasRoomForOneMore(KB kb) {
		if(!hasOccLimit()) return true;
		
		// Pending entries count against capacity and announced exits free it. With max 10, 8
		// inside and 2 willEnter, 10 are transacting and this returns false.
		int numOccsTransactingWith = getNumOccupants() + d_enteringCount;
		int availInside = getMaxOccupants() - numOccsTransactingWith;
		return availInside>0;
	}

	/** increments/decrements occupant counts based on entering/leaving numbers. */
	public void updateOccupantCounts()
	{
		// The net entries minus exits of this step are folded in here. Peak is sampled only here,
		// so peaks within a step are not recorded.
		d_numOccupants+=d_tsEntered;
		d_tsEntered=0;
		d_peakOccupants=Math.max(d_peakOccupants,d_numOccupants);
		// reset entering count
		d_enteringCount=0;
	}
	
	/** Call when an occupant intends to enter the node */
	public void willEnter(Occupant o)
	{
		// Reset to 0 by updateOccupantCounts; willExit can drive it below zero.
		d_enteringCount++;
	}
	/** Call when an occupant intends to leave the node */
	public void willExit(Occupant o)
	{
		d_enteringCount--;
	}
	public int getNumOccupants() {
		return d_numOccupants;
	}

	public int getPeakNumberOfOccupants() {
		return d_peakOccupants;
	}
	
	public Set<Occupant> getTotalUsageSet() {
		return d_totalUsage;
	}
	public int getTotalUsage() {
		return d_totalUsage.size();
	}

	public double getTimeFirstPersonEntered() {
		// A node never entered and one first entered at time 0 both report 0.
		return (d_tForFirstPersonEntering == Double.MAX_VALUE ? 0 : d_tForFirstPersonEntering);
	}
	public double getTimeLastPersonEntered() {
		return (d_tForLastPersonEntering == Double.MAX_VALUE ? 0 : d_tForLastPersonEntering);
	}
	public double getTimeLastPersonExited() {
		return d_tForLastPersonExiting;
	}
	
	/** Transition an occupant into the node */
	public synchronized void enter(OccAgent oa, double time) {		
		// The occupant count changes only at updateOccupantCounts, not here.
		d_tsEntered++;
		
		d_currentUsage.add(oa);
		
		// First entry keeps the minimum time, but last entry takes the most recent call rather
		// than the maximum.
		if (time < d_tForFirstPersonEntering) {
			d_tForFirstPersonEntering = time;
		}
		d_tForLastPersonEntering = time;
		
		if(d_occRadMod!=null)
		{
			// The squeeze factor is reset to 1 on exit, not to its earlier value.
			oa.getOcc().nodeSqueezeFactor=(float)((double)d_occRadMod);
		}
	}
	
	public synchronized void passThrough(OccAgent oa, double time) {
		// The net count change is zero, but usage and times are still recorded.
		enter(oa, time);
		exit(oa, time);
	}
	
	public int getExitedVia() {
		// only counted for a node representing an exit door
		return d_numExitedVia;
	}
	
	public synchronized void incrementExitCount() {
		++d_numExitedVia;
	}
	
	public synchronized void exit(OccAgent oa, double tExiting) {
		d_tsEntered--;
		d_totalUsage.add(oa.getOcc());
		d_currentUsage.remove(oa);
		
		if (tExiting > d_tForLastPersonExiting) {
			d_tForLastPersonExiting = tExiting;
		}
		
		if(d_occRadMod!=null)
		{
			oa.getOcc().nodeSqueezeFactor=1;
		}
		// Exits are counted only when the door queue reports an exit door.
		if(doorQueue!=null && doorQueue.isExitDoor())
			incrementExitCount();
	}
	
	// ----------------  BODY geometry
	
	/** Tri objects describing 
	 * the node's support surface. */
	public void addMeshElem(Tri tri)
	{
		// Checked only with assertions enabled; contains is a linear scan.
		assert !d_mesh.contains(tri);
		d_mesh.add(tri);
	}
	
	public List<Tri> getMesh()
	{
		return Collections.unmodifiableList(d_mesh);
	}
	
	
	// Description node as String
	@Override
	public String toString() { return name; }

	public boolean isDoor()
	{
		return doorQueue != null;
	}
	
	public boolean isInternalDoor() {
		// When both sides are null, this is true and isExitDoor is true as well.
		return doorQueue!=null && (doorQueue.getR1() == doorQueue.getR2());
	}
	
	public boolean isExitDoor()
	{
		return doorQueue!=null && (doorQueue.getR1()==null || doorQueue.getR2()==null);
	}

	/** Reference to the Set of agents that are currently in the ANode.
	 * 
	 * You probably shouldn't modify it
	 * 
	 * @return  reference to the live set
	 */
	public Set<OccAgent> getCurrentUsage()
	{
		return d_currentUsage;
	}

	public double getDensity() {
		// Returns NaN while area is unset, and is not finite when area is 0.
		return d_numOccupants/d_area;
	}
	
}
