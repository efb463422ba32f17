package de.mivalin.bewussttv.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.download.HttpRequest;
import de.mivalin.bewussttv.ui.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Asynchronous image loader
 */
public class ImageLoaderTask extends AsyncTask<Long, Drawable, Drawable> {
	private static HashMap<ImageLoaderTask, WeakReference<ImageView>> viewTargets = new HashMap<>();
	private ConnectivityManager connectivity;
	private ImageSize targetSize;
	private Resources resources;
	private String cacheKey;
	private boolean thumbnail;
	private int cornerRadius;


	/**
	 * Load file from web or from file cache
	 */
	public ImageLoaderTask(ImageView view, long fileId) {
		this(view, fileId, 0, null, 0, false);
	}


	/**
	 * Load file from web or from file cache
	 */
	public ImageLoaderTask(ImageView view, long fileId, int defaultImageId) {
		this(view, fileId, defaultImageId, null, 0, false);
	}


	/**
	 * Load file from web or from file cache
	 */
	public ImageLoaderTask(ImageView view, long fileId, int defaultImageId, ImageSize targetSize, int cornerRadius) {
		this(view, fileId, defaultImageId, targetSize, cornerRadius, false);
	}


	/**
	 * Load file from web or from file cache
	 */
	public ImageLoaderTask(ImageView view, long fileId, int defaultImageId, ImageSize targetSize, int cornerRadius, boolean thumbnail) {
		if (view == null) {
			return;
		}

		this.resources = view.getResources();
		this.connectivity = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		this.targetSize = targetSize;
		this.cornerRadius = cornerRadius;
		this.thumbnail = thumbnail;

		this.cacheKey = buildCacheKey();

		if (fileId > 0) {
			// Show a cached image right away; start the task if the image still has to be loaded
			if (showCachedImage(view, fileId, defaultImageId, thumbnail)) {
				cancelOtherTasks(view);
				registerView(view);

				execute(fileId);
			}

		} else if (defaultImageId > 0) {
			showResource(view, defaultImageId);
		}
	}


	/**
	 * Load file from web or from file cache
	 */
	public ImageLoaderTask(ImageView view, long fileId, boolean thumbnail) {
		this(view, fileId, 0, null, 0, thumbnail);
	}


	/**
	 * Round a bitmap
	 */
	private static Bitmap roundCorners(Bitmap bitmap, int cornerSize) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final int roundRegion = cornerSize;

		paint.setAntiAlias(true);

		canvas.drawRoundRect(rectF, roundRegion, roundRegion, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}


	/**
	 * Method to scale, fit and round the image. The bitmap will be destroyed (released) in all cases!
	 */
	private Bitmap fitBitmap(Bitmap imageSrcBitmap, ImageSize sizeConfig, int cornerSize) {
		if (imageSrcBitmap == null) {
			return null;
		}

		ImageSize imageBitmapSize = new ImageSize(imageSrcBitmap);
		Bitmap imageScaledBitmap;

		ImageSize imageCenterPosition = new ImageSize(sizeConfig);

		float scaleX = (float) sizeConfig.width / imageBitmapSize.width;
		float scaleY = (float) sizeConfig.height / imageBitmapSize.height;

		if (scaleX > scaleY) {
			imageBitmapSize.scale((scaleX));
		} else {
			imageBitmapSize.scale((scaleY));
		}

		// Calculate centered position
		imageCenterPosition.width -= imageBitmapSize.width;
		imageCenterPosition.height -= imageBitmapSize.height;

		imageCenterPosition.scale(0.5f);

		// Scale down image
		imageScaledBitmap = Bitmap.createScaledBitmap(imageSrcBitmap, imageBitmapSize.width, imageBitmapSize.height, true);

		// ... a new target image is created (to be independent from scale function)
		recycleBitmap(imageSrcBitmap, imageScaledBitmap);
		imageSrcBitmap = Bitmap.createBitmap(sizeConfig.width, sizeConfig.height, Bitmap.Config.ARGB_8888);

		// Scaled image will drawn to new one
		Canvas imageCanvas = new Canvas(imageSrcBitmap);

		imageCanvas.drawBitmap(imageScaledBitmap, imageCenterPosition.width, imageCenterPosition.height, new Paint(Paint.FILTER_BITMAP_FLAG));

		// Scaled image is useless in all cases
		recycleBitmap(imageScaledBitmap, imageSrcBitmap);

		// Rounded corners...
		if (cornerSize > 0) {
			Bitmap imageRoundedBitmap = roundCorners(imageSrcBitmap, cornerSize);

			recycleBitmap(imageSrcBitmap, imageRoundedBitmap);

			return imageRoundedBitmap;
		}

		return imageSrcBitmap;
	}


