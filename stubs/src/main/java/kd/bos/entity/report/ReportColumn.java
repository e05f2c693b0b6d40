// Stand-in for the host platform's report columns: one column of a report list and how it shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private String fieldType;
    private String entityId;
    private String displayProp;
    private String refBasedataProp;
    private boolean hide;
    private boolean hyperlink;
    private String currencyField;
    private String measureUnitField;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;
    private LocaleString width;

    /**
     * A column showing a property of the base data held in another column, e.g. the name of the
     * material in column "material".
     */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataKey, String displayProp) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.refBasedataProp = refBasedataKey;
        col.displayProp = displayProp;
        return col;
    }

    /** text, basedata, qty, price, amount, date, boolean, integer, decimal. */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** The base data entity of a base data column. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The base data column this column shows a property of, or null. */
    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
