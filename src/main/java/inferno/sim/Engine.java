/*
 * Drives a time-stepped crowd simulation on a dedicated thread, reading agents, geometry and
 * scheduled events from a KB and writing frames, CSV data, summaries and optional snapshots. run()
 * checks the license and calls runSingleThread, which opens the output streams, initializes agents
 * once at step zero, and then loops: queued ops, steering, movement, doors, elevators, AI, time
 * advance, output and realtime pacing. Other threads steer the loop through a pause counter,
 * cancel and snapshot flags, and an op queue that is drained on the engine thread. Progress
 * reaches observers as IPropertySet messages built by MetaUpdator, and the engine itself is
 * serialized as a snapshot, so transient state is rebuilt in readObject.
 */
package inferno.sim;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.SerializedOutputStream;
import inferno.io.SnapshotWriter;
import inferno.sim.profiling.TimeAccum;
import inferno.util.MTListProcessor;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.PathfinderLM;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Main simulation engine
 * 
 */
public class Engine extends Observable implements Serializable {
  static final long serialVersionUID = 1L;
  public static final String THREAD_NAME = "Engine";
  
  /**
   * Property key for the step counter d_ts in posted meta messages.
   */
  public static final IPropertySet.Prop<Long> META_TIME_TS = new IPropertySet.Prop<Long>("ts", 0L);
  
  /**
   * Reports the current simulated time (in secsonds)
   */
  public static final IPropertySet.Prop<Double> META_TIME_SIM = 
      new IPropertySet.Prop<Double>("simulation_time", 0d);
  
  /**
   * Reports the total wall clock time (in seconds) consumed so far by the
   * engine
   */
  public static final IPropertySet.Prop<Double> META_TIME_WALL = 
      new IPropertySet.Prop<Double>("wall_clock_time", 0d);
  
  /**
   * Property key for the current step size d_dt, in seconds.
   */
  public static final IPropertySet.Prop<Double> META_TIME_DT = 
      new IPropertySet.Prop<Double>("dt", 0d);

  /**
   * Property key for the number of agents the KB reports as active.
   */
  public static final IPropertySet.Prop<Integer> META_OCCS_REM = 
      new IPropertySet.Prop<Integer>("occupants_remaining", 0);

  /**
   * Maximum of GoalUtil.distToGoal over agents that still have a path follower; the min and avg
   * keys below are filled from the same pass in getAllDTGs.
   */
  public static final IPropertySet.Prop<Double> META_DTG_MAX = 
      new IPropertySet.Prop<Double>("distance_to_goal_max", 0d);
  
  public static final IPropertySet.Prop<Double> META_DTG_AVG = 
      new IPropertySet.Prop<Double>("distance_to_goal_avg", 0d);

  public static final IPropertySet.Prop<Double> META_DTG_MIN = 
      new IPropertySet.Prop<Double>("distance_to_goal_min", 0d);
  
  /**
   * If true, this flag indicates that the simulation appears to be "stuck" and
   * is unlikely to continue. Simulations might get stuck if the model is
   * actually incapable of ever reaching the design goal in a practical way.
   * Running these cases to convergence may consume a large amount of time, so
   * this property allows notification of this early on.
   */
  public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = 
      new IPropertySet.Prop<Boolean>("stuck_status", false);
  
  /**
   * Derived in mkMetaMap, where FINISHED takes precedence over PAUSED, and PAUSED over RUNNING.
   */
  public static final IPropertySet.Prop<State> META_STATE = 
      new IPropertySet.Prop<State>("state", State.RUNNING);

  private final TeciProps d_prefs;

  private final KB d_kb;

  /**
   * Both lists come from the KB at construction and are iterated every step by the processors and
   * camera loops.
   */
  private final List<OccAgent> d_occAgents;
  private final List<CameraAgent> d_camAgents;

  private final Param d_param;

  /**
   * Named-section timer; sections such as STARTUP and SIMULATION are opened and closed with
   * begin/end pairs that must match.
   */
  private final TimeAccum d_ticks;

  // states:
  private long d_ts;
  /**
   * BigDecimal so the step size can be added to d_simTime without accumulating binary rounding
   * drift.
   */
  private BigDecimal d_dt;
  /**
   * Wall-clock seconds spent on the last step; only updated when realtime pacing is on.
   */
  private double d_wallDt;
  /**
   * Simulated time. Read through the synchronized t() and changed only by updateTime, so other
   * threads see consistent values.
   */
  private BigDecimal d_simTime;

  // end states

  private OccVisWriter d_occHistWriter;
  private GeomVisWriter d_geomHistWriter;

  private SerializedOutputStream d_roomUsageStream;
  private SerializedOutputStream d_doorUsageStream;
  
  private RoomUsageWriter d_roomUsageWriter;
  private DoorUsageWriter d_doorUsageWriter;
  /**
   * One writer per agent that requests a time history, and at most one density writer; every
   * writer is opened, framed and closed together in runSingleThread.
   */
  private Deque<OccDataWriter> d_occDataWriters;
  private Deque<DensityWriter> d_densityWriters;
  private SnapshotWriter d_snapshotWriter;

  /**
   * Transient fields are not part of a snapshot and are rebuilt by the constructor or by
   * readObject.
   */
  private transient PathfinderLM d_license;
  private transient GLWindow d_glView;

  /**
   * Counter rather than a flag: each pause() adds one and each resume() subtracts one, so nested
   * pauses need the same number of resumes before the loop continues.
   */
  private transient int d_paused;
  /**
   * True while the engine thread sits inside checkPause's wait loop; pause(true) uses it to avoid
   * waiting when the engine is already parked.
   */
  private transient boolean d_enginePaused;
  private transient AtomicBoolean d_cancel;
  private transient AtomicBoolean d_writeSnapshot;
  private transient AtomicBoolean d_finished;
  /**
   * One-slot array that holds the failure from the engine thread and also serves as the lock for
   * reading and writing that slot across threads.
   */
  private Throwable[] d_caughtException = { null };
  
  /** pointer to thread-global TimeAccum that gets used by a running engine. */
  public static TimeAccum TIME_ACCUM;

  // callback to be notified when model is changed
  // (occupants finish, added, etc...)
  private transient Runnable d_timedCallback;
  /**
   * Together with the last-invoked time this decides when checkTimedCallback fires; an infinite
   * interval means it never comes due on its own.
   */
  private transient double d_timedCallbackInterval;
  private transient double d_timedCallbackLastInvoked;
  /**
   * Pending-notification flag that lets a callback request be set on one thread and carried out
   * later by notifyTimedCallback on the engine thread.
   */
  private transient AtomicBoolean d_notifyCallback;
  
  /**
   * Synchronized list, so pushOp can add from any thread while processOpQueue holds the list's own
   * lock during draining.
   */
  private List<EngineOp> d_opQueue;

