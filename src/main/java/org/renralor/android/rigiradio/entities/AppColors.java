package org.renralor.android.rigiradio.entities;

/**
 * One named colour of the radio's colour scheme, as "#RRGGBB" or "#AARRGGBB".
 */
public class AppColors {
	public String nev;
	public String tartalom;
}
