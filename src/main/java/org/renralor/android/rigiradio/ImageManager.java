/*
 * Disk cache of images for one type under externalStorageDir/.img/<type>/, with "normal" and
 * "small" folders and files named <id>.png. getImage either derives a small image from an existing
 * normal one or downloads through a temp file; when a max height is set for that size,
 * loadResizeSave shrinks the bitmap and queues a BitmapWriter to save it as PNG on this manager's
 * own AsyncTaskQueue. Saved modify dates live in SharedPreferences keyed by the file's absolute
 * path. The constructor needs app.externalStorageDir, so App.initStorage must have run.
 */
package org.renralor.android.rigiradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.renralor.android.rigiradio.tools.AsyncTaskQueue;
import org.renralor.android.rigiradio.tools.Device;
import org.renralor.android.rigiradio.tools.FileTools;

public class ImageManager {
	public final static int SIZE_NORMAL = 0;
	public final static int SIZE_SMALL = 1;

	private App app;
	private String imagesType;
	private AsyncTaskQueue bitmapWriterThread;

	private File imageCacheDir = null;
	
	private File normalImages = null, smallImages = null;
	
	/**
	 * Indexed by the size constants; 0 means no limit, so images are stored unresized.
	 * setSavedMaxHeight ignores values of 0 or below, so a set limit cannot be reset to 0 through
	 * it.
	 */
	private int[] savedMaxHeight = new int[3];
	private SharedPreferences fileMDates;
	
	public ImageManager(App pApp, String pImagesType) {
		app = pApp;
		imagesType = pImagesType;
		bitmapWriterThread = new AsyncTaskQueue(1, 1);
		bitmapWriterThread.start();

		imageCacheDir = new File(app.externalStorageDir.getAbsolutePath() + "/.img/" + imagesType + "/");
		if (!imageCacheDir.exists()) imageCacheDir.mkdirs();
		fileMDates = app.getSharedPreferences("fileModifiedDates", Context.MODE_PRIVATE);
		
		normalImages = new File(imageCacheDir.getAbsolutePath() + "/normal");
		if (!normalImages.exists())
			normalImages.mkdirs();
		smallImages = new File(imageCacheDir.getAbsolutePath() + "/small");
		if (!smallImages.exists())
			smallImages.mkdirs();
	}
	
	
	/**
	 * Stops the writer queue when this manager is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		bitmapWriterThread.quit();
		super.finalize();
	}

	
	/**
	 * Returns null for any size other than SIZE_NORMAL and SIZE_SMALL, which callers then
	 * dereference.
	 */
	private File getIconFile(int id, int size) {
		File iconFile = null;
		switch (size) {
			case SIZE_NORMAL:
				iconFile = new File(normalImages.getAbsolutePath() + "/" + id + ".png");
				break;
			case SIZE_SMALL:
				iconFile = new File(smallImages.getAbsolutePath() + "/" + id + ".png");
				break;
		}
		return iconFile;
	}
	
	public void setSavedMaxHeight(int height, int size) {
		if (height > 0) {
			savedMaxHeight[size] = height;
		}
	}
	
	public int getSavedMaxHeight(int size) {
		return savedMaxHeight[size];
	}
	
