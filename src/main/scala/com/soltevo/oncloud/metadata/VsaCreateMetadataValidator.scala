/*
 * Checks a create request's region, ONTAP version, license type and instance type against the
 * manifest and returns the matching AMI id. Each check searches inside what the previous one
 * selected, so they must run in this order. Any miss throws BadRequestException listing the valid
 * choices at that level.
 */
package com.soltevo.oncloud.metadata

import com.soltevo.oncloud.rest.metadata.model.{MetadataResponse, VsaMetadataRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException

class VsaCreateMetadataValidator(val manifestInfo: MetadataResponse) {

    /**
     * The throw gives this method type Nothing, so it can serve as a getOrElse fallback without
     * changing the found element's type.
     */
    private def fail(message: String) = throw new BadRequestException(message)
    
    def validateAndRetrieveAmi(region: String, metadataRequest: VsaMetadataRequest): String = {
        def ap(s: Seq[String]) = s.mkString(", ")

        // Check if region is valid
        val validRegionCodes = manifestInfo.globalManifest.regions.map(r => r.code)
        // A region missing from the global list is rejected here with its own message, before the
        // per-license AMI check at the end.
        if (!validRegionCodes.contains(region)) fail(s"The specified region '$region' is not valid. " +
                                                     s"The valid regions are: ${ap(validRegionCodes)}")
        
        // Check if ONTAP version is valid
        val validVersionIds = manifestInfo.ontapManifests.map(m => m.ontap_version)
        // getOrElse takes its argument by name, so the message is built only when nothing matches;
        // with duplicate versions, find keeps the first.
        val selectedVersion = manifestInfo.ontapManifests.find(m => m.ontap_version == metadataRequest.ontapVersion).getOrElse(
            fail(s"The specified Cloud ONTAP version '${metadataRequest.ontapVersion}' is not valid for this version of Cloud Manager. " +
                 s"The valid versions are: ${ap(validVersionIds)}")
	    )
        
        // Check if license type is valid
        val validLicenseTypes = selectedVersion.license_to_ami_mapping.map(m => m.license_type)
        val selectedLicenseToAmiMapping = selectedVersion.license_to_ami_mapping.find(m => m.license_type == metadataRequest.licenseType).getOrElse(
            fail(s"The specified license type '${metadataRequest.licenseType}' is not valid for the specified Cloud ONTAP version '${metadataRequest.ontapVersion}'. " +
                 s"The valid license types are: ${ap(validLicenseTypes)}")
        )
        
        // Check if instance type is valid
        val validInstanceTypes = selectedLicenseToAmiMapping.instance_types
        // Instance types are checked only against the selected license mapping, not per region.
        if (!validInstanceTypes.contains(metadataRequest.instanceType)) fail(s"The specified instance type '${metadataRequest.instanceType}' " +
                                                                             s"is not valid for the specified license type '${metadataRequest.licenseType}'. " +
                                                                             s"The valid instance types are: ${ap(validInstanceTypes)}")
        
        // Check if region is supported for the specified version, license, instance
        val regionsSupportedByLicense = selectedLicenseToAmiMapping.amis.map(a => a.region)
        // A globally valid region can still lack an AMI for this license, which gives this second
        // region error.
        val selectedAmi = selectedLicenseToAmiMapping.amis.find(a => a.region == region).getOrElse(
            fail(s"The specified region '$region' does not support the specified license type '${metadataRequest.licenseType}'. " +
                 s"The valid regions are: ${ap(regionsSupportedByLicense)}")
        )
        
        return selectedAmi.ami_id
    }
}
