package org.renralor.android.rigiradio.entities;

/**
 * One stream of the radio. songtitle is the address the current title is read from.
 */
public class Streams {
	public int id;
	public String stream_nev_hu;
	public String url;
	public String songtitle;
}