	/**
	 * Load a bitmap from given file name
	 */
	public static Bitmap loadBitmap(String filePath) {
		Bitmap outputBitmap = null;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

		bitmapOptions.inSampleSize = 1;

		if (AppConfig.maxTextureSize > 0) {
			// Get sizes before loading
			bitmapOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(filePath, bitmapOptions);

			if (bitmapOptions.outWidth > AppConfig.maxTextureSize || bitmapOptions.outHeight > AppConfig.maxTextureSize) {
				Log.w("ImageLoaderTask", "oversized: " + filePath + " - size: " + bitmapOptions.outWidth + "/" + bitmapOptions.outHeight);
			}

			// Fit into max size
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inSampleSize = 1;

			if (bitmapOptions.outHeight > AppConfig.maxTextureSize || bitmapOptions.outWidth > AppConfig.maxTextureSize) {
				while ((bitmapOptions.outWidth / bitmapOptions.inSampleSize >= AppConfig.maxTextureSize) || (bitmapOptions.outHeight / bitmapOptions.inSampleSize >= AppConfig.maxTextureSize)) {
					bitmapOptions.inSampleSize *= 2;
				}
			}
		}

		try {
			outputBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
		} catch (OutOfMemoryError error) {
			Log.w("ImageLoaderTask", "loadAsBitmap(" + filePath + ") failed", error);

			bitmapOptions.inSampleSize *= 2;

			try {
				outputBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
			} catch (OutOfMemoryError error2) {
				Log.e("ImageLoaderTask", "loadAsBitmap(" + filePath + ") - failed second time", error2);
			}
		}

		return outputBitmap;
	}


	/**
	 * Load image from url and create drawable (resize and / or round)
	 */
	private Drawable loadDrawable(long fileId) {
		int fileType = thumbnail ? 4 : 5;

		// Local file
		File sourceFile = AppFiles.getFile(AppConfig.appId, fileId, fileType);
		// Stored file
		File cacheFile = AppFiles.getNamedFile(AppConfig.appId, fileId, fileType, cacheKey);
		// Returning drawable
		Drawable contentDrawable = null;

		// Try to load from saved cache for given size and corner
		if (cacheFile.exists()) {
			contentDrawable = createDrawable(cacheFile.toString());

		} else {
			// Source file not exists - download
			if (!sourceFile.exists()) {
				String requestUrl = AppConfig.getConnectionFile();

				ContentValues request = AppConfig.buildFileValues(fileId);

				if (request.size() > 0) {
					HttpRequest httpRequest = new HttpRequest(connectivity, requestUrl, request, sourceFile);

					if (!httpRequest.execute()) {
						Log.w("ImageLoaderTask", "file download failed: '" + requestUrl + "' - " + httpRequest.getStatusCode());
					}

				} else {
					Log.w("ImageLoaderTask", "file download failed: '" + requestUrl + "' - no parameters");
				}
			}

			// Is file available?
			sourceFile = AppFiles.getFile(AppConfig.appId, fileId, fileType);

			if (sourceFile.exists()) {
				contentDrawable = cacheKey.isEmpty() ? createDrawable(sourceFile.toString()) : buildDrawable(sourceFile, cacheFile);
			}
		}

		return contentDrawable;
	}


	/**
	 * Process downloaded image - resize and round
	 */
	private Drawable buildDrawable(File sourceFile, File destFile) {
		Drawable contentDrawable = null;

		// Source file missing?
		if (!sourceFile.exists()) {
			Log.w("ImageLoaderTask", "buildDrawable: source not exists.");

		// No image size defined?
		} else if (targetSize == null || targetSize.isEmpty(false)) {
			// Create the original image
			contentDrawable = createDrawable(sourceFile.toString());

		// Resize image
		} else {
			Bitmap sourceBitmap = loadBitmap(sourceFile.toString());
			Bitmap targetBitmap = fitBitmap(sourceBitmap, targetSize, cornerRadius);

			if (targetBitmap == null) {
				Log.e("ImageLoaderTask", "buildDrawable: image is empty");

			// Store the image
			} else {
				try (FileOutputStream outStream = new FileOutputStream(destFile)) {
					targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();

				} catch (FileNotFoundException error) {
					Log.e("ImageLoaderTask", "buildDrawable()", error);

				} catch (IOException error) {
					Log.e("ImageLoaderTask", "buildDrawable()", error);

				} catch (NullPointerException error) {
					Log.e("ImageLoaderTask", "buildDrawable()", error);
				}

				contentDrawable = new BitmapDrawable(resources, targetBitmap);

				recycleBitmap(sourceBitmap, targetBitmap);
			}
		}

		return contentDrawable;
	}



