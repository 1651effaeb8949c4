/*
 * A game-services facade that passes each call to one NmgGameServicesProvider, picked by
 * Initialise from the current marketplace provider. Every public method first checks
 * m_gameServicesProvider: with no provider, the methods returning boolean give false and the void
 * ones do nothing. Player, Leaderboard, LeaderboardEntry and Achievement are plain data holders,
 * and the StatusCallbacks natives take them as arguments. Call Initialise first; Deinitialise
 * shuts the provider down and clears the field, so every later call is a no-op until Initialise
 * runs again.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;

import org.nordemex.NmgSystem.NmgMarketplace;

public class NmgGameCenter
{
	private static final String TAG = "NmgGameCenter";
	
	/**
	 * The contract each platform backend implements. Its methods mirror the public wrappers below
	 * one for one, and its boolean results are passed straight back to the caller.
	 */
	public static interface NmgGameServicesProvider
	{
		public boolean Initialise(Activity activity);
		public void Deinitialise();
		
		// User Authentication
		public void PresentAuthenticationLogin();
		/**
		 * requestedByUser is passed as false by RequestAuthentication.
		 */
		public void SignIn(boolean requestedByUser);
		public void SignOut();
		
		// Leaderboards
		public boolean RequestLeaderboards();
		public boolean SubmitScore(String leaderboardName, int score);

		// Achievements
		public boolean RequestAchievements();
		public boolean SubmitAchievement(String achievementName, float percentCompleted);

		// Player Photograph
		public boolean RequestPhotosForPlayers(String[] playerIDs);

		// Leaderboard Entries
		public boolean RequestPlayerCenteredLeaderboardEntries(int requestID, String category, int maxResults, int timeScope, int socialType);
		/**
		 * ignoreType and pageDirection are plain ints passed through unchanged; their meaning is
		 * left to the provider.
		 */
		public boolean RequestSurroundingLeaderboardEntries(int requestID, int ignoreType, String category, int maxResults, int timeScope, int socialType, int pageDirection);
		public boolean RequestTopLeaderboardEntries(int requestID, String category, int maxResults, int timeScope, int socialType);
		/**
		 * Takes the same requestID that the three entry requests take and that
		 * RequestLeaderboardEntriesCallback reports.
		 */
		public void RemoveCachedLeaderboardEntriesRequest(int requestID);
		
		// Additional Callbacks
		public void DisplayGameCenterView();
		public void LoadLocalPlayerData();
		/**
		 * featureID is one of the SUPPORTED_* constants below, or INVALID_SUPPORTED_FEATURE (0).
		 */
		public boolean IsFeatureSupported(int featureID);
	};
	
	/**
	 * The fields have package access and no accessors, so only code in this package and native
	 * code read or fill them.
	 */
	public static class Player
	{
		String id;
		String alias;
		String thumbnailUri;
		String photoUri;
		boolean isUnderAge;
	};
	
	public static class Leaderboard
	{
		String id;
		String title;
	};
	
	public static class LeaderboardEntry
	{
		Player player;
		int rank;
		int score;
		String formattedScore;
	};
	
	public static class Achievement
	{
		String id;
		String name;
		boolean hidden;
		float progress;
	};
	
	/**
	 * Every method is static and native, so its body lives in native code; Java code calls these
	 * to hand results across. authenticationStatus takes the STATUS_* values.
	 */
	public static class StatusCallbacks
	{
		public static native void AuthenticationStatusChanged(int authenticationStatus);
		public static native void LoadLocalPlayerDataCallback(Player player);
		public static native void RequestAchievementsCallback(Achievement[] achievements);
		public static native void RequestLeaderboardEntriesCallback(int requestID, int playerRank, int playerScore, String playerFormattedScore, LeaderboardEntry[] leaderboardEntries);
		public static native void RequestLeaderboardsCallback(Leaderboard[] leaderboards);
		public static native void RequestPlayerPhotoCallback(Player player);
		public static native void SubmitAchievementCallback(String achievementName, Achievement achievement);
		public static native void SubmitScoreCallback(String leaderboardID, boolean success);
	};
	
  /**
   * Runs once when the class loads and hands the Class object to native code before any instance
   * exists.
   */
  private static native void onNativeInit(Class self);
  static
  {
    onNativeInit(NmgGameCenter.class);
  }	
	
	/**
	 * Authentication states from 0 to 6, in the order a sign-in goes through them: not
	 * initialised, not supported, disconnected (plain or cancelled), connecting, connected but not
	 * authorized, connected.
	 */
	public static final int STATUS_NOT_INITIALISED = 0x00;
	public static final int STATUS_NOT_SUPPORTED = 0x01;
	public static final int STATUS_DISCONNECTED = 0x02;
	public static final int STATUS_DISCONNECTED_CANCELLED = 0x03;
	public static final int STATUS_CONNECTING = 0x04;
	public static final int STATUS_CONNECTED_NOT_AUTHORIZED = 0x05;
	public static final int STATUS_CONNECTED = 0x06;
	
	public static final int INVALID_SUPPORTED_FEATURE = 0x00;
	public static final int SUPPORTED_GAMECENTER = 0x01;
	public static final int SUPPORTED_CHALLENGES = 0x02;
	public static final int SUPPORTED_GAMECENTER_VIEW = 0x03;
	public static final int SUPPORTED_PHOTO_LOADING = 0x04;

	/**
	 * Null until Initialise picks a provider, and null again after Deinitialise; every wrapper
	 * tests it before use.
	 */
	private NmgGameServicesProvider m_gameServicesProvider = null;

	/**
	 * Maps to the provider's SignOut; there is no separate clear step.
	 */
	public void ClearAuthentication()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.SignOut();
		}
	}

	public void DisplayGameCenterView()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.DisplayGameCenterView();
		}
	}

	public boolean RequestAchievements()
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestAchievements();
		}

		return false;
	}

	public boolean RequestLeaderboards()
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestLeaderboards();
		}
		
		return false;
	}

	public boolean SubmitAchievement(String achievementName, float percentCompleted)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.SubmitAchievement(achievementName, percentCompleted);
		}
		
		return false;
	}

	public boolean SubmitScore(String leaderboardName, int score)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.SubmitScore(leaderboardName, score);
		}
		
		return false;
	}
	
	/**
	 * requestID is chosen by the caller and passed through untouched, so the caller can match it
	 * to a later result or pass it to RemoveCachedLeaderboardEntriesRequest.
	 */
	public boolean RequestTopLeaderboardEntries(int requestID, String category, int maxResults, int timeScope, int socialType)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestTopLeaderboardEntries(requestID, category, maxResults, timeScope, socialType);
		}

		return false;
	}
	
	public boolean RequestSurroundingLeaderboardEntries(int requestID, int ignoreType, String category, int maxResults, int timeScope, int socialType, int pageDirection)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestSurroundingLeaderboardEntries(requestID, ignoreType, category, maxResults, timeScope, socialType, pageDirection);
		}
		
		return false;
	}

	public boolean RequestPlayerCenteredLeaderboardEntries(int requestID, String category, int maxResults, int timeScope, int socialType)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestPlayerCenteredLeaderboardEntries(requestID, category, maxResults, timeScope, socialType);
		}
		
		return false;
	}

	/**
	 * Asks for a sign-in that the user did not request.
	 */
	public void RequestAuthentication()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.SignIn(false);
		}
	}

	public void PresentAuthenticationLogin()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.PresentAuthenticationLogin();
		}
	}
	
	public boolean RequestPhotosForPlayers(String[] playerIDs)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.RequestPhotosForPlayers(playerIDs);
		}
		
		return false;
	}
	
	public void LoadLocalPlayerData()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.LoadLocalPlayerData();
		}
	}

	public void RemoveCachedLeaderboardEntriesRequest(int requestID)
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.RemoveCachedLeaderboardEntriesRequest(requestID);
		}
	}

	public boolean IsFeatureSupported(int featureID)
	{
		if ( m_gameServicesProvider != null )
		{
			return m_gameServicesProvider.IsFeatureSupported(featureID);
		}

		return false;
	}
	
	/**
	 * The provider shuts down before the field is cleared, so it still holds its own state while
	 * it does.
	 */
	public void Deinitialise()
	{
		if ( m_gameServicesProvider != null )
		{
			m_gameServicesProvider.Deinitialise();
			// With the field null, every wrapper turns into a no-op or returns false until
			// Initialise builds a new provider.
			m_gameServicesProvider = null;
		}
	}
	
	public boolean Initialise(final Activity hostActivity)
	{
		// Only Google Play creates a provider. Any other value leaves the field as it was, so
		// without an earlier provider this returns false.
		switch ( NmgMarketplace.GetCurrentProvider() )
		{
			case NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY:
				m_gameServicesProvider = new NmgGooglePlayGameServices();
				break;
		}
		
		if ( m_gameServicesProvider != null )
		{
			// The provider's own result comes back as is; the field stays set even when that
			// result is false, so later calls still reach the provider.
			return m_gameServicesProvider.Initialise(hostActivity);
		}

		return false;
	}
}
