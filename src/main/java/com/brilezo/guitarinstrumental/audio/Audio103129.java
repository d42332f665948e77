/*
 * Shows one fixed playlist as a list with player controls, and drives an AudioService and an
 * AudioCacheService that it binds in onStart and releases in onStop. The playlist is either built
 * straight from resource arrays or, when expandable, obtained through Audio103129_PlaylistManager:
 * onCreate asks for a saved copy, PlaylistManagerReceiver swaps the result in, and
 * syncServicePlaylist hands it to the service. Playback commands go to the service as intents, and
 * the service's broadcasts update the seek bar, buttons and title through AudioServiceReceiver.
 * Shuffle and repeat modes live in shared preferences and are copied onto both this screen's
 * playlist and the service's. Track info dialogs, ringtones, sharing and cache downloads are
 * reached from context and options menus.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio103129 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int ID_DIALOG_ABOUT = 0;
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids; onContextItemSelected switches on the group id, while each item's
     * own id carries the list position of the row.
     */
    private static final int ID_MENU_GROUP_RINGTONE = 1;
    private static final int ID_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int ID_MENU_GROUP_ALARM_SOUND = 3;
    private static final int ID_MENU_GROUP_SHARE = 4;
    private static final int ID_MENU_GROUP_TRACK_INFO = 6;
    private static final int ID_MENU_GROUP_DOWNLOAD = 11;
    private static final int ID_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int ID_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int ID_MENU_GROUP_START_PLAYBACK = 14;
    private static final int ID_MENU_GROUP_REPLAY = 15;
    private static final int ID_MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int ID_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int ID_MENU_GROUP_RESET_POSITION = 18;
    private static final int ID_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Preferences file for the shuffle and repeat modes, read by getPlaylistMode and
     * getRepeatMode; the list scroll position goes to the separate per-activity preferences
     * instead.
     */
    private static final String MY_PREFERENCES_NAME = "com.brilezo.guitarinstrumental.af.AudioActivity";
    private static final String MY_PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String MY_PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Same file name for loading, saving and saving after expansion, so a saved expansion is what
     * the next load reads.
     */
    private static final String PLAYLIST_FILENAME = "Audio103129_playlist.json";
    /**
     * Used as the maximum age of a saved playlist on a normal start and on restart.
     */
    private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static boolean debugLogging = true;
    /**
     * Static, so shared by every instance; onCreate uses it to build the action bar setup.
     */
    private static AudioHelper audioHelper = new AudioHelper();
    private Audio103129$PlaylistManagerReceiver playlistManagerReceiver;
    private MetadataTask metadataTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog text, filled by applyTrackInfo and saved across recreation so a reopened
     * dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoPath;
    /**
     * Item whose info is being fetched; while non-null it is saved as GettingTrackInfo, and
     * onCreate then treats the start as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled in onDestroy and cleared by showTrackMetadata once results
     * arrive.
     */
    ManagedTask trackInfoTask;
    /**
     * volatile makes writes from any thread visible to the main thread; a live item whose URI
     * equals this value skips the status lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expansion; gates the save in onStop and the reload in
     * onRestart, and is saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Consumed by updateListView, which starts track 0 at most once and then clears it; onCreate
     * resets it to false.
     */
    boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * List scroll state from the saved bundle, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    private MenuItem refreshItem;
    /**
     * Set when showProgress runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then shows the progress once the item exists.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistIsExpandable in onCreate.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to a list position to get the playlist index, in row clicks and both context menu
     * methods.
     */
    private int positionOffset;
    Playlist playlist;
    AudioCacheStore cacheStore;
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; saved across
     * recreation and compared with the no-track string by AudioServiceReceiver.
     */
    String statusText;
    /**
     * Null until a service connection sets it and again after onDestroy, so every use checks it
     * first.
     */
    AudioService audioService;
    private Audio103129$AudioServiceReceiver audioServiceReceiver;
    boolean ready;
    AudioCacheService audioCacheService;
    private Audio103129$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityUtils once.
     */
    int themeId = -1;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * bound and bindRequested together decide whether onStart binds the player service and whether
     * onStop unbinds it.
     */
    boolean bound = false;
    /** Set while cacheConnection is connected to AudioCacheService. */
    boolean cacheServiceBound;
    boolean blinkVisible;
    private boolean bindRequested = false;
    private boolean cacheBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;
    boolean pending = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Drives the blinking current time through BlinkRunnable; blinkCurrentTime starts it and
     * showCurrentTime stops it.
     */
    ActionRefresher actionRefresher = new ActionRefresher(new BlinkRunnable(this));
    /**
     * Posted to the seek bar 1000 ms after updateSeekBar whenever the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Gets the description for a given {@code item}.
     *
     * @param item The item.
     * @return the item description.
     */
    private String getItemDescription(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the URI for link
        // items and wraps the lot in the listening_to string. Example: title "Song", no artist,
        // album "A", year "1999" gives "Song (A, 1999)"; a null or empty title uses the URI alone.
        String description = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and commas go only between parts that are present; artist and year alone give
                // "(artist, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A link item also shows its URI, after a space.
                if (item.isLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                // Without a title the URI alone is used; with no URI either, the description stays
                // empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    description = item.getUri();
                }
            }
        }
        // Even an empty description goes through the listening_to format.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Sets the ringtone for the playlist item at {@code position} to the ringtone type specified by {@code type}.
     *
     * @param position the playlist position.
     * @param type     the ringtone type.
     */
    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and telephony for the ringtone type; the first failing check shows a
        // long toast and nothing else happens.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for every ringtone type, with the type's label in
                    // the message.
                    if (item.getStreamType().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only TYPE_RINGTONE is refused.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder and the type; its result arrives as the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age in milliseconds that the saved playlist can be.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The result arrives as a PlaylistManager broadcast handled by PlaylistManagerReceiver;
        // onCreate passes a max age of 0 when restoring track info and one day otherwise.
        Intent loadIntent = new Intent("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.action.LOAD", null, this,
                Audio103129_PlaylistManager.class);
        loadIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Updates the {@link ListView} {@code listView}, setting an instance of {@link PlaylistAdapter} as the adapter.
     *
     * @param listView The current list view.
     */
    void updateListView(ListView listView) {
        // A null list view skips everything, including the pending autoplay.
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            // The adapter is created on the first call only; later calls point the existing
            // adapter at the new playlist, so the list keeps one adapter across reloads.
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103129);
                setListAdapter(adapter);
            } else {
                // The cast relies on this method being the only place an adapter is set, always as
                // a PlaylistAdapter.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll saved by saveListPosition from the per-activity preferences;
            // with nothing saved it scrolls to row 0 with offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView lv = getListView();
                lv.setSelectionFromTop(index, top);
            }
            // Autoplay starts track 0 only if the service is idle, or stopped on a different
            // playlist; the flag is cleared either way, so it fires at most once per setting.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean audioIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isStopped() && !audioIsActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fills in the track info fields for {@code item} from the stream {@code metadata}.
     *
     * @param item     the playlist item.
     * @param metadata the stream metadata, or the empty metadata if there is none.
     */
    void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison with TrackMetadata.empty() is by reference, so that shared instance
        // counts as no metadata, just like null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A song title from the stream is appended below the item title after a blank
                // line.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline (a status of 0 means offline), current and
            // unique listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those three sections
        // for any item shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Shows track metadata.
     *
     * @param item the playlist item.
     * @param metadata the metadata.
     */
    void showTrackMetadata(AudioItem item, TrackMetadata metadata) {
        // Clearing the task and item first means onSaveInstanceState no longer saves a pending
        // fetch; the display work is then posted through TrackStartRunnable to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackStartRunnable(this, item, metadata));
        }
    }

    /**
     * Applies the shuffle indicator to the pictured shuffle button.
     *
     * @param mode the playlist mode.
     */
    private void applyShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the current playlist mode to {@code mode}.
     *
     * @param mode The playlist mode to set.
     * @param msg  An optional &quot;toast&quot; message to display.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
        // The screen's playlist is reshuffled every time SHUFFLE is chosen, even when it was
        // already in shuffle mode.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the screen
                // playlist just shuffled, or when the screen has no playlist.
                boolean replay = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (replay) {
                    audioPlaylist.shuffle();
                }
            }
        }
        applyShuffleIndicator(mode);
        // The mode is stored by enum name and read back with valueOf in getPlaylistMode, so
        // renaming a constant would make stored values fail to parse.
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(MY_PREFERENCES_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and change the mode without a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat indicator to the pictured repeat button.
     *
     * @param mode the repeat mode.
     */
    private void applyRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Each RepeatMode maps to its own icon; any other value shows the off icon.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode to {@code mode}.
     *
     * @param mode The repeat mode to set.
     * @param msg  An optional &quot;toast&quot; message to display.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        // The service takes the repeat mode directly, whereas setPlaylistMode goes through the
        // service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        applyRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, read back with valueOf in getRepeatMode.
                editor.putString(MY_PREFERENCES_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows pause only when playback is active and this screen's playlist is the service's;
     * otherwise play shows, even while another playlist is playing. Both buttons are looked up on
     * first use and cached.
     */
    void updatePlayButtons(boolean activePlayback) {
        boolean showingPauseButton = activePlayback && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether the item at {@code uri} has a local copy in the audio cache.
     *
     * @param uri the item URI.
     * @return true if the cached file exists; otherwise false.
     */
    boolean isCached(String uri) {
        // The checks short-circuit, so getPath is never called without a cache service or
        // with a null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Determines whether {@code html} is not equal to the last bad HTML content.
     *
     * @param html the HTML content to examine.
     * @return true if {@code html} is not null and not equal to the last bad HTML content; otherwise false.
     */
    boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the audio player on track position {@code position}.
     *
     * @param position the playlist position at which to start playing.
     */
    void playTrack(int position) {
        // The index is set before the playlist goes to the service, so the service sees the chosen
        // track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Requires the list adapter to be set already, since the item is read from it at the same
        // position.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                // Auto-resume is switched off for an explicitly chosen track before the play
                // intent is sent.
                audioService.setAutoResume(false);
                // The intent targets the service's own class with the TRACK_INDEX extra set to the
                // chosen position.
                Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startAudioIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.TRACK_INDEX", position);
                startService(startAudioIntent);
                // Nulling trackTitle makes the next updateSeekBar look the view up again and take
                // the title from the service.
                trackTitle = null;
                // When not yet bound, the play intent is also used to bind and bindRequested is
                // set so onStop unbinds; when bound, the seek bar is refreshed at once.
                if (!bound) {
                    bindRequested = true;
                    bindService(startAudioIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands {@code newPlaylist} to the audio service, keeping the service's current track selected in it.
     *
     * @param newPlaylist the freshly loaded or expanded playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist has different contents from the screen's previous
                // playlist, the hand-over goes ahead only if it isSameAs the new one; otherwise
                // the method returns and the service keeps its playlist untouched.
                if (!playingPlaylist.contentEquals(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new playlist: the recorded index is
                    // kept if its item equals the service's current item, otherwise the item is
                    // searched by equality and then by URI. Example: index 3 holding a different
                    // item than the one playing leads to indexOf, then indexOfUri; -1 leaves the
                    // new playlist's index unchanged.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areEqual(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackToFind = audioService.getCurrentItem();
                        if (trackToFind != null) {
                            trackIndex = newPlaylist.indexOf(trackToFind);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackToFind.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service already had a playlist, the new one takes over the
                // service's playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist, or after the checks above let the
            // hand-over proceed.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Shows the toast message {@code msg}.
     *
     * @param msg The message to display.
     */
    private void showToast(String msg) {
        // One Toast is created lazily and reused, so a new message replaces the shown text instead
        // of queuing another toast.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Sets the total time text to {@code time}.
     *
     * @param time A string representing the total time.
     */
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Sets the current time to {@code time}.
     *
     * @param time The current time.
     */
    final void updateCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    final void expandPlaylist() {
        // The expansion runs in Audio103129_PlaylistManager; PlaylistManagerReceiver gets the
        // outcome as PLAYLIST_EXPANDED or ERROR.
        Intent expandPlaylistIntent = new Intent("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio103129_PlaylistManager.class);
        // An empty playlist carrying the stored modes is set as the manager's current playlist
        // before the intent is sent; the track data travels as resource array ids in the extras.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist audioPlaylist = builder.setPath("Audio103129/playlist_550765_495624_103129")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
        if (audioPlaylist != null) {
            Audio103129_PlaylistManager.setCurrentPlaylist(audioPlaylist);
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio103129_track_files);
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio103129_track_titles);
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio103129_track_descriptions);
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio103129_track_types);
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Asks the manager to save the expanded playlist under the same file name that loads
            // read.
            expandPlaylistIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandPlaylistIntent);
            // The indicator stays until PlaylistManagerReceiver calls hideProgress on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            showProgress();
        } else {
            // If the builder returns null, the list is still refreshed with the existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Sets the title of the track being played to {@code title}.
     *
     * @param title The title.
     */
    final void setTrackTitle(String title) {
        // statusText is set even when the view cannot be found, so the title survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Gets the saved repeat mode.
     *
     * @return the repeat mode stored in the preferences.
     * @see #MY_PREFERENCES_REPEAT_MODE
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            mode = RepeatMode.valueOf(prefs.getString(MY_PREFERENCES_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        // Reached only if getSharedPreferences returned null; the playlist, then the service, then
        // OFF supply the mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the saved playlist (shuffle) mode.
     *
     * @return the playlist mode stored in the preferences.
     * @see #MY_PREFERENCES_PLAYLIST_MODE
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL; a stored name that is not a PlaylistMode
            // constant makes valueOf throw.
            mode = PlaylistMode.valueOf(prefs.getString(MY_PREFERENCES_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }
        // Reached only if getSharedPreferences returned null; the playlist, then the service, then
        // SEQUENTIAL supply the mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll position of the list view.
     */
    private void saveListPosition() {
        // Saves the first visible row and its pixel offset, which updateListView passes to
        // setSelectionFromTop to restore the same scroll.
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is 0.
        int top = (firstVisibleView == null) ? 0 :
                firstVisibleView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current track index are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The shared test behind the receivers, the buttons and the seek bar: this screen's playlist
     * isSameAs the one the service holds.
     */
    final boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stops the blinking of the current time and shows it.
     */
    void showCurrentTime() {
        // Does nothing until the time view has been looked up; then blinking stops and the time is
        // left visible.
        if (actionRefresher != null && timeCurrent != null) {
            actionRefresher.stopBlinking();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the device has telephony.
     *
     * @return true if the phone type is not none or cannot be determined; otherwise false.
     */
    private boolean hasPhone() {
        // Starts as true, so a missing TelephonyManager counts as having a phone.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private Intent createShareIntent() {
        String description = "";
        // Text comes from, in order: the service's now-playing text when it is prepared, the
        // description of the playlist's current item when one is selected, and the app title.
        if (audioService != null && audioService.isPrepared()) {
            String titleText = audioService.getNowPlayingText();
            // The no-track placeholder is never shared.
            if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, titleText);
            }
            AudioItem item = audioService.getCurrentItem();
            // A link item appends its URI, after a space when text is already present.
            if (item != null && item.isLink()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = getItemDescription(playlist.getCurrentItem());
        }
        // When nothing else gave text, the share says "listening to" the app title.
        if (description.length() == 0) {
            description = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, this.themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;
    }

    /**
     * Shows the progress indicator in place of the refresh action,
     * or remembers to do so once the action exists.
     */
    private void showProgress() {
        // refreshItem exists only once onCreateOptionsMenu has run; before that the request is
        // deferred through startProgressWhenActionReady.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Resets the seek bar and the current time to the start.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        updateCurrentTime("0:00");
    }

    /**
     * Removes the progress indicator from the refresh action.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // The deferred flag is cleared as well, so a menu created later does not restart the
        // indicator.
        startProgressWhenActionReady = false;
    }

    /**
     * Updates the seek bar to show the current playback position.
     */
    final void updateSeekBar() {
        // Always looked up again, so a seekBar nulled in onStop is restored here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or another playlist playing, the bar is only disabled and its value
            // left as it was.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration means unknown and shows "0:00".
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        updateCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        updateCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is posted once, 1000 ms from now.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service not yet prepared puts the bar at 0 but leaves the time texts
                    // alone.
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener2 replaces the previous listener on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                // The buttons follow isPlaying, so a paused or stopped service shows the play
                // button.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.action.SAVE", null, this,
                Audio103129_PlaylistManager.class);
        saveIntent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static current playlist; only the file name
        // travels in the intent.
        Audio103129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Makes the current time blink while playback is paused.
     */
    void blinkCurrentTime() {
        if (actionRefresher != null) {
            actionRefresher.startBlinking();
        }
    }

    /**
     * Shows the saved shuffle and repeat modes on their indicators.
     */
    void applyModeIndicators() {
        applyShuffleIndicator(getPlaylistMode());
        applyRepeatIndicator(getRepeatMode());
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @see android.app.Activity#onBackPressed
     */
    @Override
    public void onBackPressed() {
        // The helper runs before the default handling, which finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when the user clicks the &quot;Play&quot;,
     * &quot;Pause&quot;,
     * &quot;Stop&quot;,
     * &quot;Previous&quot;,
     * &quot;Next&quot;,
     * &quot;Shuffle&quot;,
     * or &quot;Repeat&quot;
     * button.
     *
     * @param v The button that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so pressing play
                    // switches the service away from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startAudioIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.TRACK_INDEX", trackIndex);
                    startAudioIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.PLAYER_TYPE", 0);
                    startService(startAudioIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAudioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when this playlist is playing; otherwise
                // they just move the playlist's current index and redraw the list, and with no
                // playlist they show an error toast.
                if (isPlaylistActive()) {
                    Intent prevAudioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevAudioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextAudioIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles shuffle: SEQUENTIAL turns it on, and any other mode turns it off.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * @see android.app.Activity#onContextItemSelected
     * @see #ID_MENU_GROUP_RINGTONE
     * @see #ID_MENU_GROUP_NOTIFICATION_SOUND
     * @see #ID_MENU_GROUP_ALARM_SOUND
     * @see #ID_MENU_GROUP_SHARE
     * @see #ID_MENU_GROUP_TRACK_INFO
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        // Item ids are the list positions set in onCreateContextMenu; an id of -1 goes straight to
        // the superclass.
        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            // Example: an offset of 0 maps list row 2 to playlist index 2.
            int selectedPosition = positionOffset + id;
            switch (groupId) {
                case ID_MENU_GROUP_RINGTONE:
                    // A disabled action is still reported as handled, so the superclass never sees
                    // it.
                    if (ringtoneEnabled) {
                        setRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                // Shares the selected row's description, whereas the action bar share uses the
                // current track.
                case ID_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedPosition);
                            if (item != null) {
                                String description = getItemDescription(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, this.themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);
                        if (item != null) {
                            trackInfoItem = item;
                            // Showing this dialog starts the fetch: onPrepareDialog reads
                            // trackInfoItem and launches the task.
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);
                        // Only downloadable items that are not live are fetched; with the cache
                        // service bound it is called directly, otherwise a DOWNLOAD intent starts
                        // it. The last argument of download matches the AUTOPLAY extra: true here,
                        // false for download only.
                        if (item != null && item.isDownloadable() && !item.getStreamType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", item.getUri());
                                downloadIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);
                        if (item != null && item.isDownloadable() && !item.getStreamType().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", item.getUri());
                                downloadIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(selectedPosition);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_START_PLAYBACK:
                    // Start and replay both go through playTrack for the selected index.
                    playTrack(selectedPosition);
                    handled = true;
                    break;
                case ID_MENU_GROUP_REPLAY:
                    playTrack(selectedPosition);
                    handled = true;
                    break;
                case ID_MENU_GROUP_PAUSE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());
                        // Pause, stop and reset act only when the selected row is the current
                        // track of the playlist the service is playing.
                        boolean trackIsPlaying = audioPlaylistIsActive && playlist.isCurrentIndex(selectedPosition);
                        if (trackIsPlaying) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseAudioIntent);
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_STOP_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean trackIsPlaying = audioPlaylistIsActive && playlist.isCurrentIndex(selectedPosition);
                        if (trackIsPlaying) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopAudioIntent);
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean trackIsPlaying = audioPlaylistIsActive && playlist.isCurrentIndex(selectedPosition);
                        // Reset seeks the playing track to 0 and clears its cached progress; for
                        // any other track only the cached progress is cleared, and only while the
                        // cache service is bound.
                        if (trackIsPlaying) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(selectedPosition), 0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(selectedPosition), 0);
                                updateList = true;
                            }
                        }
                        // The list is redrawn only when some progress was actually reset.
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the item's URI starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.getUri());
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", item.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * @see android.app.Activity#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls are inflated into the stub; setInflatedId(NO_ID) lets the inflated view
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v != null) {
                // This local view is colored only; the trackTitle field stays null and is looked
                // up later by setTrackTitle.
                TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int color = ColorParser.parse("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch (final IllegalArgumentException ex) {
                        // Keep the layout's text color.
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility;
        // prev and next need only a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }

        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.setUpActionBar(actionBar, false, audioHelper.forScreen(this, "list"));
            ActivityUtils.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.audio103129_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }
        boolean restoringTrackInfo;
        // After recreation, the track info state, the title and the progress and refresh flags
        // come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog counts as restoring track info.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist later.
        if (Audio103129_PlaylistManager.isLoadingOrExpanding(this)) {
            // A restored bundle already holds these two flags.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103129_track_types, R.array.Audio103129_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio103129_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103129_track_types, R.array.Audio103129_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes one day as the max age, while restoring track
                // info passes 0.
                long maxAgeMilliSecs = showingTrackInfo || restoringTrackInfo ? 0L : ONE_DAY_MILLISECS;
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, without the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setPath("Audio103129/playlist_550765_495624_103129")
                        .setTracks(this, R.array.Audio103129_track_files, R.array.Audio103129_track_titles,
                                R.array.Audio103129_track_descriptions, R.array.Audio103129_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
                updateListView(listView);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setUp(this, (LinearLayout) findViewById(R.id.contentLayout));
        StartupHelper.init(this);
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * @see android.app.Activity#onCreateContextMenu
     * @see #ID_MENU_GROUP_RINGTONE
     * @see #ID_MENU_GROUP_NOTIFICATION_SOUND
     * @see #ID_MENU_GROUP_ALARM_SOUND
     * @see #ID_MENU_GROUP_SHARE
     * @see #ID_MENU_GROUP_TRACK_INFO
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // selectedPosition indexes the playlist, while the menu items keep the raw list position
        // as their id; onContextItemSelected adds the offset again.
        int selectedPosition = info.position + positionOffset;
        boolean validPosition =
                playlist != null && playlist.isValidIndex(selectedPosition);
        // A row that is not a valid playlist index gets no header and no items.
        if (validPosition) {
            AudioItem item = playlist.getItem(selectedPosition);
            // Track info is offered only when the row has an item; without one the header shows
            // the generic title.
            if (item != null) {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                menu.add(ID_MENU_GROUP_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(ID_MENU_GROUP_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_MENU_GROUP_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_MENU_GROUP_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_MENU_GROUP_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * @see android.app.Activity#onCreateDialog
     * @see #ID_DIALOG_ABOUT
     * @see #ID_DIALOG_TRACK_INFO
     * @see #ID_DIALOG_GETTING_TRACK_INFO
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_DIALOG_ABOUT:
                dialog = AboutDialogFactory.createDialog(this);
                break;
            case ID_DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener(this)).setOnCancelListener(new DialogCancelListener(this)).create();
                break;
            case ID_DIALOG_GETTING_TRACK_INFO:
                // The progress dialog does no work itself; onPrepareDialog starts the fetch each
                // time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now, so its text reflects the track at menu
        // creation time.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated into the same menu after the audio items.
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshItem is kept only when the refresh action is needed, and a deferred progress
        // request is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onDestroy
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // cancel(true) is called on any running info task before it is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the reference is dropped here; the service connection was released in onStop.
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            // Assists GC
            backgroundImage = null;
        }
    }

    /**
     * @see android.app.ListActivity#onListItemClick
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int playlistPosition = positionOffset + position;
        // Negative indices are ignored; with an offset of 0 each row plays its own track.
        if (playlistPosition >= 0) {
            playTrack(playlistPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position first, so updateListView restores it after the
            // expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so they still go on to ActivityUtils and the
            // superclass afterwards.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only with a playlist; otherwise they fall through
                // to the fallbacks unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items are offered to ActivityUtils first, then to the superclass.
        if (!handled) {
            handled = ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * @see android.app.Activity#onPause
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause for updateListView to restore.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * @see android.app.Activity#onPrepareDialog
     * @see #ID_DIALOG_ABOUT
     * @see #ID_DIALOG_TRACK_INFO
     * @see #ID_DIALOG_GETTING_TRACK_INFO
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_DIALOG_TRACK_INFO) {
            // Fills the dialog only while showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, line and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view, so it runs on a later pass of the main
                            // thread, after the description text has been set.
                            scrollView.post(new DescriptionScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, starting a fetch again for
            // trackInfoItem.
            AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item to fetch, TrackInfoErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            } else {
                // Live items look up a status page through TrackInfoTask, while other items read
                // metadata from an asset or from the stream.
                if (item.getStreamType().isLive()) {
                    // skipStatusLookup is true when the URI is null or equals lastBadHtml.
                    final boolean skipStatusLookup = !differsFromLastHtml(item.getUri());
                    if (!skipStatusLookup) {
                        trackInfoItem = item;
                        TrackLoadCallback listener = new TrackLoadCallback(this, item);
                        TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    } else {
                        // This page already failed to load; show the empty metadata instead of reloading it.
                        showTrackMetadata(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Asset items are opened through the AssetManager and read by MetadataTask;
                    // other items go to StreamMetadataTask with their URI.
                    if (item.isAsset()) {
                        MetadataTask loadTask = new MetadataTask(callback);
                        trackInfoTask = loadTask;
                        try {
                            String audioFileName = item.getUri();
                            // A dialog restored after a restart is prepared before the playlist
                            // reloads; the item keeps the same folder.
                            String folderName = playlist != null ? playlist.getFolder() : item.getFolder();
                            String assetPath = audioFileName;

                            // The folder prefixes the asset path: folder "a" and file "b.mp3" give
                            // "a/b.mp3". A null or empty folder uses the file name alone.
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + audioFileName;
                            }
                            // openFd throws IOException when the asset cannot be opened; the fetch
                            // state is then cleared and TrackRunnable is posted with the item.
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            loadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackRunnable(this, item));
                            }
                        }

                    } else {
                        StreamMetadataTask loadTask = new StreamMetadataTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(item.getUri());
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Marks the submenu entry for the stored shuffle mode; any mode other than
                // SEQUENTIAL marks shuffle on.
                PlaylistMode mode = getPlaylistMode();
                int selectedId = -1;
                if (mode == PlaylistMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem selectItem = submenu.findItem(selectedId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int selectedId = -1;
                // Marks the entry for the stored repeat mode; any other value marks off.
                switch (mode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectItem = submenu.findItem(selectedId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onRestart
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status expands again, a SAVED status
        // loads a copy at most one day old, and other statuses do nothing.
        if (playlistIsExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio103129_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * @see android.app.Activity#onRestoreInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held in the field until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * @see android.app.Activity#onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared so a later resume does not scroll back to it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * @see android.app.Activity#onRetainNonConfigurationInstance
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * @see android.app.Activity#onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field keeps this state too, so a resume without recreation restores this same scroll
        // position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // A pending fetch is saved only while trackInfoItem is set; onCreate then treats the start
        // as restoring track info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Each key here must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * @see android.app.Activity#onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActivityUtils.updateActionBar(actionBar, themeId);
        streamType = PodcastPreferences.getStreamType(this);
        // Binds the player service once per start; bindRequested blocks a second request before
        // the connection reports back.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent startAudioIntent = new Intent("com.brilezo.guitarinstrumental.af.audio.action.START", null, this,
                    AudioService.class);
            startAudioIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.PLAYER_TYPE", 0);
            bindService(startAudioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; cacheServiceBound is set once it connects.
        if (!cacheServiceBound) {
            // cacheBindRequested marks the request so onStop unbinds even if the connection never
            // completed.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent; onStop unregisters and nulls them, so each
        // start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.broadcast.STATE_CHANGED");
            filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.POSITION_CHANGED");
            filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.TRACK_CHANGED");
            filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio103129$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brilezo.guitarinstrumental.af.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio103129$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio103129$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar with whatever service is bound now; with none it is disabled.
        updateSeekBar();
    }

    /**
     * @see android.app.Activity#onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio103129_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // A bind still pending is released too, and both flags are reset so the next onStart
        // binds again.
        if (bound || bindRequested) {
            // Both bind flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            bound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View caches are dropped so the next start looks them up again.
        trackTitle = null;
        seekBar = null;
        // Clears both the progress indicator and any deferred request for it.
        hideProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * @see android.app.Activity#onUserLeaveHint
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
