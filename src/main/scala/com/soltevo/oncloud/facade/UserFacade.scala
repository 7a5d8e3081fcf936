/*
 * Manages the users of the REST API and their logins. A login looks the user up by email and logs
 * the Shiro subject in with the user's public id (security.OnCloudRealm checks the password). New
 * and changed users are validated before they are saved: a valid email no other user has, the
 * names, and the cloud credentials and cost bucket they carry, which are tried against the cloud
 * with a call that needs them (invalid keys fail with the cloud's error). Changes to other users
 * need the current user's "user:<action>:<role of that user>" permission
 * (common.ShiroPermissionValidator); each user sees the users inside its own scope.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.{DeleteResourceNotAllowedException, OnCloudAuthenticationException, ResourceNotFoundException}
import com.soltevo.oncloud.common.{BaseClient, CommonPermissionValidator, CommonValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.rest.user.model.{ChangeAzureKeysRequest, UpdateUserRequest, UserResponse}
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest2.authentication.model.UserPassword
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.AuthenticationFilter
import com.soltevo.oncloud.security.OnCloudSecurityManager.toSha256AsBase64
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.{AwsAccessKeys, AzureAccessKeys, Role, User}
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, S3BucketWithPrefix}
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authc.{AuthenticationException, UsernamePasswordToken}
import org.apache.shiro.subject.Subject

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.control.NonFatal

object UserFacade {
  final val authenticationExceptionMessage = "Incorrect email/password combination"

  final val CloudManagerAdmin = "Cloud Manager Admin"
  final val TenantAdmin = "Tenant Admin"
  final val WorkingEnvironmentAdmin = "Working Environment Admin"

  /**
   * The values UserWorkingEnvironment.workingEnvironmentType takes (WorkingEnvironmentType names).
   */
  final val VsaType = "VSA"
  final val OnPremType = "ON_PREM"

  class InvalidEmailException(message: String) extends BadRequestException(message)

  class MandatoryFieldException(message: String) extends BadRequestException(message)
}

trait UserFacade extends BaseClient with AwsClient with Persistence.DaoFactory {
  import UserFacade._

  def permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator

  def userDao: UserDao = makeUserDao()

  // ---- logins

  /**
   * Logs the current subject in as the user with this email; a wrong email or password fails
   * with OnCloudAuthenticationException (401).
   */
  def login(userPassword: UserPassword): Unit = {
    val user = Option(userPassword.email).flatMap(userByEmail).getOrElse(throw OnCloudAuthenticationException(authenticationExceptionMessage))
    doLogin(user.publicId, userPassword.password, SecurityUtils.getSubject)
  }

  def doLogin(userPublicId: String, password: String, subject: Subject): Unit =
    try {
      subject.login(new UsernamePasswordToken(userPublicId, password))
      logger.info(s"User $userPublicId logged in")
    } catch {
      case e: AuthenticationException =>
        logger.info(s"Login of user $userPublicId refused: ${e.getMessage}")
        throw OnCloudAuthenticationException(authenticationExceptionMessage)
    }

  def getCurrentUser: User = requestContext.callerInfo.user.getOrElse(throw AuthenticationFilter.authenticationException)

  def changeCurrentUserPassword(newPassword: String, oldPassword: String): User = {
    val user = getCurrentUser
    if (user.password == null || user.password != toSha256AsBase64(Option(oldPassword).getOrElse("")))
      throw OnCloudAuthenticationException("The current password is incorrect")
    CommonValidator.validateFieldNotNull(newPassword, "New password")
    user.password = toSha256AsBase64(newPassword)
    userDao.save(user)
  }

  def changeCurrentUserKeys(accessKey: String, secretKey: String): Future[User] =
    setCredsAndSave(setNewAwsKeysOnUser(getCurrentUser, Some(AwsCredentials(accessKey, secretKey)), true))

  // ---- users

  def userByEmail(email: String): Option[User] = userDao.getByEmail(email)

