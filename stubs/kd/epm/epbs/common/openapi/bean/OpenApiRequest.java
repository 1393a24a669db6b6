// Stand-in for the maker's open-API request: the body of a call to another tenant's application.
package kd.epm.epbs.common.openapi.bean;

import java.util.Map;

public class OpenApiRequest {
    private final Map<String, Object> body;

    public OpenApiRequest(Map<String, Object> body) {
        this.body = body;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
