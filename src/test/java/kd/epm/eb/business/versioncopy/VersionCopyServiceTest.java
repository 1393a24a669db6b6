/*
 * Covers two parts of version copy: the parameter validator on a scheme built in memory, and the
 * data copy run against OLAP cells written through a ModelFixture model. The copy test writes five
 * Entity/Version cells, builds an execution entity and a member map naming V1 as source and V2 as
 * target, copies for entities E1 and E2 over an OLAP connection, and then reads every cell back to
 * compare the whole cube.
 */
package kd.epm.eb.business.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class VersionCopyServiceTest extends DataStoreTest {

    /**
     * Wraps one member number in a single-element condition list, the form the condition DTOs
     * take.
     */
    private static List<MemberCondition> member(String number) {
        MemberCondition condition = new MemberCondition();
        condition.setNumber(number);
        return List.of(condition);
    }

    /**
     * Builds an eb_versioncopyscheme of scheme type 1 with one diffentity row mapping V1 to the
     * given target and returns the validator's message, which is empty when the scheme passes.
     */
    private static String validate(String targetMember) {
        DynamicObject scheme = new DynamicObject("eb_versioncopyscheme");
        scheme.set("schemetype", "1");
        DynamicObject row = scheme.getDynamicObjectCollection("diffentity").addNew();
        row.set("src_member", "V1");
        row.set("tar_member", targetMember);
        return new VersionCopyParamsValidate.Builder().dataModel(new DataModel(scheme)).versionCopyConditionDtoList(new ArrayList<>()).build().validate();
    }

    @Test
    void aSchemeNeedsItsTargetMember() {
        assertEquals("", validate("V2"));
        // An empty target gives the message that the copy dimension's source or target member must
        // not be empty.
        assertEquals("复制维度源/目标成员不能为空", validate(""));
    }

    /** Copying V1 to V2 makes V2 equal V1 over the chosen members and leaves V1, V3 and other members alone. */
    @Test
    void versionCopyTouchesOnlyTheTargetVersion() {
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Version", 2);
        long biz = f.businessModel("BM1");
        long ds = f.dataset("DS1", biz, "Entity", "Version");
        for (String number : new String[]{"E1", "E2", "E3"}) {
            f.member("Entity", number, null);
        }
        for (String number : new String[]{"V1", "V2", "V3"}) {
            f.member("Version", number, null);
        }
        List<BGCell> cells = new ArrayList<>();
        // Cells as entity, version and value: E1 has V1 and V3, E2 only V2, E3 both V1 and V2.
        String[][] data = {{"E1", "V1", "100"}, {"E2", "V2", "5"}, {"E1", "V3", "9"}, {"E3", "V1", "30"}, {"E3", "V2", "3"}};
        for (String[] d : data) {
            BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", d[0], "Version", d[1])));
            cell.setValue(new BigDecimal(d[2]));
            cells.add(cell);
        }
        OlapManager.getInstance().saveList(new SaveRequest(f.model, ds, cells), new OlapWriteOption());
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        // Both conditions use view id 0 for Version, and allMap carries the same source and target
        // as Member objects taken from the model cache.
        VersionCopySchemeExecuteEntity entity = new VersionCopySchemeExecuteEntity(biz, 0L, List.of(
                new VersionCopyConditionDto(CopyConditionTypeEnum.SRC.getCode(), "Version", 0L, member("V1")),
                new VersionCopyConditionDto(CopyConditionTypeEnum.TAR.getCode(), "Version", 0L, member("V2"))));
        entity.setModelId(f.model);
        Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = Map.of(
                CopyConditionTypeEnum.SRC, Map.of("Version", Set.of(cache.getMember("Version", 0L, "V1"))),
                CopyConditionTypeEnum.TAR, Map.of("Version", Set.of(cache.getMember("Version", 0L, "V2"))));
        // try-with-resources closes the connection once copyData returns.
        try (OlapConnection connection = ShrekCubeServiceHelper.getConnection(cache.getModelobj(), cache.getDataSet(ds))) {
            // Only E1 and E2 are in the entity list, so E3's V1 value of 30 is never copied to V2.
            VersionCopyService.copyData(entity, "Entity", List.of("E1", "E2"), new HashMap<>(), null, allMap, connection, false);
        }

        Map<String, String> after = new TreeMap<>();
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(f.model, ds, new HashMap<>()))) {
            while (reader.hasNext()) {
                BGCell cell = reader.next();
                after.put(cell.getMemberMap().get("Entity") + "/" + cell.getMemberMap().get("Version"), String.valueOf(cell.getValue()));
            }
        }
        // E1/V2 becomes 100 from E1/V1; E2/V2 of 5 is gone because E2 has no V1 value to copy;
        // E3/V2 keeps 3 because E3 was not copied; E1/V3 and every V1 cell are unchanged.
        assertEquals(Map.of("E1/V1", "100", "E1/V2", "100", "E1/V3", "9", "E3/V1", "30", "E3/V2", "3"), after);
    }
}
