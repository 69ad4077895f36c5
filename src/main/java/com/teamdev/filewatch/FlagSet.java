/*
 * Keeps a set of flags in one 64-bit long. Callers can switch single flags on or off by mask, or
 * read and write a run of bits between two inclusive positions.
 */
package com.teamdev.filewatch;

public class FlagSet
{
  private long bits = 0;

  public FlagSet()
  {
  }

  public FlagSet( long bits )
  {
    this.bits = bits;
  }

  public final long getBits()
  {
    return bits;
  }

  public final void setFlag( long flag, boolean setFlag )
  {
    if( setFlag )
    {
      bits |= flag;
    }
    else
    {
      bits &= ~flag;
    }
  }

  public String toString()
  {
    return new StringBuffer("FlagSet: [").append(Long.toBinaryString(bits)).append(']').toString();
  }

  /**
   * Masks the inclusive run start..end and shifts it down to bit 0. For example, bits 0b110100
   * with start 2 and end 4 give 0b10100 >> 2 = 0b101 = 5. The cast keeps only the low 32 bits.
   */
  public final int getRange( int start, int end ) // inclusive
  {
    if( start < 0 || start > end || end > 64 )
    {
      throw new RuntimeException( "Incorrect range of bits." );
    }
    long mask = rangeMask( start, end );
    return (int)((bits & mask) >> start);
  }

  /**
   * ORs value, shifted up to start and cut by the range mask, into bits; bits outside the range
   * are left as they are.
   */
  public final void setRange( int start, int end, long value )
  {
    long mask = rangeMask( start, end );
    bits |= (value << start) & mask;
  }

  /**
   * Shifts in one bit at a time, end-start+1 times, then moves the run up to start. For start 2
   * and end 4 the loop gives 0b111 and the mask is 0b11100.
   */
  private static long rangeMask( int start, int end )
  {
    long mask = 0;

    for( int i = end-start+1; i > 0; i-- )
    {
      mask = (mask << 1) | 1;
    }

    return mask << start;
  }
}
