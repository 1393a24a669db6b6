/*
 * Exercises the adjustment bill and rule helpers against an in-memory store. Fixtures build a
 * model, a business model and a dataset. Each test then drives the helpers the way a form would
 * and checks column visibility, headers, tips, and the stored intercompany and hidden-dimension
 * values. model() supplies Dept and Proj plus a custom property on Proj; intercompanyModel()
 * supplies a dataset with InternalCompany only. The hidden-dimension test depends on the order
 * callback, show, save, after-load, because each step reads what the one before it left in the
 * model or the page cache.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class AdjustRuleServiceHelperTest extends DataStoreTest {

    /**
     * Each test calls model() or intercompanyModel() itself, so ids from one test are never reused
     * in another.
     */
    private ModelFixture f;
    private long biz;
    private long ds;

    private void model() {
        f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("Metric", 3);
        f.dimension("Dept", 4);
        f.dimension("Proj", 5);
        biz = f.businessModel("BM1");
        ds = f.dataset("DS1", biz, "Entity", "Account", "Metric", "Dept", "Proj");
        // The bill tests reach DS1 only through this account, since their rows set adjaccount and
        // never a dataset.
        f.member("Account", "A1", null, "dataset", ds);
        f.member("Metric", "Amount", null);
        f.member("Dept", "D1", null);
        f.member("Dept", "D2", null);
        f.member("Proj", "P1", null);
        f.member("Proj", "P2", null);
        // These rows are inserted directly: property Color on Proj, value Red, assigned to member
        // P1. This gives a "Color!Red" entry exactly one member to count.
        long prop = DB.genGlobalLongId();
        long value = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_customproperty (fid, fmodelid, fdimensionid, fnumber) values (?, ?, ?, 'Color')", prop, f.model, f.ids.get("Proj"));
        H2Store.update("insert into t_eb_custompropertyvalue (fid, fmodelid, fpropertyid, fnumber) values (?, ?, ?, 'Red')", value, f.model, prop);
        H2Store.update("insert into t_eb_memberpropertyvalue (fid, fmodelid, fmemberid, fpropertyid, fpropertyvalueid) values (?, ?, ?, ?, ?)",
                DB.genGlobalLongId(), f.model, f.ids.get("Proj:P1"), prop, value);
    }

    /** A model whose dataset holds intercompany and none of the business model's custom dimensions. */
    private void intercompanyModel() {
        f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("InternalCompany", 3);
        biz = f.businessModel("BM1");
        ds = f.dataset("DS1", biz, "Entity", "Account", "InternalCompany");
    }

    @Test
    void billShowsTheCustomDimensionColumnsOfItsDatasets() {
        model();
        DynamicObject bill = new DynamicObject("eb_adjustbill");
        bill.getDynamicObjectCollection("entryentity").addNew().set("adjaccount", f.ids.get("Account:A1"));
        FormView view = new FormView();
        EntryGrid grid = new EntryGrid();
        AdjustBillServiceHelper.showCustomDimensions(view, new DataModel(bill), grid, f.model, biz);
        // DS1 has no InternalCompany dimension, and that column is expected hidden. Of the two
        // custom dimensions, only Proj's slot 2 is asserted, while slot 3 stays hidden.
        assertTrue(view.isVisible("adjcustomdim2"));
        assertEquals("Proj", String.valueOf(grid.getColumnProperty("adjcustomdim2", "header")));
        assertFalse(view.isVisible("adjcustomdim3"));
        assertFalse(view.isVisible("adjinternalcompany"));
    }

    /** A bill whose datasets share no custom dimension with the business model keeps the intercompany it shows. */
    @Test
    void billKeepsItsIntercompanyWhenNoCustomDimensionIsShown() {
        intercompanyModel();
        f.member("Account", "A1", null, "dataset", ds);
        // Parameter BG090 is set to true before the helpers run; the rule test below leaves it
        // unset.
        save("eb_bgparam", "number", "BG090", "value", "true");
        DynamicObject bill = new DynamicObject("eb_adjustbill");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("adjaccount", f.ids.get("Account:A1"));
        // The value is only compared afterwards, so the check is that neither helper clears the
        // field.
        row.set("adjinternalcompany", 7L);
        FormView view = new FormView();
        DataModel model = new DataModel(bill);
        AdjustBillServiceHelper.showCustomDimensions(view, model, new EntryGrid(), f.model, biz);
        // The style step runs second, on the same view and model that showCustomDimensions has
        // just updated.
        AdjustBillServiceHelper.setCustomDimStyle(model, view, f.model);
        assertTrue(view.isVisible("adjinternalcompany"));
        assertEquals(7L, row.get("adjinternalcompany"));
    }

    /** A rule row whose dataset has intercompany but no custom dimension of the business model keeps its intercompany. */
    @Test
    void ruleKeepsItsIntercompanyWhenNoCustomDimensionIsShown() {
        intercompanyModel();
        DynamicObject rule = new DynamicObject("eb_adjustrule");
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("dataset", ds);
        row.set("adjinternalcompany", 7L);
        FormView view = new FormView();
        DataModel model = new DataModel(rule);
        AdjustRuleServiceHelper.showCustomDimensions(view, model, new EntryGrid(), f.model, biz);
        AdjustRuleServiceHelper.setCustomDimStyle(model, view, f.model);
        assertEquals(7L, row.get("adjinternalcompany"));
    }

    /**
     * Hidden dimensions chosen on the setting page; a dimension stays hidden only while the rule gives it one member; a
     * property entry counts its members.
     */
    @Test
    void hiddenDimensionsSurviveSaveAndReload() {
        model();
        DynamicObject rule = new DynamicObject("eb_adjustrule");
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("dataset", ds);
        // Entries are strings of the form number!!1!!10, with several joined by ";", and a
        // property entry puts property!value in front. Here Dept gets two members, Metric one, and
        // Proj one property value.
        row.set("metric", "Amount!!1!!10");
        row.set("customdim1", "D1!!1!!10;D2!!1!!10");
        row.set("customdim2", "Color!Red!!2!!10");
        DataModel model = new DataModel(rule);
        // The TreeMap fixes the order in which the chosen hidden columns are applied, since the
        // iteration order of Map.of is unspecified.
        AdjustRuleServiceHelper.handleHideDimForCallBack(new TreeMap<>(Map.of("adjcustomdim1", "Dept", "adjcustomdim2", "Proj",
                "adjmetric", "Metric")), model, new EntryGrid());
        FormView view = new FormView();
        AdjustRuleServiceHelper.showCustomDimensions(view, model, new EntryGrid(), f.model, biz);

        // Dept is dropped on save because its row holds two members. Proj's property entry
        // resolves to the single member P1 and Metric has one member, so both stay hidden.
        AdjustRuleServiceHelper.handleHideDimForSave(model, view.getPageCache(), new EntryGrid(), f.model, biz);
        assertEquals("Proj,Metric", rule.get("hidedims"));

        EntryGrid reloaded = new EntryGrid();
        // A fresh grid shows that after-load works from the saved hidedims and the page cache
        // alone, marking the hidden columns with a tips property.
        AdjustRuleServiceHelper.handleHideDimForAfterLoad(model, view.getPageCache(), reloaded);
        assertNotNull(reloaded.getColumnProperty("adjcustomdim2", "tips"));
        assertNotNull(reloaded.getColumnProperty("adjmetric", "tips"));
        assertNull(reloaded.getColumnProperty("adjcustomdim1", "tips"));
        assertEquals(List.of("adjcustomdim2", "adjmetric"), List.copyOf(AdjustRuleServiceHelper.getHideDimKeys("Proj,Metric", view.getPageCache())));
        // An empty hidedims string gives an empty set rather than failing.
        assertEquals(Set.of(), AdjustRuleServiceHelper.getHideDimKeys("", view.getPageCache()));
    }
}
