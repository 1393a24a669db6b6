// Stand-in for the host platform's form view: keeps what the plug-in sets (enabled and visible state, tips, page
// cache) so that a caller can read it back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormView implements IFormView {
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }
        };
    }

    /** Whether a control is enabled (true until set). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Whether a control is visible (true until set). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public List<String> getTips() {
        return tips;
    }

    private FormShowParameter shownForm;

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    /** The form last shown from this view, or null. */
    public FormShowParameter getShownForm() {
        return shownForm;
    }
}
