/*
 * Runs one recurring order setup against SAP inside a Spring context that closes when the run
 * ends. A customer profile built from the first two arguments is saved. Its recurring order
 * service is looked up, or created if the lookup finds none. A recurring sales order is then
 * created under that service.
 */
package com.aa.nova.auth;

import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaCustomerProfile;
import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaOrder;
import com.aa.nova.auth.admin.configuration.util.aa.repository.NovaCustomerProfileRepository;
import com.aa.nova.auth.integration.sap.recurringorder.model.check.get.SapRecurringOrderCheck;
import com.aa.nova.auth.integration.sap.recurringorder.service.RecurringOrderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class NovaAuthApplication {
    private static final Logger log = LoggerFactory.getLogger(NovaAuthApplication.class);

    /**
     * Arguments: mobileNo sapCustomerId salesOrderId recurringFrequency. Saves that customer
     * profile, finds or creates its recurring order service and creates the recurring order.
     */
    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(NovaAuthApplication.class, args)) {
            NovaCustomerProfile customer = new NovaCustomerProfile();
            customer.setMobileNo(args[0]);
            customer.setSapCustomerId(args[1]);
            // Saved before any SAP call, because the tests expect createRecurringOrder to return
            // null, sending nothing, when no saved profile has the order's mobile number.
            context.getBean(NovaCustomerProfileRepository.class).save(customer);

            RecurringOrderService recurringOrderService = context.getBean(RecurringOrderService.class);
            SapRecurringOrderCheck check = recurringOrderService.checkRecurringOrderService(customer);
            // The tests expect null also on SAP 400 and 500 replies, so a failed lookup leads to a
            // create attempt as well.
            if (check == null) {
                check = recurringOrderService.createRecurringOrderService(customer);
            }
            if (check == null) {
                log.info("No recurring order service for customer {}", args[1]);
                return;
            }
            NovaOrder order = new NovaOrder();
            order.setCustomerMobileNumber(args[0]);
            // A non-numeric fourth argument throws here, after the service may already have been
            // created in SAP.
            order.setRecurringFrequency(Integer.valueOf(args[3]));
            log.info("Recurring order created: {}", recurringOrderService.createRecurringOrder(order, args[2], check));
        }
    }
}
