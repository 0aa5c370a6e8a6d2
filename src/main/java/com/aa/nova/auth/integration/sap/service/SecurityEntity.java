/*
 * Holds one CSRF token value fetched by CookieService.
 */
package com.aa.nova.auth.integration.sap.service;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SecurityEntity {
    private String xsrfValue;
}
