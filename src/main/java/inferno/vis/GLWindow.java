/*
 * Shows a running simulation engine in a Swing window: an OpenGL view sits beside tabbed
 * inspection tables, with two toolbars above and a simulation control strip below. The constructor
 * builds the view and registers hidden density-field filters. It then assembles an ordered list of
 * toolbar items and lays out the window. Toggle actions keep the view's filter registry in step
 * with their own state and re-render after each change. Callers refresh the window through render,
 * which redraws the view and re-reads the tables for the agent most recently passed to
 * updateTables.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.Occupant;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Point3d;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Global;
import thunderheadeng.util.Predicates;

public class GLWindow extends guiFrame {
    private final GLView d_glView;
    /**
     * Ordered toolbar items read by createActionToolBar: a String becomes a label, a null becomes
     * a separator and a BoolAction becomes a toggle button. The field must be filled before the
     * toolbar is built, which the constructor does.
     */
    private final Object[] d_filters;
    private final Engine d_engine;

    /** Properties table for the occupants */
    private PropertiesTableAllFields d_propertiesTableOccupants;
    /** Properties table for the engine */
    private PropertiesTableGlobal d_propertiesTableGlobal;
    /** Properties table for the nodes */
    private PropertiesTableAllFields d_propertiesTableNode;
    /** Properties table for the elevators */
    private PropertiesTableAllFields d_propertiesTableElevator;
    /** Navigate through the mesh */
    private NavigateMeshTable d_navigateMeshTable;
    /** Locally quickest choices of the selected occupant */
    private LocallyQuickestTable d_locallyQuickestTable;
    /** Compare the cost of using each door */
    private LocallyQuickestDoorsTable d_locallyQuickestDoorsTable;
    /** Lane behavior of the selected occupant */
    private PropertiesTableAllFields d_laneBehaviorTable;
    /** Vehicle agent properties */
    private PropertiesTableAllFields d_vehicleAgentTable;

    /**
     * Last agent passed to updateTables, or null when none is selected. render passes it back to
     * updateTables, so the tables keep following the same agent on every frame.
     */
    private OccAgent d_selectedAgent;
    private JLabel d_simTimeLabel;
    private JButton d_pausePlayButton;
    private guiLabel d_nameLbl;
    private JLabel cursorXLabel;
    private JLabel cursorYLabel;
    /**
     * Text of the pause-time field when it last gained focus or when Enter last scheduled a pause.
     * focusLost compares against it to decide whether to schedule.
     */
    private String pauseTimeOrigValue;

    public GLWindow(String sTitle, Engine e) {
        super(sTitle);
        d_engine = e;
        try {
            // The view is opened on the first screen device. A failure is rethrown as an unchecked
            // RuntimeException that carries only the message text.
            d_glView = new GLView(getGD(), getPF(), d_engine);
            // These five density categories start with an always-false predicate. Of them, only
            // VOR_OUTLINE_FILTER gets a toolbar toggle, and only when the engine reports density
            // fields.
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_SUBSAMPLE.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_TRIANGLES.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_VOR.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.TRI_OUTLINE_FILTER.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.VOR_OUTLINE_FILTER.class, Predicates.alwaysFalse());
        } catch (LWJGLException e1) {
            throw new RuntimeException(e1.getMessage());
        }

        // List order is toolbar order. Each FilterAction here uses the three-argument constructor,
        // so it has group id -1 and toggles on its own. Creating a default-off action already
        // registers its filter with the view.
        List filters = new ArrayList();
        filters.addAll(Arrays.asList("Mesh:",
                new FilterAction("Show Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
                new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
                new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
                null,
                "Occ Colors:",
                new FilterAction("Occupants", RendOccAgent.OCC_FILTER.class, true),
                new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
                new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false)));
        // The Voronoi toggle is appended after a null separator, and only when the engine has
        // density fields.
        if (e.hasDensityFields())
            filters.addAll(Arrays.asList(null,
                           new FilterAction("Occ Voronoi", RendVorDensityField.VOR_OUTLINE_FILTER.class, false)));
        d_filters = filters.toArray();

        // The cursor-tool toolbar sits above the filter toolbar in one panel at the top of the
        // frame.
        JPanel toolBarPanel = new JPanel(new BorderLayout());
        toolBarPanel.add(createToolsToolBar(), BorderLayout.NORTH);
        toolBarPanel.add(createActionToolBar(), BorderLayout.SOUTH);
        getContentPane().add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().add(createControlPanel(e), BorderLayout.SOUTH);
        JPanel glViewPanel = new JPanel();
        glViewPanel.setLayout(new BorderLayout());
        // A zero minimum size lets the split-pane divider shrink the GL view as far as the user
        // drags it.
        d_glView.setMinimumSize(new Dimension(0, 0));
        glViewPanel.add(d_glView, BorderLayout.CENTER);

        JSplitPane horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glViewPanel, createTablesPanel());
        horizontalSplit.setOneTouchExpandable(true);

        getContentPane().add(horizontalSplit, BorderLayout.CENTER);

        // pack sizes the frame, the null argument centres it on screen, and DISPOSE_ON_CLOSE
        // disposes only this frame. The frame is made visible last, after all components exist.
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Builds every inspection table and stores those that updateTables refreshes, so it must run
     * before updateTables is first called. The Param table is filled once here and is never
     * refreshed afterwards.
     */
    private Component createTablesPanel() {
        // Label factory that keeps the label's preferred width, fixes its height at 20 pixels and
        // optionally makes the font bold.
        BiFunction<String, Boolean, guiLabel> labelCreator = (text, bold) -> {
            guiLabel lbl = new guiLabel(text);
            if(bold) lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
            lbl.setPreferredSize(new Dimension(lbl.getPreferredSize().width, 20));
            return lbl;
        };

        d_propertiesTableOccupants = new PropertiesTableAllFields(Occupant.class.getName());
        d_propertiesTableGlobal = new PropertiesTableGlobal();
        PropertiesTableAllFields propTableParam = new PropertiesTableAllFields(Param.class.getName());
        propTableParam.update(d_engine.getParam());
        d_propertiesTableNode = new PropertiesTableAllFields(ANode.class.getName());
        d_propertiesTableElevator = new PropertiesTableAllFields(Elevator.class.getName());
        d_navigateMeshTable = new NavigateMeshTable(d_engine.getKB(), this);
        d_locallyQuickestTable = new LocallyQuickestTable(d_engine.getKB());
        d_locallyQuickestDoorsTable = new LocallyQuickestDoorsTable(d_engine.getKB());
        d_laneBehaviorTable = new PropertiesTableAllFields(LaneBehavior.class.getName());
        d_vehicleAgentTable = new PropertiesTableAllFields(VehicleAgent.class.getName());
        d_nameLbl = labelCreator.apply( "", false);


        // Node names serve both as list entries and as map keys. If two nodes share a name, the
        // array lists it twice but the map keeps only the later node. For example, nodes [A, A]
        // give names [A, A] and map A to the second node.
        List<ANode> nodes = d_engine.getKB().getNodes();
        String[] names = new String[nodes.size()];
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            names[i] = nodes.get(i).name;
            map.put(nodes.get(i).name, nodes.get(i));
        }
        SelectionTablePanel selectionTableNodes = new SelectionTablePanel(d_propertiesTableNode, names, map);

        // Elevators are listed and keyed by the name of their discharge node, and the same
        // duplicate-name rule applies.
        List<Elevator> elevators = d_engine.getKB().getElevatorControl().getElevators();
        names = new String[elevators.size()];
        map = new HashMap<>();
        for (int i = 0; i < elevators.size(); i++) {
            names[i] = elevators.get(i).getDischargeNode().name;
            map.put(elevators.get(i).getDischargeNode().name, elevators.get(i));
        }
        SelectionTablePanel selectionTableElevators = new SelectionTablePanel(d_propertiesTableElevator, names, map);

        JPanel localDirectionTable = new JPanel(new BorderLayout());
        localDirectionTable.add(d_locallyQuickestTable.getPanel(), BorderLayout.CENTER);

        JPanel tableDoorsPanel = new JPanel(new BorderLayout());
        tableDoorsPanel.add(d_locallyQuickestDoorsTable.getTable(), BorderLayout.CENTER);
        JLabel tableDoorsLabel = new JLabel("Doors comparison");
        tableDoorsLabel.setFont(tableDoorsLabel.getFont().deriveFont(Font.BOLD));
        // The tooltip gives the meaning of the matrix: an entry of 1 at row i, column j means door
        // i costs more than door j.
        tableDoorsLabel.setToolTipText("(X[i][j] == 1) -> cost(i) > cost(j)");
        tableDoorsPanel.add(tableDoorsLabel, BorderLayout.NORTH);
        tableDoorsPanel.setPreferredSize(new Dimension(300, 300));
        localDirectionTable.add(tableDoorsPanel, BorderLayout.SOUTH);

        guiPanel northPanel = new guiPanel();
        GridBagHelper gbHelper = new GridBagHelper(northPanel);
        gbHelper.d_rowSpace = 1;
        gbHelper.addRow(new Object[]{labelCreator.apply( "Name:", true), d_nameLbl, 0, 1.0});
        gbHelper.finalizeRows();

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(northPanel, BorderLayout.NORTH);

        // Tab order is fixed here. The first three tables are wrapped in scroll panes, while the
        // Lane behavior and Vehicle agent tables are added directly.
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Occupant", new JScrollPane(d_propertiesTableOccupants.getTable()));
        tabs.add("Global", new JScrollPane(d_propertiesTableGlobal.getTable()));
        tabs.add("Param", new JScrollPane(propTableParam.getTable()));
        tabs.add("Nodes", selectionTableNodes.getPanel());
        tabs.add("Elevators", selectionTableElevators.getPanel());
        tabs.add("Navigate mesh", d_navigateMeshTable.getPanel());
        tabs.add("Locally quickest", localDirectionTable);
        tabs.addTab("Lane behavior",  d_laneBehaviorTable.getTable());
        tabs.add("Vehicle agent", d_vehicleAgentTable.getTable());

        panel.add(tabs, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Stores the agent and fans it out to the tables. The occupant goes to the occupant, mesh and
     * locally-quickest tables, and the agent itself goes to the doors table. A null agent clears
     * every per-agent table and blanks the name label. The Global table is refreshed from the
     * engine in both cases.
     */
    public void updateTables(OccAgent selectedAgent) {
        d_selectedAgent = selectedAgent;
        if (d_selectedAgent != null) {
            d_nameLbl.setText(d_selectedAgent.getOcc().name);
            d_propertiesTableOccupants.update(d_selectedAgent.getOcc());
            d_navigateMeshTable.update(d_selectedAgent.getOcc());
            d_locallyQuickestTable.update(d_selectedAgent.getOcc());
            d_locallyQuickestDoorsTable.update(d_selectedAgent);

            // A non-vehicle agent clears the vehicle table, so moving from a vehicle to a
            // pedestrian leaves no stale values.
            if (d_selectedAgent instanceof VehicleAgent) d_vehicleAgentTable.update(d_selectedAgent);
            else d_vehicleAgentTable.update(null);

            // Lane behavior is read from the knowledge base's debug properties under the key
            // "LANE_BEHAVIOR". When no entry is stored the value is null, which clears the table.
            Object o = d_engine.getKB().getProps().getDbgObj(d_selectedAgent.getOcc(), "LANE_BEHAVIOR");
            LaneBehavior laneBehavior = null;
            if (o != null) laneBehavior = (LaneBehavior)o;
            d_laneBehaviorTable.update(laneBehavior);
        }
        else {
            d_nameLbl.setText("");
            d_propertiesTableOccupants.update(null);
            d_navigateMeshTable.update(null);
            d_locallyQuickestTable.update(null);
            d_locallyQuickestDoorsTable.update(null);
            d_laneBehaviorTable.update(null);
            d_vehicleAgentTable.update(null);
        }
        d_propertiesTableGlobal.update(d_engine);
    }

    private JToolBar createToolsToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(false);
        Utils.noToolBarFocus(toolBar);

        // Adds one button per cursor tool, taken from the view's tool manager, in the order
        // getTools returns them.
        for (CursorTool ct : d_glView.getTools()) {
            toolBar.add(d_glView.getToolMgr().getToolbarButton(ct));
        }
        return toolBar;
    }

    private JToolBar createActionToolBar() {
        JToolBar tb = new JToolBar();
        tb.setRollover(false);
        tb.setFloatable(false);
        Utils.noToolBarFocus(tb);

        // Groups are keyed by the boxed group id. Toggles with an id of 0 or more share one
        // ButtonGroup per id, so at most one toggle in a group is selected. A negative id leaves
        // the toggle independent. Every entry in d_filters has id -1, so all its toggles are
        // independent. Items that are not a String, null or a BoolAction are skipped.
        Map groups = new HashMap();
        for (Object item : d_filters) {
            if (item instanceof String) tb.add(new guiLabel((String)item));
            else if (item == null) tb.addSeparator();
            else if (item instanceof BoolAction) {
                JToggleButton tog = new JToggleButton((BoolAction) item);
                int gID = ((BoolAction)item).getGroupID();
                if (gID >= 0) {
                    ButtonGroup grp = (ButtonGroup)groups.get(gID);
                    if (grp == null) {
                        grp = new ButtonGroup();
                        groups.put(gID, grp);
                    }
                    grp.add(tog);
                }
                tb.add(tog);
            }
        }


        return tb;
    }

    /**
     * Builds the bottom strip and assigns d_pausePlayButton, d_simTimeLabel and both cursor
     * labels. render and updateCoordinates depend on these, so this must run during construction
     * first.
     */
    private guiPanel createControlPanel(final Engine e) {
        guiPanel panel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

        // The delay field writes Param.slower on Enter release or when focus is lost, but only
        // when validateData accepts the text. Invalid input leaves the parameter as it was.
        final guiIntField slowerFld = new guiIntField(e.getParam().slower);
        slowerFld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ev) {
                if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (slowerFld.validateData(false, false)) {
                        e.getParam().slower = ((Integer)slowerFld.getValue());
                        slowerFld.selectAll();
                    }
                }
            }
        });
        slowerFld.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent ev) {
                slowerFld.selectAll();
            }

            @Override
            public void focusLost(FocusEvent ev) {
                if (slowerFld.validateData(false, false)) {
                    e.getParam().slower = ((Integer)slowerFld.getValue());
                    slowerFld.selectAll();
                }
            }
        });

        // The button shows ">" while the engine is paused (press to play) and "||" while it runs.
        // Its text is set first from the engine state, flipped at once on each click, and synced
        // again by every render.
        d_pausePlayButton = new JButton();
        updatePausePlayButton();
        d_pausePlayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (e.isPaused()) {
                    d_pausePlayButton.setText("||");
                    e.resume();
                }
                else {
                    d_pausePlayButton.setText(">");
                    e.pause();
                }
            }
        });

        // The label starts at the engine's current time and is updated by render.
        d_simTimeLabel = new JLabel("Sim Time (s): " + Global.format(d_engine.t()));
        d_simTimeLabel.setPreferredSize(new Dimension(150, 10));

        // Step the simulation
        JButton stepButton = new JButton("Step");
        stepButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // A paused engine is resumed, and a PauseEngine event is then queued at the
                // current simulation time. The run started here is therefore stopped by the
                // engine's own event processing.
                if (d_engine.isPaused()) d_engine.resume();

                d_engine.getKB().addEvent(d_engine.t(), new EngineOp.PauseEngine());
            }
        });

        // Pause the simulation -- textbox
        final guiDoubleField pauseTimeTextBox = new guiDoubleField((double)0);
        final JButton pauseTimeButton = new JButton("Pause at this time");
        pauseTimeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                try {
                    // One engine step is taken off the typed time. For example, typing 10.0 with
                    // dt 0.05 queues the pause at 9.95. That target is accepted only if it is not
                    // earlier than the current time: at t = 9.97 it is rejected and the text turns
                    // red. Text that does not parse also turns red.
                    double tgtTime = Double.parseDouble(pauseTimeTextBox.getText()) - d_engine.getCurrentDt();
                    if (tgtTime >= d_engine.t()) {
                        pauseTimeTextBox.setForeground(Color.black);
                        d_engine.getKB().addEvent(tgtTime, new EngineOp.PauseEngine());
                    } else {
                        pauseTimeTextBox.setForeground(Color.red);
                    }
                } catch (NumberFormatException ex) {
                    pauseTimeTextBox.setForeground(Color.red);
                }
            }
        });
        pauseTimeTextBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent ev) {
                // Recording the text on focus gain gives focusLost a baseline, so leaving an
                // unchanged field does nothing.
                pauseTimeTextBox.selectAll();
                pauseTimeOrigValue = pauseTimeTextBox.getText();
            }

            @Override
            public void focusLost(FocusEvent ev) {
                // Leaving the field triggers scheduling only when the text changed since focus was
                // gained or Enter scheduled it, so tabbing through does not queue a duplicate pause.
                if(!pauseTimeTextBox.getText().equals(pauseTimeOrigValue)) {
                    pauseTimeButton.doClick();
                }
            }
        });
        pauseTimeTextBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {
                if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
                    pauseTimeButton.doClick();
                    // Recording the text after Enter stops the following focus loss from queuing a
                    // second pause at the same time.
                    pauseTimeOrigValue = pauseTimeTextBox.getText();
                }
            }
        });

        // Select occupant by name or id
        final JTextField selectAgentFld = new JTextField("occupant's name or id", 15);
        selectAgentFld.setSize(40, selectAgentFld.getHeight());
        // Regaining focus clears the red colour left by a failed lookup.
        selectAgentFld.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent ev) {
                selectAgentFld.selectAll();
                selectAgentFld.setForeground(Color.BLACK);
            }
        });

        final JButton selectAgentButton = new JButton("Select");
        selectAgentFld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {
                if (ev.getKeyCode() == KeyEvent.VK_ENTER) selectAgentButton.doClick();
            }
        });

        // Scans every active agent and matches the text against each name and against each id in
        // decimal form. Each agent whose name matches is selected and passed to updateTables, so
        // if names repeat, the last one fills the tables. Every other agent is deselected. A name
        // match wins over an id match: the text "12" selects the agent named "12" rather than the
        // agent with id 12. With no match at all, every active agent is deselected, the tables
        // keep the previous agent and the field turns red.
        selectAgentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                String agentNameOrId = selectAgentFld.getText();
                boolean foundByName = false;
                OccAgent agentById = null;
                for(OccAgent oa : e.getKB().getActiveAgents()) {
                    if (oa.getOcc().name.equals(agentNameOrId)) {
                        oa.setSelected(true);
                        updateTables(oa);
                        foundByName = true;
                        selectAgentFld.setForeground(Color.BLACK);
                    } else {
                        oa.setSelected(false);
                    }
                    // The id is compared as a decimal string, so "012" does not match id 12.
                    if(String.valueOf(oa.getId()).equals(agentNameOrId)) {
                        agentById = oa;
                    }
                }

                // The id match was deselected during the loop because its name did not match, so
                // it is selected again here.
                if (foundByName == false  && agentById != null) {
                    agentById.setSelected(true);
                    updateTables(agentById);
                    selectAgentFld.setForeground(Color.BLACK);
                }

                if (foundByName == false  && agentById == null) {
                    selectAgentFld.setForeground(Color.RED);
                }
                // Re-rendering shows the new selection at once, even while the engine is paused.
                d_glView.render();
            }
        });

        JPanel selectPanel = new JPanel();
        selectPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Select occupant"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        selectPanel.add(selectAgentButton);
        selectPanel.add(selectAgentFld);

        JPanel simControlPanel = new JPanel();
        simControlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Control simulation"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        simControlPanel.add(d_pausePlayButton);
        simControlPanel.add(stepButton);
        simControlPanel.add(new guiLabel("Delay (ms):"));
        simControlPanel.add(slowerFld);
        simControlPanel.add(d_simTimeLabel);
        simControlPanel.add(pauseTimeButton);
        simControlPanel.add(pauseTimeTextBox);

        JPanel cursorPanel = new JPanel();
        cursorPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Cursor position"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        cursorXLabel = new JLabel("x: ");
        cursorYLabel = new JLabel("y: ");
        cursorPanel.add(cursorXLabel);
        cursorPanel.add(cursorYLabel);
        // The cursor panel is given a fixed preferred size, so the coordinate labels keep their
        // space in the flow layout.
        cursorPanel.setPreferredSize(new Dimension(100, 65));
        panel.add(cursorPanel);
        panel.add(simControlPanel);
        panel.add(selectPanel);


        return panel;
    }

    /**
     * The given list goes only to the view. The tables are refreshed from the stored
     * d_selectedAgent, and the time label and pause button are then synced with the engine.
     */
    public void render(List oaSelected) {
        d_glView.show(oaSelected);
        updateTables(d_selectedAgent);
        d_simTimeLabel.setText("Sim Time (s): " + Global.format(d_engine.t()));

        updatePausePlayButton();
    }

    private void updatePausePlayButton() {
        d_pausePlayButton.setText(d_engine.isPaused() ? ">" : "||");
    }

    /**
     * Always uses the first screen device reported by the local graphics environment.
     */
    private static GraphicsDevice getGD() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
    }

    /**
     * Uses a PixelFormat with default settings.
     */
    private static PixelFormat getPF() {
        return new PixelFormat();
    }

    /**
     * Bind visualization-filter predicates to a toolbar {@link BooleanAction}.
     */
    private class FilterAction extends BoolAction {
        /**
         * Key under which the filter is registered with, or removed from, the view's filter
         * registry.
         */
        private final Class d_filterType;
        /**
         * Predicate registered while the toggle is off. The shorter constructors use
         * DisplayFilter.FILTER_ALL.
         */
        private final Predicate d_filter;

        public FilterAction(String nm, Class filterType, boolean _default) {
            // Constructors chain down to the five-argument one. When omitted, the predicate
            // defaults to FILTER_ALL and the group id to -1.
            this(nm, filterType, DisplayFilter.FILTER_ALL, _default);
        }

        public FilterAction(String nm, Class filterType, boolean _default, int groupID) {
            this(nm, filterType, DisplayFilter.FILTER_ALL, _default, groupID);
        }

        public FilterAction(String nm, Class filterType, Predicate filter, boolean _default) {
            this(nm, filterType, filter, _default, -1);
        }


        public FilterAction(String nm, Class filterType, Predicate filter, boolean _default, int groupID) {
            super(nm, _default, groupID);
            d_filterType = filterType;
            d_filter = filter;
            // A default-off action registers its filter at construction, so the view matches the
            // toggle before anyone clicks. A default-on action registers nothing.
            if (!_default)
                d_glView.getFilters().registerFilter(d_filterType, d_filter);
        }

        @Override
        protected void stateChanged() {
            // Off registers the predicate for this type and on removes it. The view is then
            // re-rendered so the change shows immediately.
            if (!isSelected())
                d_glView.getFilters().registerFilter(d_filterType, d_filter);
            else
                d_glView.getFilters().removeFilter(d_filterType);
            d_glView.render();
        }
    }

    /**
     * {@link BooleanAction} with a button group id; a negative id means no group.
     */
    private class BoolAction extends BooleanAction {
        /**
         * Button group id read by createActionToolBar; a negative value means no group.
         */
        private int d_groupID;

        public BoolAction(String nm, boolean s, int groupID) {
            super(nm, s);
            d_groupID = groupID;
        }

        protected int getGroupID() {
            return d_groupID;
        }
    }

    /**
     * Select the interpolation used by the {@link VorDensityField} renderer.
     */
    private class VDFFilterAction extends BoolAction {
        private final VorDensityField.Interpolation d_interp;

        public VDFFilterAction(String nm, VorDensityField.Interpolation interp) {
            // Starts selected only for the renderer's default interpolation. Group id 1 puts every
            // instance in one shared ButtonGroup when it is placed on the action toolbar.
            super(nm, (interp == VorDensityField.DEF_INTERP), 1);
            d_interp = interp;
        }

        @Override
        protected void stateChanged() {
            // Only the newly selected action sets the interpolation. The action being deselected
            // in the same group just re-renders.
            if (isSelected())
                ((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
            d_glView.render();
        }
    }

    /**
     * Toggle fast search in the {@link VorDensityField} renderer.
     */
    private class VDFFastSearchAction extends BoolAction {
        public VDFFastSearchAction() {
            // Fast search starts enabled and uses no button group.
            super("FS", true, -1);
        }

        @Override
        protected void stateChanged() {
            ((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
            // The renderer is looked up in REND_MAP by the VorDensityField class and cast, then
            // the view is redrawn with the new search setting.
            d_glView.render();
        }
    }

    public GLView getD_glView() {
        return d_glView;
    }

    /**
     * Shows the x and y of the given point formatted by Global.format; z is not shown. The labels
     * exist only after createControlPanel has run in the constructor.
     */
    public void updateCoordinates(Point3d coord) {
        cursorXLabel.setText("x: " + Global.format(coord.x));
        cursorYLabel.setText("y: " + Global.format(coord.y));
    }
}
