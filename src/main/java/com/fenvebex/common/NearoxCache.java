package com.fenvebex.common;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Image and file cache. Files live in AppCacheDir/AppPackageName. Profile images go through a
 * load queue ordered by NearoxCacheComparator and are kept as profile_<type>_<id>_<pos>.png with
 * a row in cache_profileimages (NearoxSync drops the own ones on a profile sync); message, map,
 * radio and other address images go through CommonBase.ImageLoader_2. Stamps are the account's
 * stamps from the server with their images stored locally; unblurred images are kept in the
 * preference nearoxUnblurImages as "profileId:position" entries.
 */
@SuppressWarnings("unchecked")
public class NearoxCache {

	private static final String TAG = "NearoxCache";

	private final PriorityBlockingQueue<NearoxCacheElement> _Queue = new PriorityBlockingQueue<NearoxCacheElement>(20, new NearoxCacheComparator());
	private Thread _Worker = null;
	private final ExecutorService _Pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler _Ui = new Handler(Looper.getMainLooper());
	private HashSet<String> _Unblurred = null;

	public NearoxCache() {
	}

	// ---------------------------------------------------------------- bitmap sizes

	/**
	 * Decode options whose inSampleSize fits the file to the view (or the screen while the view
	 * has no size yet).
	 */
	public static BitmapFactory.Options getBitmapOptions(String path, ImageView view) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return SampleOptions(bounds, view);
	}

	public static BitmapFactory.Options getBitmapOptions(byte[] data, ImageView view) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		return SampleOptions(bounds, view);
	}

	private static BitmapFactory.Options SampleOptions(BitmapFactory.Options bounds, ImageView view) {
		int width = CommonBase.DevicePixelWidth;
		int height = CommonBase.DevicePixelHeight;
		if (view != null) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (view.getWidth() > 0)
				width = view.getWidth();
			else if (lp != null && lp.width > 0)
				width = lp.width;
			if (view.getHeight() > 0)
				height = view.getHeight();
			else if (lp != null && lp.height > 0)
				height = lp.height;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = CommonBase.CalculateInSampleSize(bounds, width, height);
		return options;
	}

	// ---------------------------------------------------------------- profile images (queue)

	public void LoadProfileImage(String type, int pos, HashMap<String, Object> profile, ImageView view, ProgressBar progress) {
		Enqueue(type, pos, profile, view, progress, false, false);
	}

	public void LoadProfileImage(String type, int pos, HashMap<String, Object> profile, ImageView view, ProgressBar progress, boolean blur) {
		Enqueue(type, pos, profile, view, progress, blur, false);
	}

	/**
	 * Shows the given type first, then the full image of the same position in the same view.
	 */
	public void LoadTwoStepProfileImage(String type, int pos, HashMap<String, Object> profile, ImageView view, ProgressBar progress, boolean blur) {
		Enqueue(type, pos, profile, view, progress, blur, true);
	}

	/**
	 * Only fetches the image into the cache.
	 */
	public void PreloadProfileImage(String type, int pos, HashMap<String, Object> profile) {
		Enqueue(type, pos, profile, null, null, false, false);
	}

	private void Enqueue(String type, int pos, HashMap<String, Object> profile, View view, final View progress, boolean blur, boolean highOnFinish) {
		try {
			NearoxCacheElement e = new NearoxCacheElement();
			e.Profile = profile;
			e.ProfileId = profile.get("identifier").toString();
			e.ImageType = type;
			e.ImagePosition = pos;
			e.ImageTimestamp = PayloadTimestamp(profile.get("payload"), type, pos);
			e.Blur = blur;
			e.DisplayImageView = view;
			e.ProgressBarView = progress;
			e.LoadHighOnFinish = highOnFinish;
			if (progress != null)
				_Ui.post(new Runnable() {
					public void run() {
						progress.setVisibility(View.VISIBLE);
					}
				});
			_Queue.put(e);
			StartWorker();
		} catch (Exception ex) {
			CommonBase.DebugLog(TAG, ex);
		}
	}

	private synchronized void StartWorker() {
		if (_Worker != null)
			return;
		_Worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Process(_Queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, TAG);
		_Worker.setDaemon(true);
		_Worker.start();
	}

	/**
	 * Takes the cached file unless the payload names a newer upload, else downloads it; then shows
	 * it (blurred if asked) and queues the full image for a two-step load.
	 */
	private void Process(final NearoxCacheElement e) {
		try {
			File file = new File(CacheDir(), "profile_" + e.ImageType + "_" + e.ProfileId + "_" + e.ImagePosition + ".png");
			long uploaded = 0;
			try {
				uploaded = Long.parseLong(e.ImageTimestamp) * 1000;
			} catch (Exception ex) {
			}
			if (file.exists() && file.length() > 0 && file.lastModified() >= uploaded) {
				e.ImageData = CommonBase.ReadFile(file);
			} else {
				DownloadResult d = NearoxApi.DownloadProfileImage(e.ImageType, e.ImagePosition, e.ProfileId);
				if (d.ResponseCode == 200 && d.Data != null) {
					e.ImageData = d.Data;
					WriteCachedFile(d.Data, file.getName());
					try {
						SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
						String[] key = new String[] { e.ProfileId, e.ImageType, String.valueOf(e.ImagePosition) };
						db.execSQL("DELETE FROM cache_profileimages WHERE i_customer=? AND imagetype=? AND position=?;", key);
						db.execSQL("INSERT INTO cache_profileimages (i_customer, imagetype, position) VALUES (?, ?, ?);", key);
					} catch (Exception ex) {
						CommonBase.DebugLog(TAG, ex);
					}
				}
			}
			if (e.DisplayImageView == null)
				return;
			Bitmap bitmap = null;
			if (e.ImageData != null) {
				bitmap = BitmapFactory.decodeByteArray(e.ImageData, 0, e.ImageData.length, getBitmapOptions(e.ImageData, (ImageView) e.DisplayImageView));
				if (bitmap != null && e.Blur)
					bitmap = fastblur(Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 4), Math.max(1, bitmap.getHeight() / 4), true), 8);
			}
			final Bitmap shown = bitmap;
			_Ui.post(new Runnable() {
				public void run() {
					if (shown != null)
						((ImageView) e.DisplayImageView).setImageBitmap(shown);
					if (e.ProgressBarView != null && !e.LoadHighOnFinish)
						e.ProgressBarView.setVisibility(View.GONE);
				}
			});
			if (e.LoadHighOnFinish)
				Enqueue("imagefull", e.ImagePosition, e.Profile, e.DisplayImageView, e.ProgressBarView, e.Blur, false);
		} catch (Exception ex) {
			CommonBase.DebugLog(TAG, ex);
		}
	}

	/**
	 * The upload time (epoch seconds) that the payload "type,position,timestamp;..." gives the
	 * slot, or null.
	 */
	private static String PayloadTimestamp(Object payload, String type, int pos) {
		if (payload != null) {
			for (String part : payload.toString().split(";")) {
				String[] fields = part.split(",");
				if (fields.length > 2 && fields[0].equals(type) && fields[1].equals(String.valueOf(pos)))
					return fields[2];
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- blur and unblurred images

	public boolean NeedsBlur(String profileId, int pos) {
		if (_Unblurred == null)
			LoadUnblurImages();
		return !_Unblurred.contains(profileId + ":" + pos);
	}

	/**
	 * Keeps an image unblurred from now on; the tag is "profileId:position".
	 */
	public void UnblurSave(String tag) {
		try {
			if (_Unblurred == null)
				LoadUnblurImages();
			_Unblurred.add(tag);
			CommonBase.AppSettings.edit().putString("nearoxUnblurImages", TextUtils.join(",", _Unblurred)).commit();
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
	}

	public void LoadUnblurImages() {
		HashSet<String> unblurred = new HashSet<String>();
		try {
			for (String tag : CommonBase.AppSettings.getString("nearoxUnblurImages", "").split(","))
				if (!tag.equals(""))
					unblurred.add(tag);
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		_Unblurred = unblurred;
	}

	/**
	 * A blurred copy: a box blur of the given radius, twice over rows and columns.
	 */
	public Bitmap fastblur(Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			BoxBlur(pixels, w, h, radius, true);
			BoxBlur(pixels, w, h, radius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static void BoxBlur(int[] pixels, int w, int h, int radius, boolean rows) {
		int lines = rows ? h : w;
		int length = rows ? w : h;
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++)
				line[i] = pixels[rows ? l * w + i : i * w + l];
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int c = line[k];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				pixels[rows ? l * w + i : i * w + l] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	// ---------------------------------------------------------------- images by address

	public void LoadMessageImage(String messageId, String type, View target, View progress) {
		Display(CommonBase.GetMessagePayloadUrl(messageId, "", type), target, progress, CommonBase.MessageImageLoaderOptions);
	}

	/**
	 * A static map of the position, 160x60 dp as the chat row sizes it.
	 */
	public void LoadMessageMap(String lat, String lng, View target, View progress) {
		String size = Math.round(160 * CommonBase.DevicePixelDensity) + "x" + Math.round(60 * CommonBase.DevicePixelDensity);
		Display("http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=14&size=" + size
				+ "&markers=size:small%7Ccolor:red%7C" + lat + "," + lng + "&maptype=roadmap&sensor=false", target, progress, null);
	}

	/**
	 * The station's picture: the profile image of its channel.
	 */
	public void LoadRadioImage(HashMap<String, Object> station, ImageView view, View progress) {
		Display(CommonBase.GetProfileImageUrl(station.get("ChannelId").toString(), null, 0, "image"), view, progress, null);
	}

	public void LoadUrlImage(String url, ImageView view) {
		Display(url, view, null, null);
	}

	public void LoadUrlImage(String url, ImageView view, ProgressBar progress) {
		Display(url, view, progress, null);
	}

	/**
	 * ImageLoader_2 works on the UI thread only, so the call is posted there; the progress view
	 * shows until the load ends.
	 */
	private void Display(final String url, final View target, final View progress, final DisplayImageOptions options) {
		_Ui.post(new Runnable() {
			public void run() {
				try {
					if (progress != null)
						progress.setVisibility(View.VISIBLE);
					CommonBase.ImageLoader_2.displayImage(url, (ImageView) target, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
							Hide(progress);
						}

						@Override
						public void onLoadingFailed(String uri, View view, FailReason reason) {
							Hide(progress);
						}

						@Override
						public void onLoadingCancelled(String uri, View view) {
							Hide(progress);
						}
					});
				} catch (Exception e) {
					CommonBase.DebugLog(TAG, e);
				}
			}
		});
	}

	private static void Hide(View progress) {
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	// ---------------------------------------------------------------- cached files

	public File LoadMessageAudio(String messageId) {
		return MessageFile(messageId, "audio_mp3", "message_audio_" + messageId + ".mp3");
	}

	public File GetMessageVideo(String messageId) {
		return MessageFile(messageId, "video", "message_video_" + messageId + ".mp4");
	}

	/**
	 * A message attachment as a cached file readable by the media player; null if it cannot be
	 * fetched.
	 */
	private File MessageFile(String messageId, String kind, String name) {
		File file = new File(CacheDir(), name);
		if (file.exists() && file.length() > 0)
			return file;
		DownloadResult d = NearoxApi.GetMessageAttachment(messageId, kind);
		return d.ResponseCode == 200 && d.Data != null ? WriteCachedFile(d.Data, name, true) : null;
	}

	/**
	 * Path of the banner's picture (PicUrl), fetched once; null if it cannot be fetched.
	 */
	public String GetBannerImagePath(int index, HashMap<String, Object> banner) {
		try {
			String url = banner.get("PicUrl").toString();
			File file = UrlFile(url, "banner_" + index + "_" + CommonBase.md5(url) + ".png");
			return file != null ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	/**
	 * Local path of the track's cover, "" without one.
	 */
	public String PreLoadRadioCover(String title, String artist, String coverUrl) {
		try {
			if (!CommonBase.isNullOrBlank(coverUrl)) {
				File file = UrlFile(coverUrl, "radiocover_" + CommonBase.md5(coverUrl) + ".png");
				if (file != null)
					return file.getAbsolutePath();
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return "";
	}

	private File UrlFile(String url, String name) {
		File file = new File(CacheDir(), name);
		if (file.exists() && file.length() > 0)
			return file;
		DownloadResult d = NearoxApi.DownloadWebData(url);
		return d.ResponseCode == 200 && d.Data != null ? WriteCachedFile(d.Data, name) : null;
	}

	public File WriteCachedFile(byte[] data, String name) {
		return WriteCachedFile(data, name, false);
	}

	/**
	 * Writes the file into the cache folder; readable makes it readable for other processes (the
	 * media player).
	 */
	public File WriteCachedFile(byte[] data, String name, boolean readable) {
		try {
			File file = new File(CacheDir(), name);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (readable)
				file.setReadable(true, false);
			return file;
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return null;
	}

	private static File CacheDir() {
		File dir = new File(CommonBase.AppCacheDir, CommonBase.AppPackageName);
		dir.mkdirs();
		return dir;
	}

	// ---------------------------------------------------------------- stamps

	/**
	 * The stamps stored by the last SyncStamps whose image is still there; never null.
	 */
	public ArrayList GetStamps() {
		ArrayList<HashMap<String, Object>> stamps = new ArrayList<HashMap<String, Object>>();
		try {
			File list = new File(CacheDir(), "stamps.json");
			if (list.exists()) {
				JSONArray rows = new JSONArray(new String(CommonBase.ReadFile(list), "UTF-8"));
				for (int i = 0; i < rows.length(); i++) {
					HashMap<String, Object> stamp = Row(rows.getJSONObject(i));
					if (new File(stamp.get("localuri").toString()).exists())
						stamps.add(stamp);
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return stamps;
	}

	/**
	 * Fetches the account's stamps (GET {APIPREFIX}/stamps) and their images, stores the list and
	 * gives its rows with "localuri"; the stored list when the server cannot be reached.
	 */
	public ArrayList SyncStamps() {
		try {
			DownloadResult d = NearoxApi.DownloadWebData(CommonBase.APIPREFIX + "/stamps");
			if (d.ResponseCode == 200 && d.Data != null) {
				JSONArray rows = new JSONObject(new String(d.Data, "UTF-8")).getJSONArray("result");
				JSONArray saved = new JSONArray();
				ArrayList<HashMap<String, Object>> stamps = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					File file = StampFile(row.getString("StampId"));
					if (file != null) {
						row.put("localuri", file.getAbsolutePath());
						saved.put(row);
						stamps.add(Row(row));
					}
				}
				WriteCachedFile(saved.toString().getBytes("UTF-8"), "stamps.json");
				return stamps;
			}
		} catch (Exception e) {
			CommonBase.DebugLog(TAG, e);
		}
		return GetStamps();
	}

	/**
	 * The stamp image as a local file, fetched from GET {APIPREFIX}/stamp/{id} once.
	 */
	private File StampFile(String stampId) {
		File file = new File(CacheDir(), "stamp_" + stampId + ".png");
		if (file.exists() && file.length() > 0)
			return file;
		File download = NearoxApi.DownloadWebDataToFile(CommonBase.APIPREFIX + "/stamp/" + stampId);
		if (download == null)
			return null;
		CommonBase.CopyFile(download, file);
		download.delete();
		return file.exists() ? file : null;
	}

	private static HashMap<String, Object> Row(JSONObject json) throws Exception {
		HashMap<String, Object> row = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!json.isNull(key))
				row.put(key, json.get(key));
		}
		return row;
	}

	public void LoadStamp(String stampId, ImageView image, TextView name) {
		LoadStamp(stampId, image, name, null);
	}

	/**
	 * Shows the stamp image and name; a stamp the account does not own shows the buy offer.
	 */
	public void LoadStamp(final String stampId, final ImageView image, final TextView name, final FrameLayout buy) {
		_Pool.execute(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> owned = null;
					for (Object o : CommonBase.Stamps != null ? CommonBase.Stamps : GetStamps())
						if (((HashMap<String, Object>) o).get("StampId").toString().equals(stampId))
							owned = (HashMap<String, Object>) o;
					File file = owned != null ? new File(owned.get("localuri").toString()) : StampFile(stampId);
					final Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getPath(), getBitmapOptions(file.getPath(), image)) : null;
					final Object title = owned != null ? owned.get("Name") : null;
					final boolean offer = owned == null;
					_Ui.post(new Runnable() {
						public void run() {
							if (bitmap != null && image != null)
								image.setImageBitmap(bitmap);
							if (title != null && name != null)
								name.setText(title.toString());
							if (buy != null)
								buy.setVisibility(offer ? View.VISIBLE : View.GONE);
						}
					});
				} catch (Exception e) {
					CommonBase.DebugLog(TAG, e);
				}
			}
		});
	}
}
