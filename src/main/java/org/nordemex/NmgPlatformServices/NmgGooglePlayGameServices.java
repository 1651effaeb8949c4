/*
 * Connects the engine's NmgPlatformServices layer to Google Play Games for sign-in, achievements,
 * leaderboards and local player data. Initialise builds sign-in options that request a server auth
 * code and registers for activity start and result broadcasts. It then checks Play Services,
 * reports status changes and sets up push notifications. SignIn tries a silent sign-in and falls
 * back to the interactive sign-in screen, whose result handleActivityEvents routes to onConnected
 * or onConnectionFailed. Every status change goes through AuthenticationStatusChanged, which drops
 * repeats, and all game calls use the last signed-in account and answer asynchronously through
 * StatusCallbacks.
 */
package org.nordemex.NmgPlatformServices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

/**
 * Holds one host activity and one sign-in client for its lifetime; most public methods read
 * m_hostActivity, so Initialise has to run before them.
 */
public class NmgGooglePlayGameServices
	implements NmgPlatformServices.NmgGameServicesProvider
		   , NmgActivityEventsReceiver
{
	private static final String TAG = "NmgGooglePlayGameServices";

	/* status enumerations */
	private static final int STATUS_NOT_INITIALISED = 0;
	/**
	 * These raw ints are what StatusCallbacks.AuthenticationStatusChanged receives, and
	 * GetStatusString maps each back to its name for log messages.
	 */
	private static final int STATUS_INITIALISED = 1;
	private static final int STATUS_NOT_SUPPORTED = 2;
	private static final int STATUS_SUPPORTED = 3;
	private static final int STATUS_CANCELLED= 4;
	private static final int STATUS_FAILED = 5;
	private static final int STATUS_CONNECTED = 6;
	private static final int STATUS_DISCONNECTED = 7;
	private static final int STATUS_SIGN_IN_STARTED = 8;
	private static final int STATUS_SIGN_IN_FINISHED = 9;
	private static final int STATUS_RESOLUTION_STARTED = 10;
	private static final int STATUS_RESOLUTION_FINISHED = 11;

	/* request codes */
	private static final int RC_RESOLVE = 9001;
	/**
	 * Each code marks the activity launched by ShowAchievementsUI, ShowLeaderboardsUI or
	 * ConnectClient, so handleActivityEvents can tell which flow an activity result belongs to.
	 */
	private static final int RC_ACHIEVEMENT_UI = 0xFF01;
	private static final int RC_LEADERBOARD_UI = 0xFF02;
	private static final int RC_SIGN_IN = 0xFF03;

	/* result code asking the app to reconnect */
	private static final int RESULT_RECONNECT_REQUIRED = 10001;

	private Activity m_hostActivity = null;
	/**
	 * Last status sent to the engine; AuthenticationStatusChanged compares against it to drop
	 * repeated reports.
	 */
	private int m_clientStatus = STATUS_NOT_INITIALISED;
	/**
	 * -1 means nothing is stored; handleActivityEvents reads and clears it on each activity
	 * result, and only an unclassified RC_RESOLVE result sets it again.
	 */
	private int m_resolutionErrorCode = -1;
	/**
	 * Replaced by every ConnectClient and null until the first one runs, which DisconnectClient
	 * checks before signing out.
	 */
	private GoogleSignInClient m_signinClient = null;
	/**
	 * Built once in Initialise and reused by every ConnectClient.
	 */
	private GoogleSignInOptions m_signinOptions = null;

	/**
	 * Returns false when Play Services are not usable, but by then the options are built and the
	 * listener is registered, so the listener stays registered after a failed call.
	 */
	public boolean Initialise(final Activity hostActivity, String serverClientId) {
		m_hostActivity = hostActivity;

		// The server auth code requested here is what GenerateAuthCode later reads from the
		// signed-in account.
		m_signinOptions =
			new GoogleSignInOptions
			.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestServerAuthCode(serverClientId)
			.build();

		// Start and result events come back through handleActivityEvents; result events carry the
		// request and result codes in the extras bundle.
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

		if (!CheckGooglePlayServicesInstalled(hostActivity)) {
			return false;
		}

		// On a first call the status goes NOT_INITIALISED to SUPPORTED to INITIALISED; each
		// differs from the one before, so neither is dropped as a repeat.
		AuthenticationStatusChanged(STATUS_SUPPORTED);
		AuthenticationStatusChanged(STATUS_INITIALISED);

		// Push notifications are optional here: if their setup fails, this method still returns
		// true.
		if (NmgMarketplaceGooglePlayNotifications.Initialise(hostActivity)) {
			NmgMarketplaceGooglePlayNotifications.Register();
		}

		return true;
	}

	/**
	 * DisconnectClient reports DISCONNECTED from an asynchronous task, so that report can arrive
	 * after the NOT_INITIALISED report made here.
	 */
	public void Deinitialise() {
		DisconnectClient();
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		AuthenticationStatusChanged(STATUS_NOT_INITIALISED);
		m_hostActivity = null;
	}

	/**
	 * Returns true only for achievement, leaderboard and sign-in results; RC_RESOLVE results are
	 * handled but still return false, as do start events and unknown request codes.
	 */
	public boolean handleActivityEvents(int eventType, Activity activity, Intent data, Bundle eventExtras) {
		if (eventType == NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT) {
			int requestCode = eventExtras.getInt("requestCode");
			int resultCode = eventExtras.getInt("resultCode");
			// The stored failure code is captured and cleared first, so it affects only this one
			// result.
			int resultCodeOfLastFailure = m_resolutionErrorCode;

			m_resolutionErrorCode = -1;

			switch (requestCode) {
			// OK retries the connection; CANCELED reports CANCELLED only when the stored code was
			// SIGN_IN_REQUIRED or RESOLUTION_REQUIRED; RESULT_RECONNECT_REQUIRED signs out and
			// starts over.
			case RC_RESOLVE:
				AuthenticationStatusChanged(STATUS_RESOLUTION_FINISHED);

				if (resultCode == Activity.RESULT_OK) {
					ConnectClient();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					if ((resultCodeOfLastFailure == ConnectionResult.SIGN_IN_REQUIRED) ||
							(resultCodeOfLastFailure == ConnectionResult.RESOLUTION_REQUIRED)) {
						AuthenticationStatusChanged(STATUS_CANCELLED);
					}
				} else if (resultCode == RESULT_RECONNECT_REQUIRED) {
					DisconnectClient();
					// The new connection attempt starts right away, without waiting for the
					// sign-out task to finish.
					ConnectClient();
				} else if (!CheckGooglePlayServicesInstalled(activity)) {
					// Google Play Services are not installed; keep the result
					// code, it is checked when the next resolution result arrives.
					m_resolutionErrorCode = resultCode;
				}
				break;

			case RC_ACHIEVEMENT_UI:
			case RC_LEADERBOARD_UI:
				// A reconnect request from the games screens tells the engine it is signed out and
				// signs out, but starts no new sign-in.
				if (resultCode == RESULT_RECONNECT_REQUIRED) {
					NmgPlatformServices.StatusCallbacks.SaveSignInStatusCallback(false);
					DisconnectClient();
				}
				return true;

			case RC_SIGN_IN:
				// A failed sign-in shows up as an ApiException from getResult; its status code is
				// wrapped in a Status so onConnectionFailed can choose between resolution, cancel
				// and failure.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				try {
					onConnected(task.getResult(ApiException.class));
				} catch (ApiException apiException) {
					NmgDebug.w(TAG, "signInResult:failed " + apiException.getMessage() + " code=" + apiException.getStatusCode());
					onConnectionFailed(new Status(apiException.getStatusCode()));
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a ReturnCode ordinal: CONNECTION_IN_PROGRESS when an attempt starts, otherwise
	 * GOOGLE_PLAY_NOT_AVAILABLE; the real outcome arrives later as status changes.
	 */
	public int SignIn() {
		if (CheckGooglePlayServicesInstalled(m_hostActivity)) {
			return ConnectClient().ordinal();
		}

		return NmgPlatformServices.ReturnCode.GOOGLE_PLAY_NOT_AVAILABLE.ordinal();
	}

	public void SignOut() {
		DisconnectClient();
	}

	/**
	 * A status equal to the current one is logged as an error and not forwarded, so the engine
	 * hears about each distinct change only once.
	 */
	private void AuthenticationStatusChanged(int status) {
		if (m_clientStatus != status) {
			m_clientStatus = status;
			NmgPlatformServices.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		} else {
			NmgDebug.e(TAG, "AuthenticationStatusChanged: status is already " + GetStatusString(m_clientStatus));
		}
	}

	/**
	 * Does nothing with no signed-in account; only a successful intent request opens the screen,
	 * and a failed one is not reported.
	 */
	public void ShowAchievementsUI() {
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount != null) {
			Games.getAchievementsClient(m_hostActivity, signedInAccount)
			.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					m_hostActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
				}
			});
		}
	}

	public void ShowLeaderboardsUI(final String leaderboardId) {
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount != null) {
			LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(m_hostActivity, signedInAccount);
			// An empty id opens the list of all leaderboards instead of a single one.
			if (!leaderboardId.isEmpty()) {
				leaderboardsClient.getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						m_hostActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
					}
				});
			} else {
				leaderboardsClient.getAllLeaderboardsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						m_hostActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
					}
				});
			}
		}
	}

	/**
	 * The player arrives through PopulateLocalPlayerDataCallback; the listener is bound to the
	 * host activity, so it is removed if that activity stops first.
	 */
	public void PopulateLocalPlayerData() {
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount != null) {
			Games.getPlayersClient(m_hostActivity, signedInAccount)
			.getCurrentPlayer()
			.addOnSuccessListener(
				m_hostActivity, new OnSuccessListener<Player>() {
					@Override
					public void onSuccess(Player player) {
						NmgPlatformServices.StatusCallbacks.PopulateLocalPlayerDataCallback(
							CreateNmgPlayerFrom(player));
					}
				});
		}
	}

	/**
	 * Uses the client made by the last ConnectClient, so a sign-in attempt must come first. Always
	 * returns true; the code comes through GenerateAuthBlobCallback, with an empty string when
	 * silent sign-in fails.
	 */
	public boolean GenerateAuthCode() {
		m_signinClient
		.silentSignIn()
		.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
			@Override
			public void onSuccess(GoogleSignInAccount googleSignInAccount) {
				NmgPlatformServices.StatusCallbacks.GenerateAuthBlobCallback(
					googleSignInAccount.getServerAuthCode());
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				NmgPlatformServices.StatusCallbacks.GenerateAuthBlobCallback("");
			}
		});

		return true;
	}

	/**
	 * The under-age flag and thumbnail are not read from the Play player; they are fixed at false
	 * and null.
	 */
	private NmgPlatformServices.Player CreateNmgPlayerFrom(Player player) {
		NmgPlatformServices.Player nmgPlayer = new NmgPlatformServices.Player();
		nmgPlayer.id = player.getPlayerId();
		nmgPlayer.alias = player.getDisplayName();
		nmgPlayer.isUnderAge = false;
		nmgPlayer.thumbnailUri = null;
		return nmgPlayer;
	}

	/**
	 * Progress as a percentage of total steps: 3 of 10 steps gives 30.0. A full step count on an
	 * achievement that is not unlocked is reported as 0 instead of 100.
	 */
	private float GetAchievementProgressPercentageFrom(final Achievement achievement) {
		final int currentSteps = achievement.getCurrentSteps();
		final int totalSteps = achievement.getTotalSteps();
		float percentage = 0.0f;

		if (currentSteps == totalSteps && achievement.getState() != Achievement.STATE_UNLOCKED) {
			percentage = 0.0f;
		} else {
			percentage = ((float) currentSteps / totalSteps) * 100.0f;
		}

		return percentage;
	}

	/**
	 * Returns false with no signed-in account; otherwise true at once, with the list arriving
	 * through RequestAchievementsCallback. load(true) forces a fresh fetch from the server.
	 */
	public boolean RequestAchievements() {
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount == null) {
			return false;
		}

		Games.getAchievementsClient(m_hostActivity, signedInAccount)
		.load(true)
		.addOnSuccessListener(
			m_hostActivity, new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
				@Override
				public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
					AchievementBuffer buffer = achievementBufferAnnotatedData.get();
					// sanity check
					if (buffer == null) {
						return;
					}

					NmgPlatformServices.Achievement achievements[] =
						new NmgPlatformServices.Achievement[buffer.getCount()];

					for (int i = 0; i < buffer.getCount(); i++) {
						Achievement achievement = buffer.get(i);
						achievements[i] = new NmgPlatformServices.Achievement();
						achievements[i].id = achievement.getAchievementId();
						achievements[i].name = achievement.getName();
						achievements[i].hidden = (achievement.getState() == Achievement.STATE_HIDDEN);

						// Achievements of any other type get no progress value set here.
						if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
							achievements[i].progress = GetAchievementProgressPercentageFrom(achievement);
						} else if (achievement.getType() == Achievement.TYPE_STANDARD) {
							achievements[i].progress = (achievement.getState() == Achievement.STATE_UNLOCKED) ? 100.0f : 0.0f;
						}
					}

					NmgPlatformServices.StatusCallbacks.RequestAchievementsCallback(achievements);
					// The buffer is released only after every entry has been copied into plain
					// objects and handed to the callback.
					buffer.release();
				}
			});

		return true;
	}

	/**
	 * Progress is a percentage. Standard achievements unlock at progress 100 or more. The
	 * callback fires only after a successful service call, or at once for a standard achievement
	 * below 100.
	 */
	public boolean SubmitAchievement(final String achievementId, final float progress) {
		// Returns false with no signed-in account; otherwise true before the service answers, and
		// no callback fires if the load fails or the id matches no achievement.
		final GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount == null) {
			return false;
		}

		Games.getAchievementsClient(m_hostActivity, signedInAccount)
		.load(true)
		.addOnSuccessListener(
			m_hostActivity, new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
				@Override
				public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
					AchievementBuffer buffer = achievementBufferAnnotatedData.get();
					// sanity check
					if (buffer == null) {
						return;
					}

					for (int i = 0; i < buffer.getCount(); i++) {
						final Achievement achievement = buffer.get(i);
						if (achievement.getAchievementId().equals(achievementId)) {
							final NmgPlatformServices.Achievement achievementData =
								new NmgPlatformServices.Achievement();
							achievementData.id = achievement.getAchievementId();
							achievementData.name = achievement.getName();
							achievementData.hidden = (achievement.getState() == Achievement.STATE_HIDDEN);

							if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
								achievementData.progress = GetAchievementProgressPercentageFrom(achievement);
							} else {
								achievementData.progress = (achievement.getState() == Achievement.STATE_UNLOCKED) ?
														   100.0f : 0.0f;
							}

							switch (achievement.getType()) {
							case Achievement.TYPE_INCREMENTAL:
								// Example: stored progress 30 on a 10-step achievement and a
								// requested 75 gives round(0.45 × 10) = 5 steps. A request below
								// current progress falls through, and a difference that rounds to
								// zero steps returns; neither gets a callback.
								if (progress >= achievementData.progress) {
									final int incrementAmount =
										Math.round(
											((progress - achievementData.progress) / 100.0f) *
											achievement.getTotalSteps());
									if (incrementAmount > 0) {
										Games.getAchievementsClient(m_hostActivity, signedInAccount)
										.incrementImmediate(achievementId, incrementAmount)
										.addOnSuccessListener(m_hostActivity, new OnSuccessListener<Boolean>() {
											@Override
											public void onSuccess(Boolean aBoolean) {
												// The reported progress is the requested value, not
												// one recomputed from the rounded step count.
												achievementData.progress = progress;
												NmgPlatformServices.StatusCallbacks.SubmitAchievementCallback(
													achievementId, achievementData);
											}
										});
									}
									buffer.release();
									return;
								}
								break;

							case Achievement.TYPE_STANDARD:
								// An already unlocked standard achievement takes no action and
								// gets no callback.
								if (achievement.getState() != Achievement.STATE_UNLOCKED) {
									if (progress >= 100.0f) {
										Games.getAchievementsClient(m_hostActivity, signedInAccount)
										.unlockImmediate(achievementId)
										.addOnSuccessListener(m_hostActivity, new OnSuccessListener<Void>() {
											@Override
											public void onSuccess(Void aVoid) {
												achievementData.progress = 100.0f;
												NmgPlatformServices.StatusCallbacks.SubmitAchievementCallback(
													achievementId, achievementData);
											}
										});
									} else {
										NmgDebug.w(TAG, "Submitting non-incremental achievement with progress " +
																		progress +
																		" which is less than 100. This is correct, " +
																		"but ignored for GPGS.");
										achievementData.progress = progress;
										NmgPlatformServices.StatusCallbacks.SubmitAchievementCallback(
											achievementId, achievementData);
									}
									// The buffer is released on each early return as well as after
									// the loop, so every path that obtained it frees it.
									buffer.release();
									return;
								}
								break;

							default:
								break;
							}
						}
					}

					buffer.release();
				}
			});

		return true;
	}

	/**
	 * Returns false with no signed-in account; both success and failure are reported through
	 * SubmitScoreCallback with a flag, and both listeners are bound to the host activity.
	 */
	public boolean SubmitScore(final String leaderboardId, final long score) {
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(m_hostActivity);
		if (signedInAccount == null) {
			return false;
		}

		Games.getLeaderboardsClient(m_hostActivity, signedInAccount)
		.submitScoreImmediate(leaderboardId, score)
		.addOnSuccessListener(
			m_hostActivity, new OnSuccessListener<ScoreSubmissionData>() {
				@Override
				public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
					NmgPlatformServices.StatusCallbacks.SubmitScoreCallback(leaderboardId, score, true);
				}
			})
		.addOnFailureListener(
			m_hostActivity, new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					NmgPlatformServices.StatusCallbacks.SubmitScoreCallback(leaderboardId, score, false);
				}
			});

		return true;
	}

	/**
	 * Silent sign-in comes first, and only its failure launches the interactive sign-in screen,
	 * whose result returns as RC_SIGN_IN. It always returns CONNECTION_IN_PROGRESS because both
	 * paths finish later.
	 */
	private NmgPlatformServices.ReturnCode ConnectClient() {
		m_signinClient = GoogleSignIn.getClient(m_hostActivity, m_signinOptions);

		m_signinClient
		.silentSignIn()
		.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
			@Override
			public void onSuccess(GoogleSignInAccount googleSignInAccount) {
				onConnected(googleSignInAccount);
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				m_hostActivity
				.startActivityForResult(
					m_signinClient.getSignInIntent(),
					RC_SIGN_IN);
			}
		});

		return NmgPlatformServices.ReturnCode.CONNECTION_IN_PROGRESS;
	}

	/**
	 * Does nothing before the first ConnectClient; DISCONNECTED is reported when sign-out
	 * completes, whether or not it succeeded.
	 */
	private void DisconnectClient() {
		if (m_signinClient != null) {
			m_signinClient
			.signOut()
			.addOnCompleteListener(
				m_hostActivity,
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						AuthenticationStatusChanged(STATUS_DISCONNECTED);
					}
				});
		}
	}

	/**
	 * The decor view is the window's top-level view. CONNECTED is reported before
	 * SIGN_IN_FINISHED.
	 */
	private void onConnected(GoogleSignInAccount account) {
		/* games client popups are shown over the activity's top-level view. */
		final Window window = m_hostActivity.getWindow();
		View view = window.getDecorView();

		Games.getGamesClient(m_hostActivity, account)
		.setViewForPopups(view);

		AuthenticationStatusChanged(STATUS_CONNECTED);
		AuthenticationStatusChanged(STATUS_SIGN_IN_FINISHED);
	}

	private void onConnectionFailed(Status result) {
		NmgDebug.v(TAG, "onConnectionFailed: called (result: " + result.toString() + ")");
		// With a resolution available, it starts the resolution activity using the status code as
		// the request code; otherwise the status becomes CANCELLED or FAILED. SIGN_IN_FINISHED is
		// reported on every path.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(m_hostActivity, result.getStatusCode());
			} catch (IntentSender.SendIntentException e) {
				AuthenticationStatusChanged(STATUS_FAILED);
			}
		} else if (result.isCanceled()) {
			AuthenticationStatusChanged(STATUS_CANCELLED);
		} else {
			AuthenticationStatusChanged(STATUS_FAILED);
		}

		AuthenticationStatusChanged(STATUS_SIGN_IN_FINISHED);
	}

	/**
	 * When Play Services are not usable, posts the platform's prompt to make them available on the
	 * main thread and returns false at once, without waiting for the user.
	 */
	private static boolean CheckGooglePlayServicesInstalled(final Activity activity) {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int canConnectToGooglePlayServices = api.isGooglePlayServicesAvailable(activity);
		if (ConnectionResult.SUCCESS != canConnectToGooglePlayServices) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					GoogleApiAvailability
						.getInstance()
						.makeGooglePlayServicesAvailable(activity);
				}
			});

			return false;
		}
		return true;
	}
	
	/**
	 * Used only to name statuses in log text; unknown values are logged and returned as UNKNOWN.
	 */
	private String GetStatusString(int status) {
		switch (status) {
		case STATUS_NOT_INITIALISED:
			return "STATUS_NOT_INITIALISED";
		case STATUS_INITIALISED:
			return "STATUS_INITIALISED";
		case STATUS_NOT_SUPPORTED:
			return "STATUS_NOT_SUPPORTED";
		case STATUS_SUPPORTED:
			return "STATUS_SUPPORTED";
		case STATUS_CANCELLED:
			return "STATUS_CANCELLED";
		case STATUS_FAILED:
			return "STATUS_FAILED";
		case STATUS_CONNECTED:
			return "STATUS_CONNECTED";
		case STATUS_DISCONNECTED:
			return "STATUS_DISCONNECTED";
		case STATUS_SIGN_IN_STARTED:
			return "STATUS_SIGN_IN_STARTED";
		case STATUS_SIGN_IN_FINISHED:
			return "STATUS_SIGN_IN_FINISHED";
		case STATUS_RESOLUTION_STARTED:
			return "STATUS_RESOLUTION_STARTED";
		case STATUS_RESOLUTION_FINISHED:
			return "STATUS_RESOLUTION_FINISHED";
		default:
			NmgDebug.e(TAG, "GetStatusString: unknown status (" + status + ")");
			return "UNKNOWN";
		}
	}
}
