// Stand-in for the zap ad engine's line item (com.meldelix.sdk.zap.model): a rich interstitial whose
// one content is an HTML page naming its slot, with a new impression id each time.
package com.meldelix.sdk.zap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LineItem
{
    public enum AdCreativeType
    {
        Rich
    }

    public enum AdSlotType
    {
        Interstitial("interstitial");

        private final String m_key;

        AdSlotType(String key)
        {
            m_key = key;
        }

        public String getKey()
        {
            return m_key;
        }
    }

    private static long s_lastId = 0;

    private final long m_lineItemId = ++s_lastId;
    private final String m_impressionId = UUID.randomUUID().toString();
    private final List<AdContent> m_adContents;

    public LineItem(String adSlotName)
    {
        try
        {
            JSONObject content = new JSONObject().put("payloadType", "HTML")
                    .put("payload", "<html><body><h1>" + adSlotName + "</h1></body></html>");
            m_adContents = Collections.singletonList(new AdContent(content));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public List<AdContent> getAdContents()
    {
        return m_adContents;
    }

    public AdCreativeType getAdCreativeType()
    {
        return AdCreativeType.Rich;
    }

    public AdSlotType getAdSlotType()
    {
        return AdSlotType.Interstitial;
    }

    public long getLineItemId()
    {
        return m_lineItemId;
    }

    public long getCreativeId()
    {
        return m_lineItemId;
    }

    public String getImpressionId()
    {
        return m_impressionId;
    }

    // Milliseconds allowed to load the creative, and seconds before its close button shows.
    public int getLoadTimeout()
    {
        return 10000;
    }

    public int getInterstitialCloseDelay()
    {
        return 0;
    }

    public boolean shouldCloseOnClickthrough()
    {
        return true;
    }

    public boolean hasInternalFeaturesAccess()
    {
        return false;
    }
}