	/**
	 * Remove current image loader instance (AsyncTask) from hash
	 */
	private void removeFromViews() {
		viewTargets.remove(this);
	}


	/**
	 * Release a bitmap
	 */
	private void recycleBitmap(Bitmap source, Bitmap output) {
		if (source != null && !source.isRecycled() && source != output) {
			source.recycle();
		}
	}


	/**
	 * Register view as running image loader task.
	 */
	private void registerView(ImageView view) {
		viewTargets.put(this, new WeakReference<>(view));
	}


	/**
	 * Load image from resource and show image on view
	 */
	private void showResource(ImageView view, int resourceId) {
		view.setImageResource(resourceId);
	}


	/**
	 * Set the loaded drawable to the image view
	 */
	private void showDrawable(ImageView imageView, Drawable drawable) {
		if (imageView == null || drawable == null) {
			return;
		}

		imageView.setImageDrawable(drawable);
	}


	/**
	 * Search for valid files
	 */
	private boolean showCachedImage(ImageView view, long fileId, int defaultId, boolean thumbnail) {
		Drawable previewDrawable = null;
		boolean loadingOngoing = false;

		// Not a thumbnail request: try the cached image of type 5
		if (!thumbnail) {
			File previewFile = AppFiles.getNamedFile(AppConfig.appId, fileId, 5, cacheKey);

			if (previewFile.exists()) {
				previewDrawable = createDrawable(previewFile.toString());
			} else {
				// The full image is still to be loaded; a preview shows meanwhile
				loadingOngoing = true;
			}
		}

		// Fall back to the cached or source file of type 4
		if (previewDrawable == null) {
			File sourceFile = AppFiles.getFile(AppConfig.appId, fileId, 4);
			File cacheFile = AppFiles.getNamedFile(AppConfig.appId, fileId, 4, cacheKey);

			if (cacheFile.exists()) {
				previewDrawable = createDrawable(cacheFile.toString());
			} else if (sourceFile.exists()) {
				previewDrawable = buildDrawable(sourceFile, cacheFile);
			} else {
				loadingOngoing = true;
			}
		}

		if (previewDrawable == null && defaultId > 0) {
			showResource(view, defaultId);
		}

		if (previewDrawable != null) {
			showDrawable(view, previewDrawable);
		}

		return loadingOngoing;
	}


	/**
	 * Create drawable from loaded bitmap
	 */
	private Drawable createDrawable(String filePath) {
		return new BitmapDrawable(resources, loadBitmap(filePath));
	}


	/**
	 * Get the target view for current task

	 * @return Returning the stored view from weak reference
	 */
	private ImageView getTargetView() {
		ImageView targetView;

		try {
			targetView = viewTargets.get(this).get();

		} catch (NullPointerException error) {
			targetView = null;

			Log.e("ImageLoaderTask", "entryGet()", error);
		}

		return targetView;
	}


	/**
	 * Cancel other tasks of same view
	 */
	private void cancelOtherTasks(ImageView imageView) {
		for (ImageLoaderTask key : viewTargets.keySet()) {
			ImageView otherView = viewTargets.get(key).get();

			if (key != this && otherView != null && otherView == imageView) {
				key.cancel(false);
			}
		}
	}


	/**
	 * Build the cache key from target size and corner radius
	 */
	private String buildCacheKey() {
		return targetSize != null && !targetSize.isEmpty(false) ? targetSize.width + "x" + targetSize.height + "-" + cornerRadius : "";
	}


	/**
	 * Handler of the asynchron image loading with AsyncTask instance
	 */
	@Override
	protected Drawable doInBackground(Long... params) {
		// Check file ID
		if (params[0] == 0) {
			Log.w("ImageLoaderTask", "file not valid. exit.");

			return null;
		} else {
			return loadDrawable(params[0]);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Drawable result) {
		if (!isCancelled()) {
			showDrawable(getTargetView(), result);
			removeFromViews();
		} else {
			Log.w("ImageLoaderTask", "ImageLoaderTask() is canceled ... exit");
		}
	}

	@Override
	protected void onProgressUpdate(Drawable[] values) {
		showDrawable(getTargetView(), values[0]);
	}

	@Override
	protected void onCancelled(Drawable result) {
		removeFromViews();
	}
}
