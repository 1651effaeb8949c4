// Stand-in for the License Verification Library (LVL): the policy that keeps the licence server's
// last answer and the APK expansion files it lists. The stand-in server lists none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy
{
    private static class ExpansionFile
    {
        String url;
        String fileName;
        long fileSize;
    }

    private final List<ExpansionFile> m_expansionFiles = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
    {
    }

    /** Forgets the expansion files of the last answer, so the next check asks the server. */
    public void resetPolicy()
    {
        m_expansionFiles.clear();
    }

    @Override
    public void processServerResponse(int response)
    {
        if (response != LICENSED)
        {
            m_expansionFiles.clear();
        }
    }

    public int getExpansionURLCount()
    {
        return m_expansionFiles.size();
    }

    public String getExpansionURL(int index)
    {
        return m_expansionFiles.get(index).url;
    }

    public String getExpansionFileName(int index)
    {
        return m_expansionFiles.get(index).fileName;
    }

    public long getExpansionFileSize(int index)
    {
        return m_expansionFiles.get(index).fileSize;
    }
}
