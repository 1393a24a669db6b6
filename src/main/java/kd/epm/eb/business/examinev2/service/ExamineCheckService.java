package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * 审核服务接口（高级校验）
 *
 */
public interface ExamineCheckService {

    /**
     * 单个报表审核校验（根据传入内容进行校验）
     *
     * @param request 单个审核校验请求
     * @return 报表审核结果
     */
    ExamineCheckReport singleCheck(SingleExamineCheckRequest request);

    /**
     * 单个报表（简单）审核校验（根据传入内容进行校验）
     *
     * @param request 单个审核校验请求
     * @return 报表审核结果
     */
    ExamineCheckReport simpleCheck(SingleExamineCheckRequest request);

    /**
     * 为一组 reportProcessId 构造单个审核校验请求列表
     *
     * @param modelId          模型ID
     * @param taskProcessId    报表处理ID或填报任务分配ID
     * @param processType      流程类型
     * @param reportProcessIds 报表处理ID列表
     * @return 单个审核校验请求列表
     */
    List<SingleExamineCheckRequest> buildCheckRequest(long modelId, long taskProcessId,
                                                      ProcessTypeEnum processType,
                                                      List<Long> reportProcessIds);

    /**
     * 对报表进行批量的审核校验
     *
     * @param request 多报表审核校验请求
     * @return 审核结果列表
     */
    List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request);

    /**
     * 获取报表审核校验范围
     *
     * @param request 报表审核校验范围请求
     * @return 报表审核校验范围列表
     */
    List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest request);

    /**
     * 对报表进行批量的【结构】审核校验
     *
     * @param request 【结构】审核校验请求
     * @return 审核结果列表
     */
    List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest request);
}
