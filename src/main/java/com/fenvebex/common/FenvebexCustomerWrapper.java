/*
 * Holds a list of customers and refreshes the derived display fields of each entry, such as
 * distance and activity minutes, in one call.
 */
package com.fenvebex.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * User Object for all returned User Informations
 *
 */
public class FenvebexCustomerWrapper implements Serializable {
	
	public ArrayList<FenvebexCustomer> users = null;
	
	public FenvebexCustomerWrapper () {
		
	}
	
	/**
	 * A null list is skipped, and entries already marked updated keep their earlier derived
	 * values.
	 */
	public void UpdateUsers() {
	   if (users != null) {
		   for (FenvebexCustomer u : users) {
			   u.Update();
		   }
	   }
	}
}
