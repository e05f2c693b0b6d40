/*
 * Holds the selection values for a difference analysis report query in one serializable bean;
 * there is no logic or validation, every field is set and read through a plain setter and getter
 * pair, and no method depends on another or on call order.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class DiffAnalysisRptParam implements Serializable {

    /**
     * Pinned so a serialized instance keeps matching this class after recompilation; serialization
     * also requires any list assigned to auxptyIds to be serializable itself, while Date and the
     * boxed Longs already are.
     */
    private static final long  serialVersionUID = 1L;
    private Long calOrgId;
    private Long costAccountId;
    private Long storageOrgId;
    private Long warehouseId;
    private Long locationId;
    private Long materialId;
    private Long periodId;
    /**
     * Primitive, unlike the boxed ids around it, so it starts at 0 rather than null and an unset
     * period number reads the same as an explicit 0; it is stored apart from periodId and nothing
     * here keeps the two consistent.
     */
    private int  periodInt;
    private Long tracknumberId;
    private Long projectId;
    private Long configuredcodeId;
    /**
     * No check orders startdate before enddate; both dates are kept exactly as the caller passed
     * them, null included.
     */
    private Date startdate;
    private Date enddate;
    private String lot;
    /**
     * Element type is Object, so ids of any type may be stored; the setter keeps the given list by
     * reference and the getter returns that same list, so changes made on either side are visible
     * to the other.
     */
    private List<Object> auxptyIds;

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getStorageOrgId() {
        return storageOrgId;
    }

    public void setStorageOrgId(Long storageOrgId) {
        this.storageOrgId = storageOrgId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getTracknumberId() {
        return tracknumberId;
    }

    public void setTracknumberId(Long tracknumberId) {
        this.tracknumberId = tracknumberId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getConfiguredcodeId() {
        return configuredcodeId;
    }

    public void setConfiguredcodeId(Long configuredcodeId) {
        this.configuredcodeId = configuredcodeId;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

	public int getPeriodInt() {
		return periodInt;
	}

	public void setPeriodInt(int periodInt) {
		this.periodInt = periodInt;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}

	public List<Object> getAuxptyIds() {
		return auxptyIds;
	}

	public void setAuxptyIds(List<Object> auxptyIds) {
		this.auxptyIds = auxptyIds;
	}

	public Long getWarehouseId() {
		return warehouseId;
	}

	public void setWarehouseId(Long warehouseId) {
		this.warehouseId = warehouseId;
	}

	public Long getLocationId() {
		return locationId;
	}

	public void setLocationId(Long locationId) {
		this.locationId = locationId;
	}
}
