/*
 * Builds the two Cresendo find-successor messages, a request and its reply, each tagged with the
 * matching Tag number and carrying its arguments as the Serializable payload.
 */
package uk.ac.ic.doc.automed.p2p.routing;

import java.io.Serializable;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;

import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;

public class CresendoMessageFactory {

	public static Message getReqFindSuccessorMessage(IDAddressPair src, ID id, String[] domainLevelsFromCurrent){
		int tag = Tag.REQ_FIND_SUCCESSOR.getNumber();
		// The domain levels are appended as a second payload element only when given; otherwise
		// the payload holds just the target ID.
		if(domainLevelsFromCurrent!=null)
			return new Message(src, tag, new Serializable[]{id, domainLevelsFromCurrent});
		else
			return new Message(src, tag, new Serializable[]{id});			
	}
	
	public static Message getRepFindSuccessorMessage(IDAddressPair src, IDAddressPair[] successors){
		int tag = Tag.REP_FIND_SUCCESSOR.getNumber();
		// The successors array itself becomes the payload, one element per successor pair.
		return new Message(src, tag, (Serializable[]) successors);
	}
	
}
