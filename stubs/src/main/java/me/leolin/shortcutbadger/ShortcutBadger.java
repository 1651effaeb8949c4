// Stand-in for ShortcutBadger (me.leolin.shortcutbadger), which sets the app's badge count on the
// home launcher's icon. The served library has no getCount; this one keeps the count it is given
// and answers from it. Badging counts as supported when a home launcher resolves.
package me.leolin.shortcutbadger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ShortcutBadger
{
    private static int s_count = 0;

    /**
     * The library checks the default launcher against those it can badge; this stub accepts any
     * resolving launcher.
     */
    public static boolean isBadgeCounterSupported(Context context)
    {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean applyCount(Context context, int badgeCount)
    {
        if (!isBadgeCounterSupported(context))
        {
            return false;
        }
        s_count = badgeCount;
        return true;
    }

    public static int getCount(Context context)
    {
        return s_count;
    }
}
