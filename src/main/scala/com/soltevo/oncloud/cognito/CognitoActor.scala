/*
 * Obtains temporary AWS credentials through a Cognito identity pool and hands them to whoever
 * asks. The actor starts in noIdentity: the first CreateCredentials starts one registration with
 * the pool, and every request that arrives meanwhile is queued. Once IdentityCreated arrives it
 * moves to generatingCredentials and resends the queued requests to itself. Credentials are cached
 * in an immutable AwsCognitoActorState that each message replaces, and a message scheduled for 50
 * minutes later clears the cache. An AccessDenied reply drops the identity and queues the failed
 * request again, so the cycle restarts on the next CreateCredentials.
 */
package com.soltevo.oncloud.cognito

import akka.actor.Status
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException

import akka.OccmActorContextMessage
import akka.OccmContextActor
import akka.actor.ActorRef
import akka.actor.Props
import com.soltevo.oncloud.cognito.CognitoActor._
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths.COGNITO_ACCOUNT_ID
import com.soltevo.oncloud.common.configuration.ConfigPaths.COGNITO_POOL_ID
import com.soltevo.oncloud.common.configuration.ConfigPaths.COGNITO_ROLE_ARN
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Messages.CognitoCredentialsRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages.CognitoIdentityRequest

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Failure
import scala.language.postfixOps

class CognitoActor extends CognitoAwsClient with OccmContextActor {

  /**
   * Reads the pool id, account id and role ARN, each with decrypt = true.
   */
  val configDao = new ConfigDao(actorSystem)

  import context.dispatcher

  /**
   * Replaced on every change through the copy helpers of AwsCognitoActorState and never mutated in
   * place; it stays unset until preStart runs.
   */
  @volatile var state: AwsCognitoActorState = _

  /**
   * The become here means messages normally reach noIdentity rather than the default receive.
   */
  override def preStart(): Unit = {
    state = AwsCognitoActorState(None, Nil, isRegistering = false, None)
    logger.info(s"Loaded AWS Credentials Provider Actor state $state")
    context.become(noIdentity)
  }

  def noIdentity: Receive = {
    case CreateCredentials(requestInfo, _) =>
      // The sender is captured now because it is stored in the queue and replied to later, after
      // sender() has moved on to other messages.
      val originalSender = sender()
      // The isRegistering flag keeps only one registration in flight. For example, three
      // CreateCredentials before the identity arrives give one registration and three queued
      // entries.
      if (!state.isRegistering) {
        state = state.registerWithPoolState()
        registerWithCognitoPool(requestInfo)
      }
      // The forceCreation flag is dropped here because the replayed PendingCredentialRequest
      // always forces creation.
      state = state.addPendingRequest(requestInfo, originalSender)
    case IdentityCreated(requestInfo, identity) =>
      // The replayed requests sent below are handled by generatingCredentials, since self-messages
      // are processed after this handler returns.
      context.become(generatingCredentials)
      state = state.registeredState(identity)
      state.pendingRequests.foreach(self ! _)
      state = state.clearPendingRequests()
    // Every queued sender receives the same Status.Failure, and clearing isRegistering lets the
    // next CreateCredentials start a new registration.
    case IdentityCreationFailed(requestInfo, failure) =>
      logger.info(s"handling cognito identity creation failed. Pending requests: ${state.pendingRequests.size}")
      state.pendingRequests.foreach(_.sender ! failure)
      state = state.clearPendingRequests()
      state = state.registrationFailedState()
    // The pending request is only queued here and starts no registration, so it waits for a later
    // successful registration. With a pending request, the reply comes from that replay, so
    // Success is sent only when there is none.
    case ResetIdentity(requestInfo, pendingRequest) =>
      logger.info("handling cognito reset identity request while creating")
      pendingRequest.foreach(r => state = state.addPendingRequest(r))
      if (pendingRequest.isEmpty)
        sender() ! Success()
    case CredentialsStateReset(requestInfo) =>
      logger.info("resetting cognito state credentials")
      state = state.setCredentials(None)
      sender() ! Success()
  }

