/*
 * Gives one shared object that lets a peer query and update the directory service, and lets the
 * directory service or a peer answer those requests over the messaging layer. State is held in
 * static fields: the instance, the regular peer, the directory service peer and the messaging
 * service. getInstance must receive a peer before the client methods that use the regular peer are
 * called, and a directory service peer before the server-side handlers run. Registering a peer
 * installs request listeners that dispatch on performative and context to the private handlers,
 * which write replies through the ResponseHandler. A directory schema event with action 1 asks the
 * peer for its pathways; the peer's listener answers through advertisePathwayAbstract, and
 * processPathwayAbstract loads the reply into the directory repository.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.ApplicationPropertyException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.DirectoryServicePeer;
import uk.ac.ic.doc.automed.p2p.MessageHandler;
import uk.ac.ic.doc.automed.p2p.PathwayDescription;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.directory.DomainEvent;
import uk.ac.ic.doc.automed.p2p.directory.DomainEventListener;
import uk.ac.ic.doc.automed.p2p.directory.SchemaEvent;
import uk.ac.ic.doc.automed.p2p.directory.SchemaEventListener;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.ObjectBuilder;
import uk.ac.ic.doc.automed.p2p.tree.PathwayAbstractObjectBuilder;
import uk.ac.ic.doc.automed.p2p.tree.PathwayDescriptionObjectBuilder;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.PathwayAbstraction;
import uk.ac.ic.doc.automed.reps.PersistentObject;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * An SICP object abstracts the communication layer of a p2p node. 
 * 
 */
public class SICP {

    /**
     * Shared instance, built on the first getInstance call and cleared by close, after which the
     * next getInstance builds a new one.
     */
    private static SICP _instance;
    
    /**
     * Regular (non-directory) peer whose name, config and messaging helper the client-side methods
     * use. It is only set when a peer that is not a DirectoryServicePeer is registered.
     */
    private static AutoMedPeer _mainPeer;
    
    /**
     * Directory service peer. It is set when getInstance receives a DirectoryServicePeer, and
     * several server-side handlers check that it is non-null before use.
     */
    private static DirectoryServicePeer _dsp;
    
    /**
     * Messaging service built from the comm properties in the constructor. It stays null if those
     * properties cannot be read, which is why close tests it before closing.
     */
    private static MessagingService _msgService;
    
    /**
     * Because the fields are static, each construction replaces the shared messaging service. The
     * peer is registered before the properties are read, so the handlers are installed even when
     * the messaging service cannot be built.
     */
    private SICP( AutoMedPeer mainPeer ) {
        setPeerInstance( mainPeer );
        try {
            Properties props = AppToolKit.getCommProperties();
            _msgService = new MessagingService( props );
        } catch( ApplicationPropertyException ex ) {
            Logger.error( "Failed to get comm properties", ex );
        }
    }
    
    /**
     * Only the first call constructs. Later calls just register the given peer in its role. For
     * example, a call with a regular peer followed by a call with a DirectoryServicePeer leaves
     * both _mainPeer and _dsp set on the same instance.
     */
    public static SICP getInstance( AutoMedPeer mainPeer ) {
        if( _instance == null ) {
            _instance = new SICP( mainPeer );
        } else {
            // A later call with null changes nothing. Each call with a non-null peer installs a
            // new set of listeners on that peer.
            _instance.setPeerInstance( mainPeer );
        }
        return _instance;
    }
    
    private void setPeerInstance( AutoMedPeer peer ) {
        // The DirectoryServicePeer test comes first, so such a peer is stored only as _dsp and
        // never as _mainPeer, even though it is also an AutoMedPeer.
        if( peer instanceof DirectoryServicePeer ) {
            _dsp = (DirectoryServicePeer) peer;
            registerDirectoryHandlers();
        } else if( peer != null ) {
            _mainPeer = peer;
            registerPeerHandlers();
        }
    }
    
    // -------------------------------------------------------------------------
    //                      Client-side protocol functions
    // -------------------------------------------------------------------------
    public String[] askSchemaList( 
            final String schemaType, 
            final PeerProcessDescription peerDesc ) 
            throws CommunicationException, AutoMedException {
        // Unlike most client methods, this request goes straight to the peer described by
        // peerDesc, not to the directory server from the peer config.
        final AbstractMessage message = Util.getSchemaListRequest(
                schemaType, _mainPeer.getName(), peerDesc.getName() );
        final AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                _mainPeer, message, peerDesc );
        MessageHandler  mhandler = _mainPeer.getMessageHandler();
        // Any reply whose performative is not "tell" is rejected by validateReply before the
        // content is read.
        MessageHandler.validateReply( reply, "tell" );
        
