/*
 * Fetches the CSRF token that SAP requires on writes, through the shared SapRestTemplate; the
 * tests expect one such fetch before every POST.
 */
package com.aa.nova.auth.integration.sap.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CookieService {
    private static final Logger log = LoggerFactory.getLogger(CookieService.class);

    @Autowired
    @Qualifier(value = "SapRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Fetches SAP's CSRF token: a GET of the url with x-csrf-token: Fetch, whose reply carries the
     * token in its x-csrf-token header.
     */
    public SecurityEntity getSecurityEntity(String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("x-csrf-token", "Fetch");
        // With a plain RestTemplate's default error handler, a 4xx or 5xx reply throws a
        // RestClientException here instead of returning.
        ResponseEntity<String> response = this.restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        log.info("CSRF token fetched from {}", url);
        // A reply without this header gives a null token, which is wrapped as is.
        return new SecurityEntity(response.getHeaders().getFirst("x-csrf-token"));
    }
}