  def userByPublicId(userPublicId: String): User =
    userDao.getByPublicId(userPublicId).getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))

  /**
   * The users the current user may see: all for a Cloud Manager Admin, those of its tenant for a
   * Tenant Admin, itself for a Working Environment Admin. The scheduler user is nobody's.
   */
  def users(): Seq[UserResponse] = {
    val current = getCurrentUser
    val all = userDao.getAll().filterNot(_.publicId == UserDao.SchedulerPublicId)
    val visible = current.role.name match {
      case TenantAdmin => all.filter(_.getTenantPublicIdForPermissionCheck == current.getTenantPublicIdForPermissionCheck)
      case WorkingEnvironmentAdmin => all.filter(_.publicId == current.publicId)
      case _ => all
    }
    UserResponse(visible)
  }

  def user(userPublicId: String): Future[UserResponse] = Future.tryInFuture {
    val current = getCurrentUser
    val found = userByPublicId(userPublicId)
    val visible = current.role.name match {
      case TenantAdmin => found.getTenantPublicIdForPermissionCheck == current.getTenantPublicIdForPermissionCheck
      case WorkingEnvironmentAdmin => found.publicId == current.publicId
      case _ => true
    }
    if (!visible) throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist")
    UserResponse(found)
  }

  /**
   * Checks the fields at once (InvalidEmailException, MandatoryFieldException) and saves the user.
   */
  def createUser(user: User): Future[User] = {
    validateFields(user)
    validateUniqueEmail(user.email, None)
    Future.tryInFuture(userDao.save(user))
  }

  /**
   * The user as it may be saved: valid fields, an email no other user has, working cloud
   * credentials and cost bucket.
   */
  def validateUser(user: User): Future[User] =
    for {
      _ <- Future.tryInFuture {
        validateFields(user)
        validateUniqueEmail(user.email, Option(user.publicId))
      }
      _ <- validateCloudCredentials(user)
      _ <- Option(user.s3Bucket).filter(_.nonEmpty).fold(FSuccess[String]())(validateBucketName(user, _))
    } yield user

  def updateUser(userPublicId: String, request: UpdateUserRequest): UserResponse = {
    val user = userByPublicId(userPublicId)
    permissionValidator.checkPermissionsWithRole("user", "update", user)
    UserResponse(updateEmailAndUserName(user, request))
  }

  /**
   * Sets the names, the email and the directory account of the user and saves it.
   */
  def updateEmailAndUserName(user: User, request: UpdateUserRequest): User = {
    val email: String = request.email
    CommonValidator.validateFieldNotNull(request.firstName, "First name")
    CommonValidator.validateFieldNotNull(request.lastName, "Last name")
    CommonValidator.validateEmail(email)
    validateUniqueEmail(email, Some(user.publicId))
    user.firstName = request.firstName
    user.lastName = request.lastName
    user.email = email
    request.ldapUserName.foreach(name => user.ldapUserName = if (name.isEmpty) null else name)
    userDao.save(user)
  }

  /**
   * A user who created working environments that still exist stays.
   */
  def deleteUser(userPublicId: String): Unit = {
    val user = userByPublicId(userPublicId)
    permissionValidator.checkPermissionsWithRole("user", "delete", user)
    if (makeVsaWorkingEnvironmentDao().workingEnvironmentCreatorByUserExists(userPublicId))
      throw new DeleteResourceNotAllowedException(s"User ${user.fullName} created working environments that still exist")
    userDao.removeByPublicId(userPublicId)
  }

  def resetPassword(userPublicId: String, password: String): Unit = {
    val user = userByPublicId(userPublicId)
    permissionValidator.checkPermissionsWithRole("user", "resetPassword", user)
    CommonValidator.validateFieldNotNull(password, "Password")
    user.password = toSha256AsBase64(password)
    userDao.save(user)
  }

  /**
   * Gives the user access to the working environments in add (each must exist) and takes away
   * those in remove.
   */
  def grantPermission(userPublicId: String, add: Seq[String], remove: Seq[String]): Unit = {
    val user = userByPublicId(userPublicId)
    permissionValidator.checkPermissionsWithRole("user", "grant", user)
    val toRemove = Option(remove).getOrElse(Nil).toSet
    val granted = user.workingEnvironments()
    granted.retainAll(granted.filterNot(we => toRemove.contains(we.workingEnvironmentPublicId)))
    Option(add).getOrElse(Nil).distinct.filterNot(id => granted.exists(_.workingEnvironmentPublicId == id)).foreach { id =>
      granted.add(new UserWorkingEnvironment(id, workingEnvironmentType(id)))
    }
    userDao.save(user)
  }

  private def workingEnvironmentType(workingEnvironmentPublicId: String): String =
    if (makeVsaWorkingEnvironmentDao().getByPublicId(workingEnvironmentPublicId).isDefined) VsaType
    else if (makeOnPremWorkingEnvironmentDao().getByPublicId(workingEnvironmentPublicId).isDefined) OnPremType
    else throw new ResourceNotFoundException(s"Working environment $workingEnvironmentPublicId doesn't exist")

  // ---- roles

  def allRoles(): Seq[Role] = makeRoleDao().getAll()

  def roleByPublicId(rolePublicId: String): Role =
    makeRoleDao().getByPublicId(rolePublicId).getOrElse(throw new ResourceNotFoundException(s"Role with public id: $rolePublicId doesn't exist"))

  // ---- cloud credentials and cost bucket

  /**
   * Sets the AWS keys (none removes them); with clearBucket the cost bucket, which belongs to the
   * former account, is dropped too.
   */
  def setNewAwsKeysOnUser(user: User, credentials: Option[AwsCredentials], clearBucket: Boolean): User = {
    user.awsAccessKeys = credentials.filter(_.accessKey.nonEmpty).map(AwsAccessKeys(_)).orNull
    if (clearBucket) user.s3Bucket = null
    user
  }

  def setNewAzureCredentialsOnUser(user: User, request: Option[ChangeAzureKeysRequest]): User = {
    user.providerKeys = user.providerKeys.copy(azure = request.flatMap(_.azureCredentials).map(AzureAccessKeys(_)))
    user
  }

  /**
   * Saves the user once its cloud credentials work.
   */
  def setCredsAndSave(user: User): Future[User] =
    validateCloudCredentials(user).map(_ => userDao.save(user))

  def setBucketNameOnUser(user: User, bucketName: String): Future[User] =
    Future.tryInFuture {
      user.s3Bucket = if (bucketName.isEmpty) null else bucketName
      userDao.save(user)
    }

  /**
   * The bucket must be readable with the user's AWS keys.
   */
  def validateBucketName(user: User, bucketName: String): Future[String] =
    if (bucketName.isEmpty) FSuccess[String]()
    else if (user.awsAccessKeys == null) Future.failed(new BadRequestException("AWS keys are required for a cost bucket"))
    else awsClient.describeS3ObjectsWithPrefix(user.awsCredentials(), S3BucketWithPrefix(bucketName, "")).map(_ => bucketName).recover {
      case NonFatal(e) => throw new BadRequestException(s"Bucket $bucketName cannot be read with the user's AWS keys: ${e.getMessage}", e)
    }

  def validateCloudCredentials(user: User): Future[Unit] =
    for {
      _ <- if (user.awsAccessKeys == null) FSuccess[Any]() else awsClient.describeRegions(user.awsCredentials()).recover {
        case e: SimplicatorAuthenticationException => throw new BadRequestException("Invalid AWS credentials", e)
      }
      _ <- Option(user.azureCredentials()).fold(FSuccess[Any]()) { credentials =>
        AzureProtocol(actorSystem, ec, onCompletionHook, false, requestContext).describeAllResourceGroups(credentials).recover {
          case e: SimplicatorAuthenticationException => throw new BadRequestException("Invalid Azure credentials", e)
          case NonFatal(e) => throw new BadRequestException(s"Couldn't validate Azure cloud provider credentials: ${e.getMessage}", e)
        }
      }
    } yield ()

  private def validateFields(user: User): Unit = {
    Seq("First name" -> user.firstName, "Last name" -> user.lastName, "Email" -> user.email, "Password" -> user.password).foreach {
      case (name, value) => if (value == null || value.trim.isEmpty) throw new MandatoryFieldException(s"$name is required")
    }
    if (user.role == null) throw new MandatoryFieldException("Role is required")
    try CommonValidator.validateEmail(user.email)
    catch { case e: BadRequestException => throw new InvalidEmailException(e.getMessage) }
  }

  private def validateUniqueEmail(email: String, userPublicId: Option[String]): Unit =
    if (userByEmail(email).exists(other => !userPublicId.contains(other.publicId)))
      throw new BadRequestException(s"User with email: $email already exists.")
}

class UserFacadeImpl extends UserFacade
