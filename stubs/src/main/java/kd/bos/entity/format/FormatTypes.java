// Stand-in for the host platform's user formats: the kinds of value a format is made for.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency,
    Number
}
