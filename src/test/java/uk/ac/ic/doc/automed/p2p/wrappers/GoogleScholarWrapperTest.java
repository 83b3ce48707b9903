package uk.ac.ic.doc.automed.p2p.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * The scholar wrapper asks a results page served on this machine (a saved page of two results)
 * and turns it into tuples.
 */
public class GoogleScholarWrapperTest {

	@Test
	public void titleQueryGivesTheTuplesOfTheResultsPage() throws Exception {
		byte[] page;
		try (InputStream in = getClass().getResourceAsStream("/p2p/scholar.html")) {
			page = in.readAllBytes();
		}
		final StringBuilder asked = new StringBuilder();
		// Loopback with port 0 takes a free port; backlog 0 leaves the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets the same saved page; the request URI is recorded for the check below.
		server.createContext("/", ex -> {
			asked.append(ex.getRequestURI());
			// The exact byte count is sent as the length, so the wrapper reads the whole page.
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scholar";
			AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null,
				GoogleScholarWrapper.driverString, url, null, null);
			QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
			qpc.setRuntimeParameters(new RuntimeParameters());
			ASG result = w.executeSourceIQL(
				new ASG("[{h,t} | {h,t,a,p,y,c} <- <<scholar>>; t = 'integration']"), qpc, 0);

			// The title condition becomes as_q with its quotes kept, asking 5 results from the
			// start.
			assertTrue(asked.toString(), asked.toString().startsWith("/scholar?as_q='integration'&num=5&start=0"));
			assertEquals("[{'http://127.0.0.1/pub/1','Data integration: a theoretical perspective','M Lenzerini',"
				+ "'Proceedings of PODS',2002,42},{'http://127.0.0.1/pub/2','Schema mappings in peer networks',"
				+ "'A Smith, B Jones','Journal of Data',2005,7}]", result.toString());
		} finally {
			// Stopped with no delay, so the port is freed at once.
			server.stop(0);
		}
	}
}
