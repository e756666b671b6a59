package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Provides common handling of seeking concerns.
 */
public abstract class ASeek implements ISeekCalc, Serializable {

	static final long serialVersionUID = 1L;

	// NaN arrivalRadius means do not arrive.
	private double d_arrivalRadius;
	private double d_seekSpeed;
	private boolean d_travel360;

	public ASeek(KB kb, OccAgent oa, double arrivalRadius) {
		d_arrivalRadius = arrivalRadius;
		d_seekSpeed = 0; // speed at init is computed in init()
	}

	protected boolean getArrive() {
		return !Double.isNaN(d_arrivalRadius);
	}

	protected double getArrivalRadius() {
		return d_arrivalRadius;
	}

	@Override
	public void doorCrossed(double reacDist, OccAgent door, DoorQueue doorq) {
		// subclass can do something
	}

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D curve) {
		d_seekSpeed = calcSeekSpeed(kb, oi, curve);
	}

	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D curve) {
		if (getArrive()) {
			final double remainingPathDist = curve.length();
			// The cached seek speed only applies when arriving; without arrival the agent always
			// seeks at the cached max velocity.
			final double currVel = oi.cache.currVel;
			double speed;

			final double accel = oi.oa.getMaxStartAccel(kb);
			speed = InvSteerUtil.getMaxVelToStop(kb, oi, remainingPathDist, currVel);
			// A stop speed above the current speed means the agent could still accelerate before
			// reaching the end of the curve.
			if (speed > currVel) {
				// speeding up would take less than the reaction time, so stop instead
				if (theUtil.lt(OccAgent.calcSpeedupTime(currVel, speed, accel), oi.oa.getOcc().reacTime, 1e-06)) {
					speed = 0; // slow down
				}
			}
			return speed;
		}
		else {
			return oi.cache.maxVel;
		}
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccAgent oa) {
		return new IdleSeparation(kb, oa, false);
	}

	/**
	 * Returns the sensing field of view angle.
	 */
	@Override
	public double getSensingFOV(KB kb, OccInfo oi) {
		if (oi.oa.isWaiting() || isSlow(kb, oi)) {
			return Math.PI * 2; // pay attention to all occs nearby
		}
		else {
			return Math.PI; // only pay attention to what is in front of this agent (which is traveling reasonably fast)
		}
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve path) {
		final IParametric3D pathCurve = path.curve;
		Vector3d seekDir = pathCurve.getTangent(0);
		final double seekDirMag = Util3D.safeNormalize(seekDir, 1e-09);

		boolean allowRayTurning;
		if (!getArrive()) {
			allowRayTurning = true;
			if (seekDirMag == 0) { // zero tangent ok if not arriving, if zero use current agent dir
				seekDir = oi.oa.getVel();
				// safeNormalize returns 0 for a vector shorter than 1e-09, so a standing agent
				// falls back to its orientation.
				if (Util3D.safeNormalize(seekDir, 1e-09) == 0) {
					seekDir = oi.oa.getOcc().orient; // ultimate fallback
				}
			}
		}
		else {
			// The tangent length at the start of the curve is compared against the arrival radius,
			// so a short tangent counts as arriving and ray turning is disabled.
			if (seekDirMag <= d_arrivalRadius) {
				allowRayTurning = false;
				if (seekDirMag == 0) {
					// no usable tangent while arriving, so drop the seek direction
					seekDir = null;
				}
			}
			else {
				allowRayTurning = true;
			}
		}

		return new SeekInfo(path, seekDir, allowRayTurning);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation separation) {
		// Stored so that isDirectionAllowed, called later for the same sample set, uses the same
		// 360-degree decision.
		d_travel360 = getTravel360(kb, oi, separation);

		double[] angles;
		Vector3d seekDir = seekInfo.seekDir;
		// The first two slots hold a left and a right offset, and NaN marks the side that is not
		// sampled. With no seek direction the right side at 0 is sampled from the agent's
		// orientation instead of the left.
		double leftDegrees = 0;
		double rightDegrees = Double.NaN;
		if (seekInfo.seekDir == null) {
			leftDegrees = Double.NaN;
			rightDegrees = 0;
			seekDir = oi.oa.getOcc().orient;
		}

		if (d_travel360) {
			angles = new double[] {leftDegrees, rightDegrees,
				Math.toRadians(-45), Math.toRadians(45),
				Math.toRadians(-90), Math.toRadians(90),
				Math.toRadians(-135), Math.toRadians(135),
				Math.toRadians(180)
			};
		}
		else {
			// A positive corner behavior adds the +/-75 degree samples, widening the forward fan
			// from 120 to 150 degrees.
			if (new BehaviorWeights(oi.oa.getOcc().bodyShape).cornerBehavior > 0) { // automatic support for corner funnelling
				angles = new double[] {leftDegrees, rightDegrees,
					Math.toRadians(-15), Math.toRadians(15),
					Math.toRadians(-30), Math.toRadians(30),
					Math.toRadians(-45), Math.toRadians(45),
					Math.toRadians(-60), Math.toRadians(60),
					Math.toRadians(-75), Math.toRadians(75)
				};
			}
			else {
				angles = new double[] {leftDegrees, rightDegrees,
					Math.toRadians(-15), Math.toRadians(15),
					Math.toRadians(-30), Math.toRadians(30),
					Math.toRadians(-45), Math.toRadians(45),
					Math.toRadians(-60), Math.toRadians(60)
				};
			}
		}
		return InvSteerUtil.generateSampleDirs(kb, oi.oa, seekDir, angles);
	}

	private boolean getTravel360(KB kb, OccInfo oi, IdleSeparation separation) {
		if (!oi.oa.getOcc().bodyShape.canTravel360()) {
			return false;
		}
		if (oi.oa.isWaiting() && separation.isSeparating()) {
			return true;
		}
		// Any influencing occupant with a lower priority level than this agent lets it move in any
		// direction to get past.
		for (OccAgent defer : separation.getInfluencingOccs()) {
			if (OccPriority.compareLevels(oi.priority, defer.getPriority(kb)) > 0) {
				return true;
			}
		}
		return isSlow(kb, oi); // as long as we aren't fast
	}

	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d refDir, Vector3d dir) {
		final double sidewaysCost = 0.5;
		double cost;
		double vel;

		double stuckCost = 0;
		// The stuck cost is only added when standing still (no direction), and only for vehicles.
		if (dir == null && oi.oa instanceof VehicleAgent) {
			stuckCost = ((VehicleAgent)oi.oa).getStuckCost();
		}

		if (dir == null && refDir == null) {
			cost = 0 + stuckCost;
			vel = 0;
		}
		else if (dir == null) { // refDir must be non-null
			cost = sidewaysCost + stuckCost;
			vel = 0;
		}
		else if (refDir == null) {
			cost = sidewaysCost + stuckCost;
			vel = oi.cache.maxVel;
		}
		else {
			final double angleDiff = dir.angle(refDir);
			vel = d_seekSpeed;
			// The 1e-06 tolerance makes an exactly sideways sample cost 0.5, the same as the
			// null-direction cases.
			if (theUtil.eq(angleDiff, Math.PI / 2, 1e-06)) {
				cost = sidewaysCost + stuckCost;
			}
			else if (angleDiff > Math.PI / 2) {
				cost = angleDiff / Math.PI + stuckCost;
				vel = oi.cache.maxVel;
			}
			else {
				cost = angleDiff / Math.PI + stuckCost; // high if facing away from the seek direction
			}
		}
		return new double[] { cost, vel };
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi) {
		return new BehaviorWeights(oi.oa.getOcc().bodyShape);
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d allowDir, Vector3d dir) {
		// With 360-degree travel every sampled direction is allowed; otherwise the direction must
		// not point against allowDir (a dot product of 0 still passes).
		if (d_travel360 || allowDir == null || dir == null) {
			return true;
		}
		return allowDir.dot(dir) >= 0;
	}

	/**
	 * Returns speed fraction as compared to total speed range supported by agent. 0 means current speed is zero. .5 means we are currently going half the max speed.
	 * 1 means we are currently going at maximum agent speed (hence fast).
	 */
	private static double getSpeedFraction(KB kb, OccInfo oi) {
		// For example, 0.6 m/s current over 1.2 m/s max gives 0.5; this is compared with
		// slowFactor in isSlow.
		return oi.cache.currVel / OccAgent.getMaxVel(kb, oi.oa.getOcc(), oi.oa.getVel());
	}

	private boolean isSlow(KB kb, OccInfo oi) {
		return isSlow(oi.oa, getSpeedFraction(kb, oi));
	}

	private boolean isSlow(OccAgent oa, double speedFraction) {
		return speedFraction <= oa.getOcc().slowFactor;
	}

	private static boolean isMedium(double speedFraction) {
		return (speedFraction <= 1);
	}
}
