/*
 * Gathers AWS inventory parts into JSON files. Implementors supply the EC2 and CloudFormation
 * clients. Each collect method obtains a client, runs the given extraction on it, writes the
 * result as pretty JSON and returns Some(file). Non-fatal failures anywhere on that path are
 * logged and become None, so one broken part does not fail the others.
 */
package com.soltevo.oncloud.simplicator.server.aws

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import com.amazonaws.services.cloudformation._
import com.amazonaws.services.ec2._
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.aws._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

trait AwsEnvironmentInfo extends SimplicatorLoggable {
  import Messages._

  def awsEc2(credentials: AwsCredentials, region: String): Future[AmazonEC2Client]
  def awsCloudFormation(credentials: AwsCredentials, region: String): Future[AmazonCloudFormationClient]

  /**
   * Writes to the file named prefix plus .json inside dir, so dir /tmp/inv with prefix vpcs gives
   * /tmp/inv/vpcs.json, and an existing file is overwritten.
   */
  def toFile(dir: File, prefix: String, data: Any): Option[File] =
    Some(Files.write(Paths.get(s"${dir.getAbsolutePath}/$prefix.json"), toPrettyJson(data).getBytes(StandardCharsets.UTF_8)).toFile)

  val fail: PartialFunction[Throwable, Option[File]] = {
    case NonFatal(e) =>
      logger.warn("Could not get one of AWS inventory parts: ", e)
      None
  }

  /**
   * The caller's implicit scope supplies the credentials with region, the target directory and the
   * execution context.
   */
  def collectEc2Data(name: String, f: AmazonEC2Client => Any)
                    (implicit creds: AwsCredentialsWithRegion, dir: File, ec: ExecutionContext): Future[Option[File]] =
    awsEc2(creds.credentials, creds.region) map (x => toFile(dir, name, f(x))) recover fail

  def collectCloudFormationData(name: String, f: AmazonCloudFormationClient => Any)
                               (implicit creds: AwsCredentialsWithRegion, dir: File, ec: ExecutionContext): Future[Option[File]] =
    awsCloudFormation(creds.credentials, creds.region) map (x => toFile(dir, name, f(x))) recover fail
}
