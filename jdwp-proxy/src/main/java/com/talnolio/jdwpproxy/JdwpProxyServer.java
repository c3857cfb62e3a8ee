package com.talnolio.jdwpproxy;

import com.talnolio.jdi.ZTDebugSession;
import com.talnolio.jdi.util.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on loopback only and serves one client session at a time.
 */
public class JdwpProxyServer {
  private static final Logger log = Logger.getLogger("server");

  private final int listenPort;
  private final String targetHost;
  private final int targetPort;
  private final boolean quiet;

  /** Always (null || alive), never set to non-alive */
  private volatile Thread clientHandlerThread;

  public JdwpProxyServer(int listenPort, String targetHost, int targetPort, boolean quiet) {
    this.listenPort = listenPort;
    this.targetHost = targetHost;
    this.targetPort = targetPort;
    this.quiet = quiet;
  }

  public void start() throws IOException {
    try (ServerSocket serverSocket = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress())) {
      println("Proxy listening on port " + listenPort + " and will connect to " + targetHost + ":" + targetPort);
      log.log("Proxy listening on port " + listenPort + " and will connect to " + targetHost + ":" + targetPort);

      Socket previousClientSocket = null;
      while (true) {
        Socket clientSocket = serverSocket.accept();
        // A new connection replaces the running session. The old handler is interrupted, its
        // client socket closed (a read of the handshake does not end on an interrupt), and it is
        // joined, then there is a one-second pause. An interrupt during this wait ends the accept
        // loop.
        if (clientHandlerThread != null) {
          // Allow for only a single active JDI session: stop the previous handler first.
          Thread t = clientHandlerThread;
          t.interrupt();
          closeSocket(previousClientSocket, "Previous client");
          try {
            t.join();
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          log.log("Previous client-handler finished");
        }
        println("Accepted connection from " + clientSocket.getInetAddress());
        log.log("Accepted connection from " + clientSocket.getInetAddress());

        // handleClient clears this field in its finally block, so the next accept skips the stop
        // step.
        clientHandlerThread = JdwpProxyThreadFactory.newThread(() -> handleClient(clientSocket), "client-handler");
        clientHandlerThread.start();
        previousClientSocket = clientSocket;
      }
    }
  }

  private void println(String s) {
    if (!quiet) System.out.println(s);
  }

  /**
   * Handles a single client connection from beginning to end.
   *
   * Connects to the target and starts 2 threads: A) client requests fed through ZTDebugSession to the target
   *          B) target responses fed through ZTDebugSession to the client
   */
  private void handleClient(Socket clientSocket) {
    InetAddress clientInetAddress = clientSocket.getInetAddress();
    // Try-with-resources closes these in reverse order, so the debug session closes first and the
    // target socket last.
    try (Socket targetSocket = new Socket(targetHost, targetPort);
       DataInputStream clientIn = new DataInputStream(clientSocket.getInputStream());
       DataOutputStream clientOut = new DataOutputStream(clientSocket.getOutputStream());
       DataInputStream targetIn = new DataInputStream(targetSocket.getInputStream());
       DataOutputStream targetOut = new DataOutputStream(targetSocket.getOutputStream());
       ZTDebugSession debugSession = new ZTDebugSession(clientIn, clientOut, targetIn, targetOut)
    ) {
      Thread forwardClientToServer = JdwpProxyThreadFactory.newThread(
        () -> forwardData(debugSession::handleClientRequest), "ide-socket-listener");
      Thread forwardServerToClient = JdwpProxyThreadFactory.newThread(
        () -> forwardData(debugSession::handleServerResponse), "vm-socket-listener");

      // Daemon threads, so a stuck forwarder never keeps the JVM alive.
      forwardClientToServer.setDaemon(true);
      forwardServerToClient.setDaemon(true);

      int targetSoTimeout = targetSocket.getSoTimeout();
      // The client's handshake is read and sent to the target first, then the target's reply goes
      // back. Only reads from the target are bounded by this timeout.
      targetSocket.setSoTimeout(5000); // bound the wait for the target's handshake
      shakeHands(clientIn, targetOut);
      shakeHands(targetIn, clientOut);
      // The original timeout is restored so that forwarding reads are not cut off after 5 seconds.
      targetSocket.setSoTimeout(targetSoTimeout);

      forwardClientToServer.start();
      forwardServerToClient.start();

      // wait until either forwarding thread or the debug session has finished
      while (forwardClientToServer.isAlive() && forwardServerToClient.isAlive() && debugSession.isAlive()) {
        Thread.sleep(50);
      }
      log.log("Thread termination detected");
      // Sockets are closed before interrupting, because a thread blocked in a socket read only
      // wakes up when the socket closes. The join below then returns.
      closeSocket(targetSocket, "Target");
      closeSocket(clientSocket, "Client");
      interruptThread(forwardClientToServer);
      interruptThread(forwardServerToClient);
    } catch (Exception e) {
      log.error(e);
    } finally {
      // Repeated for the exception path. closeSocket skips a socket that is already closed.
      closeSocket(clientSocket, "Client");
      println("Client " + clientInetAddress + " disconnected");
      log.log(Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " client disconnected");
      clientHandlerThread = null;
    }
  }

  /**
   * Errors while closing are ignored.
   */
  private static void closeSocket(Socket socket, String description) {
    try {
      if (!socket.isClosed()) {
        socket.close();
        log.log(description + " socket closed");
      }
    } catch (IOException e) {
    }
  }

  /**
   * Waits for the thread to finish. An InterruptedException reaches handleClient's catch.
   */
  private static void interruptThread(Thread t) throws InterruptedException {
    if (t.isAlive()) {
      log.log("Interrupting " + t.getName());
      t.interrupt();
      t.join();
      log.log(t.getName() + " interrupted");
    }
  }

  /**
   * Reads the handshake from one side and passes it on to the other; used for both directions.
   */
  private void shakeHands(DataInputStream dis, DataOutputStream dos) throws IOException {
    byte[] handShake = new byte[14]; // the 14-byte JDWP handshake
    // Blocks until all 14 bytes arrive. Throws EOFException if the stream ends first, or a timeout
    // if the socket has one.
    dis.readFully(handShake);
    log.log(Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " shake hands: " + new String(handShake));
    dos.write(handShake);
  }

  /**
   * Runs the handler until EOF, logged as a normal end, or another IOException. Either way the
   * thread ends, which stops handleClient's wait loop.
   */
  private void forwardData(StreamHandler handler) {
    try {
      while (true) {
        handler.handle();
      }
    } catch (EOFException eof) {
      log.log(Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " EOF");
    } catch (IOException e) {
      log.error(e);
    } finally {
      log.log(Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " DONE");
    }
  }


}
