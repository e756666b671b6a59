/*
 * Sends an occupant out through an exit door: any exit, or only exits that belong to a given set
 * of nodes. The goal collects the mesh's goal edges for those nodes on first use and caches them.
 * Each instance uses those edges as targets for locally-quickest steering, which estimates travel
 * time from queue sizes. An instance is reached when a door crossing reports an exit door whose
 * node is in the set, or any exit door when the set is null. Ending an instance records the finish
 * time.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExitGoal implements ISeekGoal, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * A null collection means any exit; it is used for hashing, equality and the reached check.
     */
    public final Collection<ANode> nodes;

    /**
     * This field is transient, so it is null after deserialization and is rebuilt on the next
     * getEdges call.
     */
    private transient List<WingedEdge> d_edges;

    /** Build a new door seeking goal for the specified nodes.
     * @param nodes if null, seek out all exits. Maybe slow.
     */
    public ExitGoal(Collection<ANode> nodes) {
        this.nodes = nodes;
        this.d_edges = null;
    }

    /**
     * setHashCode hashes lists and sets alike, so goals over the same nodes hash the same
     * regardless of collection type.
     */
    public int hashCode() {
        return 7819907 + GoalUtil.setHashCode(nodes);
    }

    public boolean equals(Object rhs) {
        return rhs == this || (rhs instanceof ExitGoal && GoalUtil.setsEqual(nodes, ((ExitGoal)rhs).nodes));
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent me) {
        return new ExitGoalInstance(this);
    }

    /**
     * Synchronized so that concurrent first calls build the cache once. The mesh argument is used
     * only on the first call. For nodes {A, B}, the result is A's goal edges followed by B's.
     */
    public synchronized List<WingedEdge> getEdges(Mesh mesh) {
        if (d_edges == null) {
            if (nodes == null) {
                d_edges = Collections.unmodifiableList(mesh.getGoalEdges(null));
            } else {
                d_edges = new ArrayList<> ();
                for(ANode node : nodes) {
                    d_edges.addAll(mesh.getGoalEdges(node));
                }
                d_edges = Collections.unmodifiableList(d_edges);
            }
        }

        return d_edges;
    }

    protected static class ExitGoalInstance implements ISeekGoalInstance, Serializable {
        static final long serialVersionUID = 1L;

        private final ExitGoal d_goal;
        private boolean d_crossedIntendedExitDoor;

        public ExitGoalInstance(ExitGoal goal) {
            this.d_goal = goal;
            this.d_crossedIntendedExitDoor = false;
        }

        @Override
        public ISeekGoal getGoal() {
            return d_goal;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me) {
            List<WingedEdge> edges = d_goal.getEdges(kb.getMesh());
            GlobalDoorTarget target = new GlobalDoorTarget(edges);
            LocallyQuickest lq = new LocallyQuickest(
                    me,
                    new LocalTimeEstimate.QueueSizes(),
                    target);
            // The reactive_steering parameter chooses between wrapping a Seek in mesh navigation
            // and plain MoveToGoal; both use the same locally-quickest calculation.
            if (kb.getParams().reactive_steering) {
                return new NavigateMesh( new Seek(kb, me, lq, Double.NaN));
            } else {
                return new MoveToGoal(kb, me, lq);
            }
        }

        @Override
        public void end(KB kb, OccAgent me) {
            me.getOcc().finish(kb.getCurrentSimTime());
        }

        @Override
        public boolean isReached(KB kb, OccAgent me) {
            return d_crossedIntendedExitDoor;
        }

        @Override
        public void doorCrossed(OccAgent me, DoorQueue dq) {
            // The flag is reassigned on every crossing; a null queue or a non-exit door sets it to
            // false.
            d_crossedIntendedExitDoor = dq!=null && dq.isExitDoor() && (d_goal.nodes == null || d_goal.nodes.contains(dq.getNode()));
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent me) {
            return GoalUtil.getSeekProgress(kb, me);
        }

        @Override
        public boolean contains(TriPoint pt) {
            return false;
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent me) {
            // Returns the closest point on the first goal edge that still has a shortened split at
            // the agent's radius, not the nearest point over all the edges; it returns null if no
            // edge has one.
            for (WingedEdge we : d_goal.getEdges(kb.getMesh())) {
                Mesh.SplitEdge split = kb.getMesh().getShortenedEdges(me.getRadius())[we.id];
                if (split!=null) {
                    return split.findClosest(me.getLoc());
                }
            }
            return null;
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent me) {
            assert(false);
            return null;
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent me) {
            return false;
        }

    }
}
