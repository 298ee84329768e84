/*
 * Queues trace events and posts them to the server one at a time on a background thread. AddItem
 * lazily creates a queue bounded at 100 elements, timestamps the event, enqueues it, and starts
 * the worker when _WorkerRunning is false. The worker blocks on take, DoWork maps the TraceType to
 * a label and sends it with NearoxApi.PostTrace, and the worker pauses 500 ms after each element
 * until _StopWorker is set. Exceptions are logged rather than rethrown, so an event whose enqueue
 * or post fails is dropped.
 */
package com.fenvebex.common;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NearoxTrace {

	public enum TraceType {
		START, STOP, CUSTOM, ACTIVITYSTART, ACTIVITYLEAVE, CLICK, CRASH, RADIOSTART, RADIOEND, BANNERCLICK, IMAGEOPEN, SEARCH, PROFILEVIEW, UNKNOWN
	}

	private static BlockingQueue<TraceElement> _Queue = null;
	private static boolean _WorkerRunning = false;
	private static boolean _StopWorker = false;

	public static void AddItem(TraceType traceType, String traceName,
			String traceInfo, boolean debugLog) {
		try {
			synchronized (NearoxTrace.class) {
				if (_Queue == null)
					_Queue = new ArrayBlockingQueue<TraceElement>(100);
			}
			
			Date now = new Date();
			
			// add throws IllegalStateException when all 100 slots are taken; the catch below logs
			// it and the event is lost.
			_Queue.add(new TraceElement(now, traceType, traceName, traceInfo,
					debugLog));
			RunWorker();
		} catch (Exception exc) {
			CommonBase.DebugLog("NearoxTrace", exc);
		}
	}

	private static void RunWorker() {
		// The flag makes later calls reuse the running thread rather than start another.
		if (_WorkerRunning == false) {
			_WorkerRunning = true;

			Thread workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!_StopWorker) {
							try {
								TraceElement currentElement = _Queue.take(); // this
																				// blocks
																				// until
																				// something
																				// is
																				// in
								DoWork(currentElement);
							} catch (Exception exc) {
								CommonBase.DebugLog("NearoxTrace", exc);
							}
							// The sleep paces posting to at most about two elements per second.
							Thread.sleep(500);
						}
						// Clearing the flag lets the next AddItem start a fresh worker.
						_WorkerRunning = false;
					} catch (Exception exc) {
						_WorkerRunning = false;
						CommonBase.DebugLog("NearoxTrace", exc);
					}
				}
			});
			workerThread.start();
		}
	}

	private static void DoWork(TraceElement element) {
		try {
			String traceTypeString = "";

			// UNKNOWN and any unmapped value leave the label as an empty string.
			switch (element.traceType) {
			case START:
				traceTypeString = "START";
				break;
			case STOP:
				traceTypeString = "STOP";
				break;
			case CUSTOM:
				traceTypeString = "CUSTOM";
				break;
			case ACTIVITYSTART:
				traceTypeString = "ACTIVITY-START";
				break;
			case ACTIVITYLEAVE:
				traceTypeString = "ACTIVITY-LEAVE";
				break;
			case CLICK:
				traceTypeString = "CLICK";
				break;
			case CRASH:
				traceTypeString = "CRASH";
				break;
			case RADIOSTART:
				traceTypeString = "RADIO-START";
				break;
			case RADIOEND:
				traceTypeString = "RADIO-END";
				break;
			case BANNERCLICK:
				traceTypeString = "BANNERCLICK";
				break;
			case IMAGEOPEN:
				traceTypeString = "IMAGE-OPEN";
				break;
			case SEARCH:
				traceTypeString = "SEARCH";
				break;
			case PROFILEVIEW:
				traceTypeString = "PROFILE-VIEW";
				break;
			case UNKNOWN:
			default:
				break;
			}

			CommonBase.DebugLog("NearoxTrace", "Post: " + traceTypeString);

			String result = NearoxApi.PostTrace(element.created, traceTypeString, element.traceName, element.traceInfo, element.DebugLog);

			CommonBase.DebugLog("NearoxTrace", "Result: " + result);

		} catch (Exception exc) {
			CommonBase.DebugLog("NearoxTrace", exc);
		}
	}

	/**
	 * One AddItem call's data, carrying its creation time so the post reports when the event
	 * happened rather than when the worker sent it.
	 */
	static class TraceElement {
		public Date created;
		public TraceType traceType;
		public String traceName;
		public String traceInfo;
		public boolean DebugLog;

		public TraceElement(Date created, TraceType traceType, String traceName,
				String traceInfo, boolean debugLog) {
			this.created = created;
			this.traceType = traceType;
			this.traceName = traceName;
			this.traceInfo = traceInfo;
			this.DebugLog = debugLog;
		}
	}
}
