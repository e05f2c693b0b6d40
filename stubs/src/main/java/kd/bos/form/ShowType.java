// Stand-in for the host platform's form opening: the places a form can open in.
package kd.bos.form;

public enum ShowType {
    /** A new tab of the main page. */
    MainNewTabPage
}
