/*
 * Opens a TCP connection on a helper thread so the caller can give up after a time limit. connect
 * starts run on that thread, waits, then rethrows its IOException or reports a timeout; the shared
 * timedOut flag, set and read under the connector's lock, makes a socket that arrives late get
 * closed instead of stored.
 */
package unlimited.util;

import java.io.IOException;
import java.net.Socket;

public class  SocketConnector implements Runnable{
  private IOException error = null;
  private boolean failed = false;
  private String host;
  private int port;
  private Socket socket = null;
  private boolean timedOut = false;

  public SocketConnector(String host, int port){
    this.host = host;
    this.port = port;
  }
  
  public static Socket connect(String host, int port, int timeoutMillis) throws IOException{
    SocketConnector connector = new SocketConnector(host, port);
    Thread thread = new Thread(connector);
    thread.start();
    try{
      // A timeout of 0 makes join wait until the attempt ends.
      thread.join(timeoutMillis);
    }catch (InterruptedException e){     
      // Restores the interrupt flag, then goes on to check whatever result exists so far.
      Thread.currentThread().interrupt();
    }  
    if(connector.getFailed())throw connector.getError();
    // A null socket with no failure means the attempt was still pending when the wait ended; a
    // socket that connects after that is closed.
    synchronized(connector){
      connector.timedOut = connector.getSocket() == null;
    }
    if(connector.timedOut)throw new IOException("Socket connect timout");
    return connector.getSocket();
  }
  
  public void run(){
    try{
      Socket connected = new Socket(host, port);
      synchronized(this){
        if(timedOut) connected.close(); else socket = connected;
      }
    }catch(IOException e){
      error = e;
      failed = true;
    }  
  }
  
  public boolean getFailed(){
    return failed;
  }

  public IOException getError(){
    return error;
  }

  public Socket getSocket(){
    return socket;
  }
}
