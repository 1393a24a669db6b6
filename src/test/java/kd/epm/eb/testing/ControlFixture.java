/*
 * Builds, in the store, a budget model with its dimensions and members, then a business model and
 * dataset, a control version with settings, the bill registration and match rule, an optional
 * process scheme and budget cells. Each step comes after the ones whose ids it needs. Tests read
 * member ids through id("dimension:member") and use bill to insert expense bills that fit the
 * registered rule.
 */
package kd.epm.eb.testing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.H2Store;
import kd.bos.orm.EntityStore;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * A budget model under control: Entity, Account (A01 and A02 with settings, A03 without), Year, Period, Version,
 * DataType, ChangeType, AuditTrail, Currency and one custom dimension; the bill ctl_expense registered with its
 * match rule and process scheme (given to E01), and an entry (entryentity: account, amount); budget, in-flight occupation and actual cells in the cube.
 */
public class ControlFixture {
    public static final String BILL = "ctl_expense";
    public final ModelFixture model = new ModelFixture("CTL");
    public final long busModel;
    public final long register;
    private final long dataset;

    public ControlFixture(boolean withProcess) {
        // The model's report type is set to '6' before anything else is built on it.
        H2Store.update("update t_eb_model set freporttype = '6' where fid = ?", model.model);
        String[][] dims = {{"Entity", "E_ROOT", "E01", "E02"}, {"Account", "A_ROOT", "A01", "A02", "A03"}, {"Year", "FY2024"}, {"Period", "M_M03"},
                {"Version", "V1", "ACTUAL"}, {"DataType", "Budget", "Actual"}, {"ChangeType", "CurrentPeriod", "Occupation", "Execute"},
                {"AuditTrail", "EntityInput", "BudgetOccupation"}, {"Currency", "CNY"}, {"Project", "P01"}};
        List<String> dimNumbers = new ArrayList<>();
        for (int d = 0; d < dims.length; d++) {
            model.dimension(dims[d][0], d);
            dimNumbers.add(dims[d][0]);
            for (int m = 1; m < dims[d].length; m++) {
                // Only a dimension whose first member ends in _ROOT gets a tree. Its first member
                // is the root and the only member saved with isleaf false. For Account, A_ROOT is
                // the root and A01, A02 and A03 are leaf children; Year, Version and the others
                // stay flat leaves.
                boolean child = dims[d][1].endsWith("_ROOT") && m > 1;
                model.member(dims[d][0], dims[d][m], child ? dims[d][1] : null, "isleaf", !(dims[d][1].endsWith("_ROOT") && m == 1));
            }
        }
        busModel = model.businessModel("BM1");
        // The dataset covers all ten dimensions in the order they were added, and the model's
        // account structure is pointed at it.
        dataset = model.dataset("DS1", busModel, dimNumbers.toArray(new String[0]));
        H2Store.update("update t_eb_structofaccount set fdataset = ? where fmodelid = ?", dataset, model.model);
        // Month indexes 0 and 11 make the control version span the whole fiscal year of the cells
        // below, with V1 as budget version, ACTUAL as actual version and EntityInput as audit
        // trail.
        DataStoreTest.save("eb_controlversion", "model", model.model, "bussmodel", busModel, "version", id("Version:V1"),
                "acversion", id("Version:ACTUAL"), "audittrail", id("AuditTrail:EntityInput"),
                "startdate", new GregorianCalendar(2024, 0, 1).getTime(), "enddate", new GregorianCalendar(2024, 11, 31).getTime());
        // A01 is controlled by month and A02 by year; A03 gets no setting.
        DataStoreTest.save("eb_bgcontrolsetting", "model", model.model, "bussmodel", busModel, "account", id("Account:A01"), "controltype", "MONTH");
        DataStoreTest.save("eb_bgcontrolsetting", "model", model.model, "bussmodel", busModel, "account", id("Account:A02"), "controltype", "YEAR");

        // Header table of the bill. fcostorgid has a mapping to the entity tree, but bill leaves
        // it at 0.
        H2Store.update("create table t_" + BILL + " (fid bigint primary key, fbillno varchar(100), forgid bigint default 0, fbizdate timestamp,"
                + " faccountid bigint default 0, fprojectid bigint default 0, famount decimal(19,2), fcostorgid bigint default 0)");
        EntityStore.mapping("ref." + BILL + ".org", "epm_entitymembertree");
        EntityStore.mapping("ref." + BILL + ".costorg", "epm_entitymembertree");
        H2Store.update("create table t_" + BILL + "_entry (fentryid bigint primary key, fid bigint, faccountid bigint, famount decimal(19,2))");
        EntityStore.mapping("entry." + BILL + ".entryentity", "t_" + BILL + "_entry");
        EntityStore.mapping("ref." + BILL + ".entryentity.account", "epm_accountmembertree");
        EntityStore.mapping("ref." + BILL + ".account", "epm_accountmembertree");
        EntityStore.mapping("ref." + BILL + ".project", "epm_userdefinedmembertree");
        // field saves a new eb_billfield row on every call, so org and bizdate are saved once and
        // their ids are shared by the registration and the rule.
        long org = field("org");
        long date = field("bizdate");
        register = DataStoreTest.save("eb_bgcontroldefault", "fieldtable", BILL, "simplefield", true, "orgfield", org, "periodfield", date).getLong("id");
        long rule = DataStoreTest.save("eb_adddimmaterule", "number", "R1", "bill", register).getLong("id");
        // Card entry 501 links the rule to the org, account, date and project fields, with project
        // going to the first user-defined dimension.
        H2Store.update("insert into t_eb_adddimmaterule_card (fentryid, fid, fentityfieldid, faccountfieldid, fyearfieldid, fuserdefined1fieldid)"
                + " values (?, ?, ?, ?, ?, ?)", 501L, rule, org, field("account"), date, field("project"));
        // Value 601 belongs to card 501 and makes amount the value taken on submit for the budget
        // type.
        H2Store.update("insert into t_eb_dimmaterulevalue (fid, fdetailid, ftype, foperation, fvaluefield) values (?, ?, ?, ?, ?)",
                601L, 501L, "budget", "submit", "amount");
        if (withProcess) {
            long process = DataStoreTest.save("eb_bgcontrolprocess", "number", "P1", "name", "P1").getLong("id");
            // The process entry points at the same registration and also takes amount on submit.
            // The process is then assigned to E01 only.
            H2Store.update("insert into t_eb_bgcontrolprocessentry (fentryid, fid, fbillid, ftakeoperation, ftakevalue) values (?, ?, ?, ?, ?)",
                    701L, process, register, "submit", "amount");
            DataStoreTest.save("eb_bgcontrolprocessorg", "org", id("Entity:E01"), "controlprocess", process);
        }
        // All cells sit on E01, FY2024, M_M03, CNY and P01. A01 has 1000 budget, 200 under
        // BudgetOccupation and 150 actual occupation; A02 has 500 budget, and A03, which has no
        // setting, has 70.
        OlapManager.getInstance().saveList(new SaveRequest(model.model, dataset, List.of(
                cell("A01", "V1", "Budget", "CurrentPeriod", "EntityInput", "1000"), cell("A01", "V1", "Budget", "CurrentPeriod", "BudgetOccupation", "200"),
                cell("A01", "ACTUAL", "Actual", "Occupation", "EntityInput", "150"), cell("A02", "V1", "Budget", "CurrentPeriod", "EntityInput", "500"),
                cell("A03", "V1", "Budget", "CurrentPeriod", "EntityInput", "70"))), null);
    }

