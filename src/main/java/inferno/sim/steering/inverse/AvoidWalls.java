/*
 * Scores a steering direction against walls as a pair of cost and allowed speed, and for vehicles
 * records a reversed orientation when turning toward a direction would hit a wall. getCost bounds
 * the sensing distance by the seek target and getSensingRadius, builds a body shape (a sphere for
 * non-vehicles and free-pass vehicles, a polygon turned to dir otherwise), asks senses for the
 * nearest wall hit and ramps cost between min and max hit distances. goalOrients is filled by
 * getCost and read back through getGoalOrient, keyed by direction value.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.data2.SphereShape;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class AvoidWalls implements Serializable
{
	static final long serialVersionUID = 1L;
	private boolean isVehicle;
	/**
	 * Maps a direction to its negation; entries are only added in this class.
	 */
	private HashMap<Vector3d,Vector3d> goalOrients;
	/**
	 * Kept for findRotationCollision's wall test, which takes no kb argument.
	 */
	private KB d_kb;
	public AvoidWalls(KB kb, OccInfo oi, Senses senses, SeekInfo si)
	{
		goalOrients = new HashMap<Vector3d,Vector3d>();
		d_kb = kb;
		isVehicle = oi.oa instanceof VehicleAgent;
	}
	
	/**
	 * Slides dir along nearby walls (the flag is true for non-polygon bodies), then projects it
	 * onto the plane of the occ's tri.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir)
	{
		WallSlider ws = senses.getWallSlider();
		Vector3d dir2 = ws.slide(dir, !(oa.getOcc().bodyShape instanceof PolygonShape));
		Util.projectAlongZEq(oa.getOcc().tri.plane, dir2);
		return dir2;
	}
	
	private static final double COLLISION_RESPONSE_TIME = 2;
	private static final boolean USE_INNACURATE_COST = true;
	
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, boolean usePathFilter, Vector3d dir)
	{
		OccAgent oa = oi.oa;
		Point3d target = si.seekCurve.get(1);
		double seekDist = oa.getPos().distance(target);
		// Dividing by the cosine lengthens the reach for off-seek directions: a dot of 0.5 doubles
		// seekDist, and a perpendicular one makes it infinite, leaving sensingRadius as the bound.
		if (dir != null && si.seekDir != null && !usePathFilter)
			seekDist /= Math.abs(dir.dot(si.seekDir));
		
		double sensingRadius = getSensingRadius(kb, oi, oa.getOcc().boundaryLayer);
		double maxDist = Math.min(seekDist, sensingRadius);
		
		Predicate filter = si.transientPathFilter;
		
		double cr = oi.oa.getCollisionRadius(kb.getMesh());
		
		double angle = 0;
		
		IAgentBodyShape body= null;
		if (isVehicle)
		{
			boolean freePass = ((VehicleAgent)oi.oa).getFreePass();
			if (freePass)
			{
				PolygonShape pshape = (PolygonShape) oa.getOcc().bodyShape;
				body = new SphereShape(pshape.getCenter(),
						oi.oa.getRadius(), dir, oi.oa.getId());
			}
			else
			{
				// A non-free-pass vehicle with no direction costs nothing.
				if (dir == null)
					return new double[]{0, oi.cache.maxVel};
				
				angle = Inter.angleAbs(oa.getDirFacing(), dir);
				// remember to reverse when turning towards dir would hit a wall
				if(angle >= Math.PI/2 && (findRotationCollision(oa, dir, 0, maxDist)
						|| findRotationCollision(oa, dir, 1, maxDist)))
				{
					Vector3d oppDir = new Vector3d(dir);
					oppDir.negate();
					goalOrients.put(dir, oppDir);
				}
				// Blocked turns under 90 degrees cost 1 but keep full speed.
				if (angle < Math.PI/2 && freePass == false && findRotationCollision(oa, dir, 0, maxDist))
						return new double[]{1, oi.cache.maxVel};
				
					body = new PolygonShape(oa.getOcc().bodyShape.getCenter(),
							((VehicleAgent) oa).getUpdatedPoints(oa.getPos(), dir), dir, oa.getId(),
							((PolygonShape) oa.getOcc().bodyShape).getHeight());
			}
		}
		else 
			body = new SphereShape(oi.oa.getLoc().p, cr, dir, oa.getId());	
		
		Senses.WallHit hit = senses.senseNearestWallHit(kb, cr, oa.getLoc(), dir, maxDist, filter, body);
		
		if (hit == null)
		{
			return new double[]{0, oi.cache.maxVel};
		}

		// Walls past the seek target or outside the sensing radius cost nothing.
		if (seekDist < hit.dist)
		{
			return new double[]{0, oi.cache.maxVel};
		}
		
		if (sensingRadius < hit.dist)
			return new double[]{0, oi.cache.maxVel};
		
		
		double vel = oi.cache.currVel;
		double minHitDist = getMinHitDist(kb, oi.oa, vel, false, oa.getOcc().boundaryLayer);
		double maxHitDist = minHitDist + getMaxHitDist(kb, oi, vel);
		
		double cost = KnownFuncs.linInterp(minHitDist, 1, maxHitDist, 0, hit.dist);
		cost = InvSteerUtil.clampCost(cost);
		
		// Reversing vehicles return the ramp cost at full speed, skipping the stop-speed and slide
		// adjustments below.
		if (isVehicle && dir != null && angle >= Math.PI/2)
		{
			double cost2 = KnownFuncs.linInterp(minHitDist, 1,
					minHitDist + getMaxHitDist(kb, oi, vel), 0, hit.dist);
			cost2 = InvSteerUtil.clampCost(cost2);
			return new double[]{cost2, oi.cache.maxVel};
		}
		
		// No room to stop past minHitDist blocks fully, except for free-pass vehicles, which keep
		// the ramp cost.
		double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, Math.max(0, hit.dist-minHitDist));
		if (theUtil.le0(maxVel, 1e-6))
		{
			if (isVehicle && ((VehicleAgent)oi.oa).getFreePass())
				return new double[]{cost, oi.cache.maxVel};
			return new double[]{1, 0};
		}
		
		// Non-vehicles slide along the hit wall: if the slid direction no longer advances the
		// seek, cost becomes 1; otherwise cost shrinks by 1 - dir2·dir, e.g. a dot of 0.8 keeps a
		// fifth.
		if (!usePathFilter && si.seekDir != null && hit.wall != null && !isVehicle)
		{
			WallSlider ws = new WallSlider(hit.loc.p, si.transientPathFilter, hit.wall);
			Vector3d dir2 = ws.slide(dir, true);
			double dot = dir2.dot(si.seekDir);
			if (theUtil.le0(dot, 1e-6))
				cost = 1;
			else
				cost *= (1 - dir2.dot(dir));
		}
		return new double[]{cost, maxVel};
	}
	
	/**
	 * Turns the body polygon toward dir in PI/30 steps, the last step cut to the remaining angle
	 * so the final pose faces dir, testing walls after each; a PI/10 turn tests 3 poses. Every
	 * return path ends the timer begun here.
	 */
	private boolean findRotationCollision(OccAgent oa, Vector3d dir, double rampLength ,double maxDisplacement) {
		
		Engine.TIME_ACCUM.begin("findRotColWalls");
			Vector3d oriFacing = new Vector3d(oa.getDirFacing());
			
			if (oriFacing == null || dir == null)
				{
				Engine.TIME_ACCUM.end("findRotColWalls");
				return false;
				}
				
			double turnAngle = Inter.angle(oriFacing, dir);
			PolygonShape rotShape = new PolygonShape(oa.getOcc().bodyShape.getCenter(),
					((VehicleAgent) oa).getUpdatedPoints(oa.getPos(), oriFacing), oriFacing, oa.getId(),
					((PolygonShape) oa.getOcc().bodyShape).getHeight());
			
			double nominalAngle = Math.PI/30;
			double deltaRotate = Math.abs(turnAngle) < nominalAngle ? turnAngle : turnAngle > 0 ? nominalAngle : -nominalAngle;
			
			Vector3d deltaSeek = new Vector3d(dir);
			deltaSeek.scale(rampLength);
			double actualDisplacement = 0;
			while(Math.abs(turnAngle) > 1e-6 && Math.abs(turnAngle) >= Math.abs(deltaRotate) && actualDisplacement < maxDisplacement) {
		
			Point3d pos = new Point3d(rotShape.getCenter());
			pos.add(deltaSeek);
			actualDisplacement += pos.distance(rotShape.getCenter());
			rotShape = rotShape.translateToAndRotate(pos, deltaRotate);
			turnAngle = Inter.angle(rotShape.getDir(),dir);
	
			if(Math.abs(turnAngle) < Math.abs(deltaRotate))
				deltaRotate = turnAngle;
			
			if (rotShape.testCollisionWalls(d_kb, 0)) {
					Engine.TIME_ACCUM.end("findRotColWalls");
				return true;
				}
	
			}
		Engine.TIME_ACCUM.end("findRotColWalls");
		return false;
	}
	
	public static double getSensingRadius(KB kb, OccInfo oi, double boundaryLayer)
	{
		double vel = oi.cache.currVel;
		return oi.radius + getMinHitDist(kb, oi.oa, vel, false, boundaryLayer) + getMaxHitDist(kb, oi, vel);
	}
	
	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean useBoundaryLayer, double boundaryLayer)
	{
		return (useBoundaryLayer ? boundaryLayer : 0) + OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));
	}
	
	/**
	 * Larger of the stop distance at cache.maxVel and current speed times COLLISION_RESPONSE_TIME.
	 */
	private static double getMaxHitDist(KB kb, OccInfo oi, double vel)
	{
		double maxHitDist = vel * COLLISION_RESPONSE_TIME;

		return Math.max(OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb)), maxHitDist);
	}
	
	/**
	 * Returns the negated direction getCost recorded for an equal direction, or null.
	 */
	public Vector3d getGoalOrient(Vector3d forward)
	{
		return goalOrients.get(forward);
	}

}
