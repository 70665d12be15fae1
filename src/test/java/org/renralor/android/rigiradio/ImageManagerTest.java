/*
 * Checks that ImageManager downloads an image once, keeps it in its cache at normal size, and for
 * the small size returns and writes a copy scaled to the saved maximum height.
 */
package org.renralor.android.rigiradio;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
	private static final String URL = "https://admin.streamhost.example/radio/images/products/1.png";

	@Before
	public void setUp() throws Exception {
		standIn();
	}

	@Test
	public void downloadsIntoTheCacheAndWritesAResizedSmallCopy() throws Exception {
		ImageManager images = new ImageManager((App) RuntimeEnvironment.getApplication(), "products");
		// The image from the server is 1000 pixels high, and the normal size keeps that height.
		Bitmap normal = images.getImage(1, URL, ImageManager.SIZE_NORMAL, 5, true);
		assertEquals(1000, normal.getHeight());
		assertNotNull(images.getDownloadedLogo(1, ImageManager.SIZE_NORMAL));

		// A saved maximum of 300 scales the small copy from 1000 to 300 pixels; the file appears
		// only later, so the test waits for it and reads just its bounds.
		images.setSavedMaxHeight(300, ImageManager.SIZE_SMALL);
		Bitmap small = images.getImage(1, URL, ImageManager.SIZE_SMALL, 5, true);
		assertEquals(300, small.getHeight());
		waitFor(() -> images.getDownloadedLogo(1, ImageManager.SIZE_SMALL) != null);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		File onDisk = images.getDownloadedLogo(1, ImageManager.SIZE_SMALL);
		BitmapFactory.decodeFile(onDisk.getAbsolutePath(), bounds);
		assertEquals(300, bounds.outHeight);
		// Only one request for the image reached the server, so the small copy was made without a
		// second download.
		assertEquals(1, count("/radio/images/products/1.png"));
	}
}
