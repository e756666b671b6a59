/*
 * Lets outside code steer an occupant directly. The goal's steering behavior, Controls, returns
 * whatever velocity and orientation were last passed to set, instead of planning a path. A single
 * shared INSTANCE stands for the goal, and each begin makes a new instance. That instance's only
 * state is whether the last door crossed was an exit. Crossing an exit makes the goal reached, and
 * ending it records the occupant's finish time.
 */
package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/**
 * A goal whose steering is set directly through externally supplied controls
 * rather than through pathfinding and/or planning.
 */
public class ControlledOccGoal implements IGoal, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * With the constructor protected, every instance reports this one object as its goal.
     */
    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

    protected ControlledOccGoal() {

    }

    @Override
    public IGoalInstance begin(KB kb, OccAgent me) {
        return new ControlledOccGoalInstance();
    }

    public static class Controls implements ISteeringBehavior, Serializable {

        /**
         * set replaces this Steer rather than changing it, and steer hands back the same object
         * until the next set. Both are synchronized, so a reader never sees the field
         * half-assigned.
         */
        private Steer d_steer;

        public Controls(OccAgent agent) {
            // The occupant starts with zero velocity and its current facing, so it stands still
            // until set is first called.
            d_steer = new Steer(null, new Vector3d(), agent.getDirFacing(), OccPriority.init(1, 0.0), 1.0, Filters.acceptAll(), new OccAgent[0]);
        }

        @Override
        public void doorCrossed(double time, OccAgent agent, DoorQueue dq) {
            // Ignore
        }

        @Override
        public PathFollow getPathFollow(OccAgent agent) {
            return null;
        }

        @Override
        public SeekCurve generateSeekCurve(KB kb, OccAgent me) throws LostException {

            //Line from the agent's position along its orientation
            LineSeg3D initLine = new LineSeg3D(me.getPos(), Util3D.add(me.getPos(), me.getOcc().orient));
            // The seek curve starts from a segment that runs from the position along one
            // orientation vector, with an edge filter that rejects all exits.
            return Util.generateSeekCurve(kb, me, initLine, EdgeFilters.rejectAllExits());
        }

        @Override
        public synchronized Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> agentIgnoreFilter) {
            return d_steer;
        }

        public synchronized void set(Vector3d vel, double orient) {
            // Only velocity and orientation change; priority and collision filter carry over from
            // the previous Steer.
            d_steer = new Steer(null, vel, orient, d_steer.priority, 1.0, d_steer.collisionFilter, new OccAgent[0]);
        }
    }

    protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable {

        static final long serialVersionUID = 1L;

        private boolean d_crossedExit = false;

        @Override
        public IGoal getGoal() {
            return ControlledOccGoal.INSTANCE;
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent me) {
            // The idle seek targets the agent's own current location, so an idle controlled
            // occupant holds its place.
            PathGen.PointGoal p = new PathGen.PointGoal(me.getLoc());
            Shortest sps = new Shortest(Arrays.asList(new PathGen.PointGoal[]{p}));
            return new Seek(kb, me, sps, 0.5);
        }

        @Override
        public void end(KB kb, OccAgent me) {
            // Records the finish time using the KB's current simulation time.
            me.getOcc().finish(kb.getCurrentSimTime());
        }

        @Override
        public boolean isReached(KB kb, OccAgent me) {
            return d_crossedExit;
        }

        @Override
        public void doorCrossed(OccAgent me, DoorQueue dq) {
            // The flag is overwritten on every crossing, and a null queue counts as not an exit.
            d_crossedExit = dq != null && dq.isExitDoor();
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent me) {
            return IProgressNote.PROGRESSING;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me) {
            return new Controls(me);
        }
    }

}
