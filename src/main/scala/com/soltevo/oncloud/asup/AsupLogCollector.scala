/*
 * Gathers diagnostic files for a support bundle: cloud console logs for working environments that
 * are ON, mediator logs or extra ONTAP data for AWS HA pairs, and the server's own log directory
 * plus a MySQL error log on Linux. AsupLogCollector walks every VSA working environment from the
 * DAO. For each one it picks a ProviderLogsKeeper (Azure or AWS) or an HaRelatedLogsKeeper (AWS HA
 * only). It computes that environment's status first and only then decides what to fetch. Each
 * environment yields a Future of files, and the traversals flatten them into one list.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.google.common.io.Files

import com.soltevo.oncloud.azure.{AzureClient, AzureVsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsExtensions}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, InstanceState}
import com.soltevo.oncloud.simplicator.client.mediator.Messages.MediatorConnectionInfo
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Aggregate, ClusterFailoverResponse, Disk, Lif, SystemCliRequest}
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.{AzureVsaWorkingEnvironmentStatusOperations, WorkingEnvironmentStatusExtended}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.control.NonFatal

class AsupLogCollector extends BaseClient with DaoFactory {

  /**
   * Only environments whose computed status is ON contribute console logs; every other status
   * yields an empty list. There is no recovery here, so a failed status or log call for any
   * environment fails the whole returned future.
   */
  def vsaConsoleLogs(targetDir: File): Future[Seq[File]] = {
    def vsaConsoleLogsBasedOnStatus(vsa: VsaWorkingEnvironment) = {
      val keeper = ProviderLogsKeeper(vsa)

      import WorkingEnvironmentStatus._
      keeper.calculateStatus().flatMap { extendedStatus =>
        extendedStatus.status match {
          case ON => keeper.vsaConsoleLogs(targetDir)
          case _ => Future.successful(Seq.empty)
        }
      }
    }

    // Future.traverse starts one status check per environment and keeps their order; flatten
    // merges the per-environment lists. For example, three environments where only one is ON with
    // two instances give a Seq of two files.
    Future.traverse(makeVsaWorkingEnvironmentDao().getAll())(vsaConsoleLogsBasedOnStatus).map(_.flatten)
  }

  def haRelatedLogs(target: File): Future[Seq[File]] = {
    // Lazy, so it is built only when some HA environment reaches ON or DEGRADED.
    lazy val mediatorOperations = new MediatorOperations

    // HaRelatedLogsKeeper returns None for anything that is not an AWS HA environment, so those
    // environments contribute nothing.
    def mediatorLogs(vsa: VsaWorkingEnvironment): Future[Seq[File]] = HaRelatedLogsKeeper(vsa) match {
      case Some(k) =>
        k.calculateStatus().flatMap(
          extendedStatus =>
            extendedStatus.status match {
              // The mediator is backed up before its logs are read; the logs are fetched only
              // after the backup future succeeds. Each returned log is then saved under the target
              // directory, keyed by the environment's name.
              case WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED =>
                logger.info(s"collecting mediator logs for instance ${vsa.name}")
                mediatorOperations.backupMediator(vsa).flatMap(_ =>
                  k.vsaMediatorLogs().map(
                    mediatorLogs =>
                      mediatorLogs.map(
                        mediatorLog =>
                          FileUtils.saveMediatorLog(target, vsa.name, mediatorLog)
                      )
                  )
                ).recoverWith {
                  // A failure in either the backup or the log fetch is logged and turned into an
                  // empty list, so one broken HA pair does not fail the traversal for the others.
                  case NonFatal(e) =>
                    logger.error(s"failed to collect mediator logs for instance ${vsa.name}", e)
                    Future.successful(Seq.empty)
                }
              // A FAILED HA pair gets per-instance ONTAP data dumps instead of mediator logs, with
              // the same log-and-empty recovery.
              case WorkingEnvironmentStatus.FAILED =>
                logger.info(s"collecting extra data logs for failed Ha working environment ${vsa.name}")
                k.logsForFailedHa(target).recoverWith {
                  case NonFatal(e) =>
                    logger.error(s"failed to collect extra data logs for failed Ha working environment ${vsa.name}", e)
                    Future.successful(Seq.empty)
                }
              case _ =>
                Future.successful(Seq.empty)
            }
        )
      case None => Future.successful(Seq.empty)
    }

    Future.traverse(makeVsaWorkingEnvironmentDao().getAll())(mediatorLogs).map(_.flatten)
  }

  /**
   * The copying runs synchronously inside tryInFuture, so an exception from either copy becomes a
   * failed future rather than being thrown. On success the result is always Some of the new
   * SERVER_LOGS subdirectory, which also receives the MySQL log.
   */
  def serverLogs(tmpDir: File): Future[Option[File]] = Future.tryInFuture{
    val logsDir = new File(tmpDir, AsupPacker.SERVER_LOGS)
    FileUtils.copyDirectory(OCCMProperties.logDirectory, logsDir)
    logger.info(s"copy server logs from ${OCCMProperties.logDirectory} to $logsDir")
    mysqlErrorLogs().foreach( mySqlLogFile => {
      val target = new File(logsDir.getPath, mySqlLogFile.getName)
      // The MySQL log keeps its own file name inside the copied logs directory.
      Files.copy(mySqlLogFile, target)
      logger.info(s"copy mysql error logs from ${mySqlLogFile.getPath} to $logsDir")
    })
    Some(logsDir)
  }

  /**
   * Returns the fixed Linux path only when the file exists there; on other platforms it
   * returns None, so no MySQL copy is attempted.
   */
  private def mysqlErrorLogs(): Option[File] = {
    // only handle mysql error logs on Linux
    if (OCCMProperties.isLinux) {
      val linuxSqlLogFilePath = "/var/log/mysqld.log"
      val mySqlLogFile = new File(linuxSqlLogFilePath)
      Some(mySqlLogFile).filter(_.exists)
    } else {
      None
    }
  }
}

