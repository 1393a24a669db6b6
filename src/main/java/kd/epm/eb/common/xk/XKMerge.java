/*
 * Configures a show parameter to open as a new main tab under the given application; it only sets
 * the parameter, and showing the form is left to the caller.
 */
package kd.epm.eb.common.xk;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 在主页签中打开表单
 */
public class XKMerge {

    /** 以所在应用的新主页签打开 */
    public static void setMainNewTabPage(IFormView view, FormShowParameter parameter, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // appId decides which application the new tab is opened under.
        parameter.setAppId(appId);
    }
}
