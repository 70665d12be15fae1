package org.renralor.android.rigiradio.entities;

/**
 * A log entry posted to the server.
 */
public class LogNaplo {
}
