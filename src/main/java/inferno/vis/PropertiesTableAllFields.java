package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every instance field of a class (its own and inherited ones), found by reflection, with
 * its value in the object last given to update.
 */
public class PropertiesTableAllFields extends AbstractPropertiesTable {

    // Set by initModel during the super constructor, so it must have no initializer.
    private List<Field> d_fields;

    public PropertiesTableAllFields(String className) {
        super(className);
    }

    @Override
    public void initModel(String className) throws SecurityException, ClassNotFoundException {
        d_fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Class k = Class.forName(className); k != null && k != Object.class; k = k.getSuperclass()) {
            int at = 0;
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) {
                    // A superclass's fields go before those of its subclasses.
                    d_fields.add(at, f);
                    names.add(at++, f.getName());
                }
            }
        }
        setProperties(names);
    }

    @Override
    protected Object getValue(Object obj, int row) throws Exception {
        return d_fields.get(row).get(obj);
    }
}
