// Stand-in for the zap ad engine's remote configuration (com.meldelix.sdk.zap.config): there is no
// configuration server, so the configuration lists no cross-promoted games and the ad engine is
// not the only integration.
package com.meldelix.sdk.zap.config;

import android.content.Context;

import com.meldelix.sdk.zap.service.ApiToken;

import java.util.ArrayList;
import java.util.List;

public class ConfigHelper
{
    public static void checkConfigWithToken(Context context, ApiToken token, int clientId)
    {
    }

    public static List<String> getXPromoInstalledGames(Context context)
    {
        return new ArrayList<>();
    }

    public static boolean isZAPCoreStandalone(Context context)
    {
        return false;
    }
}
