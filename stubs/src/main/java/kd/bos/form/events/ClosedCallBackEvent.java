// Stand-in for the host platform's form events: a form opened by this one was closed.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String actionId;
    private transient Object returnData;

    public ClosedCallBackEvent(Object source) {
        super(source);
    }

    /** The closing of a form opened with a CloseCallBack of this action id, returning this data. */
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    /** What the closed form returned, e.g. the ids picked from a list; null when cancelled. */
    public Object getReturnData() {
        return returnData;
    }
}
