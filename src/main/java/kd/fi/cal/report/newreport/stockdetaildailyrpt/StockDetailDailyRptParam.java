package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * The filter of the daily stock detail report, handed to the report in the custom parameter under
 * this class's name. It holds every filter of the stock detail report (date range, dimensions,
 * material range, owners, order and show flags), so that report's transforms and functions serve
 * this one too, plus the cost accounts and the bill filters: bill numbers, bill types, receive/send
 * types and the special receive and send bills. The collections are never null.
 */
public class StockDetailDailyRptParam extends StockDetailRptParam {

    private static final long serialVersionUID = 1L;

    /**
     * The setters swap null for a new empty set, so callers can test isEmpty without a null check.
     */
    private Set<Long> costAccountIds = new HashSet<>(16);
    /** Bill numbers, comma separated; empty when not filtered. */
    private String billno = "";
    /**
     * Unlike the other collections, billtypes may be null. FilterTransform treats any non-null
     * collection, even an empty one, as a bill filter.
     */
    private DynamicObjectCollection billtypes;
    /** The receive/send types of the records' inventory schemes. */
    private Set<Long> recSedTypes = new HashSet<>(16);
    /** The special bills (entity numbers) chosen on the send side. */
    private Set<String> sedSpBills = new HashSet<>(16);
    /** The special bills (entity numbers) chosen on the receive side. */
    private Set<String> recSpBills = new HashSet<>(16);

    /** Whether balances come from the new balance table. */
    public boolean isNewBalance() {
        // Reads the inherited flag under a boolean-style name.
        return getIsNewBalance();
    }

    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds == null ? new HashSet<>(16) : costAccountIds;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        // Null becomes empty so that FilterTransform can trim it. A blank string means no bill
        // number filter.
        this.billno = billno == null ? "" : billno;
    }

    public DynamicObjectCollection getBilltypes() {
        return billtypes;
    }

    public void setBilltypes(DynamicObjectCollection billtypes) {
        this.billtypes = billtypes;
    }

    public Set<Long> getRecSedTypes() {
        return recSedTypes;
    }

    public void setRecSedTypes(Set<Long> recSedTypes) {
        this.recSedTypes = recSedTypes == null ? new HashSet<>(16) : recSedTypes;
    }

    public Set<String> getSedSpBills() {
        return sedSpBills;
    }

    public void setSedSpBills(Set<String> sedSpBills) {
        this.sedSpBills = sedSpBills == null ? new HashSet<>(16) : sedSpBills;
    }

    public Set<String> getRecSpBills() {
        return recSpBills;
    }

    public void setRecSpBills(Set<String> recSpBills) {
        this.recSpBills = recSpBills == null ? new HashSet<>(16) : recSpBills;
    }
}
