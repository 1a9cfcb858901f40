/*
 * Base for tests that drive a ReactHost one script step at a time and then inspect the text lines
 * it printed. Before each test a fresh host is started that appends every printed line to a shared
 * list. Every read and write of that list takes the list's own lock, because lines may arrive from
 * other threads while the test reads.
 */
package com.draleno;

import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Runs the example host's steps and reads back what JS received. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected final ReactHost host = new ReactHost();
    protected final List<String> lines = new ArrayList<>();

    @Before
    public void startHost() {
        host.start(line -> {
            synchronized (lines) {
                lines.add(line);
            }
        });
    }

    protected void step(String... steps) {
        for (String s : steps) {
            host.step(s);
        }
    }

    /** Runs one step and returns the lines it printed. */
    protected List<String> run(String step) {
        // Lines already in the list are skipped, so only lines printed while this step ran are
        // returned.
        int from = lines.size();
        host.step(step);
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    /** Lets time pass until a line starting with the prefix is printed; returns it. */
    protected String await(String prefix) throws InterruptedException {
        // Polls up to 500 times, waiting 20 ms between tries, so about 10 s pass before failing.
        // Earlier lines match too, not only new ones.
        for (int i = 0; i < 500; i++) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            host.waitFor(20);
        }
        fail("no line " + prefix + " in " + lines);
        // fail throws an AssertionError, so this return is never reached.
        return null;
    }

    protected List<String> linesStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
        }
        return found;
    }
}
