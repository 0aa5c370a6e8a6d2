/*
 * Builder-made request body for a recurring sales order, written by Jackson under SAP's property
 * names; every value, the rate included, is a String.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Root {
    @JsonProperty("SalesOrderID")
    private String salesOrderID;

    @JsonProperty("CreationDate")
    private String creationDate;

    @JsonProperty("ReCreationRate")
    private String reCreationRate;
}
