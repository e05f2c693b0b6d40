// Stand-in for the host platform's metadata: a date field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String displayName) {
        super(name, displayName);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
