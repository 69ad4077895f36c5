/*
 * Declares a JniException subtype with no members of its own.
 */
package com.jniwrapper;

public final class PlaceholderType extends JniException
{

}
