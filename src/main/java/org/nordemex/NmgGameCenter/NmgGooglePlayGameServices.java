/*
 * Bridges the engine's game-services interface to Google Play Games: it builds a GoogleApiClient,
 * tracks a connection status that it reports through NmgGameCenter.StatusCallbacks, and turns
 * achievement, leaderboard, score and player requests into Play Games calls whose results come
 * back through those same callbacks. ConnectClient and DisconnectClient move the connection state,
 * driven by SignIn, SignOut, the host activity's start, stop and result events, and the client's
 * own connected, suspended and failed callbacks. A failed connection that has a resolution
 * launches the resolution activity. Its result, delivered through handleActivityEvents, decides
 * whether to reconnect or stay disconnected. Leaderboard entry requests run blocking loads on
 * their own threads and keep the last score buffer per request id in a shared, locked list, so
 * later requests can page from it.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.Vector;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgPopupView;

/**
 * Game services provider backed by Google Play Games. The code uses these status values:
 * STATUS_NOT_SUPPORTED when Play services are unavailable or initialisation threw,
 * STATUS_DISCONNECTED after the client is built or after an ordinary disconnect,
 * STATUS_DISCONNECTED_CANCELLED after a forced disconnect, STATUS_CONNECTING once a connect is
 * requested, and STATUS_CONNECTED once onConnected runs. Every request method needs
 * STATUS_CONNECTED and a connected client, and returns false without starting anything otherwise.
 */
public class NmgGooglePlayGameServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NmgGameCenter.NmgGameServicesProvider, NmgActivityEventsReceiver
{
	private static final String TAG = "NmgGooglePlayGameServices";
	/**
	 * Request code passed to startResolutionForResult in onConnectionFailed; handleActivityEvents
	 * matches it to pick up the outcome of the resolution activity.
	 */
	private static final int k_requestCodeResolution = 9001;
	/**
	 * Request code for the achievements screen opened by DisplayGameCenterView;
	 * handleActivityEvents has no case for it, so that result is not acted on and the handler
	 * returns false.
	 */
	private static final int k_requestCodeAchievements = 65281;
	private static final int k_maxLeaderboardEntriesResults = 25;
	
	/**
	 * Built once in Initialise when Play services are available and set to null by Deinitialise.
	 * It stays null when Initialise reports STATUS_NOT_SUPPORTED, which is why most methods check
	 * it before use.
	 */
	private GoogleApiClient m_googleApiClient;
	private Activity m_hostActivity = null;
	/**
	 * Holds one of the NmgGameCenter STATUS_ values, and each assignment to it is followed by an
	 * AuthenticationStatusChanged callback. Request methods other than DisplayGameCenterView act
	 * only in STATUS_CONNECTED, and ConnectClient acts only from the two disconnected states.
	 */
	private int m_clientStatus = NmgGameCenter.STATUS_NOT_INITIALISED;
	/**
	 * Result of the availability check in Initialise, kept so SignIn can build the matching error
	 * dialog when the user asks to sign in on a device without usable Play services.
	 */
	private int m_googlePlayServicesAvailableResult = ConnectionResult.SUCCESS;
	/**
	 * Gates both the automatic connect on activity start and the launch of resolution activities
	 * in onConnectionFailed. SignIn, an accepted resolution and a reconnect-required result set
	 * it; SignOut, a cancelled resolution and an unrecoverable resolution result clear it.
	 */
	private boolean m_autoSignInEnabled = false;
	/**
	 * -1 means no resolution activity is pending; otherwise it holds the error code whose
	 * resolution was started. It stops onConnectionFailed from starting a second resolution for
	 * the same error and stops activity start from auto-connecting while one is open. It is reset
	 * when the resolution result arrives.
	 */
	private int m_waitingForResolution = -1;
	private boolean m_userRequestedSignIn = false;
	
	/**
	 * Maps each leaderboard entries request id to the last score buffer loaded for it, so
	 * RequestSurroundingLeaderboardEntries can page from it. Worker threads add to it while caller
	 * threads read and remove, so each access holds its monitor.
	 */
	private Vector<LeaderboardEntriesResult> m_cachedLeaderboardEntriesResults = new Vector<LeaderboardEntriesResult>();
	
	/**
	 * Returns false and reports STATUS_NOT_SUPPORTED when Play services are unavailable or building
	 * the client throws. The events listener is registered either way.
	 */
	public boolean Initialise(Activity parent)
	{
		NmgDebug.d(TAG, "Initialise");

		m_hostActivity = parent;
		// Start, stop and result events drive auto-connect, disconnect and resolution handling in
		// handleActivityEvents; Deinitialise is the place that unregisters this listener.
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

		boolean status = true;
		
		try
		{
			m_googlePlayServicesAvailableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_hostActivity);
			if (m_googlePlayServicesAvailableResult == ConnectionResult.SUCCESS)
			{
				// The instance is passed as both connection callback and failure listener, so
				// onConnected, onConnectionSuspended and onConnectionFailed below receive this
				// client's events.
				GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(m_hostActivity, this, this);
				googleApiClientBuilder.addApi(Games.API);
				googleApiClientBuilder.addScope(Games.SCOPE_GAMES);

				// Set how popups should be aligned to the screen.
				googleApiClientBuilder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				// Popups from Play Games are attached to the activity's decor view when one
				// exists; otherwise the builder's default is kept.
				View popupContentView = m_hostActivity.getWindow().getDecorView();
				if (popupContentView != null)
					googleApiClientBuilder.setViewForPopups(popupContentView);
				
				m_googleApiClient = googleApiClientBuilder.build();
			    // Building does not connect; status only reaches STATUS_CONNECTING when SignIn or
			    // an activity start calls ConnectClient.
			    m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED;
			    NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			}
			else
			{
				NmgDebug.w(TAG, "Required Google Play Services is not available. Reason: " + GooglePlayServicesUtil.getErrorString(m_googlePlayServicesAvailableResult));
				m_clientStatus = NmgGameCenter.STATUS_NOT_SUPPORTED;
				NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
				status = false;
			}
		}
		catch (Exception ex)
		{
			NmgDebug.e(TAG, "Could not initialise GPGS client.", ex);
			m_clientStatus = NmgGameCenter.STATUS_NOT_SUPPORTED;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			status = false;
		}

