/*
 * Compile-time constants: a notification channel id, a media session tag, the radio's display name
 * and short key, the API base URL with two relative endpoint paths whose query strings end in "&"
 * for more parameters, and admin base URLs for background and logo images.
 */
package org.renralor.android.rigiradio;

public class Config {

  public static final String channel_id = "rigiradio_channel_id";
  public static final String media_session_tag = "rigiradio_media_session_tag";
  public static final String radio_name = "Rigi Rádió";
  public static final String radio_sku = "rigiradio";

  public static final String api_url = "https://api.radio-host.example/radio/";
  public static final String zenelikeUri = "zenelike/rigiradio.php?os=android&";
  public static final String apiUri = "interface.php?os=android&";
  public static final String bg_admin_uri = "https://admin.radio-host.example/radio/images/background/";
  public static final String logo_admin_uri = "https://admin.radio-host.example/radio/images/logo/";

}
