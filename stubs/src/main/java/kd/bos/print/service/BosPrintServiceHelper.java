// Stand-in for the host platform's print service: runs a print job's plug-ins and writes the rows as a text file.
package kd.bos.print.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import host.ReportSettings;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.service.PrtAttach;

/**
 * Prints without a renderer: for each task the print plug-in named in the form's report settings
 * loads the data (beforeLoadData and afterLoadData for the main data source, loadCustomData for
 * each custom data source the settings list), and the rows it gave are written to one text file,
 * the attachment. The files go to the directory of the system property {@code print.dir}, else to
 * a temporary directory.
 */
public final class BosPrintServiceHelper {

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Map<String, Path> ATTACHMENTS = new HashMap<>();
    private static Path dir;

    private BosPrintServiceHelper() {
    }

    /**
     * This stub never reads the template or the print language: it writes the plug-in's rows as
     * plain text, while the platform's print service renders each task through its template into a
     * file of the export type.
     */
    public static PrtAttach execPrint(PrintWork work) {
        int n = SEQ.incrementAndGet();
        PrtAttach attach = new PrtAttach("task-" + n);
        StringBuilder text = new StringBuilder();
        for (PrintTask task : work.getTaskList()) {
            printTask(work, task, text);
        }
        String attachId = "attach-" + n;
        try {
            Path file = directory().resolve(attach.getTaskId() + "-" + attachId + ".txt");
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            ATTACHMENTS.put(attachId, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        attach.getAttachDetail().add(new PrtAttach.AttachDetail(attachId));
        return attach;
    }

    /** The file of an attachment, or null. */
    public static Path getAttachFile(String attachId) {
        return ATTACHMENTS.get(attachId);
    }

    private static void printTask(PrintWork work, PrintTask task, StringBuilder text) {
        ReportSettings settings = ReportSettings.load(task.getFormId());
        AbstractPrintPlugin plugin = plugin(settings.getPrintPlugin());
        text.append("print ").append(task.getFormId()).append(", template ").append(task.getTplId())
            .append(", type ").append(task.getPrintType()).append(", export ").append(work.getExpType()).append('\n');
        MainDataSource main = new MainDataSource(task.getFormId(), task.getPageId());
        plugin.beforeLoadData(new BeforeLoadDataEvent(main));
        AfterLoadDataEvent after = new AfterLoadDataEvent(main, new ArrayList<>());
        plugin.afterLoadData(after);
        section(text, main.getDsName(), after.getDataRowSets());
        for (Map.Entry<String, List<String>> e : settings.getPrintSources().entrySet()) {
            CustomDataSource ds = new CustomDataSource(e.getKey(), task.getPageId(), e.getValue());
            CustomDataLoadEvent evt = new CustomDataLoadEvent(ds, new ArrayList<>());
            plugin.loadCustomData(evt);
            section(text, e.getKey(), evt.getCustomDataRows());
        }
    }

    private static AbstractPrintPlugin plugin(String className) {
        if (className == null) {
            return new AbstractPrintPlugin();
        }
        try {
            return (AbstractPrintPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create print plug-in " + className, e);
        }
    }

    private static void section(StringBuilder text, String name, List<DataRowSet> rows) {
        int count = rows == null ? 0 : rows.size();
        text.append('[').append(name).append("] ").append(count).append(count == 1 ? " row" : " rows").append('\n');
        for (int i = 0; i < count; i++) {
            DataRowSet row = rows.get(i);
            text.append("  ");
            if (row == null) {
                text.append("(null row)");
            } else {
                List<String> cells = new ArrayList<>();
                for (Map.Entry<String, TextField> f : row.getFields().entrySet()) {
                    cells.add(f.getKey() + "=" + (f.getValue() == null ? "" : f.getValue().getValue()));
                }
                text.append(String.join("; ", cells));
            }
            text.append('\n');
        }
    }

    private static synchronized Path directory() throws IOException {
        if (dir == null) {
            String configured = System.getProperty("print.dir");
            dir = configured != null ? Paths.get(configured) : Files.createTempDirectory("print");
            Files.createDirectories(dir);
        }
        return dir;
    }
}
