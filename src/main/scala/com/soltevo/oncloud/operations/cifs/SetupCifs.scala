/*
 * Sets up the CIFS file-sharing server on a working environment's main SVM through ZAPI calls,
 * either as a standalone workgroup server or joined to an Active Directory domain with matching
 * DNS settings. Each setup first reads the current DNS and CIFS state and then creates, modifies
 * or leaves alone only what differs from the request. Every ZAPI step is chained in a Future, so a
 * step runs only after the one before it succeeds. On a failed domain setup, the error is turned
 * into a user-facing BadRequestException and the DNS settings found at the start are put back.
 */
package com.soltevo.oncloud.operations.cifs

import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.validation.Patterns
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{CIFSConfigurationRequest, CIFSWorkgroupConfigurationRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.{ZapiClient, ZapiOperations}

import scala.concurrent.Future
import scala.util.Failure

class SetupCifs extends ZapiClient with Loggable {

  import ZapiOperations._

  /**
   * Throws on the first problem it finds. It checks for an empty address list first, then for more
   * than two addresses, and only then tests each address against the shared IP pattern.
   */
  def validateCifsRequest(request: CIFSConfigurationRequest): Unit = {
    if (request.ipAddresses.isEmpty) {
      throw new BadRequestException("Missing DNS IP Addresses")
    } else if (request.ipAddresses.size > 2) {
      throw new BadRequestException("Must provide up to 2 DNS IP Addresses only")
    } else {
      request.ipAddresses.foreach { ip =>
        // An address is rejected only when the pattern finds no match in it at all.
        Patterns.ipAddress.regex.findAllIn(ip).isEmpty match {
          case true => throw new BadRequestException(s"DNS IP address '$ip' is not valid. ${Patterns.ipAddress.message}")
          case _ => //no op
        }
      }
    }
  }

  /**
   * Resolves with FSuccess[String]() and changes nothing when a CIFS server already exists on the
   * main SVM.
   */
  def setupCifsWorkgroupConfiguration(we: VsaWorkingEnvironment, request: CIFSWorkgroupConfigurationRequest): Future[String] = {
    val zapiCredentials = we.zapiCredentials
    val name = we.name
    // The SVM name is looked up again here so the create path can be called on its own. The server
    // must be created before it can be started.
    def createCifsConfiguration(we: VsaWorkingEnvironment, request: CIFSWorkgroupConfigurationRequest): Future[String] = {
      val weZapiCredentials = we.zapiCredentials
      for {
         svmName <- zapiClient.mainSvmName(weZapiCredentials)
         s <- zapiClient.createWorkgroupSvmCifsServer(weZapiCredentials, CreateWorkgroupSvmCifsServerRequest(request.serverName, request.workgroupName, svmName))
         result <- zapiClient.startSvmCifsServer(weZapiCredentials, svmName)
      } yield result
    }
    val cifsConfiguration = for {
      svmName <- zapiClient.mainSvmName(zapiCredentials)
      cifsServerInfo <- zapiClient.describeSvmCifsServer(zapiCredentials, svmName)
    } yield cifsServerInfo

    cifsConfiguration.flatMap {
      _.fold {
        logger.info(s"Cifs Configuration doesn't exist for $name")
        createCifsConfiguration(we, request)
      } (_ => FSuccess[String]())
    }
  }

  def setupCifsConfiguration(we: VsaWorkingEnvironment, request: CIFSConfigurationRequest): Future[String] = {

    // Only the domain and the NetBIOS name are compared, ignoring case. A change to only the
    // credentials or the organizational unit still counts as unchanged.
    def cifsServerShouldNotModify(request: CIFSConfigurationRequest, cifsInfo: SvmCifsServerResponse) = {
      request.activeDirectoryDomain.equalsIgnoreCase(cifsInfo.domain) && request.netBIOS.equalsIgnoreCase(cifsInfo.cifsServerName)
    }

    def dnsInfoShouldNotModify(request: CIFSConfigurationRequest, dnsInfo: SvmDnsResponse) = {
      request.ipAddresses.forall(elem => dnsInfo.serversIp.contains(elem)) && dnsInfo.domains.contains(request.dnsDomain._1)
    }

    // Each message is matched after collapsing runs of whitespace, so wrapped multi-line ZAPI
    // errors still match. The cases are tried in order and the first match wins. Other
    // SimplicatorExceptions fail unchanged, and other exception types are not matched, so they
    // pass through recoverWith untouched.
    def convertZapiFailures: PartialFunction[Throwable, Future[String]] = {
      case e:SimplicatorException if e.getMessage.replaceAll("\\s+", " ").trim.contains("FAILURE: Unable to contact DNS") =>
        Future.failed(new BadRequestException("ONTAP Cloud cannot connect to the specified DNS domain. Verify that you entered the IP addresses correctly and try again"))
      case e:SimplicatorException if e.getMessage.replaceAll("\\s+", " ").trim.contains("Cannot find any domain controllers; verify the domain name and the node's DNS configuration") =>
        Future.failed(new BadRequestException("ONTAP Cloud cannot connect to the Active Directory domain. Verify that you entered the information correctly, verify network connectivity, and then try again"))
      case e:SimplicatorException if e.getMessage.replaceAll("\\s+", " ").trim.contains("Error: Invalid credentials") =>
        Future.failed(new BadRequestException("The specified Active Directory credentials are incorrect. Reenter the user name and password, and then try again"))
      case e:SimplicatorException if e.getMessage.replaceAll("\\s+", " ").trim.contains("The CIFS server name must be different from the NetBIOS name of the home domain") =>
        Future.failed(new BadRequestException("The name that you specified for the CIFS server is the same as the NetBIOS name of the Active Directory. The names cannot be the same. Enter a different name for the CIFS server and then try again"))
      case e:SimplicatorException if e.getMessage.replaceAll("\\s+", " ").trim.contains("FAILURE: Unable to make connection") =>
        Future.failed(new BadRequestException("ONTAP Cloud cannot connect to the Active Directory domain. Verify network connectivity and try again"))
      case e:SimplicatorException =>
        Future.failed(e)
    }

    // With a captured DNS configuration, it reapplies that state, its servers and its domains in
    // lowercase, then starts the CIFS server. With none captured, it removes any DNS configuration
    // the failed attempt created by disabling it with empty server and domain lists. If none
    // exists now, it does nothing.
    def restoreToPreviousConfiguration(we: VsaWorkingEnvironment, dnsInfo: Option[SvmDnsResponse]):Future[String] = {
      val zapiCredentials = we.zapiCredentials
      zapiClient.mainSvmName(zapiCredentials).flatMap { svmName =>
        logger.info(s"Rolling back dns configuration for $we")
        if (dnsInfo.isDefined) {
          zapiClient.modifySvmDns(zapiCredentials, CreateSvmDnsRequest(dnsInfo.get.state, dnsInfo.get.serversIp, dnsInfo.get.domains.map(_.toLowerCase()), svmName))
            .flatMap(_ => zapiClient.startSvmCifsServer(zapiCredentials, svmName))
        } else {
          val updatedDnsInfo = zapiClient.describeSvmDns(zapiCredentials, svmName)
          updatedDnsInfo.flatMap {
            _.fold(FSuccess[String]())(_ => zapiClient.modifySvmDns(zapiCredentials, CreateSvmDnsRequest(false, Seq(), Seq(), svmName)))
          }
        }
      }
    }

    // DNS is updated before the CIFS server, so a domain join uses the new DNS servers. Either
    // step is skipped when the request matches what is already there.
    def modifyCifsConfiguration(we: VsaWorkingEnvironment, request: CIFSConfigurationRequest, dns: SvmDnsResponse, cifs: SvmCifsServerResponse): Future[String] = {
      val zapiCredentials = we.zapiCredentials
      for {
        svmName <- zapiClient.mainSvmName(zapiCredentials)
        // Domains are always stored in lowercase.
        s <- if (dnsInfoShouldNotModify(request, dns)) FSuccess[String]() else zapiClient.modifySvmDns(zapiCredentials, CreateSvmDnsRequest(state = true, request.ipAddresses, Seq(request.dnsDomain._1.toLowerCase), svmName))
        result <- if (cifsServerShouldNotModify(request, cifs)) FSuccess[String]() else zapiClient.modifySvmCifsServer(zapiCredentials, CreateSvmCifsServerRequest(DnsCredentials(request.activeDirectoryUsername, request.activeDirectoryPassword), request.netBIOS, request.activeDirectoryDomain.toLowerCase, request.organizationalUnit, svmName))
      } yield result
    }

    // Used when neither DNS nor a CIFS server exists. DNS is created first because the CIFS
    // server's domain join depends on it.
    def createCifsConfiguration(we: VsaWorkingEnvironment, request: CIFSConfigurationRequest): Future[String] = {
      val weZapiCredentials = we.zapiCredentials
      for {
        svmName <- zapiClient.mainSvmName(weZapiCredentials)
        s <- zapiClient.createSvmDns(weZapiCredentials, CreateSvmDnsRequest(state = true, request.ipAddresses, Seq(request.dnsDomain._1.toLowerCase), svmName))
        result <- zapiClient.createSvmCifsServer(weZapiCredentials, CreateSvmCifsServerRequest(DnsCredentials(request.activeDirectoryUsername, request.activeDirectoryPassword), request.netBIOS, request.activeDirectoryDomain.toLowerCase, request.organizationalUnit, svmName))
      } yield result
    }

    val zapiCredentials = we.zapiCredentials
    val name = we.name
    // This Future holds the state from before any changes. The rollback below reuses it instead of
    // querying again, so it restores the original DNS settings and not the ones written during
    // setup.
    val cifsConfiguration = for {
      svmName <- zapiClient.mainSvmName(zapiCredentials)
      dnsInfo <- zapiClient.describeSvmDns(zapiCredentials, svmName)
      cifsServerInfo <- zapiClient.describeSvmCifsServer(zapiCredentials, svmName)
    } yield (dnsInfo, cifsServerInfo, svmName)

    val resultF = cifsConfiguration.flatMap {
      case (dnsInfo, cifsServerInfo, svmName) =>
        // Branches on whether DNS exists and then on whether a CIFS server exists, giving four
        // cases.
        dnsInfo.fold {
          logger.info(s"Dns doesn't exist for $name")
          cifsServerInfo.fold {
            logger.info(s"Cifs Configuration doesn't exist for $name")
            createCifsConfiguration(we, request)
          } {
            cifs =>
              // DNS is missing but a CIFS server exists. DNS is always created. For example, if
              // the request's domain and NetBIOS match the server (ignoring case), only the DNS
              // creation runs. Otherwise the server is modified after DNS is in place.
              val dnsCreateF = zapiClient.createSvmDns(zapiCredentials, CreateSvmDnsRequest(state = true, request.ipAddresses, Seq(request.dnsDomain._1.toLowerCase), svmName))
              if (cifsServerShouldNotModify(request, cifs)) dnsCreateF
              else dnsCreateF.flatMap(_ => zapiClient.modifySvmCifsServer(zapiCredentials, CreateSvmCifsServerRequest(DnsCredentials(request.activeDirectoryUsername, request.activeDirectoryPassword), request.netBIOS, request.activeDirectoryDomain.toLowerCase, request.organizationalUnit, svmName)))
          }
        } {
          dns =>
            cifsServerInfo.fold {
              logger.info(s"Cifs Configuration doesn't exist for $name")
              // DNS exists but no CIFS server does. DNS is rewritten only if it differs from the
              // request, and the server is always created afterwards.
              if (dnsInfoShouldNotModify(request, dns)) {
                zapiClient.createSvmCifsServer(zapiCredentials, CreateSvmCifsServerRequest(DnsCredentials(request.activeDirectoryUsername, request.activeDirectoryPassword), request.netBIOS, request.activeDirectoryDomain.toLowerCase, request.organizationalUnit, svmName))
              } else zapiClient.modifySvmDns(zapiCredentials, CreateSvmDnsRequest(state = true, request.ipAddresses, Seq(request.dnsDomain._1.toLowerCase), svmName)).flatMap { s =>
                zapiClient.createSvmCifsServer(zapiCredentials, CreateSvmCifsServerRequest(DnsCredentials(request.activeDirectoryUsername, request.activeDirectoryPassword), request.netBIOS, request.activeDirectoryDomain.toLowerCase, request.organizationalUnit, svmName)).map(result => result)
              }
            } {
              // Both exist, so each one is updated only where it differs.
              cifs => modifyCifsConfiguration(we, request, dns, cifs)
            }
        }
    }
    // on any failure, roll the DNS configuration back to what was found before
    resultF.recoverWith(convertZapiFailures) andThen {
      // andThen runs the rollback as a side effect. The caller still receives the converted
      // failure, whatever the rollback's outcome. If the initial state query itself failed, no
      // rollback takes place.
      case Failure(_) =>
        cifsConfiguration.flatMap {
          case (dnsInfo, _, _) => restoreToPreviousConfiguration(we, dnsInfo)
        }
    }
  }

}