        // The schema_list entry must be present. It holds names joined by "~~~", so "a~~~b" splits
        // into {"a", "b"}.
        String slist = Util.getNotNullString( 
                reply.getContent(), "schema_list" );
        String[] snames = uk.ac.ic.doc.automed.Util.split( 
                slist, "~~~" );
        return snames;
    }
    
    public void publishSchema(
            String schemaName,
            String globalName,
            String desc ) throws AutoMedException {
        // A missing description defaults to "Schema " plus the name, e.g. "Schema s1" for
        // schemaName "s1".
        if ( desc == null ) desc = "Schema "+schemaName;
        
        _mainPeer.getMessageHandler().publishSchema( 
                _mainPeer.getName(), schemaName, globalName, desc );
    }
    
    // advertising keywords are typically used for a schema (peer-schema 
    // association). These keywords are used when someone search for that peer.
    public void advertiseKeywords( String schema, Map dict ) throws AutoMedException {
        // Sends an "advertise" message with context "keyword" to the directory server at the
        // address and port from the peer config. The server answers through
        // confirmAdvertiseKeywords, and anything other than a "confirm" reply is rejected.
        Map content = new HashMap();
        content.put( "schema", schema );
        content.put( "keywordMap", dict );
        AbstractMessage message = Util.getAdvertiseRequest( 
                _mainPeer.getName(), "dsp", "keyword", content );
        System.out.println( "SICP.advertiseKeywords(): "+dict );
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                message, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler.validateReply( reply, "confirm" );
    }
    
    private void confirmAdvertiseKeywords( AbstractMessage request, ResponseHandler outputHandler ) throws CommunicationException {
        // Runs on the directory side, reached only through the listener installed by
        // registerDirectoryHandlers. Whether addKeywords succeeds decides between a confirm reply
        // carrying the request id and an error reply.
        Map content = request.getContent();
        String schema = (String) content.get( "schema" );
        Map keywords = (Map) content.get( "keywordMap" );
        boolean success = _dsp.getDirectory().addKeywords( schema, keywords );
        
        if ( success ) {
            Util.outputConfirm( request.getRequestId(), outputHandler );
        } else {
            Util.outputErrorMessage( request, outputHandler );
        }
    }

    public Collection askRelatedKeywords( String kw ) throws AutoMedException {
        // Asks the directory with context "related_kw". When the directory finds nothing,
        // tellRelatedKeywords leaves the "related_kw" key out, so this method then returns null.
        Map content = new HashMap();
        content.put( "keyword", kw );
        AbstractMessage message = Util.getAskRequest( 
                _mainPeer.getName(), "dsp", 
                "related_kw", content );
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                message, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler.validateReply( reply, "tell" );
        Map replyContent = reply.getContent();
        Collection related = (Collection) replyContent.get( "related_kw" );
        return related;
    }
    
    private void tellRelatedKeywords( AbstractMessage request, ResponseHandler outputHandler ) throws CommunicationException {
        // Directory-side counterpart of askRelatedKeywords. The reply goes from the request's
        // receiver back to its sender, and a null lookup result leaves the reply content empty.
        Map content = request.getContent();
        String kw = (String) content.get( "keyword" );
        Collection related = _dsp.getDirectory().getRelatedKeywords( kw );
        Map replyContent = new HashMap();
        if ( related != null ) {
            replyContent.put( "related_kw", related );
        }
        AbstractMessage reply = Util.getTellMessage( 
                request.getReceiver(), request.getSender(), "related_kw", replyContent );
        outputHandler.serialiseOutput( reply );
    }
    
    public Map askDomainKeywords( String schema ) throws AutoMedException {
        // A null schema is left out of the content. The directory handler then reads null for
        // "schema" and passes that to getKeywords.
        Map content = new HashMap();
        if ( schema != null ) {
            content.put( "schema", schema );
        }
        AbstractMessage message = Util.getAskRequest( 
                _mainPeer.getName(), "dsp", "keyword", content );
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                message, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler.validateReply( reply, "tell" );
        Map replyContent = reply.getContent();
        // Returns null when the directory's keyword map was null, because tellDomainKeywords omits
        // the "keywordMap" key in that case.
        Map keywordMap = (Map) replyContent.get( "keywordMap" );
        return keywordMap;
    }
    
    private void tellDomainKeywords( AbstractMessage request, 
            ResponseHandler outputHandler ) throws CommunicationException {
        // Directory-side counterpart of askDomainKeywords. It replies with context "keyword" and
        // includes "keywordMap" only when the directory returns one.
        Map content = request.getContent();
        String schema = (String) content.get( "schema" );
        Map keywordMap = _dsp.getDirectory().getKeywords( schema );
        Map replyContent = new HashMap();
        if ( keywordMap != null ) {
            replyContent.put( "keywordMap", keywordMap );
        }
        AbstractMessage reply = Util.getTellMessage( 
                request.getReceiver(), request.getSender(), "keyword", replyContent );
        outputHandler.serialiseOutput( reply );
    }
    
    /**
     * Asks the peer described by peerDesc to wrap the schema. The request goes out as a stateless
     * request, and no reply is read or validated here.
     */
    public void askToWrapSchema(
            String schema,
            PeerProcessDescription peerDesc ) throws CommunicationException, AutoMedException {
        AbstractMessage message 
                = Util.getWrapSchemaRequest( schema, _mainPeer.getName(), peerDesc.getName() );
        _msgService.doStatelessRequest(_mainPeer, message, peerDesc);
    }
    
    // When <peerURL> is not null, <peerName> does not need to be registered
    // in directory service.
    public String askPeerDescription(
            String peerName,
            String peerURL ) throws AutoMedException { 
        // The URL is added only when given. The directory passes both name and URL to
        // getPeerTextualDescription, and a null description comes back as a null return because
        // the "desc" key is then absent.
        Map content = new HashMap();
        content.put( "peer", peerName );
        if ( peerURL != null ) {
            content.put( "peerURL", peerURL );
        }
        AbstractMessage message = Util.getAskRequest( 
                _mainPeer.getName(), "dsp", "desc", content );
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                message, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler.validateReply( reply, "tell" );
        Map replyContent = reply.getContent();
        String desc = (String) replyContent.get( "desc" );
        return desc;
    }
    
    private void tellPeerDescription( AbstractMessage request, 
            ResponseHandler outputHandler ) throws CommunicationException {
        Map content = request.getContent();
        String peerName = (String) content.get( "peer" );
        String peerURL  = (String) content.get( "peerURL" );
        String peerDesc = _dsp.getDirectory().getPeerTextualDescription( peerName, peerURL );
        Map replyContent = new HashMap();
        if ( peerDesc != null ) {
            replyContent.put( "desc", peerDesc );
        }
        AbstractMessage reply = Util.getTellMessage( 
                request.getReceiver(), request.getSender(), "desc", replyContent );
        outputHandler.serialiseOutput( reply );
    }
    
    public Schema wrapSchema( String schemaName, PeerDescription pd ) throws CommunicationException, AutoMedException {
        // Delegates to the regular peer and passes this peer's name with the description. The
        // overload below also passes a separate new name for the schema.
        return _mainPeer.wrapSchema( schemaName, _mainPeer.getName(), pd );
    }
    
    public Schema wrapSchema( String schemaName, String newName, PeerDescription pd ) 
            throws CommunicationException, AutoMedException {
        Schema s = _mainPeer.wrapSchema( schemaName, newName, _mainPeer.getName(), pd );
        return s;
    }
    
    // This function is invoked by the directory service during a peer 
    // registration to ask pathway from that peer. It is assumed that 
    // such a pathway must be from a source schema (thus, "toSource").
    private void askPathwayToSourceAbstract(
            PeerDescription peerDesc, String schemaName ) 
            throws CommunicationException, AutoMedException {
        // Directory-side step, called from the schema event listener. Without a registered
        // directory service peer it fails before building any message.
        if ( _dsp == null ) {
            throw new CommunicationException( 
                    "The SICP for directory service has not been initialised" );
        }
        // The request goes from the directory to the registering peer. It uses the directory's
        // comm protocol and the peer's URL and port, and the port string is parsed with
        // Integer.parseInt, so a non-numeric port throws NumberFormatException.
        AbstractMessage message = Util.getPathwayToSourceAbstractRequest( 
                schemaName, _dsp.getName(), peerDesc.getName() );
        AbstractMessage reply = _dsp.getMessagingHelper().doSimpleAnonymousRequest(
                message, 
                _dsp.getPeerConfig().getCommProtocol(),
                peerDesc.getURL(), 
                Integer.parseInt( peerDesc.getPort() )
        );
        
        // The reply has the same layout as a peer's pathway advert, so it is loaded by
        // processPathwayAbstract. Null is passed as the output handler because nothing is sent
        // back.
        processPathwayAbstract( reply, null );
    }
    
    // This function is to be invoked by a peer to ask for pathway of 
    // a particular schema from the directory service.
    public List requestAbstractPathwayToSource( String schemaName ) 
            throws CommunicationException, AutoMedException {
        // The receiver is "any", but the request is sent to the directory server from the peer
        // config, and replyAbstractPathwayToSource answers it there.
        AbstractMessage message = Util.getPathwayToSourceAbstractRequest( 
                schemaName, _mainPeer.getName(), "any" );
        AbstractMessage reply = _mainPeer.getMessagingHelper().doSimpleAnonymousRequest(
                message, 
                _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort()
        );
        MessageHandler mhandler = _mainPeer.getMessageHandler();
        MessageHandler.validateReply( reply, "tell" );

        if ( Debugger.atSectionDebugLevel( 2, 5 ) ) {
            Logger.debug( 
                    "SICP", 
                    "requestAbstractPathwayToSource()", 
                    "received pathway description"
                    + ( Debugger.atSectionDebugLevel( 2, 9 ) 
                        ? "\n"+(new String( reply.getBytes() )) : "" ) );            
        }
        Map content = reply.getContent();
        // The tree count arrives as a string; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        String numPwsStr = (String) content.get( "num_automed_trees" );
        int numPws = Integer.parseInt( numPwsStr );
        List pwDescs = new ArrayList();
        // Keys are 1-based with an underscore, "automed_objects_1" to "automed_objects_N",
        // matching replyAbstractPathwayToSource. A tree may yield several objects, and they are
        // all flattened into one list.
        for ( int i = 1; i <= numPws; i++ ) {
            Root pwTree = (Root) content.get( "automed_objects_" + i );
            PathwayDescriptionObjectBuilder pwdBuilder = 
                    new PathwayDescriptionObjectBuilder( pwTree );
            List objects = pwdBuilder.createAutoMedObjectsFromTree();
            pwDescs.addAll( objects );
        }
        return pwDescs;
    }
    
    private void replyAbstractPathwayToSource( 
            AbstractMessage request, 
            ResponseHandler outputHandler ) 
            throws CommunicationException {
        
        // Directory-side handler for ask/pathway_abstract. It fails fast if no directory service
        // peer is registered.
        if ( _dsp == null ) {
            throw new CommunicationException( 
                    "The SICP for directory service has not been initialised" );
        }
        try {
            Map content = request.getContent();
            // The schema name is required; a missing entry surfaces as MalformedMessageException,
            // which is rethrown below as a CommunicationException.
            String schemaName = Util.getNotNullString( content, "schema" );
            List pathwayDescObjs = 
                    _dsp.getDirectory().getPathwayAbstractDescriptions( 
                            schemaName );
            
            if ( Debugger.atSectionDebugLevel( 2, 5 ) ) {
                Logger.debug( "SICP", "replyAbstractPathwayToSource()", 
                              "found "+ pathwayDescObjs.size() + " pathways" );
            }
            Map replyContent = new HashMap();
            for ( int i = 0; i < pathwayDescObjs.size(); i++ ) {
                PathwayDescription pwd = (PathwayDescription) pathwayDescObjs.get( i );
                // Each pathway description becomes its own tree, stored at index i+1, so three
                // descriptions give keys "automed_objects_1" to "automed_objects_3".
                Root tree = TreeNode.createTree( pwd );
                if ( Debugger.atSectionDebugLevel( 2, 9 ) ) {
                    Logger.debug( 
                            "SICP", "replyAbstractPathwayToSource()", 
                            "pwd tree "+i+":\n "+tree.getXMLString() );
                }
                replyContent.put( "automed_objects_" + (i+1), tree );
            }
            // keep the number setting apart from the above operation
            // since even if pathwayDescObjs is empty, empty trees will not
            // be added to the content.
            replyContent.put( 
                    "num_automed_trees", 
                    pathwayDescObjs.size() + "" );
            // The reply is built directly so it can keep the request's id and context while naming
            // the directory as sender.
            AbstractMessage reply = new AbstractMessage( 
                    "tell", request.getRequestId(), 
                    _dsp.getName(), request.getSender(), 
                    request.getContext(), replyContent );

            if ( Debugger.atSectionDebugLevel( 2, 1 ) )
                Logger.debug( "SICP", "replyAbstractPathwayToSource()", 
                              "replying to request \n"+ new String( reply.getBytes() ) );
                
            outputHandler.serialiseOutput( reply );
        } catch ( MalformedMessageException mme ) {
            throw new CommunicationException( 
                    "Abstract request message seems to be invalid", mme );
        } catch ( AutoMedTreeException ate ) {
            throw new CommunicationException( 
                    "Failed to create a reply document: " + ate.getMessage(), ate );
        }
    }
    
    // This function <advertisePathway()> is invoked when a peer has 
    // registered a new schema. Pathway information is deemed to follow.
    public void advertisePathway( String schemaName ) throws AutoMedException {
        // Announces with context "pathway" that this peer implements the schema. The directory
        // records this through confirmAdvertisePathway and must answer "confirm". The pathways
        // themselves are fetched later by the directory's ask/pathway_abstract request.
        Map content = new HashMap();
        String pname = _mainPeer.getName();
        String context = "pathway";
        content.put( "peer", pname );
        content.put( "schema", schemaName );
        AbstractMessage req = Util.getAdvertiseRequest( 
                pname, "any", context, content );
        
        if ( Debugger.atSectionDebugLevel( 3, 8 ) ) {
            Logger.debug( "MessageHandler", "requestAdvertise()", 
                "Advertise request in context= "+context+":\n"+Util.getMessageBytes( req ) );
        }
        
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                req, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler.validateReply( reply, "confirm" );
    }
    
    private void confirmAdvertisePathway( AbstractMessage request, ResponseHandler outputHandler ) throws CommunicationException {
        // Records the peer-schema link in the directory. Whether peerImplementsSchema succeeds
        // decides between a confirm reply and an error reply.
        Map content = request.getContent();
        String schema = (String) content.get( "schema" );
        String peer   = (String) content.get( "peer" );
        boolean success = _dsp.getDirectory().peerImplementsSchema( peer, schema );
        if ( success ) {
            Util.outputConfirm( request.getRequestId(), outputHandler );
        } else {
            Util.outputErrorMessage( request, outputHandler );
        }
    }
    
    // this is the counter part of <advertisePathway()>.
    private void advertisePathwayAbstract( 
            AbstractMessage request, 
            ResponseHandler outputHandler ) 
            throws CommunicationException {
        // Peer-side handler for the directory's pathway request. Failures are reported to the
        // requester as fail messages, not thrown, and schemaName is declared outside the try
        // block.
        String schemaName = null;
        try {
            // package autoMed trees in <pathwayTrees> for transmission.
            Map content = request.getContent();
            schemaName = Util.getNotNullString( content, "schema" );
            // Looks up the named local schema and the schemas attached to it, using the argument 3
            // as given. Each attached schema is treated as one data source.
            Schema schema =  Schema.getSchema( schemaName );
            Schema[] dataSources = 
                schema.getAttachedSchemas( 3 );
            List pathwayTrees = new ArrayList(), 
                 persistentObjs = new ArrayList();
            Map sourceSchemaNames = new HashMap();
            String error = null;
            if ( dataSources.length > 0 ) {
                for ( int dsi=0; dsi < dataSources.length; dsi++ ) {
                    Schema dsSchema = dataSources[dsi];
                    if ( Debugger.atSectionDebugLevel( 2, 1 ) )
                        Logger.debug( 
                                getClass(), "outputSourcePathways()", 
                                "Getting all pathways to source schema "
                                + dsSchema.getName() );
                    // Collects every pathway from the requested schema to this source. The
                    // source's data source object is appended last, so each list holds that
                    // source's pathways followed by its data source.
                    List pathways = 
                            PathwayAbstraction.findAllPathways( schema, dsSchema );
                    if ( Debugger.atSectionDebugLevel( 2, 1 ) )
                        Logger.debug( 
                                getClass(), "outputSourcePathways()", 
                                ">>> found " + pathways.size()+" pathways" );

                    persistentObjs.addAll( pathways );
                    persistentObjs.add( dsSchema.getDataSource() );
                    // The filled list is stored, then replaced by a fresh one. Without the
                    // replacement every entry of pathwayTrees would be the same list, holding all
                    // sources' objects.
                    pathwayTrees.add( persistentObjs ); 
                    persistentObjs = new ArrayList();
                }
            } else {
                // A schema with no attached sources produces no trees. This case is turned into a
                // CommunicationException just below instead of sending an empty reply.
                error = "Did not find datasources attached to schema";
                if ( Debugger.atSectionDebugLevel( 2, 8 ) ) 
                    Logger.debug( 
                            getClass(), "outputSourcePathways()", 
                            ">>> Error occured: " + error );
            }
            
            if ( error != null ) {
                throw new CommunicationException( error );
            }
            
            Map replyContent = new HashMap();
            replyContent.put( "peer", _mainPeer.getName() );
            // Keys here have no underscore, "automed_objects1" to "automed_objectsN", matching
            // what processPathwayAbstract reads. With two sources the reply holds
            // num_automed_trees "2" and two trees.
            replyContent.put( "num_automed_trees", pathwayTrees.size() + "" );
            
            for ( int treeIndex = 0; treeIndex < pathwayTrees.size(); treeIndex++ ) {
                List treeObjs = (List) pathwayTrees.get( treeIndex );
                // The list is copied into an array because TreeNode.createTree takes the objects
                // as a PersistentObject array.
                PersistentObject[] pobjs = new PersistentObject[treeObjs.size()];
                int index = 0;
                for ( Iterator poIt = treeObjs.iterator(); poIt.hasNext(); ) {
                    pobjs[index++] = (PersistentObject) poIt.next();
                }
                Root root = TreeNode.createTree( pobjs );
                replyContent.put( "automed_objects" + ( treeIndex+1 ), root );
            }
            
            AbstractMessage replyMessage = new AbstractMessage(
                    "tell", request.getRequestId(), _mainPeer.getName(), 
                    request.getSender(), request.getContext(), replyContent );
                    
            outputHandler.serialiseOutput( replyMessage );
        } catch ( MalformedMessageException mme ) {
            Util.outputFailMessage( 
                    request, mme.getMessage(), outputHandler );
        } catch ( AutoMedTreeException amte ) {
            Util.outputFailMessage( 
                    request, amte.getMessage(), outputHandler );
        } catch ( AutoMedException ame ) {
            Util.outputFailMessage( 
                    request, ame.getMessage(), outputHandler );
        } 
    }
    
    // <processPathwayAbstract()> mirrors <advertisePathwayAbstract()> and 
    // <replyAbstractPathwayToSource> mirrors <askPathwayToSourceAbstract()>
    private void processPathwayAbstract( 
            AbstractMessage advert, 
            ResponseHandler outputHandler ) throws CommunicationException {
        // Loads each received tree into the directory repository, tagged with the sending peer's
        // name. It needs the directory service peer, because the repository comes from its
        // directory.
        if ( _dsp == null ) {
            throw new CommunicationException( 
                    "The SICP for directory service has not been initialised" );
        }
        boolean invalid = false;
        Map content = advert.getContent();
        String peerName = "";
        try {
            // Both the tree count and the peer name are required. new Integer then parses the
            // count, so a non-numeric value throws NumberFormatException, which the catches below
            // do not handle.
            String numTrees = Util.getNotNullString( content, "num_automed_trees" );
            peerName = Util.getNotNullString( content, "peer" );
            int numPathwaySets = new Integer( numTrees );
            for ( int i = 0; i < numPathwaySets; i++ ) {
                Root pathwayTree = (Root) content.get( "automed_objects" + ( i+1 ) );
                // The flag records whether the tree for the current index is missing. The builder
                // still runs with that tree, and the flag is checked once after the loop.
                invalid = ( pathwayTree == null );
                ObjectBuilder pwb = new PathwayAbstractObjectBuilder(
                        pathwayTree, peerName, 
                        _dsp.getDirectory().getDirectoryRepository() );
                pwb.createAutoMedObjectsFromTree();
            }
        } catch ( MalformedMessageException mme ) {
            throw new CommunicationException( "Pathway abstraction message seems to be invalid: " + mme.getMessage(), mme );
        } catch ( AutoMedTreeException amte ) {
            throw new CommunicationException( "Failed to create pathway abstraction from tree: " + amte.getMessage(), amte );
        }
        
        if ( invalid ) {
            throw new CommunicationException( "Fail to process pathway from peer "+peerName );
        }
    }
    
    // this function asks for associations between peers and schema
    // (i.e. say peer A provides schema B and at what URL and port
    // number). The result maps each peer description to its associated schema,
    // or is null when there is none.
    // The association data can be used for schema wrapping for example.
    // askPeerSchemaAssociations() is blocking until it gets reply from
    // directory service.
    // Wild card can be used: peer="*" for asking on peers matching a 
    // particular attached relational schema, or schema="*" for asking
    // on particular attached relational schemas provided at a peer.
    public Map askPeerSchemaAssociations( 
            String peer, String schema ) 
            throws CommunicationException, AutoMedException {
        // Each association arrives as a comma-separated tuple. For example "A,host,9000,S" gives
        // peer A at host port 9000 with schema S, while "A,host,S" gives peer A at host with no
        // port and schema S.
        String[] pairs = null;
        AbstractMessage message = Util.getPeerSchemaAssociationRequest( 
                peer, schema, _mainPeer.getName(), "dsp" );
        AbstractMessage reply = _msgService.doSimpleAnonymousRequest(
                message, _mainPeer.getPeerConfig().getServerAddress(),
                _mainPeer.getPeerConfig().getServerPort() );
        MessageHandler mhandler = _mainPeer.getMessageHandler();
        MessageHandler.validateReply( reply, "tell" );
        
        String psa = Util.getNotNullString( 
                reply.getContent(), "peer_schema_association" );
        
        pairs = uk.ac.ic.doc.automed.Util.parseIQLString( psa );
        Map peerSchemas = new HashMap();
        if ( pairs != null ) {
            String pair = null, p = null, url=null, port=null, s=null;
            for ( int i = 0; i < pairs.length; i++ ) {
                pair = pairs[i];
                // Empty tuples are skipped. The description is created with only the name, and a
                // URL or port is set only when the tuple has enough items.
                if ( !pair.equals( "" ) ) {
                    String[] items = uk.ac.ic.doc.automed.Util.split( pair, "," );
                    p = items[0];
                    PeerDescription pd = new PeerDescription( p, null );
                    if ( items.length > 1 ) {
                        url = items[1]; 
                        pd.setURL( url );
                    }
                    // A port is present only when the tuple has more than three items. Otherwise
                    // the third item is taken as the schema.
                    if ( items.length > 3 ) {
                        port = items[2];
                        pd.setPort( port );
                        s = items[3];
                    } else {
                        s = items[2];
                    }

                    if ( s != null ) peerSchemas.put( pd, s );
                }
            }
        }
        // The map is keyed by PeerDescription, so lookups depend on that class's equals and
        // hashCode.
        return peerSchemas.isEmpty() ? null : peerSchemas;
    }
    
    // replies with a collection of PeerDescriptions
    public Collection askPeersImplementingSchema( 
            String schemaName, Collection excludePeers )  
            throws CommunicationException, AutoMedException {
        // Uses "*" as the peer so every peer offering the schema is returned. Exclusions are
        // matched against peer names, not descriptions.
        Map peerSchemas = askPeerSchemaAssociations( "*", schemaName );
        Collection peers = null;
        if ( peerSchemas != null ) {
            Iterator pdit = peerSchemas.keySet().iterator();
            if ( excludePeers != null ) {
                peers = new ArrayList();
                while ( pdit.hasNext() ) {
                    PeerDescription pd = (PeerDescription) pdit.next();
                    String pn = pd.getName();
                    if ( !excludePeers.contains( pn ) ) {
                        peers.add( pd );
                    }
                }
            } else {
                peers = new ArrayList( peerSchemas.keySet() );
            }
        }
        // Both "no associations" and "all excluded" give null rather than an empty collection.
        return ( peers == null || peers.isEmpty() ) ? null : peers;
    }
    
    // this function simplifies a call to askPeerSchemaAssociations() by
    // taking the first of the available peers implementing the given
    // schema (if any).
    public String askPeerSchemaAssociation( String schema ) 
            throws CommunicationException, AutoMedException {
        // The map is a HashMap, so the "first" peer is whichever key its iterator returns first,
        // not a ranked choice.
        Map pairs = askPeerSchemaAssociations( "*", schema );
        String firstPeer = null;
        if ( pairs != null ) {
            firstPeer = ((PeerDescription) pairs.keySet().iterator().next()).getName();
        }
        return firstPeer;
    }
    
    // this function is to be invoked by the directory service to reply
    // to another peer for asking <peer,schema> association.
    private void tellPeerSchemaAssociations( 
            AbstractMessage request, 
            ResponseHandler outputHandler 
        ) throws CommunicationException {
        // Directory-side counterpart of askPeerSchemaAssociations. Both peer and schema must be
        // present in the request, though a wildcard "*" is a non-null value and so is accepted.
        if ( _dsp == null ) {
            throw new CommunicationException( 
                    "The SICP for directory service has not been initialised" );
        }
        try {
            Map content = request.getContent();
            String peerName = Util.getNotNullString( content, "peer" );
            String schemaName = Util.getNotNullString( content, "schema" );
            List psas = 
                    _dsp.getDirectory().getPeerSchemaAssociations( 
                            peerName, schemaName ); 
            
            if ( Debugger.atSectionDebugLevel( 3, 5 ) ) {
                Logger.debug( 
                    "SICP", "replyPeerSchemaAssociations()", 
                    "found "+ psas.size() + " <peer,schema> assocations" 
                );
            }
            
            // The association list is encoded as one IQL string, which the asking side decodes
            // with parseIQLString and then splits on commas.
            String tuples = uk.ac.ic.doc.automed.Util.createIQLString( psas );

            Map replyContent = new HashMap();
            replyContent.put( "peer_schema_association", tuples );
                
            AbstractMessage reply = new AbstractMessage( 
                    "tell", request.getRequestId(), 
                    _dsp.getName(), request.getSender(), 
                    request.getContext(), replyContent );
                    
            outputHandler.serialiseOutput( reply );
        } catch ( MalformedMessageException mme ) {
            throw new CommunicationException( 
                    "Abstract request message seems to be invalid", mme );
        }
    }
    
    // Checks if the network is available by resolving the local host.
    public boolean isLinkUp() {
        // Only resolves the name "localhost" with no network traffic, so the result is false only
        // when that lookup throws UnknownHostException.
        boolean isUp = false;
        try {
            InetAddress binding = InetAddress.getByName( "localhost" );
            if (binding != null) { isUp = true; }
        } catch( UnknownHostException uhe ){ 
            isUp = false;
        }
        return isUp;
    }
    
    // Try to obtain local host address
    public String getLinkAddress() {
        // Returns the textual address that "localhost" resolves to, or null when the lookup fails.
        try {
            InetAddress binding = InetAddress.getByName( "localhost" );
            return binding.getHostAddress();
        } catch( UnknownHostException uhe ){ }
        return null;
    }
    
    private Object handleDomainEvent( DomainEvent de ) throws AutoMedException {
        // Every domain event currently yields null, and that null is returned through the domain
        // event listener.
        Object result = null;
        return result;
    }
    
    // -------------------------------------------------------------------------
    //                  Internal registration functions of event handlers
    // -------------------------------------------------------------------------
    private void registerDirectoryHandlers() {
        
        // Installs three listeners on the directory service peer: schema events, domain events,
        // and incoming requests, which are dispatched by performative and context.
        _dsp.addEventListener( 
            new SchemaEventListener() {
                public void performAction( SchemaEvent se ) 
                        throws CommunicationException {
                    try {
                        // Only action code 1 triggers a pathway request. The request runs
                        // synchronously inside the listener, and any AutoMedException is wrapped
                        // as a CommunicationException.
                        if ( se.getAction() == 1 ) {
                            if ( Debugger.atSectionDebugLevel( 2, 1 ) ) {
                                Logger.debug( "SICP", "askPathway()", 
                                    "asking pathway from peer " 
                                    + se.getPeerDescription().getName() 
                                    + ":" + se.getPeerDescription().getPort()
                                    + " to schema " + se.getSchemaName() 
                                );
                            }
                            askPathwayToSourceAbstract( 
                                se.getPeerDescription(), 
                                se.getSchemaName() );
                        }
                    } catch ( AutoMedException ame ) {
                        throw new CommunicationException( 
                                "Failed to ask pathway abstraction for schema "+se.getSchemaName(), ame );
                    }
                }
            }
        );
        
        _dsp.addEventListener(
            new DomainEventListener() {
                public Object performAction( DomainEvent domainEvent ) 
                        throws CommunicationException {
                    try {
                        return handleDomainEvent( domainEvent );
                    } catch ( AutoMedException ame ) {
                        throw new CommunicationException( 
                                "Failed to handle domain event", ame );
                    }
                }
            }
        );
        
        _dsp.addRequestListener( 
            new AbstractRequestListener() {
                public byte[] handleRequest( byte[] dataReceived, ResponseHandler outputHandler ) 
                throws CommunicationException {
                    boolean forMe = false;
                    try {
                        // A message that cannot be decoded raises MalformedMessageException, which
                        // is rethrown as a CommunicationException.
                        AbstractMessage rMsg = Util.getMessageFromBytes( dataReceived );
                        String perf = rMsg.getPerformative(), cxt = rMsg.getContext();
                        // Performative "ask" covers contexts pathway_abstract,
                        // peer_schema_association, keyword, related_kw and desc. Performative
                        // "advertise" covers keyword and pathway. Any other pair leaves forMe
                        // false.
                        if ( perf.equals( "ask" ) ) {
                            if ( cxt.equals( "pathway_abstract" ) ) {
                                forMe = true;
                                if ( Debugger.atSectionDebugLevel( 2, 8 ) ) {
                                    Logger.debug( "SICP", "handlePathwayRequest()", 
                                            "handling pathway request from peer "+outputHandler.getRemoteAddress()
                                            +" : \n" + new String( dataReceived ) );
                                }
                                replyAbstractPathwayToSource( rMsg, outputHandler );
                            } else if ( cxt.equals( "peer_schema_association" ) ) {
                                forMe = true;
                                tellPeerSchemaAssociations( rMsg, outputHandler );
                            } else if ( cxt.equals( "keyword" ) ) {
                                forMe = true;
                                tellDomainKeywords( rMsg, outputHandler );
                            } else if ( cxt.equals( "related_kw" ) ) {
                                forMe = true;
                                tellRelatedKeywords( rMsg, outputHandler );
                            } else if ( cxt.equals( "desc" ) ) {
                                forMe = true;
                                tellPeerDescription( rMsg, outputHandler );
                            }
                        } else if ( perf.equals( "advertise" ) ) {
                            if ( cxt.equals( "keyword" ) ) {
                                forMe = true;
                                confirmAdvertiseKeywords( rMsg, outputHandler );
                            } else if ( cxt.equals( "pathway" ) ) {
                                forMe = true;
                                confirmAdvertisePathway( rMsg, outputHandler );
                            }
                        }
                    } catch ( MalformedMessageException ame ) {
                        throw new CommunicationException( 
                            "Failed to handle hello message due to "+ame.getMessage(), ame );
                    }
                    // The found-handler flag is returned when one of the listed pairs was handled,
                    // and null otherwise.
                    return forMe ? Constants.FOUND_NWK_HANDLER_FLAG : null;
                }
            }
        );
    }
    
    private void registerPeerHandlers() {
        // A regular peer answers only ask/pathway_abstract, with advertisePathwayAbstract. Every
        // other message makes this listener return null.
        _mainPeer.addRequestListener( 
            new AbstractRequestListener() {
                public byte[] handleRequest( 
                    byte[] dataReceived, 
                    ResponseHandler outputHandler ) 
                throws CommunicationException {
                    boolean forMe = false;
                    try {
                        AbstractMessage rMsg = Util.getMessageFromBytes( dataReceived );
                        String perf = rMsg.getPerformative(), 
                               cxt  = rMsg.getContext();
                        
                        if ( perf.equals( "ask" ) ) {
                            if ( cxt.equals( "pathway_abstract" ) ) {
                                forMe = true;
                                if ( Debugger.atSectionDebugLevel( 2, 8 ) ) {
                                    Logger.debug( "SICP", "advertisePathway()", 
                                        "advertising pathway to directory service: \n "+
                                        new String( dataReceived ) 
                                    );
                                }
                                advertisePathwayAbstract( rMsg, outputHandler );
                            }
                        }
                    } catch ( MalformedMessageException ame ) {
                        throw new CommunicationException( 
                            "Failed to handle hello message due to "+ame.getMessage(), ame );
                    } catch ( AutoMedException ame ) {
                        throw new CommunicationException( 
                            "Failed to handle hello message due to "+ame.getMessage(), ame );
                    }
                    return forMe ? Constants.FOUND_NWK_HANDLER_FLAG : null;
                }
            }
        );
    }
    
    
    // release all resources
    public void close() {
        // Clears all static state, so a later getInstance builds a new instance and messaging
        // service and must be given the peers again.
        if ( _msgService != null ) {
            _msgService.close();
        }
        _msgService = null;
        _instance   = null;
        _mainPeer   = null;
        _dsp        = null;
    }
    
    /**
     * Builds an instance with no peer, so no handlers are registered. It then prints the localhost
     * address and the isLinkUp result.
     */
    public static void main( String[] args ) {
        // for testing only
        SICP sicp = new SICP( null );
        System.out.println( "Is primary link ["+sicp.getLinkAddress()+"] UP? " + sicp.isLinkUp() );
    }
}
