/*
 * Exercises StateMachineDebugger and DebugBridge over a loopback socket. The first test connects a
 * generated AuthenticationStateMachineImpl to a debugger and exposes it through a bridge on a free
 * port. It then sends lines as signal names and reads what the console echoes back. The second
 * test checks that calling stop right after start leaves the port closed. readUntil gathers lines
 * up to an exact match, so each assertion sees the whole reply.
 */
package com.alrora.evityfields.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alrora.evityfields.authentication.AuthenticationStateMachine;
import com.alrora.evityfields.authentication.AuthenticationStatus;
import com.alrora.evityfields.authentication.DummyAuthenticator;
import com.alrora.evityfields.authentication.generated.AuthenticationStateMachineImpl;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StateMachineDebuggerTest {

    /**
     * Returns every line read up to and including the one equal to text, each ending in a newline.
     * If the stream ends first, it fails and shows what was seen.
     */
    private static String readUntil(BufferedReader console, String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = console.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.equals(text)) {
                return seen.toString();
            }
        }
        throw new AssertionError("Console closed before " + text + ", saw:\n" + seen);
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again so the bridge
     * can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void consoleLinesAreSentAsSignalsAndEchoed() throws Exception {
        AuthenticationStateMachineImpl machine = new AuthenticationStateMachineImpl(new DummyAuthenticator(true),
                new AuthenticationStateMachine.Callback() {
                    public void onAuthenticationStatusUpdated(AuthenticationStatus status) { }
                    public void onAuthenticationError() { }
                    public void onNewAccessToken(String accessToken) { }
                });
        StateMachineDebugger<AuthenticationStateMachine.Signal> debugger =
                new StateMachineDebugger<>(machine, AuthenticationStateMachine.Signal.class);
        // init receives the debugger, and the transition line echoed below comes through it.
        machine.init(AuthenticationStateMachine.State.Init, debugger);

        int port = freePort();
        DebugBridge bridge = new DebugBridge(debugger, port);
        bridge.start();
        Socket socket = null;
        // The bridge may not be listening yet right after start, so the connect is retried up to
        // 100 times, 20 ms apart, about 2 seconds in all.
        for (int attempt = 0; socket == null && attempt < 100; attempt++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.io.IOException e) {
                Thread.sleep(20);
            }
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter input = new PrintWriter(socket.getOutputStream(), true);

        input.println("Bogus");
        // An unknown name gets a list of the Signal constants, followed by an empty line, which is
        // the line readUntil waits for.
        assertEquals("No such signal\nAvailable signals:\nAuthSuccess\nAuthFailure\nAuthenticate\nLogOut\n\n", readUntil(console, ""));
        input.println("LogOut");
        // A known signal is echoed with its target state, followed by the transition line.
        assertEquals("sig LogOut -> [LoggedOut]\n[LoggedOut] to [LoggedOut]\n", readUntil(console, "[LoggedOut] to [LoggedOut]"));
        socket.close();
        bridge.stop();
        machine.shutDown();
    }

    @Test
    public void stopRightAfterStartLeavesNothingListening() throws Exception {
        int port = freePort();
        DebugBridge bridge = new DebugBridge(new DebugShell() {
            public void init(PrintWriter output) { }
            public boolean interpret(String command) { return command != null; }
        }, port);
        bridge.start();
        bridge.stop();
        // The pause gives any late listener time to come up. A ConnectException then proves
        // nothing is bound to the port.
        Thread.sleep(300);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            fail("still listening after stop");
        } catch (ConnectException expected) {
        }
    }
}
