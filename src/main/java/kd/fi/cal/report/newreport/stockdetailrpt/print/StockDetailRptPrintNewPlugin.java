/*
 * Fills the custom print data sources from the report view open on the page being printed. A
 * source named printhead receives one row holding the start and end period filter values. Any
 * other source receives one row per report row, with a running seq, text columns and formatted
 * quantities, prices and amounts. Only fields that appear both in the template's query fields and
 * in one of the field-key arrays are considered, and the static helpers write them into a
 * DataRowSet as TextField values.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PrintHelper;

/**
 * @description 存货收发存明细（新）打印插件
 */

public class StockDetailRptPrintNewPlugin extends AbstractPrintPlugin{

    /**
     * Filter keys copied into the header row by PrintHelper.setFilterValueToPrint.
     */
    String[] PRINT_FILTER_FIELD = new String[]{
            "startperiod",
            "endperiod",
    };
    /**
     * Text columns; each is kept only if the template queries it, then rendered by
     * handleStringFields.
     */
    String[] PRINT_LIST_HEAD = new String[] {
            "seq",
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "materialname",
            "materialnumber",
            "baseunit",
            "model",
            "group",
            "billtype",
            "billno",
            "isvoucher"
    };
    /**
     * Quantity columns, formatted as plain numbers using the row's base unit precision.
     */
    String[] PRINT_LIST_QTY = new String[] {
            "periodinqty",
            "periodoutqty",
            "periodendqty"
    };
    /**
     * Price columns, formatted as currency using the local currency's priceprecision and sign.
     */
    String[] PRINT_LIST_PRICE = new String[] {
            "periodinprice",
            "periodoutprice",
            "periodendprice"
    };
    /**
     * Labels for the linetype column, codes 1 to 5, looked up from resources at each call.
     */
    private static String getLocale_yearTotal(){
        return ResManager.loadKDString("本年小计","StockDetailRptQueryPlugin_16","fi-cal-report",new Object[0]);
    }

    private static String getLocale_startPeriodRest(){
        return ResManager.loadKDString("期初余额","StockDetailRptQueryPlugin_14","fi-cal-report",new Object[0]);
    }

    private static String getLocale_periodTotal(){
        return  ResManager.loadKDString("小计","StockDetailRptQueryPlugin_15","fi-cal-report",new Object[0]);
    }

    private static String getLocale_yeartotal(){
        return ResManager.loadKDString("本年合计","StockGatherRptQueryPlugin_31","fi-cal-report",new Object[0]);
    }

    private static String getLocale_period(){
        return ResManager.loadKDString("本期合计","SalesEstimateDetailRptQueryPlugin_10","fi-cal-report",new Object[0]);
    }