  def generatingCredentials: Receive = {
    // Replayed requests always bypass the cache, so a queued requester gets freshly created
    // credentials.
    case PendingCredentialRequest(requestInfo, theSender) =>
      logger.info("handling pending cognito credentials request")
      createCredentialsAndHandleFailures(theSender, forceCreation = true)(requestInfo)
    case CreateCredentials(requestInfo, forceCreation) =>
      val theSender = sender()
      createCredentialsAndHandleFailures(theSender, forceCreation)(requestInfo)
    // Drops the identity and cached credentials, queues the carried request and returns to
    // noIdentity. No registration starts until the next CreateCredentials arrives.
    case ResetIdentity(requestInfo, pendingRequest) =>
      logger.info("handling cognito reset identity request")
      resetToNoIdentityState()
      val p = pendingRequest.map(state.addPendingRequest)
      p.foreach(state = _)
      context.become(noIdentity)
      if (pendingRequest.isEmpty)
        sender() ! Success()
      state = state.setCredentials(None)
    // Sent only after a non-forced creation succeeds. It caches the credentials that later
    // non-forced requests receive directly.
    case CredentialsStateChanged(requestInfo, credsO) =>
      val from = state.credentials.fold("none")(_.accessKey)
      logger.info(s"setting cognito state credentials from $from to ${credsO.map(_.accessKey)}")
      state = state.setCredentials(credsO)
    case CredentialsStateReset(requestInfo) =>
      logger.info("resetting cognito state credentials")
      state = state.setCredentials(None)
      sender() ! Success()
  }

  /**
   * Only chooses a behaviour from whether an identity exists. The message that triggered the
   * switch is not handled again.
   */
  override def receive: Receive = {
    case _ =>
      state.cognitoIdentity.fold(context.become(noIdentity))(_ =>
        context.become(generatingCredentials))
  }

  def resetToNoIdentityState(): Unit = {
    state = state.resetToNoIdentityState()
    context.become(noIdentity)
  }

  /**
   * Reads the pool id and then the account id before calling newCognitoIdentity. The outcome is
   * reported to self as IdentityCreated or IdentityCreationFailed, so state changes happen in
   * message handling and not in the future callback.
   */
  def registerWithCognitoPool(implicit requestInfo: OccmContext): Future[String] = {
    val registerF = for {
      cognitoPoolId <- configDao.getString(COGNITO_POOL_ID).map(EncryptedStringType.decrypt)
      accountId <- configDao.getString(COGNITO_ACCOUNT_ID).map(EncryptedStringType.decrypt)
      _ = logger.info(s"Trying to register with Cognito Identity Pool using $cognitoPoolId")
      response <- awsClient.newCognitoIdentity(CognitoIdentityRequest(accountId, cognitoPoolId))
    } yield response.cognitoIdentity

    registerF andThen {
      case scala.util.Success(identity) =>
        logger.info(s"Successfully registered with identity pool $identity")
        self ! IdentityCreated(requestInfo, identity)
      case Failure(t) =>
        logger.error("failed to generate identity", t)
        self ! IdentityCreationFailed(requestInfo, Status.Failure(t))
    }
  }

  /**
   * Replies from the cache unless forceCreation is set; otherwise it creates new credentials and
   * replies from the future callback.
   */
  def createCredentialsAndHandleFailures(
    originalSender: ActorRef, forceCreation: Boolean)(implicit requestInfo: OccmContext): Unit = {
    state.credentials match {
      case Some(cred) if !forceCreation =>
        originalSender ! cred
      case _ =>
        cognitoCredentials onComplete {
          case scala.util.Success(creds) =>
            creds.cognitoIdentity.foreach { credsIdentity =>
              logger.info(s"cognito credentials created: ${creds.accessKey} forceCreation: $forceCreation with Identity $credsIdentity")
              // Credentials are forwarded only when their identity equals the current one. For
              // example, with state identity "a" and credentials for "b", the sender gets
              // "conflicting identities".
              if (state.cognitoIdentity.contains(credsIdentity)) {
                originalSender ! creds
                // Forced results, such as replays, go only to the requester and are not cached.
                if (!forceCreation)
                  self ! CredentialsStateChanged(requestInfo, Some(creds))
                // reset the cached credentials after 50 minutes
                context.system.scheduler.scheduleOnce(50 minutes, self, CredentialsStateReset(requestInfo))
              } else {
                logger.warn(s"ignoring credentials as conflicting identities ${state.cognitoIdentity}")
                originalSender ! Status.Failure(new RuntimeException("conflicting identities"))
              }
            }
          // An AccessDenied message marks the identity as invalid. The original sender travels
          // inside the ResetIdentity as a pending request, so it is answered after
          // re-registration.
          case Failure(t: SimplicatorAuthenticationException)
            if t.getMessage contains "Error Code: AccessDenied;" =>
            logger.warn("Invalid cognito identity detected. Resetting..")
            self ! ResetIdentity(requestInfo, Some(PendingCredentialRequest(requestInfo, originalSender)))
          case Failure(t) => originalSender ! Status.Failure(t)
        }
    }
  }

