/*
 * Forwards queries from this node to the other TFA nodes over SSL sockets and copies every reply
 * line to the caller's PrintWriter. Each method builds a host list, either from the TFAHost entity
 * store or from a comma-separated argument. For each remote host it opens a socket, sends one
 * command line of the form "localhost:command[:arg]" and relays the reply until the peer closes
 * the stream or sends DONE. Where the local host is in the list, the directory, config and
 * inventory methods answer it directly, and the other methods skip it. The methods share no
 * fields; each opens and closes its own cursor and sockets, and an IOException ends the whole host
 * loop.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/* Class : MessageHandler
 * Purpose : Handles incoming requests for TFA
 * 
 * Forwards commands to the other TFA nodes over SSL sockets
 * and relays their replies to the requesting client.
 */



public class MessageHandler implements Runnable 
{
    
    /**
     * Asks every other registered node for its status and writes the raw replies to out, plus a
     * "CheckFAIL!host!-" line for each node that gives no socket. For example, if this host is
     * node1, the line sent is "node1:checkTFAStatus:", with a trailing colon. The local host never
     * gets a line here.
     */
    private void checkTFAMainInAllNodes (PrintWriter out)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        // Declared outside the loop so the catch blocks can name the host that was being contacted
        // when the failure happened.
        String host = null;
        // Trimmed so the case-insensitive comparison against stored host names is not thrown off
        // by surrounding whitespace.
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        // The trust store path and password are read from the Properties singleton on every call,
        // so changes to them apply to the next request.
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        // Read-uncommitted lets the cursor read host entities without waiting on write locks held
        // by other threads, at the cost of possibly seeing uncommitted rows.
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            String cmd = hostname+":"+"checkTFAStatus"+":";
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                TFAHost hst = iterator.next();
                host = hst.getHostname();
                // The local node is skipped rather than answered, so the caller gets replies only
                // from peers.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // The failure line uses "!" separators so the client can split it into a
                    // status, host and placeholder field. The loop then moves on to the next host
                    // instead of aborting.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("CheckFAIL!"+host+"!"+"-");
                        continue;
                    }
                    // Autoflush is on so that println pushes the command onto the wire before the
                    // blocking read below. Otherwise both ends could wait on each other.
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Unlike the other methods, there is no DONE sentinel here. Every line is
                    // relayed until the peer closes its side, so this call blocks for as long as
                    // the peer keeps the stream open.
                    while ((msg = inms.readLine()) != null)
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in checkTFAMainInAllNodes");
        }
        finally{
            try{
                // Close failures are ignored, and that includes a null cursor when getAllEntities
                // threw before assignment. The cursor must be closed so the database can release
                // it.
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Returns the last line of the .pidfile in the internal directory, or null if the file is
     * missing or empty. Read errors are printed to stderr and also give null.
     */
    private String getPidOfTFAMain ()
    {
        String pid = null;
        BufferedReader h = null;
        try {
            h = new BufferedReader(new FileReader(Properties.internalDir +File.separator+".pidfile"));
            String line = null;
            // the last line of the pid file holds the pid
            while ((line=h.readLine())!= null)
            {
                Output.printTrace("Inside getPidOfTFAMain: "+line, 3);
                pid = line;
            }
            h.close();
        } catch (FileNotFoundException e) { 
            e.printStackTrace();
        } catch (IOException e) { 
            e.printStackTrace();
        }
        return pid;
    }
    
    /**
     * Relays each node's directory listing to out. host_arg selects the nodes: "" or "local" means
     * none, "all" means every stored TFAHost, and anything else is a comma-separated host list.
     */
    private void dumpDirectoriesInNodes (PrintWriter out, String host_arg)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        // Filled by one of the three branches below. For "" or "local" it stays empty and nothing
        // is written at all, not even the local node's directories.
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            // host_arg must not be null: only UnknownHostException and IOException are caught, so
            // a NullPointerException here escapes after the finally block runs.
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    // Names are trimmed as they are collected, so the later comparison and the
                    // connection both use clean names.
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            // Unlike the status command, this has no trailing colon.
            String cmd = hostname+":"+"printdirectories";
            
            for (String hst : nodes_list)
            {
                host = hst;
                // The comparison ignores case, so "NODE1" in the list still matches a local host
                // named "node1" and is answered locally.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // Here the failure marker is "Connection refused!host", with no trailing
                    // field, which is a different format from the status check.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // The peer marks the end of its reply with a DONE line. That line is consumed
                    // but not forwarded, and reading also stops if the stream ends first.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
                else
                {
                    // The local node is answered in place, so its output appears at its position
                    // in the host list order, between the remote replies.
                    TFADirectoryManager.dumpDirectories(out);
                }
            }
            
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        }
        finally{
            try{
                // The cursor exists only on the "all" path, so a null check is needed before
                // closing it.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            catch(Exception ex){
            }
        }
    }
    
    /**
     * Same host selection and relay flow as the directory dump, but sends the printconfig command.
     * The local node is answered by printConfig on this object.
     */
    private void dumpConfigInNodes (PrintWriter out, String host_arg)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        // An empty list means nothing is printed, and "local" does not print the local config
        // either.
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            // host_arg must not be null, because the NullPointerException from equals is not among
            // the caught exceptions.
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            String cmd = hostname+":"+"printconfig";
            
            for (String hst : nodes_list)
            {
                host = hst;
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // A host that cannot be reached gets a "Connection refused!host" line, and the
                    // loop continues with the next host.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Stops at the DONE sentinel without forwarding it, so the caller sees only
                    // configuration lines.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
                else
                {
                    // The local configuration is written directly to the same writer, so the
                    // output for local and remote nodes is mixed in host-list order.
                    printConfig(out);
                }
            }
            
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        }
        finally{
            try{
                // The cursor is set only when host_arg is "all"; in every other case it stays
                // null.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Relays file inventories from the selected nodes, using the same host_arg rules as the
     * directory dump. When host_arg is "all", it then also prints the inventory of each cell
     * listed in cellnames.txt.
     */
    private void dumpInventoryInNodes (PrintWriter out, String host_arg)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            // Peers reply to printinventory with inventory lines and end with DONE.
            String cmd = hostname+":"+"printinventory";
            
            for (String hst : nodes_list)
            {
                host = hst;
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                } 
                else
                {
                    // The local inventory is printed by TFAInventoryManager, not fetched over a
                    // socket.
                    TFAInventoryManager.printInventory(out);
                }
            }
            
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInAllNodes");
        }
        finally{
            try{
                // No null check here. When host_arg is not "all" the cursor is null, and the
                // resulting exception is dropped by the empty catch.
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
        // Runs only for "all", and only after every node has been handled or the node loop has
        // stopped on an error.
        if ( host_arg.equals("all") )
        {
            // Get List of all cellnames
            // Parse each cell inventory xml and print out
            List<String> cellnames = new ArrayList<String>();
            // cellnames.txt holds one cell name per line. Each name is trimmed before use.
            String cellnames_file = Properties.internalDir+File.separator+"cellnames.txt";
            
            // If the file is absent, no cell output is produced and no message is printed.
            if (new File(cellnames_file).exists())
            {
                
                try {
                    BufferedReader abq = new BufferedReader(new FileReader(cellnames_file));
                    String cellname;
                    while ((cellname = abq.readLine()) !=null)
                    {
                        cellnames.add(cellname.trim());
                    }
                    abq.close();
                    
                    // With an empty file the loop is skipped, and only the trace line would report
                    // a count.
                    if (cellnames.size() > 0)
                    {
                        Output.printTrace("No of cells : "+cellnames.size(), 3);
                        
                        for (String cname : cellnames)
                        {
                            // For a cell named c1, the file looked up is inventory_c1.xml in the
                            // inventory directory. Cells with no such file are skipped silently.
                            String inventory_file = Properties.inventoryDir+File.separator+"inventory_"+cname+".xml";
                            if (new File(inventory_file).exists())
                            {
                                Output.printTrace("Inventory File exists : "+inventory_file, 3);
                                // The XML is parsed into FileEntity objects. Each one prints its
                                // own details to out, tagged with the cell name, so lines from
                                // different cells can be told apart.
                                CreateFileEntitiesFromXml fileEntities = new CreateFileEntitiesFromXml(inventory_file);
                                List<FileEntity> fileList = fileEntities.getFileEntities();
                                for (FileEntity singleFile : fileList)
                                {
                                    singleFile.printFileDetails(out, cname);
                                }
                            }
                        }
                        
                    }
                    
                    
                } catch (FileNotFoundException e) { 
                    Output.print("MessageHandler : FileNotFoundException encountered in printinventory");
                } catch (IOException e) {
                    Output.print("MessageHandler : IOException encountered in printinventory");
                }
            }
        }
        
    }
    
    /**
     * Asks every other registered node for its ongoing collections and relays each reply up to
     * DONE. The local node's collections are not printed here.
     */
    private void dumpOngoingCollectionsInAllNodes (PrintWriter out)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            // Every stored host is visited, in cursor order, and this method takes no host
            // argument.
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            String cmd = hostname+":"+"printOngoingCollections";
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                TFAHost hst = iterator.next();
                host = hst.getHostname();
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // An unreachable node adds a "Connection refused!host" line and does not stop
                    // the remaining nodes.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // The DONE line ends one node's reply and is not passed on to the caller.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
        }
        finally{
            try{
                // The cursor is always assigned unless getAllEntities throws, and any close error
                // is ignored.
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Relays action listings from every other registered node, optionally filtered by actionId. A
     * null actionId asks for all actions.
     */
    private void dumpActionsInAllNodes (PrintWriter out, String actionId)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            // For host node1 and actionId "42" this gives "node1:printactions:42". With null,
            // concatenation would give the text "null", so the line below replaces it with
            // "node1:printactions".
            String cmd = hostname+":"+"printactions"+":"+actionId;
            if (actionId == null)
            {
                cmd = hostname+":"+"printactions";
            }
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                TFAHost hst = iterator.next();
                host = hst.getHostname();
                // The local node's actions are not included; only peers are queried.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // A node with no socket is reported and skipped, so the rest of the nodes are
                    // still asked.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Reading stops at DONE or end of stream, and DONE is not forwarded.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpActionsInAllNodes");
        }
        finally{
            try{
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
}
