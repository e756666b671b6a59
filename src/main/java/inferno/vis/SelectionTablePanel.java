/*
 * Pairs a properties table with a combo box of item names and shows the table below the box. Each
 * item name maps through itemValues to the object passed to the table's update. That happens once
 * for the initial selection when the panel is built, and again whenever the user picks an item.
 * The combo box's renderer uses each entry's full text as its tooltip.
 */
package inferno.vis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class SelectionTablePanel {

    private JPanel panel;

    public SelectionTablePanel(AbstractPropertiesTable table, String[] items, HashMap<String, Object> itemValues) {
        final JComboBox combobox = new JComboBox(items);
        // The prototype fixes the box width to that string's length, so longer names are cut off
        // in the box and can be read in full from the tooltip.
        combobox.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxx");

        // With no items the selection is null, and HashMap's get then returns the value stored
        // under a null key, normally null.
        Object initialValue = itemValues.get(combobox.getSelectedItem());

        table.update(initialValue); // kick start
        combobox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                table.update(itemValues.get(combobox.getSelectedItem()));
            }
        });

        ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
        combobox.setRenderer(renderer);
        // The tooltips are the item names themselves, in the same order as the combo entries.
        renderer.setTooltips(Arrays.asList(items));

        // add combobox
        JPanel comboboxPanel = new JPanel(new BorderLayout());
        Border titledBorder = BorderFactory.createTitledBorder("Select a node");
        comboboxPanel.setBorder(BorderFactory.createCompoundBorder(
                titledBorder, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        comboboxPanel.add(combobox, BorderLayout.CENTER);

        // add table
        this.panel = new JPanel(new BorderLayout());
        panel.add(comboboxPanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(table.getTable()), BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Renderer that sets the popup list's tooltip to the text of the entry being rendered.
     */
    public class ComboboxToolTipRenderer extends DefaultListCellRenderer {

        List<String> tooltips;

        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {

            JComponent comp = (JComponent) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

            // Index -1 is the combo box's own display cell, which has no list entry, so only real
            // entries set a tooltip.
            if (-1 < index && null != value && null != tooltips) {
                list.setToolTipText(tooltips.get(index));
            }
            return comp;
        }

        public void setTooltips(List<String> tooltips) {
            this.tooltips = tooltips;
        }
    }
}
