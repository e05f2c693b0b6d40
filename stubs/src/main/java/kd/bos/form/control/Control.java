// Stand-in for the host platform's form controls: a control of a form, named by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Listens to clicks on this control; the stand-in records the listener, nothing clicks. */
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
