/* Analytics record "event": a named event that the player did not cause, with the role identity
 * and the caller's extProps.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Event implements Trace {
    @JsonName(name = "category") private final String category = "event";
    @JsonName(name = "eventName") private String eventName;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    public Event create(String eventName, String playerId, String serverId, String roleId, String roleName,
            String extProps) {
        this.eventName = eventName;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }
}
