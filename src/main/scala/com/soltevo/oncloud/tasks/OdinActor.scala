/*
 * Keeps an in-memory registry of running tasks, keyed by request identity, where each task holds a
 * map from a runtime class to the value attached under it. TaskRegistry is the client side: every
 * call resolves the actor by its path and asks it a message, returning a future. Register admits a
 * task only if no registered task holds a resource key that TaskValidation finds conflicting.
 * Update, UpdateData and RemoveData only change tasks that are already registered, and Deregister
 * drops them. Because all state sits in the actor's var, changes are applied one message at a
 * time.
 */
package com.soltevo.oncloud.tasks

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.configuration.SettingsCache
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.rest.ResourceKey
import com.soltevo.oncloud.rs.common.exception.OnGoingAsyncOperationException
import com.soltevo.oncloud.server.OccmServer
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future
import scala.reflect.ClassTag

object OdinActor {

	case class Register(requestContext: RequestContext, resourceKey: Option[ResourceKey]) extends OccmActorMessage

	case class Deregister(requestContext: RequestContext, actionError: Option[String]) extends OccmActorMessage

	case class Update(requestContext: RequestContext, contextualData: Option[VsaWorkingEnvironment],
	                  status: Option[WorkingEnvironmentStatusExtended]) extends OccmActorMessage

	case class UpdateData(requestContext: RequestContext, data: Any, clazz: Class[_]) extends OccmActorMessage

	case class RemoveData(requestContext: RequestContext, clazz: Class[_]) extends OccmActorMessage

	case class GetData[T](clazz: Class[T])

	case object CurrentTasks

	object OccmTask {
		def apply(taskRegistryKey: TaskRegistryKey): OccmTask = OccmTask(taskRegistryKey, None, None)
	}

	case class OccmTask(taskRegistryKey: TaskRegistryKey,
	                    contextualData: Option[WorkingEnvironment],
	                    status: Option[WorkingEnvironmentStatusExtended]) {
		override def toString: String =
			s"(${taskRegistryKey.actionName}, ${taskRegistryKey.requestId}, status: $status, auditEnabled: ${taskRegistryKey.auditEnabled}})"

	}

	object TaskRegistryKey {
		def apply(context: RequestContext): TaskRegistryKey =
			// Identity is the whole tuple, so two contexts with the same requestId but a different
			// action name or parent become separate entries.
			TaskRegistryKey(context.requestId, context.actionName, context.auditEnabled, context.parentId)
	}

	case class TaskRegistryKey(requestId: String, actionName: String, auditEnabled: Boolean, parentId: Option[String])

	case class ActionWithResourceKey(action: String, resourceKey: ResourceKey)

	val ACTOR_NAME = "OdinActor"

	def props(): Props = Props(classOf[OdinActor])

}

/**
	* Actor responsible for keeping track of current tasks.
	*
	* <p>
	* This actor does not persist it's state.
	*/
