// Stand-in for the host platform's metadata helpers: the fields of an entity a filter grid can offer.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {

    /**
     * One map per filterable field, with "fieldName" and "caption"; a base data field also offers
     * its ".number" and ".name".
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            cols.add(column(p.getName(), p.getDisplayName().getLocaleValue()));
            if (p instanceof BasedataProp) {
                cols.add(column(p.getName() + ".number", p.getDisplayName().getLocaleValue() + ".number"));
                cols.add(column(p.getName() + ".name", p.getDisplayName().getLocaleValue() + ".name"));
            }
        }
        return cols;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        return col;
    }
}
