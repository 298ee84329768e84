/*
 * Fetches pack details from the server and downloads each pack's asset files through the system
 * DownloadManager into a per-token, per-pack folder on external storage. mDownloads links each
 * DownloadManager id to its pack and URI: download fills it and the completion receiver,
 * registered in the constructor, empties it. When a pack has no entries left, the receiver marks
 * its assets downloaded, saves the manifest and posts PackDownloaded. When downloadIfNecessary
 * finds nothing to fetch, it marks the pack done at once, because no completion will ever arrive
 * for it. downloadPack sets isPackDownloading before asking the server, and while that flag is
 * set, existing files are deleted and fetched again.
 */
package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(9)
class EffectsAssetManager {
	private static EffectsAssetManager sInstance;
	private static final String SDK_VERSION = "1.0";

	/**
	 * Computed once at class load from the external storage root.
	 */
	public static String EXTERNAL_FILTER_DIR = Environment.getExternalStorageDirectory() + "/.r1sdk";
	public static String EXTERNAL_FILTER_ASSETS_DIR = EXTERNAL_FILTER_DIR
	  + "/assets";
	R1Logger logger = new R1Logger("EffectAssetManager");

	/**
	 * Created when the singleton is built, so R1PhotoEffectsSDK.getManager().ApplicationContext
	 * must be set before the first getInstance call.
	 */
	@SuppressWarnings("deprecation")
	private DownloadManager mDm = (DownloadManager) R1PhotoEffectsSDK.getManager().ApplicationContext
	  .getSystemService(Context.DOWNLOAD_SERVICE);
	/**
	 * Keyed by DownloadManager id; a concurrent map because the receiver reads it on the main
	 * thread while queuePackDownloads fills it from R1ThreadManager's dispatcher.
	 */
	private ConcurrentHashMap<Long, QueuedDownload> mDownloads;

