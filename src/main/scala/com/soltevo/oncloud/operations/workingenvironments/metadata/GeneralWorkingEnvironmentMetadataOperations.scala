/*
 * Mixes ZapiClient and DaoFactory into one class and adds no members of its own.
 */
package com.soltevo.oncloud.operations.workingenvironments.metadata

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.zapi.ZapiClient

class GeneralWorkingEnvironmentMetadataOperations extends ZapiClient with DaoFactory
