/*
 * Tests that FunctionInfoParser walks a rule function's info JSON, including nested functions
 * stored plainly or compressed. It sorts what it finds into four outputs: member triples of
 * dimension, view and number; variables; properties; and property values.
 */
package kd.epm.eb.business.transfer.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

class FunctionInfoParserTest {

    /**
     * Wraps info as a nested Sum function and returns its JSON, with info held either as plain
     * values or as a compressed info string. The test nests a compressed level inside a plain one.
     */
    private static String nested(Map<String, Object> info, boolean compressed) {
        RuleFunction fun = new RuleFunction();
        fun.setFunctionName("Sum");
        if (compressed) {
            fun.setCompFuncInfoStr(RuleFunctionUtils.getCompressFunctionInfoStr(JSON.toJSONString(info)));
        } else {
            fun.setAllVals(info);
        }
        return JSON.toJSONString(fun);
    }

    @Test
    void aFormulaWithSeveralFunctionsYieldsEveryMemberVariableAndProperty() {
        MemberCondition ranged = new MemberCondition();
        ranged.setNumber("E2");
        MemberCondition variable = new MemberCondition();
        variable.setNumber("@CurEntity");
        // The member range is a Base64-serialized list of conditions, here E2 and the variable
        // @CurEntity.
        String range = SerializationUtils.serializeToBase64(new ArrayList<>(List.of(ranged, variable)));

        // Entity members come from dimmember (E1 and @Org) and from the range. A1 and A2 come from
        // the two nested levels, and A3 comes from the account reference with view V1.
        Map<String, Object> info = Map.of(
                "dimensionlist", "Entity",
                "dimmember", "E1,@Org",
                "dimmemberrange", range,
                "attribute", "region",
                "attributeval", "north",
                "childIsFun2", true,
                "dimmember2", nested(Map.of("dimensionlist", "Account", "dimmember", "A1",
                        "childIsFun2", true, "dimmember2", nested(Map.of("dimensionlist", "Account", "dimmember", "A2"), true)), false),
                "account", "{\"refDimMembers\":[{\"dimNumber\":\"Account\",\"number\":\"A3\",\"viewNumber\":\"V1\"}]}");

        List<Triple<String, String, String>> members = new ArrayList<>();
        Set<Pair<String, String>> vars = new HashSet<>();
        Set<Pair<String, String>> props = new HashSet<>();
        Set<Pair<String, String>> propValues = new HashSet<>();
        // The view map gives Entity the view EV. Account has no view in the map, so its members
        // get a null view unless the reference itself names one, as A3 does with V1.
        FunctionInfoParser.parseFunctionInfoStr(JSON.toJSONString(info), Map.of("Entity", "EV"),
                members, vars, props, propValues);

        assertEquals(Set.of(Triple.of("Entity", "EV", "E1"), Triple.of("Entity", "EV", "E2"),
                Triple.of("Account", null, "A1"), Triple.of("Account", null, "A2"),
                Triple.of("Account", "V1", "A3")), new HashSet<>(members));
        // Numbers starting with @ are collected as variables, never as members.
        assertEquals(Set.of(Pair.of("Entity", "@Org"), Pair.of("Entity", "@CurEntity")), vars);
        assertEquals(Set.of(Pair.of("Entity", "region")), props);
        // A property value is recorded as property!value, e.g. region!north.
        assertEquals(Set.of(Pair.of("Entity", "region!north")), propValues);
    }
}
