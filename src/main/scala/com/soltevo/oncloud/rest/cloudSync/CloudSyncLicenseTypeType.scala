package com.soltevo.oncloud.rest.cloudSync

import com.fasterxml.jackson.core.`type`.TypeReference

/**
 * Jackson type token for the CloudSyncLicenseType enumeration's singleton type.
 */
class CloudSyncLicenseTypeType extends TypeReference[CloudSyncLicenseType.type]
