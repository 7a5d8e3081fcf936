/*
 * Obtains an identity from an AWS Cognito identity pool, persists it through the config DAO, and
 * uses it to get temporary AWS credentials for callers. The actor switches between two behaviours.
 * In noIdentity it queues credential requests while a single asynchronous registration runs; the
 * outcome returns to self as IdentityCreated or IdentityCreationFailed. In generatingCredentials
 * it answers each request from the current identity. An AccessDenied failure sends ResetIdentity
 * to self, which drops the identity and requeues the caller so it is answered after a new
 * registration.
 */
package com.soltevo.oncloud.modules.operations.aws.credentials

import akka.actor.{ActorRef, OccmActor, Props, Status}
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.SimplicatorSettings._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, CognitoCredentialsRequest, CognitoIdentityRequest}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException

import scala.concurrent.Future
import scala.util.{Failure, Success}

object AwsCognitoActor {
  def AWS_COGNITO_ACTOR = "AwsCognitoActor"

  def props() = Props(classOf[AwsCognitoActor])

  case class CreateCredentials(requestContext: RequestContext) extends OccmActorMessage

  case class ResetIdentity(requestContext: RequestContext, pendingRequest: Option[PendingCredentialRequest] = None) extends OccmActorMessage

  case class IdentityCreated(requestContext: RequestContext, identity: String) extends OccmActorMessage

  case class ReloadIdentity(requestContext: RequestContext, identity: String) extends OccmActorMessage

  case class IdentityCreationFailed(requestContext: RequestContext, failure: Status.Failure) extends OccmActorMessage

  case class PendingCredentialRequest(requestContext: RequestContext, sender: ActorRef) extends OccmActorMessage

  /**
   * isRegistering stops a second pool registration while one is in flight; each pending request
   * keeps its original sender so the eventual reply reaches the right caller.
   */
  case class AwsCognitoActorState(cognitoIdentity: Option[String], pendingRequests: Seq[PendingCredentialRequest], isRegistering: Boolean) {
    def registerWithPoolState() = copy(isRegistering = true)

    def registeredState(identity: String) = copy(cognitoIdentity = Some(identity), isRegistering = false)

    def registrationFailedState() = copy(isRegistering = false)

    def resetToNoIdentityState() = copy(cognitoIdentity = None, isRegistering = false)

    def addPendingRequest(requestContext: RequestContext, sender: ActorRef) = copy(pendingRequests = pendingRequests :+ PendingCredentialRequest(requestContext, sender))

    def addPendingRequest(pendingRequest: PendingCredentialRequest) = copy(pendingRequests = pendingRequests :+ pendingRequest)

    def clearPendingRequests() = copy(pendingRequests = Nil)
  }
  
}

