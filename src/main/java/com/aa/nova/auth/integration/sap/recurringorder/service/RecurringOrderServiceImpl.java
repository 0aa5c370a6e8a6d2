/*
 * Creates recurring sales orders in SAP over HTTP for a customer's orders.
 * checkRecurringOrderService looks up an existing recurring order service for the customer's SAP
 * customer ID, and createRecurringOrderService creates one when needed. createRecurringOrder then
 * posts an order under the ObjectID that either call returned. The two POST calls first fetch a
 * CSRF token through CookieService. Every method here reports failure by logging and returning
 * null rather than throwing, so callers must null-check each result.
 */
package com.aa.nova.auth.integration.sap.recurringorder.service;

import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaCustomerProfile;
import com.aa.nova.auth.admin.configuration.util.aa.pojo.NovaOrder;
import com.aa.nova.auth.admin.configuration.util.aa.repository.NovaCustomerProfileRepository;
import com.aa.nova.auth.integration.sap.recurringorder.model.RecurringOrderItem;
import com.aa.nova.auth.integration.sap.recurringorder.model.Root;
import com.aa.nova.auth.integration.sap.recurringorder.model.check.get.SapRecurringOrderCheck;
import com.aa.nova.auth.integration.sap.recurringorder.model.creation.out.SapRecurringOrderOut;
import com.aa.nova.auth.integration.sap.service.CookieService;
import com.aa.nova.auth.integration.sap.service.SecurityEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Service
public class RecurringOrderServiceImpl implements RecurringOrderService {
    private static final Logger log = LoggerFactory.getLogger(RecurringOrderServiceImpl.class);


