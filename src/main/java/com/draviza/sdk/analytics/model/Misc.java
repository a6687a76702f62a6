/* Analytics record "misc": anything else, under a sub-category and a value, with the role identity
 * and the caller's extProps.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Misc implements Trace {
    /**
     * Fixed to "misc" for every record. subCategory carries the finer kind of the record.
     */
    @JsonName(name = "category") private final String category = "misc";
    @JsonName(name = "subCategory") private String subCategory;
    @JsonName(name = "trace") private String trace;
    @JsonName(name = "value") private String value;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    /**
     * Unlike the other records, subCategory comes before trace in the argument list, so the order
     * must be kept when calling. It returns this same instance, and extProps lands under
     * cpExtProps.
     */
    public Misc create(String subCategory, String trace, String value, String playerId, String serverId,
            String roleId, String roleName, String extProps) {
        this.subCategory = subCategory;
        this.trace = trace;
        this.value = value;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }
}
