/*
 * Writes P-Grid search events to a given output stream, one text block per event, each prefixed
 * with "[ResultListenerPGrid]" and a line break.
 */
package uk.ac.ic.doc.automed.p2p.son;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

import p2p.basic.GUID;
import p2p.index.IndexEntry;
import p2p.index.events.SearchListener;

public class ResultListenerPGrid implements SearchListener {

	private OutputStream _out;
	
	public ResultListenerPGrid(OutputStream out){
		_out = out;
	}

		@Override
		public void newSearchResult(GUID guid, Collection results) {
			StringBuffer sb = new StringBuffer("\nNEW search result received:\n");
			Iterator it = results.iterator();
			while (it.hasNext()) {
				IndexEntry item = (IndexEntry) it.next();
				// Each result line gives the answering peer's key range, IP and port, followed by
				// the entry's key and data.
				String p = "Peer: [range:" + item.getPeer().getKeyRange().getMin() + "," + item.getPeer().getKeyRange().getMax() + "]/" 
				+ item.getPeer().getIP().toString() + ":" + item.getPeer().getPort();
				sb.append(p + "\n --> item [" + item.getKey() + "]: " + (item.getData()).toString()).append("\n");
			}
			write(sb.toString());
		}

		@Override
		public void noResultsFound(GUID guid) {
			write("No results found for query " + guid);

		}

		public void searchFailed(GUID guid) {
			write("Failed to search query " + guid);
		}

		public void searchFinished(GUID guid) {
			write("++++++++END search '" + guid+"'");
		}

		public void searchStarted(GUID guid, String message) {
			write("++++++++START search '" + guid + "'"+"\nmessage:"+ message);
		}
		
		
		protected void write(String str){
			// A PrintStream gets println. Any other stream gets the text's bytes in the platform
			// default charset, with no trailing newline and no flush, and write errors are only
			// printed.
			if (_out instanceof PrintStream){
				((PrintStream) _out).println("[ResultListenerPGrid] \n"+ str);				
			}else {
				try {
					_out.write(new String("[ResultListenerPGrid] \n"+ str).getBytes());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}
