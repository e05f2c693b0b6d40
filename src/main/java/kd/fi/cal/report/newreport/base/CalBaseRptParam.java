package kd.fi.cal.report.newreport.base;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The filter values every costing report's param shares: the material categories chosen on the
 * panel and the balance dimensions that are no report column.
 */
public class CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectCollection matcategory;

    /**
     * Starts as an empty set, so a param whose balance dimensions were never mapped yields an
     * empty set rather than null.
     */
    private Set<String> otherBalDims = new HashSet<>(16);

    public DynamicObjectCollection getMatcategory() {
        return matcategory;
    }

    public void setMatcategory(DynamicObjectCollection matcategory) {
        this.matcategory = matcategory;
    }

    /**
     * Drops the material categories once the report no longer filters on them.
     */
    public void closeMaterialCategory() {
        // Afterwards the param reads as if the panel had no category field, which also leaves the
        // categories null.
        this.matcategory = null;
    }

    /**
     * The balance dimensions of the new balance table that are no A, B or C column; never null.
     */
    public Set<String> getOtherBalDims() {
        return otherBalDims;
    }

    public void setOtherBalDims(Set<String> otherBalDims) {
        this.otherBalDims = otherBalDims;
    }
}
