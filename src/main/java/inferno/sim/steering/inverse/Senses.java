/*
 * Gives steering code a snapshot of one agent's surroundings: nearby visible agents grouped by
 * filter id, nearby walls, wall hits along a direction, predicted collision times with other
 * agents, and whether another agent moves against this one's flow. The constructor runs the agent
 * search at once. It reads and updates the caller's Memory of who was recently seen, so the
 * near-agent groups are fixed for the life of the object. Wall hits, near walls and counterflow
 * answers are computed on first request and then cached, so one instance reflects a single moment.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SphereShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

//
// The purpose of this class is to enable other code to 'sense' parts of the
// local environment, in particular walls and nearby agents.
//
public class Senses implements Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Supplied by the caller and updated during construction, so the same Memory passed to
	 * successive Senses objects carries visibility results across them.
	 */
	private final Memory d_memory;
	
	/**
	 * Cache for senseNearestWallHit keyed by direction value; Vector3d compares by components, so
	 * an equal but distinct vector finds the same entry.
	 */
	private final Map<Vector3d,WallHit> d_wallHits;

	/**
	 * Remembered line-of-sight result for one occupant, valid until sim time tExpire.
	 */
	private static class OccVis implements Serializable
	{
		public final boolean visible;
		public final double tExpire;

		public OccVis(boolean visible, double tExpire)
		{
			this.visible = visible;
			this.tExpire = tExpire;
		}
	}

	public static class Memory implements Serializable
	{
		/**
		 * Keyed by identity rather than equals, so each Occupant object has at most one entry.
		 */
		public final Map<Occupant,OccVis> occVis;

		public Memory()
		{
			occVis = new IdentityHashMap<>();
		}

		/**
		 * Drops entries whose expiry time has been reached or whose occupant is done, so those
		 * occupants are evaluated again; for example, an entry expiring at 10.0 is removed once
		 * sim time is 10.0.
		 */
		public void expire(KB kb)
		{
			double t = kb.getCurrentSimTime();
			for(Iterator<Map.Entry<Occupant,OccVis>> it = occVis.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Occupant,OccVis> entry = it.next();
				boolean remove = false;
				remove = remove || t >= entry.getValue().tExpire;
				remove = remove || entry.getKey().isDone();
				if (remove)
					it.remove();
			}
		}

		public boolean isEmpty()
		{
			return occVis.isEmpty();
		}
	}

	/**
	 * A seen occupant stays remembered as visible for 4.0 sim time and a hidden one is rechecked
	 * after 0.5, so an agent seen once keeps being sensed for up to 4.0 even if it is blocked
	 * afterwards.
	 */
	private static final double VISIBLE_MEMORY = 4.0;
	private static final double HIDDEN_MEMORY = 0.5;

	/**
	 * Nearest boundary hit: the wall edge, the distance travelled before contact, and the contact
	 * location.
	 */
	public static class WallHit implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		public final double dist;
		public final WingedEdge wall;
		public final TriPoint loc;
		
		public WallHit(WingedEdge wall, double dist, TriPoint loc)
		{
			this.wall = wall;
			this.dist = dist;
			this.loc = loc;
		}
	}

	// Nearby visible agents, keyed by agent filter id.
	private final Map<Integer,NearOccs> d_nearOccs;

	public static class NearOccs implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		public final List<OccAgent> occs;

		public NearOccs()
		{
			this(new ArrayList<OccAgent>());
		}
		
		public NearOccs(List<OccAgent> occs)
		{
			this.occs = occs;
		}
	}
	
	private final WallSlider d_wallSlider;
	private final double d_wallSenseRadius;

	// cache of radius-close boundaries.
	private transient List<WingedEdge> d_nearWalls;

	/**
	 * Starts as the shared empty map; getCounterflowStatus detects it by reference and swaps in a
	 * real map on first use.
	 */
	private Map<OccAgent,Boolean> d_counterFlow; // cache only

	public Senses(KB kb, Memory memory, OccAgent oa, IParametric3D objectiveCurve, WallSlider wallSlider, double wallSenseRadius,
		Collection<AgentFilter> senseAgentFilters)
	{
		d_memory = memory;
		d_wallHits = new HashMap<>();
		d_nearOccs = senseNearOccs(kb, memory, oa, objectiveCurve, senseAgentFilters);
		d_wallSlider = wallSlider.tweak(EdgeFilters.rejectAllClosedDoors());
		d_wallSenseRadius = wallSenseRadius;
		d_counterFlow = Collections.emptyMap();
	}
	
	public Memory getMemory()
	{
		return d_memory;
	}

	/*
	 * Gets close boundaries.
	 */
	public List<WingedEdge> getNearWalls(KB kb, OccInfo occInfo)
	{
		// Cached for this object's life; the field is transient, so after deserialization the list
		// is rebuilt on the next call.
		if (d_nearWalls != null)
			return d_nearWalls;
		final Occupant o = occInfo.oa.getOcc();
		// Boundaries within d_wallSenseRadius of the occupant are kept only if both the slider's
		// edge filter and the closed-door path filter accept them, and then they are reduced to
		// their edges.
		d_nearWalls = new ArrayList<>(theUtil.map(kb.getMesh().getCloseBoundaries(
			o.tri, o.loc, o.curNode, d_wallSenseRadius,
			d_wallSlider.getEdgeFilter().and(PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors()))),
			boundary -> boundary.edge));
		return d_nearWalls;
	}

	public WallSlider getWallSlider()
	{
		return d_wallSlider;
	}

	public WallHit senseNearestWallHit(KB kb, double probeLength, TriPoint start, 
		Vector3d dir, double obsRadius, Predicate<PathChange> edgeFilter,
		IAgentBodyShape shape)
	{
		// The key is the direction alone, so a later call with an equal direction returns the
		// first answer whatever the other arguments are; a null result is cached too, because
		// containsKey is checked rather than the value.
		if (d_wallHits.containsKey(dir))
			return d_wallHits.get(dir);
		WallHit wallHit = senseNearestWallHitUncached(kb,probeLength,start,dir,obsRadius,edgeFilter,shape);
		d_wallHits.put(dir,wallHit);	// cache
		return wallHit;
	}

	public WallHit senseNearestWallHitUncached(KB kb, double probeLength, TriPoint start,
		Vector3d dir, double obsRadius, Predicate<PathChange> edgeFilter,
		IAgentBodyShape shape)
	{
		// A null direction means testing the shape where it stands; only polygon shapes are traced
		// that way, using a zero motion vector.
		if (dir == null)
		{
			if (!(shape instanceof PolygonShape))
				return null;	// (use probes for now) 
			dir = new Vector3d(0d,0d,0d);
		}

		Mesh.ShapeTrace trace = kb.getMesh().traceMovingShape(start,dir,edgeFilter,obsRadius,shape);
		if (trace == null)
			return null;
		// The trace parameter times the direction's length gives the distance; for example, t =
		// 0.5 along a direction of length 4 yields 2.0, and a zero direction always yields 0.
		return new WallHit(trace.boundary,trace.t*dir.length(),trace.loc);
	}

	/**
	 * Rule for one near-agent group: an agent that passes filter and lies within radius, net of
	 * its own body size, is stored under id.
	 */
	public static class AgentFilter
	{
		public final int id;
		public final Predicate<OccAgent> filter;
		public final double radius;
		public final double fov;
		public AgentFilter(int id, Predicate<OccAgent> filter, double radius, double fov)
		{
			this.id = id;
			this.filter = filter;
			this.radius = radius;
			this.fov = fov;
		}
	}

	public void senseNearestOccHits(KB kb, int id, OccInfo occInfo, Vector3d dir,
		List<Pair<OccAgent,Double>> dynamicHits, List<Pair<OccAgent,Double>> staticHits)
	{
		// Uses the agent's own body shape; the next overload adds no prediction and no slack.
		senseNearestOccHits(kb,id,occInfo,dir,dynamicHits,staticHits,occInfo.oa.getOcc().bodyShape);
	}

	public void senseNearestOccHits(KB kb, int id, OccInfo occInfo,
		Vector3d dir, List<Pair<OccAgent,Double>> dynamicHits, List<Pair<OccAgent,Double>> staticHits,
		IAgentBodyShape selfShape)
	{
		senseNearestOccHits(kb,id,occInfo,dir,dynamicHits,staticHits,selfShape,0d,0d);
	}

	// All returned values are < INF.  
	public void senseNearestOccHits(KB kb, int id, OccInfo occInfo,
		Vector3d dir, List<Pair<OccAgent,Double>> dynamicHits, List<Pair<OccAgent,Double>> staticHits,
		IAgentBodyShape selfShape, double predictSelf, double selfObsSlackScale)
	{
		// Candidates are the near agents stored for this filter id, narrowed by the agent's
		// collision filter.
		senseNearestOccHits(kb,getNearOccs(id,occInfo),occInfo,dir,dynamicHits,staticHits,selfShape,predictSelf,
			selfObsSlackScale);
		
	}

	// collect collision times against the candidate agents, each list sorted nearest first.
	//
	public void senseNearestOccHits(KB kb, Collection<OccAgent> cand, OccInfo occInfo,
		Vector3d dir, List<Pair<OccAgent,Double>> dynamicHits, List<Pair<OccAgent,Double>> staticHits,
		IAgentBodyShape selfShapeParam, double predictSelf, double selfObsSlackScale)
	{
		// Self velocity is the direction scaled by the agent's max speed; with no direction the
		// agent is treated as standing still.
		Vector3d locv;
		if (dir == null)
			locv = new Vector3d(0d,0d,0d);
		else 
			locv = Inter.scale(dir,occInfo.cache.maxVel);

		IAgentBodyShape selfShape = selfShapeParam;
		// Sphere shapes are rebuilt at the agent's current position and radius.
		if (selfShape == null || selfShape instanceof SphereShape)
			selfShape = new SphereShape(occInfo.oa.getPos(),occInfo.radius,dir,occInfo.oa.getId());

		Vector3d relPos = new Vector3d();
		boolean lhsVehicle = occInfo.oa instanceof VehicleAgent;
		for (OccAgent rhs: cand)
		{
			relPos.sub(rhs.getPos(),occInfo.oa.getPos());
			boolean oneVehicle = lhsVehicle ^ (rhs instanceof VehicleAgent);

			// An agent that lies behind in 2D along dir is skipped, except when exactly one of the
			// pair is a vehicle or when predicting ahead.
			if (dir != null && Util.dot2d(dir,relPos) < 0 && !oneVehicle && predictSelf == 0d)
				continue;			// ignore Occs "behind" us. (ie. not in the direction we're currently going)
			IAgentBodyShape rhsShape = rhs.getOcc().bodyShape;
			if (rhsShape == null || rhsShape instanceof SphereShape)
				rhsShape = new SphereShape(rhs.getPos(),rhs.getCollisionRadius(),rhs.getDirFacing(),rhs.getId());

			// Prediction moves the other agent's shape forward by predictSelf along its last
			// steering velocity, or along its facing if it has none, and scales a sphere's radius
			// by selfObsSlackScale.
			if (predictSelf != 0d)
			{
				rhsShape = rhsShape.moveInDirBy(rhs.getLastSteer() != null ? rhs.getLastSteer().vel : rhs.getDirFacing(),predictSelf);
				if (rhsShape instanceof SphereShape)
					((SphereShape)rhsShape).setRadius(selfObsSlackScale*((SphereShape)rhsShape).getRadius());
			}

			// Dynamic times use the other agent's collision velocity, while static times treat it
			// as stationary; infinite times, meaning no contact, are not added.
			if (dynamicHits != null)
			{
				double hit = Inter.getOccCollision(selfShape,occInfo.oa.getOcc().height,
					locv,rhsShape,rhs.getOcc().height,InvSteerUtil.getCollisionVel(rhs),1e-6);
				if (!Double.isInfinite(hit))
					dynamicHits.add(new Pair<>(rhs,hit));
			}
			
			if (staticHits != null)
			{
				double hit = Inter.getOccCollision(selfShape,occInfo.oa.getOcc().height,
					locv,rhsShape,rhs.getOcc().height,GeomConstants.VEC3D_ZERO,1e-6);
				if (!Double.isInfinite(hit))
					staticHits.add(new Pair<>(rhs,hit));
			}
		}
		// The lists are appended to, not cleared, so sorting also covers anything the caller put
		// there; the earliest collision comes first.
		if (staticHits != null)
			Collections.sort(staticHits,s_occHitComp);
		if (dynamicHits != null)
			Collections.sort(dynamicHits,s_occHitComp);
	}

	private static final Comparator<Pair<OccAgent,Double>> s_occHitComp = new Comparator<Pair<OccAgent,Double>>()
	{
		@Override
		public int compare(Pair<OccAgent,Double> x, Pair<OccAgent,Double> y)
		{
			return Double.compare(x.v2, y.v2);
		}
	};

	/**
	 * With lv given, returns true when lv does not point toward rhs; otherwise tests rv against
	 * the direction from rhs back to lhs. Example: lhs at the origin, rhs at (1,0,0) and lv
	 * (-1,0,0) give a dot of -1, so true.
	 */
	private static boolean movingAway(OccAgent lhs, Vector3d lv, OccAgent rhs, Vector3d rv)
	{
		Vector3d vec = Util3D.vector(lhs.getPos(),rhs.getPos());
		if (lv != null)
			return lv.dot(vec) <= 0d;
		vec.negate();
		return rv.dot(vec) <= 0d;
	}

	// get at current set of near agents.
	//
	// implicit existance of agent x is equivalent to visibility from x from self
	// viewpoint.
	public Collection<OccAgent> getNearOccs(int id, OccInfo occInfo)
	{
		NearOccs nearOccs = d_nearOccs.get(id);
		if (nearOccs == null || nearOccs.occs.isEmpty())
			return Collections.emptyList();
		return theUtil.filter(nearOccs.occs,occInfo.collisionFilter);
	}
	
	/**
	 * Returns the tangent at the start of the seek curve, or null when there is no curve or
	 * safeNormalize returns 0.
	 */
	public Vector3d getSeekDir(OccAgent oa)
	{
		IParametric3D curve = oa.getSeekCurve();
		if (curve != null)
		{
			Vector3d dir = curve.getTangent(0d);
			if (Util3D.safeNormalize(dir,0d) != 0d)
				return dir;
		}
		return null;
	}

	/**
	 * Rotates a copy of vec by angle about axis; axisAngle and mat are scratch objects overwritten
	 * on each call, and vec is left unchanged.
	 */
	private static Vector3d rotateVec(Vector3d vec, double angle, Vector3d axis, AxisAngle4d axisAngle, Matrix3d mat)
	{
		axisAngle.set(axis, angle);
		mat.set(axisAngle);
		Vector3d rv = new Vector3d(vec);
		mat.transform(rv);
		return rv;
	}

	public boolean getCounterflowStatus(KB kb, OccAgent oa, SeekInfo seekInfo, OccAgent occ,
		Vector3d occVel)
	{
		// The reference test works because the constructor stores Collections.emptyMap(), which
		// returns this same instance.
		if (d_counterFlow == Collections.EMPTY_MAP)
			d_counterFlow = new IdentityHashMap<>();

		// Memoized per agent identity for this object's life, so later calls for the same agent
		// reuse the first answer even with a different seekInfo or velocity.
		return d_counterFlow.computeIfAbsent(occ, key ->getCounterflowStatusImpl(kb,oa,seekInfo,occ,occVel)).booleanValue();
	}

	// door-based check first, then a path-based heuristic, then the plain seek direction.
	private static boolean getCounterflowStatusImpl(KB kb, OccAgent oa, SeekInfo seekInfo, OccAgent occ,
		Vector3d occVel)
	{
		assert (seekInfo.seekDir != null);
		Pair<?,?> oaDoor = oa.getTargetDoor(true);
		Pair<?,?> occDoor = occ.getTargetDoor(false);
		// A matching target-door pair means the same flow; the same first element with a different
		// second means counterflow. Agents in different nodes are never counted as counterflow.
		if (oaDoor != null && occDoor != null)
		{
			if (oaDoor.equals(occDoor))
				return false;
			if (oaDoor.v1 == occDoor.v1 && oaDoor.v2 != occDoor.v2)
				return true;
		}
		if (oa.getOcc().curNode != occ.getOcc().curNode)
			return false;

		Boolean cf = getCounterflowStatusPath(kb,oa,seekInfo.seekDir,occ,occVel);
		if (cf != null)
			return cf;

		// Fallback: counterflow when the other velocity opposes the seek direction, tested with
		// lt0 at tolerance 1e-9. For example, seekDir (1,0,0) with occVel (-0.5,0,0) gives -0.5,
		// so true, while a perpendicular velocity gives 0, so false.
		double dot = seekInfo.seekDir.dot(occVel);
		return theUtil.lt0(dot,1e-9);
	}
	
	private static Boolean getCounterflowStatusPath(KB kb, OccAgent oa, Vector3d seekDir,
		OccAgent occ, Vector3d occVel)
	{
		PathFollow pathFollow = oa.getPathFollow();
		if (pathFollow == null)
			return null;
		List<Point3d> pts = new ArrayList<>();
		// Path points are gathered out to twice the distance to the other agent, so the look-ahead
		// scales with how far away it is.
		pathFollow.getSeekPoints(kb,oa.getPos(),oa.getPos().distance(occ.getPos()) * 2d,false,true,pts);
		if (pts.isEmpty())
			return null;
		Point3d occPt = occ.getPos();
		List<Point3d[]> closest = new ArrayList<>(2);
		double bestDist = Double.POSITIVE_INFINITY;
		Point3d lp = oa.getPos();
		for (int i=0;i<pts.size();++i)
		{
			Point3d pt = pts.get(i);
			// skip degenerate segments
			if (theUtil.eq0(Util.distSq2d(lp,pt),1e-12))
				continue;
			double dist = Inter3D.distSqToNearestPtOnLineSeg(lp,pt,occPt);
			// Segments within 1e-12 of the best squared distance are all kept as ties, for example
			// when the other agent is level with a corner shared by two segments.
			int c = theUtil.compare(dist,bestDist,1e-12);
			if (c <= 0)
			{
				if (c < 0)
				{
					bestDist = dist;
					closest.clear();
				}
				closest.add(new Point3d[]{lp,pt});
			}
			// Reached only for segments that are not degenerate, so a skipped point never becomes
			// a segment start.
			lp = pt;
		}
		if (closest.isEmpty())
			return null;

		double dot = 0d;
		if (closest.size() == 1)
		{
			Point3d[] seg = closest.get(0);
			Vector3d seekSegDir = Util3D.vector(seg[0],seg[1]);
			seekSegDir.normalize();
			dot = seekSegDir.dot(occVel);
		}
		else
		{
			// Among tied segments, the one whose direction lines up most strongly with occVel, in
			// either sense, decides the result, and its signed dot is kept; bestError stays
			// infinite only if every dot was NaN, which yields no answer.
			double bestError = Double.NEGATIVE_INFINITY;
			Vector3d seekSegDir = new Vector3d();
			for (int i=0;i<closest.size();++i)
			{
				Point3d[] seg = closest.get(i);
				seekSegDir.sub(seg[1],seg[0]);
				seekSegDir.normalize();
				double segDot = seekSegDir.dot(occVel);
				double error = Math.abs(segDot);
				if (error > bestError)
				{
					bestError = error;
					dot = segDot;
				}
			}
			if (Double.isInfinite(bestError))
				return null;
		}

		// A negative dot means the other agent moves against the local path direction.
		return theUtil.lt0(dot,1e-9);
	}

	/**
	 * Squared distance in the plane, ignoring z.
	 */
	private static double distsq2d(Point3d lhs, Point3d rhs)
	{
		double xd = lhs.x - rhs.x;
		double yd = lhs.y - rhs.y;
		return xd*xd + yd*yd;
	}

	private static double dist2d(Point3d lhs, Point3d rhs)
	{
		return Math.sqrt(distsq2d(lhs,rhs));
	}

	private static Map<Integer,NearOccs> senseNearOccs(final KB kb, final Memory memory, OccAgent oa,
		IParametric3D curve, Collection<AgentFilter> filters)
	{
		TriPoint oaLoc = oa.getLoc();
		// Visibility sources are the agent's location plus any extra body points that lie on a
		// mesh triangle; points off the mesh are dropped.
		Point3d[] visPts = oa.getOcc().bodyShape.getExtraVisibilitySourcePoints();
		final ArrayList<TriPoint> visSrcs = new ArrayList<TriPoint>();
		visSrcs.add(oa.getLoc());
		for (Point3d pt: visPts)
		{
			Tri tri = kb.getMesh().getTri(pt);
			if (tri != null)
				visSrcs.add(new TriPoint(tri,pt));
		}

		Mesh mesh = kb.getMesh();

		Map<Occupant,OccVis> occVis = memory.occVis;
		Plane3d[] ignoreOccPlanes = new Plane3d[0];

		// Expiring first means stale or finished entries are evaluated again in this pass rather
		// than reused.
		memory.expire(kb);
		final Map<Integer,NearOccs> occs = new HashMap<Integer,NearOccs>();
		final double now = kb.getCurrentSimTime();
		final Function<Integer,NearOccs> ctor = new Function<Integer,NearOccs>()
			{
				public NearOccs apply(Integer id)
				{
					return new NearOccs();
				}
			};
		// an occupant is visible if any visibility source has an unobstructed path to it.
		final Function<Occupant,OccVis> eval = new Function<Occupant,OccVis>()
			{
				// Tested with zero clearance and every edge accepted; the first clear source ends
				// the search.
				public OccVis apply(Occupant rhs)
				{
					boolean los = false;
					for (TriPoint src: visSrcs)
					{
						if (!mesh.isPathObstructed(src.tri,src.p,rhs.tri,rhs.loc,0d,
							EdgeFilters.acceptAll()))
						{
							los = true;
							break;
						}
					}
					double tExpire = los ? now + VISIBLE_MEMORY : now + HIDDEN_MEMORY;
					return new OccVis(los,tExpire);
				}
			};

		final IResult result = (obj, containment) ->
			{
				OccAgent rhs = (OccAgent)obj;
				if (rhs == oa)
					return;

				OccVis vis = null;
				for (AgentFilter filter: filters)
				{
					// Body size is subtracted from the 2D centre distance, so an agent at 5.3 with
					// an enclosing radius of 0.5 passes a filter of radius 5.
					double occRad = (rhs.getOcc().bodyShape instanceof PolygonShape)
						? ((PolygonShape)rhs.getOcc().bodyShape).getEnclosingRadius()
						: rhs.getCollisionRadius();
					if (dist2d(oaLoc.p,rhs.getPos()) - occRad > filter.radius || !filter.filter.test(rhs))
						continue;
					// Visibility is looked up or computed once per agent, and only after some
					// filter matches; a hidden agent is left out of every group.
					if (vis == null)
						vis = occVis.computeIfAbsent(rhs.getOcc(),eval);
					if (!vis.visible)
						return;
					occs.computeIfAbsent(filter.id,ctor).occs.add(rhs);
				}
			};

		// The search cylinder uses the largest filter radius, passed squared, and spans the
		// agent's height from its z; each filter then narrows by its own radius, so radii of 2 and
		// 5 pass 25.
		double senseRadius = 0d;
		for (AgentFilter filter: filters)
		{
			if (filter.radius > senseRadius)
				senseRadius = filter.radius;
		}
		kb.findOccs(
			OccLocator.testCyl(oaLoc.p,senseRadius*senseRadius,oaLoc.p.z,oaLoc.p.z+oa.getOcc().height,
			ignoreOccPlanes),
			false,result
			);

		// A selected agent gets a lazily built union of all its groups for debug display; for
		// other agents the entry is cleared.
		if (oa.isSelected())
			kb.getProps().setDbgFunc(oa.getOcc(),"nearoccs",() ->
				{
					IdentityHashSet<OccAgent> allNear = new IdentityHashSet<>();
					for (Map.Entry<Integer,NearOccs> entry: occs.entrySet())
						allNear.addAll(entry.getValue().occs);
					return allNear;
				});
		else
			kb.getProps().setDbg(oa.getOcc(),"nearoccs",null);
			
		return occs;
	}

	public static final String PROX_FRUS_KEY = "prox_frustum";
}
