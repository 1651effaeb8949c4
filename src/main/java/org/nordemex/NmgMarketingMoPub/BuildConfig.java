package org.nordemex.NmgMarketingMoPub;

public class BuildConfig
{
  public static final boolean DEBUG   = false;
  public static final boolean RELEASE = true;
}
