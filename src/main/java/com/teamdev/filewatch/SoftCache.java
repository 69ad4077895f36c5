/*
 * A HashMap that stores each value inside a SoftReference, so the garbage collector can reclaim
 * cached values when memory runs short. put and get wrap and unwrap values while holding a lock on
 * the map, and get drops an entry whose value has been cleared.
 */
package com.teamdev.filewatch;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class SoftCache extends HashMap
{
  public final Object put( Object key, Object value )
  {
    SoftReference ref;
    if( value != null )
    {
      ref = new SoftReference(value);
      synchronized( this )
      {
        // Returns the previous value unwrapped, or null if there was none or it had already been
        // reclaimed.
        ref = (SoftReference)super.put( key, ref );
      }
    }
    else
    {
      synchronized( this )
      {
        ref = (SoftReference)super.put( key, null );
      }
    }

    if( ref != null )
    {
      return ref.get();
    }
    else
    {
      return null;
    }
  }

  public final Object get( Object key )
  {
    // Retrieve a value from the hashtable.

    synchronized( this )
    {
      SoftReference ref = (SoftReference)super.get( key );
      if( ref == null )
      {
        // Not in cache.
        return null;
      }
      else
      {
        // Found in cache.
        Object result = ref.get();
        // A cleared reference reads as a miss, and its key is removed so the map does not keep
        // dead entries.
        if( result == null )
        {
          // But it could have been reclaimed.
          remove( key );
        }
        return result;
      }
    }
  }
}
