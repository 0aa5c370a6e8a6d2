/*
 * Top of the JSON reply to creating a recurring order.
 */
package com.aa.nova.auth.integration.sap.recurringorder.model.creation.out;

import lombok.Data;

@Data
public class Root {
    private D d;
}
