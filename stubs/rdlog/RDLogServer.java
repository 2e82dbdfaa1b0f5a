// Stand-in for the RD log server, which can't be had here: it listens on this machine at the
// address that R.string.rd_url names, records and prints each log path requested under /rd/,
// and answers OK. Start it alone with: java stubs/rdlog/RDLogServer.java
package rdlog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RDLogServer
{
	public static final int PORT = 18089;
	public final BlockingQueue<String> logs = new LinkedBlockingQueue<String>();
	private final HttpServer server;
	
	public RDLogServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/rd/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/rd/".length());
			System.out.println("RD log: " + path);
			logs.add(path);
			byte[] ok = "OK".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
	}
	
	public void stop(){
		server.stop(0);
	}
	
	public static void main(String[] args) throws IOException {
		new RDLogServer();
		System.out.println("RD log server on port " + PORT);
	}
}
