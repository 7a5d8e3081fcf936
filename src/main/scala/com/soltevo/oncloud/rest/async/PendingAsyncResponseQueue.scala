/*
 * Keeps a FIFO queue of responses for each client key, plus at most one parked long-poll
 * AsyncResponse per key. A poll is answered at once with queued items, rejected if another poll is
 * already parked, or parked with a timeout. putPendingResponse enqueues an item and resumes any
 * parked poll. A timeout frees the key and answers with an empty list. Delivered items stay queued
 * until a later poll names the last id it received. Idle queues expire from the cache.
 */
package com.soltevo.oncloud.rest.async

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import javax.ws.rs.container.{AsyncResponse, TimeoutHandler}

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.google.common.collect.HashBiMap
import com.soltevo.oncloud.rs.common.exception.BadRequestException

/**
  * A FIFO queue for a session's async responses. If an async request comes
  * in, and there are no pending responses, then the request is queued/held open. When a
  * pending response is added, and there is a queued async request, then
  * the async request is satisfied.
  *
  */
object PendingAsyncResponseQueue extends PendingAsyncResponseQueueImpl(3, TimeUnit.MINUTES) {

  /**
   * The '~' keeps several clients that share one session apart.
   */
  def clientUniqueId(sessionId: String, clientId: String) = s"$sessionId~$clientId"
}

/**
  * Maintains a queue of pending async responses.
  */
class PendingAsyncResponseQueueImpl(timeoutDuration:Int, timeoutUnit:TimeUnit) extends TimeoutHandler {

  import scala.collection.JavaConversions._

  /**
   * A bimap, so handleTimeout can find and remove an entry knowing only the AsyncResponse, through
   * inverse.
   */
  protected val clientAsyncResponses = HashBiMap.create[String,AsyncResponse]()

  /**
   * Entries expire after twice the poll timeout without access (six minutes for the object), so a
   * client that stops polling loses its queue.
   */
  protected val clientPendingResponses: LoadingCache[String, LinkedBlockingQueue[PendingAsyncResponse]] = CacheBuilder.newBuilder()
    .expireAfterAccess(timeoutDuration * 2, timeoutUnit)
    .build(new CacheLoader[String, LinkedBlockingQueue[PendingAsyncResponse]] {
      // get() creates an empty queue on first use for a key.
      override def load(key: String) = new LinkedBlockingQueue[PendingAsyncResponse]()
    })

  /**
    * If this client does not already have a pending async request, then either resume
    * the request with the pending responses, or hold it open until a response arrives
    * or timeoutDuration has elapsed.
    *
    * @param clientUniqueId the unique id of the async client
    * @param ar the async object holder: setTimeout, setTimeoutHandler, resume
    * @param lastReceivedRequestId the last request id received from this client
    */
  def servePendingResponsesWithTimeout(clientUniqueId:String, ar:AsyncResponse, lastReceivedRequestId:Option[String]) = {
    // Locking this instance makes the empty check and the parking one step relative to
    // putPendingResponse, so a response cannot slip in between them and be missed.
    synchronized {
      clientAsyncResponses.containsKey(clientUniqueId) match {
        case true =>
          // The poll already parked keeps waiting, and only the new one is rejected.
          ar.resume(new BadRequestException("Only one concurrent async request per session is allowed"))

        case false =>
          // Acknowledged items are trimmed before reading. getIfPresent creates no queue, so an
          // unknown client parks.
          val prs = pendingResponses(clientUniqueId, lastReceivedRequestId)
          if(prs.isEmpty) {
            ar.setTimeout(timeoutDuration, timeoutUnit)
            // Makes handleTimeout receive this ar when the timeout fires.
            ar.setTimeoutHandler(this)
            clientAsyncResponses.put(clientUniqueId, ar)
          } else ar.resume(prs)
      }
    }
  }

  /**
    * Adds a pending response to the pending queue, and also the async queue if there
    * is a request waiting.
    *
    * @param clientUniqueId the unique id of the async client
    * @param requestId the id of the original asynchronous request
    * @param status the http status code
    * @param response the http body
    */
  def putPendingResponse(clientUniqueId: String, requestId:String, status:Int, response:Any):Unit = {
    synchronized {
      val pendingResponse = PendingAsyncResponse(requestId, status, response)
      clientPendingResponses.get(clientUniqueId).add(pendingResponse)
      // remove returns null when no poll is parked, and Option skips the resume. A parked poll
      // gets the whole queue, not just the new item.
      Option(clientAsyncResponses.remove(clientUniqueId)).foreach(_.resume(pendingResponses(clientUniqueId)))
    }
  }

  /**
    * Returns the pending responses of the client. If the last received request id is
    * found in the queue, then the responses up to and including it are dropped first.
    *
    * @param clientUniqueId the unique id of the async client
    * @param lastReceivedRequestId the last request id received from this client
    * @return     list of pending async responses for the specified client queue
    */
  protected def pendingResponses(clientUniqueId:String, lastReceivedRequestId:Option[String] = None) : Seq[PendingAsyncResponse] = {
    Option(clientPendingResponses.getIfPresent(clientUniqueId)).fold(Seq.empty[PendingAsyncResponse]) { sessionQueue =>
      lastReceivedRequestId.fold(sessionQueue.toSeq) { lrReqId =>

        // if the queue contains the specified request, then remove elements up to and including it
        if(sessionQueue.exists(_.requestId == lrReqId)) {
          while(sessionQueue.peek.requestId != lrReqId) sessionQueue.remove()
          sessionQueue.remove()
        }

        sessionQueue.toSeq
      }
    }
  }

  /**
    * Handle the timeout event.
    *
    * @param ar the asynchronous response object
    */
  def handleTimeout(ar:AsyncResponse): Unit = {
    // Removing by value frees the client key so the next poll is accepted.
    synchronized { clientAsyncResponses.inverse.remove(ar) }
    // An empty list signals the client to poll again.
    ar.resume(Seq.empty[PendingAsyncResponse])
  }
}
