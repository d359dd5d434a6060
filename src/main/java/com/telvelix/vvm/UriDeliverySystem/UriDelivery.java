package com.telvelix.vvm.UriDeliverySystem;

import android.net.Uri;
import android.util.Log;

import com.telvelix.acl.util.ForEach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.javatuples.Quartet;

/**
 * Instances share one static registry, so a subscription made through any instance is seen by
 * every sender using the same target, action and operation. The per-instance part is the personal
 * key, which groups subscriptions so that one instance can remove only its own.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial","unused"})
/**
 * The class creates UriDelivery object.
 * The UriDelivery object copes the communication between entities inside the application.
 * Each UriDelivery object has a personal key.<br>
 * The main concept of operation is the following:
 * <ul>
 *<li>Notice involves only to the receiver.
 *<li>Request involves two operation types: to the receivers and to the responders.
 *<li>Check operation is executed in case of exist a receive or a response operations on the request. the Check operation returns the responder address or adds some query to the URI which reaches the result.
 *<li>Result is a feedback that returns the request originator and includes the result status and arriving or reaction acknowledgements.
 *</ul>
 * Each operation is represented by Uri which consists of a few parts.<br>
 * Uri is built to this format: fpvvm:/target/action/operation/class/time?query
 * where:<br>
 * fpvvm - the scheme by default.<br>
 * target - the target name that is specified by the user.<br>
 * action - the action name that is specified by the user.<br>
 * operation - one of Notice,Request etc. values from Intent enum.<br>
 * class - the initiator class name.<br>
 * time - time in milSec of creating the operation.<br>
 * query - appended parameters by sender.<br>
 * An example of Uri: fpvvm:/incoming/call/RECEIVED/CallStatus_5737/1384790264282<br>
 * 
 * Before use the operation it should be configured by
 * {@link UriDelivery#insertCatcher(String, String, com.telvelix.vvm.UriDeliverySystem.UriDelivery.DeliveredInterface, com.telvelix.vvm.UriDeliverySystem.UriDelivery.Intent)}
 * or its simple representations 
 * {@link UriDelivery#receive(String, String, com.telvelix.vvm.UriDeliverySystem.UriDelivery.Receive)},
 * {@link UriDelivery#respond(String, String, com.telvelix.vvm.UriDeliverySystem.UriDelivery.Response)},
 * {@link UriDelivery#result(String, String, com.telvelix.vvm.UriDeliverySystem.UriDelivery.Result)},
 * {@link UriDelivery#check(String, String, com.telvelix.vvm.UriDeliverySystem.UriDelivery.Check)}.<br>
 * An example of configuration:<br>
 * Configuration for receiving a call status:<br><br>
 *<code>mObserver = new UriDelivery(this);<br>
 *private Handler mHandler = new Handler();<br>
	mObserver.receive(Actions.ph_calllog, Actions.CallStatus, new RED.Receive(){<br>
		public void receive(final Uri address) {<br>
			Runnable onReceiveCallStatus = new Runnable() {<br>
				public void run() {<br>
					mCallLogListAdapter.notifyDataSetChanged();<br>
					mCallLogListAdapter.getFilter().filter("");<br>
				}<br>
			};<br>
			mHandler.post(onReceiveCallStatus);<br>
		}<br>
	});</code><br><br>
 * @see DeliveredInterface
 * @see AbsBasedDelivered
 * @see Receive
 * @see Response
 * @see Result
 * @see Check
 */
public class UriDelivery {
	private static String  ourScheme = "fpvvm"; 	
	// The outer key comes from createKey and is a Uri of scheme/target/action/operation, with no
	// class or time segments, so every instance registering the same triple lands in the same
	// inner map. The inner map is keyed by personalKey(). A sorted map needs its keys to be mutually
	// comparable, and only Uri keys are put here. The maps and lists are concurrent ones, because
	// callers register and discard while the dispatcher reads them.
	private static Map<Object, Map<Object,List<DeliveredInterface> >> ourListeners = new ConcurrentSkipListMap<Object, Map<Object,List<DeliveredInterface> >>();
	// There is a single worker thread, so notices and requests run one at a time in the order
	// send() was called. A request keeps this thread busy while it waits for its responders, which
	// delays every later notice and request.
	private static ExecutorService ourDispatcher = Executors.newSingleThreadExecutor();
	
	// This list records every subscription made through this instance, so that discardAll can find
	// each registry entry again. The same observer may appear more than once if it was registered
	// for several operations.
	private List<Quartet<String, String, Intent, DeliveredInterface>> myDestinations = new CopyOnWriteArrayList<Quartet<String, String, Intent, DeliveredInterface>>(); 
	private Object myObject;
	private String myObjClass;
	private Uri.Builder myUriBuilder = new Uri.Builder();

