// Stand-in for the host platform's form view: what a plug-in can ask of the open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * The open form as its plug-ins see it: its model, its controls, and the things a plug-in asks the
 * client to do (tips, visibility, enablement, forms and URLs to open).
 */
public interface IFormView {

    /** The form id, e.g. the report's form number. */
    String getEntityId();

    /** The id of this open page. */
    String getPageId();

    IDataModel getModel();

    /** The parameter the form was opened with. */
    FormShowParameter getFormShowParameter();

    /** The control of a key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void invokeOperation(String operationKey);
}
