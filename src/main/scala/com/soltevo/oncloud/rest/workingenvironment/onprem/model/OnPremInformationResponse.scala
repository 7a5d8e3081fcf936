/*
 * Holds the read-only details of an on-premises cluster as one immutable value: its address,
 * version, identity, licenses, management URL, location and optional CIFS settings.
 */
package com.soltevo.oncloud.rest.workingenvironment.onprem.model

import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse

/**
 * Only cifsConf is optional, so None can stand for no CIFS configuration while every other field
 * must be given.
 */
case class OnPremInformationResponse(
    clusterAddress: String,
    clusterVersion: String,
    clusterName: String,
    clusterSerialNumber: String,
    clusterSystemId: String,
    isSnapmirrorLicenseExists: Boolean,
    licenses: Seq[String],
    systemManagerUrl: String,
    location: String,
    cifsConf: Option[CIFSConfigurationResponse])
