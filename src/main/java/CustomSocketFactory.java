/*
 * A socket factory whose sockets always bypass any proxy: each create method builds a Socket with
 * Proxy.NO_PROXY, optionally binds it to a given local address, then connects it to the target.
 * The no-argument variant returns an unconnected socket for the caller to connect. The static
 * getDefault hides the inherited one and returns the JDK's default factory, not an instance of
 * this class.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

public class CustomSocketFactory extends SocketFactory {

	  @Override
	  public Socket createSocket() {
	    // Left unconnected; the caller must call connect on it.
	    return new Socket(Proxy.NO_PROXY);
	  }

	  @Override
	  public Socket createSocket(InetAddress host, int port) throws IOException {
		    Socket aSocket = new Socket(Proxy.NO_PROXY);
	        InetSocketAddress address = new InetSocketAddress(host, port);
	        aSocket.connect(address);
	        return aSocket;
	    }

	  @Override
	  public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
	        Socket aSocket = new Socket(Proxy.NO_PROXY);
	        InetSocketAddress address1 = new InetSocketAddress(host, port);
	        InetSocketAddress address2 = new InetSocketAddress(localAddress, localPort);
	        // Binding has to happen before connect; once connected the socket already has an
	        // ephemeral local address and a later bind throws.
	        aSocket.bind(address2);
	        aSocket.connect(address1);
	        return aSocket;
	  }

	  @Override
	  public Socket createSocket(String host, int port) throws IOException {
		    Socket aSocket = new Socket(Proxy.NO_PROXY);
	        // This constructor resolves the host name; if resolution fails the address is
	        // unresolved and connect throws UnknownHostException.
	        InetSocketAddress address = new InetSocketAddress(host, port);
	        aSocket.connect(address);
	        return aSocket;
	  }

	  @Override
	  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		  Socket aSocket = new Socket(Proxy.NO_PROXY);
	        InetSocketAddress address1 = new InetSocketAddress(host, port);
	        InetSocketAddress address2 = new InetSocketAddress(localHost, localPort);
	        aSocket.bind(address2);
	        aSocket.connect(address1);
	        return aSocket;
		  }

    /**
     * Being static, this hides SocketFactory.getDefault rather than overriding it, so it yields
     * the JDK default factory and none of the NO_PROXY behaviour above.
     */
    public static SocketFactory getDefault() {
    	return (SocketFactory.getDefault());
    }

}
