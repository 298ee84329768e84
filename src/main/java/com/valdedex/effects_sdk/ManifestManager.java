/*
 * Loads, caches and fetches the effects manifest that lists the available packs, and answers
 * lookups on it. getInstance builds one instance whose constructor sets up a Gson with custom
 * adapters and restores any manifest cached in the default SharedPreferences. loadAvailablePacks
 * sends a Volley GET for the manifest. On success a background runnable parses it, merges it with
 * the existing manifest, reconciles it, saves it, queues asset downloads and then posts
 * PackListReady on the main thread. getPacksByType, getPackById and ready all read the active
 * manifest through the synchronized getManifest.
 */
package com.valdedex.effects_sdk;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class ManifestManager {
      /**
       * Tag put on the manifest request so that cancelManifestRequest can cancel it.
       */
      public static final String MANIFEST_FETCH = "ManifestFetch";
        /**
         * Preference key holding the time in milliseconds of the latest loadAvailablePacks call.
         */
        public static final String LAST_LAUNCH = "last_launch";

        /**
         * Preference key for the manifest JSON that storeManifestInSharedPrefs writes and the
         * constructor reads back.
         */
        private static final String PREF_CACHED_MANIFEST = "cachedmanifest";
        R1Logger logger = new R1Logger("Manifest Manager");
        private R1EffectsManifest activeManifest;
        private Gson gson;
        /**
         * Reset to false at the start of each loadAvailablePacks call, and set to true by the
         * manifest deserializer whenever a pack type has no entry in the parsed JSON.
         */
        private boolean manifestFetchReq;
        private String packIdOffer;
        private static ManifestManager sInstance;

        /**
         * Restoring the cached manifest here lets ready() return true before any network fetch.
         * The first getInstance call runs this, so R1PhotoEffectsSDK's manager and its
         * ApplicationContext must already exist by then.
         */
        private ManifestManager(){
        	GsonBuilder gsonBuilder = new GsonBuilder();
        	Type itemsList = new TypeToken<List<FilterAction>>(){}.getType();
        	gsonBuilder.registerTypeAdapter(itemsList, new FilterActionTypeAdapter());     
        	gsonBuilder.registerTypeAdapter(R1EffectsManifest.class, new ManifestTypeAdapter());
        	gsonBuilder.registerTypeAdapter(Pack.class, new PackTypeAdapter());
            // Only fields marked @Expose take part in reflective reading and writing.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        	gson = gsonBuilder.create();
        	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(R1PhotoEffectsSDK.getManager().ApplicationContext);
            if(prefs.contains(PREF_CACHED_MANIFEST)){

            	String cachedManifestString = prefs.getString(PREF_CACHED_MANIFEST, null);
                activeManifest = gson.fromJson(cachedManifestString, R1EffectsManifest.class);

            }
        	
        }
      
        /**
         * Clears every key in the default preferences file, not only this class's keys, so the
         * cached manifest and LAST_LAUNCH are removed along with anything else stored there.
         */
        public void clearSavedPreferences(){
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(R1PhotoEffectsSDK.getManager().ApplicationContext);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.clear();
        	editor.commit();
        }
        
        private class PackTypeAdapter implements JsonSerializer<Pack>{

			private Gson gson;
			protected PackTypeAdapter() {
				// Builds its own Gson without this adapter, because the outer Gson would route the
				// Pack back into serialize and recurse without end. FilterAction lists still go
				// through their custom adapter.
				GsonBuilder gsonBuilder = new GsonBuilder();
				Type filterActionList = new TypeToken<List<FilterAction>>() {}.getType();

		        	gsonBuilder.registerTypeAdapter(filterActionList, new FilterActionTypeAdapter());
		            gsonBuilder.excludeFieldsWithoutExposeAnnotation();

		            gson = gsonBuilder.create();
			}
			@Override
			public JsonElement serialize(Pack src, Type typeOfSrc,
					JsonSerializationContext context) {
				// packs without items are written without an "items" entry
				JsonObject packBase = gson.toJsonTree(src).getAsJsonObject();
				if(src.items.size() == 0){
					packBase.remove("items");
				}
				return packBase;
			}
        	
        }
        
        /**
         * Reads and writes a manifest laid out as id, application_id and one array of packs for
         * each type name in Pack.ALL_PACK_TYPES.
         */
        private class ManifestTypeAdapter implements JsonDeserializer<R1EffectsManifest>, JsonSerializer<R1EffectsManifest> {

			@Override
			public R1EffectsManifest deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context)
					throws JsonParseException {
				 
	            final JsonObject jsonObject = json.getAsJsonObject();

	           R1EffectsManifest newManifest = new R1EffectsManifest();
	        
	            // If either key is missing, get returns null and parsing fails here.
	            newManifest.id = jsonObject.get("id").getAsString();
	            newManifest.application_id = jsonObject.get("application_id").getAsString();
	            // A type with no array gets no list in allPacks, so getPacksByType returns null
	            // for it rather than an empty list.
	            for(String type: Pack.ALL_PACK_TYPES){
	            	 List<Pack> _packs = new ArrayList<Pack>();
	            	if(jsonObject.get(type) == null){
	            		// pack type missing from the manifest, flag that a fetch is required
	            		manifestFetchReq = true;
	            		continue;
	            	}
	            	  final JsonArray jsArray = jsonObject.get(type).getAsJsonArray();

	                for(int i = 0; i < jsArray.size(); i++) {
	                	JsonObject packJson = jsArray.get(i).getAsJsonObject();
	                	// Uses the outer Gson, where Pack has only a serializer, so packs are read
	                	// reflectively and their FilterAction lists pass through
	                	// FilterActionTypeAdapter.
	                	Pack item = gson.fromJson(packJson, Pack.class);
	            		// The pack's type comes from the key it was listed under, not from the
	            		// pack's own JSON.
	            		item.setType(Pack.TYPE.getType(type));
	            		// Each item gets its owning pack assigned before setFilterActionsBaseDir
	            		// is called on it.
	            		for(Item _i:item.items){
	            			_i.pack = item;
	            			_i.setFilterActionsBaseDir();
	            		}
	            		_packs.add(item);
	                }
	                newManifest.allPacks.put(type, _packs);
	            }

	            return newManifest;
			}

			@Override
			public JsonElement serialize(R1EffectsManifest src, Type typeOfT,
					JsonSerializationContext context) {
			
				JsonObject manifestBase = new JsonObject();
				
				manifestBase.addProperty("id", src.id);
             	manifestBase.addProperty("application_id", src.application_id);

             	// A pack type with no list in allPacks is left out. Each pack goes through
             	// PackTypeAdapter, so a pack with no items is written without its items key.
             	for(String type: Pack.ALL_PACK_TYPES){
					JsonArray packArray = new JsonArray();
					
					List<Pack> typePacks = src.allPacks.get(type);
					if(typePacks == null) continue;
					for(Pack pack: typePacks){
						packArray.add(gson.toJsonTree(pack));
					}
					manifestBase.add(type, packArray);
				}
                 return manifestBase;
			}

        }
      
        /**
         * Converts between a JSON array of objects and FilterAction instances. Each object's
         * "name" selects the action type, and every key/value pair, name included, becomes a
         * parameter string.
         */
        private class FilterActionTypeAdapter implements JsonDeserializer<List<FilterAction>>, JsonSerializer<List<FilterAction>> {

            @Override
            public List<FilterAction> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                    throws JsonParseException {
            	ArrayList<FilterAction> actions = new ArrayList<FilterAction>();
            	final JsonArray array = json.getAsJsonArray();

                for(JsonElement el: array){
                	JsonElement _name = el.getAsJsonObject().get("name");
                	
                	FilterAction _action = new FilterAction(R1PhotoEffectsSDK.getManager().ApplicationContext);
                	
                	// The type is found by position: the name's index in
                	// FilterAction.FILTER_STRINGS is used as an ordinal of FilterActionType, so
                	// both must list the same filters in the same order. For example, a name at
                	// index 2 gives values()[2].
                	int filterIdx = FilterAction.FILTER_STRINGS.indexOf(_name.getAsString());
                	_action.setType(FilterAction.FilterActionType.values()[filterIdx]);
                	
                	JsonObject obj = el.getAsJsonObject();
                	Set<Map.Entry<String,JsonElement>> items = obj.entrySet();
                	
                	for(Map.Entry<String, JsonElement> item: items){
                		// Each value must be a JSON primitive for getAsString, and numbers are
                		// kept in their string form.
                		_action.parms.put(item.getKey(), item.getValue().getAsString());
                	}
                	actions.add(_action);
                }
                  return actions;
            }

            @Override
            public JsonElement serialize(final List<FilterAction> src, final Type typeOfSrc, final JsonSerializationContext context) {
            	   final JsonArray serializedFilterActionList = new JsonArray();
            	   
            	   for(FilterAction action: src){
            		   final JsonObject filterAction = new JsonObject();
            		   
            		   // Reverses the lookup in deserialize: the type's ordinal picks the name
            		   // from FILTER_STRINGS.
            		   int actionIndex = action.getType().ordinal();
            		   
            		   String filterName = FilterAction.FILTER_STRINGS.get(actionIndex);
            		   
            		   filterAction.addProperty("name", filterName);
            		   
            		   Set<String> keys = action.parms.keySet();
            		   
            		   // After deserialization parms also holds "name", so this loop writes that
            		   // property again with the stored value.
            		   for(String key: keys){
            			  filterAction.addProperty(key, action.parms.get(key));
            		   }
            		   
            		   serializedFilterActionList.add(filterAction);
            	   }
            	   
            	   return serializedFilterActionList;
            }
        }

        /**
         * Returns null until a manifest has been loaded from preferences or from the network.
         */
        protected synchronized R1EffectsManifest getManifest(){
            return activeManifest;
        }

        public static synchronized ManifestManager getInstance(){
            if(sInstance == null){
                sInstance = new ManifestManager();
            }
            return sInstance;
        }
        
        /**
         * Returns null both when no manifest is loaded and when the manifest has no list for the
         * type.
         */
        public List<Pack> getPacksByType(String type){
        	
        	return getManifest() == null? null: getManifest().allPacks.get(type);
        }
        
        public Pack getPackById(String productId){
        	// we don't know which type we are looking for, so just a brute force search 
        	String[] packTypes = {"stickerpacks", "filterpacks", "textpacks", "borderpacks", "drawpacks"};
        	// Types that have no list are skipped, so later types are still checked.
        	// Returns null when nothing matches.
        	for(String type: packTypes){
        		List<Pack> packs = getPacksByType(type);
        		if(packs == null) continue;
        		for( Pack _p: packs){
        			// The first match wins, with types checked in the order listed above.
        			if(_p.product_id.equals(productId)){
        				return _p;
        				
        			}
        		}
        	}
        	return null;
        }
        
        public boolean ready(){
        	return getManifest() != null;
        }
        
      
        protected void storeManifestInSharedPrefs(){
        	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(R1PhotoEffectsSDK.getManager().ApplicationContext);
            SharedPreferences.Editor e = prefs.edit();
            // Written through ManifestTypeAdapter, which is the same layout the constructor parses
            // back.
            e.putString(PREF_CACHED_MANIFEST, gson.toJson(getManifest()));
            e.commit();
        }
        
        public void loadAvailablePacks(){
        	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(R1PhotoEffectsSDK.getManager().ApplicationContext);
             // The stored time defaults to 0 on first launch, so the difference then equals the
             // full current time.
             long msSinceLastLaunch = System.currentTimeMillis() - prefs.getLong(LAST_LAUNCH, 0);

             manifestFetchReq = false;
             SharedPreferences.Editor edit = prefs.edit();
             edit.putLong(LAST_LAUNCH, System.currentTimeMillis());
             edit.commit();
             String token = R1PhotoEffectsSDK.getManager().getAppToken();
             String manifestUrl = R1Net.getInstance().getUrl(String.format("applications/%s/manifest.json", token));

        	// A null body makes this a plain GET, and Volley hands the result to one of the two
        	// listeners below.
        	JsonObjectRequest manifestFetch = new JsonObjectRequest(Request.Method.GET, manifestUrl, (JSONObject) null, new Response.Listener<JSONObject>() {
             
     			@Override
     			public void onResponse(final JSONObject response) {

     				// Parsing, merging, saving and queuing downloads all run on R1ThreadManager's
     				// high-priority runner rather than inside the listener.
     				Runnable r = new Runnable(){

     					@Override
     					public void run() {
     						logger.info("Response received");
     						if(getManifest() != null){
     							// we already have a manifest installed, e.g. from disk, so merge it into the new one
     							R1EffectsManifest newManifest = gson.fromJson(response.toString(), R1EffectsManifest.class);
     							// The fresh manifest takes in the old one through
     							// mergeWithManifest and then replaces it as activeManifest.
     							newManifest.mergeWithManifest(getManifest());
     							activeManifest = newManifest;
     						}else{
     							// this is the first time for this manifest
     							activeManifest  =  gson.fromJson(response.toString(), R1EffectsManifest.class);
     						}

     						// reconcileWithStore runs before saving, so what gets cached is the
     						// manifest as it stands after that call.
     						activeManifest.reconcileWithStore();
     						// save to shared preferences
     						storeManifestInSharedPrefs();

     						// Asset downloads are queued only after the new manifest is active and
     						// saved.
     						EffectsAssetManager.getInstance().queueAssetDownloads();

     						R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable(){

     							@Override
     							public void run() {
     								BusProvider.getInstance().post(new Events.PackListReady());			
     							}

     						});

     					}

     				};
     				R1ThreadManager.getInstance().runOnHighPriority(r);

     			}


     		}, new Response.ErrorListener() {

     			@Override
     			public void onErrorResponse(VolleyError error) {
     				// On error activeManifest stays as it was, so a cached manifest remains
     				// available.
     				logger.info("Error Response received");
     				logger.error(error.getMessage());
     				Toast.makeText(R1PhotoEffectsSDK.getManager().ApplicationContext, 
     						R1PhotoEffectsSDK.getManager().ApplicationContext.getResources().getString(R.string.error_manifest_download), 
     						Toast.LENGTH_LONG).show();			
     			}
     		});
			manifestFetch.setTag(MANIFEST_FETCH);
     		R1Net.getInstance().getQueue().add(manifestFetch);
        	
        }
        
        public void cancelManifestRequest(){
        	R1Net.getInstance().getQueue().cancelAll(MANIFEST_FETCH);
        }

        /**
         * Parses one pack with the same Gson and links each item back to it. It does not set the
         * pack type or add the pack to the manifest.
         */
        public Pack packFromJSON(JSONObject response){
        	Pack pack = gson.fromJson(response.toString(), Pack.class);
			for(Item i: pack.items){
				i.pack = pack;
			}
			return pack;
        }
        
        
}
