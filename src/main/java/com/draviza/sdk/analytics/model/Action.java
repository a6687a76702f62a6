/* Analytics record "action": something the player did, with a value, the role identity and the
 * caller's extProps. appOpen() builds the action the SDK sends once when the app opens.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Action implements Trace {
    @JsonName(name = "category") private final String category = "action";
    @JsonName(name = "trace") private String trace;
    @JsonName(name = "value") private String value;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    public Action create(String trace, String value, String playerId, String serverId, String roleId,
            String roleName, String extProps) {
        this.trace = trace;
        this.value = value;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }

    public static Builder appOpen() {
        return new Builder();
    }

    /* Builds the app-open action; no role is known yet when the app opens. */
    public static class Builder {
        public Trace build() {
            return new Action().create("appOpen", null, null, null, null, null, null);
        }
    }
}
