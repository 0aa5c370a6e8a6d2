/*
 * Top of the OData JSON reply to the service lookup, holding d.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.check.get;

import lombok.Data;

@Data
public class Root {
    private D d;
}
