/*
 * Exposes only cancellation, so a screen can stop a task without knowing its type.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * A background task the screens keep while it runs, only to cancel it. AsyncTask's own
 * cancel(boolean) fulfils it.
 */
interface ManagedTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
