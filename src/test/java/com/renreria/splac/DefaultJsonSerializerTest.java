/*
 * Checks the Serializer's date handling in two ways. First, a single lenient parse and round trip.
 * Second, eight threads round-tripping thousands of distinct dates through the one shared
 * serializer at once and counting any mismatches.
 */
package com.renreria.splac;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefaultJsonSerializerTest {
    private final Serializer serializer = new DefaultJsonSerializer();

    static class Dated {
        Date time;
    }

    @Test
    public void datesAreReadLenientlyAndWrittenInFullDateTime() {
        // The day of month is out of range, and the expected instant shows that it rolls over into
        // the next month rather than being rejected.
        Dated dated = serializer.deserialize("{\"time\":\"2026-01-32T10:00:00+0000\"}", Dated.class);
        assertEquals(Date.from(Instant.parse("2026-02-01T10:00:00Z")), dated.time);

        String json = serializer.serialize(dated);
        assertEquals("{\"time\":\"" + DateUtils.format(dated.time, DateUtils.FULL_DATE_TIME) + "\"}", json);
        assertEquals(dated.time, serializer.deserialize(json, Dated.class).time);
    }

    @Test
    public void concurrentRoundTripsKeepTheirDates() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(8);
        List<Future<Integer>> wrong = new ArrayList<>();
        for (int thread = 0; thread < 8; thread++) {
            // Offsets lie 1,000,000,000 ms apart, about 11.6 days, so the threads work on
            // overlapping but distinct dates.
            long offset = thread * 1_000_000_000L;
            wrong.add(executor.submit(() -> {
                int count = 0;
                for (long i = 0; i < 3000; i++) {
                    Dated dated = new Dated();
                    // Each step is 86,401,000 ms, one day and one second, so consecutive dates
                    // differ in both day and time; a result mixed up between threads would then
                    // fail the equality check.
                    dated.time = new Date(offset + i * 86_401_000L);
                    if (!dated.time.equals(serializer.deserialize(serializer.serialize(dated), Dated.class).time)) {
                        count++;
                    }
                }
                return count;
            }));
        }
        int total = 0;
        for (Future<Integer> future : wrong) {
            total += future.get();
        }
        executor.shutdown();
        assertEquals(0, total);
    }
}
