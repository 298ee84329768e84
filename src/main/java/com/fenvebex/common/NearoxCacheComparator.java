/*
 * Orders image cache elements for loading by a rank from 0 to 4, with lower ranks first.
 */
package com.fenvebex.common;

import java.util.Comparator;

public class NearoxCacheComparator implements Comparator<NearoxCacheElement>
{
	@Override
    public int compare(final NearoxCacheElement a, final NearoxCacheElement b)
    {
		// Lower value means higher loading priority
		int priorityB = 0;
		// Rank 1 is a full image of the profile named by CachePriorityProfileIdentifier, matched
		// by ProfileId or the profile map's identifier. Rank 2 is a thumbnail, rank 3 the first
		// full image and rank 4 any other full image; other types keep 0.
		if (b.ImageType == "imagefull" && CommonBase.CachePriorityProfileIdentifier != null && ((b.ProfileId != null && b.ProfileId.equals(CommonBase.CachePriorityProfileIdentifier)) || (b.Profile != null && b.Profile.get("identifier").toString().equals(CommonBase.CachePriorityProfileIdentifier))))
			priorityB = 1;
		else if (b.ImageType == "imagethumb")
			priorityB = 2;
		else if (b.ImageType == "imagefull" && b.ImagePosition == 0)
			priorityB = 3;
		else if (b.ImageType == "imagefull")
			priorityB = 4;

		int priorityA = 0;
		if (a.ImageType == "imagefull" && CommonBase.CachePriorityProfileIdentifier != null && ((a.ProfileId != null && a.ProfileId.equals(CommonBase.CachePriorityProfileIdentifier)) || (a.Profile != null && a.Profile.get("identifier").toString().equals(CommonBase.CachePriorityProfileIdentifier))))
			priorityA = 1;
		else if (a.ImageType == "imagethumb")
			priorityA = 2;
		else if (a.ImageType == "imagefull" && a.ImagePosition == 0)
			priorityA = 3;
		else if (a.ImageType == "imagefull")
			priorityA = 4;
		
        // Ranks sort ascending: thumbnail a (2) against first full image b (3) gives -1, so a
        // loads first.
        return priorityB < priorityA ? 1 : (priorityA < priorityB ? -1 : 0);
    }
}
