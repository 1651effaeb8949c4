// Stand-in for Google Play services' Api (play-services-base): names an API a GoogleApiClient is
// built with. The stand-ins serve every API they have, so it carries nothing more.
package com.google.android.gms.common.api;

public final class Api
{
}
