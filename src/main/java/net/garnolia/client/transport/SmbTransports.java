package net.garnolia.client.transport;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.util.SmbLog;

/**
 * Factory that turns a transport selection ({@link SmbConfig#transport()}) into a concrete
 * {@link SmbTransport}: {@link Transport} for {@link SmbTransportType#TCP} and
 * {@code net.garnolia.client.transport.QuicTransport} for {@link SmbTransportType#QUIC} (resolved
 * reflectively, so a missing QUIC stack only fails when QUIC is selected).
 */
public final class SmbTransports
{
  private static final SmbLog LOG = SmbLog.of(SmbTransports.class);

  /** QUIC transport implementation; resolved reflectively — see class doc. */
  private static final String QUIC_TRANSPORT = "net.garnolia.client.transport.QuicTransport";

  private SmbTransports() {}

  /**
   * Builds the right transport for the configured {@link SmbConfig#transport()}.
   *
   * @param host   target host (name or literal IP)
   * @param port   port for {@link SmbTransportType#TCP}; for {@link SmbTransportType#QUIC} a port
   *               of 445 means "use the QUIC default" (443)
   * @param config client configuration; drives transport selection and all transport defaults
   * @return an unconnected {@link SmbTransport} ready for {@link SmbTransport#connect}
   * @throws IOException if the QUIC transport is requested but its stack is not on the
   *                     classpath, or if constructing the QUIC transport fails
   */
  public static SmbTransport create(String host, int port, SmbConfig config) throws IOException
  {
    final SmbTransportType type = config.transport();
    // Any type other than QUIC builds the TCP transport, so no QUIC class is touched here.
    if (type != SmbTransportType.QUIC)
    {
      return new Transport(host, port, config);
    }

    //  QUIC is UDP: re-target the Direct-TCP default (445) to the QUIC default
    final int qport = port == SmbTransportType.TCP.defaultPort()
        ? type.defaultPort() : port;
    if (qport != port)LOG.debug("QUIC selected with the Direct TCP default port; using UDP {0} instead", qport);
    return createQuic(host, qport, config);
  }

  /**
   * Reflectively constructs {@code net.garnolia.client.transport.QuicTransport} via its
   * {@code (String, int, SmbConfig)} constructor, converting failures to {@link IOException}s.
   *
   * @param host   target host (name or literal IP)
   * @param port   QUIC (UDP) port to connect to
   * @param config client configuration forwarded to the QUIC transport
   * @return an unconnected {@link SmbTransport} instance
   * @throws IOException if the QUIC classes are absent, the transport constructor throws an
   *                     {@code IOException}, or construction otherwise fails
   * @throws RuntimeException forwarded unchecked if the transport constructor throws one
   */
  private static SmbTransport createQuic(String host, int port, SmbConfig config) throws IOException
  {
    try
    {
      // Loading by name keeps this class free of any compile-time link to the QUIC stack, so it
      // loads without those classes.
      final Class<?> cls = Class.forName(QUIC_TRANSPORT);
      final Constructor<?> ctor = cls.getConstructor(String.class, int.class, SmbConfig.class);
      return (SmbTransport)ctor.newInstance(host, port, config);
    }
    catch (ClassNotFoundException | NoClassDefFoundError e)
    {
      throw new IOException("SMB over QUIC needs the QUIC stack on the classpath: "
          + QUIC_TRANSPORT + " and the net.quic.* classes it uses are missing", e);
    }
    catch (InvocationTargetException e)
    {
      final Throwable c = e.getCause();
      // IOException and RuntimeException from the constructor are thrown again as they are, so its
      // argument checks surface unchanged.
      if (c instanceof IOException)throw (IOException)c;
      if (c instanceof RuntimeException)throw (RuntimeException)c;
      // Any other cause, such as an Error, is wrapped in an IOException.
      throw new IOException("could not create the QUIC transport to " + host + ":" + port, c);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IOException("could not create the QUIC transport to " + host + ":" + port, e);
    }
  }
}
