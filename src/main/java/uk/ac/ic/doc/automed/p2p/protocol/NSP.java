/*
 * Exchanges DHT contact addresses between peers and directory service peers, and up a hierarchy of
 * directory domains. The public ask and advertise methods run on the main peer and send anonymous
 * requests to its configured server. The listener added in registerDirectoryHandlers runs on the
 * directory peer (_dsp): it decodes each incoming message and dispatches on performative and
 * context to the confirm and tell methods, which read or update _dsp's directory. When a directory
 * peer stores a contact or answers a domain query, it calls its own parent domain server through
 * the private overloads, so advertisements climb the hierarchy and replies merge in parent
 * contacts.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.DirectoryServicePeer;
import uk.ac.ic.doc.automed.p2p.MessageHandler;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class NSP extends AbstractProtocol {

    protected NSP(Peer mainPeer) {
        super(mainPeer);
    }

    /**
     * Looks up the protocol object through AbstractProtocol.getInstance, keyed by NSP.class, and
     * casts it to NSP.
     */
    public static NSP getInstance(Peer mainPeer) {
        return (NSP) AbstractProtocol.getInstance(NSP.class, mainPeer);
    }


    /**
     * Asks the main peer's configured directory server for the domain-to-contacts map under
     * DHT_DOMAIN_CONTACT. Returns null when no server address is configured or no reply arrives.
     * Otherwise the reply is validated against the "tell" performative and its DHT_ADDRESS_MAP
     * entry is returned. That entry is itself null if the server had no contact list to report
     * (see tellDomainContacts).
     */
    public Map askDomainContacts() throws CommunicationException, AutoMedException {
        String server = _mainPeer.getPeerConfig().getServerAddress();
        int serverPort = _mainPeer.getPeerConfig().getServerPort();
        Map content = new HashMap();
        if (server != null) {
            AbstractMessage msg = Util.getAskRequest(_mainPeer.getName(), "dsp", P2PConstants.DHT_DOMAIN_CONTACT, content);
            AbstractMessage reply = _msgService.doSimpleAnonymousRequest(msg, server, serverPort);
            if (reply != null) {
                MessageHandler.validateReply(reply, "tell");
                Map replyContent = reply.getContent();
                Map contactMap = (Map) replyContent.get(P2PConstants.DHT_ADDRESS_MAP);
                System.out.println(".NSP. contact map: " + contactMap);
                return contactMap;
            }
        }
        return null;
    }

    /**
     * Directory-side counterpart that asks p's parent domain server, sending p's fully qualified
     * domain so the parent can leave that domain's own contacts out (see tellChildDomainContacts).
     * Any AutoMedException is logged and turned into a null result, so a missing or failing parent
     * never stops the local reply from being sent.
     */
    private Map askDomainContacts(DirectoryServicePeer p) {
        String parentServer = p.getPeerConfig().getParentDomainServer();
        int parentPort = p.getPeerConfig().getParentDomainPort();
        Map content = new HashMap();
        content.put(P2PConstants.DOMAIN, p.getPeerConfig().getFQDomain());

        if (parentServer != null) {
            try {
                AbstractMessage msg = Util.getAskRequest(p.getName(), "parentDSP", P2PConstants.DHT_PARENT_DOMAIN_CONTACT, content);
                AbstractMessage reply = _msgService.doSimpleAnonymousRequest(msg, parentServer, parentPort);
                if (reply == null) return null;
                MessageHandler.validateReply(reply, "tell");
                Map replyContent = reply.getContent();
                Map contactMap = (Map) replyContent.get(P2PConstants.DHT_ADDRESS_MAP);
                System.out.println(".NSP. Parent contact map: " + contactMap);
                return contactMap;
            } catch (AutoMedException e) {
                Logger.error("Failed to ask parent DSP for contacts", e);
            }
        }
        return null;
    }

    /**
     * Answers a DHT_DOMAIN_CONTACT ask with a map from domain name to contact list: this
     * directory's own contacts under its domain, plus whatever its parent reports. Example: domain
     * "a.x" holding [h1] and a parent reply {"b.x": [h2]} give {"a.x": [h1], "b.x": [h2]}. If this
     * directory has no contact list, the parent is not asked and a tell with empty content is
     * still sent.
     */
    public void tellDomainContacts(AbstractMessage msg, ResponseHandler outputHandler) throws CommunicationException, AutoMedException {
        Map contactMap = new HashMap();
        String myDomain = _dsp.getPeerConfig().getFQDomain();
        List<String> myContacts = _dsp.getDirectory().getDHTContacts();
        Map replyContent = new HashMap();
        if (myContacts != null) {
            contactMap.put(myDomain, myContacts);
            // add the contacts known to the parent domain
            Map parentContactMap = askDomainContacts(_dsp);
            // putAll lets a parent entry replace the local entry when both use the same domain
            // key.
            if (parentContactMap != null) contactMap.putAll(parentContactMap);
            System.out.println(".NSP. tell contacts: " + contactMap);
            replyContent.put(P2PConstants.DHT_ADDRESS_MAP, contactMap);
        }

        // Receiver and sender are swapped so the reply goes back to the asker under the same
        // context.
        AbstractMessage replyMsg = Util.getTellMessage(msg.getReceiver(), msg.getSender(), msg.getContext(), replyContent);
        outputHandler.serialiseOutput(replyMsg);
    }

    /**
     * Answers a parent-domain ask from a child directory. The map holds the contacts this
     * directory knows from child domains other than the requester's, merged with the map from this
     * directory's own parent, so each level adds what it knows on the way up. When
     * getChildContactsNotInDomain gives null, the tell carries empty content and the parent is not
     * asked.
     */
    public void tellChildDomainContacts(AbstractMessage msg, ResponseHandler outputHandler) throws CommunicationException, AutoMedException {
        Map content = msg.getContent();
        String childDomain = (String) content.get(P2PConstants.DOMAIN);

        Map contactMap = new HashMap();
        Map otherChildContacts = _dsp.getDirectory().getChildContactsNotInDomain(childDomain);
        Map replyContent = new HashMap();
        if (otherChildContacts != null) {
            contactMap.putAll(otherChildContacts);
            // add the contacts known to the parent domain
            Map parentContactMap = askDomainContacts(_dsp);
            if (parentContactMap != null) contactMap.putAll(parentContactMap);
            System.out.println(".NSP. tell child contacts: " + contactMap);
            replyContent.put(P2PConstants.DHT_ADDRESS_MAP, contactMap);
        }

        AbstractMessage replyMsg = Util.getTellMessage(msg.getReceiver(), msg.getSender(), msg.getContext(), replyContent);
        outputHandler.serialiseOutput(replyMsg);
    }


    /**
     * Registers a DHT contact address for the main peer with its directory server, tagged with the
     * peer name. The reply must validate as "confirm"; any AutoMedException from sending or
     * validating is rethrown wrapped in NSPException.
     */
    public void advertiseContact(String contact) throws NSPException {
        Map content = new HashMap();
        content.put(P2PConstants.PEER_NAME, _mainPeer.getName());
        content.put(P2PConstants.DHT_ADDRESS, contact);
        try {
            String dspAddress = _mainPeer.getPeerConfig().getServerAddress();
            int dspPort = _mainPeer.getPeerConfig().getServerPort();
            AbstractMessage msg = Util.getAdvertiseRequest(_mainPeer.getName(), "dsp", P2PConstants.DHT_CONTACT, content);
            AbstractMessage reply = _msgService.doSimpleAnonymousRequest(msg, dspAddress, dspPort);
            MessageHandler.validateReply(reply, "confirm");
        } catch (AutoMedException e) {
            throw new NSPException("Failed to advertise contact to dsp", e);
        }
    }

    /**
     * Forwards a contact one level up under DHT_FORWARD_CONTACT, with p's name and domain, so the
     * parent files it as a child-domain contact. Returns true when there is no parent server
     * (nothing to forward) or when the parent confirms. Returns false when the request or
     * validation fails; such failures are logged, not thrown.
     */
    private boolean advertiseContact(DirectoryServicePeer p, String contact) throws NSPException {
        Map content = new HashMap();
        content.put(P2PConstants.PEER_NAME, p.getName());
        content.put(P2PConstants.DOMAIN, p.getPeerConfig().getFQDomain());
        content.put(P2PConstants.DHT_ADDRESS, contact.toString());
        try {
            String parentServer = p.getPeerConfig().getParentDomainServer();
            int parentPort = p.getPeerConfig().getParentDomainPort();
            if (parentServer != null) {
                AbstractMessage msg = Util.getAdvertiseRequest(p.getName(), "parentDSP", P2PConstants.DHT_FORWARD_CONTACT, content);
                AbstractMessage reply = _msgService.doSimpleAnonymousRequest(msg, parentServer, parentPort);
                MessageHandler.validateReply(reply, "confirm");
            }
        } catch (AutoMedException e) {
            Logger.error("Failed to advertise contact to parent DSP", e);
            return false;
        }
        return true;
    }

    private void confirmAdvertiseContact(AbstractMessage msg, ResponseHandler outputHandler) throws NSPException, CommunicationException {
        Map content = msg.getContent();
        String contact = (String) content.get(P2PConstants.DHT_ADDRESS);
        String peerName = (String) content.get(P2PConstants.PEER_NAME);
        boolean success = false;
        // The contact is forwarded only after it is stored locally; a failed store answers with an
        // error and forwards nothing.
        success = _dsp.getDirectory().addDHTContact(peerName, contact);
        if (success) {
            success = advertiseContact(_dsp, contact);
            // The confirm goes to the requester whatever the forwarding result, so a parent
            // failure shows only in the log.
            Util.outputConfirm(msg.getRequestId(), outputHandler);
        } else {
            Util.outputErrorMessage(msg, outputHandler);
        }
    }

    /**
     * Handles a contact forwarded from a child directory: stores it against the child's domain,
     * then forwards it to this directory's own parent. The forward carries this directory's name
     * and domain. A contact that started in a leaf domain therefore reaches higher levels filed
     * under the intermediate directory that passed it on.
     */
    private void confirmForwardedContact(AbstractMessage msg, ResponseHandler outputHandler) throws NSPException, CommunicationException {
        Map content = msg.getContent();
        String peerName = (String) content.get(P2PConstants.PEER_NAME);
        String domain = (String) content.get(P2PConstants.DOMAIN);
        String contact = (String) content.get(P2PConstants.DHT_ADDRESS);
        boolean success = false;
        success = _dsp.getDirectory().addChildContact(peerName, domain, contact);
        if (success) {
            success = advertiseContact(_dsp, contact);
            Util.outputConfirm(msg.getRequestId(), outputHandler);
        } else {
            Util.outputErrorMessage(msg, outputHandler);
        }
    }

    /**
     * Fetches the flat contact list held by the main peer's directory server. Returns null when no
     * reply arrives or its performative is anything but "tell". AutoMedException is wrapped in
     * NSPException.
     */
    public List askDHTContacts() throws NSPException {
        Map content = new HashMap();
        try {
            String dspAddress = _mainPeer.getPeerConfig().getServerAddress();
            int dspPort = _mainPeer.getPeerConfig().getServerPort();
            AbstractMessage msg = Util.getAskRequest(_mainPeer.getName(), "dsp", P2PConstants.DHT_CONTACT, content);
            AbstractMessage reply = _msgService.doSimpleAnonymousRequest(msg, dspAddress, dspPort);
            if (reply == null || !reply.getPerformative().equals("tell")) return null;
            Map replyContent = reply.getContent();
            List contacts = (List) replyContent.get(P2PConstants.DHT_ADDRESS_LIST);
            return contacts;
        } catch (AutoMedException e) {
            throw new NSPException("Failed to advertise contact to dsp", e);
        }
    }

    /**
     * Replies with the directory's whole contact list under DHT_ADDRESS_LIST; a null list is put
     * into the content as it is.
     */
    private void tellDHTContacts(AbstractMessage msg, ResponseHandler outputHandler) throws NSPException, CommunicationException {

        List addresses = _dsp.getDirectory().getDHTContacts();
        Map content = new HashMap();
        content.put(P2PConstants.DHT_ADDRESS_LIST, addresses);
        AbstractMessage reply = Util.getTellMessage(msg.getReceiver(), msg.getSender(), msg.getContext(), content);
        outputHandler.serialiseOutput(reply);
    }


    /**
     * Installs one listener on the directory peer that routes NSP messages: advertise with
     * DHT_CONTACT or DHT_FORWARD_CONTACT, and ask with DHT_CONTACT, DHT_DOMAIN_CONTACT or
     * DHT_PARENT_DOMAIN_CONTACT. Each handler writes its own reply through outputHandler.
     */
    @Override
    protected void registerDirectoryHandlers() {
        _dsp.addRequestListener(new AbstractRequestListener() {

            @Override
            public byte[] handleRequest(byte[] dataReceived,
                                        ResponseHandler outputHandler) throws CommunicationException {
                boolean forMe = false;
                try {
                    // Decoding happens before any dispatch, so bad bytes fail here. Both
                    // malformed-message and other AutoMed failures leave the listener as
                    // CommunicationException.
                    AbstractMessage rMsg = Util.getMessageFromBytes(dataReceived);
                    if (rMsg.getPerformative().equals(P2PConstants.ADVERTISE)) {
                        if (rMsg.getContext().equals(P2PConstants.DHT_CONTACT)) {
                            forMe = true;
                            if (Debugger.atSectionDebugLevel(3, 8)) {
                                Logger.debug("NSP", "confirmAdvertiseContact()",
                                        "handling advertise DHT contact request " + outputHandler.getRemoteAddress()
                                                + " : \n" + new String(dataReceived));
                            }
                            confirmAdvertiseContact(rMsg, outputHandler);
                        } else if (rMsg.getContext().equals(P2PConstants.DHT_FORWARD_CONTACT)) {
                            forMe = true;
                            if (Debugger.atSectionDebugLevel(3, 8)) {
                                Logger.debug("NSP", "confirmForwardedContact()",
                                        "handling forwarded DHT contact request " + outputHandler.getRemoteAddress()
                                                + " : \n" + new String(dataReceived));
                            }
                            confirmForwardedContact(rMsg, outputHandler);
                        }
                    } else if (rMsg.getPerformative().equals(P2PConstants.ASK)) {
                        if (rMsg.getContext().equals(P2PConstants.DHT_CONTACT)) {
                            forMe = true;
                            if (Debugger.atSectionDebugLevel(3, 8)) {
                                Logger.debug("NSP", "tellInitialContacts()",
                                        "handling advertise DHT contact request " + outputHandler.getRemoteAddress()
                                                + " : \n" + new String(dataReceived));
                            }
                            tellDHTContacts(rMsg, outputHandler);
                        } else if (rMsg.getContext().equals(P2PConstants.DHT_DOMAIN_CONTACT)) {
                            forMe = true;
                            if (Debugger.atSectionDebugLevel(3, 8)) {
                                Logger.debug("NSP", "tellDomainContacts()",
                                        "handling advertise DHT contact request " + outputHandler.getRemoteAddress()
                                                + " : \n" + new String(dataReceived));
                            }
                            tellDomainContacts(rMsg, outputHandler);
                        } else if (rMsg.getContext().equals(P2PConstants.DHT_PARENT_DOMAIN_CONTACT)) {
                            forMe = true;
                            if (Debugger.atSectionDebugLevel(3, 8)) {
                                Logger.debug("NSP", "tellChildDomainContacts()",
                                        "handling advertise DHT contact request " + outputHandler.getRemoteAddress()
                                                + " : \n" + new String(dataReceived));
                            }
                            tellChildDomainContacts(rMsg, outputHandler);
                        }
                    }
                } catch (MalformedMessageException ame) {
                    throw new CommunicationException("Failed to handle NSP message due to " + ame.getMessage(), ame);
                } catch (AutoMedException e) {
                    throw new CommunicationException("Failed to handle message due to " + e.getMessage(), e);
                }
                // FOUND_NWK_HANDLER_FLAG marks the message as handled; null is returned for any
                // performative or context not listed above.
                return forMe ? Constants.FOUND_NWK_HANDLER_FLAG : null;
            }
        });
    }

    /**
     * No listener is added on the main peer; its side only sends requests through the public
     * methods above.
     */
    @Override
    protected void registerPeerHandlers() {
    }

    /**
     * Closes the message service if one exists, then nulls it, the shared _instance and both peer
     * references. The request and handler methods read these fields, so they cannot run on this
     * object after close.
     */
    public void close() {
        if (_msgService != null) _msgService.close();
        _msgService = null;
        _instance = null;
        _mainPeer = null;
        _dsp = null;
    }
}
