/*
 * Maps the node codes of the difference analysis report to localized labels. The codes follow a
 * prefix pattern: A to E stand alone, and every longer code starts with a shorter one, so B21 and
 * B22 extend B2, which extends B, and D1A extends D1, which extends D. Labels are loaded through
 * ResManager once, while the constants are constructed, and the two static lookups scan the
 * constants to map a code back to the constant or its label.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DiffAnalysisRptNodeEnum {
    PERIODBEGIN("A", getPeriodBegin()),
    PERIODIN("B", getPeriodIn()),
    PERIODIN_PURIN("B1", getPeriodInPurIn()),
    PERIODIN_TRANSIN("B2", getPeriodInTransIn()),
    /**
     * B21 and B22 use the same default texts as D4A and D4B, and B3 the same as D2, but each reads
     * its own resource key, so their translations may differ.
     */
    PERIODIN_TRANSIN_SAMEORG("B21", getPeriodInTransInSameOrg()),
    PERIODIN_TRANSIN_CROSSORG("B22", getPeriodInTransInCrossOrg()),
    PERIODIN_PRODUCE("B3", getPeriodInProduceIn()),
    PERIODIN_OTHERIN("B4", getPeriodInOtherIn()),
    PERIODIN_SPECIALIN("B5", getPeriodInSpecialIn()),
    PERIODACCRUE("C", getPeriodAccrue()),
    PERIODOUT("D", getPeriodOut()),
    PERIODOUT_SALEOUT("D1", getPeriodOutSaleOut()),
    PERIODOUT_SALEOUT_TRACKNUM("D1A", getPeriodOutSaleOutTracknum()),
    PERIODOUT_PRODUCEOUT("D2", getPeriodOutProduceOut()),
    /**
     * This constant and D5A carry an empty label, so getEnumDesc returns the same empty string for
     * them as for a code that matches nothing.
     */
    PERIODOUT_PERIODOUT_MATTRACK("D2A", ""),
    PERIODOUT_PERIODOUT_MATTRACK_NULL("D2B", getPeriodOutProduceOutNullOrder()),
    PERIODOUT_COSTCENTER("D3", getPeriodOutCostCenter()),
    /**
     * Its label contains two positional format placeholders, %1$s and %2$s, which stay unfilled in
     * desc; a caller has to format the text with two arguments before it reads as a finished
     * label.
     */
    PERIODOUT_COSTCENTER_CENTERNUM("D3A", getPeriodOutCostCenterNum()),
    PERIODOUT_TRANSOUT("D4", getPeriodOutTransOut()),
    PERIODOUT_TRANSOUT_SAMEORG("D4A", getPeriodOutTransOutSameOrg()),
    PERIODOUT_TRANSOUT_CROSSORG("D4B", getPeriodOutTransCrossSameOrg()),
    PERIODOUT_WIP("D5", getPeriodOutWIP()),
    PERIODOUT_WIP_MATTRACK("D5A", ""),
    PERIODOUT_OTHER("D6", getPeriodOutOther()),
    PERIODEND("E", getPeriodEnd());

    private String value;
    private String desc;

    /**
     * Each loader below is a static method called from a constant's constructor arguments; it
     * reads no static state of the enum, so it can run while the constants are still being built.
     */
    private static String getPeriodBegin() {
        return ResManager.loadKDString("期初", "DiffAnalysisRptNodeEnum_1", "fi-cal-report");
    }

    private static String getPeriodIn() {
        return ResManager.loadKDString("本期收入", "DiffAnalysisRptNodeEnum_2", "fi-cal-report");
    }

    private static String getPeriodInPurIn() {
        return ResManager.loadKDString("采购", "DiffAnalysisRptNodeEnum_3", "fi-cal-report");
    }

    private static String getPeriodInTransIn() {
        return ResManager.loadKDString("调入", "DiffAnalysisRptNodeEnum_4", "fi-cal-report");
    }

    private static String getPeriodInTransInSameOrg() {
        return ResManager.loadKDString("组织内调拨", "DiffAnalysisRptNodeEnum_5", "fi-cal-report");
    }


    private static String getPeriodInTransInCrossOrg() {
        return ResManager.loadKDString("跨组织调拨", "DiffAnalysisRptNodeEnum_6", "fi-cal-report");
    }

    private static String getPeriodInProduceIn() {
        return ResManager.loadKDString("生产", "DiffAnalysisRptNodeEnum_7", "fi-cal-report");
    }

    private static String getPeriodInOtherIn() {
        return ResManager.loadKDString("其他入", "DiffAnalysisRptNodeEnum_8", "fi-cal-report");
    }

    private static String getPeriodInSpecialIn() {
        return ResManager.loadKDString("特殊入", "DiffAnalysisRptNodeEnum_9", "fi-cal-report");
    }

    private static String getPeriodAccrue() {
        return ResManager.loadKDString("库存累计", "DiffAnalysisRptNodeEnum_10", "fi-cal-report");
    }

    private static String getPeriodOut() {
        return ResManager.loadKDString("本期发出", "DiffAnalysisRptNodeEnum_11", "fi-cal-report");
    }

    private static String getPeriodOutSaleOut() {
        return ResManager.loadKDString("销售出", "DiffAnalysisRptNodeEnum_12", "fi-cal-report");
    }

    private static String getPeriodOutSaleOutTracknum() {
        return ResManager.loadKDString("跟踪号", "DiffAnalysisRptNodeEnum_13", "fi-cal-report");
    }

    private static String getPeriodOutProduceOut() {
        return ResManager.loadKDString("生产", "DiffAnalysisRptNodeEnum_14", "fi-cal-report");
    }

    private static String getPeriodOutCostCenter() {
        return ResManager.loadKDString("成本中心领料", "DiffAnalysisRptNodeEnum_15", "fi-cal-report");
    }

    private static String getPeriodOutCostCenterNum() {
        return ResManager.loadKDString("成本中心编码：%1$s 名称：%2$s", "DiffAnalysisRptNodeEnum_16", "fi-cal-report");
    }

    private static String getPeriodOutTransOut() {
        return ResManager.loadKDString("调出", "DiffAnalysisRptNodeEnum_17", "fi-cal-report");
    }

    private static String getPeriodOutTransOutSameOrg() {
        return ResManager.loadKDString("组织内调拨", "DiffAnalysisRptNodeEnum_18", "fi-cal-report");
    }

    private static String getPeriodOutTransCrossSameOrg() {
        return ResManager.loadKDString("跨组织调拨", "DiffAnalysisRptNodeEnum_19", "fi-cal-report");
    }
    private static String getPeriodOutWIP() {
        return ResManager.loadKDString("WIP生产", "DiffAnalysisRptNodeEnum_20", "fi-cal-report");
    }

    private static String getPeriodOutOther() {
        return ResManager.loadKDString("其他出", "DiffAnalysisRptNodeEnum_21", "fi-cal-report");
    }

    private static String getPeriodEnd() {
        return ResManager.loadKDString("期末结存", "DiffAnalysisNodeEnum_22", "fi-cal-report");
    }
    private static String getPeriodOutProduceOutNullOrder() {
        return ResManager.loadKDString("无工单", "DiffAnalysisNodeEnum_23", "fi-cal-report");
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    DiffAnalysisRptNodeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Calls equals on the argument, so value must not be null: a null code throws
     * NullPointerException instead of returning null, and an unknown non-null code returns null
     * after scanning all 25 constants.
     */
    public static DiffAnalysisRptNodeEnum getEnum(String value) {
        for (DiffAnalysisRptNodeEnum e : DiffAnalysisRptNodeEnum.values()) {
            if (value.equals(e.getValue())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Same null precondition as getEnum; a non-null code that matches nothing returns an empty
     * string, so getEnumDesc("B") gives the PERIODIN label while getEnumDesc("F") gives "".
     */
    public static String getEnumDesc(String value) {
        for (DiffAnalysisRptNodeEnum e : DiffAnalysisRptNodeEnum.values()) {
            if (value.equals(e.getValue())) {
                return e.getDesc();
            }
        }
        return "";
    }


}
