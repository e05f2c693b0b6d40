// Stand-in for the host platform's report view: an open report form, recording what its plug-ins ask.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.report.ReportList;

/**
 * An open report: the filter panel's model, the controls, the current query. Tips, visibility,
 * enablement, forms shown, URLs and operations are recorded for the host to read.
 */
public class ReportView implements IFormView {

    private final String formId;
    private final String pageId;
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private Consumer<String> operationRunner;
    /** The host's report view holds a query param from the start; its filter is empty until a query. */
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(String formId, String pageId, IDataModel model, FormShowParameter formShowParameter) {
        this.formId = formId;
        this.pageId = pageId;
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    /** Puts a control on the form. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** The report list, control "reportlistap". */
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    /** The query being run or last run. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    /** The tips and errors shown, oldest first, as "tip: …" and "error: …". */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /** Enablement set by the plug-ins, by key ("key#row" for an entry cell); unset keys are enabled. */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Visibility set by the plug-ins, by key; unset keys are visible. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    @Override
    public void updateView(String key) {
        // Nothing is drawn, so there is nothing to refresh.
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // Nothing is drawn, so there is nothing to refresh.
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The forms the plug-ins opened, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    /** The URLs the plug-ins opened, oldest first. */
    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
        if (operationRunner != null) {
            operationRunner.accept(operationKey);
        }
    }

    /** Runs the operations the plug-ins invoke, after recording them; without it they are only recorded. */
    public void setOperationRunner(Consumer<String> operationRunner) {
        this.operationRunner = operationRunner;
    }

    /** The operations the plug-ins invoked, run by the operation runner if one is set. */
    public List<String> getInvokedOperations() {
        return operations;
    }
}
