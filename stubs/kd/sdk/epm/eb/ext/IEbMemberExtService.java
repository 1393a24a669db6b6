// Stand-in for the SDK's member extension interface: extra member fields and their cell values in the member export.
package kd.sdk.epm.eb.ext;

import java.util.List;

import kd.sdk.epm.eb.pojo.EbSdkHeader;

public interface IEbMemberExtService {
    List<EbSdkHeader> getExtFieldPairList(Long modelId, String modelNumber, String dimNumber);

    String dbToCellValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber,
                         String fieldKey, Object value);
}
