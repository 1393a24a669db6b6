/*
 * Tells whether a canvas box is the base box by comparing its type string with BoxType.BASE's
 * value. A null type gives false because the constant is the receiver of equals, while a null box
 * throws.
 */
package kd.epm.eb.business.analysiscanvas.model;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

/**
 * 画布模型的辅助方法
 */
public class ModelHelper {

    public static boolean isBaseBox(AnalysisCanvasBox box) {
        return AnalysisCanvasConstants.BoxType.BASE.getValue().equals(box.getType());
    }
}