    // This is the registry lookup key. It leaves out the class and time segments that buildUri
    // adds, so senders and subscribers from different instances meet on the same key. Lookups and
    // removals must build the key the same way, and the scheme in force at that moment is part of
    // it. If setScheme runs after subscriptions exist, later lookups will not find them.
    private static Object createKey(String target, String action, Intent intent){
        return new Uri.Builder().scheme(getScheme()).appendPath(target).appendPath(action).appendPath(intent.toString()).build();
    }
	
	/**
	 * Gets the scheme string for the communication URI.
	 * "fpvvm" returned by default.
	 * @return Current communication URI scheme 
	 * @see Uri
	 */
	public static String getScheme() {
		return ourScheme;
	}

	/**
	 * Configures the scheme for the communication URI.
	 * @param scheme The new scheme to configure.
	 * @see Uri
	 */
	public static void setScheme(String scheme) {
		// Changing the scheme affects every key built afterwards, in every instance.
		UriDelivery.ourScheme = scheme;
	}

	/**
	 * Creates a UriDelivery configured with the key represents by the objectKey object.
	 * @param objectKey The object to represent by the key and by  class name used for configuration groups
	 */
	public UriDelivery(Object objectKey) {
		myObject = objectKey;
		// This tag becomes the class segment of every address this instance builds. For example, a
		// key of class CallStatus whose hashCode is 12345737 gives "CallStatus_5737". hashCode can
		// be negative, and then the remainder is negative too, giving a segment such as
		// "CallStatus_-42". The tag does not have to be unique across instances.
		myObjClass = personalKey().getClass().getSimpleName()+"_"+personalKey().hashCode()%10000;  
	}

	// This gives a full address: target/action/operation/class/time. Time is the current
	// milliseconds, so two addresses built in the same millisecond by the same instance are equal.
	private Uri.Builder buildUri(String target, String action, Intent intent){
		return new Uri.Builder().scheme(getScheme()).appendPath(target)
				.appendPath(action)
				.appendPath(intent.toString())
				.appendPath(myObjClass)
				.appendPath(Long.toString(System.currentTimeMillis()));
		
	}

    /**
     * Enum to specify the communications' operation type
     */
    public enum Intent{
        NOTICE,
        STOP,
        RECEIVED,
        REQUEST,
        BLOCK,
        CHECK,
        RESPONSE,
        QUERY,
        PREVENT,
        RESULT
    }

    /**
     * Interface for communicators without explicit target and action specification and belonging to UriDelivery
     */
	public interface DeliveredInterface{
        /**
         * Gets the uri item for configuration.
         * An example: fpvvm:/target/action/operation/class/time
         * @return The uri address of the operation
         */
        public abstract Uri address();

        /**
         * Gets the operation type of the communicator
         * @return The Intent value of the operation
         */
        public abstract UriDelivery.Intent getIntentType();

        /**
         * Sets the Uri address of the operation. Automatically calls during the configuration.
         * @param address The Uri address of the operation
         */
        public abstract void setAddress(Uri address);

        /**
         * The request receiving callback.
         * @param address The request uri arrived
         * @throws IllegalStateException if useless in the context
         */
        public abstract void receive(Uri address) throws IllegalStateException;

        /**
         * The request responding callback.
         * @param address The request uri arrived
         * @return The responder uri
         * @throws IllegalStateException if useless in the context
         */
        public abstract Uri response(Uri address) throws IllegalStateException;

        /**
         * The address checking callback.
         * @param address The request uri arrived
         * @return The check result uri
         * @throws IllegalStateException if useless in the context
         */
        public abstract Uri check(Uri address) throws IllegalStateException;

        /**
         * The current status getter
         * @return The current status value
         * @throws IllegalStateException if useless in the context
         */
        public abstract UriDelivery.Response.Status status() throws IllegalStateException;

        /**
         * The final result receiving callback.
         * @param address The request uri arrived
         * @param addresseeAddresses The responder uris
         * @param generalStatus The general communication operation status
         * @throws IllegalStateException if useless in the context
         */
        public abstract void result(Uri address, Collection<Uri> addresseeAddresses, Response.Status generalStatus) throws IllegalStateException;

        /**
         * The operation status receiving callback.
         * @param address The responder uri
         * @param status The current status at the moment
         * @param send_result The request uri
         * @throws IllegalStateException if useless in the context
         */
        public abstract void receiveStatus(Uri address, Response.Status status, Uri send_result) throws IllegalStateException;

        /**
         * The feedback notifying callback about the operation status transfer.
         * @param address The responder uri
         * @param status The current status at the moment
         * @param sendResult The request uri
         * @throws IllegalStateException if useless in the context
         */
        public abstract void exeStatusFeedback(Uri address, Response.Status status, Uri sendResult) throws IllegalStateException;

