package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * The filter of the estimate detail reports (inbound and outbound estimates) as their query side
 * reads it. {@link EstimateDtlRptHelper} fills it from the panel; the panel then adds the
 * warehouse groups and, on the outbound panel, the track number of the query filter. Base data
 * are held by id; an empty set leaves that dimension unrestricted. The material categories are the
 * base param's.
 */
public class EstimateDtlRptParam extends CalBaseRptParam {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so the helper fills the fields directly. The sets start empty, so a field
     * left unread restricts nothing.
     */
    Set<Long> calOrgIds = new LinkedHashSet<>();
    Set<Long> costAccountIds = new LinkedHashSet<>();

    /**
     * The period range: ids, year * 100 + number (e.g. 202401), and the dates from the start
     * period's first day to the end period's last.
     */
    Long startPeriodId;
    Long endPeriodId;
    /**
     * 0 when the panel has no such period; the matching id field is then null.
     */
    int startPeriod;
    int endPeriod;
    Date startDate;
    Date endDate;

    Set<Long> storageOrgIds = new LinkedHashSet<>();
    Set<Long> warehouseIds = new LinkedHashSet<>();
    Set<Long> locationIds = new LinkedHashSet<>();

    /** The chosen warehouse groups with their sub-groups; {0} asks for warehouses without a group. */
    private Set<Long> warehsGroupSet = new LinkedHashSet<>();

    Long materialGroupStandardId;
    Set<Long> materialGroupIds = new LinkedHashSet<>();

    /** The chosen materials; with a range end, the range from the one chosen material to it. */
    Set<Long> materialIds = new LinkedHashSet<>();
    /**
     * Read from materialto; null when the panel has no range end.
     */
    Long materialToId;

    Set<Long> supplierIds = new LinkedHashSet<>();
    Set<Long> customerIds = new LinkedHashSet<>();
    Long customerToId;
    Set<Long> billTypeIds = new LinkedHashSet<>();

    /** The owner type (bos_org, bd_supplier or bd_customer) and the owners chosen for that type. */
    String ownerType;
    /**
     * The helper always assigns a new set here, possibly empty, never null.
     */
    Set<Long> ownerIds = new LinkedHashSet<>();

    Set<Long> trackNumberIds = new LinkedHashSet<>();

    /** The track number of the query filter; 0 when there is none. */
    private long trackNumberId;

    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public long getTrackNumberId() {
        return trackNumberId;
    }

    /**
     * A primitive, so "no track number" is 0, never null.
     */
    public void setTrackNumberId(long trackNumberId) {
        this.trackNumberId = trackNumberId;
    }
}
