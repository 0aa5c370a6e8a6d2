/*
 * The d object of the creation reply, whose results is one object, not an array.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.creation.out;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class D {
    @JsonProperty("results")
    private SapRecurringOrderOut sapRecurringOrderOut;
}