class OdinActor extends OccmActor
	with Loggable {

	import OdinActor._
	import com.soltevo.oncloud.futures.Success

	lazy val taskValidation = new TaskValidation()

	override def receive: Receive = {
		// The resource key is only logged and checked when present; a registration without one is
		// never blocked.
		case register@Register(context: RequestContext, resourceKey: Option[ResourceKey]) =>
			resourceKey.foreach(key => logger.info(s">>>> Start action => Action Name: '${context.actionName}', Resource Key: '$key' >>>>"))
			val blockingTasks = getBlockingTasks(resourceKey)
			if (blockingTasks.isEmpty) {
				// Later maps win on a clashing class key. The resource key is stored under
				// classOf[ResourceKey] explicitly, so that TaskValidation and Deregister can find
				// it whatever its runtime class.
				val data = optionalInMap(context.subjectWorkingEnvironment) ++
						optionalInMap(context.definesStatus.map(WorkingEnvironmentStatusExtended.toExtended)) ++
						optionalResourceKeyInMap(resourceKey)
				// Registering the same key again replaces its whole data map rather than merging
				// into it.
				repo = repo + (TaskRegistryKey(context) -> data)
				sender() ! Success()
			} else {
				sender() ! Status.Failure(new OnGoingAsyncOperationException(
					s"Couldn't perform action ${context.actionName}, because there are ongoing operations which might interfere with it: ${blockingTasks.mkString(", ")}"
				))
			}

		case d@Deregister(context: RequestContext, actionError: Option[String]) =>
			// The collect is used only for its logging side effect; the finish line is written
			// only for tasks registered with a resource key.
			repo.collect {
				case (taskRegistryKey, dataMap) if taskRegistryKey == TaskRegistryKey(context) && dataMap.get(classOf[ResourceKey]).isDefined =>
					logger.info(s"<<<< Finish action <= Action Name: '${taskRegistryKey.actionName}', Resource Key: '${dataMap(classOf[ResourceKey])}', Status: ${actionError.fold("Success")(error => s"Failed with error '$error'")} <<<<")
			}
			// Removing a key that is not registered leaves the map unchanged, and the sender is
			// still answered.
			repo = repo - TaskRegistryKey(context)
			sender() ! Future.successful(())

		case d@Update(context: RequestContext, weOpt, status) =>
			val taskRegistryKey = TaskRegistryKey(context)
			// Iterating the Option skips unregistered tasks silently, so an update before Register
			// or after Deregister is dropped.
			for (dataMap <- repo.get(taskRegistryKey)) {
				// Entries are keyed by the values' runtime classes, so a new status replaces the
				// old status under the same class.
				val updatedDataMap = dataMap ++ optionalInMap(weOpt) ++ optionalInMap(status)
				repo = repo.updated(taskRegistryKey, updatedDataMap)
			}
			sender() ! Future.successful(())

		case d@UpdateData(context: RequestContext, data, clazz) =>
			val taskRegistryKey = TaskRegistryKey(context)
			for (dataMap <- repo.get(taskRegistryKey)) {
				repo = repo.updated(taskRegistryKey, dataMap + (clazz -> data))
			}
			sender() ! Future.successful(())

		case d@RemoveData(context: RequestContext, clazz) =>
			val taskRegistryKey = TaskRegistryKey(context)
			for (dataMap <- repo.get(taskRegistryKey)) {
				repo = repo.updated(taskRegistryKey, dataMap - clazz)
			}
			sender() ! Future.successful(())

		case q@GetData(clazz) =>
			val v = repo.map { case (rc, dataMap) =>
				rc -> dataMap.get(clazz)
			}
			// Tasks without an entry for the class are left out, so an empty map means no task
			// carries that data.
			sender() ! v.collect({ case (rc, Some(data)) => rc -> data })

		case q@CurrentTasks =>
			def getContextData(dataMap: Map[Class[_], Any]) = {
				// A VsaWorkingEnvironment entry takes precedence; otherwise the
				// OnPremWorkingEnvironment entry is used, or None if neither exists.
				if (getElement(classOf[VsaWorkingEnvironment], dataMap).isDefined) {
					getElement(classOf[VsaWorkingEnvironment], dataMap)
				} else {
					getElement(classOf[OnPremWorkingEnvironment], dataMap)
				}
			}
			val tasks = repo.map { case (key, dataMap) =>
				OccmTask(key, getContextData(dataMap), getElement(classOf[WorkingEnvironmentStatusExtended], dataMap))
			}
			sender() ! tasks.toSet
	}

	/**
	 * Owned by the actor alone and rebuilt by each handler, so the map it refers to is immutable
	 * once it is passed to TaskValidation or sent out.
	 */
	var repo: Map[TaskRegistryKey, Map[Class[_], Any]] = Map()

	def optionalInMap[T](opt: Option[T]): Map[Class[_], Any] =
		// Keys by the value's runtime class, so a subclass instance is stored under the subclass,
		// not under the declared type T.
		opt.fold(Map.empty[Class[_], Any])(o => Map((o.getClass, o)))

	def optionalResourceKeyInMap(opt: Option[ResourceKey]): Map[Class[_], Any] =
		opt.fold(Map.empty[Class[_], Any])(o => Map((classOf[ResourceKey], o)))

	def getElement[T](clazz: Class[T], dataMap: Map[Class[_], Any]): Option[T] =
		// The cast is unchecked; it relies on each value having been stored under its own class.
		dataMap.get(clazz).asInstanceOf[Option[T]]

	def getBlockingTasks(keyO: Option[ResourceKey]) = {
		// Without a resource key, there is nothing to conflict with, and the result is empty.
		keyO.fold(Seq[String]())(key => taskValidation.blockingActions(key, repo))
	}

}

