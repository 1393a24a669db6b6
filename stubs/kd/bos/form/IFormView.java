// Stand-in for the host platform's form view, which the host hands to the plug-in.
package kd.bos.form;

public interface IFormView {
    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);
}
