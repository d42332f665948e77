/*
 * Works through load, expand and save requests one at a time on the IntentService worker thread,
 * passing the playlist between them in the static currentPlaylist. A load fills it, an expand
 * rebuilds it with tracks from resource arrays and may save it, and a save writes it out. Each
 * step stores its status in shared preferences before and after the work, so readStatus and the
 * static helpers can report progress to other components, and each ends with one broadcast. Cancel
 * requests bypass the queue in onStartCommand and reach the running read or build through the
 * volatile fields. An expand or save needs a playlist loaded or set earlier.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist, one intent at a time on its worker
 * thread. Its status lives in its own preferences file and its actions and broadcasts use their
 * own names. Only the extra keys are shared with the other manager.
 */
public class Audio103074_PlaylistManager extends IntentService {

	/**
	 * Matched with equals in onHandleIntent; an intent with any other action is dequeued and does
	 * nothing.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED add EXTRA_FILENAME, EXPANDED adds
	 * EXTRA_PLAYLIST_ID, NOT_LOADED adds EXTRA_STATUS and EXTRA_FILENAME, and ERROR adds
	 * EXTRA_STATUS plus whichever of the file name and playlist id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.STATUS";
	/**
	 * Read with getLongExtra, so it must be put as a long; an int value is not converted, and the
	 * one-day default applies instead. Zero or less turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.brilezo.guitarinstrumental.af.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day. This is the default max age when the load intent omits EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long FILE_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * A single entry, keyed STATUS, holds the name of the latest status; writeStatus replaces it
	 * and readStatus parses it.
	 */
	public static final String PREFERENCES_FILE = "com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";

	// Hold the current playlist in a static member
	private static Playlist currentPlaylist = null;

	/**
	 * onStartCommand and onDestroy write these on the main thread while onHandleIntent runs on the
	 * worker thread. volatile makes the cancel flags visible across the two.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so a cancel or onDestroy reaches only the most recent read
	 * or write.
	 */
	private volatile PlaylistFile playlistFile = null;
	/**
	 * Set only when an expand builds, and it keeps the last builder afterwards; both the load and
	 * the expand branch check whether it was cancelled.
	 */
	private volatile PlaylistBuilder expander = null;
	/**
	 * Set by a cancel request and never reset in this instance, so every later load or expand that
	 * this instance runs ends as cancelled; saves do not look at it.
	 */
	private volatile boolean cancelled = false;

