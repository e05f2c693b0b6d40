/*
 * Maps the short codes of bill types used in the difference analysis report to localized display
 * text. Each constant pairs a code with text loaded through ResManager while the enum class
 * initializes, and two static lookups scan the constants to turn a code back into the constant or
 * its text.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DiffAnalysisRptBillTypeEnum {
    BALANCE_IN("balance_in", getBalanceIN()),
    INITBILL("initbill", getInitBill()),
    DIFF_CALUPDATE("diff_calupdate", getDiffCalUpdate()),
    DIFF_NOSHARE("diff_noshare", getDiffNoShare()),
    ORDERBILL("orderbill", getOrderBill()),
    WIPBILL("wipbill", getWIPBill());
    private String value;
    private String desc;

    /**
     * Each text is loaded once, while the constants are built, and kept in desc; the stored text
     * does not change afterwards.
     */
    private static String getBalanceIN(){return ResManager.loadKDString("余额转入","DiffAnalysisNodeEnum_0","fi-cal-report");}
    private static String getInitBill(){return ResManager.loadKDString("初始核算单","DiffAnalysisNodeEnum_1","fi-cal-report");}
    private static String getDiffCalUpdate(){return ResManager.loadKDString("(卷算成本更新)","DiffAnalysisNodeEnum_2","fi-cal-report");}
    private static String getDiffNoShare(){return ResManager.loadKDString("(未分摊差异)","DiffAnalysisNodeEnum_3","fi-cal-report");}
    private static String getOrderBill(){return ResManager.loadKDString("在制工单未消耗。","DiffAnalysisNodeEnum_4","fi-cal-report");}
    private static String getWIPBill(){return ResManager.loadKDString("WIP在制工单","DiffAnalysisNodeEnum_5","fi-cal-report");}

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    DiffAnalysisRptBillTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }


    /**
     * Linear scan over all six constants; equals is called on the constant's code, so a null or
     * unknown value returns null rather than throwing.
     */
    public static DiffAnalysisRptBillTypeEnum getEnum(String value) {
        for (DiffAnalysisRptBillTypeEnum e : DiffAnalysisRptBillTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Same scan as getEnum, but an unmatched or null value yields an empty string instead of null.
     */
    public static String getEnumDesc(String value) {
        for (DiffAnalysisRptBillTypeEnum e : DiffAnalysisRptBillTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e.getDesc();
            }
        }
        return "";
    }


}
