package com.teamdev.filewatch;

import java.util.List;

/**
 * Supplies candidate licenses; the checker tries every entry in list order.
 */
public interface LicenseSource
{
  /**
   * @return collection of {@link LicenseEntry}
   */
  List getLicenses();
}
