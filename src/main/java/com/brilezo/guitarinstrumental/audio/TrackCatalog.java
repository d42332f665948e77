package com.brilezo.guitarinstrumental.audio;

/**
 * The owner that TrackInfo names. Nothing in the app creates a TrackInfo, so the catalogue holds
 * nothing.
 */
final class TrackCatalog {
}
