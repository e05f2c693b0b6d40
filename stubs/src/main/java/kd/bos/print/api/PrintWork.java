// Stand-in for the host platform's print service: a print job, its tasks and the file type to make.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintWork {

    private List<PrintTask> taskList = new ArrayList<>();
    private String printLang;
    private String expType;

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }
}
