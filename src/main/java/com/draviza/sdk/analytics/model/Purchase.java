/* Analytics record "purchase": a purchase: order number, product, price and currency, with the
 * role identity and the caller's extProps.
 */
package com.draviza.sdk.analytics.model;

import com.draviza.sdk.analytics.annotation.JsonName;

public class Purchase implements Trace {
    /**
     * Fixed to "purchase". The separate "currency" key below holds the purchase's currency and has
     * nothing to do with the Currency record's category.
     */
    @JsonName(name = "category") private final String category = "purchase";
    @JsonName(name = "trace") private String trace;
    @JsonName(name = "orderNum") private String orderNum;
    @JsonName(name = "productId") private String productId;
    /**
     * Price and currency are plain strings, so nothing here checks the format of the amount or the
     * currency code.
     */
    @JsonName(name = "price") private String price;
    @JsonName(name = "currency") private String currency;
    @JsonName(name = "playerId") private String playerId;
    @JsonName(name = "serverId") private String serverId;
    @JsonName(name = "roleId") private String roleId;
    @JsonName(name = "roleName") private String roleName;
    @JsonName(name = "cpExtProps") private String cpExtProps;

    /**
     * The arguments follow the field order: trace, order number, product, price, currency, then
     * the role identity. The method returns this instance, and extProps is stored as cpExtProps.
     */
    public Purchase create(String trace, String orderNum, String productId, String price, String currency,
            String playerId, String serverId, String roleId, String roleName, String extProps) {
        this.trace = trace;
        this.orderNum = orderNum;
        this.productId = productId;
        this.price = price;
        this.currency = currency;
        this.playerId = playerId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.cpExtProps = extProps;
        return this;
    }
}
