/*
 * Holds serializable lists of activities and messages and refreshes them: each entry's Update is
 * called, and activities also get their sender profiles through one batched ProfileCache lookup.
 */
package com.fenvebex.common;

import java.io.Serializable;
import java.util.ArrayList;

public class FenvebexActivityWrapper implements Serializable {

	public ArrayList<FenvebexMessage> activities = null;
	public ArrayList<FenvebexMessage> messages = null;

	public void UpdateActivities() {

		try {
			
			String list = "";

			for (FenvebexMessage m : activities) {

				m.Update();
				list = list + m.sender_id + ",";
				
			}
			
			if (!list.equals("")) {

				// The substring drops the trailing comma, so senders a and b build "a,b," and the
				// lookup gets "a,b"; each returned profile is then set on every activity whose
				// sender_id matches its identifier.
				ArrayList<FenvebexCustomer> profiles = ProfileCache.GetProfiles(list.substring(0,list.length() - 1), false, false);

				for (FenvebexCustomer c : profiles) {
					
					for (FenvebexMessage m : activities)	{
						if (m.sender_id.equals(c.identifier)) {
							m.Profile = c;
						}
					}

				}
				
			}
			
		} catch (Exception e) {
			// Any exception ends the pass here and is only logged, so later activities may keep
			// their old state.
			CommonBase.DebugLog("FenvebexActivityWrapper", e);
		}

	}


	public void UpdateMessages() {

		for (FenvebexMessage m : messages) {
			m.Update();
		}

	}

}
