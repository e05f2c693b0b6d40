// Stand-in for the host platform's report engine: what one run of a report carries between the
// engine and the report's handle.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {

    private final Map<String, Object> params;
    private final ReportConf reportConf;
    private final JobSession currentJob = new JobSession();
    private Set<String> showKeyCols = new LinkedHashSet<>();
    private Set<String> sumKeyCols = new LinkedHashSet<>();
    private Set<String> sumKeyCols4Count = new LinkedHashSet<>();
    private Set<String> showQtyCols = new LinkedHashSet<>();
    private QFilter commonFs;
    private List<QFilter> fixedFs = new ArrayList<>();
    private List<GroupPlan> groupPlans;
    private boolean showBlockEntity = true;

    public ReportDataCtx(Map<String, Object> params, ReportConf reportConf) {
        this.params = params;
        this.reportConf = reportConf;
    }

    /** A custom param of the query, by name. */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        return (T) params.get(name);
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    public JobSession getCurrentJob() {
        return currentJob;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }

    public Set<String> getSumKeyCols4Count() {
        return sumKeyCols4Count;
    }

    public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
        this.sumKeyCols4Count = sumKeyCols4Count;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }

    /** The user's filter, on report columns. */
    public QFilter getCommonFs() {
        return commonFs;
    }

    public void setCommonFs(QFilter commonFs) {
        this.commonFs = commonFs;
    }

    /** Filters every block applies, on report columns. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public List<GroupPlan> getGroupPlans() {
        return groupPlans;
    }

    /** The groupings of the union; none (null) leaves the rows ungrouped. */
    public void setGroupPlans(GroupPlan... groupPlans) {
        this.groupPlans = groupPlans == null ? null : new ArrayList<>(Arrays.asList(groupPlans));
    }

    public boolean isShowBlockEntity() {
        return showBlockEntity;
    }

    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }
}
