/*
 * Defines operations that the engine runs through run(Engine), each changing the engine, its KB,
 * the mesh or one agent. MultiOp runs a list of them in order. The ops that change what the mesh
 * allows (blockages, speed modifiers, closed doors) then call resetDoors on the KB's path
 * estimates. Leave swaps an agent's updator for LeaveViaDoorUpdator, which from then on reports a
 * door crossing on every update.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.geom.SeekCurve;
import inferno.sim.ai.IAiCore;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * An operation which can be deferred for execution at some time when it is
 * safe to do so.
 */
public interface EngineOp extends Serializable
  {
  public void run(Engine sim);


  class AddAgent implements EngineOp
    {
    public final Occupant occ;
    public final boolean controllable;


    public AddAgent(Occupant occ, boolean controllable)
      {
      this.occ = occ;
      this.controllable = controllable;
      }


    @Override
    public void run(Engine sim)
      {
      KB kb = sim.getKB();

      // The occupant is added to the KB first, then the KB creates its agent from it.
      kb.addOcc(occ);
      kb.createAgent(occ);
      }

    }


  class AddBlockage implements EngineOp
    {
    public final Blockage b;


    public AddBlockage(Blockage b)
      {
      this.b = b;
      }


    @Override
    public void run(Engine sim)
      {
      KB kb = sim.getKB();

      b.activate(kb.getMesh());
      kb.getPathEstimates().resetDoors();
      }

    }


  class RemoveBlockage implements EngineOp
    {
    public final Blockage b;


    public RemoveBlockage(Blockage b)
      {
      this.b = b;
      }


    @Override
    public void run(Engine sim)
      {
      KB kb = sim.getKB();

      b.deactivate(kb.getMesh());
      kb.getPathEstimates().resetDoors();
      }

    }


  class PauseEngine implements EngineOp
    {

    @Override
    public void run(Engine sim)
      {
      // Checking first means running this op on an already paused engine does nothing rather than
      // calling pause again.
      if (!sim.isPaused())
        sim.pause();
      }

    }


  class MultiOp implements EngineOp
    {
    public final List<EngineOp> ops;


    public MultiOp(EngineOp... ops)
      {
      // Copies the varargs into a growable list, so ops can be appended later through the public
      // field.
      this.ops = new ArrayList<>(Arrays.asList(ops));
      }


    @Override
    public void run(Engine sim)
      {
      // The size is read on every pass, so an op appended while the list is running also runs,
      // after the rest.
      for (int i = 0; i < ops.size(); ++i)
        ops.get(i).run(sim);
      }

    }


  class Leave implements EngineOp
    {
    public final OccAgent occ;
    public final ANode door;


    public Leave(OccAgent occ, ANode door)
      {
      this.occ = occ;
      this.door = door;
      }


    @Override
    public void run(Engine engine)
      {
      // From then on the agent's updates come from LeaveViaDoorUpdator instead of its previous
      // updator.
      occ.setUpdator(new LeaveViaDoorUpdator(door));
      }

    }


  class LeaveViaDoorUpdator implements OccAgent.IUpdator, Serializable
    {
    static final long serialVersionUID = 1L;

    private final ANode d_door;


    public LeaveViaDoorUpdator(ANode door)
      {
      d_door = door;
      }


    /**
     * Builds a packet for the same occupant that stands idle, passes the given steer and seek
     * curve through unchanged, and lists d_door as crossed, so each call reports the crossing
     * again.
     */
    @Override
    public OccAgent.UpdatePacket calcUpdate(KB kb, Param param, double dt, OccAgent occ, Steer steer, SeekCurve seek)
      {
      OccAgent.UpdatePacket u = new OccAgent.UpdatePacket(occ.getOcc());

      u.anim = OccAnim.IDLE_STAND;
      u.steer = steer;
      u.seekCurve = seek.curve;

      //TODO this is probably not what we should do; we should look up the node which the door is attached to?
      DoorDir dir = d_door.doorQueue.getDir(null);
      u.crossedDoors.add(new Pair<>(d_door, dir));

      return u;
      }

    }


  class SetAi implements EngineOp
    {
    private final List<OccAgent> d_agents;
    private final Class d_aiCoreType;


    public SetAi(Class aiCoreType, List<OccAgent> agents)
      {
      d_agents = agents;
      d_aiCoreType = aiCoreType;
      }


    @Override
    public void run(Engine sim)
      {
      KB kb = sim.getKB();

      for (OccAgent occ : d_agents)
        {
        try
          {
          // A new core is created reflectively for each agent, so the class needs an accessible
          // no-argument constructor and agents never share a core.
          IAiCore core = (IAiCore) d_aiCoreType.newInstance();
          core.init(kb, occ);
          occ.setAiCore(core);
          }
        catch (Exception ex)
          {
          // A failure for one agent, such as a failed cast or an init error, is printed and the
          // loop moves on; if it happens before setAiCore, that agent keeps its earlier core.
          ex.printStackTrace();
          }
        }
      }
    }


  class AddRelation implements EngineOp
    {
    OccAgent d_agent;
    IRelation d_relation;


    public AddRelation(OccAgent agent, IRelation relation)
      {
      d_agent = agent;
      d_relation = relation;
      }


    @Override
    public void run(Engine sim)
      {
      d_agent.addRelation(d_relation);
      }

    }


  class RemoveRelation implements EngineOp
    {
    OccAgent d_agent;
    IRelation d_relation;


    public RemoveRelation(OccAgent agent, IRelation relation)
      {
      d_agent = agent;
      d_relation = relation;
      }


    @Override
    public void run(Engine sim)
      {
      d_agent.removeRelation(d_relation);
      }

    }


  class SetSpeedModifier implements EngineOp
    {
    public final List<Tri> tris;
    public final SpeedModifier modifier;


    public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier)
      {
      this.tris = tris;
      this.modifier = modifier;
      }


    @Override
    public void run(Engine sim)
      {

      // Only update estimates if there was actually a change
      boolean changed = false;

      for (Tri tri : tris)
        {
        // Short-circuiting stops the equals calls once one difference is found, while every
        // triangle still gets the modifier; an empty list, or one where every modifier already
        // matches, skips the reset.
        changed = changed || !tri.getSpeedModifier().equals(modifier);
        tri.setSpeedModifier(modifier);
        }

      if (changed)
        sim.getKB().getPathEstimates().resetDoors();
      }


    }


  class SetDoorClosed implements EngineOp
    {
    public final ANode door;
    public final ITimeEstimate est;


    public SetDoorClosed(ANode door, ITimeEstimate est)
      {
      this.door = door;
      this.est = est;
      }


    @Override
    public void run(Engine sim)
      {
      door.setClosed(est);
      // Unlike SetSpeedModifier, this resets the estimates every time it runs.
      sim.getKB().getPathEstimates().resetDoors();
      }
    }


  class SetForceIdle implements EngineOp
    {
    public final boolean d_flag;


    public SetForceIdle(boolean flag)
      {
      d_flag = flag;
      }


    @Override
    public void run(Engine engine)
      {
      engine.getKB().setForceIdle(d_flag);
      }

    }

  }
