/*
 * Forwards game-service requests such as sign-in, achievements and leaderboards to a provider
 * object that Initialise creates, and gives back a fallback result whenever there is no provider.
 * Initialise must run first: until then, and again after Deinitialise, every forwarding method
 * does nothing and returns false, or the INVALID ordinal for SignIn. Loading the class runs the
 * native onNativeInit hook, and StatusCallbacks declares the native entry points that results can
 * be reported through.
 */
package org.nordemex.NmgPlatformServices;

import android.app.Activity;

public class NmgPlatformServices
{
	/**
	 * Null until Initialise and again after Deinitialise; every forwarding method below checks it
	 * before delegating.
	 */
	private NmgGameServicesProvider m_gameServicesProvider = null;

	/**
	 * SignIn hands these out as plain ints through ordinal(), so the declaration order is the
	 * value each receiver sees: INVALID is 0 and CONNECTION_IN_PROGRESS is 5. Reordering the
	 * constants changes those numbers.
	 */
	public enum ReturnCode
	{
		INVALID,
		GOOGLE_PLAY_AVAILABLE,
		GOOGLE_PLAY_NOT_AVAILABLE,
		GOOGLE_PLAY_NOT_INITIALISED,
		ALREADY_CONNECTED,
		CONNECTION_IN_PROGRESS
	};
	
	static final int STATUS_NOT_INITIALISED = 0;
	static final int STATUS_INITIALISED = 1;
	static final int STATUS_NOT_SUPPORTED = 2;
	static final int STATUS_SUPPORTED = 3;
	static final int STATUS_CANCELLED = 4;
	static final int STATUS_FAILED = 5;
	static final int STATUS_CONNECTED = 6;
	static final int STATUS_DISCONNECTED = 7;
	static final int STATUS_SIGN_IN_STARTED = 8;
	static final int STATUS_SIGN_IN_FINISHED = 9;
	static final int STATUS_RESOLUTION_STARTED = 10;
	static final int STATUS_RESOLUTION_FINISHED = 11;

    /**
     * Native methods: calling one before its native implementation is loaded throws
     * UnsatisfiedLinkError.
     */
    public static class StatusCallbacks
	{
	    public static native void AuthenticationStatusChanged(int status);
	    public static native void PopulateLocalPlayerDataCallback(Player player);
	    public static native void GenerateAuthBlobCallback(String token);
	    public static native void SaveSignInStatusCallback(boolean success);
	    public static native void SubmitAchievementCallback(String achievementId, Achievement achievement);
	    public static native void RequestAchievementsCallback(Achievement[] achievements);
	    public static native void SubmitScoreCallback(String leaderboardID, long score, boolean newBest);
	}

	static
	{
		// Runs once, on the class's first use. If the native library is not loaded by then, the
		// UnsatisfiedLinkError escapes the initializer and the class cannot be used afterwards.
		onNativeInit(NmgPlatformServices.class);
	}

	public boolean Initialise(Activity context, String serverClientId)
	{
		// A fresh provider is stored before its own Initialise runs, so the field stays non-null
		// even when that call returns false, and later calls still reach this provider.
		m_gameServicesProvider = new NmgGooglePlayGameServices();
		return m_gameServicesProvider.Initialise(context, serverClientId);
	}
	
	public void Deinitialise()
	{
		if (m_gameServicesProvider != null) {
			m_gameServicesProvider.Deinitialise();
			// Clearing the field turns all later calls into no-ops until Initialise is called
			// again.
			m_gameServicesProvider = null;
		}
	}

	public int SignIn()
	{
		if (m_gameServicesProvider != null) {
			return m_gameServicesProvider.SignIn();
		}
		// Fallback when no provider exists; INVALID has ordinal 0.
		return ReturnCode.INVALID.ordinal();
	}
	
	public void SignOut()
	{
		if (m_gameServicesProvider != null) {
			m_gameServicesProvider.SignOut();
		}
	}
	public void ShowAchievementsUI()
	{
		if (m_gameServicesProvider != null) {
			m_gameServicesProvider.ShowAchievementsUI();
		}
	}

	public void ShowLeaderboardsUI(String leaderboardId)
	{
		if (m_gameServicesProvider != null) {
			m_gameServicesProvider.ShowLeaderboardsUI(leaderboardId);
		}
	}

	public void PopulateLocalPlayerData()
	{
		if (m_gameServicesProvider != null) {
			m_gameServicesProvider.PopulateLocalPlayerData();
		}
	}

	public boolean GenerateAuthCode()
	{
		if (m_gameServicesProvider != null) {
			return m_gameServicesProvider.GenerateAuthCode();
		}
		return false;
	}

	public boolean RequestAchievements()
	{
		if (m_gameServicesProvider != null) {
			return m_gameServicesProvider.RequestAchievements();
		}
		return false;
	}

	public boolean SubmitAchievement(String achievementId, float percentComplete)
	{
		if (m_gameServicesProvider != null) {
			return m_gameServicesProvider.SubmitAchievement(achievementId, percentComplete);
		}
		return false;
	}

	public boolean SubmitScore(String leaderboardId, int score)
	{
		if(m_gameServicesProvider != null)
		{
			// The int score widens to the provider's long parameter, so every int value passes
			// through unchanged.
			return m_gameServicesProvider.SubmitScore(leaderboardId, score);
		}
		return false;
	}

	private static native void onNativeInit(Class<?> a_class);

	static class Achievement {
		String id;
		String name;
		
		float progress;
		
		boolean hidden;
	};
	
	public static class Player {
		String id;
		String alias;
		String thumbnailUri;
	
		boolean isUnderAge;
	};
	
	/**
	 * The contract that a game-services backend implements; SubmitScore takes a long even though
	 * the facade accepts only an int.
	 */
	public interface NmgGameServicesProvider
	{
		boolean Initialise(Activity context, String serverClientId);
		void Deinitialise();
		int SignIn();
		void SignOut();
		void ShowAchievementsUI();
		void ShowLeaderboardsUI(String leaderboardId);
		void PopulateLocalPlayerData();
		boolean GenerateAuthCode();
		boolean RequestAchievements();
		boolean SubmitAchievement(String achievementId, float percentComplete);
		boolean SubmitScore(String leaderboardId, long score);
	};
}
