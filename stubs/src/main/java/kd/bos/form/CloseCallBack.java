// Stand-in for the host platform's form opening: whom to call back, under which action id, when an opened form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    /** The plug-in is the host's to call back; the stand-in keeps the action id only. */
    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