trait ProviderLogsKeeper {
  def calculateStatus(): Future[WorkingEnvironmentStatusExtended]

  def vsaConsoleLogs(targetDir: File): Future[Seq[File]]
}

object ProviderLogsKeeper {
  /**
   * Azure environments get the Azure keeper; every other environment is treated as AWS.
   */
  def apply(vsa: VsaWorkingEnvironment): BaseClient with ProviderLogsKeeper = if (vsa.isAzure) new AzureLogsKeeper(vsa) else new AwsLogsKeeper(vsa)
}

class AzureLogsKeeper(vsa: VsaWorkingEnvironment)
  extends ProviderLogsKeeper
    with AzureClient {

  lazy val vsaStatusOperations = new AzureVsaWorkingEnvironmentStatusOperations

  override def calculateStatus(): Future[WorkingEnvironmentStatusExtended] = {
    vsaStatusOperations.calculateStatus(vsa)
  }

  override def vsaConsoleLogs(targetDir: File): Future[Seq[File]] = {
    // Azure saves a single console log per environment, wrapped in a one-element Seq.
    AzureVsaWorkingEnvironmentOperations.saveConsoleLogs(vsa, targetDir).map(Seq(_))
  }
}

class AwsLogsKeeper(vsa: VsaWorkingEnvironment)
  extends ProviderLogsKeeper
    with AwsClient {

  import AwsExtensions._

  def calculateStatus(): Future[WorkingEnvironmentStatusExtended] =
    VsaFlowFactory.vsaDescriber(vsa).calculateStatus()

  /**
   * Lists all instances in the environment's stack, then saves one console log per instance. An HA
   * stack therefore yields one file per node, and an empty stack yields an empty list.
   */
  def vsaConsoleLogs(targetDir: File): Future[Seq[File]] =
    for {
      instances <- awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.vsa.stackId)
      instanceLogs <- Future.traverse(instances) {
        instance =>
          awsClient.saveInstanceConsoleLogByInstance(vsa.awsCredentials, vsa.region, instance.instanceId)
      }
    } yield instanceLogs

}

object HaRelatedLogsKeeper {
  def apply(vsa: VsaWorkingEnvironment): Option[HaRelatedLogsKeeper] =
    // Matches on the type's string form, so only the AWSHA type qualifies.
    if (vsa.vsaType == VsaWorkingEnvironmentType.AWSHA.toString) {
      Some(new HaRelatedLogsKeeper(vsa))
    }
    else {
      None
    }

  /**
   * One record is written as pretty JSON per instance. The string fields hold raw CLI output and
   * are null when the query failed or the instance was not queried.
   */
  case class ExtraDataForFailedHa(
                                   aggregates: Seq[Aggregate],
                                   disks: Seq[Disk],
                                   lifs: Seq[Lif],
                                   clusterFailover: ClusterFailoverResponse,
                                   sysconfig: String,
                                   icConfig: String,
                                   icStatsError: String,
                                   systemshellMptable: String,
                                   systemshellAcpidump: String,
                                   iscsiInitiator: String,
                                   eventLog: String
                                 )

}

