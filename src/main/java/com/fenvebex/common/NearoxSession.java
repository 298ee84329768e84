/*
 * Holds a server session id and its creation time in milliseconds. Each Initialise variant and
 * RefreshSession call NearoxApi.SessionInit, keep a reply longer than three characters as the id
 * and return 200, and otherwise parse the short reply as a status code and return it. Exceptions,
 * including a short reply that is not numeric, give -1; the two paths without credentials give -2
 * for an unknown host.
 */
package com.fenvebex.common;

import java.net.UnknownHostException;
import java.util.Date;

public class NearoxSession {

	private String _SessionId = null;
	public String SessionId()
	{
		return _SessionId;
	}
	public long SessionCreated = 0;
	
	public NearoxSession() {

	}

	public int Initialise() {

		int result = -1;

		try {

			String session = NearoxApi.SessionInit(null, null);

			// A 421 or 500 reply gets one retry through the parameterless SessionInit overload.
			if (session.equals("421") || session.equals("500"))
				session = NearoxApi.SessionInit();

			if (session.length() > 3) {
				_SessionId = session;
				SessionCreated = new Date().getTime();
				return 200;
			} else
				result = Integer.parseInt(session);
		} catch (Exception exc) {
			if (exc instanceof UnknownHostException)
				return -2;
			CommonBase.DebugLog(null, exc);
			result = -1;
		}

		return result;
	}
	
	public int RefreshSession() {
		try{
			
			// Refreshes only once the session in CommonBase.CurrentSession is over 12 hours
			// (1000*60*60*12 = 43,200,000 ms) old; a younger session falls through to return -1.
			if(CommonBase.CurrentSession.SessionCreated + (1000 * 60 * 60 * 12) < new Date().getTime())
			{
				String session = NearoxApi.SessionInit(null, null);

				if (session.equals("421") || session.equals("500"))
					session = NearoxApi.SessionInit();

				if (session.length() > 3) {
					_SessionId = session;
					SessionCreated = new Date().getTime();
					return 200;
				} else
					return Integer.parseInt(session);
			}
		}
		 catch (Exception exc) {
			if (exc instanceof UnknownHostException)
				return -2;
			CommonBase.DebugLog(null, exc);
			
		}
		return -1;
	}

	public int Initialise(String email, String password) {

		int result = -1;

		try {
			String session = NearoxApi.SessionInit(email, password);

			if (session.length() > 3) {
				_SessionId = session;
				SessionCreated = new Date().getTime();
				return 200;
			} else
				result = Integer.parseInt(session);
		} catch (Exception exc) {
			CommonBase.DebugLog(null, exc);
			result = -1;
		}

		return result;
	}

	/**
	 * Adopts an existing id without any server call and leaves SessionCreated unchanged.
	 */
	public int Initialise(String session) {
		_SessionId = session;
		return 200;
	}
}
