/*
 * Holds, for one control run, business models keyed by a Long in insertion order and a replaceable
 * set of strings; callers fill the model map through its getter.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;

/**
 * 一次控制中用到的业务模型（按模型键）与有负数占用的模型标识
 */
public class ControlDataManager {
    private final Map<Long, BizModel> model = new LinkedHashMap<>();
    private Set<String> negativeOcc = new HashSet<>();

    public Map<Long, BizModel> getModel() {
        return model;
    }

    public Set<String> getNegativeOcc() {
        return negativeOcc;
    }

    public void setNegativeOcc(Set<String> negativeOcc) {
        this.negativeOcc = negativeOcc;
    }
}