  /**
   * Wires the engine to the KB and parameters, creates every output writer from the parameter
   * paths, and starts the STARTUP timing section that runSingleThread closes.
   */
  public Engine(TeciProps prefs, KB kb, Param params, TimeAccum ticks) throws FileNotFoundException {
    d_prefs = prefs;
    d_license = new PathfinderLM();
    d_kb = kb;
    d_param = params;
    // A null timer is replaced with a fresh one, and the chosen one is published as the static
    // TIME_ACCUM.
    d_ticks = (ticks == null) ? new TimeAccum() : ticks;
    TIME_ACCUM = d_ticks;

    d_ticks.begin("STARTUP");

    d_occAgents = d_kb.getAgents();
    d_camAgents = d_kb.getCameraAgents();

    d_simTime = BigDecimal.ZERO;

    // The first dt comes from dt_init; runSingleThread resets it to the same value before the loop
    // starts.
    d_dt = BigDecimal.valueOf(d_param.dt_init);
    d_paused = 0;
    d_enginePaused = false;

    d_cancel = new AtomicBoolean(false);
    d_writeSnapshot = new AtomicBoolean(false);
    d_finished = new AtomicBoolean(false);

    d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history);
    d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);

    d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
    d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
    
    d_roomUsageWriter = new RoomUsageWriter(d_kb);
    d_doorUsageWriter = new DoorUsageWriter(d_kb);

    // The snapshot file name is the snapshot base path plus ".snapshot".
    d_snapshotWriter = new SnapshotWriter(d_param.out_snapshot_base + ".snapshot");

    d_occDataWriters = new ArrayDeque<OccDataWriter>();
    addOccWriters();

    d_densityWriters = new ArrayDeque<DensityWriter>();
    addDensityWriters();

    // With visualization on, the engine starts with one pause held, so the loop blocks in
    // checkPause until someone calls resume().
    if (d_param.show_vis) {
      createVis();
      pause(); // we will want to start paused so user
      // can set different viewpoint if they want
    }
    // d_simTime must already be set here, because setTimedCallback reads t() to stamp the
    // last-invoked time.
    setTimedCallback(Double.POSITIVE_INFINITY, null);
    d_notifyCallback = new AtomicBoolean(false);

    // Ops pushed before the run starts wait here and are drained at step zero together with events
    // scheduled for time zero.
    d_opQueue = Collections.synchronizedList(new ArrayList<>());
    
    d_ts = 0;
  }

  // need to override deserializer in order to re-create custom transient state
  // like the pathfinder license
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Restores the serialized fields first, then recreates every transient member; the timed
    // callback stays null until setTimedCallback is called again.
    ois.defaultReadObject();
    d_license = new PathfinderLM();
    d_paused = 0;
    d_enginePaused = false;
    d_cancel = new AtomicBoolean(false);
    d_writeSnapshot = new AtomicBoolean(false);
    d_finished = new AtomicBoolean(false);

    // A restored engine reopens the window but, unlike the constructor, does not start paused.
    if (d_param.show_vis) {
      createVis();
    }

    d_notifyCallback = new AtomicBoolean(false);

    TIME_ACCUM = d_ticks;
  }

  /**
   * Builds one DensityWriter that covers every density region in the KB; when the KB has no
   * regions no writer is added, and hasDensityFields then depends only on the system property.
   */
  public void addDensityWriters() {
    if (!d_kb.getDensityRegions().isEmpty()) {
      DensityWriter dw = new DensityWriter(d_param);
      for (Region r : d_kb.getDensityRegions()) {
        dw.addRegion(r.name, r.area, null);
      }

      d_densityWriters.add(dw);
    }
  }

  /**
   * Adds a writer for each agent whose occupant has outputTimeHistory above zero, in the order the
   * KB returns its agents.
   */
  private void addOccWriters() {
    for (OccAgent occ : d_kb.getAgents()) {
      if (0 < occ.getOcc().outputTimeHistory) {
        d_occDataWriters.add(new OccDataWriter(d_kb, occ));
      }
    }
  }

  /**
   * return true if there are something that can provide density fields.
   */
  public boolean hasDensityFields() {
    // The smooth_voronoi system property turns on density fields for every node, regardless of
    // whether any density regions exist.
    return System.getProperty("smooth_voronoi") != null || !d_densityWriters.isEmpty();
  }

  /**
   * Establishes a timed callback at which a specified listener's interface will
   * be notified.
   * 
   * @param tInterval Interval at which to notify the listener
   * @param callback address of {@link Runnable} instance to notify. The
   *            designated object will receive it's run() method called during
   *            an engine update, indicating that the simulation has produced
   *            model data that can be read and used.
   */
  public void setTimedCallback(double tInterval, Runnable callback) {
    d_timedCallback = callback;
    d_timedCallbackInterval = tInterval;
    // The interval is measured from the current simulated time, so a new callback first fires one
    // full interval after it is set.
    d_timedCallbackLastInvoked = t();
  }

  /**
   * For example, an interval of 5 set at t=0 fires on the first check with t() >= 5 and then
   * measures the next interval from that check.
   */
  private void checkTimedCallback() {
    if (t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
      d_notifyCallback.set(true);
      notifyTimedCallback();
    }
  }

  /**
   * Runs the callback only when one is registered and a notification is pending, then restarts the
   * interval and clears the flag.
   */
  private void notifyTimedCallback() {
    if ((d_timedCallback != null) && d_notifyCallback.get()) {
      d_timedCallback.run();
      d_timedCallbackLastInvoked = t();
      d_notifyCallback.set(false);
    }
  }

  /**
   * Fires the callback right away, whatever the interval; used on pause and when the run ends.
   */
  private void forceCallback() {
    d_notifyCallback.set(true);
    notifyTimedCallback();
  }

  /**
   * Only sets a flag; checkSnapshot writes the file on the engine thread at the next step or on
   * cancel.
   */
  public void scheduleSnapshot() {
    d_writeSnapshot.set(true);
  }

  public GLWindow getGLView() {
    return d_glView;
  }

  private void createVis() {
    // Swaps in a live Props object for the window's use; closing the window swaps back to
    // NullProps.
    d_kb.setProps(new Props());
    d_glView = new GLWindow("Debug", this);

    d_glView.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // Clearing the view under the engine lock keeps updateVis, which checks for null under the
        // same lock, from rendering into a closed window.
        synchronized (Engine.this) {
          d_glView = null;
          d_param.show_vis = false;
        }

        // The props reset is queued so it happens on the engine thread between steps instead of on
        // the window thread.
        pushOp(new EngineOp() {
          @Override
          public void run(Engine engine) {
            d_kb.setProps(new NullProps());
          }
        });
      }
    });

    // Set before updateVis, which draws only when show_vis is true.
    d_param.show_vis = true;
    updateVis();
  }

  public void showVis() {

    if (d_param.show_vis) {
      // already showing
      return;
    }

    // no one is lisetning, so lets add the props listener.

    createVis();
  }

  public Param getParam() {
    return d_param;
  }

  public int getAgentCount() {
    return d_kb.getOccs().size();
  }

  /**
   * Also drops one pause so a paused loop wakes up, reaches checkCancel and stops.
   */
  public void cancel() {
    d_cancel.set(true);
    resume(); // in case we are currently paused
  }

  public void checkCancel() throws CanceledException {
    if (d_cancel.get()) {
      // Writes any snapshot that was requested before the exception unwinds the run.
      checkSnapshot();
      throw new CanceledException();
    }
  }

  public void pause() {
    pause(false);
  }

  /**
   * With wait=true the caller blocks until checkPause calls notifyAll after parking; if the engine
   * is already parked there is nothing to wait for.
   */
  public synchronized void pause(boolean wait) {
    d_paused += 1;

    if (wait && d_paused > 0 && !d_enginePaused) {
      try {
        wait();
      } catch (InterruptedException e) {
        // do nothing
      }
    }
  }

  /**
   * No lower bound is enforced, so an extra resume leaves the counter below zero and a later
   * pause() will not take effect until the count is back above zero.
   */
  public synchronized void resume() {
    d_paused -= 1;
  }

  public synchronized boolean isPaused() {
    return d_paused > 0;
  }

  public void scheduleCallbackNotification() {
    d_notifyCallback.set(true);
  }

  /**
   * Runs on the engine thread at the start of each step. It stops SIMULATION timing while parked,
   * and wait(100) releases the engine lock so other threads can call resume() or pause().
   */
  private synchronized void checkPause(final PrintStream out, final Runnable paused, final Runnable resumed) {
    if (d_paused > 0) {
      out.println("paused");
      d_ticks.end("SIMULATION");
      d_enginePaused = true;
      // The paused hook forces the callback and posts meta data, so observers see the state at the
      // moment of pausing.
      paused.run();
      notifyAll();
      // Polling with a 100 ms timeout lets queued ops and pending callback notifications be served
      // even when no one calls notify.
      while (d_paused > 0) {
        // we still need to process the op queue. because
        // in/out data updates can happen while paused.
        processOpQueue();
        notifyTimedCallback();

        try {
          this.wait(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      d_enginePaused = false;
      d_ticks.begin("SIMULATION");
      out.println("resume");
      resumed.run();
    }
  }

  private void processOpQueue() {
    // Path-estimate workers are paused so ops can change the model without those workers running
    // at the same time.
    getKB().getPathEstimates().pauseWorkers();

    // Holding the list lock blocks pushOp callers until the whole batch has run and been cleared,
    // so no op is added and then lost by the clear.
    synchronized (d_opQueue) {
      for (EngineOp op : d_opQueue) {
        op.run(this);

        // Wakes any thread blocked in pushOp(op, true) on this op.
        synchronized (op) {
          op.notifyAll();
        }
      }
      d_opQueue.clear();
    }

    getKB().getPathEstimates().resumeWorkers();
  }

  public void pushOp(EngineOp op) {
    pushOp(op, false);
  }

  /**
   * With wait=true the op monitor is held from adding the op until waiting on it, so the engine
   * thread cannot notify before this caller waits. The op cannot run until the engine thread
   * processes the queue, so waiting must not happen on the engine thread.
   */
  public void pushOp(EngineOp op, boolean wait) {
    // Without waiting, the op is only appended and runs at the next drain: the next step or the
    // next poll while paused.
    if (!wait) {
      d_opQueue.add(op);
    } else {
      synchronized (op) {
        d_opQueue.add(op);
        try {
          op.wait();
        } catch (InterruptedException e) {
          // skip
        }
      }
    }
  }

  /**
   * Moves every event with a time at or before t() into the op queue, where it runs before the
   * next processOpQueue returns.
   */
  private void processTimeBasedEvents() {
    NavigableMap<Double, EngineOp> scheduledEvents = d_kb.getEvents();

    // The head map is a live view of the KB's map, so clearing it removes those events from the KB
    // and each one runs only once.
    NavigableMap<Double, EngineOp> pastEvents = scheduledEvents.headMap(t(), true);

    d_opQueue.addAll(pastEvents.values());
    pastEvents.clear();
  }

  public boolean hasFutureTimeBasedEvents() {
    return !d_kb.getEvents().isEmpty();
  }

  /**
   * Starts the simulation on a new thread named "Engine" and returns right away; callers use
   * isFinished or waitUntilFinished to learn when it ends.
   */
  public void run() {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // A license that fails to start, fails to authorize, or throws while starting ends the
        // whole process with status 0.
        try {
          boolean license_ok = d_license.startFromPrefs(
              d_prefs, 
              MerlinPrefs.KEY_LICENSEDIR_PROP, 
              MerlinPrefs.KEY_LICENSEDSERVER_PROP);
          System.out.println(d_license.getDescription());
          if (!license_ok) {
            System.out.println("unable to start license manager");
            System.exit(0);
          }

          if (!d_license.isAuthorized()) {
            System.out.println("unable to authorize license manager");
            System.exit(0);
          }

        } catch (Throwable t) {
          t.printStackTrace();
          System.exit(0);
        }

        // Clears any failure left by an earlier run before the new run starts.
        synchronized (d_caughtException) {
          d_caughtException[0] = null;
        }

        MetaUpdator modelDataTracker = new MetaUpdator();

        try {
          runSingleThread(modelDataTracker);
        } catch (CanceledException exc) {
          d_param.out.println("canceled");
        } catch (ExecutionException e) {
          // it is the responsibility of the runner to notify the
          // ui. if we throw above, then this won't fire update event:
          synchronized (d_caughtException) {
            // The cause is stored rather than the wrapper; waitUntilFinished wraps it again.
            d_caughtException[0] = e.getCause();
          }
        } catch (Throwable e) {
          // it is the responsibility of the runner to notify the
          // ui. if we throw above, then this won't fire update event:
          synchronized (d_caughtException) {
            d_caughtException[0] = e;
          }
        } finally {
          // Set before the final notifications, so the last posted message reports FINISHED.
          d_finished.set(true);
          try {
            // final update of ui. have to create this in the try block in case
            // solver dies. otherwise will end up with an unenclosed callback
            // which will never fire. (still need to update uncaughtExcepton
            // above)
            forceCallback();
            // Errors in the final notifications are printed and swallowed so the license is still
            // closed.
            modelDataTracker.post(Engine.this);
          } catch (Throwable notifyExc) {
            notifyExc.printStackTrace();
          }
          d_license.closeLM();
        }
      }
    }, THREAD_NAME);

    t.start();
  }

  public KB getKB() {
    return d_kb;
  }

  public boolean isFinished() {
    return d_finished.get();
  }

  /**
   * Polls isFinished at the given interval and then rethrows the stored failure:
   * FileNotFoundException as it is, ExecutionException as it is, and anything else wrapped in a
   * new ExecutionException.
   */
  public void waitUntilFinished(long pollFreq_ms) throws ExecutionException, FileNotFoundException {
    while (!isFinished()) {
      try {
        Thread.sleep(pollFreq_ms);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    synchronized (d_caughtException) {
      Throwable thr = d_caughtException[0];
      if (thr instanceof FileNotFoundException) {
        throw (FileNotFoundException) d_caughtException[0];
      } else if (thr instanceof ExecutionException) {
        throw (ExecutionException) thr;
      } else if (thr != null) {
        throw new ExecutionException(thr);
      }
    }
  }

  /**
   * Observable delivers the message to every observer on the calling thread, usually the engine
   * thread.
   */
  private void postMessage(IPropertySet message) {
    setChanged();
    notifyObservers(message);
  }

  public synchronized double t() {
    return d_simTime.doubleValue();
  }

  /**
   * With BigDecimal.valueOf(0.1), ten steps sum to exactly 1.0, whereas adding doubles would
   * drift; the KB is given the new time at the same moment.
   */
  private synchronized void updateTime(BigDecimal dt) {
    d_simTime = d_simTime.add(dt);
    d_kb.setCurrentSimTime(d_simTime.doubleValue());
  }

  /**
   * Returns the first multiple of interval strictly after t(). With t=0 and interval 2 the ceiling
   * is 0, which equals t, so the result is 2; with t=3 it is ceil(1.5)*2=4. An interval of zero
   * gives infinity, which means never.
   */
  private double getInitTime(double interval) {
    if (interval == 0.0) {
      return Double.POSITIVE_INFINITY;
    }

    double t0 = Math.ceil(t() / interval) * interval;
    return (t0 == t()) ? (t0 + interval) : t0;
  }

  public long getCurrentTimeStep() {
    return d_ts;
  }

  public double getCurrentDt() {
    return d_dt.doubleValue();
  }

  public double getPreviousWallDt() {
    return d_wallDt;
  }

  /**
   * The nthreads system property overrides the processor count; an unparsable value prints the
   * error and falls back to the processor count.
   */
  public static int getNumProcThreads() {
    String defaultVal = Integer.toString(Runtime.getRuntime().availableProcessors());
    String txt = System.getProperty("nthreads", defaultVal);
    int val = Integer.parseInt(defaultVal);

    try {
      val = Integer.parseInt(txt);
    } catch (NumberFormatException exc) {
      exc.printStackTrace();
    }

    return val;
  }

  /**
   * Main loop. It returns normally on a thick-door abort or at the end, throws CanceledException
   * on cancel, and throws FileNotFoundException if an output file cannot be opened; the finally
   * block always closes writers and stops the thread pool.
   */
  private void runSingleThread(MetaUpdator modelDataTracker) throws CanceledException, FileNotFoundException, ExecutionException {
    if (!d_license.isAuthorized()) {
      System.out.println("no license");
      System.exit(0);
    }

    assert d_kb.isValid();
    // Resets dt so a run resumed from a snapshot starts at dt_init again instead of at a step size
    // adapted for realtime pacing.
    d_dt = BigDecimal.valueOf(d_param.dt_init);

    // tWallTime keeps the wall time spent on step-zero setup, which realtime pacing later leaves
    // out of the wall-clock total.
    double tWallTime = 0.0;
    double tSimTime = t();
    double tSimSlack = 0.0;
    // Negative infinity makes the first loop step refresh the door queues.
    double nextQueueUpdate = Double.NEGATIVE_INFINITY; // no updateInterval

    // These variables hold the next simulated time at which each output is due, not the period;
    // they move forward by the period each time they fire.
    double vis_interval = getInitTime(d_param.dt_vis);
    double csv_interval = getInitTime(d_param.dt_csv_data);

    double snapshotInterval = getInitTime(d_param.dt_snapshot);
    double t_wall_meta_interval = d_param.dt_wall_meta;

    // A max_time of zero means no time limit.
    double maxTime = d_param.max_time == 0.0 ? Double.POSITIVE_INFINITY : d_param.max_time;

    // With an interval of zero, getInitTime returns infinity and the cycle breaker never runs.
    double cycleInterval = CycleBreaker.getUpdateInterval(d_occAgents);
    double nextCycleInterval = getInitTime(cycleInterval);

    // Every stream that opened is recorded so that an open failure partway through can close the
    // ones already open before rethrowing.
    List<Closeable> outputStreams = new ArrayList<>();
    PrintStream usageData, doorData;
    
    try {
      usageData = Output.openTxtStream(d_roomUsageStream);
      outputStreams.add(usageData);
      doorData = Output.openTxtStream(d_doorUsageStream);
      outputStreams.add(doorData);
      
      for (OccDataWriter writer : d_occDataWriters) {
        writer.open(d_param);
        outputStreams.add(writer);
      }

      for (DensityWriter writer : d_densityWriters) {
        writer.open();
        outputStreams.add(writer);
      }

    } catch (FileNotFoundException exc) {
      for (Closeable out : outputStreams) {
        Output.close(out);
      }

      // -- rethrow
      throw exc;
    }

    // create processors we will use throughout simulation...
    MTListProcessor<OccAgent> occUpdator = new MTListProcessor<OccAgent>(
        getNumProcThreads(),
        MTListProcessor.Schedule.DYNAMIC,
        d_kb.getThreadPool());

    // Agent work is spread over threads with dynamic scheduling; each processor below is reused
    // for every step, and done agents are skipped in AAgentProc.
    occUpdator.setList(d_occAgents);

    // InitProc, AiUpdateProc, UpdateProc and PreMoveProc each hold the engine and are created
    // once, before the loop.
    InitProc<OccAgent> init = new InitProc<>(this);
    AiUpdateProc ai = new AiUpdateProc(this);
    PreMoveProc<OccAgent> preMove = new PreMoveProc<OccAgent>(this, d_dt.doubleValue());
    UpdateProc<OccAgent> update = new UpdateProc<OccAgent>(this);

    theTimer timer = new theTimer();

    MTListProcessor<ANode> nodeUpdator = new MTListProcessor<ANode>(
        getNumProcThreads(),
        MTListProcessor.Schedule.DYNAMIC,
        d_kb.getThreadPool());

    // Nodes whose density fields feed the density writers; it stays empty when no density writers
    // exist.
    List<ANode> smoothListVoronoi = Collections.emptyList();

    MTListProcessor.IProc<ANode> nativeSmoothVoronoiProc = new MTListProcessor.IProc<ANode>() {
      @Override
      public void process(ANode ref, int ndx, int cnt) {
        ref.updateDensityField(d_kb);
      }
    };

    // When smooth_voronoi is set, every node's density field is updated every step instead of only
    // the writers' nodes at CSV times.
    boolean smoothVoronoi = (System.getProperty("smooth_voronoi") != null);
    try {
      d_ticks.end("STARTUP");
      d_ticks.begin("SIMULATION");

      // Step zero means a fresh run; a run restored from a snapshot has d_ts above zero and skips
      // this whole setup block.
      if (d_ts == 0) {
        timer.reset();

        boolean fail = false;
        if (d_kb.hasQueueingDoors()) {
          List<ANode> fail_doors = new ArrayList<>();
          for (ANode door : d_kb.getQueuingDoors()) {
            // A queueing door with area above zero aborts the run before any output is written.
            if (door.getArea() > 0) {
              fail_doors.add(door);

              fail = true;
            }
          }

          if (!fail_doors.isEmpty()) {
            d_param.err.println("Fatal Error - Thick Doors");

            for (ANode door : fail_doors) {
              d_param.err.println(door.name);
            }

            fail = true;
          }
        }

        // The abort returns instead of throwing, so run() records no failure and the engine still
        // ends as finished.
        if (fail) {
          d_param.err.printf("Simulation Aborted");
          return;
        }

        d_ticks.begin("SHRINK INTERNAL EDGES");
        d_kb.trimMeshes(d_param.max_trim_error);
        d_ticks.end("SHRINK INTERNAL EDGES");

        d_ticks.begin("SCRIPT");
        // run any events that are scheduled for time zero:
        processTimeBasedEvents();
        processOpQueue();
        d_ticks.end("SCRIPT");

        d_ticks.begin("INIT");

        // init path estimates algorithm
        d_kb.getPathEstimates().init();

        // Workers are paused while every agent initializes its route estimate and resumed
        // afterward.
        d_kb.getPathEstimates().pauseWorkers();
        // ensure all occupants have valid route estimates:
        occUpdator.process(init);
        d_kb.getPathEstimates().resumeWorkers();

        // Agents whose init returned false are handed to the KB together once all threads are
        // done.
        d_kb.invalidateAgents(init.failed);

        for (CameraAgent ca : d_camAgents) {
          ca.init(d_kb, d_param);
        }

        // Overlaps are only reported as warnings; the run continues.
        if (d_param.handle_collisions && d_param.reactive_steering) {
          List<OccAgent> overlaps = getInvalidAgents(d_dt.doubleValue());
          if (overlaps.size() > 0) {
            d_param.err.printf("[Warning] %d Overlapping Occupants%n",
                overlaps.size());

            List<String> names = new ArrayList<>();
            for (OccAgent occ : overlaps) {
              names.add(occ.getOcc().name);
              // Names are printed eight to a line. For example, ten overlaps give one line with
              // eight names and one with two; the last print may show an empty list.
              if (7 < names.size()) {
                d_param.err.println(names.toString());
                names.clear();
              }
            }

            d_param.err.println(names.toString());
          }
        }
        d_ticks.end("INIT");

        d_ticks.begin("UPDATE NODE COUNTS");
        d_kb.updateNodeCounts();
        d_ticks.end("UPDATE NODE COUNTS");

        // note: we need to reset this after we init because
        // it's possible that doors will close during init meaning
        // it doesn't make sense to start iterating from
        // original vis time.. we jump ahead.
        vis_interval = 0;

        // writers need to know what room things are in in order
        // to write that data out. So we have to collect the nodes
        // that we will need to know:

        if (!d_densityWriters.isEmpty()) {
          // A linked identity set removes duplicate nodes shared by several writers and keeps
          // their order.
          LinkedIdentityHashSet<ANode> nodes = new LinkedIdentityHashSet<>();
          for (DensityWriter w : d_densityWriters) {
            w.getNodes(d_kb, nodes);
          }

          smoothListVoronoi = new ArrayList<ANode>(nodes);
        }

        // Node density fields are computed before the first frames so the time-zero output
        // includes them.
        if (smoothVoronoi) {
          nodeUpdator.setList(d_kb.getNodes());
        } else {
          nodeUpdator.setList(smoothListVoronoi);
        }

        d_ticks.begin("UPDATE DENSITY FIELD");
        nodeUpdator.process(nativeSmoothVoronoiProc);
        d_ticks.end("UPDATE DENSITY FIELD");

        // Headers, then a first frame at the start time, are written for every output before any
        // step runs.
        d_ticks.begin("WRITE OUTPUT");
        d_occHistWriter.writeHeader(d_kb);
        d_geomHistWriter.writeHeader(d_kb);

        d_roomUsageWriter.writeHeader(usageData);
        d_doorUsageWriter.writeHeader(doorData);

        for (OccDataWriter writer : d_occDataWriters) {
          writer.writeHeader();
        }

        for (DensityWriter writer : d_densityWriters) {
          writer.writeHeader();
        }

        d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
        d_geomHistWriter.writeFrame(d_kb, t());

        d_roomUsageWriter.writeFrame(usageData, t());
        d_doorUsageWriter.writeFrame(doorData, t());

        for (OccDataWriter writer : d_occDataWriters) {
          writer.writeFrame(t());
        }

        for (DensityWriter writer : d_densityWriters) {
          writer.writeFrame(d_kb, t());
        }

        d_ticks.end("WRITE OUTPUT");

        // Setup wall time is added to the total reported as wall_clock_time.
        tWallTime = timer.curr();
        modelDataTracker.addWallTime(tWallTime);
      } // end if( ts == 0 )

      // Done on both fresh and resumed runs, so the KB has the current time before the first step.
      d_kb.setCurrentSimTime(t());
      updateVis();

      // The message tells a fresh start apart from a resume from a snapshot.
      String message = (d_ts == 0)
          ? "SIMULATION BEGIN"
          : String.format("SIMULATION RESUME from t=%g", t());

      d_param.out.println(message);

      d_ticks.begin("CALLBACK");
      checkTimedCallback();
      d_ticks.end("CALLBACK");

      // One Runnable serves as both the paused and the resumed hook in checkPause.
      final Runnable paused = new Runnable() {
        @Override
        public void run() {
          forceCallback();
          modelDataTracker.post(Engine.this);
        }
      };

      // With no agents, or a start time already past max_time, the loop body never runs and only
      // the end-of-run output is written.
      boolean done = d_occAgents.isEmpty() || t() > maxTime;

      while (!done) {

        // The step counter goes up before the pause check, so a step paused at its start already
        // reports its new number.
        d_ts = d_ts + 1;

        checkPause(d_param.out, paused, paused);
        checkCancel();
        // A positive slower value adds that many milliseconds of sleep to every step.
        if (0 < d_param.slower) {
          try {
            Thread.sleep(d_param.slower);
          } catch (Throwable thr) {
            // ignore
            thr.printStackTrace();
          }
        }

        timer.reset();

        // reset any caches
        d_kb.clearPerTimeStepCaches();

        d_ticks.begin("SCRIPT");
        // run any time events scheduled for this time step
        processTimeBasedEvents();
        // Ops and events run before any agent moves, so their changes apply to the whole step.
        processOpQueue();
        d_ticks.end("SCRIPT");

        // The occupant finder is refreshed for collision queries only when collisions are handled.
        if (d_param.handle_collisions) {
          d_ticks.begin("UPDATE OCC FINDER");
          d_kb.updateOccFinder(d_dt.doubleValue());
          d_ticks.end("UPDATE OCC FINDER");
        }

        // Door queues are refreshed at most every door_queue_update_interval seconds. nextQueueUpdate
        // starts at negative infinity so the first step always refreshes.
        if (theUtil.le(nextQueueUpdate, t(), 1e-06)) {
          // update queue sizes:
          d_kb.getPathEstimates().updateDoorQueues();
          nextQueueUpdate = t() + d_param.door_queue_update_interval;
        }

        // Environment data is refreshed for the current time before steering reads it.
        d_kb.getOccEnvData().update(d_kb, t(), d_dt.doubleValue());

        d_ticks.begin("STEERING CALC");
        d_kb.getPathEstimates().pauseWorkers();
        preMove.d_dt = d_dt.doubleValue();
        // dt is copied into the pre-move proc each step because realtime pacing can change d_dt
        // between steps.
        occUpdator.process(preMove);
        d_kb.getPathEstimates().resumeWorkers();
        for (CameraAgent ca : d_camAgents) {
          ca.preMove(d_kb, d_param, preMove.d_dt);
        }
        d_ticks.end("STEERING CALC");

        d_ticks.begin("UPDATE LOCATION");
        // prepare fixes dt for the whole movement pass, so every agent and camera moves by the
        // same step.
        update.prepare(this);
        occUpdator.process(update);

        for (CameraAgent ca : d_camAgents) {
          ca.update(d_kb, d_param, update.dt);
        }

        d_ticks.end("UPDATE LOCATION");

        d_ticks.begin("UPDATE NODE COUNTS");
        d_kb.updateNodeCounts();
        d_ticks.end("UPDATE NODE COUNTS");

        d_ticks.begin("UPDATE DOORS");
        d_kb.updateDoors(d_dt.doubleValue());
        d_ticks.end("UPDATE DOORS");

        d_ticks.begin("UPDATE ELEVATORS");
        d_kb.getElevatorControl().update(d_kb);
        d_ticks.end("UPDATE ELEVATORS");

        // Runs once each time the cycle-breaker time is reached, then moves that time forward by
        // one interval.
        if (nextCycleInterval <= t()) {
          d_ticks.begin("CYCLE BREAKER");
          d_kb.getCycleBreaker().resolve(d_kb, d_dt.doubleValue(), d_occAgents);
          d_ticks.end("CYCLE BREAKER");

          nextCycleInterval += cycleInterval;
        }

        // -- this step needs to be pushed to end so we produce
        // a final vis frame that shows un-updated state.
        // then after we exit, we will update the positions.
        d_ticks.begin("UPDATE AI");
        // AI runs after movement and before the time advance, as the note above explains.
        occUpdator.process(ai);
        d_ticks.end("UPDATE AI");

        // After this call every time check below uses the end-of-step time.
        updateTime(d_dt); // t() is now t + dt
        // Once done is true it stays true. An empty agent list ends the run only when
        // shutdown_empty is set.
        done = done || (d_param.shutdown_empty && d_occAgents.isEmpty()) || (t() > maxTime);

        d_ticks.begin("CALLBACK");
        checkTimedCallback();
        d_ticks.end("CALLBACK");

        if (d_param.handle_collisions) {
          d_ticks.begin("UPDATE OCC FINDER");
          // now need to prune agents that are now removed so they don't cause
          // race condition next ts (their kd nodes stay around)
          for (OccAgent occ : d_occAgents) {
            if (occ.isDone()) {
              d_kb.getOccFinder().remove(occ);
            }
          }
          d_ticks.end("UPDATE OCC FINDER");
        }

        updateVis();

        d_ticks.begin("WRITE OUTPUT");
        // The last step always writes a vis frame, even when it is not due.
        if (t() >= vis_interval || done) {
          d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
          vis_interval = vis_interval + d_param.dt_vis;
          // Finished agents are pruned only after a frame has recorded them, so each finishing
          // agent appears in the output at least once.
          d_kb.pruneFinishedAgents();

          d_geomHistWriter.writeFrame(d_kb, t());
        }

        if (smoothVoronoi) {
          nodeUpdator.setList(d_kb.getNodes());
        } else {
          // Without smooth_voronoi, density fields are recomputed only on steps that write CSV
          // data.
          nodeUpdator.setList(t() >= csv_interval ? smoothListVoronoi : Collections.<ANode> emptyList());
        }

        d_ticks.begin("UPDATE DENSITY FIELD");
        nodeUpdator.process(nativeSmoothVoronoiProc);
        d_ticks.end("UPDATE DENSITY FIELD");

        // CSV time moves forward by exactly one period per write, so after a large step several
        // writes may be due on consecutive steps until it catches up.
        if (t() >= csv_interval) {
          d_roomUsageWriter.writeFrame(usageData, t());
          d_doorUsageWriter.writeFrame(doorData, t());

          for (OccDataWriter writer : d_occDataWriters) {
            writer.writeFrame(t());
          }

          for (DensityWriter writer : d_densityWriters) {
            writer.writeFrame(d_kb, t());
          }

          csv_interval = csv_interval + d_param.dt_csv_data;
        }
        d_ticks.end("WRITE OUTPUT");

        // Snapshots, both timed and requested, are written only when the INCLUDE_SNAPSHOT system
        // setting is on.
        if( SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT) ) {
          d_ticks.begin("WRITE SNAPSHOT");
          if (t() >= snapshotInterval) {
            // signal snapshot needs write:
            d_writeSnapshot.set(true);
            // Moves past the current time in whole periods so only one snapshot is written. With a
            // period of 60 and a due time of 60 at t=185, it goes 120, 180, 240 and stops.
            do {
              snapshotInterval += d_param.dt_snapshot;
            } while (snapshotInterval < t());
          }

          checkSnapshot();
          d_ticks.end("WRITE SNAPSHOT");          
        }

        // Wall time so far plus the current step, compared with the next wall time at which meta
        // data is due.
        double totTime = modelDataTracker.totTime[0] + timer.curr();
        
        if (totTime >= t_wall_meta_interval || done) {
          
          modelDataTracker.post(this, timer.curr());
          
          // The next post is scheduled dt_wall_meta seconds of wall time after this one.
          t_wall_meta_interval = totTime + d_param.dt_wall_meta;
        }

        // do realtime limiting:

        // compare time take to how long it took:
        if (d_param.realtime) {
          // tSimSlack is the simulated time covered since the loop started, plus any idle time
          // added below.
          double tSimTimeNew = t();
          double tSimTimeDelta = tSimTimeNew - tSimTime;

          tSimTime = tSimTimeNew;
          tSimSlack += tSimTimeDelta;

          // how much time was spent in this time step comared to
          // what was expected?
          d_wallDt = timer.curr();

          // Wall time spent in the loop, excluding step-zero setup, plus this step; the step is
          // not yet added to totTime.
          double tWallTimeTotal = modelDataTracker.totTime[0] - tWallTime + d_wallDt;

          int cmp = theUtil.compare(tWallTimeTotal, tSimSlack, 1e-06);

          if (cmp < 0) {
            // wall clock is behind simulated time, wait for it to catch up.

            // how far behind is the wall clock from simulated time:
            double lag = tSimSlack - tWallTimeTotal;
            // For example, a slack of 1.0 s against 0.9 s of wall time gives a lag of 0.1 s, so
            // the thread waits 100 ms.
            WaitTime wt = split(lag);

            d_ticks.begin("REALTIME CORRECTION");
            synchronized (this) {
              try {
                this.wait(wt.millis, wt.nanos);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            d_ticks.end("REALTIME CORRECTION");

            // After waiting, the next dt follows the wall time of this step but never goes below
            // dt_init.
            d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, d_wallDt));
          } else if (cmp > 0) {
            // wall clock is ahead of simulated time, enlarge dt:

            double maxFramePeriod = 0.2
                // shouldn't increase dt beyond dtMax
                , dtNew = Math.min(maxFramePeriod, d_wallDt) // sec
            ;
            // dt is getting larger. due to realtime aspect
            // we don't want to do any "catch up" like
            // algorithm that tries to use up idle sim time.
            // so those idle times effectively become
            // acceltime!
            if (d_wallDt > d_dt.doubleValue()) {
              tSimSlack += (d_wallDt - d_dt.doubleValue());
            }

            // Never above 0.2 s of simulated time per step, whatever the wall time was.
            d_dt = BigDecimal.valueOf(dtNew);
          }
        }
        // Added after the realtime wait, so the wait is not part of the step's wall time.
        modelDataTracker.addWallTime(timer.curr());

      } // end while(!done)

      // Every CSV-style writer gets one final frame at the end time, even if it was written on the
      // last step.
      d_param.out.println("SIMULATION END");
      d_ticks.begin("WRITE OUTPUT");

      d_roomUsageWriter.writeFrame(usageData, t());
      d_doorUsageWriter.writeFrame(doorData, t());

      for (OccDataWriter writer : d_occDataWriters) {
        writer.writeFrame(t());
      }

      for (DensityWriter writer : d_densityWriters) {
        writer.writeFrame(d_kb, t());
      }
      d_ticks.end("WRITE OUTPUT");

      d_ticks.end("SIMULATION");

      // Open failures for the three end-of-run files are collected so that one missing path does
      // not stop the other files from being written.
      List<Throwable> fileNotFoundCaught = new ArrayList<Throwable>();
      try {
        PrintStream simSummary = Output.openTxtStream(d_param.out_summary);
        printSummary(simSummary, d_kb);
        Output.close(simSummary);
      } catch (FileNotFoundException exc) {
        fileNotFoundCaught.add(exc);
      }

      try {
        // The performance file is written only when the INCLUDE_POUT system setting is on.
        if( SystemProps.get(InfernoPrefs.INCLUDE_POUT) ) {
          PrintStream simPerf = Output.openTxtStream(d_param.out_performance);
          printPerformance(simPerf);
          Output.close(simPerf);
        }
      } catch (FileNotFoundException exc) {
        fileNotFoundCaught.add(exc);
      }

      d_ticks.begin("WRITE OUTPUT");
      try {
        PrintStream occCVSOut = OccDataCumulativeWriter.open(d_param);
        OccDataCumulativeWriter.writeHeader(occCVSOut);
        OccDataCumulativeWriter.writeData(occCVSOut, d_kb, d_kb.getOccStats());
        OccDataCumulativeWriter.close(occCVSOut);
      } catch (FileNotFoundException exc) {
        fileNotFoundCaught.add(exc);
      } finally {
        d_ticks.end("WRITE OUTPUT");
      }

      if (!fileNotFoundCaught.isEmpty()) {
        d_param.out.flush();

        // All but the last failure are printed with their cause chains; the last one is rethrown
        // so the run ends with an error.
        for (int ndx = 0; ndx < fileNotFoundCaught.size() - 1; ndx++) {
          FileNotFoundException exc = (FileNotFoundException) fileNotFoundCaught.get(ndx);
          exc.printStackTrace();
          printException(d_param.err, fileNotFoundCaught.get(ndx));
        }

        throw (FileNotFoundException) fileNotFoundCaught.get(fileNotFoundCaught.size() - 1);
      } else {
        // The summary and console performance report are printed only when every end-of-run file
        // was written.
        printSummary(d_param.out, d_kb);
        printPerformance(System.out); // only print to console
      }

    } catch (CanceledException cancelExc) {
      // A canceled run still prints timing to the console before rethrowing to run().
      printPerformance(System.out); // only print to console

      throw cancelExc;
    } finally {

      // do finalization:
      d_occHistWriter.close();
      // Vis writers and every opened stream are closed even on failure or cancel, and the shared
      // thread pool is stopped.
      d_geomHistWriter.close();

      for (Closeable out : outputStreams) {
        Output.close(out);
      }

      d_kb.getThreadPool().stopAndClearThreads();

    }
  }

  /**
   * Prints one line per exception in the cause chain, outermost first, with the simple class name
   * and message.
   */
  public static void printException(PrintStream out, Throwable thr) {
    Throwable caught = thr;

    while (caught != null) {
      out.println(String.format("[%s] %s", caught.getClass().getSimpleName(), caught.getMessage()));
      caught = caught.getCause();
    }
  }

  /**
   * Converts seconds to the millisecond and nanosecond arguments that Object.wait expects. A lag
   * of 0.0025 s is 2,500,000 ns, giving 2 ms plus 500,000 ns; a lag of 0.0005 s gives 0 ms and
   * 500,000 ns.
   */
  private WaitTime split(double lag) {
    WaitTime time;
    long nanos = (long) (lag * 1000_000_000L);

    if (999_999L < nanos) {
      long millis = nanos / 1000_000L;
      long leftOvers = nanos - millis * 1000_000L;
      time = new WaitTime(millis, (int) leftOvers);
    } else {
      time = new WaitTime(0, (int) nanos);
    }
    return time;
  }

  private void printPerformance(PrintStream out) {
    d_ticks.printSummary(out, "SIMULATION");
  }

  private void checkSnapshot() {
    // getAndSet clears the request before writing, so a request made during the write is kept for
    // the next check.
    if (!d_writeSnapshot.getAndSet(false)) {
      return;
    }

    Param p = d_kb.getParams();
    final String snapshotFilename = d_snapshotWriter.getFilename();
    p.out.printf("Writing snapshot, %s...%n", new File(snapshotFilename).getName());

    try {
      d_snapshotWriter.write(this);
      p.out.println("Snapshot written.");
    } catch (IOException e) {
      p.err.println(String.format("Error writing snapshot: %s->%s%n",
          e, e.getLocalizedMessage()));
      e.printStackTrace();
    }
  }

  /**
   * The exited and not-finished lines appear only while the KB still reports active agents.
   */
  private void printSummary(PrintStream out, KB kb) {
    double tStartup = d_ticks.getTime("STARTUP");
    double tSimulation = d_ticks.getTime("SIMULATION");

    OccStats occStats = kb.getOccStats();
    OccStats.QuantityStats exitTimeStats = occStats.getExitTimeStats(kb);
    OccStats.QuantityStats travelStats = occStats.getTravelDistanceStats(kb);

    out.println();
    out.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
    out.println();
    out.printf(Intl.intl("Simulation:         %s%n"), getBaseName());
    out.printf(Intl.intl("Version:            %s%n"), "2016.1.0229");
    out.printf(Intl.intl("Mode:               %s%n"), getModeDesc());
    out.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
    
    if (!kb.getActiveAgents().isEmpty()) {
      final int numActive = kb.getActiveAgents().size();
      out.printf(Intl.intl("  Exited:           %d%n"), kb.getOccs().size() - numActive);
      out.printf(Intl.intl("  Did not Finish:   %d%n"), numActive);
    }
    
    out.printf(Intl.intl("Exit Times (s):    %n"));
    out.printf(Intl.intl("  Min:              %5.1f%n"), exitTimeStats.min);
    out.printf(Intl.intl("  Max:              %5.1f%n"), exitTimeStats.max);
    out.printf(Intl.intl("  Average:          %5.1f%n"), exitTimeStats.avg);
    out.printf(Intl.intl("  StdDev:           %5.1f%n"), exitTimeStats.stddev);
    out.println();

    out.printf(Intl.intl("Travel Distances (m):    %n"));
    out.printf(Intl.intl("  Min:              %5.1f%n"), travelStats.min);
    out.printf(Intl.intl("  Max:              %5.1f%n"), travelStats.max);
    out.printf(Intl.intl("  Average:          %5.1f%n"), travelStats.avg);
    out.printf(Intl.intl("  StdDev:           %5.1f%n"), travelStats.stddev);

    out.println();
    out.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
    out.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
    out.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);

    if( SystemProps.get(InfernoPrefs.INCLUDE_TOUT) ) {
      out.printf(Intl.intl("Startup Time:       %1.1fs%n"), tStartup);
      out.printf(Intl.intl("CPU Time:           %1.1fs%n"), tSimulation);
    }
    
    out.println();
    out.println(Intl.intl("           ROOM/DOOR   FIRST IN   LAST OUT  TOTAL USE  FLOW AVG."));
    out.println(Intl.intl("                         (s)        (s)      (pers)    (pers/s) "));
    out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));

    for (ANode node : kb.getNodes()) {
      double firstEntrance = node.getTimeFirstPersonEntered();
      double lastExit = node.getTimeLastPersonExited();

      int total = node.getTotalUsage();
      String flow = "         ";

      // Flow is shown only for door nodes used for more than one second. For example, 30 people
      // between 10 s and 30 s gives 1.50 pers/s.
      if (kb.getDoorNodes().contains(node)
          && 1 < lastExit - firstEntrance) {
        flow = String.format("%9.2f", total / (lastExit - firstEntrance));
      }

      out.printf("%-20s  %9.1f  %9.1f  %9d  %s%n", node.name, firstEntrance, lastExit, total, flow);
    }
    out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));
  }

  /**
   * Text after the last file separator in the snapshot base; with no separator, lastIndexOf gives
   * -1 and the whole string is returned.
   */
  private String getBaseName() {
    String snapshotBase = d_param.out_snapshot_base;
    int baseNdx = snapshotBase.lastIndexOf(System.getProperty("file.separator"));
    return snapshotBase.substring(baseNdx + 1);
  }

  /**
   * Steering mode counts as flow-limited when every door is a queueing door.
   */
  private String getModeDesc() {
    if (d_param.reactive_steering) {
      if (d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
        return Intl.intl("Steering (Flow-limited)");
      }

      return Intl.intl("Steering");
    }

    return d_param.handle_collisions ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
  }

  /**
   * Refreshes the finder first, then reports agents that clip the boundary or overlap another
   * agent at their current position.
   */
  private List<OccAgent> getInvalidAgents(double dt) {
    // update the finder with valid occ only...

    d_kb.updateOccFinder(dt);

    List<OccAgent> overlaps = new ArrayList<>();
    for (OccAgent occ : d_occAgents) {
      // we only care about keeping occupants with AI
      // within model. Other CBDOs don't cause any
      // issue with solution proceeding
      if (occ.clipsBoundary(d_kb)) {
        overlaps.add(occ);
      } else if (d_kb.occOverlapsOthers(occ, occ.getPos(), 0.01)) {
        overlaps.add(occ);
      }
    }

    return overlaps;
  }

  @Override
  public synchronized void addObserver(Observer o) {
    super.addObserver(o);
  }

  /**
   * Collects mesh vertices, edges, triangles, agents and node density fields and renders them on
   * the AWT event thread, waiting until the frame is drawn.
   */
  private void updateVis() {
    d_ticks.begin("RENDERER");

    if (d_param.show_vis) {

      final List allRender = new ArrayList<>();

      allRender.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
      allRender.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
      allRender.addAll(Arrays.asList(d_kb.getMesh().getTris()));

      allRender.addAll(d_occAgents);
      for (ANode node : d_kb.getNodes()) {
        allRender.add(node.getDensityField());
      }

      try {
        if (!EventQueue.isDispatchThread()) {
          EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              // Checks for null under the engine lock because closing the window clears the view
              // under the same lock.
              synchronized (Engine.this) {
                if (d_glView != null) {
                  d_glView.render(allRender);
                }
              }
            }
          });
        } else {
          synchronized (this) {
            if (d_glView != null) {
              d_glView.render(allRender);
            }
          }
        }
      } catch (InvocationTargetException exc) {
        exc.printStackTrace();
      } catch (InterruptedException exc) {
        exc.printStackTrace();
      }

    }

    d_ticks.end("RENDERER");
  }

  /**
   * Decides that the run is stuck when, across a window of more than 10 simulated seconds, no
   * active agent made progress. It is only evaluated when meta data is posted.
   */
  private static class StuckChecker {
    private final static double T_STUCK_CHECK = 10; // secs

    private Map<OccAgent, IProgressNote> d_occProgress;
    private double d_lastCheckTime;
    private boolean d_stuck;

    {
      d_occProgress = null;
      d_lastCheckTime = Double.NaN;
      d_stuck = false;
    }

    /**
     * The first call only records a baseline; a comparison runs once more than T_STUCK_CHECK
     * seconds have passed since the last one. For example, a first call at t=5 means the next
     * check happens after t=15.
     */
    private void update(Engine engine) {
      if (d_occProgress == null) {
        // just warm up cache first time invoked:
        d_occProgress = getCurrentProgress(engine.getKB());
      }

      double tSim = engine.t();
      if (Double.isNaN(d_lastCheckTime)) {
        d_lastCheckTime = tSim;
      }

      if (tSim - d_lastCheckTime > T_STUCK_CHECK) {

        Map<OccAgent, IProgressNote> currProgress = getCurrentProgress(engine.getKB());
        d_stuck = checkStuck(engine, tSim, currProgress);
        d_lastCheckTime = tSim;
        d_occProgress = currProgress;
      }
    }

    private Map<OccAgent, IProgressNote> getCurrentProgress(KB kb) {
      Map<OccAgent, IProgressNote> progressMap = new IdentityHashMap<>();
      for (OccAgent occ : kb.getActiveAgents()) {
        progressMap.put(occ, occ.getProgress(kb));
      }

      return progressMap;
    }

    private boolean checkStuck(Engine engine, double tSim, Map<OccAgent, IProgressNote> currProgress) {
      // A change in the number of active agents, or having none, counts as not stuck and starts a
      // new window.
      if (currProgress.size() == 0 || d_occProgress.size() != currProgress.size()) {
        return false;
      }

      for (Map.Entry<OccAgent, IProgressNote> entry : d_occProgress.entrySet()) {
        OccAgent occ = entry.getKey();
        IProgressNote prevProgress = entry.getValue();
        IProgressNote nextProgress = currProgress.get(occ);

        if (nextProgress == null) {
          // make a note, if this occurs at all, it should probably happen
          // _before_ the stuck check starts...
          continue;
        }

        if (nextProgress.isMakingProgress(engine.getKB(), occ, prevProgress)) {
          // if anyone is making progress, we aren't stuck
          return false;
        }
      }

      // none of the occupants have been making pogress, therefore criteria have
      // been met and we can say that simulation is stuck
      return true;
    }

    /**
     * Returns the result of the last completed check, which may be from an earlier window.
     */
    public boolean isStuck(Engine engine) {
      update(engine);

      return d_stuck;
    }
  }

  private static class WaitTime {
    public final long millis;
    public final int nanos;

    public WaitTime(long millis, int nanos) {
      super();
      this.millis = millis;
      this.nanos = nanos;
    }
  }

  /**
   * Keeps the run's total wall time and one stuck checker, and builds the meta messages posted to
   * observers.
   */
  private static class MetaUpdator {
    /**
     * Single-element array so the total can be changed in place; the engine loop reads totTime[0]
     * directly.
     */
    private final double[] totTime;
    private final StuckChecker stuckChecker;

    {
      totTime = new double[] { 0 };
      stuckChecker = new StuckChecker();
    }

    public void post(Engine engine) {
      post(engine, 0.0);
    }

    public void post(Engine engine, double dt) {
      engine.postMessage(mkMetaMap(engine, dt));
    }

    /**
     * Each value is set on its own, so an error in one value is printed and the remaining keys are
     * still filled in.
     */
    public IPropertySet mkMetaMap(final Engine engine, double dt) {
      IPropertySet metaData = new PropertySet();

      safeSet(metaData, META_STATE, new Supplier<State>() {
        @Override
        public State get() {
          if (engine.isFinished()) {
            return State.FINISHED;
          } else if (engine.isPaused()) {
            return State.PAUSED;
          }
          return State.RUNNING;
        }
      });

      metaData.set(META_TIME_TS, engine.d_ts);
      safeSet(metaData, META_TIME_SIM, new Supplier<Double>() {
        @Override
        public Double get() {
          return engine.t();
        }
      });
      metaData.set(META_TIME_WALL, (totTime[0] + dt));
      safeSet(metaData, META_TIME_DT, new Supplier<Double>() {
        @Override
        public Double get() {
          return engine.d_dt.doubleValue();
        }
      });
      safeSet(metaData, META_OCCS_REM, new Supplier<Integer>() {
        @Override
        public Integer get() {
          return engine.d_kb.getActiveAgents().size();
        }
      });

      // The three distance-to-goal values are set together and skipped together if computing them
      // fails.
      try {
        Point3d dtgs = getAllDTGs(engine.d_occAgents);
        metaData.set(META_DTG_MIN, dtgs.x);
        metaData.set(META_DTG_MAX, dtgs.y);
        metaData.set(META_DTG_AVG, dtgs.z);

      } catch (Throwable thr) {
        thr.printStackTrace();
      }

      safeSet(metaData, META_STUCK_STATUS, new Supplier<Boolean>() {
        @Override
        public Boolean get() {
          return stuckChecker.isStuck(engine);
        }
      });

      return metaData;
    }

    /**
     * Prints and swallows any error from the supplier, leaving that key unset in the message.
     */
    private static <T> void safeSet(IPropertySet metaData, IPropertySet.Prop<T> prop, Supplier<T> supplier) {
      try {
        metaData.set(prop, supplier.get());
      } catch (Throwable thr) {
        thr.printStackTrace();
      }
    }

    public void addWallTime(double deltaT) {
      totTime[0] += deltaT;
    }

    /**
     * Returns min, max and average distance to goal packed into x, y and z; an empty list or no
     * agent with a path follower gives all zeros.
     */
    private static Point3d getAllDTGs(List<OccAgent> occs) {
      if (occs.isEmpty()) {
        return new Point3d();
      }

      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
      int count = 0;
      for (OccAgent occ : occs) {
        if (occ.getPathFollow() == null) {
          // probably "finished"
          // so exclude
          continue;
        }
        ++count;
        double d = GoalUtil.distToGoal(occ);
        min = Math.min(d, min);
        max = Math.max(d, max);
        sum += d;
      }

      if (count == 0) {
        return new Point3d(0, 0, 0);
      }

      return new Point3d(min, max, (sum / count));
    }
  }

  private static class AiUpdateProc extends AAgentProc<OccAgent> {
    public AiUpdateProc(Engine engine) {
      super(engine);
    }

    @Override
    protected void process(Engine engine, OccAgent ref, int ndx, int cnt) {
      ref.getAiCore().update(engine, engine.d_kb, ref);
    }
  }

  /**
   * Runs each agent's init and records those that fail; the set is synchronized because agents
   * initialize on several threads.
   */
  private static class InitProc<T extends IAgent> extends AAgentProc<T> {

    public final Set<T> failed;

    {
      failed = Collections.synchronizedSet(new LinkedHashSet<T>());
    }

    public InitProc(Engine engine) {
      super(engine);
    }

    @Override
    protected void process(Engine engine, T ref, int ndx, int cnt) {
      if (!ref.init(engine.d_kb, engine.d_kb.getParams())) {
        failed.add(ref);
      }
    }
  }

  private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
    private double dt;

    public UpdateProc(Engine engine) {
      super(engine);
    }

    /**
     * Must be called before each movement pass so every agent uses the current dt.
     */
    public void prepare(Engine engine) {
      dt = engine.d_dt.doubleValue();
    }

    @Override
    protected void process(Engine engine, T ref, int ndx, int cnt) {
      ref.update(engine.d_kb, engine.d_kb.getParams(), dt);
    }
  }

  private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {

    private double d_dt;

    public PreMoveProc(Engine engine, double dt) {
      super(engine);
      d_dt = dt;
    }

    @Override
    protected void process(Engine engine, T ref, int ndx, int cnt) {
      ref.preMove(engine.d_kb, engine.d_kb.getParams(), d_dt);
    }
  }

  /**
   * Shared base for the agent processors; it skips agents that report done, so finished agents do
   * no further work.
   */
  private abstract static class AAgentProc<T extends IAgent> implements MTListProcessor.IProc<T> {
    private final Engine d_engine;

    public AAgentProc(Engine engine) {
      d_engine = engine;
    }

    @Override
    public void process(T ref, int ndx, int cnt) {
      if (!ref.isDone()) {
        process(d_engine, ref, ndx, cnt);
      }
    }

    protected abstract void process(Engine engine, T ref, int ndx, int cnt);

  }

  /**
   * Thrown by checkCancel to unwind the loop; run() catches it and prints "canceled".
   */
  private class CanceledException extends Exception {
    private static final long serialVersionUID = -7950819412021714212L;
  }

  public static enum State{
    RUNNING,
    PAUSED,
    FINISHED;
  }
}
