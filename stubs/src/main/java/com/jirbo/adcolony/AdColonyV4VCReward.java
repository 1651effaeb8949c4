// Stand-in for AdColony's reward (com.jirbo.adcolony): what a rewarded view earned. The stand-in
// has no rewarded zones, so it makes none.
package com.jirbo.adcolony;

public abstract class AdColonyV4VCReward
{
    public abstract boolean success();

    public abstract String name();

    public abstract int amount();
}