	public Audio103074_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio103074_PlaylistManager");
	}

	/**
	 * Static, so it outlives any single service instance and is shared with other components in
	 * the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. The outcome
	 * is left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long fileMaxAgeMilliSecs) {
		Playlist playlist = null;
		// A fresh reader for each load, stored in the field before reading so that a cancel
		// arriving mid-read can mark it CANCELLED.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long nowMilliSecs = System.currentTimeMillis();
				// A missing file throws FileNotFoundException and other read failures throw
				// IOException; both are turned into a status below.
				playlistFile.read(this, filename);
				// A read cancelled without throwing writes no status here; the caller reports it.
				if (playlistFile.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!playlistFile.isCancelled()) {
					long fileAgeMilliSecs = nowMilliSecs - playlistFile.timestampMillis;
					// A max age of zero or less turns the age check off. A timestamp later than
					// now gives a negative age and counts as stale. Example: with a max of
					// 86,400,000, a file written 90,000,000 ms ago is STALE.
					if (fileMaxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= fileMaxAgeMilliSecs)) {
						// Only a fresh file becomes a Playlist, so STALE and failed loads return
						// null.
						playlist = playlistFile.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so this clause has to come before the
				// next one; Java rejects the reverse order.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status written by any instance of this class, or UNKNOWN when nothing is
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_STATUS)) {
				String statusString = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN
						.name());
				// The stored string must name a PlaylistStatus constant, otherwise valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Lets other code supply the playlist that the next expand or save request works on, just as a
	 * load would.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio103074_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path ends as ERROR_SAVING with an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(Playlist playlistToSave, String filePathToWrite) {
		if (playlistToSave == null || filePathToWrite == null || "".equals(filePathToWrite)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			// The status is already ERROR_SAVING, which broadcastError puts in EXTRA_STATUS; a
			// null path simply adds no file name.
			broadcastError(filePathToWrite, null);
			return;
		}

		// SAVING also keeps onDestroy from cancelling the file write below.
		writeStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFile(playlistToSave);
		if (playlistFile != null) {
			try {
				// SAVED and its broadcast follow only a write that returned without throwing.
				playlistFile.write(this, filePathToWrite);
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filePathToWrite);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePathToWrite, null);
			}
		}
	}

	/**
	 * Sets the in-memory status first, because broadcastError reads it. commit writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus statusToWrite) {

		this.status = statusToWrite;

		// MODE_PRIVATE keeps the file to this app; readStatus opens the same name.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, statusToWrite.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so every caller writes an error or cancel status first; a null
	 * name or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the stored status rather than an instance field, so any component with a
	 * context can ask while the worker runs.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Example: a stored "EXPANDING" makes isExpanding, isLoadingOrExpanding and
	 * isSavingOrExpanding all true, while "LOADING" makes only isLoadingOrExpanding true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stopping the service cancels a running read or build, but a save in progress is left to
	 * finish.
	 */
	@Override
	public void onDestroy() {

		// A reader that has already finished is not marked, so its result stays as read.
		if (status != PlaylistStatus.SAVING // don't pre-empt saving
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = CancellationState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		// Called last, after the cancel marks are set, because it ends the worker's message loop.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// By default, IntentService will stop itself when the work queue loop has finished.

		if (intent != null) {
			// Actions are compared with equals, so a null action falls through every branch and
			// nothing is written.
			final String action = intent.getAction();

			// Each action writes its in-progress status first, so the static helpers report it
			// while the work runs.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				//
				// Load
				//
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long fileMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						FILE_MAX_AGE_MILLISECS);
				// A null or empty name skips the read and ends as ERROR_LOADING, with an error
				// broadcast carrying whatever name was given.
				if (filename != null && !"".equals(filename)) {
					// Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, which the
					// branches below read back.
					Playlist playlistToLoad = loadPlaylist(filename, fileMaxAgeMilliSecs);
					// Cancellation wins over a loaded result. A cancel request, a cancelled read
					// or a cancelled builder all end as CANCELLED_LOADING.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null
							&& expander.isCancelled()) {
						// Replaces whatever status the read left, so receivers see the cancel
						// rather than FRESH.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistToLoad != null) {
						if (playlistToLoad != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlistToLoad;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else { // playlist not found, too old or not readable
						// Reached when loadPlaylist returned null without a cancel;
						// currentPlaylist keeps its previous value.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				//
				// Expand
				//
				writeStatus(PlaylistStatus.EXPANDING);
				// Read once, so a playlist set during the build does not affect this expand; with
				// none, the request ends as ERROR_EXPANDING with no playlist id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {

					// Captured early so later error broadcasts can still name the playlist after
					// playlistToExpand is set to null.
					String playlistId = playlistToExpand.getId();
					// All four resource ids must be supplied, because id 0 makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still allows saving, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Nothing is built, and currentPlaylist stays unchanged.
						broadcastError(null, playlistToExpand.getId());
						playlistToExpand = null;
						// Reported once here; the checks below would report it again.
						return;
					}
					else if (playlistToExpand != null) {
						Resources resource = getResources();
						if (resource != null) {
							// The builder goes into the field before the slow work, so
							// onStartCommand and onDestroy can cancel it.
							expander = new PlaylistBuilder(playlistToExpand.getId(),
									playlistToExpand.getName());
							if (expander != null) {
								String[] files = resource.getStringArray(filesResId);
								String[] titles = resource.getStringArray(titlesResId);
								String[] descriptions = resource.getStringArray(descriptionsResId);
								String[] trackTypes = resource.getStringArray(trackTypesResId);
								// The builder starts from the existing track ids, version and
								// timestamps, then appends tracks from the four parallel arrays.
								playlistToExpand = expander
										.addTrackIds(playlistToExpand.getTrackIds())
										.with(playlistToExpand.getVersion())
										.with(playlistToExpand.getCreatedMillis())
										.with(playlistToExpand.getModifiedMillis())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
							else {
								playlistToExpand = null;
							}
						}
						else {
							playlistToExpand = null;
						}
					}
					else {
						playlistToExpand = null;
					}

					// Checked before the result, so a builder cancelled during build is reported
					// as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistToExpand != null) {
						// Reached with a built playlist and no builder cancel; besides a load,
						// this is the only place currentPlaylist changes.
						writeStatus(PlaylistStatus.EXPANDED);
						if (playlistToExpand != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlistToExpand;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.getId());
							sendBroadcast(broadcastIntent);
						}
						// The playlist saved is the one just built, not whatever currentPlaylist
						// holds later.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, and its own status replaces
							// EXPANDED.
							savePlaylist(playlistToExpand, filename);
						}
					}
					else {
						// Reached when getResources or the builder gave nothing to build with, or
						// when build returned null.
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist to expand: neither a load nor setCurrentPlaylist has supplied
					// one.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				//
				// Save
				//
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds at this moment. If it is null, the save
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {

				//
				// Cancel
				//
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled here because onHandleIntent runs queued intents one at a time. A
		// queued cancel would only run after the work it should stop. stopSelf then leads to
		// onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Marks the current reader and builder directly, so a read or build already under way
			// can stop without waiting for the flag check.
			if (playlistFile != null)
				playlistFile.state = CancellationState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf with no id stops the service even when other intents are queued behind the
			// running one, so those are dropped.
			this.stopSelf();
		}
		// The cancel intent still goes to super for queuing, and onHandleIntent has no work for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
