/*
 * Fans a text command out from this node to the peer daemons of the other hosts and relays their
 * replies to the caller's writer. Each helper builds a command of the form "<this
 * host>:<verb>[:args]" and opens an SSL socket to a peer on the port from Global.getSocketPort(),
 * using the trust store settings from Properties. It then copies reply lines to the caller until a
 * line "DONE" or the end of the stream. The all-node helpers take their peer list from the stored
 * TFAHost entities through a read-uncommitted cursor that must be closed afterwards, and they skip
 * the host whose name matches this node's. Failures are logged through Output rather than thrown.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The helpers are private and self-contained: hosts, sockets, readers and cursors are all locals,
 * so calls share no state apart from the DbManager and Properties singletons.
 */
public class MessageHandler implements Runnable
{
  // Asks every other node for its IP addresses and copies the replies to the writer.
  private void printIPAddress(PrintWriter out)
  {

    BufferedReader inputReader = null;
    SSLSocket tfaDaemonSocket = null ;
    String tfaHost = null;
    // This node's trimmed name is compared case-insensitively with each stored host name, so the
    // node never sends the command to itself.
    String thisTFAHost = new Host().getHostname().trim();
    EntityCursor<TFAHost> hostcursor = null;
    String trustStore = Properties.trustStore;
    String tspass = Properties.trustStorePassword;
    List<String> tfaHosts = new ArrayList<String>();
    // Read-uncommitted lets the cursor read host records without waiting on locks held by writers,
    // at the price of possibly seeing rows that are not yet committed.
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      // The null transaction makes this a non-transactional cursor; it stays open until the
      // finally block closes it.
      hostcursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);
      Iterator<TFAHost> itr = hostcursor.iterator();
  
