// Stand-in for Play Games services' Achievement (play-services-games): one achievement as the
// server holds it for the player when it was loaded.
package com.google.android.gms.games.achievement;

/**
 * A class with a public constructor here, while in the library Achievement is an interface.
 */
public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String m_achievementId;
    private final String m_name;
    private final int m_type;
    private final int m_state;
    private final int m_currentSteps;
    private final int m_totalSteps;

    public Achievement(String achievementId, String name, int type, int state, int currentSteps, int totalSteps)
    {
        m_achievementId = achievementId;
        m_name = name;
        m_type = type;
        m_state = state;
        m_currentSteps = currentSteps;
        m_totalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return m_achievementId;
    }

    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }

    public int getState()
    {
        return m_state;
    }

    public int getCurrentSteps()
    {
        return m_currentSteps;
    }

    public int getTotalSteps()
    {
        return m_totalSteps;
    }
}
