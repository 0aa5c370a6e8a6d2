/*
 * A created recurring sales order as SAP returns it: its own ObjectID, the ParentObjectID of its
 * service, and the values it was created with, all strings; other properties are ignored.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.creation.out;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SapRecurringOrderOut {
    @JsonProperty("ObjectID")
    private String objectID;

    @JsonProperty("ParentObjectID")
    private String parentObjectID;

    @JsonProperty("SalesOrderID")
    private String salesOrderID;

    @JsonProperty("CreationDate")
    private String creationDate;

    @JsonProperty("ReCreationRate")
    private String reCreationRate;
}
