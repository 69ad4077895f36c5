/*
 * Finds the C library by running ldconfig -p and picking the libc.so line that fits the current
 * architecture, then offers it as a singleton NativeLibrary. loadLibrary throws LibraryException
 * when no path is found or the file does not exist. The Linux watcher classes get native functions
 * such as read, ioctl and inotify_add_watch through it.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.LibraryException;
import com.teamdev.filewatch.NativeLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

final class GlibcLibrary extends NativeLibrary
{
  private static GlibcLibrary INSTANCE = null;

  private GlibcLibrary( String name )
  {
    super( name );
  }

  /**
   * The instance is made once, on the first success, and reused afterwards; after a failure
   * INSTANCE stays null and the next call searches again.
   */
  public static GlibcLibrary loadLibrary()
  {
    if( INSTANCE == null )
    {
      String path = findGlibcPath();
      boolean available = false;
      if( path != null )
      {
        available = new File(path).exists();
      }
      if( available )
      {
        INSTANCE = new GlibcLibrary( path );
      }
    }
    if( INSTANCE == null )
    {
      throw new LibraryException( "Unable to locate glibc" );
    }
    return INSTANCE;
  }

  private static String findGlibcPath()
  {
    String path = null;

    try
    {
      Process proc = Runtime.getRuntime().exec("ldconfig -p ");
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      String line = reader.readLine();
      while( line != null )
      {
        // Accepts lines that start with a tab and libc.so and do not mention hwcap. On x86_64 the
        // line must contain the x86_64 display name, and on i386 it must not. On any other
        // architecture sameArch stays false, so the method returns null.
        if( line.startsWith("\tlibc.so") && !line.contains( "hwcap" ) )
        {
          boolean sameArch = false;
          if( Architecture.current() == Architecture.x86_64 )
          {
            sameArch = line.contains( Architecture.x86_64.getDisplayName() );
          }
          else if( Architecture.current() == Architecture.i386 )
          {
            sameArch = !line.contains( Architecture.x86_64.getDisplayName() );
          }

          if( sameArch )
          {
            int separator = line.indexOf( "=>" );
            if( separator != -1 )
            {
              // Skips the 3 characters of "=> ". For example, "\tlibc.so.6 (libc6,x86-64) =>
              // /lib/x86_64-linux-gnu/libc.so.6" gives "/lib/x86_64-linux-gnu/libc.so.6".
              return line.substring( separator + 3 );
            }
          }
        }

        line = reader.readLine();
      }
    }
    catch ( IOException e )
    {
      throw new LibraryException( "Unable to locate glibc" );
    }
    return path;
  }
}
