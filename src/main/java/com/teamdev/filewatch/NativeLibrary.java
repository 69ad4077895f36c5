/*
 * Wraps a JNIWrapper Library named at construction. The library is loaded on first use, and
 * Function lookups are kept in a SoftCache, so repeated lookups skip the library until the garbage
 * collector clears an entry.
 */
package com.teamdev.filewatch;

import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;

public class NativeLibrary
{
  private SoftCache functionCache = new SoftCache();
  private String libraryName;
  private Library library;

  public NativeLibrary( String name )
  {
    if( name == null || "".equals( name ) )
    {
      throw new IllegalArgumentException( "Library name must not be be emtpy or null." );
    }
    libraryName = name;
  }

  /**
   * Creates and loads the Library on the first call only; later calls return the same object.
   */
  private Library loadLibrary()
  {
    if( library == null )
    {
      if( libraryName == null || "".equals( libraryName ))
      {
        throw new IllegalStateException( "Library name is not configured." );
      }
      library = new Library( libraryName );
      library.load();
    }
    return library;
  }

  public final Function getFunction( String name )
  {
    Function result = (Function)functionCache.get( name );
    if( result != null )
    {
      return result;
    }

    result = loadLibrary().getFunction( name );

    // A null lookup is not cached, so a function that was not found is searched for again on every
    // call.
    if( result != null )
    {
      functionCache.put( name, result );
    }
    return result;
  }

  public final void bindFunction( String variableName, Parameter value )
  {
    loadLibrary().linkVariable( variableName, value );
  }
}
