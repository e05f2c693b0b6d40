// Stand-in for the host platform's print service: one thing to print, a form's page through a template.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {

    private String tplId;
    private String pageId;
    private String formId;
    private String printType;
    private List<Object> pkIds;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getPageId() {
        return pageId;
    }

    /** The open page whose data prints. */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
