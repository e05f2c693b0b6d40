// Stand-in for the host platform's form controls: a panel or toolbar holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    /** The controls inside, in their order on the form. */
    public List<Control> getItems() {
        return items;
    }

    /** Listens to the clicks on this toolbar's items. */
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Clicks an item: each listener gets beforeItemClick, then itemClick. */
    public void fireItemClick(String itemKey) {
        for (ItemClickListener l : itemClickListeners) {
            l.beforeItemClick(new BeforeItemClickEvent(this, itemKey));
        }
        for (ItemClickListener l : itemClickListeners) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