  /**
   * Fails at once without an identity; otherwise it reads the role ARN and then calls
   * createTemporaryCredentials with the current identity.
   */
  def cognitoCredentials(implicit requestInfo: OccmContext): Future[AwsCredentials] = {
    def createCredentials(identity: String): Future[AwsCredentials] = {
      logger.info(s"calling createTemporaryCredentials with identity $identity")
      configDao.getString(COGNITO_ROLE_ARN).map(EncryptedStringType.decrypt).flatMap { roleArn =>
        awsClient.createTemporaryCredentials(CognitoCredentialsRequest(identity, roleArn))
      }
    }

    state.cognitoIdentity.fold(
      Future.failed[AwsCredentials](new IllegalStateException(
        "Can not generate cognito credentials without identity")))(
      createCredentials)
  }
}

/**
 * Holds the actor name, its Props factory, the message types and the state value.
 */
object CognitoActor {
  def COGNITO_ACTOR: String = "CognitoActor"
  def props() = Props(classOf[CognitoActor])

  /**
    * Resets the cognito identity
    */
  case class ResetIdentity(requestInfo: OccmContext,
                           pendingRequest: Option[PendingCredentialRequest] = None)
    extends OccmActorContextMessage

  case class IdentityCreated(requestInfo: OccmContext, identity: String) extends OccmActorContextMessage

  case class ReloadIdentity(requestInfo: OccmContext, identity: String) extends OccmActorContextMessage

  /**
   * Setting forceCreation skips the cached credentials and always calls AWS.
   */
  case class CreateCredentials(requestInfo: OccmContext, forceCreation: Boolean) extends OccmActorContextMessage

  /**
    * Represents the state of this actor.
    *
    * @param cognitoIdentity - identity of the actor
    * @param pendingRequests - the pending requests for AWS credentials
    * @param isRegistering - flag used to specify if actor is registering with Cognito
    * @param credentials - AWS credentials used to make secure AWS calls
    */
  case class AwsCognitoActorState(cognitoIdentity: Option[String],
                                   pendingRequests: Seq[PendingCredentialRequest],
                                   isRegistering: Boolean,
                                   credentials: Option[AwsCredentials]) {

    def registerWithPoolState(): AwsCognitoActorState = this.copy(isRegistering = true)

    /**
     * Stores the identity and ends registration, leaving queued requests for the caller to replay
     * and clear.
     */
    def registeredState(identity: String): AwsCognitoActorState
        = this.copy(cognitoIdentity = Some(identity), isRegistering = false)

    def registrationFailedState(): AwsCognitoActorState = {
      this.copy(isRegistering = false)
    }

    /**
     * Keeps pending requests and credentials. The credentials are cleared separately by the
     * caller.
     */
    def resetToNoIdentityState(): AwsCognitoActorState = {
      this.copy(cognitoIdentity = None, isRegistering = false)
    }

    /**
     * Appends in arrival order, so replay preserves that order; repeated requests from one sender
     * are kept as separate entries.
     */
    def addPendingRequest(requestInfo: OccmContext, sender: ActorRef): AwsCognitoActorState = {
      this.copy(pendingRequests = pendingRequests :+ PendingCredentialRequest(requestInfo, sender))
    }

    def addPendingRequest(pendingRequest: PendingCredentialRequest): AwsCognitoActorState = {
      this.copy(pendingRequests = pendingRequests :+ pendingRequest)
    }

    def clearPendingRequests(): AwsCognitoActorState = {
      this.copy(pendingRequests = Nil)
    }

    def setCredentials(cred: Option[AwsCredentials]): AwsCognitoActorState = {
      this.copy(credentials = cred)
    }
  }

  /**
   * Carries the original sender so that a request replayed through self still answers the first
   * requester.
   */
  case class PendingCredentialRequest(requestInfo: OccmContext, sender: ActorRef) extends OccmActorContextMessage

  case class CredentialsStateChanged(requestInfo: OccmContext, credentials: Option[AwsCredentials])
    extends OccmActorContextMessage

  case class CredentialsStateReset(requestInfo: OccmContext) extends OccmActorContextMessage

  /**
   * This failure is sent unchanged to every queued sender.
   */
  case class IdentityCreationFailed(requestInfo: OccmContext, failure: Status.Failure) extends OccmActorContextMessage
}
