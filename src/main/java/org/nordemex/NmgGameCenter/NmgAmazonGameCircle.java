/*
 * Adapts Amazon GameCircle to the NmgGameCenter provider interface, covering sign-in, the
 * GameCircle overlay, local player data and achievements, while leaderboards, scores and player
 * photos are declined. One status field moves among the NmgGameCenter STATUS_ constants, and its
 * changes are reported through NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged.
 * Initialise only registers for activity start, stop and resume events; a start event calls
 * ConnectClient, whose AmazonGamesClient.initialize answers through onServiceReady or
 * onServiceNotReady, and only onServiceReady supplies the client object the request methods need.
 * Asynchronous Amazon responses are routed to the private Process methods, which convert them into
 * NmgGameCenter objects and report them through StatusCallbacks. Two flags work with the resume
 * handler to reconnect five seconds after the sign-in page or overlay returns.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;
import java.util.List;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgDevice;

public class NmgAmazonGameCircle implements AmazonGamesCallback, AGSignedInListener, NmgGameCenter.NmgGameServicesProvider, NmgActivityEventsReceiver
{
	private static final String TAG = "NmgAmazonGameCircle";
	
	// member functions
	
	private void ConnectClient()
	{
		NmgDebug.v(TAG, "ConnectClient");
		
		// Clearing the flag first means a delayed reconnect still pending from a resume event
		// finds it off and does nothing.
		m_reinitOnNextResume = false;
		// STATUS_CONNECTING and STATUS_CONNECTED are left alone so a second initialize is not
		// started over a running one.
		if ((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) ||
			(m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED))
		{
			NmgDebug.d(TAG, "Connecting games client.");
			// The outcome of initialize arrives later through onServiceReady or onServiceNotReady,
			// which set the next status.
			m_clientStatus = NmgGameCenter.STATUS_CONNECTING;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			
			AmazonGamesClient.initialize(m_hostActivity, this, m_gameFeatures);
		}
	}
	
	/**
	 * Only lowers the status and makes no Amazon call, so the client object is kept; it is
	 * released on the stop event and shut down in Deinitialise. From STATUS_DISCONNECTED,
	 * STATUS_DISCONNECTED_CANCELLED, STATUS_NOT_SUPPORTED or STATUS_NOT_INITIALISED it does
	 * nothing and reports nothing, so a second call in a row has no effect.
	 */
	private void DisconnectClient()
	{
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTING) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED))
		{
			m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		}
	}
	
	/**
	 * Copies each Amazon achievement into an NmgGameCenter.Achievement at the same index, with
	 * hidden always false. The callback runs once per response: with null on an error or if the
	 * list cannot be read, otherwise with the array, which is empty for an empty list. If an entry
	 * throws inside the loop, the array is still passed on with that slot and later ones null.
	 */
	private void ProcessAchievementsResponse(GetAchievementsResponse getAchievementsResponse)
	{
		NmgGameCenter.Achievement[] achievements = null;
		if (!getAchievementsResponse.isError())
		{
			NmgDebug.v(TAG, "GetAchievementsResponse finished successfully");

			try
			{
				List<com.amazon.ags.api.achievements.Achievement> achievementsList = getAchievementsResponse.getAchievementsList();
				int achievementsCount = achievementsList.size();
				
				achievements = new NmgGameCenter.Achievement[achievementsCount];
				
				for (int i = 0; i < achievementsCount; i++)
				{
					com.amazon.ags.api.achievements.Achievement achievement = achievementsList.get(i);
					
					achievements[i] = new NmgGameCenter.Achievement();
					achievements[i].id = achievement.getId();
					achievements[i].name = achievement.getTitle();
					achievements[i].hidden = false;
					achievements[i].progress = achievement.getProgress();
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Failed retrieving achievements.", e);
			}
		}
		else
		{
			NmgDebug.v(TAG, "GetAchievementsResponse failed because of error: " + getAchievementsResponse.getError());
		}

		NmgGameCenter.StatusCallbacks.RequestAchievementsCallback(achievements);
	}
	
	/**
	 * Second step of SubmitAchievement: the response carries the current server progress and, in
	 * user data slot 0, the Float that SubmitAchievement passed in. Progress only moves forward:
	 * with stored progress 40, a submission of 60 sends updateProgress(60), 40 sends it too
	 * because the check is >=, and 25 is logged and reported as a failure.
	 */
	private void ProcessGetAchievementResponseForSubmission(final String achievementId, GetAchievementResponse getAchievementResponse)
	{
		if (!getAchievementResponse.isError())
		{
			NmgDebug.v(TAG, "GetAchievementResponse for: " + achievementId + " finished successfully");

			try
			{
				float progress = (Float)getAchievementResponse.getUserData()[0];
				com.amazon.ags.api.achievements.Achievement amazonAchievement = getAchievementResponse.getAchievement();

				NmgGameCenter.Achievement achievement = new NmgGameCenter.Achievement();
				achievement.id = amazonAchievement.getId();
				achievement.name = amazonAchievement.getTitle();
				achievement.hidden = false;
				achievement.progress = amazonAchievement.getProgress();
				
				if(progress >= achievement.progress)
				{
					achievement.progress = progress;
	
					// The achievement object goes to updateProgress as user data, and
					// ProcessSubmitAchievementResponse reads it back from slot 0 to report the
					// submitted values.
					m_gamesClient.getAchievementsClient().updateProgress(achievement.id, progress, achievement).setCallback(new AGResponseCallback<UpdateProgressResponse>()
						{
							public void onComplete(UpdateProgressResponse updateProgressResponse)
							{
								NmgDebug.v(TAG, "UpdateProgressResponse completed with callback");
								ProcessSubmitAchievementResponse(achievementId, updateProgressResponse);
							}
						});
					
					// Returning skips the null failure callback below; the final result is
					// reported by ProcessSubmitAchievementResponse.
					return;					
				}
				else
					NmgDebug.w(TAG, "Trying to set lower progress: " + progress + " than progress set before: " + achievement.progress + ". Ignored."); 
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Failed retrieving achievements.", e);
			}
		}
		else
		{
			NmgDebug.v(TAG, "GetAchievementResponse failed because of error: " + getAchievementResponse.getError());
		}

		// Reached on an error response, an exception, or a lower progress, each reported as a
		// failure with null.
		NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, null);
	}
	
	private void ProcessLocalPlayerResponse(RequestPlayerResponse getPlayerResponse)
	{
		if(!getPlayerResponse.isError())
		{
			NmgGameCenter.Player player = new NmgGameCenter.Player();

			com.amazon.ags.api.player.Player amazonPlayer = getPlayerResponse.getPlayer();
			
			player.id = amazonPlayer.getPlayerId();
			player.alias = amazonPlayer.getAlias();
			player.isUnderAge = false;
			// Both thumbnailUri and photoUri take the one avatar URL, and isUnderAge is always
			// false.
			player.thumbnailUri = amazonPlayer.getAvatarUrl();
			player.photoUri = amazonPlayer.getAvatarUrl();

			NmgDebug.v(TAG, "Local Player Response ended successfully! Player Id: " + player.id + ", alias: " + player.alias + ", avatar URL: " + player.thumbnailUri);
			NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(player);
		}
		else
		{
			// Only AUTHENTICATION_ERROR is recovered below; any other error lowers the status
			// without a player callback.
			NmgDebug.v(TAG, "Local Player Response failed because of error: " + getPlayerResponse.getError());
			
			// try to recover
			if (getPlayerResponse.getError() == ErrorCode.AUTHENTICATION_ERROR)
			{
				NmgGameCenter.Player player = new NmgGameCenter.Player();

				// The fallback id joins a fixed prefix with the device ID, so it stays the same on
				// one device; for a device ID abc it gives HIDDEN-abc.
				player.id = "HIDDEN-" + NmgDevice.GetDeviceID();
				player.alias = "Hidden";

				NmgDebug.d(TAG, "Local Player Response AUTHENTICATION_ERROR! Assuming player has hidden his profile in settings.");
				NmgDebug.v(TAG, "Assigned player Id: " + player.id + ", alias: " + player.alias);

				NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(player);
			}
			else
				DisconnectClient();
		}
	}
	
	/**
	 * On success, reports the NmgGameCenter.Achievement attached as user data in
	 * ProcessGetAchievementResponseForSubmission, so the callback carries the new progress; an
	 * error response, or a failure to read that object, reports null.
	 */
	private void ProcessSubmitAchievementResponse(final String achievementId, UpdateProgressResponse updateProgressResponse)
	{
		if (!updateProgressResponse.isError())
		{
			NmgDebug.v(TAG, "UpdateProgressResponse finished successfully");

			try
			{
				NmgGameCenter.Achievement submittedAchievement = (NmgGameCenter.Achievement)updateProgressResponse.getUserData()[0]; 
				
				NmgDebug.v(TAG, "UpdateProgressResponse for achievementId=" + submittedAchievement.id + ", name: " + submittedAchievement.name);
				
				NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, submittedAchievement);				
				return;
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Failed retrieving submitted achievement.", e);
			}
		}
		else
		{
			NmgDebug.v(TAG, "UpdateProgressResponse failed because of error: " + updateProgressResponse.getError());
		}

		NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, null);				
	}
	
	// NmgGameServicesProvider
	
	@Override
	public void Deinitialise()
	{
		// Unregisters first so no start, stop or resume event can reconnect during teardown.
		// Shutdown then runs whatever the status, and m_gamesClient is cleared, so
		// DisplayGameCenterView, LoadLocalPlayerData, RequestAchievements and SubmitAchievement
		// stop acting until a new onServiceReady.
		NmgDebug.d(TAG, "Deinitialise");
		
		// Unregister handling of activity events
    	NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    	
		if (m_clientStatus != NmgGameCenter.STATUS_NOT_SUPPORTED)
			DisconnectClient();

		AmazonGamesClient.shutdown();
		m_gamesClient = null;
	}
	
	@Override
	public void DisplayGameCenterView()
	{
		NmgDebug.v(TAG, "DisplayGameCenterView");
		
		// Without a client from onServiceReady the call does nothing.
		if(m_gamesClient != null)
		{
			// After the overlay closes, the resume event reconnects after a delay. If the player
			// is not signed in by then, it counts as a cancel: STATUS_DISCONNECTED_CANCELLED and
			// auto sign in off.
			m_reinitOnNextResume = true;
			m_treatNextNotSignedInAsCancelled = true;

			// The callback only logs errors; the status change comes from the reconnect after
			// resume.
			m_gamesClient.showGameCircle().setCallback(new AGResponseCallback<RequestResponse>()
				{
					public void onComplete(RequestResponse showGameCircleResponse)
					{
						NmgDebug.v(TAG, "showGameCircle Response completed with callback");
						
						if (showGameCircleResponse.isError())
							NmgDebug.v(TAG, "Error with showGameCircle: " + showGameCircleResponse.getError());
					}
				});
		}
	}
	
	@Override
	public boolean Initialise(Activity hostActivity)
	{
		NmgDebug.d(TAG, "Initialise");
		
		// Only registers for events and resets the status. The start event connects only once auto
		// sign-in has been turned on by SignIn or a signed-in notice, because m_autoSignInEnabled
		// begins false.
		m_hostActivity = hostActivity;
    	
		// Register handling of activity events
    	NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME);
    	
		try
		{
			// Initialisation now happens in response to onStart()
			
			// set to not logged in in case this was the result of a reinit, before onStart is called
			m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			
			return true;
		}
		catch (Exception e)
		{
			// Only the status callback inside the try can throw here; if it does, the provider
			// marks itself STATUS_NOT_SUPPORTED, which IsFeatureSupported, SignIn,
			// PresentAuthenticationLogin and Deinitialise check.
			NmgDebug.e(TAG, "Could not initialise AGS client.", e);
			
			m_clientStatus = NmgGameCenter.STATUS_NOT_SUPPORTED;		
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			return false;
		}
	}
	
	@Override
	public boolean IsFeatureSupported(int feature)
	{
		// Once STATUS_NOT_SUPPORTED is set, no feature is reported; otherwise only
		// SUPPORTED_GAMECENTER and SUPPORTED_GAMECENTER_VIEW return true.
		if (m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED)
			return false;
		
		switch (feature)
		{
			case NmgGameCenter.SUPPORTED_GAMECENTER:
				return true;

			case NmgGameCenter.SUPPORTED_GAMECENTER_VIEW:
				return true;

			default:
				return false;
		}
	}
	
	@Override
	public void LoadLocalPlayerData()
	{
		NmgDebug.v(TAG, "LoadLocalPlayerData");
		// Needs a ready client and a signed-in player; otherwise nothing is requested and no
		// LoadLocalPlayerDataCallback follows. STATUS_CONNECTED_NOT_AUTHORIZED passes the status
		// check because the player client is then asked directly whether it is signed in.
		if((m_clientStatus == NmgGameCenter.STATUS_CONNECTED || m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED) && m_gamesClient != null && AmazonGamesClient.isInitialized() && m_gamesClient.getPlayerClient().isSignedIn())
		{
		    m_gamesClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>()
		    	{
					public void onComplete(RequestPlayerResponse getPlayerResponse)
					{
						NmgDebug.v(TAG, "RequestPlayerResponse completed with callback");
						ProcessLocalPlayerResponse(getPlayerResponse);
					}
				});
		}			
	}
	
	@Override
	public void PresentAuthenticationLogin()
	{
		NmgDebug.v(TAG, "PresentAuthenticationLogin, old status: " + m_clientStatus);
		
		// With an initialized client the sign-in page is shown, and its result is picked up by the
		// delayed reconnect after resume, where a player still signed out becomes
		// STATUS_DISCONNECTED_CANCELLED.
		if(m_gamesClient != null && AmazonGamesClient.isInitialized())
		{
			NmgDebug.v(TAG, "Initialised, not authenticated, showing sign in page");
			m_treatNextNotSignedInAsCancelled = true;	// If returned from signin attempt initiated from here, and user isn't logged in, then they cancelled it.
			
			// reinitialise the client on resume after coming back from the sign in page
			m_reinitOnNextResume = true;
			
			m_gamesClient.showSignInPage().setCallback(new AGResponseCallback<RequestResponse>()
				{
					public void onComplete(RequestResponse showSignInPageResponse)
					{
						NmgDebug.v(TAG, "SignInPage Response completed with callback");
						
						if (showSignInPageResponse.isError())
							NmgDebug.v(TAG, "Error with showSignInPage: " + showSignInPageResponse.getError());
					}
				});
		}
		else if(m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED)
			NmgDebug.v(TAG, "Presenting login with client status NOT_SUPPORTED");	
		else
		{
			// Disconnecting first moves STATUS_CONNECTING, STATUS_CONNECTED_NOT_AUTHORIZED or
			// STATUS_CONNECTED back to STATUS_DISCONNECTED so ConnectClient's status check passes.
			// For example, a client stuck at STATUS_CONNECTING goes to STATUS_DISCONNECTED and back
			// to STATUS_CONNECTING with a new initialize.
			NmgDebug.w(TAG, "Not yet connected for some reason. Connecting.");
			DisconnectClient();
			ConnectClient();
		}
	}
	
	@Override
	public void RemoveCachedLeaderboardEntriesRequest(int requestId)
	{
		// not supported
	}
	
	@Override
	public boolean RequestAchievements()
	{
		NmgDebug.v(TAG, "RequestAchievements");
		
		// this should never be!
		if(m_clientStatus != NmgGameCenter.STATUS_CONNECTED || m_gamesClient == null || AmazonGamesClient.isInitialized() == false)			
			return false;
		
		// Returning true only means the request was sent; the array arrives later through
		// ProcessAchievementsResponse.
		m_gamesClient.getAchievementsClient().getAchievements().setCallback(new AGResponseCallback<GetAchievementsResponse>()
		{
			public void onComplete(GetAchievementsResponse getAchievementsResponse)
			{
				NmgDebug.v(TAG, "GetAchievementsResponse completed with callback");
				ProcessAchievementsResponse(getAchievementsResponse);
			}
		});
		
		return true;
	}
	
	@Override
	public boolean RequestLeaderboards()
	{
		// Returning false here and in the other leaderboard and score methods means no callback
		// will follow.
		return false;
	}
	
	@Override
	public boolean RequestPhotosForPlayers(String[] playerIdArray)
	{
		NmgDebug.v(TAG, "RequestPhotosForPlayers [playerIds=" + playerIdArray + "], not supported for Amazon");						
		return false;
	}
	
	@Override
	public boolean RequestPlayerCenteredLeaderboardEntries(int requestUid, final String leaderboardId, int maxResults, int timeScope, int playerScope)
	{
		return false;
	}
	
	@Override
	public boolean RequestSurroundingLeaderboardEntries(int requestUid, int unused, String leaderboardId, int maxResults, int timeScope, int playerScope, int pageDirection)
	{
		return false;
	}
	
	@Override
	public boolean RequestTopLeaderboardEntries(int requestUid, final String leaderboardId, int maxResults, int timeScope, int playerScope)
	{
		return false;
	}
	
	@Override
	public void SignIn(boolean requestedByUser)
	{
		NmgDebug.v(TAG, "SignIn [requestedByUser=" + requestedByUser + "]");
		
		// A user-requested sign-in with no support returns here; an automatic one passes on but
		// also does nothing, because STATUS_NOT_SUPPORTED is not in the list below.
		if(m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED && requestedByUser)
			return;
		
		if((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) ||
		   (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED) ||
		   (m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED))
		{
			NmgDebug.d(TAG, "Signing in" + (requestedByUser ? " (user requested)." : "."));
			
			// Enabling auto sign-in lets later activity start events reconnect after a stop.
			m_autoSignInEnabled = true;
			m_userRequestedSignIn = requestedByUser;
			
			ConnectClient();
		}
	}
	
	@Override
	public void SignOut()
	{
		NmgDebug.v(TAG, "SignOut");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTING) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED))
		{
			DisconnectClient();
			
			// With both flags off, neither the start handler nor a pending delayed resume
			// reconnect will connect again; SignIn or a signed-in notice turns auto sign-in back
			// on.
			m_autoSignInEnabled = false;
			m_reinitOnNextResume = false;
		}
	}
	
	@Override
	public boolean SubmitAchievement(final String achievementId, final float progress)
	{
		NmgDebug.v(TAG, "SubmitAchievement [achievementId=" + achievementId + ", progress=" + progress + "]");
		
		// this should never be!
		if(m_clientStatus != NmgGameCenter.STATUS_CONNECTED || m_gamesClient == null || AmazonGamesClient.isInitialized() == false)			
			return false;
		
		try
		{	
			// The boxed Float travels as user data and reappears as getUserData()[0] in
			// ProcessGetAchievementResponseForSubmission.
			m_gamesClient.getAchievementsClient().getAchievement(achievementId, new Float(progress)).setCallback(new AGResponseCallback<GetAchievementResponse>()
			{
				public void onComplete(GetAchievementResponse getAchievementResponse)
				{
					NmgDebug.v(TAG, "GetAchievementResponse completed with callback");
					ProcessGetAchievementResponseForSubmission(achievementId, getAchievementResponse);
				}
			});
			// True means only that the lookup started; the outcome comes through
			// SubmitAchievementCallback.
			return true;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Failed submitting achievement.", e);
		}
		
		return false;
	}
	
	@Override
	public boolean SubmitScore(String leaderboardId, int score)
	{
		return false;
	}
	
	// NmgActivityEventsReceiver
	
	@Override
	public boolean handleActivityEvents(int aEvent, Activity activity, Intent intent, Bundle bundle)
	{
		// handle event
		switch (aEvent)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
				// Clearing the stop flag lets a pending delayed reconnect go ahead. The reconnect
				// below is skipped while m_reinitOnNextResume is set, which leaves it to the
				// resume handler.
				m_activityStopped = false;
				NmgDebug.v(TAG, "onActivityStart, old status: " + m_clientStatus);
				
				// reconnect if auto sign in is enabled
				if(!m_reinitOnNextResume && m_autoSignInEnabled && ((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) || (m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED)))								
					ConnectClient();
				
				break;
				
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
				m_activityStopped = true;
				NmgDebug.v(TAG, "onActivityStop, old status: " + m_clientStatus);
				
				// disconnect client (may recreate it later)
				DisconnectClient();

				// Release runs only when onServiceReady has supplied a client; the status is
				// already lowered so the next start event can reconnect if auto sign-in is on.
				if(m_gamesClient != null)
					AmazonGamesClient.release();
				
				break;
				
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
				NmgDebug.v(TAG, "onActivityResume, reinitOnNextResume: " + m_reinitOnNextResume);
				if(m_reinitOnNextResume)
				{
					// The wait runs on its own thread so the UI thread is not blocked; the check
					// then returns to the UI thread through runOnUiThread.
					Thread waitThread = new Thread()
					{	
						@Override				
						public void run() 
						{
							try 
							{
								Thread.sleep(5000);	// wait for 5 seconds
							} 
							catch (Exception e) {}
							
							m_hostActivity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									NmgDebug.v(TAG, "5000 ms lasted after coming back from sign in dialog. activityStopped: " + m_activityStopped + ", reinitOnNextResume: " + m_reinitOnNextResume + ", old status: " + m_clientStatus);
									
									// The reconnect is dropped if the activity stopped in the
									// meantime or if an Amazon callback cleared
									// m_reinitOnNextResume during the five seconds, for example
									// onSignedInStateChange after the player signed in.
									if(m_activityStopped == false && m_reinitOnNextResume)								
									{
										m_reinitOnNextResume = false;
										NmgDebug.v(TAG, "Reinitialising after coming back from the sign in page");
										
										// ConnectClient does not act on STATUS_CONNECTED, so it is
										// lowered to STATUS_DISCONNECTED to force a fresh
										// initialize.
										if(m_clientStatus == NmgGameCenter.STATUS_CONNECTED)
											m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED;
										
										ConnectClient();
									}
								}
							});
						}
					};

					waitThread.start();					
				}
				break;
				
			default:
				// Unhandled events return false; the three handled ones return true.
				return false;
		}

		// event handled
		return true;
	}
	
	// AmazonGamesCallback
	
	@Override
	public void onServiceNotReady(AmazonGamesStatus amazonGamesStatus)
	{
		NmgDebug.v(TAG, "onServiceNotReady");
		// Clearing both flags means an earlier sign-in or overlay request neither reconnects on
		// resume nor turns the next not-signed-in result into a cancel.
		m_reinitOnNextResume = false;
		m_treatNextNotSignedInAsCancelled = false;
		
		String status;
		// The switch only builds a label for the log.
		switch (amazonGamesStatus)
		{
			case CANNOT_INITIALIZE:
				status = "CANNOT_INITIALIZE";
				break;
				
			case INITIALIZING:
				status = "INITIALIZING";
				break;
				
			   case NOT_AUTHENTICATED:
			      status = "NOT_AUTHENTICATED";
			      break;
			      
			   case NOT_AUTHORIZED:
			      status = "NOT_AUTHORIZED";
			      break;
			      
			   case SERVICE_CONNECTED:
			      status = "SERVICE_CONNECTED";
			      break;
			      
			   default:
				   status = "Unknown error code" + amazonGamesStatus;
				   break;
		}
		
		NmgDebug.w(TAG, "Connection failed.");
		NmgDebug.d(TAG, status + " (" + amazonGamesStatus + ")");
		
		 if (amazonGamesStatus == AmazonGamesStatus.CANNOT_INITIALIZE)
			 DisconnectClient();
		
		// Every status except INITIALIZING drops to STATUS_DISCONNECTED; INITIALIZING leaves the
		// status unchanged. For CANNOT_INITIALIZE this call finds the status already
		// STATUS_DISCONNECTED and does nothing.
		if(amazonGamesStatus != AmazonGamesStatus.INITIALIZING)
			DisconnectClient();
	}
	
	@Override
	public void onServiceReady(final AmazonGamesClient amazonGamesClient)
	{
		NmgDebug.v(TAG, "onServiceReady isSignedIn: " + amazonGamesClient.getPlayerClient().isSignedIn() + ", treatNotSignedInAsCancelled: " + m_treatNextNotSignedInAsCancelled);
		
		m_reinitOnNextResume = false;
    	
		// Store client and set the popup location
		m_gamesClient = amazonGamesClient;
		// The client kept here is what DisplayGameCenterView, LoadLocalPlayerData and the request
		// methods check for.
		m_gamesClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
		
		boolean signedIn = m_gamesClient.getPlayerClient().isSignedIn();
		
		// STATUS_CONNECTED is set only when the player client reports signed in. A not-signed-in
		// result right after the sign-in page or overlay becomes STATUS_DISCONNECTED_CANCELLED and
		// disables auto sign in, so start events stop reconnecting.
		m_clientStatus = (signedIn ? NmgGameCenter.STATUS_CONNECTED : NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED);
		
		if(signedIn == false && m_treatNextNotSignedInAsCancelled)
		{
			m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED_CANCELLED;
			m_autoSignInEnabled = false;
		}

		// Cleared in every case, so the cancel rule applies to one result only.
		m_treatNextNotSignedInAsCancelled = false;		
		
		NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);		
	}
	
	@Override
	public void onSignedInStateChange(boolean isSignedIn)
	{
		NmgDebug.v(TAG, "onSignedInStateChange, old status: " + m_clientStatus + ", current isSignedIn: " + isSignedIn);
		// Clearing the flag cancels a pending delayed reconnect, because this notice already gives
		// the new state.
		m_reinitOnNextResume = false;
		
		if(isSignedIn)
		{
			m_autoSignInEnabled = true;
			
			// From STATUS_DISCONNECTED or STATUS_DISCONNECTED_CANCELLED, sign-in goes through
			// SignIn, which starts a connection. From STATUS_CONNECTED_NOT_AUTHORIZED, the client
			// is already ready, so the status is raised straight to STATUS_CONNECTED. At
			// STATUS_CONNECTING or STATUS_CONNECTED nothing happens.
			if((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) ||
			   (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED))
				SignIn(false);
			else if(m_clientStatus == NmgGameCenter.STATUS_CONNECTED_NOT_AUTHORIZED)
			{
					m_clientStatus = NmgGameCenter.STATUS_CONNECTED;
					NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
			}
		}
		else 
		{
			// Sign-out notices while connecting or already at STATUS_DISCONNECTED are ignored.
			// Otherwise SignOut lowers the status and turns off auto sign in.
			if(m_clientStatus == NmgGameCenter.STATUS_CONNECTING || m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED)
				return;
			
			SignOut();
		}
	}
	
	// members
	
	private Activity 		m_hostActivity = null;
	
	/**
	 * Stays STATUS_NOT_INITIALISED until Initialise sets STATUS_DISCONNECTED. ConnectClient, SignIn
	 * and SignOut do nothing at STATUS_NOT_INITIALISED.
	 */
	private int 			m_clientStatus = NmgGameCenter.STATUS_NOT_INITIALISED;
	/**
	 * Set only by onServiceReady and cleared by Deinitialise; null means no ready Amazon client.
	 */
	private AmazonGamesClient m_gamesClient = null;
	private int 			m_googlePlayServicesAvailableResult = 0; 
	
	/**
	 * Read by the activity start handler; set by SignIn and signed-in notices, cleared by SignOut
	 * and by a cancelled sign-in in onServiceReady.
	 */
	private boolean 		m_autoSignInEnabled = false;
	private boolean			m_userRequestedSignIn = false;
	/**
	 * Set just before the sign-in page or overlay is shown; the next onServiceReady with no
	 * signed-in player then reports STATUS_DISCONNECTED_CANCELLED.
	 */
	private boolean			m_treatNextNotSignedInAsCancelled = false;
	
	// Used to reinitialise the client after coming back from the sign-in page
	private boolean			m_activityStopped	= false;
	/**
	 * Set by PresentAuthenticationLogin and DisplayGameCenterView; cleared by ConnectClient,
	 * SignOut and each Amazon callback, so it stays set only while the external page is open.
	 */
	private boolean			m_reinitOnNextResume = false;

	/**
	 * Passed to every initialize call, so only achievements are requested from the service.
	 */
	private EnumSet<AmazonGamesFeature> m_gameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
}
