package uk.ac.ic.doc.automed.p2p.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MessageFactory;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Some useful methods that are heavily used. 
 */
public class Util {

	static MessageFactory factory = MessageFactory.newInstance();
	
	/**
	 * Generates a standard error message and outputs it into the specified OutputStream.
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param os the OutputStream to write the error message
	 * @throws IOException
	 */
	public static void outputErrorMessage(AbstractMessage request, OutputStream os) throws IOException{
		Util.outputErrorMessage(request, null, os);
	}
	
	/**
	 * Generates a standard error message and outputs it into the specified ResponseHandler objet.
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param output the ResponseHandler object which will be used to output the error message
	 * @throws CommunicationException
	 */
	public static void outputErrorMessage(AbstractMessage request, ResponseHandler output) throws CommunicationException {
		Util.outputErrorMessage(request, null, output);
	}
	
	/**
	 * Writes to a file in the working directory named after the current time in milliseconds.
	 * Returns null on any failure.
	 */
	public static File writeInFile(AbstractMessage message){
		try {
			File file = new File(new Date().getTime()+".xml");
			OutputStream out = new FileOutputStream(file);
			message.serialise(out);
			out.close();
			return file;
		} catch (Exception e) {
			Logger.error(e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Generates an error message and outputs it into the OutputStream.
	 *  
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the error/failure. Can be null
	 * @param os the OutputStream to write the error message
	 * @throws IOException
	 */
	public static void outputErrorMessage(AbstractMessage request, String msg, OutputStream os) throws IOException{
		Util.outputUnsuccessfulMessage(request, msg, "error", os);
	}
	
	/**
	 * Generates an error message and outputs it into the specified ResponseHandler
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the error/failure. Can be null
	 * @param output the ResponseHandler object which will be used to output the error message
	 * @throws CommunicationException
	 */
	public static void outputErrorMessage(AbstractMessage request, String msg, ResponseHandler output) throws CommunicationException {
		Util.outputUnsuccessfulMessage(request, msg, "error", output);
	}
	
	/**
	 * Generates a "fail" message and writes it into the OutputStream
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the failure. Can be null
	 * @param os the OutputStream to write the "fail" message
	 * @throws IOException
	 */
	public static void outputFailMessage(AbstractMessage request, String msg, OutputStream os) throws IOException{
		Util.outputUnsuccessfulMessage(request, msg, "fail", os);
	}
	
	/**
	 * Falls back to a fixed description when the caller gives none.
	 */
	public static void outputFailMessage(AbstractMessage request, OutputStream os) throws IOException{
		Util.outputUnsuccessfulMessage(request, "Failed to implement the operation", "fail", os);
	}
	
	/**
	 * Generates a "fail" message and writes it into the specified ResponseHandler
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the failure. Can be null
	 * @param output the ResponseHandler object which will be used to output the "fail" message
	 * @throws CommunicationException
	 */
	public static void outputFailMessage(AbstractMessage request, String msg, ResponseHandler output) throws CommunicationException{
		Util.outputUnsuccessfulMessage(request, msg, "fail", output);
	}
	
	public static void outputFailMessage(AbstractMessage request, ResponseHandler output) throws CommunicationException{
		Util.outputUnsuccessfulMessage(request, "Failed to implement the operation", "fail", output);
	}
	
	/**
	 * Generates a "fail"/"error" message and outputs in the OutputStream.
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the error/failure. Can be null
	 * @param performative either "error" or "fail", depending on what we need. 
	 * @param os the OutputStream to write the "fail" message
	 * @throws IOException
	 */
	public static void outputUnsuccessfulMessage(AbstractMessage request, String msg, String performative, OutputStream os) throws IOException{
		// The reply is built from the request before anything is written to the stream.
		AbstractMessage reply = Util.getUnsuccessfulMessage(request, msg, performative);
		reply.serialise(os);
	}
	
	/**
	 * Generates a "fail"/"error" message and writes it into the specified ResponseHandler object
	 * 
	 * @param request the request message for which we send back an error message. Can be null.
	 * @param msg additional textual description of the error/failure. Can be null
	 * @param performative either "error" or "fail", depending on what we need. 
	 * @param output the ResponseHandler object which will be used to output the "fail" message
	 * @throws CommunicationException
	 */
	public static void outputUnsuccessfulMessage(AbstractMessage request, String msg, String performative, ResponseHandler output) throws CommunicationException{
		AbstractMessage reply = Util.getUnsuccessfulMessage(request, msg, performative);
		output.serialiseOutput(reply);
	}
	
	public static void outputConfirm(String reqId, OutputStream os) throws IOException{
		String any = "any";
		String ok = "confirm";
		Map content = new HashMap();
		try{
			// The confirm reply carries only the request id. Sender, receiver and context are all
			// "any". If the message cannot be built, the error is logged and nothing is written.
			AbstractMessage reply = new AbstractMessage(ok, reqId, any, any, any, content);
			reply.serialise(os);
		}catch(MalformedMessageException mme){Logger.error(mme);}
	}
	
	public static void outputConfirm(String reqId , ResponseHandler output) throws CommunicationException{
		String any = "any";
		String ok = "confirm";
		Map content = new HashMap();
		try{
			AbstractMessage reply = new AbstractMessage(ok, reqId, any, any, any, content);
			output.serialiseOutput(reply);
		}catch(MalformedMessageException mme){Logger.error(mme);}
	}
	
	/**
	 * Same as the two-argument form, but the caller's content map is sent as it is.
	 */
	public static void outputConfirm(String reqId, Map content, OutputStream os) throws IOException{
		String any = "any";
		String ok = "confirm";
		try{
			AbstractMessage reply = new AbstractMessage(ok, reqId, any, any, any, content);
			reply.serialise(os);
		}catch(MalformedMessageException mme){Logger.error(mme);}
	}
	
	public static void outputConfirm(String reqId , Map content , ResponseHandler output) throws CommunicationException{
		String any = "any";
		String ok = "confirm";
		try{
			AbstractMessage reply = new AbstractMessage(ok, reqId, any, any, any, content);
			output.serialiseOutput(reply);
		}catch(MalformedMessageException mme){Logger.error(mme);}
	}
	
	public static AbstractMessage getMessageFromInput(InputStream inputStream) {
		Document document = XmlHandler.parseInputStream(inputStream);
		try {
			// Returns null if the parsed document is not a well-formed message. Debug output is
			// printed only at section debug level 3,1.
			AbstractMessage am = factory.buildMessage(document);
			if (STR.atSectionDebugLevel(3,1)) {
				System.out.println("Received");
				System.out.println(am);
			}
			return am;
		} catch (MalformedMessageException e) {
			Logger.error(e);
			return null;
		}
	}
	
	public static AbstractMessage getRegisterRequest(String name, int port){
		Map content = new HashMap();
		content.put("name", name);
		// The port is stored as an Integer, not a String, so readers of this field cannot use
		// getNotNullString on it.
		content.put("port", new Integer(port));
		try {
			// The peer name is used both as the sender and as the "name" content entry.
			return new AbstractMessage("advertise", newID(), name, "registry", "peer", content);
		} catch (MalformedMessageException e) {
			Logger.error("Unexpected error", e);
			return null;
		}
	}

	public static AbstractMessage getUnregisterRequest(String name) {
		Map content = new HashMap();
		content.put("name", name);
		try {
			// Unregistering uses the same "advertise" performative as registering and differs only
			// by the "unregister_peer" context.
			return new AbstractMessage("advertise", newID(), name, "registry", "unregister_peer", content);
		} catch (MalformedMessageException e) {
			Logger.error("Unexpected error", e);
			return null;
		}
	}
	
	public static AbstractMessage getPortRequest(String peerName){
		Map content = new HashMap();
		content.put("name", peerName);
		try {
			// The sender is "any" because this request is addressed only to the registry.
			return new AbstractMessage("ask", newID(), "any", "registry", "port", content);
		} catch (MalformedMessageException e) {
			Logger.error("Unexpected error", e);
			return null;
		}
	}
	
	/**
	 * A method to help generate the ADVERTISE messages sent to other peers.
	 * 
	 * @param sender the sender of the message
	 * @param receiver the recipient of the message
	 * @param context the context of the message
	 * @param content the content of the message
	 * @return an ADVERTISE message with the param values
	 */
	public static AbstractMessage getAdvertiseRequest(String sender, String receiver, String context, Map content){
		return Util.getMessage("advertise", sender, receiver, context, content);
	}
	
	/**
	 * A method to help generate the messages used to ask for a pathway to the source
	 * of the specfied schema. 
	 * @param schema the name of the schema for which a pathway is asked
	 * @param sender the sender of the message
	 * @param receiver the recipient of the message
	 * @return an ASK message with  context "pathway"
	 */
	public static AbstractMessage getPathwayToSourceRequest(String schema,  String sender, String receiver){
		Map content = new HashMap();
		content.put("schema", schema);
		return Util.getAskRequest(sender, receiver, "pathway", content);
	}
	
	public static AbstractMessage getPathwayToSourceAbstractRequest(String schema,  String sender, String receiver){
		Map content = new HashMap();
		content.put("schema", schema);
		return Util.getAskRequest(sender, receiver, "pathway_abstract", content);
	}
	
	/**
	 * A method to help generate the message used to ask for a pathway 
	 * between the first specified schema and the second specified schema.
	 * @param fromSchame the source schema of the pathway
	 * @param toSchema the target schema of the pathway
	 * @param sender the sender of the message
	 * @param receiver the receiver of the message
	 * @return a RECOMMEND_ONE message with "pathway" as context
	 */
	public static AbstractMessage getPathwayRequest(String fromSchame, String toSchema, String sender, String receiver){
		Map content = new HashMap();
		content.put("from_schema", fromSchame);
		content.put("to_schema", toSchema);
		return Util.getRecommendOneRequest(sender, receiver, "pathway", content);
	}
	
	/**
	 * A method to create messages used to send queries
	 * @param schema the schema of the query
	 * @param query the query string
	 * @param sender the sender of the query (or the message)
	 * @param receiver the receiver of the query (or the message)
	 * @return an ASK message with query context
	 */
	public static AbstractMessage getQueryRequest(String schema , String query , String sender, String receiver) {
		Map content = new HashMap();
		content.put("schema", schema);
		content.put("query", query);
		return getAskRequest(sender, receiver, "query", content);
	}

	/**
	 * A method to create messages used to request list of stored schemas from an SR peer
	 * @param schemaType the type of the schemas to list
	 * @param sender the peer that sends the ask message
	 * @param receiver the receive of the ask message
	 * @return an ASK message 
	 */
	public static AbstractMessage getSchemaListRequest(String schemaType , String sender, String receiver) {
		Map content = new HashMap();
		content.put("schema_type", schemaType);
		return Util.getAskRequest(sender, receiver, "exec_schema_list", content);
	}
	
	public static AbstractMessage getPublishSchemaRequest(String schemaName , String desc , String sender, String receiver) {
		Map content = new HashMap();
		content.put("schema", schemaName);
		content.put("description", desc);
		return getAskRequest(sender, receiver, "exec_publish_schema", content);
	}

	public static AbstractMessage getPublishKeywordsRequest(String keywordsCollection , String sender, String receiver) {
		Map content = new HashMap();
		content.put("keywords", keywordsCollection);
		return getAdvertiseRequest(sender, receiver, "publish_keywords", content);
	}
	
	public static AbstractMessage getWrapSchemaRequest(String schemaName , String sender, String receiver) {
		Map content = new HashMap();
		content.put("schema", schemaName);
		return getAskRequest(sender, receiver, "exec_wrap_schema", content);
	}
	
	
	public static AbstractMessage getQueryResultMessage(AbstractMessage request , Map content) {
		try {
			// The reply keeps the request id and context and swaps sender and receiver, so the
			// requester can match it to its ask.
			AbstractMessage msg = 
				new AbstractMessage("tell", request.getRequestId() 
						, request.getReceiver() , request.getSender() , 
						request.getContext() , content);
			return msg;
		}catch(MalformedMessageException mme) {
				Logger.error("Failed to create query result message due to "+mme.getMessage(), mme);
			return null;
		}
	}
	
	/**
	 * A method to help generate the message used to ask for a schema's details
	 * @param schema the GUID of the schema we ask from
	 * @param sender the sender of the message/query
	 * @param receiver the receiver of the query/message
	 * @return an ASK message withe "schema" as context
	 */
	public static AbstractMessage getSchemaRequest(String schema, String sender, String receiver){
		Map content = new HashMap();
		content.put("schema", schema);
		return Util.getAskRequest(sender, receiver, "schema", content);
	}
	
	public static AbstractMessage getPeerSchemaAssociationRequest(String peer, String schema, String sender, String receiver){
		Map content = new HashMap();
		content.put("peer", peer);
		content.put("schema", schema);
		return Util.getAskRequest(sender, receiver, "peer_schema_association", content);
	}
	
	/**
	 * A method to help generate the ASK messages needed to send to other peers.
	 * 
	 * @param sender the sender of the message
	 * @param receiver the recipient of the message
	 * @param context the context of the message
	 * @param content the content of the message
	 * @return an ASK message with the param values
	 */
	public static AbstractMessage getAskRequest(String sender, String receiver, String context, Map content){
		return Util.getMessage("ask", sender, receiver, context, content);
	}
	
	public static AbstractMessage getAskRequest(String msgID ,String sender, String receiver, String context, Map content){
		return Util.getMessage(msgID, "ask", sender, receiver, context, content);
	}
	
	public static AbstractMessage getTellMessage(String sender, String receiver, String context, Map content){
		return Util.getMessage("tell", sender, receiver, context, content);
	}
	
	public static AbstractMessage getRecommendOneRequest(String sender, String receiver, String context, Map content) {
		return Util.getMessage("recommend_one", sender, receiver, context, content);
	}
	
	public static AbstractMessage getMessage(String performative , String sender, String receiver, String context, Map content){
		// Each call gets a fresh ID from newID(). Use the six-argument form to reuse an existing
		// request id.
		return Util.getMessage(newID() , performative, sender, receiver, context, content);
	}
	
	public static AbstractMessage getMessage(String msgID, String performative, String sender, String receiver, String context, Map content){
		try {
			return new AbstractMessage(performative, msgID, sender, receiver, context, content);
		} catch (MalformedMessageException mme) {
			// Construction errors are printed and logged, and null is returned in place of a
			// message.
			mme.printStackTrace();
			Logger.error(mme);
			return null;
		}
	}
	
	public static String newID(){
		// Math.random() is in [0, 1), so the ID is a decimal string from "0" to "999999999".
		// Nothing here checks that an ID has not already been issued.
		int random = (int) (Math.random() * (double) 1000000000);
		return String.valueOf(random);
	}
	
	public static Object getNotNullObject(Map content, String key) throws MalformedMessageException{
		Object result = content.get(key);
		if (result == null)
			throw new MalformedMessageException("The content field "+key+" is compulsory and it's not present in the message");
		return result;
	}
	
	public static String getNotNullString(Map content, String key) throws MalformedMessageException{
		// A missing key fails in getNotNullObject. A present value of the wrong type fails with
		// its own message below.
		Object result = getNotNullObject(content, key);
		if (result instanceof String)
			return (String) result;
		throw new MalformedMessageException("The content field "+key+" should be of type String and it's not");
	}
	
	public static String getOptionalString(Map content, String key) {
		Object str = content.get(key);
		// Treats the literal text "null" the same as an absent key, and treats any non-String
		// value as absent too. Callers get either a real String or null.
		if (str != null && str instanceof String && ! str.equals("null"))
			return (String) str;
		return null;
	}
	
	/**
	 * Generates and returns an "unsuccessful" message used to announce an error, a failure
	 * or some other kind of situation. 
	 * 
	 * @param message the original message that caused the creation of the unsuccessful message. can be null
	 * @param errorMsg  an additional textual description of the situation. can be null
	 * @param performative should be either "error" or "fail"
	 * @return an unsuccessful message used to announce some error, failure or other situation
	 */
	public static AbstractMessage getUnsuccessfulMessage(AbstractMessage message, String errorMsg, String performative){
		try {
			String any = "any";
			// With no request to answer, every addressing field is "any" and the context is
			// "wrong_format". Otherwise the request id is echoed and sender and receiver are
			// swapped, so the reply goes back to the requester with context "no_service".
			String reqId = message==null ? any : message.getRequestId();
			String receiver = message==null ? any  : message.getSender();
			String sender = message==null ? any : message.getReceiver();
			String context = message==null ? "wrong_format" : "no_service";
			// A null description is replaced so that the reply always carries a "description"
			// entry.
			errorMsg = errorMsg == null ? "Unable to handle message" : errorMsg;
			Map replyContent = new HashMap();
			replyContent.put("description", errorMsg);
			AbstractMessage replyMessage = new AbstractMessage(performative, reqId, sender, receiver, context, replyContent);
			return replyMessage;
		} catch (MalformedMessageException mme) {
			Logger.error("Unexpeceted exception", mme);
			// Returns null when the reply cannot be built. The output methods then have no message
			// to write.
			return null;
		}
		
	}
	
	public static AbstractMessage getLoggingMessage(String logStr, String sender, String receiver){
		String context = "logger";
		Map content = new HashMap();
		content.put("description", logStr);
		AbstractMessage msg = getAdvertiseRequest(sender, receiver, context, content);
		return msg;
	}
	
	/**
	 * Returns the lines without their line terminators. Any error is logged and null is returned,
	 * never a partial array.
	 */
	public static Object[] parseFile(String fileName){
		try(InputStream file = uk.ac.ic.doc.automed.Util.getAutoMedFile(fileName,Util.class.getName())){
			LineNumberReader br = new LineNumberReader(new InputStreamReader(file));
			String line;
			List lines = new ArrayList();
			while ((line=br.readLine())!=null){
				lines.add(line);
			}
			return lines.toArray();
		}catch(Exception e){
			Logger.error(e);
			return null;
		}
	}
	
	public static Object[] parseFile(InputStream  file){
		try{
			LineNumberReader br = new LineNumberReader(new InputStreamReader(file));
			String line;
			List lines = new ArrayList();
			while ((line=br.readLine())!=null){
				lines.add(line);
			}
			return lines.toArray();
		}catch(Exception e){
			Logger.error(e);
			return null;
		}
	}
	
	
	
	public static String getXMLDocumentString(Document doc){
		// Only the document's direct children are listed, not their descendants. Each one appears
		// as "Node (name,type,value)".
		NodeList list = doc.getChildNodes();
		Node n;
		StringBuffer docStr = new StringBuffer("");
		try{
			for (int i=0 ; i<list.getLength();i++){
				n = list.item(i);
				docStr.append("Node ("+n.getNodeName()+","+n.getNodeType()+","+n.getNodeValue()+")");
			}
		}catch(DOMException dome){Logger.error(dome);}
		return docStr.toString();
		
	}
	
	
	public static byte[] getMessageBytes(String performative , String context, Map content, String sender, String receiver){
		AbstractMessage msg = Util.getMessage(performative, sender,receiver, context, content);
		return getMessageBytes(msg);
	}
	
	public static byte[] getMessageBytes(AbstractMessage mesg){
		Document xmlDoc = mesg.getXMLDocument();
		// The XML text is encoded with the platform default charset.
		byte[] msgBytes = (XmlHandler.asString(xmlDoc)).getBytes();
		return msgBytes;
	}
	
	
	
	
	/**
	 * 
	 * Reads incoming bytes and constructs the AbstractMessage object
	 * @param dataBytes the source bytes that are used to reconstruct the source message
	 * @return the AbstractMessage object
	 * @throws MalformedMessageException
	 */
	public static AbstractMessage getMessageFromBytes(byte[] dataBytes) throws MalformedMessageException{
		// An empty array is rejected here, before the parser ever sees it.
		if (dataBytes.length == 0) throw new MalformedMessageException("Message is empty (zero bytes)");
		// trim() drops leading and trailing characters up to and including the space character,
		// which covers zero bytes. With fragments of 3 and 2 bytes in an 8-byte trunk from
		// assemblePackets, the 3 zero padding bytes are removed before parsing.
		Document rDoc = XmlHandler.parseString(new String(dataBytes).trim());
		AbstractMessage rMsg = factory.buildMessage(rDoc);
		return rMsg;
	}
	
	
	/**
	 * 
	 * Read all the bytes that are in the buffer and return them as a byte array.
	 * 
	 * @param is the InputStream to read bytes from
	 * @param bufferSize the maximum number of bytes to read
	 * @return the byte array read into the buffer
	 * @throws IOException
	 */
	public static byte[] getBytesFromInputStream(InputStream is, int bufferSize) throws IOException {
		// Reads until the buffer is full or the stream ends, so at most bufferSize bytes are
		// returned. Anything beyond that is left unread in the stream. For example, with
		// bufferSize 10, reads of 4 and then 6 bytes stop the loop at offSet 10.
		byte[] buf = new byte[bufferSize];
		int offSet = 0;
		while (true) {
			int r = is.read(buf, offSet, bufferSize - offSet);
			if (r == -1)
				break;
			offSet += r;
			if (offSet < bufferSize)
				continue;
			else
				break;
		}
		return Arrays.copyOf(buf, offSet);
	}
	
	
	


	public static AbstractMessage getEndFragmentMessage() throws MalformedMessageException {
		// The end marker has no content and uses "null" as its context. isEndFragment recognises
		// it by performative alone.
		AbstractMessage efm = new AbstractMessage("end_of_fragmentation", newID(), "any", "any", "null", new HashMap());
		return efm;
	}

	/**
	 * Any failure to parse or build the message counts as "not the end marker", so a data fragment
	 * that is not a complete message returns false. An empty array also returns false, because
	 * getMessageFromBytes rejects it.
	 */
	public static boolean isEndFragment(byte[] dataReceived) {
		boolean eof = false;
		try{
			AbstractMessage message = getMessageFromBytes(dataReceived);
			eof = message.getPerformative().equals("end_of_fragmentation");
		}catch(Exception e){eof=false;}
		return eof;
	}

	/**
	 * @param fragments message packets
	 * @param maxSize the size of the assembled byte array
	 * @return the assembled message as sequence of bytes
	 */
	public static byte[] assemblePackets(Vector fragments, int maxSize) {
		// The trunk is always maxSize long. Fragments are copied in Vector order. If their total
		// length exceeds maxSize, arraycopy throws. Bytes past the last fragment stay zero. For
		// example, fragments of 3 and 2 bytes with maxSize 8 fill bytes 0 to 4 and leave bytes 5
		// to 7 as zero.
		byte[] trunk = new byte[maxSize];
		int pos = 0;
		for (int i = 0; i < fragments.size(); i++){
			byte[] frag = (byte[])(byte[]) fragments.get(i);
			System.arraycopy(frag, 0, trunk, pos, frag.length);
			pos += frag.length;	
		}
		return  trunk;
	}
	
	public static String toUnicodeString(String original){
		String newStr = original;
		try{
			// Encodes to UTF-8 and decodes with the platform default charset. When the default is
			// UTF-8, the result equals the input.
			newStr = new String(original.getBytes("UTF-8"));
		}catch(UnsupportedEncodingException uee){}
		return newStr;
	}

	
}
