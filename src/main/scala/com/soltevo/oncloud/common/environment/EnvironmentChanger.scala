/*
 * Keeps the current environment mode in a preferences node and switches it on request. A change
 * validates the new mode, stores and flushes it, then resets the Cognito identity and resends
 * setup data before completing with the new mode.
 */
package com.soltevo.oncloud.common.environment

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.common.OCCMProperties._

import java.util.prefs.Preferences
import scala.concurrent._

object EnvironmentChanger {
  val ENV_MODE_KEY = "env.mode"
}

trait EnvironmentChanger extends BaseClient with Loggable {
  val awsCognitoProvider: AwsCognitoProvider

  import EnvironmentChanger._

  val node: Preferences = preferences

  def changeEnvironment(newEnvMode: String): Future[String] = {
    // A mode that is already stored completes at once, with no validation or Cognito reset.
    if (node.get(ENV_MODE_KEY, "") == newEnvMode) {
      Future.successful(newEnvMode)
    } else {
      // An invalid mode throws a BadRequestException here, before any future is built, so the
      // caller gets the error directly rather than as a failed future.
      updateEnvironment(newEnvMode).flatMap(_ => {
        resetCognito()
      }).map(_ => {
        newEnvMode
      })
    }
  }
  
 def resetCognito(): Future[String] = {
        awsCognitoProvider.resetIdentity()
          .flatMap(p => awsCognitoProvider.sendSetupData())
  }

  def updateEnvironment(newEnvMode: String): Future[Unit] = {
    validateEnvironment(newEnvMode)
    logger.info(s"changing environment settings to ${newEnvMode}")
    node.put(ENV_MODE_KEY, newEnvMode.toString)
    // Flushing writes the new mode to the backing store at once rather than later.
    node.flush()
    Future.successful(())
  }

  def createCredentials(): Future[AwsCredentials] = {
    awsCognitoProvider.createCredentials()
  }

  private def validateEnvironment(newEnvMode: String): Unit = {
    // A mode is valid only when it equals the string form of one of the Environments values.
    if (!SimplicatorSettings.Environments.values.map(_.toString).contains(newEnvMode)) {
      throw new BadRequestException("Invalid environment: " + newEnvMode)
    }
  }

}
