package kd.epm.eb.common.template;

/**
 * 模板关联的成员结果
 */
public class TemplateMemberModel {
}
