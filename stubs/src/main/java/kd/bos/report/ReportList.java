// Stand-in for the host platform's report list: the grid of a report, its query and its hyperlinks.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends Control {

    /** How the host runs a report's query and fills the list's model. */
    public interface QueryRunner {

        void run(ReportQueryParam queryParam, Object selectedObj, ReportListModel model) throws Throwable;
    }

    private final ReportListModel model = new ReportListModel();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private QueryRunner queryRunner;
    private boolean asynQuery;

    public ReportList(String key) {
        super(key);
    }

    /** The list's model; a {@link ReportListModel}. */
    public IReportListModel getReportModel() {
        return model;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    public void setQueryRunner(QueryRunner queryRunner) {
        this.queryRunner = queryRunner;
    }

    /** Runs the query (at once, also when asynchronous) and fills the model with its rows. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        model.setReportQueryParam(queryParam);
        if (queryRunner == null) {
            throw new IllegalStateException("No query runner for report list " + getKey());
        }
        try {
            queryRunner.run(queryParam, selectedObj, model);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** A click on a hyperlink cell: each listener gets the event with the row as the list shows it. */
    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex, model.getRowData(rowIndex));
        for (HyperLinkClickListener l : hyperListeners) {
            l.hyperLinkClick(evt);
        }
    }
}
