/*
 * Checks three permission upgrade services together against rows inserted straight into the H2
 * tables: two models of report types 7 and 6, their permission entries for users 501 and 502,
 * user-permission headers, business apps and one permission item. The services run in a fixed
 * order twice, and after each pass the counts of user-permission detail rows per entity type must
 * be the same, so a repeated upgrade adds nothing.
 */
package kd.epm.eb.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.H2Store;
import kd.epm.eb.testing.DataStoreTest;

class PermUpgradeServicesTest extends DataStoreTest {

    /**
     * Counts detail rows whose entity type matches the LIKE pattern, so a trailing % counts every
     * entity type with that prefix; H2 returns count(*) as a Number, hence the cast and longValue.
     */
    private static long rights(String entity) {
        return ((Number) H2Store.query("select count(*) c from t_perm_userpermdetail where fentitytypeid like ?", entity).get(0).get("c")).longValue();
    }

    @Test
    void eachUpgradeGivesTheNewRightsOnceAndASecondRunAddsNothing() {
        H2Store.update("insert into t_eb_model(fid,fnumber,freporttype) values(100,'M7','7'),(200,'M6','6')");
        H2Store.update("insert into t_eb_modelperm(fid,fmodelid) values(1,100),(2,200)");
        H2Store.update("insert into t_eb_modelpermentry(fentryid,fid,fusers) values(11,1,501),(12,2,502)");
        H2Store.update("insert into t_perm_userperm(fid,fuserid,forgid) values('UP1',501,100),('UP2',502,200),('UP3',501,200)");
        H2Store.update("insert into t_meta_bizapp(fid,fnumber) values('A1','eb'),('A2','bgmd'),('A3','bgrp')");
        H2Store.update("insert into t_perm_permitem(fid,fnumber) values('PI1','Q1')");
        // The only detail row seeded is user 502's right under eb_taskmonitor_jc; after the
        // upgrades exactly one row exists under eb_taskmonitor_new.
        H2Store.update("insert into t_perm_userpermdetail(fentryid,fid,fpermitemid,fentitytypeid,fuserid,fdimtype,fdimid)"
                + " values('D1','UP2','47150e89000000ac','eb_taskmonitor_jc',502,'epm_model',200)");

        // The second iteration repeats the same calls and asserts the same counts, which fails if
        // any service inserts its rows again.
        for (int run = 0; run < 2; run++) {
            BgrpMenuPermUpgradeService.getInstance().upgradeMenuPerm();
            ModelAdminPermUpgradeService.getInstance().upgrade("ADMIN_FLAG", "eb_rptscheme_list", List.of("Q1"), List.of("6", "7"));
            PermItemUpgradeService.getInstance().upgrade();
            // only the budget model's admin (UP1) gets the 14 + 13 workbench rights; each admin its own model's right
            assertEquals(27, rights("bgm_workbench%"));
            assertEquals(2, rights("eb_rptscheme_list"));
            assertEquals(1, rights("eb_taskmonitor_new"));
        }
        // The new scheme-list right for user 502 carries business app A1, the app seeded with
        // number eb.
        assertEquals("A1", H2Store.query("select fbizappid from t_perm_userpermdetail where fentitytypeid = 'eb_rptscheme_list' and fuserid = 502").get(0).get("fbizappid"));
    }
}
