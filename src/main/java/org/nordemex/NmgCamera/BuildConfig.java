package org.nordemex.NmgCamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean RELEASE = true;
}
