/*
 * Two data-free constants that playlist-advancing code compares against.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Why a playlist moves to its next track: the user asked (MANUAL), or the track ended
 * (COMPLETED), which is when a repeated track plays again.
 */
public enum AdvanceReason {
    MANUAL,
    COMPLETED
}
