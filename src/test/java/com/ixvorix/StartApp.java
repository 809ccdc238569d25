package com.ixvorix;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The start: runs the time server stand-in, launches the manifest's launcher activity and leaves
 * the engine's calls printed on the console. Run it with mvn -B test -Dtest=StartApp.
 */
public class StartApp extends GameTest {
    @Test
    public void startsTheApp() throws Exception {
        HttpServer timeServer = TimeServer.start();
        try {
            start();
        } finally {
            timeServer.stop(0);
        }
    }
}
