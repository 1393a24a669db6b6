/*
 * Tests that TemplateModelJSONUtil parses a template string into one of two models. A fixed model
 * has areas, floating parts and cell members; a dynamic model has page members and row and column
 * partitions. Writing the model back must give the same JSON. Each round trip compares parsed
 * objects, so key order and spacing in the output do not matter.
 */
package kd.epm.eb.spread.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.partition.RowColPartition;

class TemplateModelJSONUtilTest {

    /**
     * Fixed template: it has areaRanges and no partitionSetting, and the first test expects it to
     * parse as FixTemplateModel. Its single area holds one float partition and two cells, the
     * second with empty userObjects.
     */
    private static final String FIX = "{\"templateBaseInfo\":{\"modelID\":1,\"datasetID\":5,\"catalog\":7},"
            + "\"dimemsionViews\":{\"Entity\":11,\"Account_A1\":12},"
            + "\"viewpointmembentry\":[{\"dimension\":{\"id\":2,\"number\":\"Entity\"},\"member\":{\"id\":3,\"number\":\"E01\",\"type\":\"1\"}}],"
            + "\"pagemembentry\":[],"
            + "\"areaRanges\":[{\"areaRange\":\"A1:C3\",\"areaViewpointmembentry\":[],"
            + "\"rowHeaders\":[{\"number\":\"P1\",\"type\":\"Property\",\"refDimension\":\"Account\"}],\"colHeaders\":[],"
            + "\"floatOnWhere\":0,\"floatInfos\":[{\"partition\":{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
            + "\"members\":[{\"number\":\"A1\"}],\"quickAddNew\":true,\"defaultParentNum\":\"A\"}],"
            + "\"metricDimMmebers\":[{\"dimnumber\":\"Metric\",\"number\":\"Amount\"}]}}],"
            + "\"areaSheet\":{\"cells\":[{\"row\":1,\"col\":0,\"userObjects\":{\"dimnumber\":\"Account\",\"number\":\"A2\"}},"
            + "{\"row\":0,\"col\":0,\"userObjects\":{}}]}}]}";

    private static final String DYNAMIC = "{\"templateBaseInfo\":{\"modelID\":1},\"dimemsionViews\":{\"Account_r0\":12},"
            + "\"viewpointmembentry\":[],\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"E01\"},{\"number\":\"@Org\",\"type\":\"3\"}]}],"
            + "\"areaRangeEntry\":{\"rowdimensions\":[{\"id\":4,\"number\":\"Account\"}],\"coldimensions\":[],\"rowHeaders\":[],\"colHeaders\":[]},"
            + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
            + "\"members\":[{\"number\":\"A1\"},{\"number\":\"V1\",\"type\":\"2\",\"longNumber\":\"P1.V1\"}],\"quickAddNew\":false}],"
            + "\"metricDimMmebers\":[{\"id\":9,\"dimnumber\":\"Metric\",\"number\":\"Amount\"}]}],\"colPartition\":[]}}";

    @Test
    void aFixedTemplateReadsItsAreasAndCellMembersAndWritesBackTheSameJson() {
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(FIX);
        assertTrue(model instanceof FixTemplateModel);
        assertNull(model.getPartitionSetting());
        IMultiAreaSetting area = model.getAreaRanges().get(0);
        // The start is the left part of the range A1:C3.
        assertEquals("A1", area.getAreaRangeStart());
        List<String> cellMembers = new ArrayList<>();
        // Cells are visited in the order they appear in the JSON, row 1 before row 0. The empty
        // userObjects yields null for both keys, joined as "null.null".
        area.getAreaSheet().iteratorECells(cell -> cellMembers.add(cell.getUserObject("dimnumber") + "." + cell.getUserObject("number")));
        assertEquals(List.of("Account.A2", "null.null"), cellMembers);
        RowColPartition floatPartition = area.getFloatInfos().get(0).getPartition();
        assertEquals("A", floatPartition.getRowColDimensionEntries().get(0).getDefaultParentNum());
        assertEquals("Metric", floatPartition.getMetricDimMmebers().get(0).getDimnumber());
        // The view id 12 is read as a Long, so the expected value is written 12L.
        assertEquals(12L, model.getDimemsionViews().get("Account_A1"));
        // The round trip must also keep fields this test never reads, such as catalog,
        // floatOnWhere and the viewpoint member's type.
        assertEquals(JSON.parseObject(FIX), JSON.parseObject(FixtemplateSerializerUtil.toJson(model)));
    }

    @Test
    void aDynamicTemplateReadsItsPartitionsAndWritesBackTheSameJson() {
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(DYNAMIC);
        assertFalse(model instanceof FixTemplateModel);
        // A dynamic template has no area list.
        assertNull(model.getAreaRanges());
        assertEquals("@Org", model.getPagemembentry().get(0).getMembers().get(1).getNumber());
        assertEquals(4L, model.getAreaRangeEntry().getRowdimensions().get(0).getId());
        RowColPartition partition = model.getPartitionSetting().getRowPartition().get(0);
        assertEquals("P1.V1", partition.getRowColDimensionEntries().get(0).getMembers().get(1).getLongNumber());
        // The metric member's id 9 comes back as a long, like the row dimension id 4 above.
        assertEquals(9L, partition.getMetricDimMmebers().get(0).getId());
        assertEquals(JSON.parseObject(DYNAMIC), JSON.parseObject(TemplateModelJSONUtil.toJSONString(model)));
    }
}
