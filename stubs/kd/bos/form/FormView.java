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
        // The message is only kept in the list in this stub, unlike the platform's view, which
        // shows it to the user as a tip.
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

            @Override
            public void remove(String key) {
                pageCache.remove(key);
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

    private final Map<String, Boolean> rowEnabled = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private String pageId = java.util.UUID.randomUUID().toString();

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnabled.put(key + "#" + row, enable);
        }
    }

    /** Whether a field of an entry row is enabled (true until set). */
    public boolean isEnabled(String key, int row) {
        return rowEnabled.getOrDefault(key + "#" + row, true);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The parameter is only recorded here, while the platform's view opens the form on the
        // client.
        shownForms.add(parameter);
    }

    /** The forms shown from this view, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public void updateView(String key) {
        // Only the key is recorded in this stub, while the platform's view refreshes that control
        // on the client.
        updatedViews.add(key);
    }

    /** A control of the form; an entry grid is made on first use. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new kd.bos.form.control.EntryGrid());
    }

    /** The form last shown from this view, or null. */
    public FormShowParameter getShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }
}