        /**
         * The feedback notifying callback about the operation result transfer.
         * @param sendResult The request uri
         * @param addrList The responders uris
         * @param status The result status at the moment
         * @throws IllegalStateException if useless in the context
         */
        public abstract void exeResultFeedback(Uri sendResult, Collection<Uri> addrList, Response.Status status) throws IllegalStateException;
        
	}
	
	/**
	 * Interface represents a path information for #notify operation
	 * @see #notify(UriDelivery.UriPath)
	 * @see #notify(String, String)
	 */
	public interface UriPath{
        /**
         * Gets the target pathway
         * @return The target String representation
         */
        public abstract String getTarget();

        /**
         * Gets the action pathway
         * @return the action String representation
         */
        public abstract String getAction();

        /**
         * Gets full path (target+action)
         * @return full path String representation
         */
        public abstract String getPath();
	}

	/**
	 * The base class of a communicator
	 */
	public static abstract class AbsBasedDelivered implements DeliveredInterface {
		private Uri myAddress;

        /**
         * The list is static and shared by all communicators. It is emptied only by
         * processDiscardRequests, which request() calls after its responders and results are done.
         * A request that stops on a failed check returns before that point, so queued entries wait
         * for a later request.
         */
        private static List<DeliveredInterface> ourDeleteRequestList = Collections.synchronizedList(new LinkedList<DeliveredInterface>());

        /**
         * Request the delete the object from UriDelivery.
         * Should be called during processing the communication event.
         */
        public void discardRequest(){
            // Removal is deferred rather than done at once, because this is called while the
            // dispatcher is iterating over snapshot lists of listeners. The actual discard happens
            // later through processDiscardRequests.
            ourDeleteRequestList.add(this);
        }

        /**
         * Should be called after processing all the notify, request, result pool of events executions.
         * Executes the discard(DeliveredInterface) for each delete requested object
         *
         * @param each objects delete callback
         * @see UriDelivery#discard(UriDelivery.DeliveredInterface)
         */
        public static void processDiscardRequests(ForEach<DeliveredInterface> each) {
            for(DeliveredInterface deliveredInterface: ourDeleteRequestList){
                each.each(deliveredInterface);
            }
            // The list is cleared only after every callback has run, so an entry added from inside
            // a callback during this loop would break the iteration.
            ourDeleteRequestList.clear();
        }

