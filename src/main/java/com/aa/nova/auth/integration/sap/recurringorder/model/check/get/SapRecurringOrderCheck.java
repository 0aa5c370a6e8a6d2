/*
 * One recurring order service as SAP lists it: ObjectID identifies the service, BuyerID its
 * customer, and any other property in the reply is skipped.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.check.get;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SapRecurringOrderCheck {
    @JsonProperty("ObjectID")
    private String objectId;

    @JsonProperty("BuyerID")
    private String buyerID;
}
