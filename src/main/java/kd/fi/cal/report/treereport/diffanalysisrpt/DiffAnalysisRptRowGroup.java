package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * One node of the difference analysis tree. The node's own line is its sum row; under it hang
 * either detail rows (bills, balances, results) or child nodes, never both. isGroupNode is 1 when
 * the node has something under it, else 0. The host draws the tree from rowId and pid, the
 * top nodes having pid "0".
 */
public class DiffAnalysisRptRowGroup {

    private String pid;
    private String rowId;
    private String rowType;
    /**
     * The setters never update this flag, so it has to be set by hand whenever sonRows or
     * sonRowGroup is filled.
     */
    private int isGroupNode;
    /**
     * The sum row and the detail rows can have different fields, which is why each has its own
     * meta.
     */
    private RowMeta sumRowMeta;
    private Row groupSumRow;
    private RowMeta sonRowMeta;
    private List<Row> sonRows;
    /**
     * The setters do not enforce that only one of sonRows and sonRowGroup is set; a caller setting
     * one must leave the other null.
     */
    private List<DiffAnalysisRptRowGroup> sonRowGroup;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public int getIsGroupNode() {
        return isGroupNode;
    }

    public void setIsGroupNode(int isGroupNode) {
        this.isGroupNode = isGroupNode;
    }

    /** The fields of the sum row; null when the node has no sum row. */
    public RowMeta getSumRowMeta() {
        return sumRowMeta;
    }

    public void setSumRowMeta(RowMeta sumRowMeta) {
        this.sumRowMeta = sumRowMeta;
    }

    /** The node's totals, one row; null when nothing was summed. */
    public Row getGroupSumRow() {
        return groupSumRow;
    }

    public void setGroupSumRow(Row groupSumRow) {
        this.groupSumRow = groupSumRow;
    }

    /** The fields of the detail rows; null when the node has none. */
    public RowMeta getSonRowMeta() {
        return sonRowMeta;
    }

    public void setSonRowMeta(RowMeta sonRowMeta) {
        this.sonRowMeta = sonRowMeta;
    }

    /** The detail rows in display order; null when the node has child nodes or nothing. */
    public List<Row> getSonRows() {
        return sonRows;
    }

    public void setSonRows(List<Row> sonRows) {
        this.sonRows = sonRows;
    }

    /** The child nodes in display order; null when the node has detail rows or nothing. */
    public List<DiffAnalysisRptRowGroup> getSonRowGroup() {
        return sonRowGroup;
    }

    public void setSonRowGroup(List<DiffAnalysisRptRowGroup> sonRowGroup) {
        this.sonRowGroup = sonRowGroup;
    }
}
