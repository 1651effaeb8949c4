package org.nordemex.NmgSystem;

/**
 * Class that holds custom requestCode id's for when you want to receive a result to onActivityResult.
 */
public class NmgActivityResultCodes
{
    /**
	 * Launch of browser client.
	 */
    public static final int BROWSER_CLIENT_REQUEST = 56836;
    /*
     * Launch of Settings UI
    */
    public static final int APP_SETTINGS_REQUEST = 56839;
	/**
	 * Request to launch the Achievements UI.
	 */
    public static final int GPGS_ACHIEVEMENTS_REQUEST = 65281;
	/**
	 * Request to launch the Leaderboard UI.
	 */
    public static final int GPGS_LEADERBOARDS_REQUEST = 65282;
	/**
	* Request to launch the sign in.
	*/
    public static final int GPGS_SIGNIN_REQUEST = 65283;
	/**
	 * Request to resolve a GPGS connection.
	 */
    public static final int GPGS_CONNECTION_RESOLVE_REQUEST = 9001;
    /*
    * Constant for identifying the result from a purchase
    */
    public static final int GOOGLE_PURCHASE_REQUEST = 97179;
}
