/*
 * Runs in-app billing through a helper shared in CommonBase.IABHelper: construction creates the
 * helper and starts asynchronous setup, and a successful setup queries the owned inventory.
 * Purchase launches a one-time or subscription flow whose result comes back, via
 * HandleActivityResult, to mPurchaseFinishedListener, which checks the payload and posts the
 * purchase to the server on a background task. RestorePurchases queries the inventory again with
 * _Restoring set, and AsyncCheckInventory submits owned products to the server.
 * CommonBase.WaitingForPurchaseResult is raised when a flow or restore starts and cleared when
 * either listener fires, and outcomes reach the caller only through the registered
 * PurchaseListener.
 */
package com.fenvebex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenvebex.purchase.IabHelper;
import com.fenvebex.purchase.IabResult;
import com.fenvebex.purchase.Inventory;
import com.fenvebex.purchase.Purchase;
import com.fenvebex.purchase.SkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PurchaseManager {

	private static final String TAG = "PurchaseManager";
	private String _PackageName = "";
	/**
	 * Request code handed to the purchase flow; HandleActivityResult must be given the same code
	 * for the helper to claim the result.
	 */
	private static final int RC_REQUEST = 10001;
	private Context _Context = null;
	/**
	 * Set by RestorePurchases and read by the next inventory result, which passes it to
	 * AsyncCheckInventory and clears it, so the query started after setup runs with false.
	 */
	private boolean _Restoring = false;
	
	public interface PurchaseListener
	{
	    public void onPurchaseSuccess();
	    public void onPurchaseFailed(int ResponseCode, String ErrorMsg);
	    public void onPurchaseRestored();
	    public void onPurchaseRestoreFailed();
	}

	/**
	 * Null until setOnPurchaseListener is called; every callback site checks for null, so results
	 * are dropped without notice when no listener is set.
	 */
	private PurchaseListener _PurchaseListener = null;
	
	public void setOnPurchaseListener(PurchaseListener listener) {
		_PurchaseListener = listener;
	}	
	
	/**
	 * Exceptions during initialisation are logged and swallowed, so construction always returns;
	 * the context must be an Activity, since Purchase casts it to one.
	 */
	public PurchaseManager(String AppPackageName, Context ctx)	{
		try {
			
			_Context = ctx;
			_PackageName = AppPackageName;
			
			InitialiseIAB();
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	}


	private void InitialiseIAB() {

		try {
			// create the helper, passing it our context and the public key to verify signatures with 		
			CommonBase.DebugLog(TAG, "Creating IAB helper.");
			// Overwrites the shared helper, so every PurchaseManager instance works through the
			// helper created most recently.
			CommonBase.IABHelper = new IabHelper(_Context, CommonBase.GooglePublicKey);
			CommonBase.IABHelper.enableDebugLogging(false);
			
			// start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        CommonBase.DebugLog(TAG, "Starting setup.");
	        CommonBase.IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	                    public void onIabSetupFinished(IabResult result) {

	                		try {
	                    	
		                        CommonBase.DebugLog(TAG, "Setup finished.");
	
		                        // A failed setup queries no inventory and reports nothing to the
		                        // listener.
		                        if (!result.isSuccess()) {
		                            // Oh noes, there was a problem.
		                        	CommonBase.DebugLog(TAG, "Problem setting up in-app billing: " + result);
	
		                            return;
		                        }
	
		                        // Have we been disposed of in the meantime? If so, quit.
		                        if (CommonBase.IABHelper == null) return;
	
		                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
		                        CommonBase.DebugLog(TAG, "Setup successful. Querying inventory.");
		                        // Runs with _Restoring false unless RestorePurchases was called in
		                        // the meantime, so at startup only goodies not yet subscribed to
		                        // are checked.
		                        CommonBase.IABHelper.queryInventoryAsync(mGotInventoryListener);
	                		
	                		} catch (Exception e) {
	                			CommonBase.DebugLog(TAG, e);
	                		}
	                    }
	                });			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	
	}

	/**
	 * Disposing first releases the old helper before InitialiseIAB overwrites the shared field; in
	 * the reverse order the old helper would no longer be reachable for disposal.
	 */
	public void Reset() {

		try {
			// very important:
			// Call dispose()
			if (CommonBase.IABHelper != null) CommonBase.IABHelper.dispose();

			// Then initialise an new object
			InitialiseIAB();

		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		
	}

	public void Purchase(String ProductId, String ProductType) {

		try {
			
			// Cleared again when mPurchaseFinishedListener fires.
			CommonBase.WaitingForPurchaseResult = true;
			
			CommonBase.DebugLog(TAG, "PURCHASE " + ProductId);
			
			// The type test ignores case, so "subs" or "SUBS" starts a subscription flow and any
			// other value, including an empty string, a one-time purchase; a null type throws and
			// is only logged.
			if (ProductType.toLowerCase().equals("subs")) {
				CommonBase.IABHelper.launchSubscriptionPurchaseFlow(
						(Activity) _Context, 
						ProductId, 
						RC_REQUEST,
						mPurchaseFinishedListener, 
						generateDeveloperPayload(ProductId));
			} else {
				CommonBase.IABHelper.launchPurchaseFlow(
						(Activity) _Context, 
						ProductId, 
						RC_REQUEST,
						mPurchaseFinishedListener, 
						generateDeveloperPayload(ProductId));
			}			
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	
	}

	/**
	 * Must be called from the owning Activity's onActivityResult so the helper can finish a flow
	 * and call mPurchaseFinishedListener; the return value tells whether the helper handled the
	 * result.
	 */
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
	
		return CommonBase.IABHelper.handleActivityResult(requestCode, resultCode, data);
		
	}

	public void RestorePurchases() {

		try {

			_Restoring = true;
			CommonBase.WaitingForPurchaseResult = true;
			
			CommonBase.DebugLog(TAG, "RestorePurchases");
			CommonBase.IABHelper.queryInventoryAsync(mGotInventoryListener);
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	
	}

	public String GetSKUPrice(String ProductId)  {
		
		String Result = null;
		
		try {			
			List<String> list = new ArrayList<String>();
			list.add(ProductId);
			
			// Synchronous query that also fetches SKU details for this one product; any failure,
			// including an unknown product, leaves the result null.
			Inventory inv = CommonBase.IABHelper.queryInventory(true, list);
			
			SkuDetails Product = inv.getSkuDetails(ProductId);
			Result = Product.getPrice();
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		
		return Result;
	}
	
	public HashMap<String, String> GetSKUDetails(String ProductId) {

		HashMap<String, String> Result = null;
		
		try {			
			List<String> list = new ArrayList<String>();
			list.add(ProductId);
			
			Inventory inv = CommonBase.IABHelper.queryInventory(true, list);			
			SkuDetails Product = inv.getSkuDetails(ProductId);
			
			// Filled under five fixed keys; if the query throws before this line, null is
			// returned.
			Result = new HashMap<String, String>();
			
			Result.put("productId", Product.getSku());
			Result.put("type", Product.getType());
			Result.put("price", Product.getPrice());
			Result.put("title", Product.getTitle());
			Result.put("description", Product.getDescription());
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		
		return Result;
	}
	
	private String generateDeveloperPayload(String ProductId) {

		String Payload = null;
		
		try {

			// The payload has the shape {"identifier":profile
			// id,"product_id":sku,"buydate":milliseconds as a string,"deviceuuid":device id}; if
			// building it fails, null is returned.
			JSONObject jObjectData = new JSONObject();
			jObjectData.put("identifier", CommonBase.MyProfile.identifier);
			jObjectData.put("product_id", ProductId);
			jObjectData.put("buydate", String.valueOf((new Date()).getTime()));
			jObjectData.put("deviceuuid", CommonBase.DeviceUDID);
			
			Payload = jObjectData.toString();

		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
			
		return Payload;
	}	
	
	private boolean verifyDeveloperPayload(Purchase p) {

		boolean Result = false;
		
		try {

			String payload = p.getDeveloperPayload();
			JSONObject jObject = new JSONObject(payload);
			
			String JSONMemberId = jObject.getString("identifier");
			
			// Only the identifier is compared with the current profile; product_id, buydate and
			// deviceuuid are not checked here, and a missing or unparsable payload gives false.
			if (JSONMemberId.equals(CommonBase.MyProfile.identifier)) Result = true;
			
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}

		return Result;
	}

	/**
	 * Shared by the setup query and RestorePurchases; WaitingForPurchaseResult is cleared before
	 * the try, so it drops even on an early return or an exception.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

	    	// reset in any case
	    	CommonBase.WaitingForPurchaseResult = false;

	    	try {
	    	
		        CommonBase.DebugLog(TAG, "Query inventory finished.");
		
		        // Have we been disposed of in the meantime? If so, quit.
		        if (CommonBase.IABHelper == null) return;
		        
		        // Is it a failure?
		        if (result.isFailure()) {
		        	CommonBase.DebugLog(TAG, "Failed to query inventory: " + result);
		            return;
		        }
		
		        CommonBase.DebugLog(TAG, "Query inventory was successful.");
		
		        /*
		         * Check for items we own.
		         */
		        
		        AsyncCheckInventory AsyncTask = new AsyncCheckInventory();		        
		        // Server calls run off the UI thread; _Restoring is passed by value, so clearing
		        // it on the next line does not change this task.
		        AsyncTask.execute(inventory, _Restoring);
		        
		        _Restoring = false;
		        
	    	} catch (Exception e) {
	    		CommonBase.DebugLog(TAG, e);
	    	}
	        
	    }
	};	
	
	public class AsyncCheckInventory extends AsyncTask<Object, Void, Object> {
	
		protected Object doInBackground(Object... params) {

			// Count starts at -1, becomes 0 when an inventory exists, then rises by one for each
			// purchase the server confirms with a non-empty receipt hash. Example: inventory
			// present and two goodies confirmed gives 2, while a missing inventory leaves -1,
			// which onPostExecute reports as a failed restore.
			int Count = -1;
			boolean PurchasedSomething = false;
			
			try {

				Inventory inventory = (Inventory) params[0];
				
				if (inventory != null) { Count++; }

				boolean doRestore = ((Boolean) params[1]);
				
				ArrayList<HashMap<String, Object>> Goodies = NearoxApi.GetGoodies();
				
				for (Object obj : Goodies) {
			
					HashMap<String, Object> Info = (HashMap<String, Object>) obj;
					
					// Outside a restore, goodies CurrentSync already counts as subscribed are
					// skipped; a restore checks every one again.
					if (doRestore || !CommonBase.CurrentSync.IsSubscriptedTo(Info.get("RequestCode").toString(), null, null)) {

						Purchase premiumPurchase = inventory.getPurchase(Info.get("RequestCode").toString());
						
						if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {

							HashMap<String, Object> Data = NearoxApi.PurchaseInApp(premiumPurchase.getSku(), premiumPurchase.toString());
							
							if (Data != null) {
								if (!Data.get("PurchaseReceiptHash").equals("")) {
									Count++;
									PurchasedSomething = true;
								}
							}
							
						}					
														
					}

				}
				
				// Settings and stamps are synced once after the loop, and only if at least one
				// purchase was confirmed.
				if (PurchasedSomething) {
					
					CommonBase.CurrentSync.SyncSettings(); 
					CommonBase.Stamps = CommonBase.CurrentCache.SyncStamps();
				
				}

			} catch (Exception e) {
				CommonBase.DebugLog("Goodies", e);
			}

			return Count;
			
		}	      
	     
		@Override
		protected void onPreExecute() {
		}

		protected void onPostExecute(Object Result) {
		    
			CommonBase.DebugLog(TAG, "AsyncCheckInventory - " + (Result != null ? Result.toString() : "NULL") + " - PurchaseListener " + (_PurchaseListener == null ? "IS NULL" : "NOT NULL"));

			// Any count of 0 or more is reported as restored, even when nothing was bought, and
			// this fires after the startup inventory check too, not only after RestorePurchases.
			if (_PurchaseListener != null && (Integer) Result >= 0) {
				_PurchaseListener.onPurchaseRestored();
			} else if (_PurchaseListener != null && (Integer) Result < 0) {
				_PurchaseListener.onPurchaseRestoreFailed();
			}
			
		}
		
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

	    	// reset in any case
	    	CommonBase.WaitingForPurchaseResult = false;

	    	try {
	    		
		        CommonBase.DebugLog(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		
		        // if we were disposed of in the meantime, quit.
		        if (CommonBase.IABHelper == null) return;
		        
		        if (result.isFailure()) {
		        	CommonBase.DebugLog(TAG, "Error purchasing: " + result);
					if (_PurchaseListener != null) {
						_PurchaseListener.onPurchaseFailed(result.getResponse(), result.getMessage());
					}
		            return;
		        }
		        // A payload mismatch goes to onPurchaseFailed with the same result code and
		        // message used for a billing failure.
		        if (!verifyDeveloperPayload(purchase)) {
		        	CommonBase.DebugLog(TAG, "Error purchasing. Authenticity verification failed.");
					if (_PurchaseListener != null) {
						_PurchaseListener.onPurchaseFailed(result.getResponse(), result.getMessage());
					}
		            return;
		        }
		
		        CommonBase.DebugLog(TAG, "Purchase successful.");
		        
		        AsyncHandleBuy AsyncTask = new AsyncHandleBuy();
		        AsyncTask.execute(result, purchase);		        
		        
        	} catch (Exception e) {
        		CommonBase.DebugLog(TAG, e);
        	}

	    }
	};

	public class AsyncHandleBuy extends AsyncTask<Object, Void, Object> {
		
		protected Object doInBackground(Object... params) {

			// Becomes true once the server post and both syncs finish without throwing; the server
			// reply is not inspected.
			boolean Result = false;
			
			try {
			
				IabResult result = (IabResult) params[0];
				Purchase purchase = (Purchase) params[1];

				NearoxApi.PurchaseInApp(purchase.getSku(), purchase.toString());
				
				CommonBase.CurrentSync.SyncSettings(); 
				CommonBase.Stamps = CommonBase.CurrentCache.SyncStamps();

				Result = true;

			} catch (Exception e) {
				CommonBase.DebugLog("Goodies", e);
			}
			   
			return Result;
		}	      
	     
		@Override
		protected void onPreExecute() { }

		protected void onPostExecute(Object Result) {
		    
			if (_PurchaseListener != null && (Boolean) Result) {
				_PurchaseListener.onPurchaseSuccess();
			} else if (_PurchaseListener != null) {
				// A response code of -1 with an empty message marks a failure in this background
				// step rather than in billing.
				_PurchaseListener.onPurchaseFailed(-1, "");
			}
			
		}
		
	};

	
}
