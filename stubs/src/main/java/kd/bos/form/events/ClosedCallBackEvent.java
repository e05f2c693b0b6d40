// Stand-in for the host platform's form events: a form opened by this one was closed.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClosedCallBackEvent(Object source) {
        super(source);
    }
}