    public Long id(String key) {
        return model.ids.get(key);
    }

    private static long field(String alias) {
        return DataStoreTest.save("eb_billfield", "number", alias, "name", alias, "fieldalias", alias).getLong("id");
    }

    private BGCell cell(String account, String version, String dataType, String changeType, String auditTrail, String value) {
        // Copied into a HashMap so that Project can be added to the members built by Map.of.
        Map<String, String> members = new HashMap<>(Map.of("Entity", "E01", "Account", account, "Year", "FY2024", "Period", "M_M03",
                "Version", version, "DataType", dataType, "ChangeType", changeType, "AuditTrail", auditTrail, "Currency", "CNY"));
        members.put("Project", "P01");
        BGCell cell = new BGCell(members);
        cell.setValue(new BigDecimal(value));
        return cell;
    }

    /** A bill on the account, dated in March 2024. */
    public long bill(long id, String account, String amount) {
        // Writes only the header, with no entry rows. fbillno is EXP- plus the id, and fcostorgid
        // keeps its default of 0.
        H2Store.update("insert into t_" + BILL + " (fid, fbillno, forgid, fbizdate, faccountid, fprojectid, famount) values (?, ?, ?, ?, ?, ?, ?)",
                id, "EXP-" + id, id("Entity:E01"), new GregorianCalendar(2024, 2, 15).getTime(), id("Account:" + account), id("Project:P01"),
                new BigDecimal(amount));
        return id;
    }
}
