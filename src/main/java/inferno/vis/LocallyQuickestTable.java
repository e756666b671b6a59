/*
 * Shows, for one occupant, a row per candidate local target of the locally-quickest steering: its
 * global target, local distance and time, the remaining global distance, and their total. update
 * reads four debug objects for the occupant. addRows then calls addRow once per target-info entry,
 * matching each target to its cost entry through findTcc. The best target's row is marked through
 * the table's HIGHLIGHTED_ROW client property, and a bold label above the table names the
 * occupant.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable {

    private KB d_kb;
    private String d_selectedAgentName;
    private JPanel d_panel = new JPanel(new BorderLayout());
    private JLabel d_label = new JLabel("Showing results for: ");
    /**
     * Row cursor shared by the addRow calls; it is reset to 0 when new target info arrives and
     * advanced after each row is written.
     */
    private int d_rowIndex;

    public LocallyQuickestTable(KB kb) {
        d_kb = kb;

        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
        d_panel.add(d_label, BorderLayout.NORTH);
        d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
    }

    @Override
    public void initModel(String agentName) throws SecurityException, ClassNotFoundException {
        d_columnNames = new String[]{"loc target", "glob target", "local dist",
                "local time", "global dist", "dist total"};
        // Starts with a single blank row; addRows resizes the values to one row per target.
        d_values = new Object[1][d_columnNames.length];
    }

    @Override
    public void update(List<Object> args) {
        if (args != null) {

            IProps propsProvider = d_kb.getProps();

            // The first argument must be an Occupant, unlike LocallyQuickestDoorsTable, which
            // takes an OccAgent.
            Occupant occupant = (Occupant) args.get(0);

            Serializable targetInfoObj;
            List<LocallyQuickest.TargetCostComparer> tccList = null;
            Map<ILocalTarget, LocallyQuickest.TargetInfo> targetInfos = null;
            Map<ILocalTarget, LocallyQuickest.TargetEval> targetEvals = null;

            ILocalTarget bestTarget = null;

            // Collect data
            targetInfoObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_TARGETINFO");

            Serializable tccListObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_TARGETCOSTS");
            if (tccListObj != null) {
                tccList = (List<LocallyQuickest.TargetCostComparer>) tccListObj; // cast to list of TCC
            }

            if (targetInfoObj != null) {
                targetInfos = (Map<ILocalTarget, LocallyQuickest.TargetInfo>) targetInfoObj; // cast to map of (ILocalTarget, TargetInfo)

                // The cursor is reset here, before addRows runs, so the new rows start at the top.
                d_rowIndex = 0;
            }
            
            Serializable targetEvalsObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_TARGETEVALS");
            if (targetEvalsObj != null) {
                targetEvals = (Map<ILocalTarget, LocallyQuickest.TargetEval>) targetEvalsObj; // cast to map of (ILocalTarget, TargetEval)
            }

            // Get best target
            Serializable bestTargetObj = propsProvider.getDbgObj(occupant, "LOCQUICKEST_BEST");
            if (bestTargetObj != null) {
                bestTarget = (ILocalTarget) bestTargetObj; // cast to ILocalTarget
            }

            // Rows are rebuilt only when target info, best target and evaluations are all present;
            // the cost list may be missing. When any of the three is missing, the old rows and
            // label stay, though the table is still repainted.
            if ((targetInfos != null) && (bestTarget != null) && (targetEvals != null)) {
                // add each row
                addRows(targetInfos, tccList, bestTarget, targetEvals);

                d_selectedAgentName = occupant.name;

                updateLabel();
            }

            d_table.repaint();
        } else {
            d_values = new Object[1][d_columnNames.length];

            d_selectedAgentName = "";

            updateLabel();

            d_table.repaint();
        }
    }

    /**
     * Adds up the entries of a local time estimate; an empty array gives 0.0.
     */
    private double sum(double[] ds) {
        double result = 0.0;

        for (double d : ds) {
            result += d;
        }

        return result;
    }

    private void addRows(Map<ILocalTarget, LocallyQuickest.TargetInfo> targetInfos,
                         List<LocallyQuickest.TargetCostComparer> tccList, ILocalTarget bestTarget,
                         Map<ILocalTarget, LocallyQuickest.TargetEval> targetEvalMap) {

        // Clears the highlight first so that it stays off if the best target has no entry in the
        // map.
        d_table.putClientProperty("HIGHLIGHTED_ROW", -1);

        // One row per target-info entry, filled in the map's iteration order.
        d_values = new Object[targetInfos.size()][d_columnNames.length];

        for (Map.Entry<ILocalTarget, LocallyQuickest.TargetInfo> entry : targetInfos.entrySet()) {
            addRow(entry.getKey(), entry.getValue(),
                    findTcc(entry.getKey(), tccList), bestTarget, targetEvalMap.get(entry.getKey()));
        }
    }

    /**
     * Linear search by equals. Returns null when the list is null or holds no cost entry for the
     * target, which sends addRow to its fallback columns.
     */
    private LocallyQuickest.TargetCostComparer findTcc(ILocalTarget target, List<LocallyQuickest.TargetCostComparer> tccList) {
        if (tccList == null) return null;

        for (LocallyQuickest.TargetCostComparer tcc : tccList) {
            if (tcc.target.equals(target)) {
                return tcc;
            }
        }

        return null;
    }

    private void addRow(ILocalTarget target, LocallyQuickest.TargetInfo ti,
                        LocallyQuickest.TargetCostComparer tcc, ILocalTarget bestTarget, LocallyQuickest.TargetEval targetEval) {

        if (target.equals(bestTarget)) {
            d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);
        }

        // The column index advances with each value written, so the six columns fill in order
        // whichever branch is taken.
        int i = 0;
        d_table.setValueAt(target, d_rowIndex, i++);
        d_table.setValueAt(ti.target, d_rowIndex, i++);
        if (tcc != null) {
            // With a cost entry such as local distance 3.0, time estimates {1.0, 2.5} and tail
            // distance 7.5, the row shows 3.0, 3.5, 7.5 and a total of 10.5.
            d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, i++);
            d_table.setValueAt(Global.format(sum(tcc.localTimeEst)), d_rowIndex, i++);
        } else {
            // Without a cost entry, the evaluation's path length estimate stands in for the local
            // distance, unformatted, and the time is shown as NA.
            d_table.setValueAt(targetEval.pathLenEst, d_rowIndex, i++);
            d_table.setValueAt("NA", d_rowIndex, i++);
        }
        d_table.setValueAt(Global.format(ti.tailInfo.dist), d_rowIndex, i++);
        if (tcc != null) {
            d_table.setValueAt(Global.format(tcc.localDist + ti.tailInfo.dist), d_rowIndex, i++);
        } else {
            d_table.setValueAt(targetEval.pathLenEst + ti.tailInfo.dist, d_rowIndex, i++);
        }
        // Notifies the model after each row so the view picks up the new values.
        d_tableModel.fireTableDataChanged();
        d_rowIndex++;
    }

    private void updateLabel() {
        d_label.setText("Showing results for: " + d_selectedAgentName);
    }

    public Component getPanel() {
        return d_panel;
    }

}
