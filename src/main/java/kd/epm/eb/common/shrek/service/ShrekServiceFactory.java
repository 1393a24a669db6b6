package kd.epm.eb.common.shrek.service;

/**
 * 多维服务
 */
public class ShrekServiceFactory {

    /** 立方体服务 */
    public static final ShrekCubeServiceHelper SHREK_CUBE = new ShrekCubeServiceHelper();
}
