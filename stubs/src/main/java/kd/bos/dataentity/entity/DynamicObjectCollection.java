// Stand-in for the host platform's data entity: the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject();
        add(obj);
        return obj;
    }
}
