/*
 * Order input: the customer's mobile number and its recurring frequency.
 */
package com.aa.nova.auth.admin.configuration.util.aa.pojo;

import lombok.Data;

@Data
public class NovaOrder {
    private String customerMobileNumber;

    private Integer recurringFrequency;
}
