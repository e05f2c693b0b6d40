// Stand-in for the host platform's print data: a text value of a print row.
package kd.bos.print.core.data.field;

public class TextField {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
