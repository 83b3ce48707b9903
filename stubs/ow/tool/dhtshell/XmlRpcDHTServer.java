// Plain stand-in for Overlay Weaver's XML-RPC/web server of the DHT shell (ow.tool.dhtshell.
// XmlRpcDHTServer), which no registry serves: it answers HTTP GET on this machine's loopback
// address with a status page of the node (address, routing table, keys held); no XML-RPC calls.
package ow.tool.dhtshell;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import ow.dht.DHT;
import ow.tool.util.shellframework.Interruptible;
import ow.util.HTMLUtil;

public class XmlRpcDHTServer implements Interruptible {
	private final DHT dht;
	private HttpServer server;

	public XmlRpcDHTServer(DHT dht) {
		this.dht = dht;
	}

	public String start(int port, int threads) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newFixedThreadPool(Math.max(1, threads)));
		server.createContext("/", exchange -> {
			StringBuilder sb = new StringBuilder("<html><body>\n<h3>")
				.append(HTMLUtil.stringInHTML(String.valueOf(dht.getSelfIDAddressPair()))).append("</h3>\n")
				.append("<pre>").append(HTMLUtil.stringInHTML(dht.getRoutingTableString())).append("</pre>\n<h4>Keys</h4>\n<ul>\n");
			for (Object k : dht.getLocalKeys())
				sb.append("<li>").append(k).append(": ").append(HTMLUtil.stringInHTML(String.valueOf(dht.getValueLocally((ow.id.ID) k)))).append("</li>\n");
			byte[] body = sb.append("</ul>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void interrupt() {
		if (server != null)
			server.stop(0);
	}
}
