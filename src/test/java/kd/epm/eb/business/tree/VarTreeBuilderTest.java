/*
 * Tests VarTreeBuilder on a BudgetPeriod dimension. The model has a group G1 holding CurYear and
 * an ungrouped LastYear. The built tree has a root node, a first child holding the ungrouped
 * variables, and then each group with its members. The tree is stored in the page cache, so a
 * builder for another model using the same cache returns the same tree. hasVar still follows each
 * builder's own model.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class VarTreeBuilderTest extends DataStoreTest {

    private static MemberF7Parameter param(long model, String dim) {
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(model);
        param.setDimensionNumber(dim);
        param.setShowVariable(true);
        return param;
    }

    /**
     * Flattens the tree depth-first into slash-separated paths of node texts, such as
     * 变量/Group/Current year.
     */
    private static void texts(TreeNode node, String path, List<String> out) {
        out.add(path + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> texts(child, path + node.getText() + "/", out));
        }
    }

    @Test
    void theTreeHoldsTheModelsVariablesAndIsKeptInThePageCache() {
        ModelFixture f = new ModelFixture("M");
        f.dimension("BudgetPeriod", 1);
        // grouptype "2" saves a group and "1" a variable; parentid places CurYear under the group,
        // while LastYear has no parent.
        long group = save("eb_periodvariable", "model", f.model, "dimension", f.ids.get("BudgetPeriod"), "number", "G1",
                "name", "Group", "grouptype", "2").getLong("id");
        save("eb_periodvariable", "model", f.model, "dimension", f.ids.get("BudgetPeriod"), "number", "CurYear",
                "name", "Current year", "grouptype", "1", "parentid", group);
        save("eb_periodvariable", "model", f.model, "dimension", f.ids.get("BudgetPeriod"), "number", "LastYear",
                "name", "Last year", "grouptype", "1");
        ModelFixture empty = new ModelFixture("N");
        empty.dimension("BudgetPeriod", 1);

        IPageCache pageCache = new FormView().getPageCache();
        VarTreeBuilder builder = VarTreeBuilder.get(param(f.model, "BudgetPeriod"));
        List<String> tree = new ArrayList<>();
        texts(builder.getTree(pageCache), "", tree);
        assertEquals(List.of("变量", "变量/自定义变量", "变量/自定义变量/Last year", "变量/Group", "变量/Group/Current year"), tree);
        List<String> cached = new ArrayList<>();
        texts(VarTreeBuilder.get(param(empty.model, "BudgetPeriod")).getTree(pageCache), "", cached);
        // The empty model's builder, given the same page cache, returns the first model's cached
        // tree.
        assertEquals(tree, cached);

        assertTrue(builder.hasVar());
        // hasVar follows the builder's own model, not the cache, so it is false for the model
        // without variables.
        assertFalse(VarTreeBuilder.get(param(empty.model, "BudgetPeriod")).hasVar());
    }
}
