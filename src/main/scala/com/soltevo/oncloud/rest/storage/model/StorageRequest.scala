/*
 * Builds one StorageRequest value from each kind of volume request (create on an existing or a new
 * VSA, quote, on-prem create) and from an existing volume that is being moved. Each companion
 * apply copies the name, size, SVM, snapshot policy, protocol info and thin provisioning setting,
 * converting REST sizes to Capacity. It also wraps the dedup and compression flags into
 * StorageEfficiencyPreferences keyed by the volume name. Fields a source does not fill keep the
 * case class defaults, so downstream code gets one shape whatever the origin.
 */
package com.soltevo.oncloud.rest.storage.model

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CreateCifsShareInfoRequest, ExportPolicyInfo}
import com.soltevo.oncloud.rest.common.model.{Capacity => ModelCapacity, PositiveCapacity}
import com.soltevo.oncloud.rest.onprem.OnPremVolumeCreateRequest
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.vsa.{VolumeMoveRequest, VsaVolumeCreateRequest, VsaVolumeOnNewVsaCreateRequest, VsaVolumeQuoteRequest}
import com.soltevo.oncloud.simplicator.client.common.storage.StorageEfficiencyPreferences
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Volume => ZapiVolume, VolumeType}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeType.VolumeType
import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeSecurityStyle.VolumeSecurityStyle
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

object StorageRequest {

	/**
	 * The SVM name is a separate argument rather than a field read from the request, and
	 * providerVolumeType is not set here, so it stays None.
	 */
	def apply(vr: VsaVolumeOnNewVsaCreateRequest, svmName: String): StorageRequest = {
		new StorageRequest(
			volumeName = vr.name,
			capacity = PositiveCapacity.restCapacity2ModelCapacity(vr.size),
			svmName = svmName,
			snapshotPolicy = vr.snapshotPolicyName,
			nfsProtocolInfo = vr.exportPolicyInfo,
			cifsProtocolInfo = vr.shareInfo,
			enableThinProvisioning = vr.enableThinProvisioning,
			prefs = StorageEfficiencyPreferences(volumeName = vr.name,
				enableDeduplication = vr.enableDeduplication, enableCompression = vr.enableCompression),
			initialVolumeSize = fromInitialSize(vr.initialSize)
		)
	}

	/**
	 * Shared by the create and quote factories: an absent initial size becomes zero gigabytes,
	 * matching the case class default, while Some(size) goes through
	 * modelCapacity2SimplicatorCapacity.
	 */
	private def fromInitialSize(initialSize: Option[ModelCapacity]): Capacity = {
		initialSize.map(com.soltevo.oncloud.rest.common.model.Capacity.modelCapacity2SimplicatorCapacity)
			.getOrElse(CapacityInt(0).gigabytes)
	}

	/**
	 * A quote carries no snapshot, export, share or efficiency settings, so only the name, size,
	 * SVM, thin provisioning flag, initial size and provider volume type are taken from it.
	 */
	def apply(vr: VsaVolumeQuoteRequest): StorageRequest = {
		new StorageRequest(
			volumeName = vr.name,
			capacity = PositiveCapacity.restCapacity2ModelCapacity(vr.size),
			svmName = vr.svmName,
			// snapshot policy is not included in quote request
			snapshotPolicy = null,
			// export policy is not included in quote request
			nfsProtocolInfo = null,
			// share policy is not included in quote request
			cifsProtocolInfo = null,
			enableThinProvisioning = vr.enableThinProvisioning,
			// volume efficiency policy is not included in quote request
			prefs = StorageEfficiencyPreferences(vr.name),
			initialVolumeSize = fromInitialSize(vr.initialSize),
			providerVolumeType = vr.providerVolumeType
		)
	}

	def apply(vr: VsaVolumeCreateRequest): StorageRequest = {
		new StorageRequest(
			volumeName = vr.name,
			capacity = PositiveCapacity.restCapacity2ModelCapacity(vr.size),
			svmName = vr.svmName,
			snapshotPolicy = vr.snapshotPolicyName,
			nfsProtocolInfo = vr.exportPolicyInfo,
			cifsProtocolInfo = vr.shareInfo,
			enableThinProvisioning = vr.enableThinProvisioning,
			prefs = StorageEfficiencyPreferences(volumeName = vr.name,
				enableDeduplication = vr.enableDeduplication, enableCompression = vr.enableCompression),
			initialVolumeSize = fromInitialSize(vr.initialSize),
			providerVolumeType = vr.providerVolumeType
		)
	}

	/**
	 * Builds from the live volume rather than a create request: capacity is its total size and
	 * initialVolumeSize is its used size. Protocol info is empty and prefs is null. The we
	 * argument is not read.
	 */
	def apply(we: VsaWorkingEnvironment, volume: ZapiVolume, vmr: VolumeMoveRequest, homeNode: Option[String], providerVolumeType: Option[String], providerVolumeDefaultSize: Option[Capacity]) = {
		new StorageRequest(
			volumeName = volume.name,
			capacity = volume.sizeTotal,
			svmName = volume.svmName,
			snapshotPolicy = volume.snapshotPolicy,
			nfsProtocolInfo = Option.empty,
			cifsProtocolInfo = Option.empty,
			enableThinProvisioning = volume.thinProvisioning,
			// volume efficiency policy is not included in move request
			prefs = null,
			moveParams = Some(MoveVolumeParams(volume.aggregateName, vmr.targetAggregateName)),
			homeNode = homeNode,
			providerVolumeType = providerVolumeType,
			providerVolumeDefaultSize = providerVolumeDefaultSize,
			initialVolumeSize = volume.usedSize
		)
	}

	/**
	 * Same mapping as the VSA create factory, except providerVolumeType keeps its None default.
	 */
	def apply(vr: OnPremVolumeCreateRequest): StorageRequest = {
		new StorageRequest(
			volumeName = vr.name,
			capacity = PositiveCapacity.restCapacity2ModelCapacity(vr.size),
			svmName = vr.svmName,
			snapshotPolicy = vr.snapshotPolicyName,
			nfsProtocolInfo = vr.exportPolicyInfo,
			cifsProtocolInfo = vr.shareInfo,
			enableThinProvisioning = vr.enableThinProvisioning,
			prefs = StorageEfficiencyPreferences(volumeName = vr.name,
				enableDeduplication = vr.enableDeduplication, enableCompression = vr.enableCompression),
			initialVolumeSize = fromInitialSize(vr.initialSize)
		)
	}

}

/**
 * No factory sets ontapVolumeType, languageCode or securityStyle, so every built request is a
 * read-write volume with no language or security style unless a caller uses copy.
 */
case class StorageRequest(volumeName: String,
                          capacity: Capacity,
                          svmName: String,
                          snapshotPolicy: String,
                          nfsProtocolInfo: Option[ExportPolicyInfo],
                          cifsProtocolInfo: Option[CreateCifsShareInfoRequest],
                          enableThinProvisioning: Boolean,
                          prefs: StorageEfficiencyPreferences,
                          initialVolumeSize: Capacity = CapacityInt(0).gigabyte,
                          ontapVolumeType: VolumeType = VolumeType.rw,
                          languageCode: Option[String] = None,
                          securityStyle: Option[VolumeSecurityStyle] = None,
                          moveParams: Option[MoveVolumeParams] = None,
                          homeNode: Option[String] = None,
                          providerVolumeType: Option[String] = None,
                          providerVolumeDefaultSize: Option[Capacity] = None)

/**
 * Holds the source and destination aggregate names for a volume move.
 */
case class MoveVolumeParams(srcAggrName: String, dstAggrName: String)
