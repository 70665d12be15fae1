package org.renralor.android.rigiradio.entities;

/**
 * Like counts of the song the server reports as current; -1 where none was sent.
 */
public class Zenelike {
	public String current;
	public int likes = -1;
	public int dislikes = -1;
}
