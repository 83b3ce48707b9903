/*
 * Tests the scholar wrapper against an HTTP server on the loopback address, which serves a given
 * results page. ask records the request path and query the wrapper sends and returns the resulting
 * tuples as text. One test uses a saved page of two results. The other uses an inline page where
 * one result has no citation count and one author has an apostrophe.
 */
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

	/** Serves page, asks the wrapper for the titled results and gives the tuples; asked gets the request. */
	private static String ask(byte[] page, StringBuilder asked) throws Exception {
		// Port 0 picks a free port; a backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request's URI is appended to asked, and the whole page is sent back with status 200
		// and its exact length.
		server.createContext("/", ex -> {
			asked.append(ex.getRequestURI());
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scholar";
			// The wrapper is chosen by GoogleScholarWrapper.driverString and pointed at the local
			// /scholar path.
			AutoMedWrapper w = AutoMedWrapper.selectNewAutoMedWrapper(null, null, null,
				GoogleScholarWrapper.driverString, url, null, null);
			QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
			qpc.setRuntimeParameters(new RuntimeParameters());
			return w.executeSourceIQL(
				new ASG("[{h,t} | {h,t,a,p,y,c} <- <<scholar>>; t = 'integration']"), qpc, 0).toString();
		} finally {
			// The server is stopped in finally, so its port is released even when the wrapper
			// throws.
			server.stop(0);
		}
	}

	@Test
	public void titleQueryGivesTheTuplesOfTheResultsPage() throws Exception {
		byte[] page;
		try (InputStream in = getClass().getResourceAsStream("/p2p/scholar.html")) {
			page = in.readAllBytes();
		}
		final StringBuilder asked = new StringBuilder();
		String result = ask(page, asked);
		// The title goes out quoted as as_q, with num=5 and start=0. startsWith allows further
		// parameters after these.
		assertTrue(asked.toString(), asked.toString().startsWith("/scholar?as_q='integration'&num=5&start=0"));
		// The tuple fields are link, title, authors, venue, year and citation count; year and
		// count are unquoted numbers.
		assertEquals("[{'http://127.0.0.1/pub/1','Data integration: a theoretical perspective','M Lenzerini',"
			+ "'Proceedings of PODS',2002,42},{'http://127.0.0.1/pub/2','Schema mappings in peer networks',"
			+ "'A Smith, B Jones','Journal of Data',2005,7}]", result);
	}

	@Test
	public void aResultWithoutCitationsOrWithAQuoteKeepsItsOwnFields() throws Exception {
		// The first result has no "Cited by" link and an apostrophe in its author; the second has
		// "Cited by 7".
		String page = "<html><body><table><tr><td>Results 1 - 2 of about 2 for x</td></tr></table>"
			+ "<p class=\"g\"><span class=\"w\"><a href=\"http://127.0.0.1/pub/1\">Peers</a></span>"
			+ "<br><span class=\"a\">A O'Brien - Journal of Data, 2004</span></p>"
			+ "<p class=\"g\"><span class=\"w\"><a href=\"http://127.0.0.1/pub/2\">Mappings</a></span>"
			+ "<br><span class=\"a\">B Jones - Journal of Data, 2005</span>"
			+ "<br><a class=\"fl\" href=\"/cites?2\">Cited by 7</a></p></body></html>";
		// The apostrophe in O'Brien comes back as ?. The missing count becomes 'NULL', while 7
		// stays a number.
		assertEquals("[{'http://127.0.0.1/pub/1','Peers','A O?Brien','Journal of Data',2004,'NULL'},"
			+ "{'http://127.0.0.1/pub/2','Mappings','B Jones','Journal of Data',2005,7}]",
			ask(page.getBytes("UTF-8"), new StringBuilder()));
	}
}