	public File getDownloadedLogo(int id, int size) {
		File img = getIconFile(id, size);
		// Files of 128 bytes or less are treated as not downloaded.
		if (img.exists() && img.length() > 128) {
			return img;
		} else {
			return null;
		}
	}
	
	
	public void deleteDownloaded(int id) {
		getIconFile(id, SIZE_SMALL).delete();
		getIconFile(id, SIZE_NORMAL).delete();
	}
	
	
	public Bitmap getImage(int id, String url, int size, int modify_date, boolean loadBitmap){
		File image = getIconFile(id, size);

		Boolean forceDownload = true;

		if (image.exists() && !forceDownload) { //image letezik
			int fileMDate = fileMDates.getInt(image.getAbsolutePath(), 0);
			Log.d("radiosemapp", "VAN már: fileMDate: " + fileMDate + " for image: " + url + " - modositva: " +  modify_date);
			if (Device.isNetworkAvailable(app) && fileMDate < modify_date) {
				//let frissebb van ==> letoltjuk azonnal
				File temp = app.getTempFile("dat");
				Log.d("radiosemapp", "VAN már: régi, úgyhogy letöltés");
				Bitmap letoltott = downloadImage(temp, id, url, size, loadBitmap);
				if (temp.exists() && temp.length() > 128) {
					image.delete();
					temp.renameTo(image);
					fileMDates.edit().putInt(image.getAbsolutePath(), modify_date).commit();
					Log.d("radiosemapp", "VAN már: régi, úgyhogy letöltés - Letöltött visszaadása");
					return letoltott;
				} else {
					Log.d("radiosemapp", "VAN már: temp.delete");
					temp.delete();
				}
			}

			if (!loadBitmap) return null;
			else {
				Bitmap dec = null;
				try {
					dec = BitmapFactory.decodeFile(image.getAbsolutePath());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return dec;
			}
		}

		// Letöltés, ha még nincs letöltve.
		Log.d("radiosemapp", "még nincs letöltve: " + url + " - modositva: " +  modify_date);
		if (image.exists()) {
			Log.d("radiosemapp", "már letöltve: " + url);
			File temp = app.getTempFile("dat");
			if (temp.exists() && temp.length() > 128) {
				Log.d("radiosemapp", "már letöltve: image.delete");
				image.delete();
			} else {
				Log.d("radiosemapp", "már letöltve: temp.delete");
				temp.delete();			
			}
		}
		
		// A small image is derived from an existing normal file instead of downloaded: with no
		// height limit the file is copied as is and always decoded, otherwise it is resized with
		// tmpfile false so the normal file is kept.
		if (size == SIZE_SMALL) {
			File figyelembeveheto = getDownloadedLogo(id, SIZE_NORMAL);
			if (figyelembeveheto != null) {
				if (savedMaxHeight[size] == 0) {
					Log.d("radiosemapp", "kicsi: " + url + " - normálból betöltés?");
					FileTools.copyfile(figyelembeveheto.getAbsolutePath(), image.getAbsolutePath());
					return BitmapFactory.decodeFile(image.getAbsolutePath());
				} else {
					try {
						Log.d("radiosemapp", "kicsi: " + url + " - van nagy, betöltés abból");
						return loadResizeSave(figyelembeveheto, image, id, size, false, loadBitmap);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}

		Bitmap letoltott = null;
		// Downloads only when the network is up; the date is stored only if the file then exists
		// with more than 128 bytes, and when resizing ran it is written later on the writer queue.
		if (Device.isNetworkAvailable(app)) {
			Log.d("radiosemapp", "még nincs letöltve: " + url + " - LETÖLTÉS");
			letoltott = downloadImage(image, id, url, size, loadBitmap);
			if (image.exists() && image.length() > 128) {
				fileMDates.edit().putInt(image.getAbsolutePath(), modify_date).commit();
			}
		}
		return letoltott;
	}
	
	
	/**
	 * Any failure, from the network, file I/O or decoding, is printed and gives null.
	 */
	private Bitmap downloadImage(File image, int id, String url, int size, boolean loadBitmap) {
		try {
			InputStream ims = RemoteServices.openUrl(url, false);
			
			File tmpFile = app.getTempFile("png");
			// Try-with-resources closes both the response stream and the file, even if the copy
			// fails.
			try (ims; FileOutputStream fos = new FileOutputStream(tmpFile)) {
				copyStream(ims, fos);
			}
			
			if (savedMaxHeight[size] == 0) {
				tmpFile.renameTo(image);
				return loadBitmap ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
			} else {
				return loadResizeSave(tmpFile, image, id, size, true, loadBitmap);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	private Bitmap loadResizeSave(File src, File dst, int id, int size, boolean tmpfile, boolean loadBitmap) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode reads only the header: no pixels are allocated and outHeight is
		// filled.
		opts.inJustDecodeBounds = true;

		InputStream in = new FileInputStream(src);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();

		int max_height = this.savedMaxHeight[size];
		int actual_height = opts.outHeight;
		// An image that already fits is moved when src is a temp file, or copied so a kept source
		// stays intact.
		if (actual_height <= max_height) {
			if (tmpfile)
				src.renameTo(dst);
			else
				FileTools.copyfile(src.getAbsolutePath(), dst.getAbsolutePath());
			return loadBitmap ? BitmapFactory.decodeFile(dst.getAbsolutePath()) : null; // File ami volt ==> máris megvan méretre.
		}

		int f = 1;
		// f becomes the largest factor whose division still reaches max_height, e.g. height 1000
		// and max 300: 1000/2=500 and 1000/3=333 pass, 1000/4=250 fails, so f=3.
		while ((actual_height / (f + 1)) >= max_height) { f++; } // ez a faktor, amivel csökkentjük az eredetit

		opts = new BitmapFactory.Options();
		// The decoder may round the sample size down to a power of two, so f=3 can yield 500
		// rather than 333 rows; the exact scaling below handles either.
		opts.inSampleSize = f;
		// RGB_565 uses half the memory of ARGB_8888 but drops the alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		in = new FileInputStream(src);
		bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (tmpfile)
			src.delete(); 

		if (bmp == null) {
			return null;
		}
			
		// majd még egyet ráállítunk a méretre:
		if (bmp.getHeight() > max_height) {

			// Scales to exactly max_height keeping the aspect ratio, e.g. 800x500 with max 300
			// gives factor 0.6 and 480x300; if scaling fails the larger bitmap is kept.
			float factor_2 = (float) max_height / bmp.getHeight();
			
			int width2 = (int) (factor_2 * bmp.getWidth());
			int height2 = max_height;
			try {
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width2, height2, true);
				if (bmp2 != null)
					bmp = bmp2; // a final marad ez
			} catch(Throwable e) { 
				e.printStackTrace(); 
			}
		}

		// The file is written asynchronously, so dst may not exist yet when this returns; the
		// bitmap is returned even when loadBitmap is false.
		bitmapWriterThread.addNewTask(new BitmapWriter(dst, bmp));
		return bmp;
	}

	
	/**
	 * Copies in 4096-byte chunks until read returns -1 or 0; neither stream is closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws Exception {
		final int buffer_size = 4096;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = is.read(bytes, 0, buffer_size);
			if (count <= 0) break;
			os.write(bytes, 0, count);
		}
	}

	
	/**
	 * Writes to a temp PNG and then renames it to the target, so the target is never seen
	 * half-written; on failure the temp file is deleted.
	 */
	private class BitmapWriter implements Runnable {
		private File file;
		private Bitmap bmp;
		
		public BitmapWriter(File dst, Bitmap b) {
			file = dst;
			bmp = b;
		}

		@Override
		public void run() {
			File tmpFile = app.getTempFile("png");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
				// PNG is lossless, so the quality value 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.close();
				tmpFile.renameTo(file);
			} catch (Exception e) {
				tmpFile.delete();
				e.printStackTrace();
			}
		}
	}

}
