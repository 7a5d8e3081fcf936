/*
 * Sets up access to a storage virtual machine through a strict sequence of ZAPI calls. It first
 * creates vsadmin accounts for the API and for ssh. It then creates an export policy, adds a rule
 * admitting one CIDR block, and binds that policy to the SVM root volume. Each call starts only
 * after the previous future succeeds, so the first failure stops the chain and surfaces in the
 * returned future. Implementers supply the execution context and the client.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa.svm

import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success => SSuccess}

trait SvmSecurity extends Loggable {

  implicit val ec: ExecutionContext

  val zapiClient: ZapiProtocol

  /**
   * Users are created before any export setup. With the default None for clusterLoginKey, ssh
   * login uses a password.
   */
  def createSvmSecurityResources(clusterCredentials: ZapiCredentials,
                                 svmCredentials: SvmCredentials,
                                 svmName: String,
                                 cidrBlock: String,
                                 clusterLoginKey: Option[String] = None): Future[String] = {
    // For svm "vs1" this gives "export-vs1". The same string is built again inline when the policy
    // is assigned to the root volume.
    val exportPolicyName: String = s"export-$svmName"

    def setupExportPolicyAndRule = {

      def createExportPolicy(createExportPolicyRequest: CreateExportPolicyRequest) =
        zapiClient.createExportPolicy(clusterCredentials, createExportPolicyRequest) andThen {
          case SSuccess(reason) =>
            logger.info(s"Export policy with name $exportPolicyName created successfully on svm $svmName")
        }

      def createRules = {
        zapiClient.createExportRule(clusterCredentials, CreateExportRuleRequest(svmName, exportPolicyName, cidrBlock)) andThen {
          case SSuccess(reason) =>
            logger.info(s"security rule successfully added to export policy $exportPolicyName on svm $svmName")
        }
      }

      def assignExportPolicyToRoot = {
        // The root volume name is the SVM name plus "_root", for example "vs1_root".
        zapiClient.assignExportPolicy(clusterCredentials, AssignExportPolicyRequest(s"${svmName}_root", svmName, s"export-$svmName"))
      }

      // The policy must exist before a rule can be added to it or it can be assigned, which is why
      // these calls are nested.
      createExportPolicy(CreateExportPolicyRequest(svmName, exportPolicyName)) flatMap { _ =>
        createRules flatMap { _ =>
          assignExportPolicyToRoot map { _ =>
            Success()
          }
        }
      }
    }

    createSvmUsers(clusterCredentials, svmCredentials, svmName, clusterLoginKey) flatMap { _ =>
      setupExportPolicyAndRule map { _ => Success() }
    }
  }

  def createSvmUsers(clusterCredentials: ZapiCredentials,
                     svmCredentials: SvmCredentials,
                     svmName: String,
                     clusterLoginKey: Option[String]): Future[String] = {
    zapiClient.createUser(clusterCredentials, CreateUserRequest(svmCredentials, UserApplication.ontapi, AuthMethod.password, "vsadmin", svmName)) flatMap { _ =>
      // Only whether a key is present matters here: Some selects publickey authentication, and
      // None keeps password.
      zapiClient.createUser(clusterCredentials, CreateUserRequest(svmCredentials, UserApplication.ssh, clusterLoginKey.fold(AuthMethod.password)(_ => AuthMethod.publickey), "vsadmin", svmName)) flatMap { _ =>
        // with a login key, the ssh public key is loaded from the instance metadata service
        clusterLoginKey.fold(FSuccess[String]()) { _ =>
          zapiClient.createPublicKeyFromUrl(clusterCredentials, CreatePublicKeyFromUrlRequest("vsadmin", "http://a:b@169.254.169.254/latest/meta-data/public-keys/0/openssh-key"))
        }.map { _ =>
          logger.info(s"Successfully created svm users")
          Success()
        }
      }
    }
  }
}
