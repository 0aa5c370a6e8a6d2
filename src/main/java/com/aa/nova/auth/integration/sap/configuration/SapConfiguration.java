/*
 * Registers the RestTemplate for SAP calls under the name SapRestTemplate, which CookieService and
 * the tests inject by that qualifier.
 */
package com.aa.nova.auth.integration.sap.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SapConfiguration {
    @Bean(name = "SapRestTemplate")
    public RestTemplate sapRestTemplate() {
        return new RestTemplate();
    }
}
