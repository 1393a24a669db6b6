package kd.epm.eb.business.rpa.model;

/**
 * dbf文件的解析结果
 */
public class DBFModel {
}