    /**
     * Amount columns, formatted as currency using the local currency's amtprecision and sign.
     */
    String[] PRINT_LIST_SUM = new String[] {
            "periodinamount",
            "periodoutamount",
            "periodendamount"
    };

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent event) {
        super.loadCustomData(event);
        CustomDataSource dataSource = event.getDataSource();
        String pageId = dataSource.getPageId();
        // The report view is found through the page id of the print data source; without an open
        // view the method returns and no rows are added.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return;
        }
        ReportList list = view.getReportList();
        ReportListModel model = (ReportListModel) list.getReportModel();
        // The row count is read once and used to fetch every row, from index 0 up to that count.
        int count = model.getRowCount();
        if(model != null) {
            // The header source gets a single row holding the filter values.
            if("printhead".equals(dataSource.getDsName())) {
                DataRowSet typeContainer = new DataRowSet();
                //设置表头过滤条件信息
                ReportQueryParam param = model.getReportQueryParam();
                FilterInfo filter = param.getFilter();
                PrintHelper.setFilterValueToPrint(filter, typeContainer, PRINT_FILTER_FIELD);
                 List<DataRowSet> customDataRows = event.getCustomDataRows();
                 customDataRows.add(typeContainer);
            }else {
                //报表数据及当前打印模版中存在的字段
                DynamicObjectCollection datas = model.getRowData(0, count);
                List<String> field = dataSource.getQueryField();
                // Each group is reduced to the fields the template asks for, so columns the
                // template does not use are never formatted.
                String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_HEAD);
                String[] qtyFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_QTY);
                String[] priceFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_PRICE);
                String[] sumFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_SUM);

                // The user's number and currency format settings; the same object is adjusted and
                // reused for every row and every call below.
                FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
                List<DataRowSet> reportRows = event.getCustomDataRows();
                int seq = 1;
                DataRowSet printRow = null;
                for (Iterator iterator = datas.iterator(); iterator
                        .hasNext();) {
                    DynamicObject rowData = (DynamicObject) iterator.next();
                    if (rowData != null) {
                        printRow = new DataRowSet();
                        // seq counts only non-null rows, starting at 1.
                        printRow.add("seq", new TextField(String.valueOf(seq)));
                        seq++;
                        handleStringFields(rowData, printRow, listHeadFields);
                        //设置数量金额
                        ReportQueryParam param = model.getReportQueryParam();
                        FilterInfo filter = param.getFilter();
                        // Prices and amounts take precision and symbol from the localcurrency
                        // filter, while quantities take precision from the row's own baseunit, so
                        // quantity precision can differ from row to row.
                        DynamicObject currency = filter.getDynamicObject("localcurrency");
                        DynamicObject baseunit = rowData.getDynamicObject("baseunit");
                        // Quantities are formatted first with the number format; the two currency
                        // calls then each reset the currency format's minimum fraction digits, so
                        // amounts use amtprecision rather than the priceprecision set just before.
                        handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.FALSE, "precision", null, baseunit, fobj, qtyFields);
                        handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE, "priceprecision", "sign", currency, fobj, priceFields);
                        handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE, "amtprecision", "sign", currency, fobj, sumFields);
                    }
                    reportRows.add(printRow);
                }
            }
        }
    }


    //处理数字价格金额字段
    protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow, boolean showZero, boolean isCurrency, String currencyField, String currencySign, DynamicObject currency, FormatObject fobj, String... fieldKeys){
        //若取不到精度，则取10位
        int defaultDigital = 10;
        // Precision is set directly on the shared FormatObject before formatting, so it carries
        // over to later calls until they set it again. Example: a currency whose amtprecision is 2
        // gives at least two decimals plus its sign; a null currency or a negative precision falls
        // to the last branch, which sets 10 digits on the number format.
        String defaultSign = "";
        // Currency branch: both the fraction digits and the symbol come from the currency object,
        // and a null or empty sign becomes the empty default.
        if(isCurrency && currencyField != null && currencyField.length() != 0 && currency != null && currency.getInt(currencyField) >= 0){
            //设置金额精度
            int digital = currency.getInt(currencyField);
            String sign = currency.getString(currencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
            fobj.getCurrencyFormat().setCurrencySymbols(sign == null || sign.length() == 0 ? defaultSign : sign);
        }else if(!isCurrency && currencyField != null && currencyField.length() != 0 && currency != null && currency.getInt(currencyField) >= 0){
            //设置数量精度
            int digital = currency.getInt(currencyField);
            fobj.getNumberFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
        }else {
            //默认十位
            fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
        }
        // Formatting runs after the precision is applied, using the same fobj.
        handleDecimalFields(rowData, printRow, fobj, showZero, isCurrency, fieldKeys);
    }

    /**
     * Formats each listed field the row actually has, skipping null values and, unless showZero is
     * set, values equal to zero; compareTo ignores scale, so 0.00 also counts as zero. Every
     * caller here passes false, so zero quantities, prices and amounts print as blank.
     */
    protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj, boolean showZero, boolean isCurrency, String... fieldKeys) {
        List<String> propertySet = PrintHelper.existProperty(rowData, fieldKeys);
        if (propertySet.isEmpty()) {
            return;
        }
        Format format;
        if (isCurrency) {
            // The currency format carries the symbol set earlier; the number format has none.
            format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        } else {
            format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
        }
        String fieldKey;
        BigDecimal value;
        for (Iterator iterator = propertySet.iterator(); iterator.hasNext(); ) {
            fieldKey = (String) iterator.next();
            value = rowData.getBigDecimal(fieldKey);
            //值非零或允许显示零时，才加入字段
            if (value != null && (showZero || value.compareTo(BigDecimal.ZERO) != 0)) {
                printRow.add(fieldKey, new TextField(format.format(value)));
            }
        }
    }

    //处理字符串字段（编码、名称、是否）
    protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys){
        // The returned list must accept additions, because five keys are appended whether or not
        // the template asked for them; their values come from material, materialgroup,
        // materialmodelnum and linetype rather than from properties with those column names.
        List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
        existProperty.add("materialnumber");
        existProperty.add("materialname");
        existProperty.add("model");
        existProperty.add("group");
        existProperty.add("linetype");
        for (Iterator iterator = existProperty.iterator(); iterator.hasNext();) {
            String fieldKey = (String) iterator.next();
            switch (fieldKey) {
                case "calorg":
                    // Reference fields print the referenced object's name, or an empty string when
                    // unset.
                    printRow.add(fieldKey, new TextField((rowData.get(fieldKey) == null ? "" : ((DynamicObject) rowData.get(fieldKey)).getString("name"))));
                    break;
                case "costaccount":
                    printRow.add(fieldKey, new TextField((rowData.get(fieldKey) == null ? "" : ((DynamicObject) rowData.get(fieldKey)).getString("name"))));
                    break;
                case "materialname":
                    printRow.add(fieldKey, new TextField((rowData.get("material") == null ? "" : ((DynamicObject) rowData.get("material")).getString("name"))));
                    break;
                case "materialnumber":
                    printRow.add(fieldKey, new TextField((rowData.get("material") == null ? "" : ((DynamicObject) rowData.get("material")).getString("number"))));
                    break;
                case "model":
                    printRow.add(fieldKey, new TextField((rowData.getString("materialmodelnum") == null ? "" : (rowData.getString("materialmodelnum")))));
                    break;
                case "isvoucher":
                    // Only a true voucher flag prints the localized yes label; false prints empty
                    // text.
                    printRow.add(fieldKey, rowData.getBoolean(fieldKey) ? new TextField(ResManager.loadKDString("是", "StockDetailRptPrintPlugin_0", "fi-cal-report", new Object[0])) : new TextField(""));
                    break;
                case "group":
                    printRow.add(fieldKey, new TextField((rowData.get("materialgroup") == null ? "" : ((DynamicObject) rowData.get("materialgroup")).getString("name"))));
                    break;
                case "baseunit":
                    printRow.add(fieldKey, new TextField((rowData.get(fieldKey) == null ? "" : ((DynamicObject) rowData.get(fieldKey)).getString("name"))));
                    break;
                case "billtype":
                    printRow.add(fieldKey, new TextField((rowData.get(fieldKey) == null ? "" : ((DynamicObject) rowData.get(fieldKey)).getString("name"))));
                    break;
                case "linetype" :
                    // Codes 1 to 5 map to the opening balance, subtotal, year total, period total
                    // and year subtotal labels; an empty code or any other value adds nothing to
                    // this column.
                    String linetype = rowData.getString("linetype") == null ? "" : rowData.getString("linetype");
                    if(StringUtils.isEmpty(linetype)){
                        break;
                    }
                     if("1".equals(linetype)) {
                         printRow.add(fieldKey, new TextField(getLocale_startPeriodRest()));
                     }
                     if("2".equals(linetype)) {
                         printRow.add(fieldKey, new TextField(getLocale_periodTotal()));
                     }
                     if("3".equals(linetype)){
                         printRow.add(fieldKey, new TextField(getLocale_yeartotal()));
                     }
                     if("4".equals(linetype)){
                         printRow.add(fieldKey, new TextField(getLocale_period()));
                     }
                     if("5".equals(linetype)){
                         printRow.add(fieldKey, new TextField(getLocale_yearTotal()));
                     }
                    break;
                default:
                    // Any other key is copied as the row's raw string value.
                    printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
                    break;
            }
        }
    }

}
