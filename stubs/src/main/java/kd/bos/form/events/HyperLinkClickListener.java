// Stand-in for the host platform's form events: listens to hyperlink clicks on a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
