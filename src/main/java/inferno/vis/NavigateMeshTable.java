/*
 * Shows, for one occupant, a table of candidate movement directions, with one cost column per
 * navigation behavior plus a total, and a list of high-cost occupants underneath. update reads the
 * occupant's NAVMESH_DIR debug object and writes one row per direction via addRow. It then
 * highlights the best direction through the HIGHLIGHTED_ROW client property and refills the list.
 * Picking a name in the list selects the matching active agents, deselects the rest, refreshes the
 * window's tables and re-renders the view.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class NavigateMeshTable extends AbstractTable {

    private JList d_highCostOccsList;
    private KB d_kb;
    private inferno.vis.GLWindow d_glWindow;
    private String d_selectedAgentName;
    private JPanel d_panel = new JPanel(new BorderLayout());
    private JLabel d_label = new JLabel("Showing results for: ");

    public NavigateMeshTable(KB kb, inferno.vis.GLWindow glWindow) {
        d_kb = kb;
        d_glWindow = glWindow;

        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));

        d_highCostOccsList = new JList();
        // Horizontal wrap with a fixed preferred size lays the names out in rows across a small
        // area.
        d_highCostOccsList.setPreferredSize(new Dimension(100, 100));
        d_highCostOccsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        d_highCostOccsList.setName("High cost occupants");

        d_highCostOccsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Null when the selection is cleared, as on a reset, so nothing changes then.
                String agentName = (String) d_highCostOccsList.getSelectedValue();
                if (agentName != null) {
                    // Every active agent whose name matches is selected and gets its tables
                    // refreshed; all other agents are deselected.
                    for (OccAgent agent : d_kb.getActiveAgents()) {
                        if (agent.getOcc().name.equals(agentName)) {
                            agent.setSelected(true);
                            d_glWindow.updateTables(agent);
                        } else {
                            agent.setSelected(false);
                        }
                    }
                    // Renders once after the loop so the new selection shows in the view.
                    d_glWindow.getD_glView().render();


                }
            }
        });

        d_panel.add(d_label, BorderLayout.NORTH);
        d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);

        // add southern panel
        JPanel southernPanel = new JPanel(new BorderLayout());
        Border titledBorder = BorderFactory.createTitledBorder("High cost occupants");
        southernPanel.setBorder(BorderFactory.createCompoundBorder(
                titledBorder, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        southernPanel.add(d_highCostOccsList, BorderLayout.WEST);

        d_panel.add(southernPanel, BorderLayout.SOUTH);
    }

    @Override
    public void initModel(String agentName) throws SecurityException, ClassNotFoundException {
        // Columns are dir, then each Behavior's description in enum order, then total; four
        // behaviors would give six columns.
        List<String> columns = new ArrayList<String>();
        columns.add("dir");
        for (NavigateMeshData.Behavior behave : NavigateMeshData.Behavior.values()) {
            columns.add(behave.desc);
        }
        columns.add("total");
        d_columnNames = theUtil.toArray(columns, String.class);
        // Fixed at 15 rows; addRow writes row i for the i-th direction.
        d_values = new Object[15][d_columnNames.length];
    }

    @Override
    public void update(List<Object> args) {
        if (args != null) {
            // Blanks every cell first, so rows left from an occupant with more directions do not
            // linger.
            clearTable();

            IProps propsProvider = d_kb.getProps();

            Occupant occupant = (Occupant) args.get(0);

            Serializable dataObj;
            List<NavigateMeshData.DirData> dirData;

            // Collect data
            int i = 0;
            dataObj = propsProvider.getDbgObj(occupant, "NAVMESH_DIR");
            // Without the debug object the table stays blank, and the label and list keep their
            // previous content.
            if (dataObj != null) {

                dirData = ((NavigateMeshData) dataObj).getData();

                for (NavigateMeshData.DirData data : dirData) {
                    // add each row
                    addRow(data, i++);
                }

                d_selectedAgentName = occupant.name;
                updateLabel();
                // The best direction's index in the direction list is also its row index, since
                // rows are written in that same order.
                d_table.putClientProperty("HIGHLIGHTED_ROW", ((NavigateMeshData) dataObj).getBestDirIndex());
                d_table.repaint();
                showHighCostOccs(((NavigateMeshData) dataObj).getHighCostOccs());
            }
        } else {

            clearTable();
            d_selectedAgentName = "";
            updateLabel();
            // Only the selection is cleared; the list entries stay until the next update with data
            // replaces the model.
            d_highCostOccsList.clearSelection();
            d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
            d_table.repaint();
        }
    }

    private void clearTable() {
        // Uses the table's current row and column counts, so it blanks whatever size the model
        // has.
        for (int i = 0; i < d_table.getRowCount(); i++) {
            for (int j = 0; j < d_table.getColumnCount(); j++) {
                d_table.setValueAt("", i, j);
            }
        }
    }

    private void updateLabel() {
        d_label.setText("Showing results for: " + d_selectedAgentName);
    }

    /**
     * Writes the direction in column 0, then each cost in array order from column 1, then the
     * total after the last cost; three costs put the total in column 4.
     */
    private void addRow(NavigateMeshData.DirData data, int i) {
        int j = 0;
        d_table.setValueAt(format(data.dir), i, j++);
        for (int k = 0; k < data.costs.length; k++) {
            d_table.setValueAt(Global.format(data.costs[k]), i, j++);
        }
        d_table.setValueAt(Global.format(data.total), i, j++);
    }

    private void showHighCostOccs(List<OccAgent> agents) {
        // A fresh model replaces the old one, so names from the previous occupant are dropped.
        DefaultListModel model = new DefaultListModel();
        agents.forEach(a -> model.addElement(a.getOcc().name));
        d_highCostOccsList.setModel(model);
    }

    public JList getHighCostOccsList() {
        return d_highCostOccsList;
    }

    public Component getPanel() {
        return d_panel;
    }

}
