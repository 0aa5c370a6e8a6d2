/*
 * JPA entity linking a mobile number to a SAP customer ID; its ID is generated on save.
 */
package com.aa.nova.auth.admin.configuration.util.aa.pojo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class NovaCustomerProfile {
    @Id
    @GeneratedValue
    private Long id;

    private String mobileNo;

    private String sapCustomerId;

    private String sapObjectId;
}
