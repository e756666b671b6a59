package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

/**
 * Wanders like Wander, but only within the given rooms: edges leading out of them count as walls.
 */
public class WanderRoom extends Wander
{
	static final long serialVersionUID = 1L;

	private final InRooms d_filter;

	public WanderRoom(KB kb, OccAgent oa, Collection<ANode> rooms)
	{
		d_filter = new InRooms(rooms);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		// A segment from the position along the facing vector; the room filter keeps the curve
		// from crossing out of the rooms.
		return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), Util3D.add(oa.getPos(), oa.getDirFacing())), d_filter);
	}

	/** Accepts an edge if the triangles on both of its sides lie in the rooms (an exit leads out). */
	private static class InRooms implements Predicate<WingedEdge>, Serializable
	{
		static final long serialVersionUID = 1L;

		private final Collection<ANode> d_rooms;

		InRooms(Collection<ANode> rooms)
		{
			d_rooms = rooms;
		}

		@Override
		public boolean test(WingedEdge we)
		{
			// An edge with a missing side is rejected, since both sides must lie in the rooms.
			return inRooms(we.t1) && inRooms(we.t2);
		}

		private boolean inRooms(Tri t)
		{
			// A null triangle never counts as inside.
			return t != null && d_rooms.contains(t.node);
		}
	}
}
