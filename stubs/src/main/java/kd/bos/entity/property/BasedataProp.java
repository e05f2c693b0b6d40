// Stand-in for the host platform's metadata: a field that refers to a row of base data.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The property shown for the referenced row. */
    public String getDisplayProp() {
        return "name";
    }
}