      // All names, this node's included, are copied into a list before any socket is opened; the
      // self entry is filtered out in the loop below.
      while (itr.hasNext())
      {
        TFAHost h = itr.next() ;
        tfaHost = h.getHostname().trim();
        tfaHosts.add(tfaHost);
      }
      // With this node named "nodeA", the request sent to every peer is the single line
      // "nodeA:printipaddress".
      String cmd = thisTFAHost + ":printipaddress";
      for (Iterator i = tfaHosts.iterator(); i.hasNext();) 
      {
        tfaHost = (String)i.next();
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost)))
        {
           Output.printTrace("Making Socket connection to :" + tfaHost, 3);
           // A null socket means no connection was made; here that is only traced, and nothing is
           // written to the caller.
           tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                     tspass);
           if (tfaDaemonSocket != null) { 
              // Autoflush is on, so println sends the command at once; otherwise the peer would
              // not see it and the readLine loop below would wait for a reply that never comes.
              PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
              out1.println(cmd) ;
              inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
              String inputString ;
              // The peer ends its reply with a "DONE" line, which is not copied. If the stream
              // ends first, every line read so far is still relayed.
              while( (inputString = inputReader.readLine()) != null )
              {
                 if (inputString.equals("DONE")) break;
                 out.println(inputString) ;
              }
              // The reader is closed first and the socket only if still open, since closing the
              // stream may already have closed it.
              inputReader.close();
     
              if (!tfaDaemonSocket.isClosed())
              {
                 tfaDaemonSocket.close() ;
              }
          }
          else
             Output.printTrace("printIPAddress:Connection refused to " + tfaHost, 3);
        }
      }
    } catch (UnknownHostException e) {
        // Either exception leaves the loop, so hosts after the failing one are not asked; tfaHost
        // still holds the name of the host being handled when the failure happened.
        Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
        Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
        Output.print("MessageHandler : IOException in printIPAddress") ;
    } finally {
        // Runs on success and failure alike: the cursor is closed and so is the last reader, with
        // any error from closing only printed.
        try {
          if (hostcursor != null) {
            hostcursor.close();
          }
          if (null != inputReader)
              inputReader.close();
        } catch (Exception ex) {
            Output.print("MessageHandler : Exception in printIPAddress while closing resources: " + ex.getMessage());
        }
    }
  }

  /**
   * Sends "printrepository" to every other node and relays each node's dump, or sends it to a
   * single node when hostname is non-empty.
   */
  private void dumpRepositoryInAllNodes(PrintWriter out, String hostname)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      String cmd = thisTFAHost + ":printrepository";
      Iterator i = cursor.iterator();

      while (i.hasNext())
      {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        // The self check uses the stored record's name, before any replacement by the hostname
        // argument.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          
          // a non-empty hostname limits the request to that one node
          if (!hostname.equals(""))
            tfaHost = hostname;
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            out1.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
               if (inputString.equals("DONE")) break;
               out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            // Unlike printIPAddress, a failed connection is reported on the caller's writer as
            // well.
            out.println("Connection refused!" + tfaHost);
          }
        }
        // With a hostname given, the loop stops after the first record, so at most one request
        // goes out, and none if that first record is this node.
        if (!hostname.equals(""))
          break;
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRepositoryInAllNodes") ;
    } finally {
      try {
        // Closing errors are ignored here, so any exception thrown while closing never reaches the
        // caller.
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Asks the single node hostname for an inventory location and relays the answer; no stored host
   * records are read.
   */
  private void dumpRemoteInventoryLocation(PrintWriter out, String hostname)
  {
    SSLSocket tfaDaemonSocket ;
    String tfaHost = hostname;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    try
    {
      // The target name is sent as the argument too, e.g. "nodeA:getInventoryLocation:nodeB" when
      // nodeA asks nodeB.
      String cmd = thisTFAHost + ":getInventoryLocation:" + hostname;
      // This comparison is exact and case-sensitive, unlike the all-node loops; a request aimed at
      // this node returns with nothing written.
      if (tfaHost.equals(thisTFAHost)) return ;
      Output.printTrace("Making Socket connection to :" + tfaHost, 3);
      tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                tspass);
      if (tfaDaemonSocket != null) {
        PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
        out1.println(cmd);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
        String inputString ;
        while( (inputString = inputReader.readLine()) != null )
        {
          if (inputString.equals("DONE")) break;
          out.println(inputString) ;
        }
        inputReader.close();
        if (!tfaDaemonSocket.isClosed()) {
          tfaDaemonSocket.close();
        }
      }
      else {
        // A failed connection is reported on the caller's writer with the target name appended.
        out.println("Connection refused!" + tfaHost);
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRemoteInventoryLocation") ;
    }
  }

  /**
   * Same exchange as dumpRemoteInventoryLocation but with the getRepositoryLocation verb, e.g.
   * "nodeA:getRepositoryLocation:nodeB".
   */
  private void dumpRemoteRepositoryLocation(PrintWriter out, String hostname)
  {
    SSLSocket tfaDaemonSocket ;
    String tfaHost = hostname;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    try
    {
      String cmd = thisTFAHost + ":getRepositoryLocation:" + hostname;
      // The same exact-match self check applies: when the target is this node, the method returns
      // quietly.
      if (tfaHost.equals(thisTFAHost)) return ;
      Output.printTrace("Making Socket connection to :" + tfaHost, 3);
      tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                tspass);
      if (tfaDaemonSocket != null) {
        PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
        out1.println(cmd);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
        String inputString ;
        while( (inputString = inputReader.readLine()) != null )
        {
          if (inputString.equals("DONE")) break;
          out.println(inputString) ;
        }
        inputReader.close();
        if (!tfaDaemonSocket.isClosed()) {
          tfaDaemonSocket.close();
        }
      }
      else {
        out.println("Connection refused!" + tfaHost);
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRemoteRepositoryLocation") ;
    }
  }

  /**
   * Sends "printinvrunstat" to every other stored host in cursor order and appends each reply to
   * the caller's writer one after another.
   */
  private void dumpInventoryRunStatsInAllNodes(PrintWriter out)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      String cmd = thisTFAHost + ":printinvrunstat";
      Iterator i = cursor.iterator();

      while (i.hasNext())
      {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        // Stored names are trimmed only when passed to the socket call, so surrounding spaces in a
        // record can defeat this self check.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            out1.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Passes string unchanged after ":setconfig:" to every other node, e.g. "nodeA:setconfig:"
   * followed by string, and relays whatever each node answers.
   */
  private void setConfigInAllNodes(PrintWriter out, String string)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      String cmd = thisTFAHost + ":setconfig:" + string;
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();

        // This node is skipped, so the method sends the change only to the peers; it does not
        // apply it here.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            out1.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in setConfigInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e){
      }
    }
  }

  /**
   * Sends "printlog" to every other node and copies their log output to the caller's writer, one
   * node after another.
   */
  private void printLogInAllNodes(PrintWriter out)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      String cmd = thisTFAHost + ":printlog";
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        // Peers are contacted one at a time over a new connection each, so the output of one node
        // is complete before the next node's begins.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            out1.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in printLogInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Forwards a search request to the other nodes selected by the host field of string, or to all
   * other nodes when string is null or that field is empty.
   */
  private void doSearchInAllNodes(PrintWriter out, String string)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      String cmd = thisTFAHost + ":searchusingtnt:" + string;
      // A null string sends the bare verb, e.g. "nodeA:searchusingtnt", with no argument part.
      if (string == null) {
        cmd = thisTFAHost + ":searchusingtnt";
      }
      // the eighth "~" field lists the hosts to search; empty means all hosts
      String searchstr = (string == null) ? "" : string.split("~")[7].trim();
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        boolean doSearch = false;

        // The host match is by substring and case-sensitive: the field "nodeB nodeC" selects host
        // "nodeB", and a name contained in another listed name is also selected.
        if (searchstr.equals("")) doSearch = true;
        else if (searchstr.indexOf(tfaHost) >= 0) {
          doSearch = true;
        }
        // Even when listed in the host field, this node is never contacted.
        if ((!(tfaHost.equalsIgnoreCase(thisTFAHost))) && (doSearch)) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter out1 = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            out1.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }

            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else
            out.println("\n\nERROR : Skipping analysis on the host " + tfaHost + " as TFA is down !\n\n");
        }
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in doSearchInAllNodes") ;
    } finally {
      try {
        // The cursor is closed whether the search finished or failed, with closing errors ignored.
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

}
