/*
 * Fills a square grid that compares every pair of locally-quickest targets recorded for one agent.
 * update reads the agent's target-cost list and best target from the knowledge base's debug
 * properties, and updateDoorsTable sorts that list and writes the grid. Row 0 and column 0 carry
 * target names, and each other cell holds the result of comparing its row target with its column
 * target. A null argument list resets the grid to a single column and clears the selected name.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocallyQuickestDoorsTable extends AbstractTable {

    /**
     * Name of the occupant last shown; set on each non-null update and cleared on reset.
     */
    private String d_selectedAgentName;

    public LocallyQuickestDoorsTable(KB kb) {
        super(kb);
    }

    @Override
    public void initModel(String agentName) throws SecurityException, ClassNotFoundException {
        d_values = new Object[1][1];
        d_columnNames = new String[1];
        d_columnNames[0] = "0";
    }

    @Override
    public void update(List<Object> args) {
        if (args != null) {

            IProps propsProvider = d_kb.getProps();

            // The first argument must be an OccAgent; any other type fails the cast.
            OccAgent agent = (OccAgent) args.get(0);
            Occupant occupant = agent.getOcc();

            List<LocallyQuickest.TargetCostComparer> tccList = null;
            ILocalTarget bestTarget = null;

            // Collect data
            Serializable tccListObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_TARGETCOSTS");
            if (tccListObj != null) {
                tccList = (List<LocallyQuickest.TargetCostComparer>) tccListObj; // cast to list of TCC
            }

            // Get best target
            Serializable bestTargetObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_BEST");
            if (bestTargetObj != null) {
                bestTarget = (ILocalTarget) bestTargetObj; // cast to ILocalTarget
            }

            d_selectedAgentName = occupant.name;

            // Without a cost list the previous grid stays on screen, though the selected name is
            // still updated.
            if (tccList != null) {
                updateDoorsTable(tccList, bestTarget, agent);

                d_table.repaint();
            }
        } else {
            d_values = new Object[1][1];
            d_columnNames = new String[1];
            d_columnNames[0] = "0";
            d_tableModel.setColumnCount(1);

            d_selectedAgentName = "";

            d_table.repaint();
        }
    }

    private void updateDoorsTable(List<LocallyQuickest.TargetCostComparer> tccList,
                                  ILocalTarget bestTarget, OccAgent occAgent) {

        // Force an order to the table
        Collections.sort(tccList, new Comparator<LocallyQuickest.TargetCostComparer>() {
            @Override
            public int compare(LocallyQuickest.TargetCostComparer c1, LocallyQuickest.TargetCostComparer c2) {
                return c1.target.toString().compareTo(c2.target.toString());
            }
        });

        // One extra row and column hold the headers, so three targets give a four by four grid
        // with names in row 0 and column 0.
        d_values = new Object[tccList.size()+1][1];
        if (d_tableModel.getColumnCount() > tccList.size()+1) {
            d_tableModel.setColumnCount(tccList.size()+1);
        }
        for (int i = 0; i < tccList.size(); i++) {

            //set first column to desc
            d_table.setValueAt(tccList.get(i).target.toString(), i+1, 0);

            for (int j = 0; j < tccList.size(); j++) {
                // Columns are added as needed; those past the targets were dropped above, so a
                // later update with fewer targets keeps no stale trailing columns.
                if (d_tableModel.getColumnCount() <= j+1) {
                    d_tableModel.addColumn(j, new Object[tccList.size()]);
                }

                // Column header names are written only once, while the first target's row is
                // filled.
                if (i == 0) {
                    d_tableModel.setValueAt(tccList.get(j).target.toString(), i, j + 1);
                }
                // The diagonal is skipped because a target is not compared with itself, so those
                // cells keep whatever they held.
                if (i != j) {
                    d_tableModel.setValueAt(tccList.get(i).compareTo(d_kb, occAgent, bestTarget, tccList.get(j)), i + 1, j + 1);
                }
                d_tableModel.fireTableDataChanged();
            }
        }
    }
}
