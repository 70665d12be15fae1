package org.renralor.android.rigiradio.activities;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.renralor.android.rigiradio.App;
import org.renralor.android.rigiradio.R;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

	@Before
	public void setUp() throws Exception {
		standIn();
	}

	@Test
	public void layoutOneShowsMenuColoursAndStreams() throws Exception {
		data("{\"images\": {\"/radio/images/background/station/bg_image.png\": null}}");
		RadioActivity a = Robolectric.buildActivity(RadioActivity.class).setup().get();
		App app = (App) a.getApplication();
		waitFor(() -> a.findViewById(R.id.btn_stream_1).getVisibility() == View.VISIBLE);

		assertEquals(Arrays.asList("radio", "beallitasok", "color", "flyer", "stream"), syncs());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_hirek).getVisibility());
		assertEquals(Color.parseColor("#003366"), ((ColorDrawable) a.findViewById(R.id.rl_menucsik).getBackground()).getColor());
		assertEquals(Color.parseColor("#ffcc00"), ((TextView) a.findViewById(R.id.btn_hirek)).getCurrentTextColor());
		assertEquals("Rigi Retró", ((Button) a.findViewById(R.id.btn_stream_2)).getText().toString());
		assertEquals(a.findViewById(R.id.rl_radio).getWidth(), app.getBackground().getWidth());
		assertTrue(new File(app.externalStorageDir, ".temp").isDirectory());
	}
}
