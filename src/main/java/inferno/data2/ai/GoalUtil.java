/*
 * Shared helpers for goals. One tests whether two agents' seek goals overlap. Others hash and
 * compare node collections as sets, whether they are null, lists or sets. Another reports progress
 * for path-following seek goals. Collections that are not Sets are wrapped in a read-only Set
 * view, so a list and a set with the same elements hash and compare alike. getSeekProgress reads
 * the agent's current path for its first door or exit and pairs that with the remaining known
 * distance.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GoalUtil {


    /**
     * Returns true if either goal's point lies inside the other goal, or if both goals are room
     * goals sharing at least one room. Only PointGoal instances supply a point.
     */
    public static boolean overlap(KB kb, OccAgent agent1, ISeekGoalInstance goal1, OccAgent agent2, ISeekGoalInstance goal2) {
        TriPoint p1 = getLoc(kb,agent1,goal1);
        if (p1 != null && goal2.contains(p1)) return true;

        TriPoint p2 = getLoc(kb,agent2,goal2);
        if (p2 != null && goal1.contains(p2)) return true;

        if (goal1 instanceof RoomGoal && goal2 instanceof RoomGoal) {
            Collection<?> overlapping = null;

            RoomGoal rg1 = (RoomGoal)goal1;
            RoomGoal rg2 = (RoomGoal)goal2;
            // Copies the first goal's rooms before retainAll, so neither goal's room collection is
            // changed.
            overlapping = new HashSet<> (rg1.getRooms());
            overlapping.retainAll(rg2.getRooms());
            return !overlapping.isEmpty();
        }
        return false;
    }


    /**
     * A null collection hashes to 0. A non-Set goes through CollSet, whose AbstractSet hash is the
     * sum of its element hashes, e.g. a list [a, b] gives a.hashCode() + b.hashCode(), the same as
     * a Set of a and b.
     */
    public static int setHashCode(Collection<?> coll) {
        return coll == null ? 0 : (
                coll instanceof Set 
                ? ((Set<?>)coll).hashCode()
                : new CollSet<> (coll).hashCode());
    }


    /**
     * Null equals only null.
     */
    public static boolean setsEqual(Collection<?> coll1, Collection<?> coll2) {
        if (coll1 == null) return coll2 == null;
        if (coll2 == null) return false;

        if (coll1 instanceof Set && coll2 instanceof Set)
            return coll1.equals(coll2);
        // AbstractSet.equals compares sizes and then containment, and CollSet's size counts
        // duplicates, so [a, a] and [a] are not equal.
        return new CollSet<> (coll1).equals(new CollSet<> (coll2));

    }




    /**Returns the location of a goal currently being approached. */
    private static TriPoint getLoc(KB kb, OccAgent agent, ISeekGoalInstance instance) {

        if (instance instanceof PointGoal) {
            return ((PointGoal)instance).getSeekPoint(kb, agent);

        }
        // A null location makes overlap skip that containment check.
        return null;
    }




    /**Read-only set view of a collection; used by setHashCode and setsEqual */
    private static class CollSet<T> extends AbstractSet<T> {

        private final Collection<T> d_coll;

        public CollSet(Collection<T> coll) {
            d_coll = coll;
        }

        @Override
        public Iterator<T> iterator() {
            // The view reads the wrapped collection directly, so later changes to that collection
            // show through.
            return d_coll.iterator();
        }

        @Override
        public int size() {
            return d_coll.size();
        }

    }



    public static double distToGoal(OccAgent agent) {

        // Reads the agent's path follow without a null check, so callers need one to be set.
        return agent.getPathFollow().getRemainingKnownDistance(agent);
    }



    /**
     * Generates progress notes for seek goals that are path-following.
     */
    public static IProgressNote getSeekProgress(KB kb, OccAgent agent) {
        PathFollow pf = agent.getPathFollow();
        // An agent with no path yet reports plain progress.
        if (pf==null || pf.getPath()==null) 
            return IProgressNote.PROGRESSING; //The agent may not have a path yet.


        WingedEdge firstDoor = null;

        int numSeeks = pf.getPath().getNumPoints(false);
        // Scans path points in order and stops at the first door or exit seek; if there is none,
        // firstDoor stays null in the note.
        for (int i=0; i<numSeeks; i++) {
            IPathSeek sk = pf.getPath().pointAt(i);
            if (sk instanceof DoorSeek)  {  


                firstDoor = ((DoorSeek)sk).door;
                break;
            } else if (sk instanceof ExitSeek)  {  

                firstDoor = ((ExitSeek)sk).edge;
                break;
            }

        }

        double distToGoal = distToGoal(agent);

        return new SeekProgressNote(firstDoor, distToGoal);



    }

}
