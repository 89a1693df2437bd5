/*
 * Runs a named step of OtherDeviceSteps in a child JVM, started with this JVM's java binary and
 * class path. The server addresses and the given properties are passed to it as -D options. The
 * child's main runs that one JUnit method and exits 0 or 1. The parent reads the child's output on
 * a separate thread, waits up to 180 seconds, and fails the test with the tail of that output when
 * the child fails or times out.
 */
package com.fentavik.grocery;

import static org.junit.Assert.fail;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Another device of the same user, for the cloud tests: runs one test method of OtherDeviceSteps in a separate JVM,
 * which starts the app afresh (its own Robolectric app state: database, settings, files) and talks to this JVM's
 * stand-in servers, whose addresses it gets as system properties.
 */
public class OtherDevice {
    /** Runs OtherDeviceSteps.step in another JVM with the given properties ("name=value"); fails when the step fails. */
    public static void run(String step, String... properties) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // When the tests run under Maven Surefire, the test class path is in
        // surefire.test.class.path. Otherwise java.class.path is used.
        String classPath = System.getProperty("surefire.test.class.path");
        command.add("-cp");
        command.add(classPath != null && !classPath.isEmpty() ? classPath : System.getProperty("java.class.path"));
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("-Dstandins.sync=" + servers.StandIns.syncApiUrl());
        command.add("-Dstandins.s3=" + servers.StandIns.objectStoreEndpoint());
        // The proxy settings are copied so the child reaches the servers the same way this JVM
        // does.
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"})
            command.add("-D" + name + "=" + System.getProperty(name));
        for (String p : properties)
            command.add("-D" + p);
        command.add(OtherDevice.class.getName());
        command.add(step);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The output is drained on another thread, so a full pipe cannot stall the child while
            // waitFor blocks.
            Thread reader = new Thread(() -> copy(process.getInputStream(), output));
            reader.start();
            if (!process.waitFor(180, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("the other device did not finish " + step);
            }
            // Joining after the process ends makes sure all output is in before it is read.
            reader.join();
            if (process.exitValue() != 0) {
                String text = output.toString();
                // Only the last 6000 characters go into the failure message. Math.max keeps the
                // start at 0 for shorter output.
                fail("the other device failed " + step + ":\n" + text.substring(Math.max(0, text.length() - 6000)));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        try {
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (java.io.IOException ignored) {
        }
    }

    /** The other JVM's entry point: runs one step and exits 0 when it passed. */
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.method(OtherDeviceSteps.class, args[0]));
        for (Failure f : result.getFailures())
            System.out.println("FAILED: " + f.getTrace());
        // Exits 0 only when exactly one method ran and passed, so a step name that matches no
        // method is not a pass.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}
