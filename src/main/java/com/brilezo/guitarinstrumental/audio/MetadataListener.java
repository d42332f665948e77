/*
 * One callback that hands the read tags back to the caller that started the read.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Receives the tags read by MetadataTask or StreamMetadataTask, on the UI thread.
 */
interface MetadataListener {

    void onMetadataRead(AudioMetadata metadata);
}
