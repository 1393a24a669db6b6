// The host's part of a run: sets the request context, creates two budget models and a scheme through the host's
// save helpers, calls the upgrade the host calls once, and prints each model's groups and the scheme's group.
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.business.upgrade.ReportSchemeGroupUpgradeService;

RequestContext.get().setCurrUserId(10001L);
DynamicObject[] models = new DynamicObject[2];
for (int i = 0; i < 2; i++) {
    models[i] = BusinessDataServiceHelper.newDynamicObject("epm_model");
    models[i].set("number", "BUDGET" + (i + 1));
    models[i].set("name", "Budget model " + (i + 1));
    models[i].set("reporttype", "7");
}
SaveServiceHelper.save(models);
DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rptscheme");
scheme.set("number", "S001");
scheme.set("name", "Annual scheme");
scheme.set("model", models[0]);
SaveServiceHelper.save(new DynamicObject[]{scheme});

ReportSchemeGroupUpgradeService.getInstance().upgrade();

for (DynamicObject model : models) {
    for (DynamicObject group : ReportSchemeGroupService.queryGroups(model.getLong("id"))) {
        System.out.println("model " + model.getString("number") + ": group " + group.getString("number") + " " + group.getString("name") + " (id " + group.getLong("id") + ")");
    }
}
DynamicObject saved = QueryServiceHelper.queryOne("eb_rptscheme", "number,group.number,group.id", new QFilter("id", "=", scheme.getLong("id")).toArray());
System.out.println("scheme " + saved.getString("number") + ": group " + saved.getString("group.number") + " (id " + saved.getLong("group.id") + ")");
/exit
