/*
 * Supplies print data for the stock summary report from the report view that is open in the
 * current session, which is found by the print data source's page id. For the main data source,
 * the loaded rows are replaced by a single empty row. For the custom data source named
 * "printhead", one row is filled with the start and end period filter values. Any other custom
 * data source gets one numbered print row per report row: text columns are written by
 * handleStringFields, and quantity, price and amount columns by handleNumPriceSumFields. That
 * method sets precision on the user's FormatObject before handleDecimalFields formats with it, so
 * each numeric group is formatted with the precision set just before it.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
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
 * @Description: 收发存汇总表 打印插件
 */

public class StockSumRptPrintNewPlugin extends AbstractPrintPlugin {

	private static final Log log = LogFactory.getLog(StockSumRptPrintNewPlugin.class);

	/**
	 * 打印表头过滤字段
	 */
	String[] PRINT_FILTER_FIELD = new String[] { "startperiod", "endperiod" };

	/**
	 * 打印表格 entry 字段
	 */
	String[] PRINT_LIST_HEAD = new String[] { "linetype", "calorg", "costaccount", "materialnumber", "materialname",
			"baseunit", "model", "currency", "period" };
	/**
	 * Quantity columns are formatted as plain numbers, using the precision of the row's base unit.
	 */
	String[] PRINT_LIST_QTY = new String[] { "periodbeginqty", "periodinqty", "periodoutqty", "periodendqty" };
	/**
	 * Price columns use the currency format, with precision from the filter currency's
	 * priceprecision and its sign.
	 */
	String[] PRINT_LIST_PRICE = new String[] { "periodbeginprice", "periodinprice", "periodoutprice",
			"periodendprice" };
	/**
	 * Amount columns use the currency format, with precision from the filter currency's
	 * amtprecision and its sign.
	 */
	String[] PRINT_LIST_SUM = new String[] { "periodbeginamount", "periodinamount", "periodoutamount",
			"periodendamount" };

	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		super.beforeLoadData(evt);
		// 如果打印插件需要预置打印行数时在该方法中设置
	}

	@Override
	public void afterLoadData(AfterLoadDataEvent e) {
		super.afterLoadData(e);

		// 如果打印插件对indexData进行加工时需要重写此方法。indexData中的数据行将输出在序时簿的栏目中
		PrtDataSource dataSource = e.getDataSource();
		// Only the main data source is rewritten. Other data sources keep what was loaded for
		// them.
		if (dataSource instanceof MainDataSource) {
			String pageId = ((MainDataSource) dataSource).getPageId();
			// The view is looked up in the current session by page id. If it is gone, the event's
			// loaded rows are left as they are.
			ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
			if (view == null) {
				return;
			}
			ReportList list = view.getReportList();
			ReportListModel listModel = (ReportListModel) list.getReportModel();
			if (listModel == null) {
				return;
			}
			// Setting this list replaces the event's row sets, so the main source prints exactly
			// one empty row.
			List<DataRowSet> reportRows = new ArrayList<>(16);
			DataRowSet head = new DataRowSet();
			reportRows.add(head);
			// only an empty head row is printed before the list
			e.setDataRowSets(reportRows);
		}
	}

	/**
	 * 如果打印模板中包含一些列表或一些自定义数据源，可以在此方法中加载对应的数据绑定到模板 实际中开发者可能不止一个自定义的数据源CustomDataSource，
	 * 可以根据getDsName()方法的返回值来设定对应数据源的数据
	 **/
	@Override
	public void loadCustomData(CustomDataLoadEvent e) {
		super.loadCustomData(e);
		CustomDataSource dataSource = e.getDataSource();
		String pageId = dataSource.getPageId();
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return;
		}
		ReportList list = view.getReportList();
		ReportListModel model = (ReportListModel) list.getReportModel();
		if (model != null) {
			// The row count is taken once, and all rows from 0 to count are read in one call
			// below.
			int count = model.getRowCount();
			if ("printhead".equals(dataSource.getDsName())) {
				DataRowSet typeContainer = new DataRowSet();
				ReportQueryParam param = model.getReportQueryParam();
				FilterInfo filter = param.getFilter();

				// Only the two period fields are copied from the report filter into the single
				// header row.
				PrintHelper.setFilterValueToPrint(filter, typeContainer, PRINT_FILTER_FIELD);
				// 将期间过滤值copy给打印任务容器
				List<DataRowSet> customDataRows = e.getCustomDataRows();
				customDataRows.add(typeContainer);
			} else {
				DynamicObjectCollection datas = model.getRowData(0, count);
				List<String> field = dataSource.getQueryField();

				// Each field list is narrowed to the fields the print template actually queries,
				// so columns not bound in the template are skipped.
				String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_HEAD);
				String[] qtyFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_QTY);
				String[] priceFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_PRICE);
				String[] sumFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_SUM);
				// This one format object is shared by every column of every row. Each
				// handleNumPriceSumFields call changes its fraction digits or symbol, so the call
				// order below decides the format each group gets.
				FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
				List<DataRowSet> reportRows = e.getCustomDataRows();
				// seq counts only non-null report rows and starts at 1 for the first printed row.
				int seq = 1;
				DataRowSet printRow = null;
				for (Iterator iterator = datas.iterator(); iterator.hasNext();) {
					DynamicObject rowData = (DynamicObject) iterator.next();
					if (rowData != null) {
						printRow = new DataRowSet();
						printRow.add("seq", new TextField(String.valueOf(seq)));
						seq++;
						handleStringFields(rowData, printRow, listHeadFields);

						// 处理数值列。需要设置数量精度、单价精度、金额精度，数据不为0则显示，为0则不显示
						ReportQueryParam param = model.getReportQueryParam();
						FilterInfo filter = param.getFilter();
						DynamicObject currency = filter.getDynamicObject("localcurrency");
						DynamicObject baseunit = rowData.getDynamicObject("baseunit");
						// isCurrency is false here, so the sign argument is not read. Precision
						// comes from the base unit's "precision" field when the base unit is
						// present and that value is zero or more.
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.FALSE, "precision", null,
								baseunit, fobj, qtyFields);
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE, "priceprecision",
								"sign", currency, fobj, priceFields);
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE, "amtprecision", "sign",
								currency, fobj, sumFields);
					}

					reportRows.add(printRow);
				}
			}
		}
	}

	/**
	 * @param rowData
	 *            数据行
	 * @param printRow
	 *            打印结果行
	 * @param showZero
	 *            是否显示0
	 * @param isCurrency
	 *            是否为币别
	 * @param currencyField
	 *            精度字段标识
	 * @param currencySign
	 *            币别符号字段标识
	 * @param currency
	 *            币别或计量单位
	 * @param fobj
	 *            用户格式
	 * @param fieldKeys
	 *            显示的字段
	 */
	protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow, boolean showZero,
			boolean isCurrency, String currencyField, String currencySign, DynamicObject currency, FormatObject fobj,
			String... fieldKeys) {
		// If no precision can be taken from the given object, 10 fraction digits are used as the
		// fallback.
		int defaultDigital = 10;
		String defaultSign = "";
		// This branch runs only for a currency with a non-negative precision, so the ternary below
		// always picks digital. For example, amtprecision 2 sets a minimum of two fraction digits,
		// so 5 is printed with two decimals.
		if (isCurrency && currencyField != null && currencyField.length() != 0 && currency != null
				&& currency.getInt(currencyField) >= 0) {
			int digital = currency.getInt(currencyField);
			String sign = currency.getString(currencySign);
			fobj.getCurrencyFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
			// A null or empty sign sets an empty currency symbol.
			fobj.getCurrencyFormat().setCurrencySymbols(sign == null || sign.length() == 0 ? defaultSign : sign);
		} else if (!isCurrency && currencyField != null && currencyField.length() != 0 && currency != null
				&& currency.getInt(currencyField) >= 0) {
			int digital = currency.getInt(currencyField);
			fobj.getNumberFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
		} else {
			// This fallback applies to a null object, an empty precision key or a negative
			// precision, and it only changes the number format. In the currency case, the currency
			// format keeps whatever settings an earlier call left on fobj.
			fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
		}
		handleDecimalFields(rowData, printRow, fobj, showZero, isCurrency, fieldKeys);
	}

	/**
	 * @param rowData
	 *            数据行
	 * @param printRow
	 *            打印结果行
	 * @param fobj
	 *            用户格式
	 * @param showZero
	 *            是否显示0
	 * @param isCurrency
	 *            是否为币别
	 * @param fieldKeys
	 *            显示的字段
	 */
	protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,
			boolean showZero, boolean isCurrency, String... fieldKeys) {
		// Only keys that exist as properties on the row are formatted. If none exist, no format is
		// built.
		List<String> propertySet = PrintHelper.existProperty(rowData, fieldKeys);
		if (propertySet.isEmpty()) {
			return;
		}
		Format format;
		if (isCurrency) {
			format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
		} else {
			format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
		}
		for (Iterator iterator = propertySet.iterator(); iterator.hasNext();) {
			String fieldKey = (String) iterator.next();
			BigDecimal b = rowData.getBigDecimal(fieldKey);
			// A null value is never printed. A zero at any scale is printed only when showZero is
			// true, and the only caller shown here passes false.
			if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
				printRow.add(fieldKey, new TextField(format.format(b)));
			}
		}

	}

	/**
	 * 根据fieldKeys中的字段名称及固定追加的字段，将rowData中对应的值设置到printRow中
	 *
	 * @param rowData
	 * @param printRow
	 * @param fieldKeys
	 */
	protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
		// The fixed keys are appended whatever fieldKeys contains, so these columns are written
		// even when the template did not query them. A key that appears in both lists is handled
		// twice.
		List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
		existProperty.add("period");
		existProperty.add("materialnumber");
		existProperty.add("materialname");
		existProperty.add("linetype");
		existProperty.add("model");
		for (Iterator iterator = existProperty.iterator(); iterator.hasNext();) {
			String fieldKey = (String) iterator.next();
			switch (fieldKey) {
			// These columns hold referenced objects, and each one prints the object's name. A null
			// reference prints an empty string.
			case "calorg":
			case "costaccount":
			case "baseunit":
			case "currency":
				printRow.add(fieldKey, new TextField(rowData.get(fieldKey) == null ? ""
						: rowData.getDynamicObject(fieldKey).getString("name")));
				break;
			// Number, name and model are all read from the row's "material" reference, using its
			// number, name and modelnum.
			case "materialnumber":
				printRow.add(fieldKey, new TextField(rowData.get("material") == null ? ""
						: rowData.getDynamicObject("material").getString("number")));
				break;
			case "materialname":
				printRow.add(fieldKey, new TextField(rowData.get("material") == null ? ""
						: rowData.getDynamicObject("material").getString("name")));
				break;
			case "model":
				printRow.add(fieldKey, new TextField(rowData.get("material") == null ? ""
						: rowData.getDynamicObject("material").getString("modelnum")));
				break;
			// The period column prints the row's periodnumber value, or an empty string when it is
			// null.
			case "period":
				printRow.add(fieldKey,
						new TextField(rowData.get("periodnumber") == null ? "" : rowData.getString("periodnumber")));
				break;
			// Line type codes 3 to 7 are printed as localized subtotal and total labels. Any other
			// code adds no column. An empty code skips to the next key through continue, which
			// here acts like break.
			case "linetype":
				String linetype = rowData.getString("linetype") == null ? "" : rowData.getString("linetype");
				if (StringUtils.isEmpty(linetype)) {
					continue;
				}
				if ("3".equals(linetype)) {
					printRow.add(fieldKey, new TextField(getLocale_total()));
				}
				if ("4".equals(linetype)) {
					printRow.add(fieldKey, new TextField(getLocale_period()));
				}
				if ("5".equals(linetype)) {
					printRow.add(fieldKey, new TextField(getLocale_year()));
				}
				if ("6".equals(linetype)) {
					printRow.add(fieldKey, new TextField(getLocale_all()));
				}
				if ("7".equals(linetype)) {
					printRow.add(fieldKey, new TextField(getLocale_alltotal()));
				}
				break;
			// Any other key is printed as the row's raw string value.
			default:
				printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
				break;
			}
		}

	}

	/**
	 * Each label is loaded from the fi-cal-report resources by its key, and the Chinese text is
	 * the default when no translation exists.
	 */
	private static String getLocale_period() {
		return ResManager.loadKDString("本期合计", "StockGatherRptQueryPlugin_30", "fi-cal-report");
	}

	private static String getLocale_year() {
		return ResManager.loadKDString("本年合计", "StockGatherRptQueryPlugin_31", "fi-cal-report");
	}

	private static String getLocale_all() {
		return ResManager.loadKDString("合计", "StockGatherRptQueryPlugin_45", "fi-cal-report");
	}

	private static String getLocale_alltotal() {
		return ResManager.loadKDString("总计", "StockGatherRptQueryPlugin_32", "fi-cal-report");
	}

	/**
	 * Line type 3 uses this label, which is stored under a key from a different report's resource
	 * group.
	 */
	private static String getLocale_total() {
		return ResManager.loadKDString("小计", "StockCostDetailRptQueryPlugin_11", "fi-cal-report");
	}

}