class AwsCognitoActor extends OccmActor
  with AwsActorClient with Persistence.DaoFactory with Loggable {

  import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoActor._

  /**
   * Assigned in preStart and replaced with a new immutable copy on every change, always from
   * inside message handling.
   */
  var state: AwsCognitoActorState = _

  import context._

  override def preStart(): Unit = {
    super.preStart()
    // A persisted identity from an earlier run is reused; None means the actor must register
    // before it can serve credentials.
    state = AwsCognitoActorState(makeConfigDao().identity(), Nil, isRegistering = false)

    logger.info(s"Loaded AWS Credentials Provider Actor state $state")
    state.cognitoIdentity.fold(become(noIdentity))(_ => become(generatingCredentials))
  }

  def noIdentity: Receive = {
    case CreateCredentials(requestContext) =>
      val originalSender = sender()
      // Only the first request starts a registration. For example, three CreateCredentials
      // arriving before the pool replies cause one pool call and three queued requests.
      registerUnlessRegistering(requestContext)
      // The request is queued whether or not it started the registration.
      state = state.addPendingRequest(requestContext, originalSender)
    case IdentityCreated(requestContext, identity) =>
      become(generatingCredentials)
      state = state.registeredState(identity)
      makeConfigDao().saveIdentity(identity)
      // The behaviour has already switched, so each replayed PendingCredentialRequest is served by
      // generatingCredentials with its stored sender.
      state.pendingRequests.foreach(self ! _)
      state = state.clearPendingRequests()
    case IdentityCreationFailed(requestContext, failure) =>
      // Every waiting caller gets the same failure. Clearing isRegistering lets the next
      // CreateCredentials start a fresh attempt.
      state.pendingRequests.foreach {
        _.sender ! failure
      }
      state = state.clearPendingRequests()
      state = state.registrationFailedState()
    case ResetIdentity(requestContext, pendingRequest) =>
      // A reset that carries a caller queues that caller for the next completed registration,
      // starting one if none is in flight; only a reset with no pending request is acknowledged.
      pendingRequest.foreach(request => state = state.addPendingRequest(request))
      if (pendingRequest.nonEmpty) registerUnlessRegistering(requestContext)
      if (pendingRequest.isEmpty) {
        sender() ! futures.Success()
      }
    case ReloadIdentity(requestContext, identity) =>
      reloadIdentity(requestContext, identity)
      become(generatingCredentials)
      state.pendingRequests.foreach(self ! _)
      state = state.clearPendingRequests()
      sender() ! futures.Success()
  }

  def generatingCredentials: Receive = {
    // Replaces the identity in memory only; the persisted identity is not updated here.
    case ReloadIdentity(requestContext, identity) =>
      reloadIdentity(requestContext, identity)
      sender() ! futures.Success()
    // Replayed requests arrive from self, so the stored sender is used instead of sender().
    case PendingCredentialRequest(requestContext, originalSender) => createCredentialsAndHandleFailures(requestContext, originalSender)
    case CreateCredentials(requestContext) => createCredentialsAndHandleFailures(requestContext, sender())
    case ResetIdentity(requestContext, pendingRequest) =>
      // Clears the persisted identity first and then the in-memory one, so a restart does not
      // reload the rejected identity.
      resetToNoIdentityState()
      pendingRequest.map(state.addPendingRequest).foreach(state = _)
      if (pendingRequest.nonEmpty) registerUnlessRegistering(requestContext)
      become(noIdentity)
      if (pendingRequest.isEmpty) {
        sender() ! futures.Success()
      }
  }

  def reloadIdentity(requestContext: RequestContext, identity: String): Unit = {
    state = state.registeredState(identity)
  }

  /**
   * A message received here is not processed; it only selects the behaviour that matches the
   * current identity.
   */
  override def receive: Receive = {
    case _ =>
      state.cognitoIdentity.fold(become(noIdentity))(_ => become(generatingCredentials))
  }

  def configValue(key: String): String = {
    configurationValue(key)
  }

  def cognitoPoolId: String = {
    configValue("aws.cognito-pool-id")
  }

  def accountId: String = {
    configValue("aws.account-id")
  }

  def resetToNoIdentityState(): Unit = {
    makeConfigDao().resetIdentity()
    state = state.resetToNoIdentityState()

    become(noIdentity)
  }

  /**
   * Starts a pool registration unless one is already in flight.
   */
  def registerUnlessRegistering(requestContext: RequestContext): Unit =
    if (!state.isRegistering) {
      state = state.registerWithPoolState()
      registerWithCognitoPool(requestContext)
    }

  /**
   * The Future callback runs outside the actor, so it sends results to self instead of touching
   * state.
   */
  def registerWithCognitoPool(requestContext: RequestContext): Unit = {
    identity(requestContext).onComplete {
      case Success(identity) => self ! IdentityCreated(requestContext, identity)
      case Failure(t) => self ! IdentityCreationFailed(requestContext, Status.Failure(t))
    }
  }

  /**
   * A credential failure whose message contains the AccessDenied error code triggers a reset, and
   * the caller is answered later. Any other failure goes straight to the caller.
   */
  def createCredentialsAndHandleFailures(requestContext: RequestContext, originalSender: ActorRef): Unit = {
    cognitoCredentials(requestContext).onComplete {
      case Success(creds) => originalSender ! creds
      // an access denied error means the stored identity is no longer valid, so a new one is requested
      case Failure(t: SimplicatorAuthenticationException) if t.getMessage.contains("Error Code: AccessDenied;") =>
        logger.warn("Invalid cognito identity detected. Resetting..")
        self ! ResetIdentity(requestContext, Some(PendingCredentialRequest(requestContext, originalSender)))
      case Failure(t) => originalSender ! Status.Failure(t)
    }
  }

  def cognitoCredentials(requestContext: RequestContext): Future[AwsCredentials] = {
    def createCredentials(identity: String) = {
      awsClient().createTemporaryCredentials(CognitoCredentialsRequest(identity, configValue("aws.role-arn")))
    }

    // With no identity the call fails immediately with IllegalStateException and the pool client
    // is never called.
    state.cognitoIdentity.fold(Future.failed[AwsCredentials](new IllegalStateException("Can not generate cognito credentials without identity")))(createCredentials)
  }

  def identity(requestContext: RequestContext): Future[String] = {
    logger.info(s"Trying to register with Cognito Identity Pool using $cognitoPoolId")
    // The response is reduced to the identity string; andThen only logs and passes the original
    // result through.
    awsClient().newCognitoIdentity(CognitoIdentityRequest(accountId, cognitoPoolId)).map(r => r.cognitoIdentity).andThen {
      case Success(v) =>
        logger.info(s"Successfully registered with identity pool $v")
      case Failure(t) =>
        logger.error(s"failed to generate identity from pool id $cognitoPoolId", t)
    }
  }

}
