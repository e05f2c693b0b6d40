// Stand-in for the host platform's report form plug-in: the filter panel's plug-in and its hooks.
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

/**
 * The plug-in of a report's filter panel. The host creates it, gives it the view
 * ({@link #setView}), then calls the hooks as the user works the panel. Every hook does nothing
 * here; verifyQuery lets the query run.
 */
public class AbstractReportFormPlugin implements ItemClickListener {

    private ReportView view;

    /** Binds the plug-in to its open report. */
    public void setView(ReportView view) {
        this.view = view;
    }

    public ReportView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The query being run: its filter and custom parameters. */
    public ReportQueryParam getQueryParam() {
        return view.getQueryParam();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Listens to the item clicks of these toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c instanceof Container) {
                ((Container) c).addItemClickListener(this);
            }
        }
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    /** Checks the filter before a query; false stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    /** A saved filter scheme was loaded; the plug-in restores its entries from it. */
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    /** A filter scheme is being saved; the plug-in adds its entries' values. */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    /** A saved filter scheme's values were set on the model. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
