/*
 * Spring Boot tests of RecurringOrderService with SAP replaced by a MockRestServiceServer bound to
 * the SapRestTemplate bean, so no HTTP leaves the process. Each test queues the exact requests SAP
 * should see, in order, runs the service and then calls verify, which fails if a queued request
 * was not made. The tests cover the lookup, creating a service, creating a sales order, and the
 * null results expected on SAP errors, on wrong replies and for an unknown mobile number. Every
 * POST is preceded by a token fetch.
 */
package com.aa.nova.auth.integration.sap.recurringorder.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withBadRequest;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaCustomerProfile;
import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaOrder;
import com.aa.nova.auth.admin.configuration.util.aa.repository.NovaCustomerProfileRepository;
import com.aa.nova.auth.integration.sap.recurringorder.model.check.get.SapRecurringOrderCheck;
import com.aa.nova.auth.integration.sap.recurringorder.model.creation.out.SapRecurringOrderOut;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
class RecurringOrderServiceTest {
    /**
     * Matched exactly by requestTo, so the service must be configured with this host, port and
     * path.
     */
    private static final String SERVICES = "http://localhost:8089/sap/odata/RecurringOrderServiceCollection";
    private static final String ORDERS = "http://localhost:8089/sap/odata/SalesOrderCollection";
    /**
     * Atom entry returned for a created service; the service is expected to read ObjectID OBJ1 and
     * BuyerID C1 from its properties.
     */
    private static final String ENTRY = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"m\" xmlns:d=\"d\">"
            + "<content type=\"application/xml\"><m:properties><d:ObjectID>OBJ1</d:ObjectID>"
            + "<d:BuyerID>C1</d:BuyerID></m:properties></content></entry>";

    @Autowired
    private RecurringOrderService recurringOrderService;

    @Autowired
    @Qualifier(value = "SapRestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    private NovaCustomerProfileRepository novaCustomerProfileRepository;

    private MockRestServiceServer sap;

    private NovaCustomerProfile customer;

    @BeforeEach
    void setUp() {
        // A new mock server per test replaces the template's request factory, so no expectation
        // carries over from an earlier test.
        sap = MockRestServiceServer.bindTo(restTemplate).build();
        // This leaves exactly one profile, mobile 0700000001 with SAP customer C1, which the order
        // tests need.
        novaCustomerProfileRepository.deleteAll();
        customer = new NovaCustomerProfile();
        customer.setMobileNo("0700000001");
        customer.setSapCustomerId("C1");
        novaCustomerProfileRepository.save(customer);
    }

    @Test
    void checkReturnsFirstServiceOfCustomer() {
        // The filter must come encoded with %20 for spaces and the customer ID quoted: BuyerID eq
        // 'C1'.
        sap.expect(requestTo(SERVICES + "?$filter=BuyerID%20eq%20'C1'")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"d\":{\"results\":[{\"ObjectID\":\"OBJ1\",\"BuyerID\":\"C1\"},"
                        + "{\"ObjectID\":\"OBJ2\",\"BuyerID\":\"C1\"}]}}", MediaType.APPLICATION_JSON));

        SapRecurringOrderCheck check = recurringOrderService.checkRecurringOrderService(customer);

        sap.verify();
        // Of two results, the first is expected.
        assertEquals("OBJ1", check.getObjectId());
        assertEquals("C1", check.getBuyerID());
    }

    @Test
    void createServicePostsBuyerWithTokenAndReadsEntry() {
        expectToken();
        // The POST must echo token T1 and hold BuyerID C1; content().json compares leniently, so
        // extra fields still pass.
        sap.expect(requestTo(SERVICES)).andExpect(method(HttpMethod.POST)).andExpect(header("x-csrf-token", "T1"))
                .andExpect(content().json("{\"BuyerID\":\"C1\"}"))
                .andRespond(withStatus(HttpStatus.CREATED).body(ENTRY));

        SapRecurringOrderCheck check = recurringOrderService.createRecurringOrderService(customer);

        sap.verify();
        assertEquals("OBJ1", check.getObjectId());
        assertEquals("C1", check.getBuyerID());
    }

