/* Analytics record "resource": a resource (resourceId) changed by scalar in vector, from source,
 * with the role identity and the caller's extProps.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Resource implements Trace {
    /**
     * Fixed to "resource" for every record, whatever create receives.
     */
    @JsonName(name = "category") private final String category = "resource";
    @JsonName(name = "trace") private String trace;
    /**
     * resourceId names which resource changed. vector, scalar and source then describe the change,
     * as in the Currency and Role records.
     */
    @JsonName(name = "resourceId") private String resourceId;
    @JsonName(name = "vector") private String vector;
    @JsonName(name = "scalar") private String scalar;
    @JsonName(name = "source") private String source;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    /**
     * Ten string arguments in field order, with resourceId second, right after trace. It returns
     * this same instance, overwrites every field on each call, and stores extProps under the key
     * cpExtProps.
     */
    public Resource create(String trace, String resourceId, String vector, String scalar, String source,
            String playerId, String serverId, String roleId, String roleName, String extProps) {
        this.trace = trace;
        this.resourceId = resourceId;
        this.vector = vector;
        this.scalar = scalar;
        this.source = source;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }
}
