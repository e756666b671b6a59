/*
 * Controls an agent being helped. While an AssistedBy relation names a helper, the agent follows
 * that helper; otherwise it stands still. Each update syncs the follow steering with the relation
 * and checks whether the current goal, or an exit goal's nearness, is done. Once done, it queues
 * removal of both relations and a switch to DefaultAiCore.
 */
package inferno.sim.ai;

import inferno.data2.Mesh;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Arrays;
import java.util.List;

public class ReqAssistedByAiCore extends AGoalAiCore {
	private static final long serialVersionUID = 1L;
	
	private final ISteeringBehavior d_wait = new StandStill();
	/**
	 * Built on the first update that finds a relation and cleared once the relation is gone; null
	 * means wait.
	 */
	private ISteeringBehavior d_follow = null;

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		IGoalInstance goal = getCurrentGoalInstance(agent);
		return goal.getProgress(kb, agent);
	}

	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		//TODO see what we're currently doing (walking / fire fighting...)
		if ( d_follow == null ) {
			return d_wait;
		}
		
		IRelation.AssistedBy relation = (IRelation.AssistedBy) agent.getRelation(IRelation.AssistedBy.class);
		OccAgent agentHelping = relation != null ? relation.agentHelping : null;
		if ( agentHelping != null ) {
			return d_follow;
		}
		else {
			return d_wait;
		}
	}

	@Override
	public void init(KB kb, OccAgent me) {
		initGoal(kb, me, me.getGoalIx());
	}
	
	private void initGoal(KB kb, OccAgent agent, int goalIx) {
		IGoal g = agent.getOcc().goal.get(goalIx);
		IGoalInstance inst = g.begin(kb, agent);
		recordGoal(inst);
	}
	
	@Override
	public void update(Engine engine, KB kb, OccAgent agent) {
		// The finally block advances stats even on the early return when there is no helper.
		try {
			IRelation.AssistedBy relation = (IRelation.AssistedBy) agent.getRelation(IRelation.AssistedBy.class);
			OccAgent boss = relation != null ? relation.agentHelping : null;
			if ( d_follow == null ) {
				if ( relation != null ) {
					assert d_follow == null;
					
					// Follow the helper, keeping just outside both agents' radii
					double dist = boss.getRadius() + agent.getRadius() + 0.05;
					
					// Feeds a target source offset by dist from the helper into LocallyQuickest,
					// with a queue-size time estimate, wrapped in MoveToGoal.
					ITpSource.OffsetTpSource src = new ITpSource.OffsetTpSource(boss, kb.getMesh(), agent, dist);
					LocalTimeEstimate lte = new LocalTimeEstimate.QueueSizes();
					LocallyQuickest lq = new LocallyQuickest(agent, lte, new PointTarget(src));
					d_follow = new MoveToGoal(kb, agent, lq);
				}
			}
			else {
				if ( relation == null ) {
					d_follow = null;
				}
			}
			
			// Without a helper the goal is neither checked nor ended.
			if ( boss == null ) {
				return;
			}
			
			boolean reqCompleted = false;
			boolean done = false;
			
			final List<IGoal> goals = agent.getOcc().goal;			
			final int goalIx = agent.getGoalIx();
			
			IGoal goal = goals.get(goalIx);
			IGoalInstance goalObj = getCurrentGoalInstance(agent);
			// Reaching the goal ends it; if the list has more goals, the next one starts and the
			// index advances.
			if ( goalObj.isReached(kb, agent) ) {
				reqCompleted = true;
				done = true;
				goalObj.end(kb, agent);
				if ( goalIx + 1 < goals.size() ) {
					initGoal(kb, agent, goalIx + 1);
					agent.setGoalIx(goalIx + 1);
				}
			}
			else if ( isExitCloseEnough(kb, goal, agent) ) {
				done = true;
				reqCompleted = true;
			}
			
			// Removals are queued on the engine as ops, not applied here. The helper's Assisting
			// relation goes too when present.
			if ( reqCompleted && relation != null ) {
				engine.pushOp(new EngineOp.RemoveRelation(agent, relation));
				IRelation boss_relation = relation.agentHelping.getRelation(IRelation.Assisting.class);
				if ( boss_relation != null ) {
					engine.pushOp(new EngineOp.RemoveRelation(relation.agentHelping, boss_relation));
				}
			}
			
			if ( done ) {
				engine.pushOp(new EngineOp.SetAi(DefaultAiCore.class, Arrays.asList(agent)));
			}
		}
		finally {
			agent.updateStats(engine.getCurrentDt(), kb.getParams());
		}
	}
	
	/**
	 * An exit goal counts as reached when any exit edge with an open node lies under 2 from the
	 * agent, measured against edges shortened by the agent's radius. For example, a distance of
	 * 1.5 gives true and 2.0 gives false. Other goal types give false.
	 */
	public static boolean isExitCloseEnough(KB kb, IGoal gUntyped, OccAgent agent) {
		// Special allowance: an ExitGoal is completable if we're very close to it (virtually acquired it,
		// even though the point is contested).
		if ( gUntyped instanceof ExitGoal ) {
			final Mesh.SplitEdge[] sgs = kb.getMesh().getShortenedEdges(agent.getRadius());
			for ( final PathGen.EdgeGoal g : Shortest.getExitGoals(kb, (ExitGoal) gUntyped) ) {
				if ( g.edge.data.node.isClosed() )
					continue;
				if ( g.getMinDistance(sgs, agent.getPos()) < 2 )
					return true;
			}
		}
		return false;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue door) {
		// Forwards the crossing to the goal and to both steerings, the follow one only once it has
		// been built.
		IGoalInstance go = getCurrentGoalInstance(agent);
		go.doorCrossed(agent, door);
		d_wait.doorCrossed(time, agent, door);
		if ( d_follow != null ) {
			d_follow.doorCrossed(time, agent, door);
		}
	}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
	}
}
