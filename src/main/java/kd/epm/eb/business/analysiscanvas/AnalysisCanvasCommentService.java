/*
 * Deletes the comments of canvas boxes through one shared instance, removing every row whose boxid
 * is in the given list.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 沙盘的评论（eb_analysiscanvas_comment）
 */
public class AnalysisCanvasCommentService {

    private static final AnalysisCanvasCommentService INSTANCE = new AnalysisCanvasCommentService();

    public static AnalysisCanvasCommentService getInstance() {
        return INSTANCE;
    }

    /**
     * The whole list is removed in a single delete call filtered with "in" on boxid.
     */
    public void deleteByBox(List<Long> boxIds) {
        DeleteServiceHelper.delete("eb_analysiscanvas_comment", new QFilter[] {new QFilter("boxid", "in", boxIds)});
    }
}
