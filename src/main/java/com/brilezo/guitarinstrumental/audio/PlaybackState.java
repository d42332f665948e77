/*
 * The four states; Stopped is the one a new Playlist starts in.
 */
package com.brilezo.guitarinstrumental.audio;

/** What the player of {@link AudioService} is doing; broadcast by name in STATE_CHANGED. */
public enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
