// Stand-in for the host platform's filter conditions: turns a filter grid's rows into a QFilter.
package kd.bos.entity.filter;

import kd.bos.algo.Values;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Builds the QFilter: rows join left to right by their logic ("1" or, else and); equal types
     * compare with the first value, null types test for null. Date fields take text dates.
     */
    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = rowFilter(row);
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic())) {
                qFilter = qFilter.or(f);
            } else {
                qFilter = qFilter.and(f);
            }
        }
    }

    /** The filter built, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    private QFilter rowFilter(SimpleFilterRow row) {
        CompareTypeEnum type = CompareTypeEnum.of(row.getCompareType());
        if (type == null) {
            throw new IllegalArgumentException("Unknown compare type: " + row.getCompareType());
        }
        switch (type) {
            case ISNULL:
            case COMBOBOXISNULL:
            case ITEMCLASSISNULL:
                return new QFilter(row.getFieldName(), "is null", null);
            default:
                Object value = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
                if (entityType != null && entityType.findProperty(row.getFieldName()) instanceof DateTimeProp) {
                    value = Values.toDate(value);
                }
                return new QFilter(row.getFieldName(), "=", value);
        }
    }
}
