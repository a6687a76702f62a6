/* Analytics record "task": a task's progress and whether it is done, with the role identity and
 * the caller's extProps.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Task implements Trace {
    /**
     * Fixed to "task" for every record.
     */
    @JsonName(name = "category") private final String category = "task";
    @JsonName(name = "trace") private String trace;
    @JsonName(name = "taskId") private String taskId;
    @JsonName(name = "progress") private String progress;
    /**
     * A primitive boolean, so unlike the String fields it is never null: it reads false until
     * create sets it.
     */
    @JsonName(name = "done") private boolean done;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    /**
     * done is the only non-string argument. The method returns this same instance, overwrites
     * every field, and stores extProps under cpExtProps.
     */
    public Task create(String trace, String taskId, String progress, boolean done, String playerId,
            String serverId, String roleId, String roleName, String extProps) {
        this.trace = trace;
        this.taskId = taskId;
        this.progress = progress;
        this.done = done;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }
}