/**
	* Task registry interface.
	*/
class TaskRegistry {

	import com.soltevo.oncloud.tasks.OdinActor._

	implicit lazy val akkaTimeout: Timeout = SettingsCache.defaultTimeout

	implicit lazy val ec = OccmServer.actorSystem.dispatcher

	lazy val registrationActor = OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$ACTOR_NAME").resolveOne()

	/**
	 * With the default None, the actor performs no conflict check, and registration always
	 * succeeds.
	 */
	def register(context: RequestContext, resourceKey: Option[ResourceKey] = None): Future[Any] = registrationActor.flatMap(_ ? Register(context, resourceKey))

	def deregister(context: RequestContext, actionError: Option[String] = None): Future[Any] = registrationActor.flatMap(_ ? Deregister(context, actionError))

	def update(context: RequestContext, data: Option[VsaWorkingEnvironment] = None,
	           status: Option[WorkingEnvironmentStatusExtended] = None): Future[Any] = registrationActor.flatMap(_ ? Update(context, data, status))

	def updateData[T: ClassTag](context: RequestContext, data: T): Future[Any] = {
		val ct = implicitly[ClassTag[T]]
		// The key is T's static class from the ClassTag, not data.getClass, so GetData must ask
		// for that same declared class.
		registrationActor.flatMap(_ ? UpdateData(context, data, ct.runtimeClass))
	}

	def removeData[T: ClassTag](context: RequestContext, data: T): Future[Any] = {
		val ct = implicitly[ClassTag[T]]
		// Only T matters here; the value passed is just what fixes T, and its class entry is
		// removed from the task.
		registrationActor.flatMap(_ ? RemoveData(context, ct.runtimeClass))
	}

	def getData[T](clazz: Class[T]): Future[Map[TaskRegistryKey, T]] =
		// mapTo checks only that the reply is a Map; the element types are not verified at
		// runtime.
		registrationActor.flatMap(_ ? GetData(clazz)).mapTo[Map[TaskRegistryKey, T]]

	def currentTasks(context: RequestContext): Future[Set[OccmTask]] = tasks().map { set:Set[OccmTask] =>
		set.filter { t =>
			// Keeps audited tasks other than the caller's own request, its children and its
			// parent. For a caller with request r and parent p, tasks r, any task whose parent is
			// r, and task p are all excluded.
			t.taskRegistryKey.auditEnabled && t.taskRegistryKey.requestId != context.requestId &&
				!t.taskRegistryKey.parentId.contains(context.requestId) && !context.parentId.contains(t.taskRegistryKey.requestId)
		}
	}

	def tasksForWorkingEnvironment(context: RequestContext, publicId: String): Future[Set[OccmTask]] =
		currentTasks(context).map { (set: Set[OccmTask]) =>
			set.filter(_.contextualData.exists(_.publicId == publicId))
		}

	def workingEnvironmentStatus(context: RequestContext, publicId: String): FutureOpt[WorkingEnvironmentStatusExtended] = {
		// Takes the status of the first matching task that has one; since a Set has no defined
		// order, several such tasks give an arbitrary pick.
		FutureOpt(tasksForWorkingEnvironment(context, publicId).map(_.find(_.status.isDefined).flatMap(_.status)))
	}

	protected def tasks(): Future[Set[OccmTask]] = (registrationActor.flatMap(_ ? CurrentTasks)).mapTo[Set[OccmTask]]
}

class TaskValidation {

	import com.soltevo.oncloud.tasks.OdinActor._

	/**
	 * Collects each task that carries a resource key and returns the distinct action names whose
	 * keys conflict with the requested key.
	 */
	def blockingActions(key: ResourceKey, repo: Map[TaskRegistryKey, Map[Class[_], Any]]): Seq[String] = {
		val existingTasks = repo.collect {
			case (taskRegistryKey, dataMap) if dataMap.get(classOf[ResourceKey]).isDefined =>
				ActionWithResourceKey(taskRegistryKey.actionName, dataMap(classOf[ResourceKey]).asInstanceOf[ResourceKey])
		}
		existingTasks.filter(_.resourceKey.conflictsWith(key)).map(_.action).toSeq.distinct
	}

}
