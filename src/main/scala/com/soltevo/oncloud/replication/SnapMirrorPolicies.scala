/*
 * Resolves a working environment's ZAPI access by public id, then asks that cluster for its ONTAP
 * version, SnapMirror policies or snapshots and shapes the answers for REST callers. Every public
 * method starts with workingEnvironment, so an unknown id fails the returned Future before any
 * cluster call. Version checks against 8.3.0 decide whether LRSE is accepted and which policies
 * are supported and marked default. Steps in each for-comprehension run in sequence, so the first
 * failure skips the rest.
 */
package com.soltevo.oncloud.replication

import com.soltevo.oncloud.common.ZapiAccess
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.replication.model.SnapMirrorPolicyResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SnapshotResponse, _}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.Try

object SnapMirrorPolicies {
  val MIN_LRSE_SUPPORTED_VERSION = new OntapVersion(8, 3, 0)

  /**
   * The bound is inclusive, so a cluster at exactly 8.3.0 passes.
   */
  def lrseSupported(version: OntapVersion) = version >= MIN_LRSE_SUPPORTED_VERSION
}

class SnapMirrorPolicies extends ZapiClient with DaoFactory with Loggable {
  /**
   * An older cluster turns the yield into a thrown BadRequestException, which fails the Future.
   */
  def validateSupportedVersion(workingEnvironmentId: String): Future[String] = for {
    creds <- workingEnvironment(workingEnvironmentId)
    version <- zapiClient.describeOntapVersion(creds.zapiCredentials)
  } yield if (SnapMirrorPolicies.lrseSupported(version)) {
      Success
    } else {
      throw new BadRequestException("LRSE is not supported")
    }

  def snapmirrorPolicies(sourceWorkingEnvironmentId: String, targetWorkingEnvironmentId: String): Future[Seq[SnapMirrorPolicyResponse]] = {
    def mapDefaultPolicies(srcVersion: OntapVersion, dstVersion: OntapVersion, policies: Seq[SnapMirrorPolicy]): Seq[SnapMirrorPolicyResponse] = {
      // Both clusters must reach 8.3.0; if either is older, the second branch applies.
      if (SnapMirrorPolicies.lrseSupported(srcVersion) && SnapMirrorPolicies.lrseSupported(dstVersion)) {
        // With both clusters new enough, every policy is supported and MirrorAllSnapshots and
        // XDPDefault are flagged default.
        val defaultPolicies = Seq("MirrorAllSnapshots", "XDPDefault")
        val extendedResponse = policies.map(SnapMirrorPolicyResponse(_, isDefault = false, isSupported = true, reason = None))
        extendedResponse.map { policy:SnapMirrorPolicyResponse =>
          if (defaultPolicies.contains(policy.name)) {
            policy.setDefault()
          } else {
            policy
          }
        }
      } else {
        // With an older pair, DPDefault and XDPDefault become the defaults instead.
        val defaultPolicies = Seq("DPDefault", "XDPDefault")
        val extendedResponse = policies.map { policy:SnapMirrorPolicy =>
          // mirror_vault policies stay in the list but carry isSupported false and a reason,
          // rather than being dropped.
          if (policy.policyType == SnapMirrorPolicyType.mirror_vault) {
            SnapMirrorPolicyResponse(policy, isDefault = false, isSupported = false, Some("This policy is only supported in ONTAP version 8.3 and newer"))
          } else {
            SnapMirrorPolicyResponse(policy, isDefault = false, isSupported = true, reason = None)
          }
        }
        extendedResponse.map { policy =>
          if (defaultPolicies.contains(policy.name)) {
            policy.setDefault()
          } else {
            policy
          }
        }
      }
    }

    for {
      srcCredentials <- workingEnvironment(sourceWorkingEnvironmentId)
      dstCredentials <- workingEnvironment(targetWorkingEnvironmentId)
      // Policies come from the destination cluster only, while versions are read from both
      // clusters.
      policies <- zapiClient.describeSnapMirrorPolicies(dstCredentials.zapiCredentials)
      dstVersion <- zapiClient.describeOntapVersion(dstCredentials.zapiCredentials)
      srcVersion <- zapiClient.describeOntapVersion(srcCredentials.zapiCredentials)
    } yield mapDefaultPolicies(srcVersion, dstVersion, policies)
  }

  def snapshotLabels(workingEnvironmentId: String, snapshotRequest: SnapshotRequest, labelsToMatch: Seq[String]): Future[Seq[String]] = {
    def labelCounts(zapiSnapshots: Seq[SnapshotResponse], labelsToMatch: Seq[String]): Seq[String] = {
      if (labelsToMatch.isEmpty) {
        Seq.empty
      } else {
        val flatLabels = for {
          snapshot <- zapiSnapshots
          // Iterating snapshot.label means a snapshot with no label adds nothing.
          label <- snapshot.label
        } yield label
        // groupBy followed by keySet only removes duplicates. For example, labels daily, daily,
        // weekly matched against daily, hourly give just daily. The result comes from a set, so
        // its order is not fixed.
        flatLabels.groupBy(k => k).keySet.intersect(labelsToMatch.toSet).toSeq
      }
    }

    def safeList(labelList: Seq[String]): Seq[String] = {
      // Wrapping in Option turns a null label list into an empty result.
      Option(labelList).getOrElse(Seq.empty)
    }

    for {
      zapiCreds <- workingEnvironment(workingEnvironmentId)
      zapiSnapshots <- zapiClient.describeSnapshots(zapiCreds.zapiCredentials, snapshotRequest)
    } yield labelCounts(zapiSnapshots, safeList(labelsToMatch))
  }

  // Cloud working environments are searched first, then on-premises ones
  def workingEnvironment(publicId: String): Future[ZapiAccess] = {
    // Try catches the not-found exception and DAO errors so they come back as a failed Future
    // instead of being thrown by this method.
    val workingEnvironment = Try {
      val workingEnvironment = makeVsaWorkingEnvironmentDao
        .getByPublicId(publicId)
        .orElse(makeOnPremWorkingEnvironmentDao().getByPublicId(publicId))
        .getOrElse(throw new ResourceNotFoundException(s"Could not find working environment with id $publicId"))
      workingEnvironment
    }

    tryToFuture(workingEnvironment)
  }
}
