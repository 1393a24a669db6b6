// Stand-in for the SDK's extension point that lets an installed plug-in change an integrated cell value.
package kd.sdk.epm.bgmd.formplugin.dataintegrate;

public interface IDataIntegrateDataDealService {
    Object cellValueOtherDeal(Object value, String dataType);
}
