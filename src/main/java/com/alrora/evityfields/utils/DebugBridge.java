/*
 * Runs a line-based text console on a loopback TCP port and passes each received line to a
 * DebugShell. start launches a server thread that binds the socket and accepts connections. Each
 * connection gets its own thread, which first initializes the shared shell with that client's
 * writer. It then reads lines, feeds them to the shell and flushes the replies until the shell
 * returns false or the stream fails. stop closes the listening socket, which ends the accept loop.
 */
package com.alrora.evityfields.utils;

import com.alrora.evityfields.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DebugBridge {

    private final String TAG = this.getClass().getSimpleName();

    private final DebugShell debugShell;
    private final int serverPort;

    private Thread serverThread;
    /**
     * Both are volatile, so a stop() that comes before the server thread has bound the socket is
     * seen by that thread, or sees its socket.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public DebugBridge(DebugShell debugShell, int serverPort) {
        this.serverPort = serverPort;
        // The thread is created once here, so start can be called only once per instance.
        this.serverThread = new Thread(new ServerRunnable());

        this.debugShell = debugShell;
    }

    public void start() {
        serverThread.start();
        Logger.d(TAG, "Listening on port: " + serverPort);
    }

    public void stop() {
        // Closing the socket makes the blocking accept() throw, which ends the accept loop.
        // Clients already connected keep running. A socket not bound yet is closed by the server
        // thread as soon as it is.
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "Stopped listening on port: " + serverPort);
    }

    private class ServerRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Bound to the loopback address with a backlog of 50, so only processes on the
                // same device can connect.
                serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
                // Handles a stop that ran before the assignment above: closing here makes the
                // first accept throw.
                if (stopped) serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.w(TAG, "Unable to start server on port " + serverPort);
                return;
            }

            // The loop ends when accept throws, which is how stop ends it.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Socket socket = serverSocket.accept();
                    Logger.d(TAG, "Client connected - spawning communication thread");
                    // Each client gets its own thread, so several clients can be connected at
                    // once, all sharing one DebugShell.
                    new Thread(new CommunicationRunnable(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.d(TAG, "Client disconnected due to IOException");
                    break;
                }
            }

            Logger.d(TAG, "Client disconnected");
        }
    }

    private class CommunicationRunnable implements Runnable {
        private final Socket clientSocket;
        private BufferedReader input;
        private PrintWriter output;

        public CommunicationRunnable(Socket clientSocket) {

            this.clientSocket = clientSocket;
        }

        @Override
        public void run() {
            if (input == null) try {
                input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                output = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

                // The shell receives this client's writer before any line is read; a shell that
                // stores it sends its output to the most recently connected client.
                debugShell.init(output);

                while (!Thread.currentThread().isInterrupted()) {
                    // readLine returns null once the client closes its end, and that null is
                    // passed on so the shell can end the session.
                    String inLine = input.readLine();
                    Logger.d(TAG, "<- " + inLine);

                    boolean stop = !debugShell.interpret(inLine);

                    // Flushed after each command so replies reach the client without waiting for
                    // the buffer to fill.
                    output.flush();

                    if (stop) {
                        Logger.d(TAG,"Stopping thread - debugShell returned false");
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the socket also closes its streams.
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void handleInput(String s) {
            Logger.d(TAG,"<- " + s);
            if (s == null) {
                Logger.i(TAG,"Stopping thread - null received");
                Thread.currentThread().interrupt();
            }
        }
    }
}
