package com.ellaTro.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a calls file through the example app: surefire runs it only when it is named, as
 * mvn -B test -Dtest=ExampleRun -Dcalls=example/calls.json. Each entry is
 * ["SERVICE", "action", [args]], ["wait", ms], or ["pause"], ["resume"], ["reset"], ["destroy"];
 * every result prints as one line: entry index, service, action, status, keepCallback, message.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.json");
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Host host = new Host(true);
        host.boot();
        for (int i = 0; i < entries.length(); i++) {
            host.perform(i, entries.getJSONArray(i));
        }
    }
}
