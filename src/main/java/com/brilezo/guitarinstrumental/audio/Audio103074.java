/*
 * Runs a playlist-based audio player screen. It shows the tracks in a list and sends play, pause,
 * stop, skip and seek requests to a bound AudioService by starting it with action intents.
 * AudioServiceReceiver mirrors the service's state back into the UI from broadcasts. The playlist
 * is either built at once from resource arrays or, when those arrays mark it expandable, loaded or
 * expanded by Audio103074_PlaylistManager, which answers by broadcast to PlaylistManagerReceiver.
 * Shuffle and repeat modes persist in shared preferences, and services and receivers are set up in
 * onStart and released in onStop.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Main activity for the media player: shows the playlist and the playback controls.
 */
@SuppressWarnings("deprecation")
public class Audio103074
    extends SherlockListActivity implements View.OnClickListener
{
        /**
         * Playlist path given to every PlaylistBuilder here, both when the list is built from
         * resources and when an empty shell is prepared for expansion.
         */
        private static final String PLAYLIST_NAME = "Audio103074/playlist_550765_495624_103074";
    /**
     * File name sent with every load, save and expand request to the playlist manager service, so
     * all three requests work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio103074_playlist.json";
  /**
   * Name of the shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE enum names;
   * setPlaylistMode, setRepeatMode and both mode getters read or write it.
   */
  private static final String SETTINGS_FILE = "com.brilezo.guitarinstrumental.af.AudioActivity";
  /* Dialog constants */
    final static int ABOUT_DIALOG = 0,
       TRACK_INFO_DIALOG = 2,
       GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Set whenever bindService is called for the player, before the connection arrives. onStart then
   * does not bind a second time, and onStop still unbinds a bind that has not connected yet.
   */
  private boolean bindRequested = false;
  /**
   * Plays the same role as bindRequested for the cache service connection, so onStop releases a
   * cache bind that is still pending.
   */
  private boolean cacheBindRequested = false;
  /**
   * A value of -1 means the theme is not resolved yet; onCreate fills it from
   * ActivityUtils.getThemeId, and it is then used for the action bar and the share fallback text.
   */
  int themeIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private StreamType streamType = StreamType.STREAM;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand instead of one built in place. It decides whether onRestart reloads and onStop saves,
     * and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;

  /*
   * Play/pause/stop/rewind/previous/next
   */
  private ImageButton playButton;
  /**
   * Looked up once and cached; updatePlayPauseButtons keeps exactly one of this and playButton
   * visible when both views exist.
   */
  private ImageButton pauseButton;
  /**
   * Cleared in playTrackAt and onStop, so the next updateSeekBar looks the view up again and
   * refills it with the service's now-playing text.
   */
  private TextView trackTitleView;
  /**
   * Looked up lazily by setTimeCurrent. The receiver changes its visibility only after it has been
   * found, so a view that was never looked up is left alone.
   */
  TextView timeCurrentView;

  /**
   * Looked up lazily by setTimeTotal and cached.
   */
  private TextView timeTotalView;
  /**
   * Looked up again on every updateSeekBar and cleared in onStop. Every other use checks it for
   * null first.
   */
  SeekBar seekBar;

  /**
   * URL compared in differsFromLastHtml: a live stream whose URL equals this value is not fetched
   * again and gets empty metadata. It is saved and restored with the instance state, and volatile
   * makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;
   /**
    * When set, onPrepareDialog fills the track info view. If it is restored in onCreate, the
    * playlist reload there uses a max age of 0.
    */
   boolean showingTrackInfo = false;
   /**
    * Texts for the track info dialog's sections; an empty or null value hides that section's
    * heading, divider line and text in onPrepareDialog.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while its view
    * exists and restored in onCreate with a default of 0.
    */
   int trackInfoScrollY;
   String trackInfoPath;
   /**
    * Inflated once in onCreateDialog for TRACK_INFO_DIALOG, then filled by onPrepareDialog on each
    * showing; onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /* Asynchronous task that is used to load metadata */
   ManagedTask trackInfoTask;
  /* The item for which metadata should be loaded */
  AudioItem gettingTrackInfoItem;

  /* The service that play tracks */
  AudioService audioService;
  /**
   * Decides whether playTrackAt binds the service or just refreshes the seek bar; onStop clears it
   * after unbinding.
   */
  boolean serviceBound = false;
  /**
   * Bound cache service, or null. When it is null, the context actions fall back to starting
   * AudioCacheService with an intent, and isTrackCached returns false.
   */
  AudioCacheService audioCacheService;

  /* Playlist containing items to play */
  Playlist playlist;
  /* Blinks the current time while paused */
  ActionRefresher positionTicker = new ActionRefresher(new ControlBlinkTask(this));
  /* Background for playlist area */
  private ImageView backgroundImage;
  /**
   * Created during construction of the activity on the main thread, so runnables posted to it,
   * including the track info results, run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Cancelled and cleared in onStop when present.
   */
  private MetadataTask metadataTask;

/* Broadcast receivers. */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Like the other two receivers, created and registered in onStart only while null and
   * unregistered and nulled in onStop, so each is registered at most once between those two calls.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Refresh action item. It is non-null only when onCreateOptionsMenu kept it, and the progress
   * spinner is drawn as its action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * onCreate clears it, and so does updateListAdapter once both playlist and audioService exist.
   */
  boolean autoPlayPending;                   // Restart playback once the list is ready
  /**
   * progressPending is set when showProgressIndicator runs before the menu exists, so
   * onCreateOptionsMenu applies the spinner later. needRefreshAction decides whether the refresh
   * item is kept. Both are saved in the instance state.
   */
  private boolean progressPending,        // Show action bar progress when ready
        needRefreshAction;      // Show the refresh action
  /*
 * Context menu actions */
  private boolean shareEnabled = true,        // Show share items
      ringtoneEnabled = true,     // Show phone ringtone items
      notificationEnabled = true, // Show phone notification items
      alarmEnabled = true;        // Show phone alarm items
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = true;

  /**
   * Added to a list position to get a playlist index in the click and context menu handlers.
   * Context menu item IDs hold the raw position, so the offset is added on selection, not when the
   * menu is built.
   */
  private int listOffset;     // Offset added to list positions
  boolean blinkVisible = false;
  boolean cacheServiceBound;
  boolean playbackRequested = false;
  /**
   * A single Toast reused by showToast, so a new message replaces the visible text instead of
   * queuing another toast.
   */
  private Toast toast = null;
  /**
   * Display rotation recorded at the end of onCreate, left at -1 when no default display is
   * returned.
   */
  private int rotation = -1;

  /**
   * Last text passed to setTrackTitle, saved under STATUS_TEXT_KEY and reapplied in onCreate. The
   * service receiver compares it with the no_track string to decide whether to blank the title.
   */
  String statusText;
  private final static String STATUS_TEXT_KEY = "StatusText";
  private static boolean showPlaylistHint = true;
  /**
   * Shared by all instances; onCreate asks it for the "list" screen setting that is passed to the
   * action bar setup.
   */
  private static AudioHelper styler = new AudioHelper();

  /* Activity states, (re)store in onCreate/onSaveInstance. */
  private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady",
      NEED_REFRESH_ACTION_KEY = "NeedRefreshAction",
      SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo",
      GETTING_TRACK_INFO_KEY = "GettingTrackInfo",
      LAST_BAD_HTML_KEY = "LastBad7Html",
      PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  /**
   * Each of these keys pairs a put in onSaveInstanceState with a get in onCreate, so renaming one
   * side alone silently loses that value on recreation.
   */
  private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

  /* Task used to update the seek bar while playing */
  Runnable progressRunnable = new ProgressUpdateTask(this);
  /**
   * Builds the now-playing line for an item, formatted through R.string.listening_to. With a
   * title, a non-empty artist, album and year follow in parentheses, in that order and separated
   * by commas: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A link item
   * then gets a space and its URI. Without a title the URI alone is used, and a null item gives an
   * empty prefix.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String prefix = "";
    if (item != null)
    {
      prefix = item.getTitle();
      if (prefix != null && prefix.length() > 0)
      {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          prefix += " (";
          if (hasArtist)
          {
            prefix += artist;
            if (hasAlbum) prefix += ", " + album;
            if (hasYear) prefix += ", " + year;
          }
          else if (hasAlbum)
          {
            prefix += album;
            if (hasYear) prefix += ", " + year;
          }
          else if (hasYear)
          {
            prefix += year;
          }
          prefix += ")";
        }
        if (item.isLink())
        {
          if (prefix.length() > 0) prefix += " ";
          prefix += item.getUri();
        }
      }
      else
      {
        String url = item.getUri();
        if (url != null && url.length() > 0)
        {
          prefix = item.getUri();
        }
        else
        {
          prefix = "";
        }
      }
    }
    return getString(R.string.listening_to, prefix);
  }
  /**
   * Hands a track to SetRingtoneService after checks in this order: external storage is mounted, a
   * playlist exists, the index yields an item, the stream is not live, and TYPE_RINGTONE also
   * needs telephony. Each failed check shows a long toast and starts nothing. ringtoneType must be
   * one of the three RingtoneManager types, because getRingtoneTypeName throws for any other while
   * building the storage and live-stream messages.
   */
  private void setTrackAsSound(int index, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);
        if (item != null)
        {
          if (item.getStreamType().isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else
          {
            // A device that reports no phone type can still get notification and alarm sounds;
            // only the ringtone is refused.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else // MEDIA_MOUNTED != external storage state
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Asks Audio103074_PlaylistManager to load the stored playlist file, with maxAge in
   * milliseconds; onCreate passes one day (86,400,000) or 0. The answer comes back asynchronously
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which is
   * registered only from onStart.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.LOAD",
        null, this, Audio103074_PlaylistManager.class);
    intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }
  /**
   * Attaches the current playlist to the list. The adapter is created on the first call and
   * re-pointed at the playlist on later calls, so a replaced playlist appears only after this
   * runs. The method then restores the scroll position stored by saveListPosition (row 0, offset 0
   * when nothing is stored) and handles a pending auto-play.
   */
  void updateListAdapter(ListView listView)
  {
    if (listView != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist,
                R.layout.audio_list_row_audio103074));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }

      /* Reset the list position */
      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        int currentIndex = preferences.getInt("listIndex", 0);
        int currentPosition = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(currentIndex, currentPosition);
      }

      /* Restart playback from the first track if it was requested. */
      if (autoPlayPending && playlist != null && audioService != null)
      {
        // Playback restarts from the first track when the service is playing, or is paused on a
        // different playlist. autoPlayPending is cleared either way, but only once both playlist
        // and audioService exist.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Example: the service is paused on another playlist, so samePlaylist is false and track 0
        // starts; when it is paused on this playlist, the pause is left as it is.
        if (audioService.isPlaying() || (audioService.isPaused() && !samePlaylist))
        {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /* Fills the track info fields from the item and the stream metadata. */
  void setTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    // The metadata is compared by identity with the shared empty instance, so only that object
    // counts as no metadata. item must be non-null in both branches. Example: item title "Radio"
    // and song title "Tune" give "Radio", two line separators, then "Tune".
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.getTitle();
      }
      // The Shoutcast text has five lines joined by the platform line separator: online or offline
      // (a non-zero status means online), current and unique listeners, peak listeners, maximum
      // listeners, and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.getStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.getCurrentListeners()),
              Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.getBitrate()))).toString();
    }
    else
    {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }
    // Artist, album and year are emptied, so onPrepareDialog hides those sections; after this
    // method only the title, Shoutcast and description sections can show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.getDescription();
  }

  /**
   * Clears the pending track info request and hands the result to the UI thread.
   */
  void showTrackInfo(AudioItem pending, TrackMetadata metadata)
  {
    // Clearing both fields first marks the load as finished, so onSaveInstanceState no longer
    // stores a pending item. The posted task runs on the main thread whichever thread calls this.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new PlaybackStartTask(this, pending, metadata));
    }
  }
  private void updateShuffleIndicator(PlaylistMode value)
  {
    // The indicator view may be absent from the layout. Any mode other than SHUFFLE shows the off
    // drawable.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      switch (value)
      {
      case SHUFFLE:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      }
    }
  }
  /**
   * Applies a playlist mode to both the activity's playlist and the service's, stores it, updates
   * the indicator and shows the toast if there is one. The local playlist is shuffled first so the
   * service copy can be compared with it. The service copy is reshuffled only when its order
   * differs from the local one, or when there is no local playlist, so a shared or already
   * matching list is not shuffled twice.
   */
  private void setPlaylistMode(PlaylistMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);

    // commit writes synchronously, so a getPlaylistMode call right after this reads the new mode.
    // The value stored is the enum name, which is read back with valueOf.
    SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }
  /**
   * Any repeat value not matched by the switch shows the repeat-off drawable.
   */
  private void updateRepeatIndicator(RepeatMode value)
  {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      switch (value)
      {
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }
  /**
   * Sets the repeat mode on the service and the local playlist, refreshes the indicator, stores
   * the enum name under REPEAT_MODE with a synchronous commit and shows the toast only for a
   * non-empty message.
   */
  private void setRepeatMode(RepeatMode value, String toastMessage)
  {
    if (audioService != null) audioService.setRepeatMode(value);
    if (playlist != null)
    {
      playlist.setRepeatMode(value);
    }

    updateRepeatIndicator(value);

    SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", value.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }
  /* Shows the pause button while this playlist is playing, otherwise the play button. */
  void updatePlayPauseButtons(boolean activePlayback)
  {
    // The pause button is shown only for active playback when this activity's playlist is
    // the one the service holds. Every other case shows the play button.
    boolean showingPauseButton = (activePlayback ? isPlayerActive() : false);

    /*
     * Play button
     */
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showingPauseButton)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    /* Pause button */
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showingPauseButton)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /* True if the cache service has a local copy of the given source. */
  boolean isTrackCached(String source)
  {
    // The file check runs only after the null and empty checks pass, so a missing cache service or
    // an empty source returns false without touching storage.
    return audioCacheService != null && source != null && source.length() > 0
        && new File(audioCacheService.getPath(source)).exists();
  }
  private boolean differsFromLastHtml(String html)
  {
    // A null value never counts as different, so a live stream without a URL is never fetched and
    // gets empty metadata instead.
    return (html != null && !html.equals(lastBadHtml));
  }

  /* Applies the given playlist to the service, keeping the current track where possible. */
  void applyPlaylistToService(Playlist newPlaylist)
  {
    // Does nothing without a bound service and a new playlist. The service's playback state and
    // current track are carried over into the new playlist before it replaces the service's
    // playlist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service's playlist differs in content from the activity's, the new one is
        // installed only when it isSameAs the service's playlist; otherwise the method returns and
        // leaves the service untouched. The service's index is kept when it still points at the
        // service's current item. If not, the current item is searched in the new list by
        // equality, then by URI. Example: index -1 with the current item at position 5 of
        // newPlaylist sets the current index to 5.
        if (!servicePlaylist.contentEquals(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.getUri());
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Runs whenever the service already had a playlist, including when its content matched the
        // local one and no index mapping was done.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      // Reached whenever the early return is not taken, including when the service had no playlist
      // at all.
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }
  /**
   * Plays the track at a playlist index. The index becomes current locally, and the item is read
   * from the list adapter; a null item sends nothing. The playlist is then pushed to the service
   * with auto-resume off, and a play intent carries the index. A bind is requested when the
   * service is not bound yet; otherwise the seek bar is updated at once.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) playlist.setCurrentIndex(index);
    AudioItem item = (AudioItem) getListAdapter().getItem(index);
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TRACK_INDEX", index);
      startService(intent);

      /* The title view is looked up again on the next update. */
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Gives the localized name used in the ringtone toasts; any type other than the three
   * RingtoneManager constants throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName = "";
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return typeName;
  }

  /**
   * Like setTimeCurrent, finds the view on first use, caches it and skips the update silently when
   * the layout lacks it.
   */
  private void setTimeTotal(String value)
  {
    if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(value);
  }
  final void setTimeCurrent(String value)
  {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(value);
    }
  }
  /**
   * Requests a rebuild of the playlist from the four resource arrays: files, titles, descriptions
   * and types. An empty playlist shell carrying the stored modes and this activity's class is put
   * in the manager's static slot before the EXPAND intent is started. The spinner then stays until
   * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio103074_PlaylistManager.class);

    Playlist currentPlaylist = new PlaylistBuilder(this).
        setPath(PLAYLIST_NAME).
        setLoadMode(PlaylistLoadMode.AUTOMATIC).
        setPlaylistMode(this.getPlaylistMode()).
        setRepeatMode(this.getRepeatMode()).
        setActivityClassName(this.getClass().getName()).build();
    if (currentPlaylist != null)
    {
      Audio103074_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio103074_track_files);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio103074_track_titles);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio103074_track_descriptions);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio103074_track_types);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showProgressIndicator();
    }
    else
    {
      // When the builder returns null, no intent is sent and the list is redrawn with whatever
      // playlist it already had.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(this.getListView());
    }
  }
  /**
   * Also records the text in statusText, which onSaveInstanceState stores so the title survives
   * recreation.
   */
  final void setTrackTitle(String value)
  {
    statusText = value;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setText(value);
    }
  }
  /**
   * The stored preference wins; when nothing is stored, the default name OFF is used. A stored
   * name that matches no RepeatMode constant makes valueOf throw IllegalArgumentException. The
   * playlist, then the service, are consulted only when no preferences object is returned.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode result = null;
    SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
    if (preferences != null) {
      String savedRepeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      result = RepeatMode.valueOf(savedRepeatModeName);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default name and the same valueOf rule
   * for an unknown stored name.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode result = null;
    SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
    if (preferences != null) {
      String savedPlaylistModeName = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
      result = PlaylistMode.valueOf(savedPlaylistModeName);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        result = audioService.getPlaylistMode();
      }
      else
      {
        result = PlaylistMode.SEQUENTIAL;
      }
    }
    return result;
  }
  /**
   * Stores the first visible row and the pixel top of its view, with 0 when the list has no
   * children; updateListAdapter passes both to setSelectionFromTop. Example: row 4 partly scrolled
   * 12 px off the top gives listIndex 4 and listTop -12. The player state name and current track
   * index are added when a playlist exists.
   */
  private void saveListPosition()
  {
    int currentIndex = getListView().getFirstVisiblePosition();

    View firstVisibleView;
    firstVisibleView = getListView().getChildAt(0);
    int currentPosition = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", currentIndex);
        editor.putInt("listTop", currentPosition);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  /**
   * True only while a service is bound and holds the same playlist as this activity. The controls,
   * receivers and context actions treat the service as driving this screen only in that case.
   */
  final boolean isPlayerActive()
  {
    return (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }
  /**
   * These objects receive the callbacks for the bindService calls in onStart and playTrackAt, and
   * onStop hands the same instances to unbindService.
   */
  private ServiceConnection playerConnection = new PlayerServiceConnection(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  /**
   * The device counts as having telephony unless a TelephonyManager exists and reports
   * PHONE_TYPE_NONE, so a missing manager still allows ringtone entries.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    {
      hasTelephony = false;
    }
    return hasTelephony;
  }
  /**
   * Builds a plain-text ACTION_SEND intent. A prepared service supplies its now-playing text
   * through listening_to, unless that text is empty or equals the no_track string, followed by the
   * URI for link items. Otherwise the playlist's current item goes through getNowPlayingText. If
   * the message is still empty, the app title is shared.
   */
  private Intent createShareIntent()
  {
    String message = "";

    if (audioService != null && audioService.isPrepared())
    {
      String trackName = audioService.getNowPlayingText();
      if (trackName != null && trackName.length() > 0 &&
          !trackName.equals(getString(R.string.no_track)))
      {
        message = getString(R.string.listening_to, trackName);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.isLink())
      {
        if (message.length() > 0) message += " ";
        message += item.getUri();
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      message = getNowPlayingText(playlist.getCurrentItem());
    }
    if (message.length() == 0)
    {
      message = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex));
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, message);
    return intent;
  }
  /**
   * Puts the spinner on the refresh item when the menu exists. Before onCreateOptionsMenu has run,
   * it only sets progressPending, which that method and the saved instance state carry forward.
   */
  private void showProgressIndicator()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }
  /**
   * Clearing progressPending here also cancels a spinner that was requested before the menu
   * existed.
   */
  final void hideProgressIndicator()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }
  /**
   * Syncs the seek bar and time labels with the service. The bar is enabled only while
   * isPlayerActive, and until the service is prepared it just resets to 0. A position or duration
   * of -1 shows "0:00". While playing, progressRunnable is posted once after 1000 ms. Every call
   * installs a fresh SeekBarListener and updates the play and pause buttons from isPlaying.
   */
  final void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayerActive())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          // The bar's max and progress take the service's duration and position directly, and
          // TimeFormat formats the same values, so the bar and the labels share one unit.
          seekBar.setMax(audioService.getDuration());
          // A null title view means the title was dropped by playTrackAt or onStop, so it is
          // refilled from the service.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTimeTotal(TimeFormat.format(duration));
          }
          else
          {
            setTimeTotal("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  /**
   * The playlist is put in the manager's static slot before the SAVE intent is started; the
   * manager answers with a PLAYLIST_SAVED broadcast.
   */
  final void savePlaylist()
  {
    Intent intent = new Intent("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.action.SAVE",
        null, this, Audio103074_PlaylistManager.class);
    intent.putExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio103074_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Set in onRetainNonConfigurationInstance, which the framework calls when the activity is
   * recreated for a configuration change, and reset on each onPause.
   */
  private boolean retainingConfig;
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed()
  {
    // The helper runs before super.onBackPressed, which by default finishes the activity.
    ActivityLifecycleHelper.onBackPressed(this);
    super.onBackPressed();
  }
  /**
   * Dispatches the control buttons by view ID. Play pushes the playlist to the service and starts
   * its current track, or index 0 without a playlist; unlike playTrackAt, it does not bind. Pause
   * and stop need a bound service. Prev and next go through the service only when it plays this
   * playlist. Otherwise they just move the local playlist's cursor and redraw the list without
   * starting playback.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      if (v.getId() == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());

          intent.putExtra("com.brilezo.guitarinstrumental.af.extra.TRACK_INDEX",
              (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.brilezo.guitarinstrumental.af.extra.PLAYER_TYPE", 0);
          this.startService(intent);
        }
      }
      else if (v.getId() == R.id.pause)
      {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
      }
      else if (v.getId() == R.id.stop)
      {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
      }
      else if (v.getId() == R.id.prev)
      {
        if (isPlayerActive())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
        else if (playlist != null)
        {

          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (v.getId() == R.id.next)
      {
        if (isPlayerActive())
        {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          this.startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(AdvanceReason.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (v.getId() == R.id.indicator_shuffle_box)
      {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        PlaylistMode mode = getPlaylistMode();
        if (mode == PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(PlaylistMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(PlaylistMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (v.getId() == R.id.indicator_repeat_box)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
        // new mode.
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }
  /**
   * Each context item carries its list position as the item ID and its action as the group ID, so
   * the playlist index is the ID plus listOffset. Every listed group returns true even when its
   * guard does nothing. An unknown group or an ID of -1 goes to super.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem)
  {
    int id = menuItem.getItemId();
    boolean handled = false;
    if (id != -1)
    {
      int index = menuItem.getItemId() + listOffset;
      switch (menuItem.getGroupId())
      {
        case CONTEXT_MENU_PLAY_GROUP_ID:
        case CONTEXT_MENU_GO_TO_GROUP_ID:
        {
          playTrackAt(index);
          break;
        }
        case CONTEXT_MENU_PAUSE_GROUP_ID:
        {
          // Pause and stop act only on the track the service is playing from this playlist; for
          // any other row the choice is ignored.
          if (isPlayerActive() && playlist.isCurrentIndex(index))
          {
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            this.startService(intent);
          }
          break;
        }
        case CONTEXT_MENU_STOP_GROUP_ID:
        {
          if (isPlayerActive() && playlist.isCurrentIndex(index))
          {
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            this.startService(intent);
          }
          break;
        }
        // Reset rewinds the playing track to 0 and clears its cached progress. For any other row
        // it only clears the cached progress, which needs the bound cache service. The list
        // redraws only when something changed.
        case CONTEXT_MENU_RESET_GROUP_ID:
        {
          if (audioService != null && playlist != null)
          {
            boolean changeMade = false;
            if (isPlayerActive() && playlist.isCurrentIndex(index))
            {
              audioService.refresh();
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUriAt(index), 0);
              }
              changeMade = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUriAt(index), 0);
              changeMade = true;
            }
            if (changeMade)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Downloads skip live streams and non-downloadable items. With the cache service bound it
        // is called directly; otherwise the service is started with a DOWNLOAD intent whose
        // AUTOPLAY is true here and false in the background variant below.
        case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable() &&
                !item.getStreamType().isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(item.getUri(), false, true);
              }
              else
              {
                Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI", item.getUri());
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY",
                    true);
                this.startService(intent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_BACKGROUND_DOWNLOAD_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable() &&
                !item.getStreamType().isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(item.getUri(), false, false);
              }
              else
              {
                Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI",
                    item.getUri());
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY",
                    false);

                this.startService(intent);
              }
            }
          }
          break;
        }
        // Cancelling needs a bound cache service; without one the choice is ignored.
        case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
        {
          if (playlist != null && audioCacheService != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              audioCacheService.cancelDownload(item.getUri());
            }
          }
          break;
        }
        // Deletion goes through the bound cache service or, when it is not bound, a DELETE intent
        // to AudioCacheService.
        case CONTEXT_MENU_DELETE_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              // Remove from cache
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(item.getUri());
              }
              else
              {
                Intent intent = new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI",
                    item.getUri());
                this.startService(intent);
              }
            }
          }
          break;
        }
        // Only records the item and opens the progress dialog; onPrepareDialog for
        // GETTING_TRACK_INFO_DIALOG starts the load from gettingTrackInfoItem.
        case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              gettingTrackInfoItem = item;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }

        // The enable flags are checked here as well as when the menu is built.
        case CONTEXT_MENU_RINGTONE_GROUP_ID:
        {
          if (ringtoneEnabled)
          {
            setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
        {
          if (notificationEnabled)
          {
            setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
        {
          if (alarmEnabled)
          {
            setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        // Shares the selected row rather than the playing track, using getNowPlayingText with the
        // app title as fallback.
        case CONTEXT_MENU_SHARE_GROUP_ID:
        {
          if (shareEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(index);
              if (item != null)
              {
                String message;
                message = getNowPlayingText(item);
                if (message.length() == 0)
                {
                  message = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) startActivity(intent);
          }
          break;
        }
        default:
        {
          return super.onContextItemSelected(menuItem);
        }
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }
  /**
   * Sets up the screen in this order: inflate the controls, wire the listeners, apply the theme,
   * register the context menu, set the background, restore saved state, then create or request the
   * playlist. Services and receivers are set up later in onStart, so a playlist sent by the
   * manager is applied only after that.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own root ID instead of replacing it with an ID from the
      // stub.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
      {
        stub.setVisibility(View.GONE);
      }
      else
      {
        TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
          try
          {
            // A colour the parser rejects leaves the layout's text colour in place.
            trackTitle.setTextColor(ColorParser.parse("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
          }
        }
      }
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleIndicatorBox != null)
    {
      shuffleIndicatorBox.setOnClickListener(this);
    }

    View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
    if (repeatIndicatorBox != null)
    {
      repeatIndicatorBox.setOnClickListener(this);
    }

    if (themeIndex == -1)
    {
      themeIndex = ActivityUtils.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ActivityUtils.setUpActionBar(actionBar, false,
              styler.forScreen(this, "list"));
      ActivityUtils.applyTheme(this, actionBar, themeIndex);
    }

    final ListView listView = getListView();
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      BackgroundImageHelper.setImage(backgroundImage, getResources(),
              R.drawable.audio103074_background_image);
    }
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null)
    {
      // An ARGB value whose 0x7F alpha makes the grey layer about half transparent over the
      // background image.
      backgroundFrosting.setBackgroundColor(0x7F333333);
    }

    boolean trackInfoWasLoading = false;
    // Restores the fields that onSaveInstanceState wrote under the same keys; a saved pending
    // track-info item marks the load as interrupted.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (gettingTrackInfoItem != null) trackInfoWasLoading = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

     statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
     if (statusText != null) setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    autoPlayPending = false;
    /* Create or reload playlist */
    if (!Audio103074_PlaylistManager.isLoadingOrExpanding(this))
    {
      // If the manager is idle, the resource arrays decide. An expandable playlist is loaded from
      // its stored file through the manager and turns on the refresh action. A fixed one is built
      // at once from the four arrays with the stored modes and bound to the list.
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio103074_track_types,
          R.array.Audio103074_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge = DateUtils.DAY_IN_MILLIS;
        // A restored track-info dialog or an interrupted track-info load passes a max age of 0
        // instead of one day.
        if (showingTrackInfo || trackInfoWasLoading) maxAge = 0L;
        loadPlaylist(maxAge);
      }
      else
      {
        playlist = new PlaylistBuilder(this).setPath(PLAYLIST_NAME).
            setTracks(this, R.array.Audio103074_track_files,
                R.array.Audio103074_track_titles,
                R.array.Audio103074_track_descriptions,
                R.array.Audio103074_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).
            setPlaylistMode(getPlaylistMode()).
            setRepeatMode(getRepeatMode()).
            setActivityClassName(this.getClass().getName()).build();
        updateListAdapter(listView);
      }
    }
    else
    {
      // While the manager is busy, a fresh start recomputes expandability and a recreation keeps
      // the restored flags. The playlist itself arrives by broadcast, and an expansion in progress
      // brings the spinner back.
      if (savedInstanceState == null)
      {
        playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio103074_track_types,
                        R.array.Audio103074_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio103074_PlaylistManager.isExpanding(this)) showProgressIndicator();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityLifecycleHelper.setUp(this, (LinearLayout) findViewById(R.id.contentLayout));
    StartupHelper.init(this);

    /* Store current rotation */
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      rotation = defaultDisplay.getRotation();
    }
  }
  /**
   * Group IDs select the action in onContextItemSelected, while item IDs carry the list position.
   */
  private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1,
      CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2,
      CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3,
      CONTEXT_MENU_SHARE_GROUP_ID = 4,
      CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6,
      CONTEXT_MENU_DOWNLOAD_GROUP_ID = 11,
      CONTEXT_MENU_BACKGROUND_DOWNLOAD_GROUP_ID = 12,
      CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13,
      CONTEXT_MENU_PLAY_GROUP_ID = 14,
      CONTEXT_MENU_GO_TO_GROUP_ID = 15,
      CONTEXT_MENU_PAUSE_GROUP_ID = 16,
      CONTEXT_MENU_STOP_GROUP_ID = 17,
      CONTEXT_MENU_RESET_GROUP_ID = 18,
      CONTEXT_MENU_DELETE_GROUP_ID = 19;
  /**
   * Builds the long-press menu only for rows that map to a valid playlist index. The track info
   * entry needs a non-null item, and the ringtone entry also needs telephony; notification, alarm
   * and share follow their flags. Every entry uses the raw list position as its item ID.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int index = info.position + listOffset;

    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.getTitle());

        menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, info.position, 0,
            R.string.audio_context_menu_track_info);

      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, info.position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, info.position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, info.position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(CONTEXT_MENU_SHARE_GROUP_ID, info.position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The managed-dialog mechanism calls this once per ID; onPrepareDialog fills the contents on
   * each showing, which is why the track info layout is kept in trackInfoView.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case ABOUT_DIALOG:
      {
        dialog = AboutDialogFactory.createDialog(this);
        break;
      }
      case TRACK_INFO_DIALOG:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new LegacyDialogOkListener(this))
            .setOnCancelListener(new LegacyDialogCancelListener(this))
            .create();
        break;
      }
      case GETTING_TRACK_INFO_DIALOG:
      {
        ProgressDialog loadProgressDialog = new ProgressDialog(this);
        dialog = loadProgressDialog;
        loadProgressDialog.setMessage(getString(R.string.getting_track_info));
        loadProgressDialog.setIndeterminate(true);
        loadProgressDialog.setOnCancelListener(new LegacyLoadCancelListener(this));
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * The share intent is computed when the menu is built, so it reflects the track at that moment.
   * The refresh item stays only when needRefreshAction is set, and a spinner requested earlier
   * through progressPending is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        if (provider != null)
        {
          provider.setShareHistoryFileName("share_history.xml");
          provider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) showProgressIndicator();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /* Callback called when the activity is finally finished and destroyed. */
  @Override
  protected void onDestroy()
  {
    ActivityLifecycleHelper.onDestroy(this);

    super.onDestroy();

    // Cancels a running track-info task, clears the pending item and the service reference, and
    // detaches the background image's drawables.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;

    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }
  /**
   * position is never negative, so an index below 0 can only come from a negative listOffset and
   * is ignored.
   */
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id)
  {
    int index = position + listOffset;
    if (index >= 0) playTrackAt(index);

    super.onListItemClick(listView, view, position, id);
  }
  /**
   * Refresh saves the scroll position before expanding, so updateListAdapter can restore it when
   * the expanded playlist arrives. The repeat items act only when a playlist is loaded; otherwise
   * they fall through like unhandled items.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean itemSelected = false;
    switch (item.getItemId())
    {
      case R.id.stop:
      {
        AudioService service = audioService;
        if (service != null)
        {
          Intent intent = new Intent(service.getStopAction(), null,
              this, service.getClass());
          this.startService(intent);
        }
        itemSelected = true;
        break;
      }
      case R.id.refresh:
      {
        saveListPosition();
        expandPlaylist();
        itemSelected = true;
        break;
      }
      case R.id.share:
      {
        startActivity(createShareIntent());
        itemSelected = true;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          itemSelected = true;
        }
        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemSelected = true;
        break;
      }
      default:
        break;
    }
    // The shuffle items leave itemSelected false, so they still pass through handleOptionsItem and
    // super.
    return itemSelected || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }
  /*
  * Callback called when the activity/task is moved into the background.  */
  @Override
  protected void onPause()
  {
    // The scroll position is saved each time the screen leaves the foreground, ready for
    // updateListAdapter on the next load.
    ActivityLifecycleHelper.onPause(this);
    super.onPause();

    saveListPosition();
    retainingConfig = false;
  }
  /**
   * For TRACK_INFO_DIALOG, fills the view only when showingTrackInfo is set. The title falls back
   * to track_has_no_title, and artist, album, year, Shoutcast and description each show their
   * heading, divider line and text only when the text is non-empty. For GETTING_TRACK_INFO_DIALOG,
   * starts the metadata load for gettingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;
        int visibility;
        /* Title */
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            textView.setText(trackInfoTitle);
          }
          else
          {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        /* Artist */
        View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
        View infoLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          visibility =  View.VISIBLE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(visibility);
          }
        }
        else
        {
          visibility = View.GONE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null) textView.setVisibility(visibility);
        }
        /* Album */
        infoHeading = trackInfoView.findViewById(R.id.album_heading);
        infoLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          visibility =  View.VISIBLE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(visibility);
          }
        }
        else
        {
          visibility = View.GONE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null) textView.setVisibility(visibility);
        }
        /* Year */
        infoHeading = trackInfoView.findViewById(R.id.year_heading);
        infoLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          visibility =  View.VISIBLE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(visibility);
          }
        }
        else
        {
          visibility = View.GONE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null) textView.setVisibility(visibility);
        }
        /* Shoutcast */
        infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          visibility =  View.VISIBLE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(visibility);
          }
        }
        else
        {
          visibility = View.GONE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null) textView.setVisibility(visibility);
        }

        /* Description */
        infoHeading = trackInfoView.findViewById(R.id.description_heading);
        infoLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          visibility =  View.VISIBLE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(visibility);

            // The scroll is posted to the scroll view, so it runs after the current layout pass
            // instead of immediately.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new ScrollToPositionRunnable(this, scrollView));
            }
          }
        }
        else
        {
          visibility = View.GONE;
          if (infoHeading != null) infoHeading.setVisibility(visibility);
          if (infoLine != null) infoLine.setVisibility(visibility);
          if (textView != null) textView.setVisibility(visibility);
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG)
    {
      AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        // Each source type has its own loader: live streams go to TrackInfoTask with the URL,
        // assets to MetadataTask with an opened asset descriptor, and other tracks to
        // StreamMetadataTask with the URI. Each loader is kept in trackInfoTask so onDestroy can
        // cancel it.
        if (item.getStreamType().isLive())
        {
          String url = item.getUri();
          // A live stream is fetched only when its URL differs from lastBadHtml. A repeat
          // request, or a null URL, shows the dialog with empty metadata instead.
          if (differsFromLastHtml(url))
          {
            this.gettingTrackInfoItem = item;
            LegacyTrackLoadCallback callback =
                    new LegacyTrackLoadCallback(
                            this, item);
            TrackInfoTask task = new TrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(url);
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          this.gettingTrackInfoItem = item;
          LegacyTrackInfoCallback callback = new LegacyTrackInfoCallback(this, item);

          if (item.isAsset())
          {
            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            try
            {
              String source = item.getUri();
              // A dialog restored after a restart is prepared before the playlist reloads; the
              // item keeps the same folder.
              String folder = playlist != null ? playlist.getFolder() : item.getFolder();
              // Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3"; a null or
              // empty folder opens the URI as it is.
              if (folder != null && !"".equals(folder))
              {
                source = folder + "/" + source;
              }
              AssetFileDescriptor fd = getAssets().openFd(source);
              task.execute(fd);
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the pending state is cleared and a runnable
              // reports the failure on the main thread.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new LegacyTrackRunnable(this, item));
              }
            }
          }
          else
          {
            StreamMetadataTask task = new StreamMetadataTask(callback);
            trackInfoTask = task;
            task.execute(item.getUri());
          }
        }
      }
      else
      {
        // Without a pending item, the error runnable is posted instead of starting a load.
        if (handler != null) handler.post(new LegacyTrackInfoErrorRunnable(this));
      }
    }
  }
  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown; a repeat
   * mode outside the switch leaves the off entry checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        PlaylistMode mode = getPlaylistMode();
        int selectedItemId = (mode == PlaylistMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem selected = subMenu.findItem(selectedItemId);
        if (selected != null) selected.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int selectedItemId = R.id.repeat_mode_off;
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
            selectedItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            selectedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selected = subMenu.findItem(selectedItemId);
        if (selected != null) selected.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react here. The manager's stored status decides whether to expand
    // again (EXPANDED) or reload the stored file (SAVED); any other status does nothing.
    if (playlistExpandable)
    {
      ActivityLifecycleHelper.onRestart();
      PlaylistStatus status = Audio103074_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // The same one-day age onCreate uses.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
    // The list scroll state saved in onSaveInstanceState is kept here and applied in onResume,
    // after the layout is in place.
    listState = bundle.getParcelable("listState");
  }
  private Parcelable listState;
  @Override
  protected void onResume()
  {
    super.onResume();
    // Cleared after use, so the saved state is applied to the list once.
    if (listState != null)
    {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityLifecycleHelper.onResume(this);
  }
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; the flag lasts until
    // the next onPause.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Each key written here is read back in onCreate, and the list state in
    // onRestoreInstanceState. The pending track-info item is stored only while a load runs, which
    // makes onCreate reload the playlist with max age 0.
    super.onSaveInstanceState(outState);

    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (gettingTrackInfoItem != null)
    {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }


  @Override
  protected void onStart()
  {
    // Binds the player service with the START action unless it is already bound or requested, and
    // binds the cache service. It registers the three receivers, each only while its field is
    // null, then syncs the seek bar. bindService connects asynchronously, so that first sync may
    // run before a service is available.
    super.onStart();
    ActivityLifecycleHelper.onStart(this);
    ActivityUtils.updateActionBar(getSupportActionBar(), themeIndex);
    streamType = PodcastPreferences.getStreamType(this);
    if(!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent bindIntent = new Intent("com.brilezo.guitarinstrumental.af.audio.action.START",
          null, this, AudioService.class);
      bindIntent.putExtra("com.brilezo.guitarinstrumental.af.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound beside the player; cacheServiceBound is set once it connects.
    if (!cacheServiceBound)
    {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    /* Register AudioService receiver */
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.broadcast.STATE_CHANGED");
      filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.POSITION_CHANGED");
      filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.TRACK_CHANGED");
      filter.addAction("com.brilezo.guitarinstrumental.af.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
    }

    /* Register ringtone receiver */
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brilezo.guitarinstrumental.af.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);
      if (ringtoneReceiver != null)
      {
        this.registerReceiver(ringtoneReceiver, filter);
      }
    }

    /* Register playlist manager receiver */
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver(this);
      if (playlistReceiver != null)
      {
        this.registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }


  @Override
  protected void onStop()
  {
    // Reverses onStart. An expandable playlist is saved unless the manager is already saving or
    // expanding, both bindings are released, and the receivers are unregistered, so manager and
    // service broadcasts sent after this are not received. The cached views are dropped, so the
    // next onStart looks them up again.
    super.onStop();

    if (playlistExpandable && !Audio103074_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // A bind still pending is released too.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheServiceBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      this.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideProgressIndicator();

    ActivityLifecycleHelper.onStop(this);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public static class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Audio103074 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors service broadcasts into the UI, but only while the service holds this activity's
   * playlist; broadcasts about any other playlist are dropped.
   */
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    final Audio103074 activity;
    public AudioServiceReceiver(Audio103074 value)
    {
      super();
      activity = value;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (activity.isPlayerActive())
      {

        if ("com.brilezo.guitarinstrumental.af.broadcast.STATE_CHANGED".equals(action))
        {
          String stateExtra = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.STATE");
          // The state extra must hold a PlaybackState name; valueOf throws
          // IllegalArgumentException for any other string.
          PlaybackState state = PlaybackState.valueOf(stateExtra);
          switch (state)
          {
            // Preparing sets the title from the service at once, shows the pause button and resets
            // the time to 0:00.
            case Preparing:
            {
              if (activity.audioService != null)
              {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
              }
              activity.updatePlayPauseButtons(true);
              // The blinking stops and the time shows only once the current-time view has been
              // looked up.
              if (activity.positionTicker != null && activity.timeCurrentView != null)
              {
                activity.positionTicker.stopBlinking();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }

              if (activity.seekBar != null) activity.seekBar.setProgress(0);
              activity.setTimeCurrent("0:00");
              break;
            }
            // Stopped resets the bar and time and shows the play button. The title is blanked
            // unless it already shows the no_track text, so the last track's name is not left on
            // screen.
            case Stopped:
            {
              if (activity.seekBar == null) activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
              if (activity.seekBar != null) activity.seekBar.setProgress(0);
              activity.setTimeCurrent("0:00");
              activity.updatePlayPauseButtons(false);
              if (activity.positionTicker != null && activity.timeCurrentView != null)
              {
                activity.positionTicker.stopBlinking();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }

              if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
              {
                activity.setTrackTitle("");
              }
              break;
            }
            // Playing lets updateSeekBar restart the periodic progress update and stops any
            // blinking left over from a pause.
            case Playing:
            {
              activity.updateSeekBar();
              activity.updatePlayPauseButtons(true);
              if (activity.positionTicker != null && activity.timeCurrentView != null)
              {
                activity.positionTicker.stopBlinking();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Paused:
            {
              activity.updatePlayPauseButtons(false);
              // Paused makes the current time blink through positionTicker until another state
              // stops it.
              if (activity.positionTicker != null) activity.positionTicker.startBlinking();
              break;
            }
            default:
              break;
          }
          // The list is redrawn after every state change, so its rows can reflect the new state.
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.brilezo.guitarinstrumental.af.broadcast.POSITION_CHANGED".equals(action))
        {
          // The position is shown only once the seek bar has been found; a missing extra counts as
          // 0.
          if (activity.seekBar != null)
          {
            int seekPosition
                = intent.getIntExtra("com.brilezo.guitarinstrumental.af.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(seekPosition);
            activity.setTimeCurrent(TimeFormat.format(seekPosition));
          }
        }
        else if ("com.brilezo.guitarinstrumental.af.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText =
              intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.NOW_PLAYING_TEXT");
          // Empty or missing text becomes the no_track string. While the service is stopped, real
          // text is replaced by an empty title whenever the title currently shows something other
          // than no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = activity.getString(R.string.no_track);
          }
          else if (activity.audioService != null &&
              activity.audioService.getState() == PlaybackState.Stopped)
          {
            if (activity.statusText != null &&
                  !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
          activity.setTrackTitle(nowPlayingText);
        }
        else if ("com.brilezo.guitarinstrumental.af.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.brilezo.guitarinstrumental.af.broadcast.ERROR".equals(action))
        {
          String error = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.ERROR_MESSAGE");
          // The error message takes the title's place; a broadcast without a message changes
          // nothing.
          if (error != null)
          {
            activity.setTrackTitle(error);
          }
        }
      }
    }
  }

  public static class SetRingtoneReceiver extends BroadcastReceiver
  {
    final Audio103074 activity;
    public SetRingtoneReceiver(Audio103074 value)
    {
      super();
      activity = value;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("com.brilezo.guitarinstrumental.af.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }


  public static class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Audio103074 activity;

    public PlaylistManagerReceiver(Audio103074 value)
    {
      super();
      activity = value;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // holds the one this activity showed, so the service moves to the new list only in that
        // case.
        boolean refreshPlayback = (activity.audioService != null &&
            (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().
                    isSameAs(activity.playlist)));
        // The stored modes are read first and applied to the loaded playlist, so the preferences
        // override whatever the playlist carries.
        RepeatMode savedRepeatMode = activity.getRepeatMode();
        PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
        Playlist loadedPlaylist = Audio103074_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          activity.playlist = loadedPlaylist;
          activity.playlist.setRepeatMode(savedRepeatMode);
          activity.playlist.setPlaylistMode(savedPlaylistMode);
          activity.applyPlaylistToService(activity.playlist);
          activity.updateListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());
          // The loaded playlist is written back through the manager right away.
          activity.savePlaylist();
          if (refreshPlayback)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
          activity.updateSeekBar();
          // When the service is paused on this playlist, blinking restarts, so the paused track
          // keeps blinking after the list is replaced.
          if (activity.audioService != null && activity.isPlayerActive()  &&
              activity.audioService.getState() == PlaybackState.Paused)
          {
            if (activity.positionTicker != null) activity.positionTicker.startBlinking();
          }
        }
      }
      else if ("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the stored playlist could not be loaded, it is rebuilt from the resource arrays,
        // which shows the spinner again.
        activity.expandPlaylist();
      }
      else if ("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like a load, except that the list is reshuffled in SHUFFLE mode and not saved
        // here. The spinner is hidden even when the manager handed over no playlist.
        boolean refreshPlayback = (activity.audioService != null &&
            (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().
                    isSameAs(activity.playlist)));
        RepeatMode savedRepeatMode = activity.getRepeatMode();
        PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
        Playlist loadedPlaylist = Audio103074_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          activity.playlist = loadedPlaylist;
          activity.playlist.setRepeatMode(savedRepeatMode);
          activity.playlist.setPlaylistMode(savedPlaylistMode);
          if (savedPlaylistMode == PlaylistMode.SHUFFLE) activity.playlist.shuffle();
          activity.applyPlaylistToService(activity.playlist);
          activity.updateListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());
          if (refreshPlayback)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
        }
        activity.hideProgressIndicator();
      }
      else if ("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.brilezo.guitarinstrumental.af.Audio103074.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an ERROR_EXPANDING status gets a reaction, hiding the spinner. A status name
        // outside PlaylistStatus makes valueOf throw IllegalArgumentException.
        String statusName = intent.getStringExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              activity.hideProgressIndicator();
              break;
            }
            default:
              break;
          }
        }
      }
    }

  }

}
