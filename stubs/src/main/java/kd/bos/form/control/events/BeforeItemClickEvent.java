// Stand-in for the host platform's control events: a toolbar item is about to run its click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
