package org.renralor.android.rigiradio.entities;

/**
 * One programme of the radio.
 */
public class Musor {
}