    @Test
    void createOrderPostsSalesOrderUnderService() {
        expectToken();
        // The order goes under the service key OBJ1 in OData key syntax, with SalesOrderID SO1 and
        // ReCreationRate 30 from the order's frequency.
        sap.expect(requestTo(SERVICES + "('OBJ1')/RecurringSalesOrder")).andExpect(method(HttpMethod.POST))
                .andExpect(header("x-csrf-token", "T1"))
                .andExpect(jsonPath("$.SalesOrderID").value("SO1")).andExpect(jsonPath("$.ReCreationRate").value("30"))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON)
                        .body("{\"d\":{\"results\":{\"ObjectID\":\"R1\",\"ParentObjectID\":\"OBJ1\",\"SalesOrderID\":\"SO1\"}}}"));

        SapRecurringOrderOut out = recurringOrderService.createRecurringOrder(order("0700000001"), "SO1", service());

        sap.verify();
        assertEquals("R1", out.getObjectID());
        assertEquals("OBJ1", out.getParentObjectID());
        assertEquals("SO1", out.getSalesOrderID());
    }

    @Test
    void checkGivesNullWithoutServiceOrOnSapError() {
        // Queued replies are used in order, one per call below: an empty results list, a 400, then
        // a 500, each expected to give null.
        sap.expect(requestTo(SERVICES + "?$filter=BuyerID%20eq%20'C1'"))
                .andRespond(withSuccess("{\"d\":{\"results\":[]}}", MediaType.APPLICATION_JSON));
        sap.expect(requestTo(SERVICES + "?$filter=BuyerID%20eq%20'C1'")).andRespond(withBadRequest());
        sap.expect(requestTo(SERVICES + "?$filter=BuyerID%20eq%20'C1'")).andRespond(withServerError());

        assertNull(recurringOrderService.checkRecurringOrderService(customer));
        assertNull(recurringOrderService.checkRecurringOrderService(customer));
        assertNull(recurringOrderService.checkRecurringOrderService(customer));
        sap.verify();
    }

    @Test
    void createServiceGivesNullOnSapErrorOrWrongReply() {
        // Four attempts, each with its own token fetch, get a 403, a 500, a 200 with a valid
        // entry, and a 201 holding a feed; each is expected to give null.
        expectToken();
        sap.expect(requestTo(SERVICES)).andRespond(withStatus(HttpStatus.FORBIDDEN));
        expectToken();
        sap.expect(requestTo(SERVICES)).andRespond(withServerError());
        expectToken();
        sap.expect(requestTo(SERVICES)).andRespond(withSuccess(ENTRY, MediaType.APPLICATION_XML));
        expectToken();
        sap.expect(requestTo(SERVICES)).andRespond(withStatus(HttpStatus.CREATED).body("<feed/>"));

        for (int call = 0; call < 4; call++) {
            assertNull(recurringOrderService.createRecurringOrderService(customer));
        }
        sap.verify();
    }

    @Test
    void createOrderGivesNullOnSapErrorOrReplyWithoutD() {
        String url = SERVICES + "('OBJ1')/RecurringSalesOrder";
        // Three attempts, each with a token fetch, get a 400, a 500, and a 201 whose JSON has no
        // d; each is expected to give null.
        expectToken();
        sap.expect(requestTo(url)).andRespond(withBadRequest());
        expectToken();
        sap.expect(requestTo(url)).andRespond(withServerError());
        expectToken();
        sap.expect(requestTo(url)).andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON).body("{}"));

        for (int call = 0; call < 3; call++) {
            assertNull(recurringOrderService.createRecurringOrder(order("0700000001"), "SO1", service()));
        }
        // No profile has this mobile number, so no body can be built and nothing is sent.
        assertNull(recurringOrderService.createRecurringOrder(order("0799999999"), "SO1", service()));
        // A request from that last call would find no expectation left and fail.
        sap.verify();
    }

    /**
     * Queues one token fetch: a GET on the sales order collection sending x-csrf-token Fetch,
     * answered with 200 and token T1.
     */
    private void expectToken() {
        HttpHeaders token = new HttpHeaders();
        token.add("x-csrf-token", "T1");
        sap.expect(requestTo(ORDERS)).andExpect(method(HttpMethod.GET)).andExpect(header("x-csrf-token", "Fetch"))
                .andRespond(withSuccess().headers(token));
    }

    /**
     * Frequency 30; only 0700000001 matches the profile saved in setUp.
     */
    private static NovaOrder order(String mobileNo) {
        NovaOrder order = new NovaOrder();
        order.setCustomerMobileNumber(mobileNo);
        order.setRecurringFrequency(30);
        return order;
    }

    /**
     * Only ObjectID OBJ1 is set, BuyerID stays null, and the order tests still expect a full
     * request.
     */
    private static SapRecurringOrderCheck service() {
        SapRecurringOrderCheck service = new SapRecurringOrderCheck();
        service.setObjectId("OBJ1");
        return service;
    }
}
