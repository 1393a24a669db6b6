/*
 * Reports whether this service's fixed version is at least a requested one.
 */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 多维服务的版本
 */
public class ShrekServerHelper {
    /** 本多维服务的版本 */
    private static final int[] VERSION = {10, 4, 12};
    private static final ShrekServerHelper INSTANCE = new ShrekServerHelper();

    public static ShrekServerHelper get() {
        return INSTANCE;
    }

    /** 服务版本不低于所给版本 */
    public boolean equalsVersion(Model model, Dataset dataset, int... version) {
        // Parts are compared in order up to the shorter length, and the first differing part
        // decides. For example, against {10, 4, 12}, asking 10,5 gives false and 10,3,99 gives
        // true; equal prefixes give true.
        for (int i = 0; i < version.length && i < VERSION.length; i++) {
            if (VERSION[i] != version[i]) {
                return VERSION[i] > version[i];
            }
        }
        return true;
    }
}
