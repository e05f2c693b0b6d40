// Stand-in for the host platform's form events: a field edit is about to reach the model.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Drops the edit: the model keeps its value. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
