/*
 * Checks the model cache built by ModelCacheContext and the member property cache from
 * MemberPropCacheService against a model seeded before every test: an Entity tree E0 over E1 and
 * E2, E1 over E11 and E12, and an Account member A1. The tests cover range expansion, member tree
 * fields, per-view trees with dataset and business-model lookups, reuse of a cache until it is
 * removed, and finding members by custom property values inserted straight into H2.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.bos.db.H2Store;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class ModelCacheContextTest extends DataStoreTest {

    /**
     * Replaced by a new fixture before each test, so a test can add views or members to its own
     * model.
     */
    private ModelFixture f;

    @BeforeEach
    void model() {
        f = new ModelFixture("M");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.member("Entity", "E0", null);
        f.member("Entity", "E1", "E0");
        f.member("Entity", "E11", "E1");
        f.member("Entity", "E12", "E1");
        f.member("Entity", "E2", "E0");
        f.member("Account", "A1", null);
    }

    /**
     * Keeps the list order, so the assertions also check the order in which the cache returns
     * members.
     */
    private static List<String> numbers(List<Member> members) {
        return members.stream().map(BaseCache::getNumber).toList();
    }

    @Test
    void rangesExpandTheMemberTree() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        assertEquals(List.of("E1"), numbers(cache.getMember("Entity", 0L, "E1", RangeEnum.ONLY.getIndex())));
        // DIRECTSUB returns the member followed by its children, while the _EXCLUDE form drops the
        // member itself.
        assertEquals(List.of("E0", "E1", "E2"), numbers(cache.getMember("Entity", 0L, "E0", RangeEnum.DIRECTSUB.getIndex())));
        assertEquals(List.of("E1", "E2"), numbers(cache.getMember("Entity", 0L, "E0", RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        // A null view id still returns the whole tree, listed depth-first, so E1's children come
        // before E2.
        assertEquals(List.of("E0", "E1", "E11", "E12", "E2"), numbers(cache.getMember("Entity", null, "E0", RangeEnum.ALL.getIndex())));
        assertEquals(List.of("E11", "E12"), numbers(cache.getMember("Entity", 0L, "E1", RangeEnum.ALL_EXCLUDE.getIndex())));
        // This overload finds E0 by id; ALL_DETAIL keeps only leaves, giving E11, E12 and E2,
        // while ALL_NOTDETAIL below keeps the non-leaves E0 and E1.
        assertEquals(List.of("E11", "E12", "E2"), numbers(cache.getMember("Entity", 0L, f.ids.get("Entity:E0"), RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals(List.of("E0", "E1"), numbers(cache.getMember("Entity", 0L, "E0", RangeEnum.ALL_NOTDETAIL.getIndex())));
        // An unknown number yields an empty list rather than null.
        assertTrue(cache.getMember("Entity", 0L, "nothing", RangeEnum.ALL.getIndex()).isEmpty());

        Member e11 = cache.getMember("Entity", 0L, "E11");
        // The long number joins the path from the root with !, and levels start at 1 at the root,
        // so E11, third on its path, has level 3.
        assertEquals("E0!E1!E11", e11.getLongNumber());
        assertEquals(3, e11.getLevel());
        assertTrue(e11.isLeaf());
        assertFalse(e11.getParent().isLeaf());
        assertEquals("E0", cache.getRootMember("Entity", 0L).getNumber());
        // Lookup by id returns the same instance as lookup by number.
        assertSame(e11, cache.getMember("Entity", 0L, f.ids.get("Entity:E11")));
        assertEquals("Account", cache.getDimension(f.ids.get("Account")).getNumber());
    }

    @Test
    void aViewHasItsOwnTree() {
        // View V1 on Entity rearranges the tree: E2 is its root and E11 sits under it.
        f.view("Entity", "V1");
        f.viewMember("Entity", "V1", "E2", null);
        f.viewMember("Entity", "V1", "E11", "E2");
        long bizModel = f.businessModel("BM", "Entity", "V1");
        long dataset = f.dataset("DS", bizModel, "Account", "Entity");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        long viewId = f.ids.get("Entity@V1");

        // In the view E11 has parent E2 and long number E2!E11 but keeps its base member id, while
        // view 0 still shows parent E1; E1 is not in the view, so looking it up there returns
        // null.
        Member inView = cache.getMember("Entity", viewId, "E11");
        assertEquals("E2", inView.getParent().getNumber());
        assertEquals("E2!E11", inView.getLongNumber());
        assertEquals(f.ids.get("Entity:E11"), inView.getId());
        assertEquals("E1", cache.getMember("Entity", 0L, "E11").getParent().getNumber());
        assertNull(cache.getMember("Entity", viewId, "E1"));
        assertEquals(List.of("E2", "E11"), numbers(cache.getMember("Entity", viewId, "E2", RangeEnum.ALL.getIndex())));

        // Dimension order follows the argument order given when the dataset or business model was
        // created.
        assertEquals(List.of("Account", "Entity"), cache.getDimensionList(dataset).stream().map(BaseCache::getNumber).toList());
        assertEquals(List.of("Entity", "Account"), cache.getDimensionListByBusModel(bizModel).stream().map(BaseCache::getNumber).toList());
        assertEquals(bizModel, cache.getBusModelByDataSet(dataset));
        // The dataset takes the Entity view of its business model, and Account, which has no view,
        // maps to view id 0.
        assertEquals(viewId, cache.getViewByDataSetAndDimNumber(dataset, "Entity"));
        assertEquals(0L, cache.getViewByBusModelAndDimNumber(bizModel, "Account"));
    }

    @Test
    void removingTheCacheReloadsNewMembers() {
        // A member added after the cache is built stays unseen: getOrCreate returns the same
        // instance until remove drops it, and the next getOrCreate loads E3.
        IModelCacheHelper first = ModelCacheContext.getOrCreate(f.model);
        f.member("Entity", "E3", "E0");
        assertSame(first, ModelCacheContext.getOrCreate(f.model));
        assertNull(first.getMember("Entity", 0L, "E3"));
        ModelCacheContext.remove(f.model);
        assertEquals("E0", ModelCacheContext.getOrCreate(f.model).getMember("Entity", 0L, "E3").getParent().getNumber());
    }

    @Test
    void membersAreFoundByTheirPropertyValues() {
        f.view("Entity", "V1");
        f.viewMember("Entity", "V1", "E2", null);
        f.viewMember("Entity", "V1", "E11", "E2");
        // Custom property region on the Entity dimension with value north, given to E11 and E12;
        // the inserts list no columns, so they follow each table's column order.
        H2Store.update("insert into t_eb_customproperty values (1, ?, ?, 'region', 'Region')", f.model, f.ids.get("Entity"));
        H2Store.update("insert into t_eb_custompropertyvalue values (11, ?, 1, 'north', 'North')", f.model);
        H2Store.update("insert into t_eb_memberpropertyvalue values (101, ?, ?, 1, 11)", f.model, f.ids.get("Entity:E11"));
        H2Store.update("insert into t_eb_memberpropertyvalue values (102, ?, ?, 1, 11)", f.model, f.ids.get("Entity:E12"));

        MemberPropCache props = MemberPropCacheService.getOrCreate(f.model);
        assertEquals("region", props.getPropertiesByDim("Entity").get(0).getNumber());
        assertTrue(props.getPropertiesByDim("Account").isEmpty());
        // A value is looked up by property number and value number joined with !, and only within
        // the dimension that owns the property.
        CustomPropertyValue north = props.getPropertyValue("Entity", "region!north");
        assertEquals("North", north.getName());
        assertNull(props.getPropertyValue("Account", "region!north"));
        long entity = f.ids.get("Entity");
        assertEquals(List.of("E11", "E12"), numbers(props.getMembersByPropValues(entity, 0L, north.getId())));
        // Under view V1 only E11 is a member, so E12's value does not count.
        assertEquals(List.of("E11"), numbers(props.getMembersByPropValues(entity, f.ids.get("Entity@V1"), north.getId())));
        // Drops the property cache built in this test.
        MemberPropCacheService.remove();
    }
}
