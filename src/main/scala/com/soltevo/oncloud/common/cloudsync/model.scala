/*
 * Defines the immutable payload types exchanged with a remote sync service: request bodies for
 * login, sign-up, relation, data broker and API token creation, and the responses those calls
 * return. Response types nest, so a relationship carries its data broker, which may carry its
 * placement, plus its latest activity. A second group of types condenses this into local state,
 * with CloudSyncProperties gathering sync status, data broker details and relationships. Two
 * enumerations supply status values.
 */
package com.soltevo.oncloud.common.cloudsync

// Request
case class CloudSyncLoginRequest(email: String, password: String)

case class CloudSyncSignUpRequest(name: String, email: String, password: String, company: String, eulaAccepted: Boolean, isGovCloud: Boolean, awsAccountId: String)

case class CloudSyncCreateRelationRequest(dataBrokerId: String, source: String, target: String, syncInDays: Int, syncInHours: Int)

case class CloudSyncCreateDataBrokerRequest(name: String)

case class CloudSyncCreateApiTokenKeyRequest(name: String)

// Response
case class CloudSyncLoginResponse(authorization: String, awsAccountId: String)

case class CloudSyncSignUpResponse(authorization: String)

case class CloudSyncUserInfoResponse(name: String, email: String, daysLeftForTrial: Int, awsAccountId: String, subscriptionStatus: String)

case class CloudSyncDataBrokerPlacementResponse(instanceId: String, privateIp: String, region: String, availabilityZone: String, vpcId: String, vpcCidrBlock: String, subnetId: String, subnetCidrBlock: String, version: Option[String])

case class CloudSyncDataBrokerResponse(id: String, name: String, placement: Option[CloudSyncDataBrokerPlacementResponse], status: Option[String], message: Option[String])

/**
 * s3Bucket is always present while s3Path is optional, and dataBroker and activity are nested
 * objects rather than ids.
 */
case class CloudSyncRelationshipResponse(id: String, nfsPath: String, nfsServer: String, target: String, autoSync: String, createdAt: Long, dataBroker: CloudSyncDataBrokerResponse, activity: RelationshipActivity, s3Bucket: String, s3Path: Option[String])

/**
 * The backticks let the field be named type, which is a Scala keyword.
 */
case class RelationshipActivity(`type`: String, status: String, failureMessage: Option[String])

case class CloudSyncErrorResponse(code: Int, message: String)

case class CloudSyncCreateDataBrokerResponse(fileLink: String, id: String)

case class CloudSyncApiTokenKeyResponse(id: String, token: String)

case class CloudSyncLicensesResponse(licenses: Seq[LicenseResponse])

case class LicenseResponse(serialNumber: String, reservedRelationships: Int, expirationDate: Long)

case class CloudSyncRelationship(volumeName: String, relationshipStatus: String, s3Location: String, id: String, failureMessage: Option[String] = None)

case class CloudSyncStatus(status: String, failureMessage: Option[String] = None)

/**
 * Only isSynced must be given; every other field defaults to absent or empty, so
 * CloudSyncProperties(false) is a valid value.
 */
case class CloudSyncProperties(isSynced: Boolean,
                               status: Option[CloudSyncStatus] = None,
                               dataBrokerProperties: Option[DataBrokerProperties] = None,
                               s3Location: Option[String] = None,
                               relationships: Seq[CloudSyncRelationship] = Seq.empty)

case class DataBrokerPlacement(vpcId: String, subnetId: String, instanceType: String, instanceId: String, keyPair: String)

case class DataBrokerProperties(id: String, name: String, dataBrokerPlacement: Option[DataBrokerPlacement] = None)

case class DataBrokerWeRelationshipsInfo(weRelationships: Seq[CloudSyncRelationshipResponse], isUsedByWeOnly: Boolean)

// Sync Status
object SyncStatus extends Enumeration {
  type DataBrokerStatus = Value
  /**
   * Enumeration numbers these in declaration order, so COMPLETE has id 0 and DELETING has id 4.
   */
  val COMPLETE, FAILED, IN_PROGRESS, USER_NOT_LOGGED_IN, DELETING = Value
}

object SubscriptionStatus extends Enumeration {
  type SubscriptionStatus = Value
  /**
   * These are plain String constants, not Values, so the enumeration's values set stays empty and
   * comparisons are by string equality, for example against
   * CloudSyncUserInfoResponse.subscriptionStatus.
   */
  val UNSUBSCRIBE_INIT = "unsubscribe-init"
  val RESOLVE_SUCCESS = "resolve-success"
  val RESOLVE_FAILED = "resolve-failed"
  val SUBSCRIBE_SUCCESS = "subscribe-success"
  val UNSUBSCRIBE_PENDING = "unsubscribe-pending"
  val UNSUBSCRIBE_COMPLETED = "unsubscribe-completed"
}

/**
 * Unlike DataBrokerProperties, every field here is required, including the placement.
 */
case class SyncInformation(dataBrokerId: String, dataBrokerName: String,
                           dataBrokerPlacement: DataBrokerPlacement, s3Location: String)
