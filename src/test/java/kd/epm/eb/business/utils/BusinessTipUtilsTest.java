/*
 * Checks that the tip text names the dimension before the member, that a removed range member is
 * shown as member.range with a removal marker, and that the blank-tenant check throws
 * KDBizException when called without arguments.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class BusinessTipUtilsTest {

    @Test
    void tipsNameTheDimensionBeforeTheMember() {
        assertEquals("维度“Entity”，维度成员“E1”，集团下发维度成员，禁止新增下级。", BusinessTipUtils.erpReceiveCannotAddSub("Entity", "E1"));
        assertEquals("E1.R1（移除）", BusinessTipUtils.rangeRemoveMemberShowFormat("E1", "R1"));
        assertThrows(KDBizException.class, BusinessTipUtils::checkTenantStringBlankTip);
    }
}
