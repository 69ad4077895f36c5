package branevik.handlers;

import com.branevik.client.TrustManagerCustom;
import com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the file-transfer server's trust-all TLS socket factory (the server is a host
 * program that is not here). The mail stores name it in mail.*.ssl.socketFactory.class when
 * acceptAnyCert is set and make it through getDefault(): any certificate and any server name are
 * accepted.
 */
public class SSLSocketFactoryLDAP extends StrictValidatingSSLSocketFactory {

	SSLSocketFactoryLDAP(SSLContext context) {
		super(context.getSocketFactory(), false);
	}

	public static SocketFactory getDefault() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustManagerCustom() }, null);
			return new SSLSocketFactoryLDAP(context);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
