/*
 * Holds what the filter stage hands to the decision stage: the picked result, the filtered VSAs,
 * the VPC CIDR block, metadata and an optional maximum volume size.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow.ManagedValidationResult
import com.soltevo.oncloud.rest.metadata.model.MetadataResponse
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

/**
 * filterResult is None when neither an existing nor an in-progress VSA was picked, which makes
 * decisionFlow ask the executor for a fallback.
 */
case class FilterFlowResult(filterResult: Option[ManagedValidationResult],
                                     filteredVsas: Seq[VsaWorkingEnvironment],
                                     cidrBlock: String,
                                     metadataResponse: MetadataResponse,
                                     maxVolSizeO: Option[Capacity])
