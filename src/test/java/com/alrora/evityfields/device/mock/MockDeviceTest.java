/*
 * Checks that the mock device adapter's text console, a socket on the loopback address at
 * MockDeviceAdapter.DEFAULT_PORT, drives onboarding. Once onboarding shows the scan prompt, the
 * test connects, sends commands line by line and waits for the console's prompt or for the screens
 * to change. A disconnect during a pending read must release the thread waiting in getConfig. A
 * Success answer must then fill the config and network cards with the mock values.
 */
package com.alrora.evityfields.device.mock;

import static org.junit.Assert.assertTrue;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.BuildConfig;
import com.alrora.evityfields.R;
import com.alrora.evityfields.onboarding.OnboardingActivity;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Runs in its own surefire execution, which turns the mock device setting on.
 */
public class MockDeviceTest extends AppTestBase {

    private static void awaitLine(BufferedReader console, String text) {
        // Each check reads at most one line; with the 20 ms socket timeout a quiet console returns
        // false, so waitFor keeps idling the main looper between reads.
        waitFor(text, () -> {
            try {
                String line = console.readLine();
                return line != null && line.contains(text);
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Scans every thread's stack for MockDeviceAdapter.getConfig, which means a read is still
     * blocked waiting on the console.
     */
    private static boolean aThreadWaitsInGetConfig() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(MockDeviceAdapter.class.getName()) && frame.getMethodName().equals("getConfig")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void consoleSignalsDriveTheOnboardingScreens() throws Exception {
        assertTrue(BuildConfig.MOCK_DEVICE);
        OnboardingActivity onboarding = onboardWithoutFacility();

        Socket[] socket = new Socket[1];
        // Retries the connection until it succeeds, within waitFor's time limit.
        waitFor("console", () -> {
            try {
                socket[0] = new Socket(InetAddress.getLoopbackAddress(), MockDeviceAdapter.DEFAULT_PORT);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // A short read timeout keeps readLine from blocking waitFor's loop for long.
        socket[0].setSoTimeout(20);
        BufferedReader console = new BufferedReader(new InputStreamReader(socket[0].getInputStream()));
        PrintWriter input = new PrintWriter(socket[0].getOutputStream(), true);

        input.println("DeviceConnected");
        awaitLine(console, "Send one of the following: ReadError, Success");
        input.println("DeviceDisconnected");
        // The disconnect has to end the pending getConfig call before a new read can start.
        waitFor("the read to end", () -> !aThreadWaitsInGetConfig());

        input.println("DeviceConnected");
        awaitLine(console, "Send one of the following: ReadError, Success");
        input.println("Success");
        waitFor("mock settings", () -> cardShows(onboarding, R.id.showConfig, "mockserialnumber")
                && cardShows(onboarding, R.id.networkConfig, "1.1.1.1"));
        socket[0].close();
    }
}
