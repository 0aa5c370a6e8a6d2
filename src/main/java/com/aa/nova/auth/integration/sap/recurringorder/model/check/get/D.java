/*
 * The d object of an OData JSON reply; its results array maps to the service list.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.check.get;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class D {
    @JsonProperty("results")
    private List<SapRecurringOrderCheck> sapRecurringOrderChecks;
}
