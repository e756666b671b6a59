package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Global;

/**
 * Base of the debug view's tables. A subclass sets the column names and the cell array in
 * {@link #initModel(String)}, which runs before the table is built; the table model then reads
 * {@code d_values} live, so a subclass may replace the array at any time. The row named by the
 * table's client property "HIGHLIGHTED_ROW" (an Integer, -1 for none) is highlighted.
 */
public abstract class AbstractTable {

    private static final Color HIGHLIGHT = new Color(255, 230, 140);

    protected KB d_kb;
    protected String[] d_columnNames;
    protected Object[][] d_values;
    protected DefaultTableModel d_tableModel;
    protected JTable d_table;

    public AbstractTable() {
        this(null, null);
    }

    public AbstractTable(KB kb) {
        this(kb, null);
    }

    /** Builds the table; {@code name} is handed to {@link #initModel(String)}. */
    protected AbstractTable(KB kb, String name) {
        d_kb = kb;
        try {
            initModel(name);
        } catch (ClassNotFoundException exc) {
            throw new IllegalArgumentException(exc);
        }

        d_tableModel = new Model();
        d_table = new JTable(d_tableModel);
        d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
        d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Object hl = table.getClientProperty("HIGHLIGHTED_ROW");
                if (!isSelected)
                    c.setBackground(Integer.valueOf(row).equals(hl) ? HIGHLIGHT : table.getBackground());
                return c;
            }
        });
    }

    /** Sets {@code d_columnNames} and {@code d_values}; called once, before the table exists. */
    public abstract void initModel(String name) throws SecurityException, ClassNotFoundException;

    /** Shows the data for the given arguments, or clears the table for null. */
    public abstract void update(List<Object> args);

    /** Shows the data for one object, or clears the table for null. */
    public void update(Object o) {
        update(o == null ? null : Collections.singletonList(o));
    }

    public JTable getTable() {
        return d_table;
    }

    protected String format(Vector3d v) {
        if (v == null)
            return "";
        return "(" + Global.format(v.x) + ", " + Global.format(v.y) + ", " + Global.format(v.z) + ")";
    }

    /**
     * Cells live in {@code d_values}; a row is widened when a cell past its end is set, and a
     * cell past the end of its row reads as empty. Columns are those of the DefaultTableModel
     * (column names, addColumn, setColumnCount).
     */
    private class Model extends DefaultTableModel {
        Model() {
            super(d_columnNames, 0);
        }

        @Override
        public int getRowCount() {
            return d_values == null ? 0 : d_values.length;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Object[] r = d_values[row];
            return column < r.length ? r[column] : null;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column >= d_values[row].length)
                d_values[row] = Arrays.copyOf(d_values[row], column + 1);
            d_values[row][column] = value;
            fireTableCellUpdated(row, column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
