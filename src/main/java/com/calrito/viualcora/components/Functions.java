/*
 * Gathers the app's shared helpers around one Context: REST URL building, image loading through
 * the process-wide Universal Image Loader, file downloads, SNTP time, locale, analytics, calendar
 * and map intents, and reads and writes on the local SQLite tables. Every database method opens
 * its own ViuAlcoraSQLiteHelper, runs its statement and closes cursor, database and helper in
 * finally, so no handle outlives a call. Failures are mostly swallowed: they are logged only when
 * the DEVELOPER_MODE boolean resource is true, and the method then returns an empty collection,
 * null, false or a fallback value. updateCatalog syncs one taxonomy's posts, relationships and
 * metas with a JSON payload, using the key readers defined beside it.
 */
package com.calrito.viualcora.components;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.android.gms.maps.model.LatLng;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.LocationItem;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.classes.PostMetaItem;
import com.calrito.viualcora.classes.RelationShipItem;
import com.calrito.viualcora.classes.SntpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Functions {
	/**
	 * Used for resources, string lookups, the content resolver, starting activities and for
	 * building every database helper, so it must stay valid for as long as the instance is used.
	 */
	private Context ctx;
	/**
	 * Stays null when the one-argument constructor is used; getDateNow and getLocationFromAddress
	 * treat null as "no connection", while the pending-notification methods call it directly and
	 * end in their catch block instead.
	 */
	private NetworkReceiver mReceiver;
	/**
	 * Per-instance display options built in the constructor; the two-argument constructor adds
	 * disc caching and exact stretching, so the same load call can look different depending on
	 * which constructor made the instance.
	 */
	private DisplayImageOptions options = null;
	/**
	 * getInstance hands back the same loader to every Functions object, so memory cache and
	 * configuration are shared across the whole process.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * ImageLoader is a process-wide singleton. Only the first Functions to run init decides its
	 * configuration; every instance builds its own display options.
	 */
	@SuppressWarnings("deprecation")
	public Functions(Context ctx) {
		this.ctx = ctx;
		this.mReceiver = null;

		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(this.ctx));
		// Placeholders cover three states: loading, an empty URI and a failed load; EXIF
		// orientation is honoured and ARGB_8888 keeps full colour at four bytes per pixel.
		options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_photo).showImageForEmptyUri(R.drawable.ic_dnd_forwardslash)
					.showImageOnFail(R.drawable.ic_clear).cacheInMemory(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
	}

	/**
	 * Same setup as the one-argument constructor, but keeps the receiver that network-dependent
	 * methods consult before going online.
	 */
	@SuppressWarnings("deprecation")
	public Functions(Context ctx, NetworkReceiver mReceiver) {
		this.ctx = ctx;
		this.mReceiver = mReceiver;

		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(this.ctx));
		// Besides the memory cache, images are also cached on disc and scaled with
		// EXACTLY_STRETCHED, so they can be enlarged to fill the target size rather than only
		// shrunk.
		options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_photo).showImageForEmptyUri(R.drawable.ic_dnd_forwardslash)
					.showImageOnFail(R.drawable.ic_clear).cacheInMemory(true).cacheOnDisc(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.build();
	}

	/**
	 * Builds a slash-separated endpoint from the DOMINIO string resource, e.g. controller
	 * "events", method "list" and values ["es", "3"] give DOMINIO +
	 * "/apps/index.php/events/list/es/3". Values are appended as given, with no encoding, so
	 * callers must pass path-safe text. A null values list throws inside the try and the method
	 * returns null, which callers have to check.
	 */
	public String conectionREST(String controller, String method,
			ArrayList<String> values) {
		String url = null;
		try {
			url = ctx.getString(R.string.DOMINIO) + "/apps/index.php/"
					+ controller + "/" + method;
			// With an empty list the URL simply ends after the method segment.
			if (values.size() > 0) {
				Iterator<String> iterator = values.iterator();
				while (iterator.hasNext()) {
					String value = iterator.next();
					url += "/" + value;
				}
			}
			// The final URL is logged only in developer mode, at error level so it stands out in
			// the log.
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (URL): ", url);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (conectionREST): ",
						ex.getMessage());
			}
			url = null;
		}
		return url;
	}

	// ************* trabajos con las imagenes *************
	public ImageView getImageViewResource(int id) {
		ImageView imgView = new ImageView(this.ctx);
		imgView.setVisibility(View.VISIBLE);
		imgView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setPadding(0, 0, 0, 0);
		// The white background is what shows while loading, and is all that shows when id is 0
		// because no request is made then.
		imgView.setBackgroundColor(Color.WHITE);
		try {
			if (id != 0) {
				imageLoader.displayImage("drawable://" + id, imgView, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), ex.getMessage());
			}
		}
		return imgView;
	}

	/**
	 * Loads synchronously through the shared loader, so the call blocks the calling thread until
	 * the bitmap is decoded; an id of 0 or any loading error yields null.
	 */
	public Bitmap getBitmapResource(int id) {
		Bitmap bmp = null;
		try {
			if (id != 0) {
				bmp = imageLoader.loadImageSync("drawable://" + id, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getBitmapResource): ",
						ex.getMessage());
			}
		}
		return bmp;
	}

	/**
	 * Synchronous load of any URI scheme the loader understands; an empty string returns null
	 * without a request, and a null string throws inside the try and also returns null.
	 */
	public Bitmap getBitmapPath(String uri) {
		Bitmap bmp = null;
		try {
			if (!uri.isEmpty()) {
				bmp = imageLoader.loadImageSync(uri, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getBitmapResource): ",
						ex.getMessage());
			}
		}
		return bmp;
	}

	/**
	 * Same as the one-argument variant, but the ImageSize tells the loader how large the result
	 * needs to be so it can decode a smaller bitmap instead of the full image.
	 */
	public Bitmap getBitmapPath(String uri, int width, int height) {
		Bitmap bmp = null;
		try {
			if (!uri.isEmpty()) {
				ImageSize targetSize = new ImageSize(width, height);
				bmp = imageLoader.loadImageSync(uri, targetSize, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getBitmapResource): ",
						ex.getMessage());
			}
		}
		return bmp;
	}

	/**
	 * Picks one URI and starts an asynchronous display into img. Empty PathFile shows logo_splash;
	 * if the file PathFile+logoImage is missing, a drawable named after logoImage without its
	 * extension is tried (e.g. "bar.png" looks up drawable "bar") and logo_splash is used when
	 * none exists; otherwise the file itself is shown. PathFile must end with a separator, as the
	 * getPathStore* paths do.
	 */
	public void loadImagePath(ImageView img, String PathFile, String logoImage,
			Boolean isThumbs) {
		try {
			String uri;

			if (!PathFile.isEmpty()) {
				if (!fileExits(PathFile, logoImage)) {
					// lastIndexOf returns -1 for a name without a dot, which makes substring
					// throw; the catch then logs and nothing is displayed.
					int defaultImgID = ctx.getResources().getIdentifier(
							logoImage.substring(0, logoImage.lastIndexOf('.')),
							"drawable", ctx.getPackageName());
					if (defaultImgID > 0) {
						uri = "drawable://" + defaultImgID;
					} else {
						uri = "drawable://" + R.drawable.logo_splash;
					}
				} else {
					// Three slashes plus an absolute PathFile gives a file URI the loader reads
					// from local storage.
					uri = "file:///" + PathFile + logoImage;
				}
			} else {
				uri = "drawable://" + R.drawable.logo_splash;
			}

			// Thumbnail mode passes the thumbnail size from integer resources instead of the
			// instance options.
			if (isThumbs) {
				ImageSize targetSize = new ImageSize(ctx.getResources()
						.getInteger(R.integer.widthThumbs), ctx.getResources()
						.getInteger(R.integer.heightThumbs));
				imageLoader.displayImage(uri, img, targetSize);
			} else {
				imageLoader.displayImage(uri, img, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getBitmapResource): ",
						ex.getMessage());
			}
		}
	}

	/**
	 * Displays a drawable asynchronously; any id that is zero or negative falls back to
	 * logo_splash, so the view never stays empty for lack of an icon.
	 */
	public void loadImageResource(ImageView img, int iconID, Boolean isThumbs) {
		try {
			String uri;

			if (iconID > 0) {
				uri = "drawable://" + iconID;
			} else {
				uri = "drawable://" + R.drawable.logo_splash;
			}

			// Same thumbnail/options choice as loadImagePath: thumbnails use the widthThumbs and
			// heightThumbs resources, full images use the instance options.
			if (isThumbs) {
				ImageSize targetSize = new ImageSize(ctx.getResources()
						.getInteger(R.integer.widthThumbs), ctx.getResources()
						.getInteger(R.integer.heightThumbs));
				imageLoader.displayImage(uri, img, targetSize);
			} else {
				imageLoader.displayImage(uri, img, options);
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getBitmapResource): ",
						ex.getMessage());
			}
		}
	}

	/**
	 * Returns true once the display request has been handed to the loader, not once the image has
	 * arrived; a null path returns false without touching the view, and a later network failure is
	 * not reported here.
	 */
	public boolean loadImageOnline(ImageView img, String imgPath, Boolean resize) {
		boolean isON = false;
		if (imgPath != null) {
			try {
				if (resize) {
					ImageSize targetSize = new ImageSize(ctx.getResources()
							.getInteger(R.integer.widthThumbs), ctx
							.getResources().getInteger(R.integer.heightThumbs));
					imageLoader.displayImage(imgPath, img, targetSize);
				} else {
					imageLoader.displayImage(imgPath, img, options);
				}
				isON = true;
			} catch (Exception ex) {
				if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
					Log.e(ctx.getString(R.string.TAG)
							+ " (getBitmapResource): ", ex.getMessage());
				}
				isON = false;
			}
		} else {
			isON = false;
		}
		return isON;
	}

	/**
	 * Compresses to JPEG at quality 60, dropping any alpha channel, and Base64-encodes with
	 * DEFAULT flags, which wrap the output with line breaks; a null bitmap throws, as nothing here
	 * catches it.
	 */
	public String getBase64Bitmap(Bitmap img) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.JPEG, 60, bao);
		byte[] ba = bao.toByteArray();
		return Base64.encodeToString(ba, Base64.DEFAULT);
	}

	// ************** trabajos con ficheros ********************
	public boolean containValidURL(String url) {
		boolean containValidURL_ = false;
		try {
			containValidURL_ = URLUtil.isValidUrl(url);
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(containValidURL): "
						+ ex.getMessage());
			}
		}
		return containValidURL_;
	}

	/**
	 * True only for a valid URL whose MIME type starts with "image/", e.g. a URL ending in
	 * photo.JPG resolves through its lower-cased extension to "image/jpeg". An unknown extension
	 * yields a null type, whose startsWith throws inside the try, so the result stays false.
	 */
	public boolean containValidURLIMG(String url) {
		boolean containValidURLIMG_ = false;
		try {
			if (containValidURL(url)) {
				Uri uri = Uri.parse(url);
				String mimeType = getMimeType(uri);
				containValidURLIMG_ = mimeType.startsWith("image/");
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(containValidURLIMG): "
						+ ex.getMessage());
			}
		}
		return containValidURLIMG_;
	}

	/**
	 * Content URIs ask the content resolver; every other scheme is guessed from the file
	 * extension, lower-cased first because the MIME map lookup is case-sensitive. May return null,
	 * and a URI without a scheme makes getScheme return null so this line throws to the caller.
	 */
	public String getMimeType(Uri uri) {
		String mimeType = null;
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = ctx.getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
					.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileExtension.toLowerCase());
		}
		return mimeType;
	}

	public String getResourceURL(int id, String extension) {
		String resourceName = ctx.getResources().getResourceName(id);
		String resourceDrawableType = resourceName.substring(0,
				resourceName.indexOf(File.separator));
		String resourceType = resourceDrawableType.substring(resourceDrawableType
				.indexOf(":") + 1);
		StringBuilder sb = new StringBuilder(128);
		sb.append("file:///android_res/");
		sb.append(resourceType);
		sb.append(File.separator);
		sb.append(ctx.getResources().getResourceEntryName(id));
		sb.append('.');
		sb.append(extension);
		return sb.toString();
	}

	/**
	 * Writable only in the MEDIA_MOUNTED state; a read-only mount counts as not writable.
	 */
	public boolean isExternalStorageWritable() {
		boolean writable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			writable = true;
		}
		return writable;
	}

	/**
	 * Accepts both the read-write and the read-only mounted states.
	 */
	public boolean isExternalStorageReadable() {
		boolean readable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can at least read the media
			readable = true;
		}
		return readable;
	}

	/**
	 * Deletes depth-first so every directory is empty before its own delete; it stops at the first
	 * child that fails, which can leave a partly deleted tree. A plain file goes straight to
	 * delete.
	 */
	public boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Only regular files are deleted, so directories and missing paths return false.
	 */
	public boolean deleteFile(File objFile) {
		boolean res = false;
		try {
			if (objFile.isFile()) {
				res = objFile.delete();
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (deleteFile): ",
						ex.getMessage());
				res = false;
			}
		}
		return res;
	}

	/**
	 * Returns -1 when path/nameFile already exists (nothing downloaded), the byte count after a
	 * complete download, or 0 when anything fails. Only IOExceptions from flushing or closing the
	 * streams in finally escape to the caller.
	 */
	@SuppressWarnings("resource")
	public int downloadFile(URL url, String path, String nameFile)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		int totalRead = 0;
		try {
			// mkdirs also creates missing parents; if it fails, opening the output stream below
			// throws and the download counts as failed.
			this.createDirIfNotExists(path); // .../dir
			if (this.fileExits(path, nameFile)) {
				totalRead = -1;
				if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
					Log.e(ctx.getString(R.string.TAG) + " (downloadFile): ",
							"el fichero ya existe");
				}
			} else {
				if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
					Log.e(ctx.getString(R.string.TAG) + " (downloadFile): ",
							"el fichero NO existe, descargarlo");
				}
				// The file is only created here, after the existence check, so a file left by a
				// completed earlier call short-circuits every later call.
				File dirFile = new File(path, nameFile);

				URLConnection connection = url.openConnection();
				connection.connect();
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(dirFile);

				// Copies in 1 KB chunks, counting bytes so the total can be checked against the
				// announced length.
				byte[] data = new byte[1024];
				int count = 0;
				int received = 0;
				while ((count = input.read(data)) != -1) {
					received += count;
					output.write(data, 0, count);
				}
				// Unlike the other logs this one is not gated by DEVELOPER_MODE, so it appears in
				// every build.
				Log.e(ctx.getString(R.string.TAG)
						+ " (downloadFile): ", connection.getContentLength()
						+ "---->" + received);
				// check the received byte count against the announced length
				if (connection.getContentLength() != -1) {
					// When the server announces a length, any mismatch fails the download, e.g.
					// 2048 announced and 2000 received throws, deletes the partial file and
					// returns 0.
					if (received != connection.getContentLength()) {
						throw new Exception("ERROR DATA RECEIVED");
					}
				} else if (received == 0) {
					throw new Exception("ERROR DATA RECEIVED");
				}
				totalRead = received;
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (downloadFile): ",
						ex.getMessage());
			}
			// a broken download leaves no partial file, so the next call fetches it again
			if (output != null)
				this.deleteFile(new File(path, nameFile));
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
			if (input != null) {
				input.close();
			}
		}
		return totalRead;
	}

	/**
	 * File.exists is true for directories as well as files, so a directory with that name also
	 * counts as present; a null nameFile throws inside the try and yields false.
	 */
	public Boolean fileExits(String path, String nameFile) {
		Boolean existFile = false;
		try {
			File dirFile = new File(path, nameFile);
			if (dirFile.exists()) {
				existFile = true;
			} else {
				existFile = false;
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (fileExits): ",
						ex.getMessage());
				existFile = false;
			}
		}
		return existFile;
	}

	/**
	 * Starts from the device clock and, when a receiver reports a connection, replaces it with
	 * SNTP time computed as ntpTime + elapsedRealtime - ntpTimeReference. E.g. an NTP time of
	 * 1,000,000 ms taken at reference 50,000 ms, with elapsedRealtime now 53,000 ms, gives
	 * 1,003,000 ms. The request runs on the calling thread and can block up to the timeout
	 * resource.
	 */
	public Calendar getDateNow() {
		Calendar fechaNow = null;
		try {
			fechaNow = Calendar.getInstance();
			if (mReceiver != null && mReceiver.haveConnection()) {
				SntpClient objClient = new SntpClient(ctx);
				if (objClient.requestTime(ctx.getResources().getString(
						R.string.serverSNTP), ctx.getResources()
						.getInteger(R.integer.timeOutConections))) {
					long date = objClient.getNtpTime()
							+ SystemClock.elapsedRealtime()
							- objClient.getNtpTimeReference();
					fechaNow.setTimeInMillis(date);
				} else {
					// A failed or timed-out request falls into the catch, which resets to the
					// device clock, so callers always receive a Calendar.
					throw new Exception("Time Out en fecha calculada");
				}
			}
		} catch (Exception ex) {
			fechaNow = Calendar.getInstance();
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (getDateNow): ",
						ex.getMessage());
			}
		}
		return fechaNow;
	}

	/**
	 * Returns true when the path already exists, even if it is a plain file, and false only when
	 * mkdirs fails.
	 */
	public boolean createDirIfNotExists(String path) {
		boolean ret = true;
		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				ret = false;
			}
		}
		return ret;
	}

	// ********* obtencion de las rutas de la app
	public String getPathStoreFilesApp() {
		// Ends with a separator so callers can append a bare file name, as loadImagePath and
		// downloadFile expect.
		return ctx.getExternalFilesDir("private") + File.separator + "events"
				+ File.separator;
	}

	/**
	 * Sub-folder "previews" inside the same app-private events folder, also ending with a
	 * separator.
	 */
	public String getPathStoreFilesPreviewApp() {
		return ctx.getExternalFilesDir("private") + File.separator + "events"
				+ File.separator + "previews" + File.separator;
	}

	public String getPathDownloadDevice() {
		// Public Downloads folder, returned without a trailing separator, unlike the two app paths
		// above.
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	// ************** trabajos con el idoma ********************
	public String getActLanguaje() {
		return LocaleHelper.getLanguage(ctx);
	}

	public void setLocale(Locale loc) {
		// Only the language part of the Locale is passed on; country and variant are ignored.
		LocaleHelper.setLocale(ctx, loc.getLanguage());
	}

	// *************** funciones de analytics ************
	public void setScreenNameAnalytics(final String NameScreen) {
		final EasyTracker easyTracker = EasyTracker.getInstance(ctx);
		try {
			if (!ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				// Errors thrown inside the runnable happen on another thread and are not seen by
				// the catch below.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						easyTracker.set("&cd", NameScreen);
						easyTracker.send(MapBuilder.createAppView().build());
					}
				});
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), " (setScreenNameAnalytics): "
						+ ex.getMessage());
			}
			// The catch sends a non-fatal exception hit, also in developer mode, describing the
			// current thread and the exception.
			easyTracker.send(MapBuilder
					.createException(
							new StandardExceptionParser(this.ctx, null)
									.getDescription(Thread.currentThread()
											.getName(), ex), // The context
							// of the
							// exception
							false) // Is the exception fatal?
					.build());
		}
	}

	/**
	 * Sends one event hit with category, action, label and an optional value (null allowed), under
	 * the same developer-mode and threading rules as setScreenNameAnalytics.
	 */
	public void sendActionAnalytics(final String nameCategory, final String nameAction, final String nameLabel, final Long valueAction) {
		final EasyTracker easyTracker = EasyTracker.getInstance(ctx);
		try {
			if (!ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						easyTracker.send(MapBuilder.createEvent(nameCategory, nameAction, nameLabel, valueAction).build());
					}
				});
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(sendActionAnalytics): "
						+ ex.getMessage());
			}
			easyTracker.send(MapBuilder
					.createException(
							new StandardExceptionParser(this.ctx, null)
									.getDescription(Thread.currentThread()
											.getName(), ex), // The context
							// of the
							// exception
							false) // Is the exception fatal?
					.build());
		}
	}

	/**
	 * Opens the device calendar's edit screen prefilled with the event's times, title and a
	 * location string. The all-day flag is set only when the start formats as 00:00 and the end as
	 * 23:59 in the default time zone. The address is joined as "address, city, province zip
	 * country", e.g. "Main 1", empty city, "P", "123", "C" gives "Main 1, P 123 C".
	 */
	public void addEventCalendar(EventItem mEventItem) {
		try {
			Intent intent = null;

			SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");

			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			// Calendar extras take epoch milliseconds, which Date.getTime already supplies.
			intent.putExtra("beginTime", mEventItem.getStartDate().getTime());

			if (formatoHora.format(mEventItem.getStartDate()).equals("00:00") && formatoHora.format(mEventItem.getEndDate()).equals("23:59")) {
				intent.putExtra("allDay", true);
			}

			intent.putExtra("endTime", mEventItem.getEndDate().getTime());
			intent.putExtra("title", mEventItem.getTitle());
			String addressLocation = "";
			
			
			// Each part is added only when non-blank, and the separator is chosen by whether
			// anything was added before it, so no leading comma appears.
			if(mEventItem.getLocation().getAddress() != null && !mEventItem.getLocation().getAddress().trim().isEmpty()){
				addressLocation += mEventItem.getLocation().getAddress();
			}
			if(mEventItem.getLocation().getCity() != null && !mEventItem.getLocation().getCity().trim().isEmpty()){
				if (addressLocation == null || addressLocation.trim().isEmpty()) {
					addressLocation += mEventItem.getLocation().getCity();
				} else {
					addressLocation += ", " + mEventItem.getLocation().getCity();
				}
			}
			if(mEventItem.getLocation().getProvince() != null && !mEventItem.getLocation().getProvince().trim().isEmpty()){
				if (addressLocation == null || addressLocation.trim().isEmpty()) {
					addressLocation += mEventItem.getLocation().getProvince();
				} else {
					addressLocation += ", " + mEventItem.getLocation().getProvince();
				}
			}
			if(mEventItem.getLocation().getZip() != null && !mEventItem.getLocation().getZip().trim().isEmpty()){
				if (addressLocation == null || addressLocation.trim().isEmpty()) {
					addressLocation += mEventItem.getLocation().getZip();
				} else {
					addressLocation += " " + mEventItem.getLocation().getZip();
				}
			}
			if(mEventItem.getLocation().getCountry() != null && !mEventItem.getLocation().getCountry().trim().isEmpty()){
				if (addressLocation == null || addressLocation.trim().isEmpty()) {
					addressLocation += mEventItem.getLocation().getCountry();
				} else {
					addressLocation += " " + mEventItem.getLocation().getCountry();
				}
			}
			// When the event has no usable location at all, the client address string resources
			// are used in the same layout.
			if (addressLocation == null || addressLocation.trim().isEmpty()) {
				addressLocation = ctx.getString(R.string.addressClient) + ", " + ctx.getString(R.string.cityClient) + ", " + ctx.getString(R.string.provinceClient) + " " + ctx.getString(R.string.zipClient) + " " + ctx.getString(R.string.countryClient);
			}
			intent.putExtra("eventLocation", addressLocation);
			// With no calendar app installed the ActivityNotFoundException lands in the catch and
			// is only logged; a null location also throws and ends here.
			ctx.startActivity(intent);
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(addEventCalendar): "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * Opens the Maps app at the fixed docLatitude/docLongitude resource coordinates, using the
	 * event title only as the pin label in "geo:lat,lng?q=lat,lng(title)"; the title is not
	 * encoded. If that app is missing, the store page is opened, first through the market scheme
	 * and then through the web store.
	 */
	public void localizeEventGoogleMaps(EventItem mEventItem) {
		try {
			Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + ctx.getString(R.string.docLatitude) + "," + ctx.getString(R.string.docLongitude) + "?q=" + ctx.getString(R.string.docLatitude) + "," + ctx.getString(R.string.docLongitude) + "(" + mEventItem.getTitle() + ")"));
			// Pinning the component forces the Maps app specifically, which is what makes the
			// missing-app fallback below reachable.
			maps.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			ctx.startActivity(maps);
		} catch (ActivityNotFoundException e1) {
			try {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
			} catch (ActivityNotFoundException e2) {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
			}
			e1.printStackTrace();
		}
	}

	/**
	 * Geocodes up to five matches and keeps the first one; no receiver, no connection, a null
	 * result or any error falls back to the docLatitude/docLongitude resources, so a LatLng is
	 * always returned. Geocoder works on the calling thread and may block on the network.
	 */
	public LatLng getLocationFromAddress(String locationName) {
		LatLng point = null;
		Geocoder coder = new Geocoder(this.ctx);
		try {
			if (mReceiver != null && mReceiver.haveConnection()) {
				List<android.location.Address> addresses = coder
						.getFromLocationName(locationName, 5);
				if (addresses != null) {
					// An empty result list makes get(0) throw, which also ends in the fallback
					// coordinates.
					android.location.Address location = addresses.get(0);
					point = new LatLng(location.getLatitude(),
							location.getLongitude());
				} else {
					throw new Exception("NO ADRESS");
				}
			} else {
				throw new Exception(
						ctx.getString(R.string.lang_error_conection));
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG),
						"(getLocationFromAddress): " + ex.getMessage());
			}

			point = new LatLng(Double.parseDouble(ctx.getApplicationContext().getString(R.string.docLatitude)), Double.parseDouble(ctx.getApplicationContext().getString(R.string.docLongitude)));			
		}
		return point;
	}
	
	/**
	 * Reads the stored value from default shared preferences under the key held in the
	 * PROPERTY_REG_ID resource; a missing value comes back as the empty string, never null.
	 */
	public String getRegistrationId(){
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    String registrationId = prefs.getString(ctx.getApplicationContext().getString(R.string.PROPERTY_REG_ID), "");
	    if (registrationId.isEmpty()) {
	        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
	        	Log.d(ctx.getString(R.string.TAG), "Registration ID not found.");
	        }
	        return "";
	    }
	    return registrationId;
	} 

	/**
	 * IDs of every event row in all languages, ordered by _EventStartDate; any error returns an
	 * empty list instead of a partial one.
	 */
	public ArrayList<Integer> getAllPrimaryKeysOfEvents() {
		ArrayList<Integer> listIDsEvents = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			c = dbRead.query("app_events",
					new String[] { "ID" },
					null, null, null, null, "_EventStartDate");

			if (c.moveToFirst()) {
				do {
					listIDsEvents.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfEvents): " + ex.getMessage());
			}
			listIDsEvents.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsEvents;
	}
	
	/**
	 * All news IDs in ascending ID order, again empty on any error.
	 */
	public ArrayList<Integer> getAllPrimaryKeysOfNews() {
		ArrayList<Integer> listIDsNews = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			c = dbRead.query("app_news",
					new String[] { "ID" },
					null, null, null, null, "ID");

			if (c.moveToFirst()) {
				do {
					listIDsNews.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfNews): " + ex.getMessage());
			}
			listIDsNews.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsNews;
	}

	/**
	 * Keys are "ID_termTaxonomyId", e.g. ID 12 with term 5 gives "12_5"; this underscore form
	 * differs from the "|" keys used by the catalog readers below.
	 */
	public ArrayList<String> getAllPrimaryKeysOfRelations() {
		ArrayList<String> listIDsRelations = new ArrayList<String>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			c = dbRead.query("app_relations",
					new String[] { "ID", 
								"term_taxonomy_id" },
					null, null, null, null, "ID");

			if (c.moveToFirst()) {
				do {
					listIDsRelations
							.add(String.valueOf(c.getInt(0)) + "_"	+ String.valueOf(c.getInt(1)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			listIDsRelations.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsRelations;
	}

	/**
	 * All category IDs in every language, ascending.
	 */
	public ArrayList<Integer> getAllPrimaryKeysOfCategories() {
		ArrayList<Integer> listIDsCategories = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			c = dbRead.query("app_category",
					new String[] { "ID" },
					null, null, null, null, "ID");

			if (c.moveToFirst()) {
				do {
					listIDsCategories.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfCategories): " + ex.getMessage());
			}
			listIDsCategories.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsCategories;
	}

	/**
	 * Events in one language ordered by start date. Dates are stored in seconds and multiplied by
	 * 1000 for Date, e.g. 1,400,000,000 becomes 1,400,000,000,000 ms; column 4 is the thumbnail
	 * and columns 7 to 16 feed LocationItem, while column 3 is read into nothing.
	 */
	public ArrayList<EventItem> getAllEventsApp(String languaje) {
		ArrayList<EventItem> listEvents = new ArrayList<EventItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String orderBy = "_EventStartDate";

			String args[] = new String[1];
			args[0] = languaje;
			
			c = dbRead.query("app_events",
					new String[] { "ID", 
									"title",
									"content", 
									"more",
									"thumbnails", 
									"_EventStartDate", 
									"_EventEndDate", 
									"post_id", 
									"post_title", 
									"_VenueAddress",
									"_VenueCity",
									"_VenueCountry",
									"_VenueProvince",
									"_VenueState",
									"_VenueZip",
									"_VenuePhone",
									"_VenueURL" },
					"app_events.lang = ?", args, null, null, orderBy);
			// A failure on any row clears the list in the catch, so callers get either every event
			// or none.
			if (c.moveToFirst()) {
				do {
					listEvents.add(new EventItem(c.getInt(0), c.getString(1), c
							.getString(2), new Date(c.getLong(5)*1000), new Date(c.getLong(6)*1000),
							c.getString(4),
							new LocationItem(c.getInt(7), c.getString(8), c
									.getString(9), c.getString(10), c
									.getString(11), c.getString(12), c
									.getString(13), c.getString(14), c
									.getString(15), c.getString(16))));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllEventsApp): " + ex.getMessage());
			}
			listEvents.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listEvents;
	}

	/**
	 * Categories of one language, ordered by title, each with its three icon names.
	 */
	public ArrayList<CategoryItem> getAllCategoriesApp(String languaje) {
		ArrayList<CategoryItem> listCategorys = new ArrayList<CategoryItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String orderBy = "title";

			String args[] = new String[1];
			args[0] = languaje;
			
			c = dbRead.query("app_category",
					new String[] { "ID", 
									"title",
									"iconCat", 
									"iconMap", 
									"iconEvent" },
					"app_category.lang = ?", args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					listCategorys.add(new CategoryItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),c.getString(4)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllCategoriesApp): " + ex.getMessage());
			}
			listCategorys.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listCategorys;
	}
	
	/**
	 * Loads one event by primary key using the same column mapping as getAllEventsApp; no row
	 * returns null, and if several matched, the last one read would win.
	 */
	public EventItem getEvent(int eventID) {
		EventItem thisEvent = null;
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String orderBy = "ID";

			String args[] = new String[1];
			args[0] = String.valueOf(eventID);
			
			c = dbRead.query("app_events",
					new String[] { "ID", 
									"title",
									"content", 
									"more",
									"thumbnails", 
									"_EventStartDate", 
									"_EventEndDate", 
									"post_id", 
									"post_title", 
									"_VenueAddress",
									"_VenueCity",
									"_VenueCountry",
									"_VenueProvince",
									"_VenueState",
									"_VenueZip",
									"_VenuePhone",
									"_VenueURL" },
					"app_events.ID = ?", args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					thisEvent = new EventItem(c.getInt(0), c.getString(1), 
							c.getString(2), new Date(c.getLong(5)*1000), new Date(c.getLong(6)*1000),  c.getString(4),
							new LocationItem(c.getInt(7), c.getString(8), c.getString(9), c.getString(10), 
											 c.getString(11), c.getString(12), c.getString(13), c.getString(14), 
											 c.getString(15), c.getString(16)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getCurrentVersionFondosApp): " + ex.getMessage());
			}
			thisEvent = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return thisEvent;
	}
	
	/**
	 * Clears hour, minute, second and millisecond in the default time zone, e.g. 14:35:20.500
	 * becomes 00:00:00.000 on the same day; useful for comparing dates by day only.
	 */
	public Date getZeroTimeDate(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime( date );
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

	/**
	 * Favourite events in one language, by start date. Although the join is LEFT, the WHERE on
	 * app_events.lang drops favourites with no matching event, since a NULL lang never equals the
	 * argument.
	 */
	public ArrayList<EventItem> getAllFavEvents(String languaje) {
		ArrayList<EventItem> listEvents = new ArrayList<EventItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_favorites LEFT JOIN app_events ON(app_favorites.ID = app_events.ID)";
			String orderBy = "_EventStartDate";

			String args[] = new String[1];
			args[0] = languaje;
			
			c = dbRead.query(table,
					new String[] { "app_events.ID", 
									"app_events.title",
									"app_events.content", 
									"app_events.more",
									"app_events.thumbnails", 
									"app_events._EventStartDate", 
									"app_events._EventEndDate"
								},
					"app_events.lang = ?",
					args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					// Only ID, title and the two dates reach this EventItem constructor.
					listEvents.add(new EventItem(c.getInt(0), c.getString(1),
							 new Date(c.getLong(5)*1000), new Date(c.getLong(6)*1000)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), " (getFavEvents): " + ex.getMessage());
			}
			listEvents.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listEvents;
	}
	
	/**
	 * Returns true whether or not a row matched; false only when opening or deleting throws.
	 */
	public boolean delEventFavorite(int idEvent) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
			dbWrite.delete("app_favorites",
							"ID=?", 
							new String[]{String.valueOf(idEvent)});
			return true;
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), " (delEventFavorite): "
						+ ex.getMessage());
			}
			return false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * insert returns -1 instead of throwing on failure, so the check turns that into the catch
	 * path and a false result.
	 */
	public boolean addEventFavorite(int idEvent) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ID", idEvent);
			long id = dbWrite.insert("app_favorites", null, values);
			if (id == -1) {
				throw new Exception("Failed to insert in table app_favoritos");
			}
			return true;
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (addEventFavorite): ",
						ex.getMessage());
			}
			return false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * The limit string is SQLite's "offset,count" form, so indiceFin is a row count, not an end
	 * index: (10, 10) returns rows 11 to 20, newest post_date first.
	 */
	public ArrayList<EventItem> getNewsApp(int indiceStart, int indiceFin, String languaje) {
		ArrayList<EventItem> listEvents = new ArrayList<EventItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		String limit = indiceStart + "," + indiceFin;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_news";
			String orderBy = "post_date DESC";

			String args[] = new String[1];
			args[0] = languaje;
			
			c = dbRead.query(table,
					new String[] { "ID", 
									"title",
									"content", 
									"post_date",
									"thumbnails" },
									"app_news.lang = ?",
					args, null, null, orderBy, limit);
			if (c.moveToFirst()) {
				do {
					listEvents.add(new EventItem(c.getInt(0), c.getString(1), c.getString(2), new Date(c.getLong(3)*1000), c.getString(4)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getNewsApp): " + ex.getMessage());
			}
			listEvents.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listEvents;
	}
	
	/**
	 * Single news item by ID with the same mapping as getNewsApp; returns null if absent or on
	 * error.
	 */
	public EventItem getNews(int newsID) {
		EventItem thisEvent = null;
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_news";
			String orderBy = "ID";

			String args[] = new String[1];
			args[0] = String.valueOf(newsID);
			
			c = dbRead.query(table,
					new String[] { "ID", 
									"title",
									"content", 
									"post_date",
									"thumbnails" },
					"app_news.ID = ?", args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					thisEvent = new EventItem(c.getInt(0), c.getString(1), c.getString(2), new Date(c.getLong(3)*1000), c.getString(4));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getNews): " + ex.getMessage());
			}
			thisEvent = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return thisEvent;
	}
	
	/**
	 * Post IDs stored under one taxonomy, in menu_order; updateCatalog uses this snapshot to
	 * choose between update and insert.
	 */
	public ArrayList<Integer> getAllPrimaryKeysOfPost(int idTermTaxonomy) {
		ArrayList<Integer> listIDsPosts = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			c = dbRead.query("app_post",
					new String[] { "ID" },
					"term_taxonomy_id = ?", 
					new String[]{String.valueOf(idTermTaxonomy)},
					null, null, "menu_order");

			if (c.moveToFirst()) {
				do {
					listIDsPosts.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfEvents): " + ex.getMessage());
			}
			listIDsPosts.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsPosts;
	}

	/**
	 * Keys "post_id|term_taxonomy_id" for relationships owned by one catalog taxonomy; the text
	 * must match the combinedId built in updateCatalog exactly, because the two are compared with
	 * contains.
	 */
	public ArrayList<String> getAllPrimaryKeysOfTermRelationships(int idTermRelated) {
		ArrayList<String> listIDsRelations = new ArrayList<String>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			c = dbRead.query("app_term_relationships",
					new String[] { "post_id",
								"term_taxonomy_id"},
					"term_taxonomy_id_related = ?",
					new String[]{String.valueOf(idTermRelated)},
					null, null, "post_id");

			if (c.moveToFirst()) {
				do {
					listIDsRelations.add(String.valueOf(c.getInt(0)) + "|" + String.valueOf(c.getInt(1)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			listIDsRelations.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsRelations;
	}

	/**
	 * Keys "post_id|meta_key|meta_value" for metas stored under one taxonomy, in the same form
	 * updateCatalog builds and later splits on "|".
	 */
	public ArrayList<String> getAllPrimaryKeysOfPostmeta(int idTermTaxonomy) {
		ArrayList<String> metasPots = new ArrayList<String>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			c = dbRead.query("app_postmeta",
					new String[] { "post_id",
										"meta_key", 
										"meta_value" },
																	"term_taxonomy_id = ?",
																	new String[]{String.valueOf(idTermTaxonomy)},
																	null, null, "post_id");

			if (c.moveToFirst()) {
				do {
					metasPots.add(String.valueOf(c.getInt(0)) + "|" + c.getString(1) + "|" + c.getString(2));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			metasPots.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return metasPots;
	}
	
	/**
	 * Returns true only when every phase completes. Each post is written in its own transactions,
	 * so an exception midway leaves earlier posts committed, skips the deletion phases and returns
	 * false.
	 */
	public boolean updateCatalog(JSONObject jsonObject, int idTermTaxonomy){
		ArrayList<PostItem> allPosts = new ArrayList<PostItem>();
		ArrayList<Integer> idsPosts = new ArrayList<Integer>();
		ArrayList<String> idsTermRelationships = new ArrayList<String>();
		ArrayList<String> idsMetaTermRelationships = new ArrayList<String>();
		
		boolean success = false;
		
		try{
			// Snapshots of what is stored now; they grow as rows are inserted, so an entry
			// repeated in the payload is written once, and they drive the deletion phases at the
			// end.
			ArrayList<Integer> listPostFromCatalog = getAllPrimaryKeysOfPost(idTermTaxonomy);
			ArrayList<String> listRelationshipsFromCatalog = getAllPrimaryKeysOfTermRelationships(idTermTaxonomy);
			ArrayList<String> listMetaPostsFromCatalog = getAllPrimaryKeysOfPostmeta(idTermTaxonomy);
	        
	        // Only object values with all six required fields become posts; anything else is
	        // skipped and, absent from idsPosts, has its stored row removed in the deletion phase.
	        Iterator<String> iter = jsonObject.keys();
			while(iter.hasNext()){
				JSONObject jsonobj;
				String key = iter.next();
		        if(jsonObject.get(key) instanceof JSONObject){
		            jsonobj = jsonObject.getJSONObject(key);
		            if(jsonobj.has("ID") &&
		            	jsonobj.has("post_title") &&
		            	jsonobj.has("post_content") &&
		            		jsonobj.has("guid") &&
		            			jsonobj.has("post_type") &&
		            				jsonobj.has("menu_order")){
		            	PostItem thisPost = new PostItem(jsonobj.getInt("ID"),
														jsonobj.getString("post_title"),
														jsonobj.getString("post_content"),
														jsonobj.getString("guid"),
														jsonobj.getString("post_type"),
														jsonobj.getInt("menu_order"));
		            	// Coordinates are set only when both are present; otherwise the PostItem
		            	// keeps whatever defaults its constructor gives.
		            	if(jsonobj.has("order_pa_latitud") && 
		            			jsonobj.has("order_pa_longitud")){
		            		thisPost.setLatitude(jsonobj.getDouble("order_pa_latitud"));
		            		thisPost.setLongitude(jsonobj.getDouble("order_pa_longitud"));
		            	}
		            	allPosts.add(thisPost);
		            	// Every accepted post is recorded here before any writing, so the deletion
		            	// phase keeps it even if its own writes are later skipped.
		            	idsPosts.add(thisPost.getIdItem());
		            	// Product posts are compared case-insensitively with the TYPEPRODUCT
		            	// resource and additionally get their metas and relationships written.
		            	if(thisPost.getPostType().equalsIgnoreCase(ctx.getString(R.string.TYPEPRODUCT))){
		            		// estamos ante un producto
	            			ViuAlcoraSQLiteHelper db = new ViuAlcoraSQLiteHelper(this.ctx);
		            		SQLiteDatabase dbWrite = db.getWritableDatabase();
							ContentValues values = new ContentValues();
							try {
				        		// All metas of one product share a transaction; it is marked
				        		// successful only inside the "metapost" branch, so without that
				        		// field endTransaction has nothing to commit anyway.
				        		dbWrite.beginTransaction();
		            			if(jsonobj.has("metapost")){
		            				JSONArray metaspostArrayJSON = jsonobj.getJSONArray("metapost");
		            				for(int x=0; x< metaspostArrayJSON.length();x++){
		            					// Each meta_value array expands to one row per value, e.g.
		            					// post 7 with meta_key "color" and ["red", "blue"] yields
		            					// "7|color|red" and "7|color|blue".
		            					if(metaspostArrayJSON.getJSONObject(x).has("meta_value")){
		            						JSONArray metaspostValuesArrayJSON = metaspostArrayJSON.getJSONObject(x).getJSONArray("meta_value");
		            						for(int y=0; y< metaspostValuesArrayJSON.length();y++){
		            							PostMetaItem newPostMetaItem = new PostMetaItem(thisPost.getIdItem(), metaspostArrayJSON.getJSONObject(x).getString("meta_key"), metaspostValuesArrayJSON.getString(y));
			            						String combinedId = String.valueOf(newPostMetaItem.getPostId()) + "|" + newPostMetaItem.getMetaKey() + "|" + newPostMetaItem.getMetaValue();
			            						// Recorded before the existence check so rows
			            						// already stored are also kept by the meta deletion
			            						// phase.
			            						idsMetaTermRelationships.add(combinedId);
			            						if(!listMetaPostsFromCatalog.contains(combinedId)){
			            							values.put("post_id", String.valueOf(newPostMetaItem.getPostId()));
				            						values.put("meta_key", newPostMetaItem.getMetaKey());
				            						values.put("meta_value", newPostMetaItem.getMetaValue());
				            						values.put("term_taxonomy_id", String.valueOf(idTermTaxonomy));
				            						// values is reused across iterations; the same four
				            						// keys are overwritten each time, so no column
				            						// carries over from a previous row.
				            						if(values.size() > 0) {
				            							dbWrite.insert("app_postmeta", null, values);
				            							listMetaPostsFromCatalog.add(combinedId); 
				            						}
			            						}
		            						}
		            					}
		            				}
					        		dbWrite.setTransactionSuccessful();
		            			}
							} catch (Exception e) {
								if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
									Log.e(ctx.getString(R.string.TAG), " (updateCatalog 1): " + e.getMessage());
								}
			        			// Rethrowing with only the message sends control to the outer
			        			// catch after finally has rolled back this product's meta
			        			// transaction.
			        			throw new Exception(e.getMessage());
			        		} finally {
			        			// endTransaction commits only if setTransactionSuccessful ran;
			        			// otherwise every insert since beginTransaction is rolled back.
			        			if (dbWrite != null)
			        				dbWrite.endTransaction();
			        			if (dbWrite != null)
			        				dbWrite.close();
			        			if (db != null)
			        				db.close();
			        		}
							
							ViuAlcoraSQLiteHelper newDb = new ViuAlcoraSQLiteHelper(this.ctx);
			        		SQLiteDatabase newDbWrite = newDb.getWritableDatabase();
							ContentValues newValues = new ContentValues();
							
			        		try {
			        			newDbWrite.beginTransaction();
			        			if(jsonobj.has("relationships")){
			        				JSONArray relationshipsJSON = jsonobj.getJSONArray("relationships");
			        				for(int z=0;z<relationshipsJSON.length();z++){
			        					// Each integer in "relationships" pairs this post with a
			        					// term; term_taxonomy_id_related records which catalog
			        					// owns the row, which is how
			        					// getAllPrimaryKeysOfTermRelationships finds it again.
			        					RelationShipItem newRelationShipItem = new RelationShipItem(thisPost.getIdItem(), relationshipsJSON.getInt(z));
			        					String combinedId = String.valueOf(newRelationShipItem.getPostId()) + "|" + String.valueOf(newRelationShipItem.getTermTaxonomyId());
			        					idsTermRelationships.add(combinedId);
			        					if(!listRelationshipsFromCatalog.contains(combinedId)){
			        						newValues.put("post_id", String.valueOf(newRelationShipItem.getPostId()));
			        						newValues.put("term_taxonomy_id", String.valueOf(newRelationShipItem.getTermTaxonomyId()));
			        						newValues.put("term_taxonomy_id_related", String.valueOf(idTermTaxonomy));
			        						if(newValues.size() > 0) {
			        							newDbWrite.insert("app_term_relationships", null, newValues);
						        				listRelationshipsFromCatalog.add(combinedId);
			        						}
			        					}					
			        				}
			        				newDbWrite.setTransactionSuccessful();
			        			}
			        		} catch (Exception e) {
			        			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
									Log.e(ctx.getString(R.string.TAG), " (updateCatalog2): " + e.getMessage());
								}
			        			throw new Exception(e.getMessage());
			        		} finally {
			        			if (newDbWrite != null)
			        				newDbWrite.endTransaction();
			        			if (newDbWrite != null)
			        				newDbWrite.close();
			        			if (newDb != null)
			        				newDb.close();
			        		}
		            	}
		            	
		            	
		            	// Upsert of the post row itself, run for every accepted post, product or
		            	// not, in its own transaction.
		            	ViuAlcoraSQLiteHelper db = new ViuAlcoraSQLiteHelper(this.ctx);
		        		SQLiteDatabase dbWrite = db.getWritableDatabase();
						ContentValues values = new ContentValues();
		        		try {
							values.put("post_title", thisPost.getTitle());
							values.put("post_content", thisPost.getContent());
							values.put("guid", thisPost.getGuid());
							values.put("post_type", thisPost.getPostType());
							values.put("menu_order", thisPost.getOrder());
							// Coordinates are always written, so a post without them in the JSON
							// stores the PostItem defaults.
							values.put("order_pa_latitud", thisPost.getLatitude());
							values.put("order_pa_longitud", thisPost.getLongitude());
			        		dbWrite.beginTransaction();
			        		if(values.size() > 0) {
			        			// Update matches on ID and taxonomy together, because the same
			        			// post ID can be stored under several taxonomies.
			        			if(listPostFromCatalog.contains(thisPost.getIdItem())){
			        				dbWrite.update("app_post", values, 
			        										"ID=? AND term_taxonomy_id=?", 
			        										new String[]{String.valueOf(thisPost.getIdItem()), String.valueOf(idTermTaxonomy)});
			        			} else {
			        				values.put("ID", String.valueOf(thisPost.getIdItem()));
			        				values.put("term_taxonomy_id", String.valueOf(idTermTaxonomy));
			        				
			        				dbWrite.insert("app_post", 
			        										null, 
			        										values);
			        				// Adding the ID after inserting makes a later duplicate in the
			        				// same payload take the update branch instead of a second
			        				// insert.
			        				listPostFromCatalog.add(thisPost.getIdItem());
			        			}
			        		}
			        		dbWrite.setTransactionSuccessful();
		        		} catch(Exception e){
		        			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
								Log.e(ctx.getString(R.string.TAG), " (updateCatalog 3): " + e.getMessage());
							}
		        			throw new Exception(e.getMessage());
		        		} finally {
		        			if (dbWrite != null)
		        				dbWrite.endTransaction();
		        			if (dbWrite != null)
		        				dbWrite.close();
		        			if (db != null)
		        				db.close();
		        		}
		            }
		        }
			}
			
			// eliminamos lops posts del catalogo que ya no existen
			ViuAlcoraSQLiteHelper db = new ViuAlcoraSQLiteHelper(this.ctx);
    		// Each deletion phase opens a fresh helper and database, because the per-post blocks
    		// above closed theirs.
    		SQLiteDatabase dbWrite = db.getWritableDatabase();
    		try {
				dbWrite.beginTransaction();
				// Posts loaded for this taxonomy at the start, plus any inserted during the loop,
				// are deleted by ID under this taxonomy when the payload no longer lists them.
				for(int thisPostId: listPostFromCatalog){
					if(!idsPosts.contains(thisPostId)){
						dbWrite.delete("app_post",
								"ID=? AND term_taxonomy_id=?", 
								new String[]{String.valueOf(thisPostId), String.valueOf(idTermTaxonomy)});
					}
				}
        		dbWrite.setTransactionSuccessful();
    		} catch(Exception e){
    			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
					Log.e(ctx.getString(R.string.TAG), " (updateCatalog 4): " + e.getMessage());
				}
    			throw new Exception(e.getMessage());
    		} finally {
    			if (dbWrite != null)
    				dbWrite.endTransaction();
    			if (dbWrite != null)
    				dbWrite.close();
    			if (db != null)
    				db.close();
    		}
    		
    		// eliminamos las relaciones que ya no existen en los pots del catalogo
			ViuAlcoraSQLiteHelper newDb = new ViuAlcoraSQLiteHelper(this.ctx);
    		SQLiteDatabase newDbWrite = newDb.getWritableDatabase();
    		try {
    			newDbWrite.beginTransaction();
    			for(String relationKey: listRelationshipsFromCatalog){
    				if(!idsTermRelationships.contains(relationKey)){
    					// Splits "post|term" back into the two values of the where clause.
    					String [] parameters = relationKey.split("\\|");
    					newDbWrite.delete("app_term_relationships",
    							"post_id=? AND term_taxonomy_id=?",
    							new String[]{parameters[0], parameters[1]});
    				}
    			}
        		newDbWrite.setTransactionSuccessful();
    		} catch(Exception e){
    			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
					Log.e(ctx.getString(R.string.TAG), " (updateCatalog 5): " + e.getMessage());
				}
    			throw new Exception(e.getMessage());
    		} finally {
    			if (newDbWrite != null)
    				newDbWrite.endTransaction();
    			if (newDbWrite != null)
    				newDbWrite.close();
    			if (newDb != null)
    				newDb.close();
    		}
    		
    		// eliminamos los metas que ya no existen en los pots del catalogo
			ViuAlcoraSQLiteHelper metaDb = new ViuAlcoraSQLiteHelper(this.ctx);
			SQLiteDatabase metaDbWrite = metaDb.getWritableDatabase();
    		try {
    			metaDbWrite.beginTransaction();
    			for(String metaKey: listMetaPostsFromCatalog){
    				if(!idsMetaTermRelationships.contains(metaKey)){
    					// Keys are "post|key|value", and the three parts map in order onto
    					// post_id, meta_key and meta_value, deleted under this taxonomy only.
    					String [] parameters = metaKey.split("\\|");
    					metaDbWrite.delete("app_postmeta",
    							"post_id=? AND meta_key=? AND meta_value=? AND term_taxonomy_id=?",
    							new String[]{parameters[0], parameters[1], parameters[2], String.valueOf(idTermTaxonomy)});
    				}
    			}
    			metaDbWrite.setTransactionSuccessful();
    		} catch(Exception e){
    			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
					Log.e(ctx.getString(R.string.TAG), " (updateCatalog6): " + e.getMessage());
				}
    			throw new Exception(e.getMessage());
    		} finally {
    			if (metaDbWrite != null)
    				metaDbWrite.endTransaction();
    			if (metaDbWrite != null)
    				metaDbWrite.close();
    			if (metaDb != null)
    				metaDb.close();
    		}
    		// Reached only when every phase above finished without throwing.
    		success = true;
		} catch(Exception ex){
			// The inner rethrow is caught at once, so in developer mode two log lines appear and
			// the result is always false.
			try{
				if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
					Log.e(ctx.getString(R.string.TAG), " (updateCatalog 7): " + ex.getMessage());
				}
				throw new Exception(ex.getMessage());
			} catch(Exception exc){
				if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
					Log.e(ctx.getString(R.string.TAG), " (updateCatalog): " + exc.getMessage());
				}
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Posts of one type that are both stored under idPadreCategoria and related to that same term,
	 * in menu_order; the bound value is used twice, once for each table's term_taxonomy_id.
	 */
	public ArrayList<PostItem> getAllPotsAppFromType(int idPadreCategoria, String type) {
		ArrayList<PostItem> listPots = new ArrayList<PostItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_post LEFT JOIN app_term_relationships ON (app_post.ID = app_term_relationships.post_id)";
			String orderBy = "app_post.menu_order";

			String args[] = new String[3];
			args[0] = type;
			args[1] = String.valueOf(idPadreCategoria);
			args[2] = String.valueOf(idPadreCategoria);
			
			c = dbRead.query(table,
					new String[] { "app_post.ID", 
									"app_post.post_title", 
									"app_post.post_content", 
									"app_post.guid", 
									"app_post.post_type",
									"app_post.order_pa_latitud",
									"app_post.order_pa_longitud"},
									"app_post.post_type = ? AND app_term_relationships.term_taxonomy_id = ? AND app_post.term_taxonomy_id = ?",
									args, 
									null, 
									null, 
									orderBy);
			if (c.moveToFirst()) {
				do {
					listPots.add(new PostItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getDouble(5), c.getDouble(6)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			listPots.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listPots;
	}
	
	/**
	 * Term ids related to one post, ascending; empty on error.
	 */
	public ArrayList<Integer> getAllTermTaxonomies(int idPost) {
		ArrayList<Integer> listIDsTaxonomy = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_term_relationships";
			String orderBy = "app_term_relationships.term_taxonomy_id";

			String args[] = new String[1];
			args[0] = String.valueOf(idPost);
			
			c = dbRead.query(table,
					new String[] { "app_term_relationships.term_taxonomy_id" },
									"app_term_relationships.post_id = ?",
									args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					listIDsTaxonomy.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllTermTaxonomies): " + ex.getMessage());
			}
			listIDsTaxonomy.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsTaxonomy;
	}
	
	/**
	 * Groups every relationship as post_id to its term ids, e.g. rows (7,3), (9,3), (7,5) give
	 * {7:[3,5], 9:[3]}; ordering by term keeps each list ascending.
	 */
	public HashMap<Integer, ArrayList<Integer>> getAllTermTaxonomies() {
		HashMap<Integer, ArrayList<Integer>> listTermTaxonomy = new HashMap<Integer, ArrayList<Integer>>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_term_relationships";
			String orderBy = "app_term_relationships.term_taxonomy_id";

			c = dbRead.query(table,
					new String[] { "app_term_relationships.post_id, app_term_relationships.term_taxonomy_id" },
									null, null, null, null,
									orderBy);
			if (c.moveToFirst()) {
				do {
					ArrayList<Integer> listTaxonomyTerms;
					if(listTermTaxonomy.containsKey(c.getInt(0))){
						listTaxonomyTerms = listTermTaxonomy.get(c.getInt(0));
					} else {
						listTaxonomyTerms = new ArrayList<Integer>();
					}
					listTaxonomyTerms.add(c.getInt(1));
					listTermTaxonomy.put(c.getInt(0), listTaxonomyTerms);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllTermTaxonomies): " + ex.getMessage());
			}
			listTermTaxonomy.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listTermTaxonomy;
	}
	
	/**
	 * Finds posts of a type that some meta row of the given key points at through its meta_value,
	 * grouped by the meta's owner: owner post 4 with meta_value "10" yields {4:{10:post 10}}.
	 */
	public HashMap<Integer, HashMap<Integer, PostItem>> getAllPotsRelatedFromMetaKeyAppFromType(String type, String metakey) {
		HashMap<Integer, HashMap<Integer, PostItem>> listPots = new HashMap<Integer, HashMap<Integer, PostItem>>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_post LEFT JOIN app_postmeta ON (app_post.ID = app_postmeta.meta_value)";
			String orderBy = "app_post.menu_order";

			String args[] = new String[2];
			args[0] = type;
			args[1] = metakey;

			c = dbRead.query(table,
					new String[] { "app_post.ID", 
							"app_post.post_title", 
							"app_post.post_content", 
							"app_post.guid", 
							"app_post.post_type",
							"app_postmeta.post_id" },
							"app_post.post_type = ? AND app_postmeta.meta_key = ?",
							args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					PostItem item = new PostItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
					HashMap<Integer, PostItem> currentVal;
					// Rows arrive in menu_order; a related post repeated for the same owner
					// overwrites its earlier entry, as its ID is the inner key.
					if(listPots.containsKey(c.getInt(5))){
						currentVal = listPots.get(c.getInt(5));
					} else {
						currentVal = new HashMap<Integer, PostItem>();
					}
					currentVal.put(c.getInt(0), item);
					listPots.put(c.getInt(5), currentVal);
					
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPotsRelatedFromMetaKeyAppFromType): " + ex.getMessage());
			}
			listPots.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listPots;
	}
	
	/**
	 * Same join as the two-argument version but for a single owner post, so results come back as a
	 * flat map from related post ID to post.
	 */
	public HashMap<Integer, PostItem> getAllPotsRelatedFromMetaKeyAppFromType(String type, String metakey, int value) {
		HashMap<Integer, PostItem> listPots = new HashMap<Integer, PostItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_post LEFT JOIN app_postmeta ON (app_post.ID = app_postmeta.meta_value)";
			String orderBy = "app_post.menu_order";

			String args[] = new String[3];
			args[0] = type;
			args[1] = metakey;
			args[2] = String.valueOf(value);

			c = dbRead.query(table,
					new String[] { "app_post.ID",
											"app_post.post_title", 
											"app_post.post_content", 
											"app_post.guid", 
											"app_post.post_type"},
											"app_post.post_type = ? AND app_postmeta.meta_key = ? AND app_postmeta.post_id = ?",
											args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					PostItem item = new PostItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
					listPots.put(item.getIdItem(), item);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			listPots.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listPots;
	}
	
	
	
	/**
	 * All metas of one post as key to value; rows come ordered by meta_key, so when a key repeats
	 * (multi-value metas) only the last value read survives.
	 */
	public HashMap<String, String> getAllMetasAppFromPost(int idPost) {
		HashMap<String, String> listMetas = new HashMap<String, String>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_postmeta";
			String orderBy = "app_postmeta.meta_key";

			String args[] = new String[1];
			args[0] = String.valueOf(idPost);
			
			c = dbRead.query(table,
					new String[] { "app_postmeta.meta_key", 
									"app_postmeta.meta_value"},
									"app_postmeta.post_id = ?",
									args, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					listMetas.put(c.getString(0), c.getString(1));		
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllMetasAppFromPost): " + ex.getMessage());
			}
			listMetas.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listMetas;
	}
	
	/**
	 * Every meta grouped by post_id; repeated keys of one post keep only the last value read, as
	 * in getAllMetasAppFromPost.
	 */
	public HashMap<Integer, HashMap<String, String>> getAllMetasApp() {
		HashMap<Integer, HashMap<String, String>> listMetas = new HashMap<Integer, HashMap<String, String>>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_postmeta";
			String orderBy = "app_postmeta.meta_key";

			c = dbRead.query(table,
					new String[] { "app_postmeta.post_id, app_postmeta.meta_key", 
									"app_postmeta.meta_value"},
									null, null, null, null, orderBy);
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> currentListValues;
					if(listMetas.containsKey(c.getInt(0))){
						currentListValues = listMetas.get(c.getInt(0));
					} else {
						currentListValues = new HashMap<String, String>();
					}
					currentListValues.put(c.getString(1), c.getString(2));
					listMetas.put(c.getInt(0), currentListValues);
					
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + ex.getMessage());
			}
			listMetas.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listMetas;
	}
	
	/**
	 * Replays the queued "sending" notification IDs: with a non-empty device ID and a connection,
	 * each one starts a SetNotifEventServerSincron task; without a connection it is passed back to
	 * addSendingNotif. A null receiver throws on the first ID and the loop stops in the catch.
	 */
	public void setPendingFutureNotificationServer(){
		try{
			String unicIdDevice = getUnicIDDevice();
			ArrayList<Integer> listSending = this.getAllSendingNotif();
			for(Integer thisID: listSending){
				if(!unicIdDevice.isEmpty()){
					if(mReceiver.haveConnection()){
						//set notification
						new SetNotifEventServerSincron(this.ctx, mReceiver, unicIdDevice, thisID).execute();
					} else {
						this.addSendingNotif(thisID);
					}
				}	
			}
		} catch(Exception ex){
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), " (getFavEvents): " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Mirror of setPendingFutureNotificationServer for the deleting queue, starting
	 * RemoveNotifEventServerSincron tasks or handing the ID back to addDeletingNotif.
	 */
	public void deletePendingNotificationServer(){
		try{
			String unicIdDevice = getUnicIDDevice();
			ArrayList<Integer> listDeleting = this.getAllDeletingNotif();
			for(Integer thisID: listDeleting){				
				if(!unicIdDevice.isEmpty()){
					if(mReceiver.haveConnection()){
						//delete notification
						new RemoveNotifEventServerSincron(this.ctx, mReceiver, unicIdDevice, thisID).execute();
					} else {
						this.addDeletingNotif(thisID);
					}
				}	
			}
		} catch(Exception ex){
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), " (getFavEvents): " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Favourite posts are keyed by post and taxonomy together, so the same post can be a favourite
	 * under one category and not another.
	 */
	public boolean addPostFavorite(int idPost, int idTermTaxonomy) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ID", idPost);
			values.put("term_taxonomy_id", idTermTaxonomy);
			long id = dbWrite.insert("app_favorites_pots", null, values);
			if (id == -1) {
				throw new Exception("Failed to insert in table app_favorites_pots");
			}
			return true;
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (addPostFavorite): ",
						ex.getMessage());
			}
			return false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	public boolean delPostFavorite(int idPost, int idTermTaxonomy) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
			
			// A delete that matches no row is reported as false, unlike delEventFavorite which
			// reports true regardless.
			int row = dbWrite.delete("app_favorites_pots",
	            				"ID = ? AND term_taxonomy_id = ?",
	            				new String [] {String.valueOf(idPost), String.valueOf(idTermTaxonomy)});
			
			if (row <= 0) {
				throw new Exception("Failed to delete in table app_favorites_pots");
			}
			return true;
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), " (delPostFavorite): " + ex.getMessage());
			}
			return false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Counts matching favourite rows; an aggregate query always returns one row, so the loop runs
	 * once and any count above zero means favourite. Errors leave the result false.
	 */
	public boolean checkPostIsFavourite(int idPost, int idTermTaxonomy) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		boolean isFavourite = false;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();

			String table = "app_favorites_pots";
			String selected = "COUNT(app_favorites_pots.ID_meta)";

			String args[] = new String[2];
			args[0] = String.valueOf(idPost);
			args[1] = String.valueOf(idTermTaxonomy);

			c = dbRead.query(table,
					new String[] { selected },
					"ID = ? AND term_taxonomy_id = ?",
					args, null, null, null);
			if (c.moveToFirst()) {
				do {
					isFavourite = (c.getInt(0) > 0)? true: false;
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(checkPostIsFavourite): " + ex.getMessage());
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return isFavourite;
	}
	
	/**
	 * Favourite posts of one type under one taxonomy, ordered by menu_order; the type test on
	 * app_post drops favourites whose post row is missing from the join.
	 */
	public ArrayList<PostItem> getAllFavPots(String type, int idPadreCategoria) {
		ArrayList<PostItem> listPots = new ArrayList<PostItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			String table = "app_favorites_pots LEFT JOIN app_post ON (app_favorites_pots.ID = app_post.ID)";
			String orderBy = "app_post.menu_order";

			String args[] = new String[2];
			args[0] = type;
			args[1] = String.valueOf(idPadreCategoria);
			
			c = dbRead.query(table,
					new String[] { "app_post.ID", 
									"app_post.post_title", 
									"app_post.post_content", 
									"app_post.guid", 
									"app_post.post_type",
									"app_post.order_pa_latitud",
									"app_post.order_pa_longitud"},
									"app_post.post_type = ? AND app_favorites_pots.term_taxonomy_id = ?",
									args, 
									null, 
									null, 
									orderBy);
			if (c.moveToFirst()) {
				do {
					listPots.add(new PostItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getDouble(5), c.getDouble(6)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getAllFavPots): " + ex.getMessage());
			}
			listPots.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listPots;
	}
	
	/**
	 * First category of an event or null; getCatOfEvent has no ORDER BY, so "first" is whatever
	 * order SQLite returns.
	 */
	public CategoryItem getFirstCatOfEvent(int idEvent){
		CategoryItem category = null;
		try{
			ArrayList<CategoryItem> auxCategoryArray = getCatOfEvent(idEvent);
			if(auxCategoryArray.size()>0){
				category = auxCategoryArray.get(0);
			}
		} catch(Exception ex){
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getCurrentVersionFondosApp): " + ex.getMessage());
			}
			category = null;
		}
		return category;
	} 
	
	/**
	 * Categories linked to an event through app_relations, whose ID column holds the event ID and
	 * term_taxonomy_id the category ID.
	 */
	public ArrayList<CategoryItem> getCatOfEvent(int idEvent){
		ArrayList<CategoryItem> listCatOfEvent = new ArrayList<CategoryItem>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			String table = "app_category LEFT JOIN app_relations ON(app_category.ID = app_relations.term_taxonomy_id)";

			String args[] = new String[1];
			args[0] = String.valueOf(idEvent);
			
			c = dbRead.query(table,
					new String[] { "app_category.ID", 
									"app_category.title",
									"app_category.iconCat", 
									"app_category.iconMap", 
									"app_category.iconEvent" },
									"app_relations.ID = ?",
									args, null, null, null);
			if (c.moveToFirst()) {
				do {
					listCatOfEvent.add(new CategoryItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),c.getString(4)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), "(getCatOfEvent): " + ex.getMessage());
			}
			listCatOfEvent.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listCatOfEvent;
	}
	
	/**
	 * Runs one category query per event of the language, so the cost grows with the number of
	 * events; matching depends on CategoryItem.equals.
	 */
	public ArrayList<EventItem> getAllEventsOfCategory(CategoryItem mCategoryItem, String lang){
		ArrayList<EventItem> listEvents = new ArrayList<EventItem>();
		try{
			ArrayList<EventItem> listAllEvents = getAllEventsApp(lang);
			for(EventItem thisItem: listAllEvents){
				if(getCatOfEvent(thisItem.getId()).contains(mCategoryItem)){
					listEvents.add(thisItem);
				}
			}
		} catch(Exception ex){
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), " (getAllEventsOfCategory): " + ex.getMessage());
			}
			listEvents.clear();
		}
		return listEvents;
	}
	
	public String getUnicIDDevice(){
		// ANDROID_ID from secure settings; callers treat an empty value as "no device ID" and skip
		// server calls.
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getKeyClient(){
		// Always the empty string.
		return "";
	}
	

	/**
	 * IDs waiting to be sent to the server, ascending; empty on error.
	 */
	public ArrayList<Integer> getAllSendingNotif() {
		ArrayList<Integer> listIDsEventsSending = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			c = dbRead.query("app_sending_notif",
					new String[] { "ID" },
					null, null, null, null, "ID");

			if (c.moveToFirst()) {
				do {
					listIDsEventsSending.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), " (getFavEvents): " + ex.getMessage());
			}
			listIDsEventsSending.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsEventsSending;
	}

	/**
	 * Keeps an ID out of both queues at once: if it is queued for deletion, that entry is removed
	 * first and the insert happens only when the removal succeeded. E.g. ID 42 in the deleting
	 * queue is removed there and added here, returning true; a failed removal returns false with
	 * nothing inserted.
	 */
	public boolean addSendingNotif(int idEvent) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		boolean success = false;
		try {
			boolean insert = true;
			ArrayList<Integer> listEventsWithNotWriteDbsDeletingNotif = getAllDeletingNotif();
			if(listEventsWithNotWriteDbsDeletingNotif.contains(idEvent)){
				insert = removeDeleteNotif(idEvent);
			}
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
			if(insert){
				ContentValues values = new ContentValues();
				values.put("ID", idEvent);
				long id = dbWrite.insert("app_sending_notif", null, values);
				if (id == -1) {
					throw new Exception("Failed to insert in table app_favoritos");
				}
				success = true;
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (addEventFavorite): ",
						ex.getMessage());
			}
			success = false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return success;
	}
	
	/**
	 * Deletes inside a transaction and returns true even when no row matched; false only if
	 * something throws.
	 */
	public boolean removeSendingNotif(int idEvent){
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		boolean success = false;
		try{
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
    		dbWrite.beginTransaction();
    		dbWrite.delete("app_sending_notif", 
        					"ID=?",
        					new String[]{String.valueOf(idEvent)});
    		dbWrite.setTransactionSuccessful();
    		success = true;
		} catch(Exception ex){
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(SetDeviceServerSincron - onPostExecute): " + ex.getMessage());
			}
			success = false;
		} finally {
			if (dbWrite != null)
				dbWrite.endTransaction();
			if (dbWrite != null)
				dbWrite.close();
			if (db != null)
				db.close();
		}
		return success;
	}
	
	/**
	 * IDs waiting to be removed on the server, ascending; empty on error.
	 */
	public ArrayList<Integer> getAllDeletingNotif() {
		ArrayList<Integer> listIDsEventsDeleting = new ArrayList<Integer>();
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbRead = null;
		Cursor c = null;
		try {
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbRead = db.getReadableDatabase();
			
			c = dbRead.query("app_deleting_notif",
					new String[] { "ID" },
					null, null, null, null, "ID");

			if (c.moveToFirst()) {
				do {
					listIDsEventsDeleting.add(c.getInt(0));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
				Log.e(ctx.getString(R.string.TAG), " (getFavEvents): " + ex.getMessage());
			}
			listIDsEventsDeleting.clear();
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbRead != null) {
				dbRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return listIDsEventsDeleting;
	}

	/**
	 * Mirror of addSendingNotif: a pending "sending" entry for the same ID is removed first, and
	 * the deleting row is inserted only if that removal succeeded.
	 */
	public boolean addDeletingNotif(int idEvent) {
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		boolean success = false;
		try {
			boolean insert = true;
			ArrayList<Integer> listEventsWithNotWriteDbsSendingNotif = getAllSendingNotif();
			if(listEventsWithNotWriteDbsSendingNotif.contains(idEvent)){
				insert = removeSendingNotif(idEvent);
			}
			
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
			if(insert){
				ContentValues values = new ContentValues();
				values.put("ID", idEvent);
				long id = dbWrite.insert("app_deleting_notif", null, values);
				if (id == -1) {
					throw new Exception("Failed to insert in table app_favoritos");
				}
				success = true;
			}
		} catch (Exception ex) {
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG) + " (addEventFavorite): ",
						ex.getMessage());
			}
			success = false;
		} finally {
			if (dbWrite != null) {
				dbWrite.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return success;
	}
	
	/**
	 * Counterpart of removeSendingNotif for the deleting queue, with the same success rule.
	 */
	public boolean removeDeleteNotif(int idEvent){
		ViuAlcoraSQLiteHelper db = null;
		SQLiteDatabase dbWrite = null;
		boolean success = false;
		try{
			db = new ViuAlcoraSQLiteHelper(this.ctx);
			dbWrite = db.getWritableDatabase();
    		dbWrite.beginTransaction();
    		dbWrite.delete("app_deleting_notif", 
        					"ID=?",
        					new String[]{String.valueOf(idEvent)});
    		dbWrite.setTransactionSuccessful();
    		success = true;
		} catch(Exception ex){
			if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
				Log.e(ctx.getString(R.string.TAG), "(SetDeviceServerSincron - onPostExecute): " + ex.getMessage());
			}
			success = false;
		} finally {
			if (dbWrite != null)
				dbWrite.endTransaction();
			if (dbWrite != null)
				dbWrite.close();
			if (db != null)
				db.close();
		}
		return success;
	}
} // fin class
