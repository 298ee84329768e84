/*
 * Accumulates loaded customers in Items and, for grid display, groups their indexes into Rows of
 * RowSize slots, with a banner marker every bannerposition profiles, counting across calls through
 * ProfileCount. AddProfiles only appends to Items, while AddProfilesWithBanners also builds Rows
 * and stamps each customer's profileIndex. The Get methods walk Items for instances whose class is
 * exactly FenvebexCustomer.
 */
package com.fenvebex.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProfileListObject {
	private int RowSize = 3;
	public int ProfileCount = 0;
	public ArrayList<FenvebexCustomer> Items = null;
	/**
	 * Each entry is either an int[] of Items indexes with -1 for empty slots, or the Integer 0
	 * marking a banner row.
	 */
	public ArrayList Rows = null;
	public String Search = null;
	public boolean IsCached = false;
	public Date FetchedDate = null;
	public HashMap<String, String> LoadedLocation = null;
	private static Location _CurrentLocation = null;

	
	public static void ResetLocation() {
		_CurrentLocation = null;
	}
	
	/**
	 * Builds a Location from the geo_lat and geo_lng of CommonBase.GetLocation(false), or returns
	 * null when that map is null.
	 */
	private static Location CurrentLocation() {
		Map location = CommonBase.GetLocation(false);
		Location c = null;
		if (location != null) {
			c = new Location("SELECTED"); 
			c.setLatitude(Double.parseDouble(location.get("geo_lat").toString()));
			c.setLongitude(Double.parseDouble(location.get("geo_lng").toString())); 
		}
		return c;
	}

	public void AddProfiles(ArrayList<FenvebexCustomer> profiles) {
		if(Items == null) {
			Items = new ArrayList<FenvebexCustomer>();
		}
		for(int i=0; i<profiles.size(); i++)
		{
			Items.add(profiles.get(i));
			ProfileCount++;
		} 
	}

	public void AddProfilesWithBanners(ArrayList<FenvebexCustomer> profiles, int bannerposition){
		AddProfilesWithBanners(profiles, bannerposition, 3);
	}
	
	public void AddProfilesWithBanners(ArrayList<FenvebexCustomer> profiles, int bannerposition, int rowsize) {
		if(Items == null) {
			Items = new ArrayList<FenvebexCustomer>();
		}
		if(Rows == null) {
			Rows = new ArrayList<Object>();
		}
		RowSize = rowsize;
		if(profiles != null) {
			HashMap<String, String> empty_ad_row = new HashMap<String, String>();
			empty_ad_row.put("type", "banner");
			
			int[] row = new int[rowsize];
			int item = 0;
			
			for(int r= 0; r<row.length; r++) {
				row[r] = -1;
			}
			
			int row_offset = ProfileCount;
			// This makes banner_offset ProfileCount modulo bannerposition, so spacing carries
			// across calls. Example: ProfileCount 25 and bannerposition 10 give 0.5 * 10 = 5, so
			// the first banner comes before batch item 5 (overall item 30).
			float banner_offset = ((float)row_offset / (float)bannerposition % 1);
			banner_offset = Math.round(banner_offset * bannerposition);
			_CurrentLocation = CurrentLocation();
			for(int i=0; i<profiles.size(); i++)
			{
				//empty ad row at banner position
				if((i + banner_offset) == bannerposition) {
					// A partly filled row is flushed first so the banner sits on its own row.
					if(item > 0) {
						Rows.add(row);
						row = new int[rowsize];
						for(int r= 0; r<row.length; r++) {
							row[r] = -1;
						}
						item = 0;
					}
					Rows.add(0);
					
					//correction for next banner position calculation
					banner_offset = (0 - (bannerposition - banner_offset));
				}
				
				profiles.get(i).profileIndex = String.valueOf(ProfileCount);
				Items.add(profiles.get(i));
				ProfileCount++;

				if(item == RowSize - 1) {
					row[item] = row_offset + i;
					Rows.add(row);
					row = new int[rowsize];
					for(int r= 0; r<row.length; r++) {
						row[r] = -1;
					}
					item = 0;
				} else {
					row[item] = row_offset + i;
					item++;
				}
			} 
			// The trailing row is added only if it holds at least one profile.
			if(row[0] != -1) {
				Rows.add(row);
			}
		}
	}
	
	public ArrayList<FenvebexCustomer> GetProfilesOnly() {
		if(Items != null) {
			ArrayList<FenvebexCustomer> profiles = new ArrayList<FenvebexCustomer>(); 
			
			for(int i = 0; i < Items.size(); i++) {
				  // This is an exact class match, so subclasses of FenvebexCustomer are skipped.
				  if(Items.get(i).getClass().equals(FenvebexCustomer.class)) {
					  profiles.add(Items.get(i));
				  }
			}
			return profiles;
		}
		return null;
	}
	
	public FenvebexCustomer GetNextProfile(int index) {
		if(Items != null) {
			if(index < Items.size()) {
				for(int i = index + 1; i < Items.size(); i++) {
					if(Items.get(i).getClass().equals(FenvebexCustomer.class)) {
						return Items.get(i);
					}
				}
			}
		}
		return null;
	}
	
	public FenvebexCustomer GetPrevProfile(int index) {
		if(Items != null) {
			if(index > 0) {
				// Returns null when index is 0 or greater than Items.size(), since the loop then
				// never runs.
				for(int i = index - 1; i >= 0 && i < Items.size(); i--) {
					if(Items.get(i).getClass().equals(FenvebexCustomer.class)) {
						return Items.get(i);
					}
				}
			}
		}
		return null;
	}
}
