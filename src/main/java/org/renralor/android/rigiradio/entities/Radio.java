package org.renralor.android.rigiradio.entities;

/**
 * The radio itself and the flags of its optional parts.
 */
public class Radio {
	/** -1 while the server has not sent it. */
	public int id = -1;
	public String nev;
	public String sku;
	public int infolap;
	public int urlap;
	public int hirfolyam;
	public int musorok;
	public int flyer;
	public int zenelike;
}
