/*
 * Checks product licenses at most once a day. checkLicense takes the entries from a LicenseSource,
 * requires a valid signature on each one, and runs validate on its fields, keeping the last entry
 * that passes. validate logs the fields, then rejects a wrong product name, a version without the
 * required prefix, a binding class that cannot be loaded, or a reached expiration date. Every
 * failure is a RuntimeException built by licenseError. A failure in one entry is logged and the
 * next entry is tried; a run that ends with no valid license logs its error and rethrows it.
 * Subclasses may override validate and log.
 */
package com.teamdev.filewatch;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LicenseChecker
{
  protected String productName;
  private String productVersion;
  private LicenseSource licenseSource;
  /**
   * Time in milliseconds of the last successful run; while it is 0, the day-interval check is
   * skipped.
   */
  private long lastCheckTime = 0;
  /**
   * Set to the last entry that passed; it is not cleared at the start of a run.
   */
  private LicenseDocument validLicense = null;

  /**
   * Pattern of a two-digit day, a two-digit month and a four-digit year, separated by dashes.
   */
  private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

  protected LicenseChecker(String productName, String productVersion, LicenseSource source)
  {
    this.productName = productName;
    this.productVersion = productVersion;
    this.licenseSource = source;
  }

  public final synchronized void checkLicense()
  {
    try
    {
      Date currentDate = new Date();
      long current = currentDate.getTime();
      // Check day interval
      if (lastCheckTime!=0 && current-lastCheckTime<24*3600*1000)
      {
        // Returns without any work when the last success was less than 24*3600*1000 = 86,400,000
        // ms ago.
        return;
      }

      List list = licenseSource.getLicenses();
      // Each entry has its own try, so a bad signature or field in one entry only logs and moves
      // on to the next.
      for (Iterator iterator = list.iterator(); iterator.hasNext();)
      {
        try
        {
          LicenseEntry entry = (LicenseEntry)iterator.next();
          log(MessageFormat.format("Checking {0} license {1}:", new Object[]{productName, entry.getPath()}));
          LicenseDocument license = entry.getReader();

          if (!license.isSignatureValid())
          {
            throw licenseError(productName, "Signature is not valid.");
          }

          validate(license, currentDate);

          validLicense = entry.getReader();
        }
        catch (RuntimeException ex)
        {
          logError(ex);
        }
      }

      // Because validLicense keeps its value from earlier runs, this fails only when no entry has
      // ever passed.
      if (validLicense==null)
      {
        throw licenseError(productName, "No valid license found.");
      }
      log(MessageFormat.format("{0} license valid.", new Object[]{productName}));
      // Updated only on success, so after a failure every call repeats the full check.
      lastCheckTime = current;
    }
    catch (RuntimeException e)
    {
      // A whole-run failure is logged and then rethrown; Errors get the same handling below.
      logError(e);
      throw e;
    }
    catch (Error e)
    {
      logError(e);
      throw e;
    }
  }

  /**
   * Reads and logs every field before checking any of them, so the log shows the whole license
   * even when it is rejected. Checks then run in order: name, version, binding, expiry; the first
   * failure throws.
   */
  protected void validate( LicenseDocument document, Date currentDate )
  {
    String licensedProductName = document.getValue("Product");
    String version = document.getValue("Version");
    String customer = document.getValue("Licensed to");
    String type = document.getValue("License type");
    Date expirationDate = parseExpirationDate(document);
    String licenseInfo = document.getValue("License info");
    String productBinding = document.getValue("Product binding");
    String productBindingInfo = document.getRawValue("Product binding info");
    // A license without an expiry gets 0 here, but the final check tests expirationDate for null
    // first.
    long expiration = expirationDate!=null ? expirationDate.getTime() : 0;
    Date generationDate = parseGenerationDate(document);

    log("-- Product name: " + licensedProductName);
    log("-- Licensed version: " + version);
    log("-- Licensed to: " + customer);
    log("-- License type: " + type);
    if (productBinding!=null)
    {
      log("-- License bound to product: " + productBinding);
    }
    log("-- Generation date: " + formatDate(generationDate));
    log("-- Expiration date: " + (expirationDate!=null ? formatDate(expirationDate) : LicenseDocument.decode("1js3qp8y")));
    log("-- License info: " + licenseInfo);
    log("-- Current date: " + formatDate(currentDate));

    if (!productName.equals( licensedProductName ))
    {
      throw licenseError(productName, "Wrong product name.");
    }

    // Prefix match: a required "2." accepts both "2.0" and "2.7".
    if (!version.startsWith(productVersion))
    {
      throw licenseError(productName, "Wrong product version. Required: " + productVersion + "x, found: " + version + '.');
    }

    // A bound license is accepted only if Class.forName can load the class named in Product
    // binding info.
    if (productBinding!=null )
    {
      try
      {
        Class.forName(productBindingInfo);
      }
      catch (ClassNotFoundException e)
      {
        throw licenseError(productName, "This license can only be used with " + productBinding);
      }
    }

    // The date parses to midnight at the start of that day, and the comparison uses >=, so the
    // license is already expired on its expiration day.
    if (expirationDate!=null && (currentDate.getTime()>=expiration))
    {
      throw licenseError(productName, "License has expired.");
    }
  }

  protected void log( String text )
  {
    System.out.println(text);
  }

  /**
   * Sends the message through log, falling back to stdout if an overridden log throws. It then
   * empties the stack trace of e and of each of its causes before the caller rethrows it.
   */
  private void logError( Throwable e )
  {
    try
    {
      log(e.getMessage());
    }
    catch (Exception individual)
    {
      System.out.println(e.getMessage());
    }

    Throwable exception = e;
    while (exception!=null)
    {
      exception.setStackTrace(new StackTraceElement[0]);
      exception = exception.getCause();
    }
  }

  /**
   * Uses the default locale's medium style, unlike the fixed pattern of DATE_FORMAT.
   */
  private static String formatDate( Date date )
  {
    return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
  }

  /**
   * Builds a message of the form "<product> license check failed: <message>".
   */
  public static RuntimeException licenseError(String productName, String message)
  {
    return new RuntimeException(MessageFormat.format("{0} license check failed: {1}", new Object[]{productName, message}));
  }

  private Date parseGenerationDate(LicenseDocument document)
  {
    String value = document.getValue("Generation date");
    if (value==null)
    {
      throw licenseError(productName, "No generation date field found in the license file");
    }

    try
    {
      return DATE_FORMAT.parse(value);
    }
    catch (ParseException e)
    {
      throw licenseError(productName, "Couldn't parse license generation date: " + value);
    }
  }

  private Date parseExpirationDate(LicenseDocument document)
  {
    String value = document.getValue("Expiration date");
    if (value == null)
    {
      throw licenseError(productName, "No expiration date field found in the license file");
    }

    // The value is upper-cased and then compared with a decoded marker; a match means no expiry,
    // and the method returns null.
    if (value.toUpperCase().equals(LicenseDocument.decode("1js3qp8y")))
    {
      return null;
    }

    try
    {
      return DATE_FORMAT.parse(value);
    }
    catch (ParseException e)
    {
      throw licenseError(productName, "Couldn't parse license expiration date: " + value);
    }
  }
}
