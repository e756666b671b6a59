package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Pair;

/**
 * The elevator scheduler: knows the elevators of the model, found through the elevator levels of
 * its nodes, and moves their cars each step. A car stops at a level where an occupant waits at the
 * level door (heading for it and within {@link OccAgent#DOOR_REACH} of it), opens its doors there
 * for the open time, boards the waiting occupants (up to its capacity and the room in the car),
 * carries them to the discharge level and keeps the discharge door open until they have left the
 * car.
 */
public class ElevatorControl implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<Elevator> d_elevators = new ArrayList<>();

	public ElevatorControl() {
	}

	public void init(KB kb) {
		d_elevators.clear();
		for (ANode n : kb.getNodes()) {
			// An elevator with several levels is listed once. contains uses equals.
			if (n.getElevatorLevel() != null && !d_elevators.contains(n.getElevatorLevel().elevator))
				d_elevators.add(n.getElevatorLevel().elevator);
		}
	}

	public void update(KB kb) {
		double t = kb.getCurrentSimTime();
		for (Elevator e : d_elevators) {
			// levels.get(0) is the discharge level. e.at changes when the car departs, so while
			// moving it is the destination.
			ElevatorLevel here = e.at, dis = e.levels.get(0);
			if (e.moving) {
				// When the car arrives, the level door opens and the open timer starts.
				if (t < e.tArrive) continue;
				e.moving = false;
				here.door.setClosed(null);
				e.tClose = t + e.openTime;
			}
			List<OccAgent> riders = inCar(kb, e);
			if (!here.door.isClosed()) {
				// Boarding happens only at call levels. At the discharge level the doors stay open
				// only to let riders off.
				if (here != dis) board(kb, e, here, riders);
				// The car stays while the open time runs and there is room, or at the discharge
				// level while any rider is still inside.
				if ((t < e.tClose && riders.size() < e.capacity) || (here == dis && !riders.isEmpty())) continue;
				here.door.setClosed(here);
			}
			// An empty car answers the nearest call. A car with riders always goes to the
			// discharge level.
			ElevatorLevel next = riders.isEmpty() ? nearestCall(kb, e) : dis;
			if (next == null) continue;
			e.at = next;
			e.moving = true;
			e.tArrive = t + e.getTravelTime(here, next);
		}
	}

	public List<Elevator> getElevators() {
		return d_elevators;
	}

	private static List<OccAgent> inCar(KB kb, Elevator e) {
		List<OccAgent> ret = new ArrayList<>();
		for (OccAgent a : kb.getActiveAgents())
			if (!a.isDone() && a.getOcc().curNode == e.car) ret.add(a);
		return ret;
	}

	/** The occupants waiting at the level's door, nearest first. */
	private static List<OccAgent> waiting(KB kb, ElevatorLevel l) {
		List<OccAgent> ret = new ArrayList<>();
		for (OccAgent a : kb.getActiveAgents()) {
			Pair<ANode, ?> target = a.getTargetDoor(false);
			// Riders already in the car are left out. Only occupants heading for this door and
			// within their radius plus DOOR_REACH of it count.
			if (!a.isDone() && target != null && target.v1 == l.door && a.getOcc().curNode != l.elevator.car
					&& OccAgent.distToDoor(l.door, a.getPos()) <= a.getRadius() + OccAgent.DOOR_REACH)
				ret.add(a);
		}
		// Nearest first, so the occupants closest to the door board when capacity or space runs
		// out.
		ret.sort(Comparator.comparingDouble(a -> OccAgent.distToDoor(l.door, a.getPos())));
		return ret;
	}

	/** The called level (not the discharge level) nearest to the car, or null. */
	private static ElevatorLevel nearestCall(KB kb, Elevator e) {
		// Index 0 (discharge) is skipped. On equal travel times the earlier level is kept because
		// the test is strict.
		ElevatorLevel best = null;
		for (ElevatorLevel l : e.levels.subList(1, e.levels.size()))
			if ((best == null || e.getTravelTime(e.at, l) < e.getTravelTime(e.at, best)) && !waiting(kb, l).isEmpty())
				best = l;
		return best;
	}

	/** Carries the occupants waiting at the level into free spots of the car. */
	private static void board(KB kb, Elevator e, ElevatorLevel l, List<OccAgent> riders) {
		for (OccAgent a : waiting(kb, l)) {
			// riders grows as occupants board, so capacity counts those boarded here too.
			if (riders.size() >= e.capacity) return;
			TriPoint spot = freeSpot(kb, e, a.getRadius(), riders);
			if (spot == null) return;
			a.carry(kb, spot, l.door);
			riders.add(a);
		}
	}

	/**
	 * The point of the car nearest to its discharge door at which a body of radius r keeps clear of
	 * the car's outline and of the riders, searched on a grid of r / 2; null if there is none.
	 */
	private static TriPoint freeSpot(KB kb, Elevator e, double r, List<OccAgent> riders) {
		List<WingedEdge> outline = new ArrayList<>();
		// The edges with no neighbour tri, or a neighbour in another node, form the car's outline.
		for (Tri t : e.car.getMesh())
			for (int i = 0; i < 3; i++)
				if (t.t[i] == null || t.t[i].node != e.car) outline.add(t.eu[i].wedge);
		WingedEdge door = e.getDischargeNode().getDoorEdges().get(0);
		Point3d doorPt = new Point3d();
		doorPt.interpolate(door.p1(), door.p2(), 0.5);
		AABox box = e.car.getGeometryBounds();
		TriPoint best = null;
		// Grid of step r/2 kept r inside the bounding box. With r = 0.25, x runs from minX + 0.25
		// to maxX - 0.25 in steps of 0.125 m.
		for (double x = box.getMinX() + r; x <= box.getMaxX() - r; x += r / 2) {
			for (double y = box.getMinY() + r; y <= box.getMaxY() - r; y += r / 2) {
				// Points are projected at the discharge level's height. Points that land off the
				// mesh or outside the car are skipped.
				TriPoint tp = kb.getMesh().projectToMesh(new Point3d(x, y, e.levels.get(0).z));
				// Only a point strictly closer to the discharge door's midpoint than the best so
				// far is tested.
				if (tp == null || tp.tri.node != e.car || (best != null && Util.dist2d(tp.p, doorPt) >= Util.dist2d(best.p, doorPt)))
					continue;
				boolean free = true;
				// A spot is free when it is at least r from every outline edge and at least the
				// sum of the two radii from every rider.
				for (WingedEdge we : outline)
					free &= Util.distToSeg2d(tp.p, we.p1(), we.p2()) >= r;
				for (OccAgent o : riders)
					free &= Util.dist2d(tp.p, o.getPos()) >= r + o.getRadius();
				if (free) best = tp;
			}
		}
		return best;
	}
}
