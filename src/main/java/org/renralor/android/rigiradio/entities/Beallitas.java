package org.renralor.android.rigiradio.entities;

/**
 * The radio's settings; the server sends only the fields that were asked for.
 */
public class Beallitas {
	public String popup;
	/** -1 while the server has not sent it. */
	public int android_ver = -1;
	public String tiltas;
	public int flyer_ido;
	public int zenekeres;
	public int nezettipus;
	public String link_insta;
	public String link_fb;
	public String link_viber;
	public String link_web;
	public String link_email;
	public String link_tel;
	public String link_sms;
	public String zenekeres_2_url;
	public String hirek_2_url;
}
