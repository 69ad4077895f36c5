/*
 * Runtime exception subtype of BaseRuntimeException that has only the implicit no-argument
 * constructor.
 */
package com.jniwrapper;

public final class NativeError extends BaseRuntimeException{
    
}