class HaRelatedLogsKeeper(vsa: VsaWorkingEnvironment)
  extends MediatorClient
    with AwsClient
    with ZapiClient {
  lazy val mediatorOperations = new MediatorOperations

  import AwsExtensions._

  def calculateStatus(): Future[WorkingEnvironmentStatusExtended] =
    VsaFlowFactory.vsaDescriber(vsa).calculateStatus()

  def vsaMediatorLogs(): Future[Seq[File]] =
    // Resolves the mediator instance, then asks the mediator client for its logs at that
    // instance's private IP; the single result is wrapped in a Seq.
    mediatorOperations.mediatorInstance(vsa).map { instance =>
      (instance, instance.privateIpAddress)
    }.flatMap {
      case (instance, mediatorIpAddress) =>
        mediatorClient.describeMediatorLogs(MediatorConnectionInfo(mediatorIpAddress)).map(log => Seq(log))
    }

  def logsForFailedHa(target: File): Future[Seq[File]] = {
    import HaRelatedLogsKeeper._

    def saveExtraDataForFailedHa(instance: Instance): Future[File] = {
      // each query falls back to an empty value so that one failure doesn't lose the rest
      def getExtraData(instance: Instance): Future[ExtraDataForFailedHa] = {
        // The environment's ZAPI credentials are copied with the instance's private IP as their
        // first argument, so the queries below go to this particular node.
        val cred = vsa.zapiCredentials.copy(instance.privateIpAddress)
        // The queries run one after another, each starting only when the previous one has
        // completed or been recovered.
        for {
          aggregates <- zapiClient.describeAggregates(cred).recover { case _ => Seq.empty}
          disks <- zapiClient.describeDisks(cred).recover { case _ => Seq.empty}
          lifs <- zapiClient.describeLifs(cred).recover { case _ => Seq.empty}
          clusterFailover <- zapiClient.describeClusterFailover(cred).recover { case _ => ClusterFailoverResponse(Seq.empty)}
          // CLI failures become null rather than failing the record, so whatever data was gathered
          // is still written.
          sysconfig <- zapiClient.systemCli(cred, SystemCliRequest("run localhost sysconfig -a", true)).recover { case _ => null}
          icConfig <- zapiClient.systemCli(cred, SystemCliRequest("set diag; run localhost ic config show", true)).recover { case _ => null}
          icStatsError <- zapiClient.systemCli(cred, SystemCliRequest("set diag; run localhost ic stats error -v", true)).recover { case _ => null}
          systemshellMptable <- zapiClient.systemCli(cred, SystemCliRequest("set diag; systemshell localhost \"sudo mptable\"", true)).recover { case _ => null}
          systemshellAcpidump <- zapiClient.systemCli(cred, SystemCliRequest("set diag; systemshell localhost \"sudo acpidump -t\"", true)).recover { case _ => null}
          iscsiInitiator <- zapiClient.systemCli(cred, SystemCliRequest("set diag; storage iscsi-initiator show", true)).recover { case _ => null}
          eventLog <- zapiClient.systemCli(cred, SystemCliRequest("event log show", true)).recover { case _ => null}
        } yield ExtraDataForFailedHa(aggregates, disks, lifs, clusterFailover, sysconfig, icConfig, icStatsError, systemshellMptable, systemshellAcpidump, iscsiInitiator, eventLog)
      }

      // Lazy, so it is built only for instances that are not queried.
      lazy val emptyExtraData = ExtraDataForFailedHa(Seq.empty, Seq.empty, Seq.empty, null, null, null, null, null, null, null, null)

      // Only running or pending instances are queried; a stopped or terminated node still gets a
      // file, filled with empty lists and nulls.
      val extraDataForFailedHa = if (Seq(InstanceState.running, InstanceState.pending).contains(instance.state)) getExtraData(instance) else Future.tryInFuture(emptyExtraData)

      // The file is named from the instance id, e.g. instance i-1 becomes
      // instance_i-1_extraData.json in the target directory.
      extraDataForFailedHa.map(extraData => FileUtils.writeStringToFile(new File(target, s"instance_${instance.instanceId}_extraData.json"), JsonSupport.toPrettyJson(extraData)))
    }

    // Every instance in the stack is processed in parallel; one failed save fails the whole
    // result, which haRelatedLogs then recovers to empty.
    for {
      instances <- awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.vsa.stackId)
      instanceLogs <- Future.traverse(instances)(saveExtraDataForFailedHa)
    } yield instanceLogs
  }
}
