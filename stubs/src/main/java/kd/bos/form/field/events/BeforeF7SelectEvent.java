// Stand-in for the host platform's field events: a base data pick list (F7) is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;
    private final int row;
    private final transient FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row,
        FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** The field being picked for. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The entry row of the field, 0 for a head field. */
    public int getRow() {
        return row;
    }

    /** The list about to open (a ListShowParameter); its filter may be narrowed. */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
