package org.nordemex.NmgSystem;

/**
 * Annotation to indicate JNI function declaration, irrespective of modifier,
 * return and argument types.
 */
public @interface JniFunction
{
}
