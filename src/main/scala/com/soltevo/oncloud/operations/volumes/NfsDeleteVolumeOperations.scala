/*
 * Cleans up the NFS side of a deleted volume by listing the SVM's volumes first, and only when
 * none of the others uses the volume's custom export policy, looking that policy up and deleting
 * it. Simplicator errors during lookup or delete are logged and swallowed. Any other failure,
 * including one from the volume listing, fails the returned future.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{DeleteExportPolicyRequest, ZapiCredentials}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

class NfsDeleteVolumeOperations extends ProtocolDeleteVolumeOperations with ZapiClient {

  override def deleteVolumeProtocolData(credentials: ZapiCredentials, svmName: String, weName: String, volumeName: String): Future[String] = {

    // Built from the SVM and volume names, so SVM "svm1" and volume "vol1" give
    // "export-svm1-vol1".
    val volCustomPolicy = s"export-$svmName-$volumeName"
    // The volume's custom export policy is kept while another volume of the SVM still uses it
    val customPolicyUsedByOtherVolumeOptF = for {
      volumes <- zapiClient.describeSvmVolumes(credentials, svmName)
    } yield volumes.filterNot(_.name == volumeName).find(_.exportPolicy == volCustomPolicy)

    customPolicyUsedByOtherVolumeOptF flatMap { customPolicyUsedByOtherVolumeOpt =>
      def deleteExportPolicyIfExists =
        zapiClient.describeExportPolicies(credentials)
          .map(policies => policies.find(policy => policy.name == volCustomPolicy))
          .flatMap {
            // Deletes on the SVM recorded in the found policy. A policy that is not found counts
            // as already gone.
            case Some(volExportPolicy) => zapiClient.deleteExportPolicy(credentials, DeleteExportPolicyRequest(volExportPolicy.svmName, volExportPolicy.name))
            case None => FSuccess()
          } recover {
          // Covers both the policy listing and the delete.
          case e: SimplicatorException =>
            logger.warn(s"Failed deleting export policy $volCustomPolicy , reason: ${e.message} . skipping...")
            Success()
        }

      (if (customPolicyUsedByOtherVolumeOpt.isEmpty)
        deleteExportPolicyIfExists
      else FSuccess()).map(_ => Success())
    }
  }

}