		return status;
	}

	/**
	 * Tears down in reverse order of setup: listener first, then any live or pending connection,
	 * the cached score buffers and finally the client reference. Afterwards the null client makes
	 * each request method return false.
	 */
	public void Deinitialise()
	{
		NmgDebug.d(TAG, "Deinitialise");
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		
		// STATUS_NOT_SUPPORTED means no client was built, so there is nothing to disconnect.
		if (m_clientStatus != NmgGameCenter.STATUS_NOT_SUPPORTED)
		{
			DisconnectClient(false);
		}
		
		synchronized (m_cachedLeaderboardEntriesResults)
		{
			m_cachedLeaderboardEntriesResults.clear();
		}
		
		m_googleApiClient = null;
	}

	/**
	 * SUPPORTED_GAMECENTER is supported unless Play services are unavailable,
	 * SUPPORTED_CHALLENGES never is, and SUPPORTED_GAMECENTER_VIEW and SUPPORTED_PHOTO_LOADING
	 * always are. Any other value is unsupported.
	 */
	public boolean IsFeatureSupported(int feature)
	{
		// Starts true so the view and photo cases fall through as supported. Before Initialise
		// runs, status is STATUS_NOT_INITIALISED, so SUPPORTED_GAMECENTER also reports true then.
		boolean result = true;
		switch (feature)
		{
		case NmgGameCenter.SUPPORTED_GAMECENTER:
	    	if (m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED)
	    		result = false;
	    	break;
		case NmgGameCenter.SUPPORTED_CHALLENGES:
			result = false;
			break;
		case NmgGameCenter.SUPPORTED_GAMECENTER_VIEW:
		case NmgGameCenter.SUPPORTED_PHOTO_LOADING:
			break;
	    default:
		    result = false;
		    break;
		}
		return result;
	}

	/**
	 * Reports the signed-in player through LoadLocalPlayerDataCallback synchronously. When not
	 * connected it returns without any callback, so callers get nothing to wait on in that case.
	 */
	public void LoadLocalPlayerData()
	{
		NmgDebug.v(TAG, "LoadLocalPlayerData");
		
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(CreateNmgPlayerFrom(Games.Players.getCurrentPlayer(m_googleApiClient)));
		}
	}

	/**
	 * Drops the cached buffer for a request id, after which RequestSurroundingLeaderboardEntries
	 * for that id returns false. Ids are unique in the list because
	 * RequestLeaderboardEntriesCallback reuses an existing entry, so stopping at the first match
	 * removes it completely.
	 */
	public void RemoveCachedLeaderboardEntriesRequest(int requestId)
	{
		synchronized (m_cachedLeaderboardEntriesResults)
		{
			int count = m_cachedLeaderboardEntriesResults.size();
			for (int i = 0; i < count; ++i)
			{
				if (m_cachedLeaderboardEntriesResults.get(i).m_requestId == requestId)
				{
					// Breaking right after removal also keeps the loop valid, since count was read
					// before the loop and the list is now one shorter.
					m_cachedLeaderboardEntriesResults.removeElementAt(i);
					break;
				}
			}
		}
	}


	/**
	 * Acts in only two cases: a user request while unsupported shows the Play services error
	 * dialog, and either disconnected state starts a connection. In STATUS_CONNECTING,
	 * STATUS_CONNECTED, STATUS_NOT_INITIALISED, or on an automatic call while unsupported, it does
	 * nothing.
	 */
	public void SignIn(boolean requestedByUser)
	{
		NmgDebug.v(TAG, "SignIn [requestedByUser=" + requestedByUser + "]");
		if (m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED && requestedByUser)
		{
			// Google Play Services is unavailable; show the error dialog so the user can resolve it.
			m_hostActivity.runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						// Posted to the UI thread because Android dialogs must be shown from it;
						// the dialog is built from the availability result saved in Initialise.
						GooglePlayServicesUtil.getErrorDialog(m_googlePlayServicesAvailableResult, m_hostActivity, 3001).show();
					}
				}
			);
		}
		else if (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED || m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED)
		{
			NmgDebug.d(TAG, "Signing in" + (requestedByUser ? " (user requested)." : "."));
			// Enabling auto sign-in here means later activity starts reconnect after stops, and a
			// failed connection with a resolution will launch the resolution activity.
			m_autoSignInEnabled = true;
			m_userRequestedSignIn = requestedByUser;
			ConnectClient();
		}
	}

	/**
	 * Only acts while connecting or connected. From either disconnected state nothing changes,
	 * including m_autoSignInEnabled, so a later activity start can still auto-connect from
	 * STATUS_DISCONNECTED.
	 */
	public void SignOut()
	{
		NmgDebug.v(TAG, "SignOut");
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTING || m_clientStatus == NmgGameCenter.STATUS_CONNECTED)
		{
			if (m_googleApiClient != null && m_googleApiClient.isConnected())
			{
				NmgDebug.d(TAG, "Signing out.");
				// Games.signOut is only issued over a live connection; while the client is still
				// connecting this step is skipped and the client is just disconnected.
				Games.signOut(m_googleApiClient);
			}
			// Cleared before disconnecting so the next activity start does not reconnect.
			m_autoSignInEnabled = false;
			DisconnectClient(false);
		}
	}

	/**
	 * Returns true as soon as the load is queued, and the list arrives later through one
	 * RequestAchievementsCallback. That callback receives null when the status is not STATUS_OK or
	 * no achievements exist, and an array otherwise.
	 */
	public boolean RequestAchievements()
	{
		NmgDebug.v(TAG, "RequestAchievements");
		
		boolean result = true;

		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			// The second argument forces a reload from the server instead of using cached data.
			Games.Achievements.load(m_googleApiClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
			{
				@Override
				public void onResult(Achievements.LoadAchievementsResult result)
				{
					int statusCode = result.getStatus().getStatusCode();
					AchievementBuffer buffer = result.getAchievements();
					NmgDebug.v(TAG, "RequestAchievements: onAchievementsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + buffer.toString() + "]");

					NmgGameCenter.Achievement[] achievements = null;
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						try
						{
							if (buffer.getCount() > 0)
							{
								achievements = new NmgGameCenter.Achievement[buffer.getCount()];
								for (int i = 0; i < buffer.getCount(); ++i)
								{
									com.google.android.gms.games.achievement.Achievement gpgsAchievement = buffer.get(i);
									achievements[i] = new NmgGameCenter.Achievement();
									achievements[i].id = gpgsAchievement.getAchievementId();
									achievements[i].name = gpgsAchievement.getName();
									achievements[i].hidden = gpgsAchievement.getState() == Achievement.STATE_HIDDEN ? true : false;
									// Incremental progress is steps as a percentage, so 3 of 4
									// steps gives 75. Standard achievements are 100 when unlocked
									// and 0 otherwise. Any other type leaves progress unset here.
									if (gpgsAchievement.getType() == Achievement.TYPE_INCREMENTAL)
									{
										achievements[i].progress = GetAchievementProgressPercentageFrom(gpgsAchievement);
									}
									else if (gpgsAchievement.getType() == Achievement.TYPE_STANDARD)
									{
										achievements[i].progress = gpgsAchievement.getState() == Achievement.STATE_UNLOCKED ? 100.0f : 0.0f;
									}
								}
							}
						}
						catch (Exception ex)
						{
							NmgDebug.e(TAG, "Failed retrieving achievements.", ex);
						}
					}
					
					NmgGameCenter.StatusCallbacks.RequestAchievementsCallback(achievements);
					// The buffer is closed after the callback, which by then has every needed
					// field copied into plain objects.
					buffer.close();
				}
			});
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	public boolean RequestLeaderboards()
	{
		NmgDebug.v(TAG, "RequestLeaderboards");
		
		boolean result = true;

		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			// Forces a server reload and passes on only the id and display name of each
			// leaderboard; the callback gets null on a non-OK status or an empty list.
			Games.Leaderboards.loadLeaderboardMetadata(m_googleApiClient, true).setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>()
			{
				@Override
				public void onResult(Leaderboards.LeaderboardMetadataResult result)
				{
					int statusCode = result.getStatus().getStatusCode();
					LeaderboardBuffer buffer = result.getLeaderboards();

					NmgDebug.v(TAG, "RequestLeaderboards: onLeaderboardsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + buffer.toString() + "]");
						
					NmgGameCenter.Leaderboard[] leaderboards = null;
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						try
						{
							if (buffer.getCount() > 0)
							{
								leaderboards = new NmgGameCenter.Leaderboard[buffer.getCount()];
								NmgDebug.v(TAG, "Leaderboards count: " + leaderboards.length);
								for (int i = 0; i < leaderboards.length; ++i)
								{
									com.google.android.gms.games.leaderboard.Leaderboard gpgsLeaderboard = buffer.get(i);
									leaderboards[i] = new NmgGameCenter.Leaderboard();
									leaderboards[i].id = gpgsLeaderboard.getLeaderboardId();
									leaderboards[i].title = gpgsLeaderboard.getDisplayName();
									NmgDebug.v(TAG, "Leaderboard[" + i + "] id: " + leaderboards[i].id + ", title: " + leaderboards[i].title);
								}
							}
						}
						catch (Exception ex)
						{
							NmgDebug.e(TAG, "Failed retrieving leaderboards.", ex);
						}
					}
					
					NmgGameCenter.StatusCallbacks.RequestLeaderboardsCallback(leaderboards);
					buffer.close();
				}
			});
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * The loads block on await(), so they run on a new thread and the method returns true once
	 * that thread starts. The outcome arrives later through RequestLeaderboardEntriesCallback for
	 * requestUid, not as a false return.
	 */
	public boolean RequestTopLeaderboardEntries(final int requestUid, final String leaderboardId, final int maxResults, final int timeScope, final int playerScope)
	{
		NmgDebug.v(TAG, "RequestTopLeaderboardEntries");
		
		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					// Loaded first, on the same thread, so the player's own rank and score travel
					// with the entries; a failure here only yields zeros in the callback, not a
					// failed request.
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);
					
					Leaderboards.LoadScoresResult loadScoresResult = Games.Leaderboards.loadTopScores(m_googleApiClient, leaderboardId, timeScope, playerScope, maxResults).await();
					LeaderboardScoreBuffer scores = loadScoresResult.getScores();
					// A non-OK status or a missing buffer ends the request with rank 0, score 0
					// and null entries. The cache for requestUid is left untouched, so a later
					// page request still uses the previous buffer or returns false.
					if (loadScoresResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || scores == null)
					{
						if (scores != null)
							scores.close();
						NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(requestUid, 0, 0, null, null);
						return;
					}
	
					NmgDebug.v(TAG, "Leaderboard loadTopScores Status: " + loadScoresResult.getStatus() + " scores count: " + scores.getCount());

					// On success this buffer becomes the cached page for requestUid and is
					// converted to entries.
					RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			};
			thread.start();
			
			result = true;
		}

		return result;
	}

	/**
	 * Pages forward or backward from the buffer cached for requestUid, so one of the other two
	 * leaderboard requests must have succeeded with the same id first; otherwise it returns false
	 * without a callback. leaderboardId and the scopes only select the player's own score here,
	 * since the page itself follows the cached buffer.
	 */
	public boolean RequestSurroundingLeaderboardEntries(final int requestUid, final int unused, final String leaderboardId, final int maxResults, final int timeScope, final int playerScope, final int pageDirection)
	{
		NmgDebug.v(TAG, "RequestSurroundingLeaderboardEntries");
		
		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			final LeaderboardScoreBuffer oldScores;
			synchronized (m_cachedLeaderboardEntriesResults)
			{
				int cachedResultIndex = FindCachedLeaderboardEntriesRequestIndex(requestUid);
				if (cachedResultIndex == -1)
					return false;
				
				// Only the buffer reference is taken under the lock; the thread below uses it
				// after the lock is released.
				oldScores = m_cachedLeaderboardEntriesResults.get(cachedResultIndex).m_scores; 
			}
			
			Thread thread = new Thread()
			{
				public void run()
				{
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);
					
					// Page onwards from the previously loaded scores.
					Leaderboards.LoadScoresResult loadScoresResult = Games.Leaderboards.loadMoreScores(m_googleApiClient, oldScores, maxResults, pageDirection).await();
					LeaderboardScoreBuffer scores = loadScoresResult.getScores();
					// Same failure handling as the top-scores request: zeros and null entries,
					// with the cache left as it was.
					if (loadScoresResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || scores == null)
					{
						if (scores != null)
							scores.close();
						NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(requestUid, 0, 0, null, null);
						return;
					}
	
					NmgDebug.v(TAG, "Leaderboard loadMoreScores Status: " + loadScoresResult.getStatus() + " scores count: " + scores.getCount());
					
					RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			};
			thread.start();
			
			result = true;
		}

		return result;
	}

	/**
	 * Same flow as RequestTopLeaderboardEntries, but the page is centred on the signed-in player.
	 * It also stores its buffer in the cache, so later surrounding requests can page from it.
	 */
	public boolean RequestPlayerCenteredLeaderboardEntries(final int requestUid, final String leaderboardId, final int maxResults, final int timeScope, final int playerScope)
	{
		NmgDebug.v(TAG, "RequestPlayerCenteredLeaderboardEntries");
		
		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);
					
					// Request scores centered around the current player.
					Leaderboards.LoadScoresResult loadScoresResult = Games.Leaderboards.loadPlayerCenteredScores(m_googleApiClient, leaderboardId, timeScope, playerScope, maxResults).await();
					LeaderboardScoreBuffer scores = loadScoresResult.getScores();
					if (loadScoresResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || scores == null)
					{
						if (scores != null)
							scores.close();
						NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(requestUid, 0, 0, null, null);
						return;
					}
	
					NmgDebug.v(TAG, "Leaderboard loadPlayerCenteredScores Status: " + loadScoresResult.getStatus() + " scores count: " + scores.getCount());
					
					RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			};
			thread.start();
			
			result = true;
		}

		return result;
	}

	/**
	 * Loads the achievement list, with cached data allowed, to find the current progress, then
	 * increments, unlocks or only reports depending on type. Returns true once the load is queued;
	 * the outcome comes through SubmitAchievementCallback, where null means nothing was applied.
	 */
	public boolean SubmitAchievement(final String achievementId, final float percentComplete)
	{
		NmgDebug.v(TAG, "SubmitAchievement [achievementId=" + achievementId + ", progress=" + percentComplete + "]");

		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			Games.Achievements.load(m_googleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
			{
				@Override
				public void onResult(Achievements.LoadAchievementsResult result)
				{
					int statusCode = result.getStatus().getStatusCode();
					AchievementBuffer buffer = result.getAchievements();
					NmgDebug.v(TAG, "SubmitAchievement: onAchievementsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + buffer.toString() + "]");
					
					try
					{
						// Find requested achievement, retrieve existing progress, and commit new progress.
						if (statusCode == GamesStatusCodes.STATUS_OK)
						{
							// Walks the buffer for a matching id; when none matches, or the status
							// is not OK, control falls out to the null callback below.
							for (int i = 0; i < buffer.getCount(); ++i)
							{
								com.google.android.gms.games.achievement.Achievement gpgsAchievement = buffer.get(i);
								if (achievementId.equals(gpgsAchievement.getAchievementId()))
								{
									final NmgGameCenter.Achievement achievement = new NmgGameCenter.Achievement();
									achievement.id = gpgsAchievement.getAchievementId();
									achievement.name = gpgsAchievement.getName();
									achievement.hidden = gpgsAchievement.getState() == Achievement.STATE_HIDDEN ? true : false;
									if (gpgsAchievement.getType() == Achievement.TYPE_INCREMENTAL)
									{
										achievement.progress = GetAchievementProgressPercentageFrom(gpgsAchievement);
									}
									else
									{
										achievement.progress = gpgsAchievement.getState() == Achievement.STATE_UNLOCKED ? 100.0f : 0.0f;
									}
									
									if (gpgsAchievement.getType() == Achievement.TYPE_INCREMENTAL)
									{
										// Progress only moves up, so a value lower than the
										// current one is refused. For equal values the delta is 0
										// and the step count truncates to 0, so that case is
										// refused too.
										if (percentComplete >= achievement.progress)
										{
											// Since percentComplete is at least the current
											// progress here, this equals percentComplete minus
											// progress.
											float percentageDelta = Math.abs(achievement.progress - percentComplete);

											// Compute increment from a percentage value.
											int convertedDelta = (int)(gpgsAchievement.getTotalSteps() * (percentageDelta / 100.0f));
											// The percentage delta becomes whole steps, truncated.
											// With 10 total steps, progress 40 and a submitted 70,
											// the delta is 30 and 10 * 0.3 gives 3 steps. A
											// submitted 42 gives 0.2 steps, which truncates to 0
											// and is not sent.
											if (convertedDelta <= 0)
											{
												NmgDebug.w(TAG, "Achievement " + achievementId + " progress increment is too small to register. Delta: " + percentageDelta + "% (" + convertedDelta + ")");
												// continue resumes the scan after this entry, so
												// unless another entry has the same id, the loop
												// ends and the null callback after it runs.
												continue;
											}

											// The reported achievement takes the submitted
											// percentage only if the increment result is a
											// success; otherwise the callback gets null.
											Games.Achievements.incrementImmediate(m_googleApiClient, achievementId, convertedDelta).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
											{
												@Override
												public void onResult(Achievements.UpdateAchievementResult result)
												{
													int statusCode = result.getStatus().getStatusCode();
													String achievementId = result.getAchievementId();
													NmgDebug.v(TAG, "SubmitAchievement: onAchievementUpdated: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), achievementId=" + achievementId + "]");
													
													boolean success = result.getStatus().isSuccess();
													if (success)
														achievement.progress = percentComplete;
													
													NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, success ? achievement : null);
												}
											});
										}
										else
										{
											NmgDebug.w(TAG, "Submitted progress for achievement " + achievementId + " is lower than existing value. Tried: " + percentComplete + ". Existing: " + achievement.progress);
											// As with the too-small case, the scan goes on and
											// normally ends in the null callback.
											continue;
										}
									}
									else
									{
										// Standard achievements can only be unlocked: an already
										// unlocked one is skipped, 100 or more unlocks it, and
										// anything lower is echoed back without a server call.
										if (gpgsAchievement.getState() == Achievement.STATE_UNLOCKED)
										{
											NmgDebug.w(TAG, "Requesting unlocking of an already unlocked achievement.");
											continue;
										}
										else if (percentComplete >= 100.0f)
										{
											// Progress is set before the unlock result arrives,
											// but on failure the callback gets null instead, so
											// callers only see this value on success.
											achievement.progress = 100.0f;
											Games.Achievements.unlockImmediate(m_googleApiClient, achievementId).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
											{
												@Override
												public void onResult(Achievements.UpdateAchievementResult result)
												{
													int statusCode = result.getStatus().getStatusCode();
													String achievementId = result.getAchievementId();
													NmgDebug.v(TAG, "SubmitAchievement: onAchievementUpdated: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), achievementId=" + achievementId + "]");
													NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, result.getStatus().isSuccess() ? achievement : null);
												}
											});
										}
										else
										{
											NmgDebug.w(TAG, "Submitting non-incremental achievement with progress " + percentComplete + " which is less than 100. This is correct, but ignored for GPGS.");
											achievement.progress = percentComplete;
											// Reported at once from this callback with the
											// submitted percentage, though Play Games keeps the
											// achievement locked.
											NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, achievement);
										}
									}
									
									// Once a match has been handled, the buffer is closed here and
									// the method returns, so the null callback below is skipped;
									// the increment and unlock callbacks use the copied
									// achievement, not the buffer.
									buffer.close();
									return;
								}
							}
						}
					}
					catch (Exception ex)
					{
						NmgDebug.e(TAG, "Failed submitting achievement.", ex);
					}
					
					// Reached when the status is not OK, no entry matched, the matching entry was
					// skipped, or an exception was caught.
					NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, null);
					buffer.close();
				}
			});

			result = true;
		}
		
		return result;
	}

	/**
	 * Submits through submitScoreImmediate and reports only whether the status was STATUS_OK,
	 * keyed by leaderboardId.
	 */
	public boolean SubmitScore(String leaderboardId, int value)
	{
		NmgDebug.v(TAG, "SubmitScore [leaderboardId=" + leaderboardId + ", score=" + value + "]");
		
		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			Games.Leaderboards.submitScoreImmediate(m_googleApiClient, leaderboardId, value).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
			{
				@Override
				public void onResult(Leaderboards.SubmitScoreResult result)
				{
					boolean success = result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK;
					NmgGameCenter.StatusCallbacks.SubmitScoreCallback(leaderboardId, success);
				}
			});
			result = true;
		}

		return result;
	}

	/**
	 * Starts one player load per id and returns true without waiting. Each load ends in its own
	 * RequestPlayerPhotoCallback, null for a failed load, with no order promised between them; a
	 * successful result carries the player's id. An empty array starts nothing and still returns
	 * true.
	 */
	public boolean RequestPhotosForPlayers(String[] playerIds)
	{
		NmgDebug.v(TAG, "RequestPhotosForPlayers [playerIds=" + playerIds + "]");
		
		boolean result = false;
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED && m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			for (int i = 0; i < playerIds.length; ++i)
			{
				final String playerId = playerIds[i];
				
				NmgDebug.d(TAG, "Requested photo for user: " + playerId);
		
				// TODO - consider loading a player somewhere else as well - avoid duplication of code.
				Games.Players.loadPlayer(m_googleApiClient, playerIds[i]).setResultCallback(new ResultCallback<Players.LoadPlayersResult>()
				{
					@Override
					public void onResult(Players.LoadPlayersResult result)
					{
						PlayerBuffer buffer = result.getPlayers();
						int statusCode = result.getStatus().getStatusCode();
						NmgDebug.v(TAG, "RequestPhotosForPlayers: onPlayersLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + buffer.toString() + "]");
		
						NmgGameCenter.Player player = null;
						
						if (statusCode == GamesStatusCodes.STATUS_OK)
						{
							try
							{
								// Only the first player in the buffer is read, as each load asks
								// for a single id.
								com.google.android.gms.games.Player gpgsPlayer = buffer.get(0);
		
								player = new NmgGameCenter.Player();
								player.id = gpgsPlayer.getPlayerId();
								player.alias = gpgsPlayer.getDisplayName();
								player.isUnderAge = false;
	
								player.thumbnailUri = null;
								// Image URIs stay null when the player has no icon or hi-res
								// image.
								if (gpgsPlayer.hasIconImage())
									player.thumbnailUri = gpgsPlayer.getIconImageUri().toString();
								
								player.photoUri = null;
								if (gpgsPlayer.hasHiResImage())
									player.photoUri = gpgsPlayer.getHiResImageUri().toString();
							}
							catch (Exception ex)
							{
								NmgDebug.e(TAG, "Failed retrieving requested player photo.", ex);
							}
						}
		
						NmgGameCenter.StatusCallbacks.RequestPlayerPhotoCallback(player);
						buffer.close();
					}
				});
			}
			result = true;
		}
		
		return result;
	}
	
	public void DisplayGameCenterView()
	{
		NmgDebug.v(TAG, "DisplayGameCenterView");
		
		if (m_googleApiClient != null)
		{
			// Started for result on the host activity with k_requestCodeAchievements.
			Intent intent = Games.Achievements.getAchievementsIntent(m_googleApiClient);
			m_hostActivity.startActivityForResult(intent, k_requestCodeAchievements);
		}
	}

    public void PresentAuthenticationLogin()
    {
		NmgDebug.v(TAG, "PresentAuthenticationLogin");
		// Same as a user-requested SignIn, so on a device without Play services this shows the
		// error dialog.
		SignIn(true);
    }

	/**
	 * Handles the three events registered in Initialise. Returns true for start, stop and activity
	 * results carrying k_requestCodeResolution; results for any other request code return false.
	 */
	public boolean handleActivityEvents(int eventID, final Activity parent, Intent intent, Bundle params)
	{
		boolean result = false;
		switch (eventID)
		{
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			NmgDebug.v(TAG, "onActivityStart");
			// Auto-connect happens only from STATUS_DISCONNECTED and only with no resolution
			// pending. A cancelled resolution leaves STATUS_DISCONNECTED_CANCELLED, so the host coming
			// back to the foreground does not reconnect; only an explicit SignIn does.
			if (m_autoSignInEnabled && m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED && m_waitingForResolution == -1)
			{
				ConnectClient();
			}
			result = true;
			break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			NmgDebug.v(TAG, "onActivityStop");
			DisconnectClient(false);
		    result = true;
		    break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
		    // The request and result codes are read from the params bundle under these keys, not
		    // from the intent.
		    int requestCode = params.getInt("requestCode");
		    final int responseCode = params.getInt("resultCode");
		    NmgDebug.v(TAG, "onActivityResult [requestCode=" + requestCode + ", resultCode=" + responseCode + "]");
			
			switch (requestCode)
			{
			case k_requestCodeResolution:
			    // Result of an auto-resolution attempt (STATUS_RESOLUTION_REQUIRED status code).

			    m_waitingForResolution = -1;
			    
				// The three standard outcomes reconnect, stay disconnected, or reconnect from
				// scratch. Any other code is either shown as a recoverable Play services error or
				// ends sign-in with a popup.
				switch (responseCode)
				{
				case Activity.RESULT_OK: // -1
					NmgDebug.d(TAG, "User accepted resolution prompt. Reconnecting.");
					m_autoSignInEnabled = true;
					ConnectClient();
					break;
				case Activity.RESULT_CANCELED: // 0
					NmgDebug.d(TAG, "User canceled resolution prompt. Ensuring disconnection.");
					m_autoSignInEnabled = false;
					// A forced disconnect sets STATUS_DISCONNECTED_CANCELLED whatever the current
					// status is. That keeps the next activity start from reconnecting until SignIn is
					// called again.
					DisconnectClient(true);
					break;
				case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED: // 10001
					NmgDebug.d(TAG, "Explicit reconnection requested. Attempting.");
					m_autoSignInEnabled = true;
					// Disconnect before reconnecting.
					DisconnectClient(false);
					ConnectClient();
					break;
				default:
					// For a recoverable code only the error dialog is shown; status and the auto
					// sign-in flag are left as they are.
					if (GooglePlayServicesUtil.isUserRecoverableError(responseCode))
					{
						m_hostActivity.runOnUiThread
						(
							new Runnable()
							{
								public void run()
								{
									Dialog dialog = GooglePlayServicesUtil.getErrorDialog(responseCode, m_hostActivity, 3001);
									dialog.show();
								}
							}
						);
					}
					else
					{
						NmgDebug.d(TAG, "Unhandled result code (" + responseCode + "). Ensuring disconnection.");
						
						// Picks the popup text for the failure; each branch is followed by
						// clearing auto sign-in and disconnecting.
						switch (responseCode)
						{
						case GamesActivityResultCodes.RESULT_NETWORK_FAILURE: // 10006
							String networkTitle = m_hostActivity.getString(com.google.android.gms.R.string.common_google_play_services_notification_ticker);
							String networkBody = m_hostActivity.getString(com.google.android.gms.R.string.common_google_play_services_network_error_text);
							String okButtonLabel = m_hostActivity.getString(android.R.string.ok);
							NmgPopupView.displayPopupView(m_hostActivity, networkTitle, networkBody, okButtonLabel, "", "");
							break;
							
						case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED: // 10004
							String appMisconfiguredTitle = m_hostActivity.getString(com.google.android.gms.R.string.common_google_play_services_notification_ticker);
							String appMisconfiguredBody = "Sign-in failed because the app is misconfigured. Ensure your current Google+ account is a test user.";
							String appMisconfiguredButtonLabel = m_hostActivity.getString(android.R.string.ok);
							NmgPopupView.displayPopupView(m_hostActivity, appMisconfiguredTitle, appMisconfiguredBody, appMisconfiguredButtonLabel, "", "");
							break;
							
						default:
							String defaultTitle = m_hostActivity.getString(com.google.android.gms.R.string.common_google_play_services_notification_ticker);
							String defaultBody = m_hostActivity.getString(com.google.android.gms.R.string.common_google_play_services_unknown_issue) + "\n\n" + 
									                  m_hostActivity.getString(R.string.common_google_play_services_network_error_text);
							String defaultButtonLabel = m_hostActivity.getString(android.R.string.ok);
							NmgPopupView.displayPopupView(m_hostActivity, defaultTitle, defaultBody, defaultButtonLabel, "", "");
							break;
						}

						// Cleared so later activity starts do not keep retrying a sign-in that
						// failed in a way the user cannot fix here.
						m_autoSignInEnabled = false;
						DisconnectClient(false);
					}
					break;
				}
				result = true;
				break;
			}
			break;
		}
		return result;
	}
	
    @Override
    public void onConnected(Bundle connectionHint)
    {
    	NmgDebug.v(TAG, "onConnected");
    	
    	// An invitation in the connection hint is only logged; no multiplayer handling follows.
    	if (connectionHint != null)
    	{
    		Invitation invitation = connectionHint.getParcelable("invitation");
    		if (invitation != null && invitation.getInvitationId() != null)
    		{
    			NmgDebug.d(TAG, "Received an invitation: " + invitation.getInvitationId());
    		}
    	}
    	
    	// This is the only place status becomes STATUS_CONNECTED, which every request method requires.
    	m_clientStatus = NmgGameCenter.STATUS_CONNECTED;
    	NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    	// Either cause drops status to STATUS_DISCONNECTED without a reconnect here; if auto
    	// sign-in is still enabled, the next activity start reconnects.
    	NmgDebug.v(TAG, "onConnectionSuspended, cause: " + cause);
    	
    	// cause can be:
    	// 1 - A cause where the service is killed - for example in Android due to a system upgrade/google play upgrade.
    	// 2 - If the network connection was lost.
    	DisconnectClient(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    	NmgDebug.v(TAG, "onConnectionFailed");
    	    	
    	String errorStr = "";
    	// The name is only used for logging and has no effect on what happens next.
    	switch (result.getErrorCode())
    	{
    	case ConnectionResult.SUCCESS:
    		errorStr = "SUCCESS";
    		break;
    	case ConnectionResult.SERVICE_MISSING:
    		errorStr = "SERVICE_MISSING";
    		break;
    	case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
    		errorStr = "SERVICE_VERSION_UPDATE_REQUIRED";
    		break;
    	case ConnectionResult.SERVICE_DISABLED:
    		errorStr = "SERVICE_DISABLED";
    		break;
    	case ConnectionResult.SIGN_IN_REQUIRED:
    		errorStr = "SIGN_IN_REQUIRED";
    		break;
    	case ConnectionResult.INVALID_ACCOUNT:
    		errorStr = "INVALID_ACCOUNT";
    		break;
    	case ConnectionResult.RESOLUTION_REQUIRED:
    		errorStr = "RESOLUTION_REQUIRED";
    		break;
    	case ConnectionResult.NETWORK_ERROR:
    		errorStr = "NETWORK_ERROR";
    		break;
    	case ConnectionResult.INTERNAL_ERROR:
    		errorStr = "INTERNAL_ERROR";
    		break;
    	case ConnectionResult.SERVICE_INVALID:
    		errorStr = "SERVICE_INVALID";
    		break;
    	case ConnectionResult.DEVELOPER_ERROR:
    		errorStr = "DEVELOPER_ERROR";
    		break;
    	case ConnectionResult.LICENSE_CHECK_FAILED:
    		errorStr = "LICENSE_CHECK_FAILED";
    		break;
    	default:
    		errorStr = "Unknown error code";
    		break;
    	}
    	
    	NmgDebug.w(TAG, "Connection failed.");
    	NmgDebug.d(TAG, errorStr + " (" + result.getErrorCode() + ")");
    	
        // This runs before the resolution attempt so that status drops from STATUS_CONNECTING
        // back to STATUS_DISCONNECTED. ConnectClient only acts from STATUS_DISCONNECTED or
        // STATUS_DISCONNECTED_CANCELLED, so without this drop, the reconnect after
        // the resolution activity returns would be ignored.
        DisconnectClient(false);

    	// Without a resolution the client just stays disconnected, with no message to the user.
    	if (result.hasResolution())
    	{
    		// The connection has a resolution; try to resolve it.
    		if (m_autoSignInEnabled && m_waitingForResolution != result.getErrorCode())
    		{
    			// Reached only when auto sign-in is enabled and no resolution for this same error
    			// code is already pending, which keeps a repeated failure from opening the prompt
    			// again.
    			NmgDebug.d(TAG, "Attempting connection resolution (as user requested sign-in). Was waiting for resolution of error: " + m_waitingForResolution);
    	    	try
    	    	{
    	    		result.startResolutionForResult(m_hostActivity, k_requestCodeResolution);
    	    		// Set only after the launch succeeds; handleActivityEvents resets it to -1
    	    		// when the resolution result arrives.
    	    		m_waitingForResolution = result.getErrorCode();
    	    	}
    	    	catch (IntentSender.SendIntentException e)
    	    	{
    	    		NmgDebug.w(TAG, "Resolution failed. Attempting to connect the client anyway.");
    	    		// The earlier DisconnectClient left status at STATUS_DISCONNECTED, so this
    	    		// connect attempt is accepted.
    	    		ConnectClient();
    	    	}
    		}
    	}
    }
    
	/**
	 * Moves to STATUS_CONNECTING from either disconnected state and starts the connection, whose
	 * result arrives through onConnected or onConnectionFailed. From any other status it does
	 * nothing, so repeated calls do not stack connect requests.
	 */
	private void ConnectClient()
	{
		NmgDebug.v(TAG, "ConnectClient");
		
		if (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED || m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED)
		{
			// Skipped for a null client or one that is already connected.
			if (m_googleApiClient != null && !m_googleApiClient.isConnected())
			{
				NmgDebug.d(TAG, "Connecting games client.");
				m_googleApiClient.connect();
			}
			
			// STATUS_CONNECTING is set whether or not connect() was called.
			m_clientStatus = NmgGameCenter.STATUS_CONNECTING;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		}
	}

	private void DisconnectClient(boolean force)
	{
		// A forced disconnect applies from any status, including STATUS_NOT_SUPPORTED and
		// STATUS_DISCONNECTED, and always ends in STATUS_DISCONNECTED_CANCELLED.
		if (m_clientStatus == NmgGameCenter.STATUS_CONNECTED || m_clientStatus == NmgGameCenter.STATUS_CONNECTING || force)
		{
			// Only a client reporting isConnected is disconnected; for one still connecting, only
			// the status changes.
			if (m_googleApiClient != null && m_googleApiClient.isConnected())
			{
				NmgDebug.d(TAG, "Disconnecting games client.");
				m_googleApiClient.disconnect();
			}
			
			m_clientStatus = force ? NmgGameCenter.STATUS_DISCONNECTED_CANCELLED : NmgGameCenter.STATUS_DISCONNECTED;
			// The status callback fires on each call that passes the check, even when the value
			// does not change, as for a forced disconnect from STATUS_DISCONNECTED_CANCELLED.
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		}
	}
	
	/**
	 * Converts step progress to a 0 to 100 percentage, so 3 of 4 steps gives 3 / 4 * 100 = 75.
	 */
	private float GetAchievementProgressPercentageFrom(Achievement achievement)
	{
		int steps = achievement.getCurrentSteps();
		int total = achievement.getTotalSteps();

		// Achievements whose steps are all complete but which are not unlocked report 0%.
		if (steps == total && achievement.getState() != Achievement.STATE_UNLOCKED)
			return 0.0f;

		return ((float)steps) / total * 100.0f;
	}
	

	/**
	 * Runs on the request's worker thread. It finds or creates the cache entry for requestUid,
	 * stores the new buffer as that request's latest page, copies each score into an entry, and
	 * reports the page together with the player's own score.
	 */
	private void RequestLeaderboardEntriesCallback(int requestUid, LeaderboardScore playerScore, LeaderboardScoreBuffer scores)
	{
		// Update cached request.
		LeaderboardEntriesResult result;
		synchronized (m_cachedLeaderboardEntriesResults)
		{
			int cachedResultIndex = FindCachedLeaderboardEntriesRequestIndex(requestUid);
			// The first successful load for an id creates its cache entry; later loads for the
			// same id replace the buffer in place, so each id appears once.
			if (cachedResultIndex == -1)
			{
				result = new LeaderboardEntriesResult();
				result.m_requestId = requestUid;
				m_cachedLeaderboardEntriesResults.add(result);
			}
			else
			{
				result = m_cachedLeaderboardEntriesResults.get(cachedResultIndex);
			}
		}
		
		result.m_scores = scores;

		int count = scores.getCount();
		NmgGameCenter.LeaderboardEntry[] entries = new NmgGameCenter.LeaderboardEntry[count];
		for (int i = 0; i < count; ++i)
		{
			LeaderboardScore score = scores.get(i);
			NmgGameCenter.LeaderboardEntry entry = new NmgGameCenter.LeaderboardEntry();
			// Rank and raw score are long values cast to int, which keeps only the low 32 bits for
			// values outside the int range.
			entry.rank = (int)score.getRank();
			entry.score = (int)score.getRawScore();
			entry.player = CreateNmgPlayerFrom(score.getScoreHolder());
			entry.formattedScore = score.getDisplayScore();
			NmgDebug.v(TAG, "Score rank[" + entry.rank + "] = " + entry.score + " by " + entry.player.alias);
			entries[i] = entry;
		}
		
		scores.close();
		// Without a player score, rank and score are reported as 0 and the display score as an
		// empty string. A successful empty page gives an empty array here, while a failed load
		// reports null entries instead.
		NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(requestUid, playerScore != null ? (int)playerScore.getRank() : 0, playerScore != null ? (int)playerScore.getRawScore() : 0, playerScore != null ? playerScore.getDisplayScore() : "", entries);
	}

	/**
	 * Blocks on await(), so it must run off the main thread; the leaderboard worker threads call
	 * it. Returns null when the client is gone or the status is not OK.
	 */
	private LeaderboardScore GetPlayerScore(String leaderboardId, int timeScope, int playerScope)
	{
		if (m_googleApiClient == null)
			return null;
			
		Leaderboards.LoadPlayerScoreResult result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(m_googleApiClient, leaderboardId, timeScope, playerScope).await();
		if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
		{
			return result.getScore();
		}
		
		return null;
	}

	/**
	 * Copies the fields the engine uses into an NmgGameCenter.Player. isUnderAge is set to false,
	 * and image URIs stay null when the player has no such image.
	 */
	private NmgGameCenter.Player CreateNmgPlayerFrom(Player gpgsPlayer)
	{
		NmgGameCenter.Player nmgPlayer = new NmgGameCenter.Player();
		nmgPlayer.id = gpgsPlayer.getPlayerId();
		nmgPlayer.alias = gpgsPlayer.getDisplayName();
		nmgPlayer.isUnderAge = false;
		
		nmgPlayer.thumbnailUri = null;
		if (gpgsPlayer.hasIconImage())
			nmgPlayer.thumbnailUri = gpgsPlayer.getIconImageUri().toString();

		nmgPlayer.photoUri = null;
		if (gpgsPlayer.hasHiResImage())
			nmgPlayer.photoUri = gpgsPlayer.getHiResImageUri().toString();

		return nmgPlayer;
	}
	
	/**
	 * Linear search by request id that returns -1 when absent; callers hold the list's lock around
	 * it.
	 */
	private int FindCachedLeaderboardEntriesRequestIndex(int requestUid)
	{
		int count = m_cachedLeaderboardEntriesResults.size();
		for (int i = 0; i < count; ++i)
		{
			if (m_cachedLeaderboardEntriesResults.get(i).m_requestId == requestUid)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Cache entry pairing a request id with the last score buffer loaded for it.
	 */
	private class LeaderboardEntriesResult
	{
		public int m_requestId;
		public LeaderboardScoreBuffer m_scores;
	}
}
