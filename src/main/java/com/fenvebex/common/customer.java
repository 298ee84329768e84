/*
 * Holds four strings filled from a map by exact key names: keys other than these four are ignored
 * and absent keys leave their field null. Any exception, such as from a key mapped to null whose
 * toString throws, is printed and ends the loop, keeping the fields already set. finalize only
 * passes the call on to Object.finalize and prints any error it throws.
 */
package com.fenvebex.common;

import java.util.Map;

public class customer  {

	public String PicUrl;
	public String BannerAction;
	public String BannerId;
	public String ActionInfo;

	public customer() {
		PicUrl = null;
		BannerAction = null;
		BannerId = null;
		ActionInfo = null;
	}

	public customer(Map Cust) {
		try {
			if (Cust != null) {
				for (Object key : Cust.keySet()) {
					if ("BannerId".equals(key)) {
						this.BannerId = Cust.get(key).toString();
					}
					if ("BannerAction".equals(key)) {
						this.BannerAction = Cust.get(key).toString();
					}
					if ("PicUrl".equals(key)) {
						this.PicUrl = Cust.get(key).toString();
					}
					if ("ActionInfo".equals(key)) {
						this.ActionInfo = Cust.get(key).toString();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
