/*
 * Shows one Engine's global values in six rows, each read fresh on every update by its row index.
 */
package inferno.vis;

import inferno.sim.Engine;

import java.util.Arrays;

/**
 * Shows the engine's global state: time, step, step sizes, agent count and pause state.
 */
public class PropertiesTableGlobal extends AbstractPropertiesTable {

    public PropertiesTableGlobal() {
        super(null);
    }

    @Override
    public void initModel(String name) throws SecurityException, ClassNotFoundException {
        // The order here must match the cases of getValue, which picks each value by row index.
        setProperties(Arrays.asList("time (s)", "time step", "dt (s)", "wall dt (s)", "agents", "paused"));
    }

    @Override
    protected Object getValue(Object obj, int row) throws Exception {
        Engine e = (Engine) obj;
        switch (row) {
            case 0: return e.t();
            case 1: return e.getCurrentTimeStep();
            case 2: return e.getCurrentDt();
            case 3: return e.getPreviousWallDt();
            case 4: return e.getAgentCount();
            // Row 5 and any higher row read the pause flag.
            default: return e.isPaused();
        }
    }
}
