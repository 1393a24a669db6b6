package kd.epm.eb.common.examine.request;

/**
 * 【结构】审核校验请求：对报表组织及其在组织视图中的全部下级组织，按同一报表范围校验
 */
public class ExamineCheckAllChildRequest extends SingleExamineCheckRequest {
}
