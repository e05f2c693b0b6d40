// Stand-in for the host platform's filter conditions: the compare types of a filter row.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL,
    ISNULL,
    CHECKBOXEQUAL,
    COMBOBOXISNULL,
    ITEMCLASSEQUALS,
    ITEMCLASSISNULL;

    /** The id a filter row stores. */
    public String getId() {
        return name();
    }

    /** The compare type of an id, or null. */
    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum c : values()) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }
}
