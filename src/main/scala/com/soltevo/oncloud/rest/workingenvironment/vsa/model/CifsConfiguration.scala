/*
 * Holds the request and response bodies for setting up CIFS, either joined to an Active Directory
 * domain or as a standalone workgroup. Each Swagger ApiModelProperty is retargeted with the @field
 * meta-annotation so it sits on the generated field rather than only on the constructor parameter.
 */
package com.soltevo.oncloud.rest.workingenvironment.vsa.model

import com.soltevo.oncloud.rest.validation.PatternValidators.Fqdn
import com.wordnik.swagger.annotations.ApiModelProperty
import scala.annotation.meta._

/**
 * Only dnsDomain is typed as Fqdn from PatternValidators; every other field, including the
 * credentials, is a plain String with no format checks here.
 */
case class CIFSConfigurationRequest(
    @(ApiModelProperty @field)(value = "DNS domain name")
    dnsDomain: Fqdn,
    @(ApiModelProperty @field)(value = "DNS server ip addresses")
    ipAddresses: Seq[String],
    @(ApiModelProperty @field)(value = "CIFS server NetBIOS name")
    netBIOS: String,
    @(ApiModelProperty @field)(value = "Organizational Unit to register in")
    organizationalUnit: String,
    @(ApiModelProperty @field)(value = "Active Directory domain name")
    activeDirectoryDomain: String,
    @(ApiModelProperty @field)(value = "Active Directory username")
    activeDirectoryUsername: String,
    @(ApiModelProperty @field)(value = "Active Directory password")
    activeDirectoryPassword: String)

/**
 * Unlike the request, this has no username or password fields, and it adds authenticationType.
 */
case class CIFSConfigurationResponse(
    @(ApiModelProperty @field)(value = "DNS domain name")
    dnsDomain: String,
    @(ApiModelProperty @field)(value = "Active Directory domain name")
    activeDirectoryDomain: String,
    @(ApiModelProperty @field)(value = "DNS server ip addresses")
    ipAddresses: Seq[String],
    @(ApiModelProperty @field)(value = "CIFS server NetBIOS name")
    netBIOS: String,
    @(ApiModelProperty @field)(value = "Organizational Unit to register in")
    organizationalUnit: String,
    @(ApiModelProperty @field)(value = "Authentication type")
    authenticationType: String)

/**
 * Workgroup setup needs only these two names, with no DNS servers or directory credentials.
 */
case class CIFSWorkgroupConfigurationRequest(
    @(ApiModelProperty @field)(value = "Workgroup name")
    serverName: String,
    @(ApiModelProperty @field)(value = "Workgroup name")
    workgroupName: String)
