/*
 * Builds a new screen fragment from its name, for a caller that knows screens only by string. The
 * name goes through one chain of exact, case-sensitive comparisons. Seven of the screens also
 * receive the caller's parameter map; the rest are built with no arguments and ignore it. A name
 * that matches no branch, or a constructor that throws, yields null, so callers must handle a null
 * result.
 */
package com.fenvebex.fragments;

import android.support.v4.app.Fragment;

import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;

import java.util.HashMap;

public class FenvebexFragments  {

	public static Fragment GetNewFragmentInstance(String pFragmentName, HashMap<String, Object> pParameter) {
		
		// Stays null unless a branch matches, so an unknown name such as "goodies" (wrong case)
		// falls through and null is returned.
		BaseFragment retVal = null;		
			
		try {
				// A null pFragmentName throws NullPointerException here; the catch below logs it
				// and the method returns null.
				if (pFragmentName.equals("Goodies")) {
	            	// Goodies, Chat, RadioPlayer, GalleryWebViewer, MessageLikes,
	            	// PublicWallComments and ProfilePostings get pParameter; whatever each
	            	// constructor requires of the map is not checked here.
	            	retVal = new Goodies(pParameter);
	            } else if (pFragmentName.equals("Visitors")) {
	            	retVal = new Visitors();
	            } else if (pFragmentName.equals("PublicWall")) {
	            	retVal = new PublicWall();
	            } else if (pFragmentName.equals("MyWall")) {
	            	retVal = new MyWall();
	            } else if (pFragmentName.equals("CommunityUsers")) {
					retVal = new CommunityUsers();
				} else if (pFragmentName.equals("CommunityFilter")) {
					retVal = new CommunityFilter();
				} else if (pFragmentName.equals("RankMe")) {
					retVal = new RankMe();
				} else if (pFragmentName.equals("RankMeRanking")) {
					retVal = new RankMeRanking();
				} else if (pFragmentName.equals("MatchMeResults")) {
					retVal = new MatchMeResults();
				} else if (pFragmentName.equals("CommunityHighlights")) {
					retVal = new CommunityHighlights();
				} else if (pFragmentName.equals("Events")) {
					retVal = new Events();
				} else if (pFragmentName.equals("Locations")) {
					retVal = new Locations();
				} else if (pFragmentName.equals("Galleries")) {
					retVal = new Galleries();
				} else if (pFragmentName.equals("CreatePoi")) {
					retVal = new CreatePoi();
				} else if (pFragmentName.equals("Radio")) {
					retVal = new Radio();					
				} else if (pFragmentName.equals("MyProfile")) {
					retVal = new MyProfile();
				} else if (pFragmentName.equals("MyStatus")) {
					retVal = new MyStatus();
				} else if (pFragmentName.equals("Chat")) {
					retVal = new Chat(pParameter);
				} else if (pFragmentName.equals("Blackout")) {
					retVal = new Blackout();
				} else if (pFragmentName.equals("ProfileDeleted")) {
					retVal = new ProfileDeleted();					
				} else if (pFragmentName.equals("ProfileFollowers")) {
					retVal = new ProfileFollowers();					
				} else if (pFragmentName.equals("Radio")) {
					retVal = new Radio();
				} else if (pFragmentName.equals("Debug")) {
					retVal = new Debug();
				} else if (pFragmentName.equals("RadioPlayer")) {
					retVal = new RadioPlayer(pParameter);
				} else if (pFragmentName.equals("GalleryWebViewer")) {
					retVal = new GalleryWebViewer(pParameter);
				}
				// ==== MY PROFILE ====	
				else if (pFragmentName.equals("MyProfileInterests")) {
					retVal = new MyProfileInterests();
				} else if (pFragmentName.equals("MyProfileSettings")) {
					retVal = new MyProfileSettings();
				} else if (pFragmentName.equals("MyProfilePositions")) {
					retVal = new MyProfilePositions();
				} else if (pFragmentName.equals("MyProfileAboutMe")) {
					retVal = new MyProfileAboutMe();
				} else if (pFragmentName.equals("MyProfileAccess")) {
					retVal = new MyProfileAccess();
				} else if (pFragmentName.equals("MyProfileAccount")) {
					retVal = new MyProfileAccount();
				} else if (pFragmentName.equals("SystemSettings")) {
					retVal = new SystemSettings();
				}				
				else if (pFragmentName.equals("ContactsBlocked")) {
					retVal = new ContactsBlocked();
				} else if (pFragmentName.equals("Help")) {
					retVal = new Help();
				} else if (pFragmentName.equals("MyProfileImagesGrid")) {
					retVal = new MyProfileImagesGrid();
				} else if (pFragmentName.equals("MessageLikes")) {
					retVal = new MessageLikes(pParameter);
				}else if (pFragmentName.equals("PublicWallComments")) {
					retVal = new PublicWallComments(pParameter);
				}else if (pFragmentName.equals("PublicWallChannels")) {
					// "PublicWallChannels" and "Channels" both produce a Channels fragment, so
					// either name opens the same screen.
					retVal = new Channels();
				}else if (pFragmentName.equals("Channels")) {
					retVal = new Channels();
				}else if (pFragmentName.equals("ProfilePostings")) {
					retVal = new ProfilePostings(pParameter);
				}else if (pFragmentName.equals("ChatOverview")) {
					retVal = new ChatOverview();
				}
				
		} catch (Exception e) {
			// A constructor failure is logged under this tag and not rethrown; the caller only
			// sees null.
			CommonBase.DebugLog("FenvebexFragments", e);
			// Resets the result so a partly handled failure never returns a fragment.
			retVal = null;
		}
				
		return retVal;
	}
		
}
