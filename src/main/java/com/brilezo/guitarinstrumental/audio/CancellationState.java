/*
 * Plain enum with no behaviour; the code that uses it decides which moves between states are
 * allowed.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The progress of a piece of work that can be cancelled: waiting, running, finished, failed, or
 * cancelled.
 */
public enum CancellationState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
