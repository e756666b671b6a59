package inferno.vis;

import java.util.List;

import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

/**
 * A two-column table of named properties of one object: column 0 holds the names set in
 * {@link #initModel(String)}, column 1 the values read by {@link #getValue(Object, int)} on each
 * update.
 */
public abstract class AbstractPropertiesTable extends AbstractTable {

    protected AbstractPropertiesTable(String name) {
        super(null, name);
    }

    /** Sets one row per property name; for use in initModel. */
    protected void setProperties(List<String> names) {
        d_columnNames = new String[] { "Property", "Value" };
        d_values = new Object[names.size()][2];
        for (int i = 0; i < names.size(); i++)
            d_values[i][0] = names.get(i);
    }

    /** The value of the property in row {@code row} of {@code obj}. */
    protected abstract Object getValue(Object obj, int row) throws Exception;

    @Override
    public void update(List<Object> args) {
        Object obj = (args == null) ? null : args.get(0);
        for (int i = 0; i < d_values.length; i++) {
            String text = "";
            if (obj != null) {
                try {
                    text = toText(getValue(obj, i));
                } catch (Exception exc) {
                    text = exc.toString();
                }
            }
            d_values[i][1] = text;
        }
        d_tableModel.fireTableDataChanged();
    }

    private static String toText(Object v) {
        if (v instanceof Double || v instanceof Float)
            return Global.format(((Number) v).doubleValue());
        if (v instanceof Tuple3d) {
            Tuple3d t = (Tuple3d) v;
            return "(" + Global.format(t.x) + ", " + Global.format(t.y) + ", " + Global.format(t.z) + ")";
        }
        return String.valueOf(v);
    }
}
