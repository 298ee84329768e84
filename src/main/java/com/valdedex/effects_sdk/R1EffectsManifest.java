/*
 * Holds a manifest's effect packs grouped by pack type and keeps them current from two sources:
 * another manifest, whose paid, downloaded and asset state is folded in, and the store's billing
 * service, which fills in each paid pack's price and any existing purchase. The store step
 * collects the paid store ids and starts billing setup asynchronously. It then writes the results
 * back into the same Pack objects held in allPacks.
 */
package com.valdedex.effects_sdk;

import com.valdedex.effects_sdk.playstoreutil.IabException;
import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Inventory;
import com.valdedex.effects_sdk.playstoreutil.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class R1EffectsManifest
{	
	static R1Logger logger = new R1Logger("R1EffectsManifest");

	protected String id;

	protected String application_id;
	

	/**
	 * Pack lists keyed by pack type. Merging touches only the types in Pack.ALL_PACK_TYPES, while
	 * the store lookups walk every key present.
	 */
	protected HashMap <String,List<Pack>> allPacks = new HashMap <String,List<Pack>>();
		
	/**
	 * Merges the other manifest's packs into this one, type by type. A type that either
	 * manifest has no list for is skipped.
	 */
	protected void mergeWithManifest(R1EffectsManifest other)
	{
		for(String type: Pack.ALL_PACK_TYPES)
		{
			List<Pack>other_packs = other.allPacks.get(type);
			List<Pack> my_packs = allPacks.get(type);
			
			
			if(other_packs != null && my_packs != null)
				for(Pack other_pack : other_packs)
				{
					// paid, downloaded packs replace the local entry (or are added)
					if(other_pack.paid && other_pack.downloaded)
					{
						// Matching relies on Pack equality. A match is swapped for the incoming
						// pack at the same index, so list order is kept; a pack with no match is
						// appended at the end.
						if(my_packs.contains(other_pack))
						{
							int index = my_packs.indexOf(other_pack);
							my_packs.remove(index);
							my_packs.add(index, other_pack);
						}
						else
							my_packs.add(other_pack);
					}
					else
					{
						// A free pack that is not auto-downloaded and already exists locally keeps
						// the local object, and the incoming pack is merged into it. Packs missing
						// from the local list are never added on this branch.
						if(!other_pack.paid && !other_pack.auto_download && other_pack.downloaded && my_packs.contains(other_pack))
						{
							Pack my_pack = my_packs.get(my_packs.indexOf(other_pack));
							my_pack.mergePacks(other_pack);
						}
					}
					
					
					// Runs for every incoming pack after the branches above. If the first branch
					// just swapped the pack in, the local entry is that same object.
					if(other_pack.assetsDownloaded && my_packs.contains(other_pack))
					{
						int index = my_packs.indexOf(other_pack);
						Pack my_pack = my_packs.get(index);
						
						my_pack.assetsDownloaded = true;
					}
				}
				

		}
	}
	
	/**
	 * Returns the first pack, across all types, whose store id equals the sku, or null when none
	 * does. The sku must be non-null.
	 */
	private Pack findPackFromSku(String sku)
	{
		for(String type: allPacks.keySet())
		{
			for(Pack pack: allPacks.get(type))
			{
				if(sku.equals(pack.store_id))
					return pack;
			}
		}
		return null;
	}
	
	/**
	 * Only paid packs contribute their store id, so a manifest with only free packs yields an
	 * empty list.
	 */
	public List<String> getAllSkus()
	{
		ArrayList<String> ret = new ArrayList<String>();
		for(String type: allPacks.keySet())
		{
			List<Pack> packs = allPacks.get(type);
			for(Pack p: packs)
			{
				if(p.paid)
					ret.add(p.store_id);
			}
		}
		return ret;
	}
	
	protected void reconcileWithStore()
	{
        // Taken once, before setup starts, so the callback queries exactly these ids.
        final List<String> skus = getAllSkus();
        R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        final IabHelper billingHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());

		IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				try {
					
					if(result.isFailure()) {
						logger.warn("Iab setup not successful");
						billingHelper.dispose();
						return;
					}
                // The true flag asks the helper to fetch sku details as well as purchases, which
                // supplies the prices read below.
                Inventory inventory = billingHelper.queryInventory(true, skus);

                for(String sku:skus)
                {
                	
                	SkuDetails details = inventory.getSkuDetails(sku);
                	Pack p = findPackFromSku(sku);
                	if(p == null)
                	{
                		logger.error("findPackFromSku null for sku " + sku);
                		continue;
                	}
                	
                	if(details == null)
                	{
                		logger.warn("No details for sku " + sku + " pack " + p.name);
                		continue;
                	}
                	
                	p.price = details.getPrice();
                	// Overwritten on each run, so a sku with no recorded purchase clears any
                	// earlier value.
                	p.purchase = inventory.getPurchase(sku);
                	if(p.purchase != null)
                		logger.debug(p.name + " was previously purchased");
                		
                }
				}
				catch(IabException ex)
				{
					
				}
                // Reached after the loop or after an IabException, so the helper is disposed on
                // both paths. The setup-failure branch disposes before returning.
                billingHelper.dispose();

				
			}
		};
		
		
		// Setup is asynchronous, so this method returns before prices and purchases are filled in.
		billingHelper.startSetup(setupListener);
	}
}
