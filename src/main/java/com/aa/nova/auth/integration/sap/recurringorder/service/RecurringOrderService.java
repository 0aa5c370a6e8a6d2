/*
 * Contract for SAP recurring orders, called in this order: look up the customer's service, create
 * one when that gives null, then create a sales order under its ObjectID. The tests expect null,
 * not an exception, when SAP fails.
 */
package com.aa.nova.auth.integration.sap.recurringorder.service;

import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaCustomerProfile;
import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaOrder;
import com.aa.nova.auth.integration.sap.recurringorder.model.check.get.SapRecurringOrderCheck;
import com.aa.nova.auth.integration.sap.recurringorder.model.creation.out.SapRecurringOrderOut;

public interface RecurringOrderService {
    SapRecurringOrderOut createRecurringOrder(NovaOrder novaOrder, String ID, SapRecurringOrderCheck sapRecurringOrderCheck);

    SapRecurringOrderCheck checkRecurringOrderService(NovaCustomerProfile customer);

    SapRecurringOrderCheck createRecurringOrderService(NovaCustomerProfile customer);
}
