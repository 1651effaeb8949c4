// Stand-in for the zap ad engine's ad selection call (com.meldelix.sdk.zap.adengine), the ad
// server's side: with an accepted token it answers a rich HTML creative for each requested slot;
// without one it fails. The answer comes on the main thread. No network is reached.
package com.meldelix.sdk.zap.adengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.zap.execution.AsyncExecutionBlock;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.model.AdSlotResult;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.service.ApiToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAdsCall
{
    private final List<String> m_adSlotNames;
    private ApiToken m_token;

    public SelectAdsCall(Context context, List<String> adSlotNames, int clientId)
    {
        m_adSlotNames = adSlotNames;
    }

    public void setToken(ApiToken token)
    {
        m_token = token;
    }

    public void execute(CompletionBlock<SelectAdsResult> completionBlock)
    {
        new Handler(Looper.getMainLooper()).post(new AsyncExecutionBlock<SelectAdsResult>(completionBlock)
        {
            @Override
            protected SelectAdsResult execute()
            {
                Map<String, AdSlotResult> ads = new HashMap<>();
                if (m_token == null || !m_token.isAccepted())
                {
                    return new SelectAdsResult(false, ads);
                }
                for (String adSlotName : m_adSlotNames)
                {
                    ads.put(adSlotName, new AdSlotResult(new LineItem(adSlotName)));
                }
                return new SelectAdsResult(true, ads);
            }
        });
    }
}
