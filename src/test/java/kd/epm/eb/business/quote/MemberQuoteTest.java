/*
 * Tests the member-quote store against a small model built by ModelFixture: an Entity tree E00
 * with children E01 and E02, E03 under E02, one Account member A01, and a dataset over both
 * dimensions. The first test writes quotes through MemberQuote, reads them back, filters templates
 * by the cells they would touch, checks data quotes after an OLAP save, and deletes. The second
 * test builds quotes from a template JSON with QuoteTemplateBuilder. Every test must call model()
 * first, since the fields and the id lookups depend on the fixture it creates.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class MemberQuoteTest extends DataStoreTest {

    private ModelFixture f;
    private long dataset;
    private long bizModel;

    /**
     * Looks up an id recorded by the fixture, either by dimension number alone or by a
     * "Dimension:Member" key.
     */
    private long id(String key) {
        return f.ids.get(key);
    }

    private void model() {
        f = new ModelFixture("Q");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.member("Entity", "E00", null);
        f.member("Entity", "E01", "E00");
        f.member("Entity", "E02", "E00");
        f.member("Entity", "E03", "E02");
        f.member("Account", "A01", null);
        bizModel = f.businessModel("BM");
        dataset = f.dataset("DS", bizModel, "Entity", "Account");
    }

    /**
     * Builds one template quote of a single Entity member, with the given range as that member's
     * only range index.
     */
    private MemberQuoteDao quote(long template, String member, RangeEnum range) {
        MemberQuoteDao quote = new MemberQuoteDao(f.model, dataset, id("Entity"), MemberQuoteResourceEnum.Template, template);
        quote.getMemberIds().add(id("Entity:" + member));
        quote.getMemberRangeMap().put(id("Entity:" + member), Set.of(range.getIndex()));
        return quote;
    }

    @Test
    void quotesAreSavedQueriedFilteredAndDeleted() {
        model();
        // Template 1 quotes E01 alone, and template 2 quotes E02 with the ALL range, which is what
        // lets it reach E03 below.
        MemberQuote.get().save(List.of(quote(1L, "E01", RangeEnum.ONLY), quote(2L, "E02", RangeEnum.ALL)));

        // With a last argument of 1 the E01 quote of template 1 is found; with 0 nothing is.
        assertEquals(Set.of(1L), MemberQuote.get().queryQuote(f.model, id("Entity"), Set.of(id("Entity:E01")), 1));
        assertEquals(Set.of(), MemberQuote.get().queryQuote(f.model, id("Entity"), Set.of(id("Entity:E01")), 0));
        // A cell at E03 matches only template 2: E03 is a child of E02, which is quoted with the
        // ALL range, while template 1 covers E01 alone.
        assertEquals(Set.of(2L), MemberQuote.get().filterQuote(f.model, bizModel, Set.of(1L, 2L), Map.of(),
                List.of(Map.of(id("Entity"), id("Entity:E03")))));
        // Two cells, one at E01 and one at E02, each match their own template, so both ids come
        // back.
        assertEquals(Set.of(1L, 2L), MemberQuote.get().filterQuote(f.model, bizModel, Set.of(1L, 2L), Map.of(),
                List.of(Map.of(id("Entity"), id("Entity:E01")), Map.of(id("Entity"), id("Entity:E02")))));

        // A value saved at E01/A01 gives E01 data, so of E01 and E02 only E01 is reported as
        // quoted by data.
        BGCell cell = new BGCell(Map.of("Entity", "E01", "Account", "A01"));
        cell.setValue(5);
        OlapManager.getInstance().saveList(new SaveRequest(f.model, dataset, List.of(cell)), new OlapWriteOption());
        assertEquals(Set.of(id("Entity:E01")), MemberQuote.get().queryDataQuote(f.model, id("Entity"), 0L,
                Set.of(id("Entity:E01"), id("Entity:E02"))));

        // After template 1's quotes are deleted, a query with -1 finds nothing for E01 but still
        // finds template 2 for E02.
        assertTrue(MemberQuote.get().delete(MemberQuoteResourceEnum.Template.getIndex(), List.of(1L)));
        assertEquals(Set.of(), MemberQuote.get().queryQuote(f.model, id("Entity"), Set.of(id("Entity:E01")), -1));
        assertEquals(Set.of(2L), MemberQuote.get().queryQuote(f.model, id("Entity"), Set.of(id("Entity:E02")), -1));
    }

    @Test
    void aTemplateQuotesTheMembersAndViewsItUses() {
        model();
        // View V1 holds E00 and E02. The JSON maps Entity to V1, puts E02 in the viewpoint, and
        // lists A01 with a scope plus A99, which the model lacks.
        long view = f.view("Entity", "V1");
        f.viewMember("Entity", "V1", "E00", null);
        f.viewMember("Entity", "V1", "E02", "E00");
        String json = "{\"dimemsionViews\":{\"Entity\":" + view + "},\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Entity\"},"
                + "\"member\":{\"number\":\"E02\"}}],\"pagemembentry\":[],\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":"
                + "[{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A01\",\"scope\":40},{\"number\":\"A99\"}]}],"
                + "\"metricDimMmebers\":[]}],\"colPartition\":[]}}";
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        // The result is grouped by member type, merging member ids over all quotes: members E02
        // and A01 and view V1 are quoted, and A99 adds nothing.
        List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(f.model, dataset, TemplateModelJSONUtil.parseITemplateModel(json), 9L, cache);

        Map<MemberTypeEnum, Set<Long>> byType = quotes.stream().collect(Collectors.groupingBy(MemberQuoteDao::getMemberType,
                Collectors.flatMapping(q -> q.getMemberIds().stream(), Collectors.toSet())));
        assertEquals(Set.of(id("Entity:E02"), id("Account:A01")), byType.get(MemberTypeEnum.MEMBER));
        assertEquals(Set.of(view), byType.get(MemberTypeEnum.VIEW));
        // The Account quote keeps the scope given to A01 as the ALL range index.
        MemberQuoteDao account = quotes.stream().filter(q -> q.getDimensionId() == id("Account")).findFirst().get();
        assertEquals(Set.of(RangeEnum.ALL.getIndex()), account.getMemberRangeMap().get(id("Account:A01")));
    }
}
