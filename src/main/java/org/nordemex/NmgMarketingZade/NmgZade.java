/*
 * Serves interstitial ads from the meldelix SDK to native code. SetServerParameters stores the
 * player identifiers and builds the API token. FetchAd requests one slot and caches the result,
 * then DisplayAd launches that cached rich ad in an MRAIDActivity. Outcomes reach native code
 * through InterstitialNew and InterstitialFinished. Initialise must run first, because the other
 * methods post work to m_hostActivity or pass it to the SDK. Player identifiers are static and
 * survive Deinitialise, while the token, the cached result and the flags belong to the instance
 * and are cleared by it.
 */
package org.nordemex.NmgMarketingZade;

import android.app.Activity;
import android.widget.FrameLayout;

import com.meldelix.sdk.zap.adengine.SelectAdsCall;
import com.meldelix.sdk.zap.adengine.SelectAdsResult;
import com.meldelix.sdk.zap.config.ConfigHelper;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.json.JSONObjectBuilder;
import com.meldelix.sdk.zap.model.AdContent;
import com.meldelix.sdk.zap.model.AdSlotResult;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.mraid.MRAIDActivity;
import com.meldelix.sdk.zap.service.ApiToken;

import java.util.ArrayList;
import java.util.List;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgZade
{
  private static final String m_zadeStagingURL    = "http://api.staging.meldelix.com";

  private Activity m_hostActivity                   = null;
  private FrameLayout m_frameLayout                 = null;
  private ApiToken m_meldelixAPIToken                  = null;
  /**
   * Holds the result of the most recent FetchAd and is replaced on every completion, so fetching
   * another slot discards the earlier one.
   */
  private SelectAdsResult m_adsResult               = null;
  private boolean m_initialised                     = false;
  /**
   * Set by a successful fetch and cleared by a failed fetch, a failed display or Deinitialise;
   * DisplayAd does nothing while it is false.
   */
  private boolean m_adPrecacheComplete              = false;
  private static boolean s_videoWatched             = false;
  private static boolean s_lastAdClicked            = false;
  /**
   * Passed unchanged as the first ApiToken argument in SetServerParameters.
   */
  private static int m_snId                         = 24;
  private static int m_clientId                     = 0;
  /**
   * These identifiers are static, so every instance shares them and they outlive Deinitialise;
   * only SetServerParameters assigns them.
   */
  private static String m_zid                       = null;
  private static String m_facebookId                = null;
  private static String m_facebookToken             = null;
  private static final String TAG                   = "NmgZade";

  private static native void onNativeInit(Class javaClass);
  public static native void SetInitialised();
  public static native void InterstitialNew(String globalAdName);
  public static native void InterstitialDismiss(String globalAdName);
  public static native void InterstitialFinished(String globalAdName, int adState);
  
  static
  {
    // Registers the class with native code on load, before any of the native callbacks above can
    // be used.
    onNativeInit(NmgZade.class);
  }

  public void Initialise(Activity hostActivity)
  {
    m_hostActivity = hostActivity;
    m_frameLayout = new FrameLayout(m_hostActivity);

    // SetInitialised and m_initialised are set only once this runnable runs on the UI thread, not
    // when Initialise returns.
    m_hostActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        NmgZade.SetInitialised();
        m_initialised = true;

        NmgDebug.d(TAG, "Initialise --> Zid = " + m_zid + " Facebook ID = " + m_facebookId + " Facebook Token = " + (m_facebookToken != null ? "<hidden>" : "null"));
      }
    });
  }

  /**
   * Leaves the static identifiers in place; Initialise must be called again before FetchAd or
   * DisplayAd, since both use m_hostActivity.
   */
  public void Deinitialise()
  {
    m_frameLayout = null;
    m_hostActivity = null;
    m_meldelixAPIToken = null;
    m_adsResult = null;
    m_initialised = false;
    m_adPrecacheComplete = false;
  }
  
  public void DisplayAd(final String globalAdName, final String zadeAdSlotName)
  {
    NmgDebug.d(TAG, "DisplayAd --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);

    m_hostActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Without a successful fetch the request is dropped and native code receives no callback.
        if(m_adPrecacheComplete && (m_adsResult != null))
        {
          // zadeAdSlotName must be the slot fetched by the last FetchAd; only the first content
          // entry of that line item is used.
          LineItem ad = m_adsResult.getAds().get(zadeAdSlotName).ad;        
          AdContent content = ad.getAdContents().get(0);

          // Only rich creatives are launched; any other type returns without a callback to native
          // code.
          if(ad.getAdCreativeType() == LineItem.AdCreativeType.Rich)
          {
            String payloadURL = null;
            String payloadHtml = null;

            // At most one of payloadURL and payloadHtml is set; for any other payload type both
            // stay null.
            if(content.getPayloadType() == AdContent.PayloadType.URL)
            {
              payloadURL = content.getPayload();
            }
            if(content.getPayloadType() == AdContent.PayloadType.HTML)
            {
              payloadHtml = content.getPayload();
            }

            // Builds the app-context JSON sent with reports; the Facebook values may be null,
            // because SetServerParameters does not require them.
            String appClientVersionKey =          "appClient.Version";
            String appClientVersionValue =        "1.0";
            String playerTrackingKey =            "alternateUserId.playerId";
            String playerTrackingValue =          m_zid;
            String facebookIdKey =                "alternateUserId.facebookId";
            String facebookIdKeyValue =           m_facebookId;
            String facebookTokenKey =             "alternateUserToken.facebookToken";
            String facebookTokenValue =           m_facebookToken;

            JSONObjectBuilder appContextBuilder = new JSONObjectBuilder();
            appContextBuilder.put(appClientVersionKey, appClientVersionValue);
            appContextBuilder.put(playerTrackingKey, playerTrackingValue);
            appContextBuilder.put(facebookIdKey, facebookIdKeyValue);
            appContextBuilder.put(facebookTokenKey, facebookTokenValue);
            NmgDebug.d(TAG, "DisplayAd, after setting context");
            NmgDebug.d(TAG, "Zid = " + m_zid + " Facebook ID = " + m_facebookId + " Facebook Token = " + (m_facebookToken != null ? "<hidden>" : "null"));

            // Identifies this impression and creative in the reporting payload.
            JSONObjectBuilder adInfoBuilder = new JSONObjectBuilder();
            adInfoBuilder.put("lineItemId", ad.getLineItemId());
            adInfoBuilder.put("creativeId", ad.getCreativeId());
            adInfoBuilder.put("adSlotName", zadeAdSlotName);
            adInfoBuilder.put("adSlotType", ad.getAdSlotType().getKey());
            adInfoBuilder.put("impressionId", ad.getImpressionId());
            adInfoBuilder.put("networkId", "meldelix");
            adInfoBuilder.put("creativeType", "RICH");


            // m_meldelixAPIToken is set only by SetServerParameters, which must succeed before an ad
            // is displayed.
            MRAIDActivity.MRAIDReportParameters reportingParameters = new MRAIDActivity.MRAIDReportParameters(m_meldelixAPIToken.toString(), appContextBuilder.getJSONObject().toString(), adInfoBuilder.getJSONObject().toString(), m_clientId);
            MRAIDActivity.launchActivity(m_hostActivity, payloadURL, payloadHtml, content.getPayloadBaseUrl(), ad.getLoadTimeout(), ad.getInterstitialCloseDelay(), ad.shouldCloseOnClickthrough(), ad.hasInternalFeaturesAccess(), true, reportingParameters, true, new MRAIDActivity.MRAIDActivityDelegate()
            {
              @Override
              public void onDisplayed()
              {
                NmgDebug.d(TAG, "ZADE AD DISPLAYED: " + zadeAdSlotName);
              }
              @Override
              public void onDismissed()
              {
                NmgDebug.d(TAG, "ZADE AD DISMISSED: " + zadeAdSlotName);
                // Dismissal reports state 6 and keeps m_adPrecacheComplete set, so the same cached
                // ad can be shown again.
                InterstitialFinished(globalAdName, 6);
              }
              @Override
              public void onFailedToDisplay()
              {
                NmgDebug.d(TAG, "ZADE AD FAILED TO DISPLAY: " + zadeAdSlotName);
                // Clearing the flag means another successful FetchAd is required before DisplayAd
                // will act.
                m_adPrecacheComplete = false;
                InterstitialFinished(globalAdName, 2);
              }
              @Override
              public void credit(String payload, String signature)
              {
                NmgDebug.d(TAG, "ZADE CREDIT METHOD REACHED for slot: " + zadeAdSlotName + " payload = " + payload + " signature = " + signature);
              }
              @Override
              public void onWillOpenExternalURL()
              {
              }
            });
          }
          if(m_adsResult.isSuccess())
          {
          }
        }
      }
    });
  }

  public void FetchAd(final String globalAdName, final String zadeAdSlotName)
  {
    NmgDebug.d(TAG, "FetchAd --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);

    m_hostActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // A null or empty slot name fails immediately with state 2 and sends no request.
        if(zadeAdSlotName != null && !zadeAdSlotName.isEmpty())
        {
          List<String> adSlotNames = new ArrayList<String>();
          adSlotNames.add(zadeAdSlotName);
          
          // Requests just this slot, signed with the token from SetServerParameters; that token is
          // null until a call with all required arguments.
          SelectAdsCall selectAdsCall = new SelectAdsCall(m_hostActivity, adSlotNames, m_clientId);
          selectAdsCall.setToken(m_meldelixAPIToken);
          selectAdsCall.execute(new CompletionBlock<SelectAdsResult>()
          {
            @Override
            public void onComplete(SelectAdsResult result)
            {
              // The result is stored even when it failed, which replaces any earlier good result
              // and clears the precache flag below.
              m_adsResult = result;
  
              if(m_adsResult.isSuccess())
              {
                m_adPrecacheComplete = true;
                NmgDebug.d(TAG, "Fetch ad, after precache is complete");
                NmgDebug.d(TAG, "Zid = " + m_zid + " Facebook ID = " + m_facebookId + " Facebook Token = " + (m_facebookToken != null ? "<hidden>" : "null"));
                // Tells native code that an ad for globalAdName is ready to display.
                InterstitialNew(globalAdName);
              }
              else
              {
                m_adPrecacheComplete = false;
                InterstitialFinished(globalAdName, 2);
              }
            }
          });
        }
        else
        {
          InterstitialFinished(globalAdName, 2);
        }
      }
    });
  }

  public void SetServerParameters(String zadeAppKey, String zid, String meldelixSecretKey, String facebookId, String facebookToken, int clientId)
  {
	// All three arguments are required; otherwise nothing is stored, including the client ID and
	// the Facebook values.
	if(zid != null && zadeAppKey != null && meldelixSecretKey != null)
    {
      m_clientId = clientId;
      m_zid = zid;
      m_facebookId = facebookId;
      m_facebookToken = facebookToken;
      m_meldelixAPIToken = new ApiToken(m_snId, zadeAppKey, m_zid, null, meldelixSecretKey);

      NmgDebug.d(TAG, "SetServerParameters --> Zid = " + m_zid + " Facebook ID = " + m_facebookId + " Facebook Token = " + (m_facebookToken != null ? "<hidden>" : "null") + " Client ID = " + m_clientId);
      
      // Passes m_hostActivity, so Initialise must have run before this call.
      ConfigHelper.checkConfigWithToken(m_hostActivity, m_meldelixAPIToken, m_clientId);
      
      NmgDebug.d(TAG, "Installed xPromo Games are: " + ConfigHelper.getXPromoInstalledGames(m_hostActivity).toString());
      NmgDebug.d(TAG, "Does integration support only xPromo? " + ConfigHelper.isZAPCoreStandalone(m_hostActivity));
    }
  }
}