	private EffectsAssetManager() {
		// Registered on the application context exactly once, since only getInstance calls this
		// constructor; nothing here unregisters it.
		R1PhotoEffectsSDK.getManager().ApplicationContext
		  .registerReceiver(
		    new AssetDownloadCompleteReceiver(),
		    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		mDownloads = new ConcurrentHashMap<Long, EffectsAssetManager.QueuedDownload>();
	}

	/**
	 * Synchronized so that two first calls cannot build two instances and register two receivers.
	 */
	public synchronized static EffectsAssetManager getInstance() {
		if (sInstance == null) {
			sInstance = new EffectsAssetManager();
		}
		return sInstance;
	}

	/**
	 * Linear scan over every queued download, compared by Pack.equals.
	 */
	private boolean packExistsInDownloads(Pack pack) {
		boolean found = false;
		Set<Map.Entry<Long, QueuedDownload>> entries = mDownloads.entrySet();
		for (Map.Entry<Long, QueuedDownload> download : entries) {
			if (download.getValue().pack.equals(pack)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Any status other than STATUS_FAILED counts as success; a null cursor or a missing row counts
	 * as failure.
	 */
	private boolean isDownloadSuccessful(long id) {
		Cursor c = mDm.query(new DownloadManager.Query().setFilterById(id));
		if (c == null) {
			return false;
		}
		try {
			return c.moveToFirst()
			  && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED;
		} finally {
			c.close();
		}
	}

	/**
	 * True while any asset of any pack is still queued.
	 */
	public boolean isDownloadInProgress() {
		return !mDownloads.isEmpty();
	}
	//Create empty file in the newly created folder to hide it from gallery.
	public void createEmptyfile(String assetBaseDirName){
		// A .nomedia marker; createNewFile simply returns false if it already exists, and an
		// IOException is only printed.
		File f = new File(assetBaseDirName, ".nomedia");
	    try {
	    	f.createNewFile();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    if (f.exists()) {
	    }
	}

	protected void queueAssetDownloads() {
		for (String type : Pack.getPacks()) {
			// A type with no pack list is skipped.
			if (ManifestManager.getInstance().getPacksByType(type) == null) continue;
			for (final Pack pack : ManifestManager.getInstance()
			  .getPacksByType(type)) {
				// Packs marked for auto download, or already downloaded, get every asset; the
				// others get only their thumbnail.
				if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
					downloadIfNecessary(pack);
				}
				else {
					// Download the thumb
					if (!downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
						pack.assetsDownloaded = true;
						ManifestManager.getInstance().storeManifestInSharedPrefs();
						// Posted on the main thread, where bus subscribers expect events.
						R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
							}
						});
					}
				}
			}
		}
	}

	protected void queuePackDownloads(final List<Pack> packs) {
		// The lock covers only the in-progress check and the hand-off; the loop itself runs later
		// on the dispatcher thread, outside the lock.
		synchronized (packs) {
			// The whole batch is dropped, not deferred, when any download is queued.
			if (!isDownloadInProgress()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						for (final Pack pack : packs) {
							if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
								downloadIfNecessary(pack);
							}
							else {
								// Download thumb
								if (!downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
									pack.assetsDownloaded = true;
									ManifestManager.getInstance()
									  .storeManifestInSharedPrefs();
									R1PhotoEffectsSDK.getManager()
									  .runOnMainThread(new Runnable() {
										  @Override
										  public void run() {
											  BusProvider.getInstance()
												.post(new Events.PackDownloaded(pack.product_id));

										  }
									  });
								}
							}
						}
					}
				};
				logger.info("Start downloading the assets as no download in progress");
				R1ThreadManager.getInstance().runOnDispatcher(r);
			} else {
				logger.error("Already Downloading the assets. Dont download again");
			}
		}
	}


	/**
	 * A purchased paid pack is POSTed to "packs/<id>/receipts" with the purchase JSON plus price;
	 * any other pack is fetched with GET "packs/<id>.json". For example, free pack "p1" gives
	 * "packs/p1.json".
	 */
	protected void downloadPack(final Pack pack) {
		R1Net r1net = R1Net.getInstance();
		HashMap<String, String> userParams = new HashMap<String, String>();
		userParams.put("sdk_version", SDK_VERSION);
		userParams.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
		userParams.put("manifest_id",
		  ManifestManager.getInstance().getManifest().id);

		int method = Request.Method.GET;
		JSONObject postData = null;
		String path;
		// Set before the request so this cycle overwrites existing files; it is cleared on error,
		// when nothing needs fetching, or by the receiver.
		pack.isPackDownloading = true;
		if (pack.paid && pack.purchase != null) {
			method = Request.Method.POST;
			path = String.format("packs/%s/receipts", pack.product_id);
			try {
				postData = new JSONObject(pack.purchase.getOriginalJson());
				postData.put("price", pack.price);
			}
			catch (JSONException e) {
				// The error is only printed; the request still goes out with whatever postData
				// holds.
				e.printStackTrace();
			}
		}
		else {
			path = String.format("packs/%s.json", pack.product_id);
		}

		String packUrl = r1net.getUrl(path, userParams);

		R1Net.getInstance()
		  .getQueue()
		  .add(new JsonObjectRequest(method,
		      packUrl, postData, new Response.Listener<JSONObject>() {
			  @Override
			  public void onResponse(JSONObject obj) {
				  Pack downloadedPack = ManifestManager.getInstance().packFromJSON(obj);
				  // Merged into the existing object so every holder of this Pack sees the new
				  // data. assetsDownloaded is reset so the downloadIfNecessary call below does not
				  // return early.
				  pack.mergePacks(downloadedPack);
				  pack.downloaded = true;
				  pack.assetsDownloaded = false;
				  ManifestManager.getInstance().storeManifestInSharedPrefs();
				  // Directory of this pack's assets
				  String assetBaseDirName = String.format("%s/%s/%s",
						  EXTERNAL_FILTER_ASSETS_DIR,
				    R1PhotoEffectsSDK.getManager().getAppToken(),
				    pack.product_id);
				  // creating empty file
				  createEmptyfile(assetBaseDirName);
				  // false means nothing was queued; downloadIfNecessary already marked the pack
				  // and posted the event, and this also clears the downloading flag.
				  if (!downloadIfNecessary(pack)) {
					  pack.assetsDownloaded = true;
					  pack.isPackDownloading = false;
					  ManifestManager.getInstance().storeManifestInSharedPrefs();
				  }
			  }
		  }, new Response.ErrorListener() {
			  @Override
			  public void onErrorResponse(VolleyError error) {
				  // Only the flag is reset; the pack keeps its earlier state.
				  pack.isPackDownloading = false;
			  }
		  }));
	}

	/**
	 * Returns the base directory in which the assets of the pack are placed,
	 * creating it if it does not exist yet
	 *
	 * @return The directory where the pack's assets are placed
	 */
	public File getAssetBaseDir(final Pack pack) {
		return getAssetBaseDir(pack.product_id);
	}

	/**
	 * Yields "<assets dir>/<token>/<packId>", e.g. token "t" and pack "p" give
	 * EXTERNAL_FILTER_ASSETS_DIR + "/t/p". The folder and its .nomedia marker are made on first
	 * use; the mkdirs result is not checked.
	 */
	public File getAssetBaseDir(final String packId) {
		String assetBaseDirName = String.format("%s/%s/%s",
		  EXTERNAL_FILTER_ASSETS_DIR,
		  R1PhotoEffectsSDK.getManager().getAppToken(), packId);
		File baseDir = new File(assetBaseDirName);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
			createEmptyfile(assetBaseDirName);
		}
		return baseDir;
	}

	/**
	 * Returns the File object inside the pack's directory which will hold the
	 * asset corresponding to the passed Uri
	 *
	 * @param pack
	 *          the pack the asset belongs to
	 * @param assetUri
	 *          the URL of the remote asset
	 * @return The file object inside this pack which corresponds to the asset
	 */
	public File assetFileFromUri(final Pack pack, final Uri assetUri) {
		File baseDir = getAssetBaseDir(pack);
		List<String> pathSegs = assetUri.getPathSegments();

		// The file is the URI's last path segment plus ".noindex", so ".../a/star.png" becomes
		// "star.png.noindex". Two URIs with the same last segment share one file, and a URI with
		// no path segments makes get(-1) throw.
		String targetFilename = pathSegs.get(pathSegs.size() - 1) + ".noindex";
		return new File(baseDir, targetFilename);
	}

	public File assetFileFromUri(final String packId, final Uri assetUri) {
		File baseDir = getAssetBaseDir(packId);
		List<String> pathSegs = assetUri.getPathSegments();

		// Same naming rule as the Pack overload, keyed only by pack id.
		String targetFilename = pathSegs.get(pathSegs.size() - 1) + ".noindex";
		return new File(baseDir, targetFilename);
	}

	protected boolean downloadIfNecessary(final Pack pack) {
		// Returning false here tells callers nothing was queued, which they treat as complete.
		if (pack.assetsDownloaded) {
			return false;
		}
		// Every reference is tried with no short-circuit, so each missing file gets queued; the
		// result is true if at least one was.
		boolean downloadNecessary = false;

		// Download items
		for (Item item : pack.items) {
			for (String assetUrl : item.assets) {
				if (downloadIfNecessary(pack, Uri.parse(assetUrl))) {
					downloadNecessary = true;
				}
			}

			if (item.url != null && downloadIfNecessary(pack, Uri.parse(item.url))) {
				downloadNecessary = true;
			}

			if (item.thumb != null
			  && downloadIfNecessary(pack, Uri.parse(item.thumb))) {
				downloadNecessary = true;
			}

			if (item.font_file != null
			  && downloadIfNecessary(pack, Uri.parse(item.font_file))) {
				downloadNecessary = true;
			}

			if (item.slices != null) {
				for (Item.BorderSlices slice : item.slices) {
					if (downloadIfNecessary(pack, Uri.parse(slice.url))) {
						downloadNecessary = true;
					}
				}
			}
		}

		if (pack.thumb != null && downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
			downloadNecessary = true;
		}

		// If nothing had to be downloaded, mark the pack's assets as
		// downloaded and notify listeners

		if (!downloadNecessary) {
			pack.assetsDownloaded = true;
			ManifestManager.getInstance().storeManifestInSharedPrefs();
			R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));

				}
			});
		}

		return downloadNecessary;
	}

	/**
	 * Items may belong to different packs; return values are ignored, slices are not included and
	 * no completion event is posted here.
	 */
	protected void downloadIfNecessary(List<Item> items) {

		for (Item item : items) {
			for (String assetUrl : item.assets) {
				downloadIfNecessary(item.pack, Uri.parse(assetUrl));
			}

			if (item.url != null) {
				downloadIfNecessary(item.pack, Uri.parse(item.url));
			}

			if (item.thumb != null) {
				downloadIfNecessary(item.pack, Uri.parse(item.thumb));
			}

			if (item.font_file != null) {
				downloadIfNecessary(item.pack, Uri.parse(item.font_file));
			}
		}

	}

	protected boolean downloadIfNecessary(final Pack pack, Uri assetUri) {
		// Once a pack is asset-complete, none of its URIs are fetched again.
		if (pack.assetsDownloaded)
			return false;
		else
			return download(pack, assetUri);
	}

	@SuppressWarnings({"NewApi", "deprecation"})
	protected boolean download(final Pack pack, Uri assetUri) {
		// Stays false unless a new DownloadManager request is enqueued.
		boolean queued = false;

		File targetFile = assetFileFromUri(pack, assetUri);

		QueuedDownload qd = new QueuedDownload(pack, assetUri);

		// containsValue uses QueuedDownload.equals, which compares only the URI, so the same URI
		// queued for another pack also counts as queued.
		if (!mDownloads.containsValue(qd)) {
			// During a pack download the old file is removed, which forces the fetch below.
			if (pack.isPackDownloading) {
				if (targetFile.exists()) {
					targetFile.delete();
				}
			}
			// An empty file is treated as missing.
			if (!targetFile.exists() || targetFile.length() <= 0) {
				DownloadManager.Request req = new DownloadManager.Request(assetUri);
				req.setMimeType("application/octet-stream");
				// Notification hiding has a different API from Honeycomb on, so the version
				// decides which call is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				}
				else {
					req.setShowRunningNotification(false);
				}
				req.setVisibleInDownloadsUi(false);
				req.setDestinationUri(Uri.fromFile(targetFile));
				long id = mDm.enqueue(req);
				// Stored under the enqueue id, which the receiver's completion broadcast carries
				// back.
				mDownloads.put(id, qd);

				queued = true;
			}
		}

		return queued;
	}

	/**
	 * Pairs an asset URI with its pack; equality looks at the URI only.
	 */
	private class QueuedDownload {
		Pack pack;
		Uri assetUri;

		protected QueuedDownload(Pack pack, Uri assetUri) {
			this.pack = pack;
			this.assetUri = assetUri;
		}

		@Override
		public String toString() {
			return String.format("%s complete, %s", assetUri, pack);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof QueuedDownload)) {
				return false;
			}
			QueuedDownload other = (QueuedDownload) o;
			return assetUri.equals(other.assetUri);
		}
	}

	@SuppressWarnings("deprecation")
	protected class AssetDownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the extra is absent, which matches no key.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			QueuedDownload finishedDownload = mDownloads.get(id);
			// Completions of downloads not queued here are ignored.
			if (finishedDownload != null) {
				mDownloads.remove(id);
				// On failure the partial file is deleted and every other queued entry of the same
				// pack is dropped from the map only; those DownloadManager requests are not
				// cancelled. The pack stays not asset-complete.
				if (!isDownloadSuccessful(id)) {
					assetFileFromUri(finishedDownload.pack, finishedDownload.assetUri).delete();
					for (Map.Entry<Long, QueuedDownload> download : mDownloads.entrySet()) {
						if (download.getValue().pack.equals(finishedDownload.pack)) {
							mDownloads.remove(download.getKey());
						}
					}
					finishedDownload.pack.isPackDownloading = false;
					return;
				}
				// This was the pack's last outstanding asset. The event is posted directly because
				// the receiver runs on the main thread.
				if (!packExistsInDownloads(finishedDownload.pack)) {
					finishedDownload.pack.assetsDownloaded = true;
					finishedDownload.pack.isPackDownloading = false;
					ManifestManager.getInstance().storeManifestInSharedPrefs();
					BusProvider.getInstance().post(new Events.PackDownloaded(finishedDownload.pack.product_id));
					// Ask for a media re-scan of the assets directory on API 15 to 18
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						R1PhotoEffectsSDK.getManager().ApplicationContext
						  .sendBroadcast(new Intent(
						      Intent.ACTION_MEDIA_MOUNTED, Uri
						      .parse("file://"
						          + EXTERNAL_FILTER_ASSETS_DIR)));
					}

				}
				// Still true only when other assets of the pack remain, since the branch above
				// clears it otherwise, so this rescan follows each intermediate file.
				if (finishedDownload.pack.isPackDownloading) {
					// Ask for a media re-scan of the assets directory on API 15 to 18
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						R1PhotoEffectsSDK.getManager().ApplicationContext
						  .sendBroadcast(new Intent(
						      Intent.ACTION_MEDIA_MOUNTED, Uri
						      .parse("file://"
						          + EXTERNAL_FILTER_ASSETS_DIR)));
					}
				}
			}
		}
	}
}
