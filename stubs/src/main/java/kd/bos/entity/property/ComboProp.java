// Stand-in for the host platform's metadata: a field with a fixed list of items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> items;

    public ComboProp(String name, String displayName, List<ValueMapItem> items) {
        super(name, displayName);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