        public Uri address() {
			return myAddress;
		}
		public void setAddress(Uri address) {
			myAddress = address;
		}
		/**
		 * Each communicator kind overrides only the callbacks that fit its role. Any other
		 * callback throws IllegalStateException. request() catches that exception around responder
		 * calls, and elsewhere in the dispatcher.
		 */
		public void receive(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		public Uri response(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		public Uri check(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		public Response.Status status() throws IllegalStateException {throw new IllegalStateException();}
		public void result(Uri address, Collection<Uri> addresseeAddresses, Response.Status general_status) throws IllegalStateException {throw new IllegalStateException();}
		public void receiveStatus(Uri address, Response.Status status,Uri send_result) throws IllegalStateException {throw new IllegalStateException();}
		public void exeStatusFeedback(Uri address, UriDelivery.Response.Status status,Uri send_result) throws IllegalStateException {throw new IllegalStateException();}
		public void exeResultFeedback(Uri send_result, Collection<Uri> addrList, UriDelivery.Response.Status status) throws IllegalStateException {throw new IllegalStateException();}
	}
	
	/**
	 * Sender is a class to support operations that are generated by communications functions.
	 * An example of use:
	 * <code>
		mRequester.request(Actions.ui_settings, Actions.UpdateSettings, mRED).
		add("SubaccountLogin", accountData.subscriberLogin).
		add("SubaccountPassword", accountData.subscriberPassword).send();
	 * </code>
	 *    
	 */
	public abstract class Sender{
		/**
		 * Appends parameter pair to the generated URI
		 * @param getter The pair name string.
		 * @param field The pair value
		 * @return The reference to the same object of Sender
		 */
		public abstract <T> Sender add(String getter, T field);
		/**
		 * Just sends the generated URI Event.
		 */
		public abstract Uri send();
	}


	/**
	 * The communicator class for notifying operation.
	 * @see Response
	 * @see #notify(UriDelivery.UriPath)
	 */
	public static abstract class Receive extends AbsBasedDelivered{
		
		final public Uri response(Uri address)throws IllegalStateException {throw new IllegalStateException();}
		
		public Intent getIntentType(){
			return Intent.RECEIVED;
		}
		public abstract void receive(Uri address);
	}
	
	/**
	 * The communicator class for request operation.
	 * A description of request operation is covered in {@link UriDelivery}.
	 * @see Check
	 * @see Receive
	 * @see Result
	 * @see #request(UriDelivery.UriPath,
         * UriDelivery.Result)
	 */
	public static abstract class Response extends AbsBasedDelivered{

		/**
		 * The status starts as OK and stays at the last value set. A responder or checker reused
		 * across requests keeps an ERROR from an earlier call unless it resets the status itself.
		 */
		private Status myStatus = Status.OK;
		public void setStatus(Status status){
			myStatus = status;
		}
		/**
		 * Just to makes a request error status by specified the error code parameter
		 * @param code The error code parameter to build
		 * @return The requester uri in error status
		 */
		protected Uri.Builder buildErrorRsponseUri(String code)
		{
			// This sets ERROR before building the URI, so a caller that reads status() after
			// response() or check() sees ERROR. The current address path is appended as a single
			// path segment, followed by the segments ERROR, CODE and the code.
			setStatus(Status.ERROR);
			return new Uri.Builder().scheme(address().getScheme())
					.appendPath(address().getPath())
					.appendPath("ERROR")
					.appendPath("CODE")
					.appendPath(code);
		
		}
		/**
		 * The enum that represents the values of the response status.
		 */
		public enum Status{
			/**
			 * Declaration order is meaningful: request() combines statuses by taking the higher
			 * ordinal, so OK < FAILED < ERROR, and the worst status wins. Reordering these values
			 * changes how results are merged.
			 */
			OK,
			FAILED,
			ERROR
		}
		final public void receive(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		final public void receiveStatus(Uri urlResponder,
                                        UriDelivery.Response.Status status,Uri send_result) {throw new IllegalStateException();}
		/**
		 * The default method is just throws exception.
		 * Intended for final communication operation notifying.
		 * Yet successful communication does not mean the result will be positive.
		 * @param request The request uri
		 * @param corrdinatAddrs The responders uris
		 * @param generalStatus The result status
		 */
		public void result(Uri request, Collection<Uri> corrdinatAddrs,Status generalStatus) {
			throw new IllegalStateException();
		}
		/**
		 * The method executed on successful notification after the result delivery.
		 * It is called on each communicator that subscribed to result stage of the request operation.
		 * The default method is just throws exception.
		 * @param request The request uri
		 * @param corrdinatAddrs The responders uris
		 * @param generalStatus The result status
		 */
		public void exeResultFeedback	(Uri request, Collection<Uri> corrdinatAddrs,Status generalStatus) {
			throw new IllegalStateException();
		}
		public void exeStatusFeedback(Uri urlResponder,	UriDelivery.Response.Status	status,	Uri send_result)  {
			throw new IllegalStateException();
		}
		public UriDelivery.Response.Status status() {
			return myStatus;
		}
		public Intent getIntentType(){
			return Intent.RESPONSE;
		}
		public abstract Uri response(Uri address) throws IllegalStateException;
	}
	
	/**
	 * The communicator class for result operation.
	 * See a detailed description of result operation in {@link UriDelivery}.
	 * @see Check
	 * @see Response
	 * @see Receive
	 * @see #result(UriDelivery.UriPath,
     * UriDelivery.Result)
	 */
	public static abstract class Result extends AbsBasedDelivered{

		final public void receive(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		final public Response.Status status() throws IllegalStateException {throw new IllegalStateException();}
		final public Uri response(Uri address) throws IllegalStateException {throw new IllegalStateException();}

		public Intent getIntentType(){
			return Intent.RESULT;
		}

		/**
		 * These status and feedback hooks default to no-ops, so a Result passed to request() only
		 * has to implement result().
		 */
		public void exeResultFeedback(Uri request, Collection<Uri> responderAddrs, Response.Status generalStatus) {
		}
		public void exeStatusFeedback(Uri urlResponder, Response.Status status, Uri send_result) {
		}
		public void receiveStatus(Uri urlResponder, Response.Status status, Uri send_result) {
		}
		
		public abstract void result(Uri request, Collection<Uri> responderAddrs, Response.Status generalStatus);
	}

	/**
	 * The communicator class for checking operation.
	 * See a detailed description of check operation is covered in {@link UriDelivery}.
	 * @see Response
	 * @see Receive
	 * @see Result
	 * @see #check(UriPath, Check)
	 */
	public static abstract class Check extends Response{

		/**
		 * Check extends Response to reuse its status field. Its response() is final and always
		 * throws, so a Check is only ever called through check().
		 */
		final public Uri response(Uri address) throws IllegalStateException {throw new IllegalStateException();}
		
		/**
		 * These feedback methods are empty no-ops here, so a failed check can report to a Check
		 * without throwing.
		 */
		public void exeResultFeedback(Uri request, Collection<Uri> coordinationUris,
				UriDelivery.Response.Status	generalStatus)  {
		}
		public void exeStatusFeedback(Uri urlResponder, Status status,
								Uri send_result) {
		}
		public Intent getIntentType(){
			return Intent.CHECK;
		}
		public abstract Uri check(Uri address) throws IllegalStateException;
	}

	/**
	 * Subscribes a communicator to a request operation to listen only to its destination during the arriving address time.
	 * @param target  The target name
	 * @param action The action name
	 * @param observer The communicator object to subscribe
	 * @return The communicator object is the same as the input parameter observer
	 * @see Response
	 * @see #respond(String, String, Response)
	 */
	public DeliveredInterface respond(String target, String action, Response observer) {
		insertCatcher(target, action, observer, Intent.RESPONSE);
		return observer;
	}
	/**
	 * Subscribes a communicator to a request operation to listen only to its destination during the arriving address time.
	 * @param path The {@link UriPath} path structure. The {@link UriPath} is target and action structure
	 * @param observer The communicator object to subscribe
	 * @return The communicator object is the same as the input parameter observer
	 * @see Response
	 * @see #respond(String, String, Response)
	 */
	public DeliveredInterface respond(UriPath path, Response observer) {
		respond(path.getTarget(), path.getAction(), observer);
		return observer;
	}

	/**
	 * Subscribes a communicator to a request operation to listen only to its destination during the arriving address time.
	 * See a detailed description of check operation in {@link UriDelivery}
	 * @param path The {@link UriPath} path structure. The {@link UriPath} is target and action structure
	 * @param observer The communicator object to subscribe
	 * @return The communicator object is the same as the input parameter observer
	 * @see Response
	 * @see #check(UriPath, Check)
	 */
	public DeliveredInterface check(UriPath path,Check observer) {
		check(path.getTarget(), path.getAction(), observer);
		return observer;
	}

	/**
	 * Subscribes a communicator to a request operation to listen only to its destination during the arriving address time.
	 * See a detailed description of check operation is covered in {@link UriDelivery}
	 * @param target The target name
	 * @param action The action name
	 * @param observer The communicator object to subscribe
	 * @return The communicator object
	 * @see Response
	 * @see #check(UriPath, Check)
	 */
	public DeliveredInterface check(String target, String action, Check observer) {
		insertCatcher(target, action, observer, Intent.CHECK);
		return observer;
	}

	/**
	 * Subscribes a communicator to notify operation to listen only to its destination during the arriving address time.
	 * See a detailed description of notify part of check operation is covered in {@link UriDelivery}
	 * @param target The target name
	 * @param action The action name
	 * @param observer The communicator object to subscribe
	 * @return The communicator object
	 * @see Receive
	 * @see #receive(UriPath, Receive)
	 */
	public DeliveredInterface receive(String target, String action, Receive observer) {
		insertCatcher(target, action, observer, Intent.RECEIVED);
		return observer;
	}

	/**
	 * Subscribes a communicator to notify operation to listen only to its destination during the arriving address time.
	 * See a detailed description of notify part of check operation is covered in {@link UriDelivery}
	 * @param path The {@link UriPath} path structure. The {@link UriPath} is target and action structure
	 * @param observer The communicator object to subscribe
	 * @return The communicator object is the same as the input parameter observer
	 * @see Receive
	 * @see #receive(UriPath, Receive)
	 */
	public DeliveredInterface receive(UriPath path, Receive observer) {
		receive(path.getTarget(), path.getAction(), observer);
		return observer;
	}

	/**
	 * Subscribes a communicator to a result operation to listen only to its destination during the arriving address time.
	 * See a detailed description of result operation part of check operation is covered in {@link UriDelivery}
	 * @param target The target name
	 * @param action The action name
	 * @param observer The communicator object to subscribe
	 * @return The communicator object
	 * @see Result
	 * @see #result(UriPath, Result)
	 */
	public DeliveredInterface result(String target, String action, Result observer) {
		insertCatcher(target, action, observer, Intent.RESULT);
		return observer;
	}

	/**
	 * Subscribes a communicator to a result operation to listen only to its destination during the arriving address time.
	 * See a detailed description of result operation part of check operation is covered in {@link UriDelivery}
	 * @param path The {@link UriPath} path structure. The {@link UriPath} is target and action structure
	 * @param observer The communicator object to subscribe
	 * @return The communicator object is the same as the input parameter observer
	 * @see Result
	 * @see #result(UriPath, Result)
	 */
	public DeliveredInterface result(UriPath path, Result observer) {
		result(path.getTarget(), path.getAction(), observer);
		return observer;
	}

	/**
	 * Stores a communicator object into inner data structure in order to get its pointer and to execute its communication callbacks.
	 * 
	 * @param target The target name
	 * @param action The action name
	 * @param observer The communicator object
	 * @param intent The operation type of the communicator
	 */
	public void insertCatcher(String target, String action, DeliveredInterface observer, Intent intent) {
		// The registry is changed from the calling thread here, while the dispatcher reads it; its
		// concurrent maps and lists let a request or notice run on meanwhile.
		Map<Object, List<DeliveredInterface>> map = ourListeners.get(createKey(target, action, intent));
		if(map == null){
			map = new ConcurrentHashMap<Object, List<DeliveredInterface> >(5);
			ourListeners.put(createKey(target, action, intent), map);
			List<DeliveredInterface> one = new CopyOnWriteArrayList<DeliveredInterface>();
			map.put(personalKey(), one);
			one.add(observer);
		}else{
			List<DeliveredInterface> list = map.get(personalKey());
			if(list == null){
				list = new CopyOnWriteArrayList<DeliveredInterface>();
				map.put(personalKey(), list);
			}
			list.add(observer);
		}
		// The observer's address is the full per-instance address with a time stamp. Registering
		// the same observer again overwrites its address with a new time.
		observer.setAddress(buildUri(target, action, intent).build());
		// This entry lets discardAll and discard(DeliveredInterface) find the registry key again
		// from target, action and operation.
		myDestinations.add(new Quartet(target, action, intent, observer));
	}

	/**
	 * Discards the communicator object from the operation it is configured for
	 * @param address The communicator to discard
	 * @return true if the discard operation succeed.
	 */
	public boolean discard(DeliveredInterface address) {
		// Only the first matching subscription is removed, and the method then returns. An
		// observer registered for several operations stays in the others. Its entry in
		// myDestinations is kept, so discardAll will still visit that triple.
		for(Quartet<String, String, Intent, DeliveredInterface>  quartet : myDestinations){
			if(quartet.getValue3().equals(address)){
				Map<Object, List<DeliveredInterface>> map = ourListeners.get(createKey(quartet.getValue0(), quartet.getValue1(), quartet.getValue2()));
				if(map != null){
					List<DeliveredInterface> l = map.get(personalKey());
					if(l !=null){
						// List.remove uses equals, so one occurrence is removed even if the
						// observer was added twice under the same key.
						l.remove(address);
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Discard all communication objects configured for current instance of UriDelivery from all the operations
     */
	public void discardAll() {
		// The destinations are copied first because discard(target, action, operation) removes
		// entries from myDestinations. Iterating the live list while it shrinks would throw
		// ConcurrentModificationException.
		Quartet[] arr = new Quartet[myDestinations.size()];
		int i = 0;
		for(Quartet<String, String, Intent, DeliveredInterface> quartet : myDestinations){
			arr[i++] = quartet;
		}
		for(i=0; i<arr.length; ++i){
			Quartet<String, String, Intent, DeliveredInterface> quartet = arr[i];
			discard(quartet.getValue0(), quartet.getValue1(), quartet.getValue2());
		}
		// Clearing at the end drops entries whose registry lists were already gone, which
		// discard(target, action, operation) would otherwise leave behind.
		myDestinations.clear();
	}
	/**
	 * Discards the communicator objects of the current instance from the operation.
	 * Removes from inner data structure the communicator objects pointers.
	 * @param target The target name related to the communications configuration
     * @param action The action name related to the communications configuration
	 * @param operation The operation type of the communicator
	 */
	public void discard(String target, String action, Intent operation) {
		Map<Object, List<DeliveredInterface>> map = ourListeners.get(createKey(target, action, operation));
		if(map != null){
			// This removes every observer this instance registered under this triple at once, not
			// just one. Observers of other instances under the same key are untouched.
			List<DeliveredInterface> l = map.remove(personalKey());
			if(l != null){
				Quartet<String, String, Intent, DeliveredInterface> quartet = new Quartet(target, action, operation, null);
				for(DeliveredInterface di: l){
					// setAt3 returns a new tuple and leaves the old one unchanged. Quartet
					// equality compares all four values, so each observer's record in
					// myDestinations is matched and removed.
					quartet = quartet.setAt3(di);
					myDestinations.remove(quartet);
				}
				// The removed list is cleared as well, so a snapshot holding the same list object
				// no longer reaches these observers.
				l.clear();
			}
		}
	}

	/**
	 * Just another way to call discard(target, action, intent);
	 * @param path The {@link UriPath} path structure. The {@link UriPath} is target and action structure
	 * @param operation The operation type of the communicator
	 */
	public void discard(UriPath path, Intent operation) {
		discard(path.getTarget(), path.getAction(), operation);
	}
	
	/**
	 * Creates the {@link Sender} object to send a {@link Intent#NOTICE} notice
	 * @param target The target name related to the communications configuration
	 * @param action The action name related to the communications configuration
	 * @see Sender
	 * @return The Sender
	 */
	public Sender notify(String target, String action) {
		// The builder captures the time when notify() is called, not when send() is called. Query
		// parameters added later are appended to this same builder.
		final Uri.Builder builder = buildUri(target, action, Intent.NOTICE);
		return new Sender(){
			public Uri send() {
				// The URI is built on the caller's thread before dispatch, so later add() calls on
				// this Sender do not affect a notice that was already sent.
				final Uri uri = builder.build();
				Runnable onNotice = new Runnable() {
					public void run() {
						// A notice reaches RECEIVED subscribers only. Responders and checkers
						// registered on the same path are not called.
						Map<Object, List<DeliveredInterface>> map = ourListeners.get(createKey(target, action, Intent.RECEIVED));
						if(map != null){
							// This iterates the live registry lists. Each list is walked as it
							// stood when its turn came, so registering or removing listeners
							// meanwhile, even from a receive() callback, does not disturb the walk.
							for(Iterator<List<DeliveredInterface>> i = map.values().iterator(); i.hasNext(); ){
								List<DeliveredInterface> l = i.next();
								for(DeliveredInterface lo : l){
									lo.receive(uri);
								}
							}
						}
					}
				};
				ourDispatcher.execute(onNotice);
				return uri;
			}
			public <T> Sender add(String getter, T field) {
				// A null field throws NullPointerException here. Repeated names add repeated query
				// parameters.
				builder.appendQueryParameter(getter, field.toString());
				return this;
			}
		};
	}

    /**
     * Creates the {@link Sender} object to send a {@link Intent#NOTICE} notice
     * @param info is a special object to present UriDelivery path
     * @return The Sender
     */
	public Sender notify(UriPath info) {
		return notify(info.getTarget(), info.getAction());
	}

    /**
     * Creates the {@link Sender} object to send an {@link Intent#REQUEST} notice
     * @param target The target name related to the communications configuration
	 * @param action The action name related to the communications configuration
     * @param requParam The communicator object to handle the result code and/or decoding the special codes
     * @return The Sender
     */
	public Sender request(String target, String action, Result requParam) {
		final Uri.Builder builder = buildUri(target, action, Intent.REQUEST);
		final Result rd = requParam;
		return new Sender(){
			public Uri send() {
				final Uri uri = builder.build();
				Runnable onRequest = new Runnable() {
					public void run() {
						try {
							// When no Result is supplied, a no-op Result stands in, so the rest of
							// the flow can call rd1 without null checks.
							final Result rd1 = rd!=null ? rd: new Result(){
								
								public void result(Uri urlOriginator,
												   Collection<Uri> corrdinatAddrs,
												   Response.Status generalStatus) {
																
								}
							};
							Map<Object, List<DeliveredInterface> >resultMap = ourListeners.get(createKey(target, action, Intent.RESULT));
							// Listener lists are copied before any callback runs, so callbacks see
							// a fixed set of listeners for this request.
							Collection<DeliveredInterface> result_list = new ArrayList<DeliveredInterface>();
							if(resultMap != null){
								for(List<DeliveredInterface> l:  resultMap.values()){
									result_list.addAll(l);
								}
							}
							
							Map<Object, List<DeliveredInterface> >receivedMap = ourListeners.get(createKey(target, action, Intent.RECEIVED));
							Collection<DeliveredInterface> rec_list = new ArrayList<DeliveredInterface>();
							if(receivedMap != null){
								for(List<DeliveredInterface> l:  receivedMap.values()){
									rec_list.addAll(l);
								}
							}
							// Receivers are informed first, before checks, and their outcome does
							// not affect the request.
							for(DeliveredInterface ro:  rec_list){
								ro.receive(uri);
							}
							
							Map<Object, List<DeliveredInterface> >checkMap = ourListeners.get(createKey(target, action, Intent.CHECK));						
							Collection<DeliveredInterface> test_list = new ArrayList<DeliveredInterface>();
							if(checkMap != null){
								for(List<DeliveredInterface> l:  checkMap.values()){
									test_list.addAll(l);
								}
							}
							List<Uri> addr_err_l = new LinkedList<Uri>();

							Response.Status generalStatus = Response.Status.OK;
							
							// For each checker, check() runs before status() is read, so status()
							// reflects this call. Non-OK checkers have their returned URI
							// collected and are reported through status and feedback callbacks
							// immediately. The general status then keeps the worst value seen, so
							// OK followed by FAILED and then OK gives FAILED.
							for(DeliveredInterface to:  test_list){
								Uri send_result = to.check(uri);
								Uri addr = to.address();
								Response.Status checkStatus = to.status();
								if(checkStatus !=Response.Status.OK){
									addr_err_l.add(send_result);
									rd1.receiveStatus(addr, checkStatus,send_result);
									
									for(DeliveredInterface ro:  result_list){
										ro.receiveStatus(addr, checkStatus,send_result);
									}
									rd1.exeStatusFeedback(addr, checkStatus,send_result);
									for(DeliveredInterface ro:  result_list){
										ro.exeStatusFeedback(addr, checkStatus,send_result);
									}							
								}
								// status() is read again here. A checker whose status changes
								// between the two reads is merged with the later value.
								generalStatus = to.status().ordinal() > generalStatus.ordinal() ? to.status(): generalStatus; 
							}
							
							// a failed check stops the request before the responders are called
							if(generalStatus != Response.Status.OK){
								// Only rd1 gets the result on a failed check. Other RESULT
								// subscribers got the per-checker status callbacks, but not
								// result().
								rd1.result(uri, addr_err_l, generalStatus);
								return;
							}
							
							// Without any RESPONSE subscriber, no result callback runs at all, not
							// even rd1's.
							Map<Object, List<DeliveredInterface> >responseMap = ourListeners.get(createKey(target, action, Intent.RESPONSE));
							if(responseMap != null){
								List<DeliveredInterface> list = new ArrayList<DeliveredInterface>();
								for(List<DeliveredInterface> l: responseMap.values()){
									list.addAll(l);
								}
								// Each responder runs on its own thread, and the dispatcher waits
								// on this latch. The status array is a one-element holder because
								// the runnables can only capture final locals.
								final CountDownLatch locker = new CountDownLatch(list.size());
								final Response.Status[] status = new Response.Status[1];
								status[0] = Response.Status.OK;
								final List<Uri> addr_list = Collections.synchronizedList(new ArrayList<Uri>());
								for(final DeliveredInterface callback: list){
									Runnable responseRunnable = new Runnable() {
										public void run() {
											try {
												Uri send_result = callback.response(uri);
												addr_list.add(send_result);
												rd1.receiveStatus(callback.address(), callback.status(),send_result);
												for(DeliveredInterface ro:  result_list){
                                                    ro.receiveStatus(callback.address(), callback.status(),send_result);
												}
												rd1.exeStatusFeedback(callback.address(), callback.status(),send_result);
												for(DeliveredInterface ro:  result_list){
                                                    ro.exeStatusFeedback(callback.address(), callback.status(),send_result);
												}
												// The worst responder status wins, so one ERROR
												// among several OK responses makes the whole request
												// ERROR. Responders run at once, so the merge is locked.
												synchronized (status) {
													status[0] = callback.status().ordinal() > status[0].ordinal() ? callback.status(): status[0];
												}
											} catch (IllegalStateException e) {
												Log.e("fpvvm uridelivery", callback.address().toString());
												e.printStackTrace();
											} finally {
												// The count drops after the response and its
												// callbacks, and also when the responder throws, so
												// the wait below does not run the full 60 seconds.
												locker.countDown();
											}
										}
									};
									// Each thread is named after the responder address, which
									// helps identify it in thread dumps.
									new Thread(responseRunnable, callback.address().toString()).start();
								}
								try {
									// The return value is ignored. After 60 seconds, results are
									// reported with whatever responses arrived so far, and
									// responders still running may add to addr_list afterwards.
									locker.await(60, TimeUnit.SECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Response.Status exeStatus = status[0] ;


								// result() runs for rd1 and every RESULT subscriber before any
								// exeResultFeedback, so feedback always follows a complete round
								// of results.
								rd1.result(uri, addr_list,exeStatus);
								for(DeliveredInterface ro:  result_list){
									ro.result(uri, addr_list,exeStatus);
								}

								rd1.exeResultFeedback(uri, addr_list,exeStatus);
								for(DeliveredInterface ro:  result_list){
									ro.exeResultFeedback(uri, addr_list,exeStatus);
								}
							}
							// Deferred discard requests are applied only now, after every snapshot
							// list is no longer needed. A listener that another instance registered
							// is not among this one's destinations, so it is removed from the
							// registry lists directly.
							AbsBasedDelivered.processDiscardRequests(new ForEach<DeliveredInterface>() {
								@Override
								public void each(DeliveredInterface object) {
									if(!discard(object)){
										for(Map<Object, List<DeliveredInterface>> map : ourListeners.values()){
											for(List<DeliveredInterface> l : map.values()){
												if(l.remove(object)) return;
											}
										}
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};
				// send() returns as soon as the work is queued. The returned URI identifies the
				// request, while results arrive later on the dispatcher or responder threads.
				ourDispatcher.execute(onRequest);
				return uri;
			}
			public <T> Sender add(String getter, T field) {
				builder.appendQueryParameter(getter, field.toString());
				return this;
			}
		};
	}

    /**
     * Creates the {@link Sender} object to send an {@link Intent#REQUEST} notice
     * @param info is a special object to present UriDelivery path
     * @param requParam The communicator object to handle the result code and/or decoding the special codes
     * @return The Sender
     */
	public Sender request(UriPath info, Result requParam) {
		return request(info.getTarget(), info.getAction(), requParam);
	}

	/**
	 * Generates information object to support unique personal key functionality
	 * @return The personal key object of this instance
	 */
	public Object personalKey() {
		return myObject;
	}

}
