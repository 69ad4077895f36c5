/*
 * Empty marker interface that declares no methods and only tags implementing types.
 */
package com.jniwrapper;

public interface Marker2 {
}
