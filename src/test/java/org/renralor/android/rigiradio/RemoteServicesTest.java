/*
 * Tests RemoteServices against the server TestHost runs: posting a log, listing programmes,
 * reading content files and a song title, and turning failures into the text of string resources.
 * The failures covered are a wrong sku, an error code from the server, a reply of the wrong shape,
 * a server that is down and no network at all.
 */
package org.renralor.android.rigiradio;

import static org.junit.Assert.*;
import static org.renralor.android.rigiradio.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.renralor.android.rigiradio.entities.LogNaplo;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {
	private App app;
	private RemoteServices remote;

	@Before
	public void setUp() throws Exception {
		standIn();
		app = (App) RuntimeEnvironment.getApplication();
		remote = app.getRemoteServices();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it, even when reading fails.
	 */
	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void logIsPostedProgrammesListedAndFilesRead() throws Exception {
		remote.sendLog(new LogNaplo());
		// An empty LogNaplo is sent as {}, and the first request the server recorded carries that
		// body.
		assertEquals("{}", requests().get(0).getAsJsonObject().get("body").getAsString());
		// With the server's reset data, argument 1 gives two programmes and 0 gives three.
		assertEquals(2, remote.getMusorok(1).size());
		assertEquals(3, remote.getMusorok(0).size());
		assertEquals("Rigi Rádió - impresszum", read(remote.getContentFile("impresszum.txt")));
		// A file the server does not have gives null rather than an exception.
		assertNull(remote.getContentFile("nincs.txt"));
		assertEquals("Piramis - Szállj fel, szabad madár",
				read(RemoteServices.openUrl("https://api.radio-service.example/radio/songtitle.php?stream_id=3", true)));
	}

	private void assertFails(int message, ThrowingRunnable call) {
		assertEquals(app.getString(message), assertThrows(Exception.class, call).getMessage());
	}

	@Test
	public void failuresThrowTheirMessages() throws Exception {
		// Another sku gives the missing-field message, a radio part holding an error code gives
		// the operation-error message, and a radio part that is a string instead of an object
		// gives the same message.
		data("{\"sku\": \"masik\"}");
		assertFails(R.string.msg_missing_field, remote::syncRadio);
		data("{\"sku\": \"rigiradio\", \"radio\": {\"error\": \"karbantartas\"}}");
		assertFails(R.string.msg_muvelet_hiba, remote::syncRadio);
		data("{\"radio\": \"karbantartás\"}");
		assertFails(R.string.msg_muvelet_hiba, remote::syncRadio);

		// While the server is stopped, syncStreams fails with the net-error message; finally
		// starts the server again so the later checks and tests have it.
		stopStandIn();
		try {
			assertFails(R.string.msg_net_hiba, remote::syncStreams);
		} finally {
			startStandIn();
		}
		// With no active network, Device reports offline and the request fails before it is sent,
		// giving the no-network message.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFails(R.string.msg_no_net, remote::syncStreams);
	}
}