    /**
     * Qualified client shared by all three SAP calls; its timeouts and converters come from the
     * bean named SapRestTemplate.
     */
    @Autowired
    @Qualifier(value = "SapRestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    private CookieService cookieService;

    /**
     * Base URL of the recurring order service collection: used bare for the create POST, with a
     * $filter query for the lookup, and with a key segment for posting orders.
     */
    @Value("${nova.app.sap.recurringorder.url}")
    private String recurringorderurl;

    /**
     * In the shown code this is only passed to CookieService to obtain the CSRF token; no request
     * is sent to it here.
     */
    @Value("${nova.app.sap.order.url}")
    private String orderurl;

    /**
     * Profiles are looked up by mobile number when building the order body.
     */
    @Autowired
    private NovaCustomerProfileRepository novaCustomerProfileRepository;



    /**
     * Needs a non-null sapRecurringOrderCheck whose ObjectID identifies an existing recurring
     * order service, as returned by checkRecurringOrderService or createRecurringOrderService;
     * otherwise the key segment of the URL reads null.
     */
    @Override
    public SapRecurringOrderOut createRecurringOrder(NovaOrder novaOrder, String ID,SapRecurringOrderCheck sapRecurringOrderCheck) {
        log.info("Recurring Order Creation for Order Id is {}", ID);
        // Returns null when building the body fails, for example when no profile matches the
        // mobile number; no request is sent then.
        Root sapRecurringOrder = getSapRecurringOrder(novaOrder,ID,sapRecurringOrderCheck);
        if(sapRecurringOrder == null){return null;}

        NovaCustomerProfile novaCustomerProfile = novaCustomerProfileRepository.findByMobileNo(novaOrder.getCustomerMobileNumber());
        // Addresses the service entity by key and then its RecurringSalesOrder navigation; with
        // ObjectID ABC the URL ends in ('ABC')/RecurringSalesOrder.
        String serviceUrl = this.recurringorderurl + "('"+ sapRecurringOrderCheck.getObjectId() +"')/RecurringSalesOrder";
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // A fresh token is fetched for every call, and the same value is sent both as the CSRF
        // token and as the cookie header.
        SecurityEntity securityEntity = cookieService.getSecurityEntity(this.orderurl);
        headers.add("x-csrf-token", securityEntity.getXsrfValue());
        headers.add("cookie", securityEntity.getXsrfValue());
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {

            ObjectMapper objectMapper = new ObjectMapper();

            // Serializes the Root built by getSapRecurringOrder; a serialization failure lands in
            // the JsonProcessingException handler below.
            String body = objectMapper.writeValueAsString(sapRecurringOrder);
            log.info("Recurring order url is {}",serviceUrl);
            log.info("body is {}",body);
            log.info("Headers {}",headers.keySet());

            HttpEntity<String> entity = new HttpEntity<String>(body, headers);
            // The JSON response is wrapped in a d envelope, so the created order is read from
            // body.d.
            ResponseEntity<com.aa.nova.auth.integration.sap.recurringorder.model.creation.out.Root> orderDetails = this.restTemplate.exchange(serviceUrl, HttpMethod.POST, entity,com.aa.nova.auth.integration.sap.recurringorder.model.creation.out.Root.class, headers);

            // An empty body or a missing d envelope yields null instead of a NullPointerException.
            if(orderDetails.getBody() == null || orderDetails.getBody().getD() == null) {return null;}
            log.info("Return body is {}", orderDetails.getBody().getD().getSapRecurringOrderOut());
            return orderDetails.getBody().getD().getSapRecurringOrderOut();
        } catch (JsonProcessingException e) {
            // Only JSON, 4xx and 5xx failures become null here; any other RestClientException,
            // such as a connection failure, reaches the caller.
            log.info("Error generated {}",e.getMessage());
            return null;
        }catch (HttpClientErrorException ex){
            log.info("Client Exception when creating Recurring Order Service: {}",ex.getMessage());
            return null;
        }catch (HttpServerErrorException ex) {
            log.info("Server Exception when creating Recurring Order Service: {}",ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the first recurring order service SAP lists for the customer, or null when none is
     * found or the call fails.
     */
    @Override
    public SapRecurringOrderCheck checkRecurringOrderService(NovaCustomerProfile customer) {
        log.info("Check Recurring Order service for object Id is {}", customer.getSapObjectId());
        return getSapRecurringOrderService(customer);
    }

    private SapRecurringOrderCheck getSapRecurringOrderService(NovaCustomerProfile customer) {
        // Builds an OData filter on the buyer; for SAP customer ID 1000 the query is
        // $filter=BuyerID eq '1000'.
        String serviceUrl = this.recurringorderurl + "?$filter=BuyerID eq '"+ customer.getSapCustomerId() + "'";
        log.info("Recurring order service url is {}",serviceUrl);
        log.info("Recurring order service for customer {}",customer.getSapCustomerId());
        ResponseEntity<com.aa.nova.auth.integration.sap.recurringorder.model.check.get.Root> serviceOrderDetails=null;
        try{
            // A plain GET with no body and no CSRF token, since a read needs none.
            serviceOrderDetails = this.restTemplate.exchange(serviceUrl,
                    HttpMethod.GET, HttpEntity.EMPTY,
                    com.aa.nova.auth.integration.sap.recurringorder.model.check.get.Root.class, Header.class);

            // Only the first entry of the result list is used. An empty list or a missing body
            // throws inside this condition, and the catch-all below turns that into null.
            if(serviceOrderDetails != null && serviceOrderDetails.getStatusCode() == HttpStatus.OK
                    && serviceOrderDetails.getBody().getD().getSapRecurringOrderChecks() != null
                    && serviceOrderDetails.getBody().getD().getSapRecurringOrderChecks().get(0) != null
                    && serviceOrderDetails.getBody().getD().getSapRecurringOrderChecks().get(0).getBuyerID() != "")
             {
                return serviceOrderDetails.getBody().getD().getSapRecurringOrderChecks().get(0);
            }
            log.info("Check Recurring order service for customer {} FAIL",customer.getSapCustomerId());
            return null;
        } catch (HttpClientErrorException ex){
            log.info("Client Exception Check Recurring order service for customer {} FAIL",customer.getSapCustomerId());
            log.info(ex.getMessage());
            return null;
        }catch (HttpServerErrorException ex) {
            log.info("Server Exception when checking Recurring Order Service: {}",ex.getMessage());
            return null;
        } catch (Exception ex) {
            // Catches everything else, including index and null errors from the condition above,
            // so this lookup never throws to its caller.
            log.info("Native Exception when checking Recurring Order Service: {}",ex.getMessage());
            return null;
        }

    }


    /**
     * Creates a recurring order service whose only payload is the buyer ID. ObjectID and BuyerID
     * are read back from SAP's XML reply into a new check object.
     */
    @Override
    public SapRecurringOrderCheck createRecurringOrderService(NovaCustomerProfile customer) {
        log.info("Recurring Order service Creation for customer Id {}",customer.getSapCustomerId());
        // Starts empty; fields are set only if the reply contains the matching properties, so a
        // reply without them yields an object with those fields unset.
        SapRecurringOrderCheck  sapRecurringOrderCheck = new SapRecurringOrderCheck();
        RecurringOrderItem sapRecurringOrderService = getSapRecurringOrderServiceBody(customer);
        HttpHeaders headers = new HttpHeaders();
        // The request is sent as JSON, but the reply is requested as XML, which is why it is
        // parsed with DOM below.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));
        SecurityEntity securityEntity = cookieService.getSecurityEntity(this.orderurl);
        headers.add("x-csrf-token", securityEntity.getXsrfValue());
        headers.add("cookie", securityEntity.getXsrfValue());
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {

            ObjectMapper objectMapper = new ObjectMapper();

            String body = objectMapper.writeValueAsString(sapRecurringOrderService);
            log.info("Recurring order url is {}",recurringorderurl);
            log.info("body is {}",body);
            log.info("Headers {}",headers.keySet());

            HttpEntity<String> entity = new HttpEntity<String>(body, headers);
            try {
                ResponseEntity<String> orderDetails = this.restTemplate.exchange(recurringorderurl, HttpMethod.POST, entity,String.class, headers);
                // Only 201 Created counts as success; any other 2xx status returns null without
                // reading the body.
                if(orderDetails.getStatusCode() != HttpStatus.CREATED){return null;}
                log.info("Return body is {}" ,orderDetails.getBody());

                //create XML doc from orderDetails String
                Document doc = loadXMLFromString(orderDetails.getBody());
                //normalize the doc
                doc.getDocumentElement().normalize();
                //check root name is entry
                String entry = doc.getDocumentElement().getNodeName();
                // The reply must be a single entry element; a feed or any other root is treated as
                // failure.
                if (!entry.equals("entry")){ return null;}
                // Both loops walk every m:properties element in the whole document. A later
                // element overwrites values set by an earlier one, so each field ends up holding
                // the value from the last properties block that contains it.
                NodeList nList = doc.getElementsByTagName("m:properties");
                for (int temp = 0; temp < nList.getLength(); temp++) {

                    Node nNode = nList.item(temp);

                    // The parser is not namespace aware, so names keep their prefixes such as m:
                    // and d:.
                    if(nNode.getNodeName().equals("m:properties")){
                        NodeList nList2 = doc.getElementsByTagName("m:properties");
                        for (int temp2 = 0; temp2 < nList2.getLength(); temp2++) {
                            Node nNode2 = nList2.item(temp2);

                            if (nNode2.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElement = (Element) nNode2;

                                // Each field is set only if its tag is present, so a block missing
                                // d:ObjectID leaves any earlier value in place.
                                NodeList nl_ObjectID = eElement.getElementsByTagName("d:ObjectID");
                                if(nl_ObjectID.getLength() > 0){
                                    sapRecurringOrderCheck.setObjectId(
                                                    eElement
                                                    .getElementsByTagName("d:ObjectID")
                                                    .item(0)
                                                    .getTextContent());
                                }

                                NodeList nl_BuyerID = eElement.getElementsByTagName("d:BuyerID");
                                if(nl_BuyerID.getLength() > 0){
                                    sapRecurringOrderCheck.setBuyerID(
                                            eElement
                                                .getElementsByTagName("d:BuyerID")
                                                .item(0)
                                                .getTextContent());
                                }

                            }
                        }
                    }
                }
                log.info("Recurring Order Service created for customer: {} with Object ID {}",sapRecurringOrderCheck.getBuyerID(), sapRecurringOrderCheck.getObjectId());
                return sapRecurringOrderCheck;

            }catch (HttpClientErrorException ex){
                log.info("Client Exception when creating Recurring Order Service: {}",ex.getMessage());
                return null;
            }catch (HttpServerErrorException ex) {
                log.info("Server Exception when creating Recurring Order Service: {}",ex.getMessage());
                return null;
            }catch (Exception ex) {
                // Also catches XML parse errors from loadXMLFromString and a null body, so a
                // malformed reply returns null.
                log.info("Native Exception when creating Recurring Order Service: {}",ex.getMessage());
                return null;
            }

        } catch (JsonProcessingException e) {
            // Reached only when serializing the request body fails, because the inner try handles
            // everything thrown after that.
            log.info("Json Error generated {}",e.getMessage());
            return null;
        }catch (HttpClientErrorException ex){
            log.info("Client Exception when creating Recurring Order Service: {}",ex.getMessage());
            return null;
        }catch (HttpServerErrorException ex) {
            log.info("Server Exception when creating Recurring Order Service: {}",ex.getMessage());
            return null;
        }
    }

    /**
     * Parses a string into a DOM Document with a default, not namespace-aware builder, so element
     * names keep their prefixes. Throws on malformed XML or a DOCTYPE, and callers must catch
     * that.
     */
    public static Document loadXMLFromString(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Wraps the string in a reader so the parser reads it directly; a null string fails here
        // with a NullPointerException.
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    /**
     * The creation body carries just the buyer ID; SAP assigns the ObjectID returned in the reply.
     */
    private RecurringOrderItem getSapRecurringOrderServiceBody(NovaCustomerProfile customer) {
        RecurringOrderItem.RecurringOrderItemBuilder builder = RecurringOrderItem.builder().buyerID(customer.getSapCustomerId());
        return builder.build();
    }
    /**
     * Builds the JSON body for a recurring order. Any exception, notably a missing profile, is
     * logged and turned into null, which createRecurringOrder treats as a signal to skip sending.
     */
    private Root getSapRecurringOrder(NovaOrder novaOrder,String ID, SapRecurringOrderCheck sapRecurringOrderCheck) {
        try {
            NovaCustomerProfile novaCustomerProfile = novaCustomerProfileRepository.findByMobileNo(novaOrder.getCustomerMobileNumber());
            //create Root object
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            // Server local time with no zone or offset, formatted to whole seconds in
            // yyyy-MM-dd'T'HH:mm:ss form.
            LocalDateTime now = LocalDateTime.now();
            log.info("nova order Customer Profile {}", novaCustomerProfile);
            log.info("nova order SAP Buyer ID {}", novaCustomerProfile.getSapCustomerId());
            log.info("Today Date and Time {}", dtf.format(now));
            log.info("Recurring Order Frequency {}", novaOrder.getRecurringFrequency());

            // The body carries the Nova order ID, the creation time and the frequency as text, for
            // example frequency 7 gives reCreationRate "7". The parent ObjectID travels in the
            // URL, not in this body.
            Root.RootBuilder builder = Root.builder()
                    .salesOrderID(ID)
                    .creationDate(dtf.format(now))
                    .reCreationRate(String.valueOf(novaOrder.getRecurringFrequency()));

            return  builder.build();
        } catch (Exception ex) {
            // Logs only the exception message, so a null-profile failure appears here with the
            // NullPointerException's message and no stack trace.
            log.info("Exception in getSapRecurringOrder {}", ex.getMessage());
            return null;
        }
    }




}
