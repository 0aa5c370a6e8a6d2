/*
 * Builder-made request body, getters only, written by Jackson as BuyerID.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RecurringOrderItem {
    @JsonProperty("BuyerID")
    private String buyerID;
}
