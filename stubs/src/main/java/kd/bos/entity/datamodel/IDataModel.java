// Stand-in for the host platform's data model: the values of an open form, head fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The values of an open form. Base data fields hold DynamicObjects, multi base data fields hold a
 * DynamicObjectCollection of rows whose {@code fbasedataid} is the base data object, entries hold
 * their rows. Setting a value raises the form plug-in's propertyChanged when the value changes,
 * except between {@link #beginInit()} and {@link #endInit()}.
 */
public interface IDataModel {

    /** The form's entity type. */
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    /** A head field's value, or for an entry field the value in its first row. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    /**
     * Sets a head field, or an entry field in its first row. Base data takes an id or an object,
     * multi base data an array or collection of ids or objects; null clears.
     */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** The entry's focused row: the row last edited or added; -1 when none. */
    int getEntryCurrentRowIndex(String entryKey);

    /** Appends an empty row to an entry and returns its index. */
    int createNewEntryRow(String entryKey);

    /** Appends empty rows to an entry and returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Removes all rows of an entry. */
    void deleteEntryData(String entryKey);

    /** Stops raising change events until {@link #endInit()}. */
    void beginInit();

    void endInit();
}
