// Stand-in for the host platform's form view, which the host hands to the plug-in.
package kd.bos.form;

public interface IFormView {
    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    IPageCache getPageCache();

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    String getPageId();

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    void updateView(String key);

    <T> T getControl(String key);
}
