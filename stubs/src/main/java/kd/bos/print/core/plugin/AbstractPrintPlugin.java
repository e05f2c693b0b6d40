// Stand-in for the host platform's print plug-in: hooks called while a template's data loads.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * A print plug-in. For each print task the print service calls beforeLoadData and afterLoadData for
 * the main data source, then loadCustomData for each custom data source of the template.
 */
public class AbstractPrintPlugin {

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
