/*
 * Creates an NFS volume on an SVM through ZAPI calls and returns the created volume's name. It
 * first makes sure an export policy for the volume exists. For custom protocol info, it then adds
 * a rule for each allowed IP to that policy and copies the rule onto the root volume's export
 * policy. After that it creates and autosizes the volume, and configures SIS when deduplication is
 * requested. Each await inside the async block finishes before the next step starts.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.volumes.ProtocolCreateVolumeOperationsFactory.NfsProtocolInfo
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ZapiCredentials, CreateExportPolicyRequest, CreateExportRuleRequest, DeleteExportPolicyRequest}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.async.Async.{async, await}
import scala.concurrent.Future
import scala.util.Failure
import scala.util.control.NonFatal
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.audit.model.AuditActionStatus
import com.soltevo.oncloud.common.audit.model.status2String

class NfsCreateVolumeOperations(val nfsProtocolInfo: NfsProtocolInfo) extends ProtocolCreateVolumeOperations with ZapiClient {

  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  override def createVolume(credentials: ZapiCredentials, storageRequest: StorageRequest, suitableAggregateName: String, weName: String): Future[String] = {
    // Name that the root volume's export policy is compared with to decide whether root rules can
    // be added.
    val defaultExportPolicy = "default"

    // Skips IPs that the root policy already matches and treats an "already exists" error as
    // success; any other error fails the returned future.
    def addRootPolicyRule(ip: String, rootIps: Seq[String], ruleRequest: CreateExportRuleRequest): Future[String] = {
      if (rootIps.contains(ip)) FSuccess[String]() else {
        zapiClient.createExportRule(credentials, ruleRequest).recover {
          case NonFatal(ex) if ex.getMessage contains "already exists" => Success
        }
      }
    }

    async {
      // <editor-fold desc="Export policy">
      val exportPolicyName = nfsProtocolInfo.getExportPolicyName(storageRequest.svmName, storageRequest.volumeName)
      // find custom svm export policy
      val svmCustomPolicyOpt = await {
        zapiClient.describeExportPolicies(credentials)
          .map(_.find(policy => policy.name == exportPolicyName && policy.svmName == storageRequest.svmName))
      }
      // A new policy is created only when no policy with this name exists on this same SVM.
      if (svmCustomPolicyOpt.isEmpty) {
        await(zapiClient.createExportPolicy(credentials, CreateExportPolicyRequest(storageRequest.svmName, exportPolicyName)))
      }

      if (nfsProtocolInfo.isCustom) {
        // find root volume to determine client match of the root volume
        val svmRootVolumeOpt = await {
          zapiClient.describeSvmVolumes(credentials, storageRequest.svmName)
            .map(_.find(_.isVserverRoot))
        }
        // Throwing here inside async fails the returned future with BadRequestException.
        val rootExportPolicy = svmRootVolumeOpt.fold(throw new BadRequestException(s"Could not find root volume for svm ${storageRequest.svmName}"))(_.exportPolicy)
        // A root volume on the default policy needs no rule lookup, so rootIps stays empty and
        // those IPs are audited instead.
        val rootIps = if (rootExportPolicy == defaultExportPolicy) Seq() else {
          await {
            zapiClient.describeExportRules(credentials, Some(storageRequest.svmName))
              .map(_.filter(_.exportPolicyName == rootExportPolicy).map(_.ip))
          }
        }

        val allowedIps = nfsProtocolInfo.getAllowedIps.map(_.replaceAll("\\s", ""))

        logger.info(s"About to create export rules for ips $allowedIps")
        // add client matches to the created custom policy
        await {
          // Rule creations for all IPs are started together, and the first failure fails the whole
          // await.
          Future.traverse(allowedIps) { ip =>
            val ruleRequest = CreateExportRuleRequest(storageRequest.svmName, exportPolicyName, ip)
            // add export rule with given ip/net address to the custom volume export policy
            zapiClient.createExportRule(credentials, ruleRequest).flatMap { _ =>
              // in case the root volume uses the "default" export policy
              val future = if (rootExportPolicy == defaultExportPolicy) {
                  // No rule is added to the default policy; a Failed audit record tells the user
                  // to add this client match themselves.
                  auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Root Export Rule Skipped", status = AuditActionStatus.Failed,
                    errorMessage = Option(s"Addition of export rule to the default policy with client match $ip is required by the user")))
              } else {
                // The same rule request is reused with only the policy name switched to the root
                // volume's policy.
                addRootPolicyRule(ip, rootIps, ruleRequest.copy(exportPolicyName = rootExportPolicy))
              }
              future.map(_ => Success)
            }
          }
        }
      }

      // </editor-fold>
      // create volume
      logger.info(s"About to create volume ${storageRequest.volumeName} of type ${storageRequest.ontapVolumeType} and size ${storageRequest.capacity} on aggregate $suitableAggregateName")
      val createdVolumeName = await {
        generalVolumeOperations.createVolumeAndAutoSize(credentials, storageRequest, suitableAggregateName) andThen {
          // On failure the export policy created above is deleted; andThen does not wait for the
          // deletion and still passes the original failure on.
          case Failure(e) if svmCustomPolicyOpt.isEmpty => zapiClient.deleteExportPolicy(credentials, DeleteExportPolicyRequest(storageRequest.svmName, exportPolicyName))
        }
      }

      //config SIS as a storage efficiency measure
      if (storageRequest.prefs.deduplication) {
        await {
          // Every SIS error is swallowed, so deduplication problems never fail volume creation.
          generalVolumeOperations.configureSis(credentials, storageRequest).recover {
            // return success despite error
            case e => Success
          }
        }
      }

      logger.info(s"Volume ${storageRequest.volumeName} of type ${storageRequest.ontapVolumeType} and size ${storageRequest.capacity} on aggregate $suitableAggregateName creation completed")
      createdVolumeName
    }
  }

}
