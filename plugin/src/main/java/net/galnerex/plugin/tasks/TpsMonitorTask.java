/*
 * Estimates ticks per second from the wall-clock gap between runs and keeps a short history whose
 * mean getTPS returns. A reading is 5E7 divided by the gap in microseconds: a gap of 2,500,000 µs
 * gives 20.0, a gap of 5,000,000 µs gives 10.0. Readings above 21 are dropped. The history is
 * seeded with 20.0, so the first average is 20.0 before any real reading exists.
 */
package net.galnerex.plugin.tasks;

import java.util.LinkedList;

import net.galnerex.plugin.Galnerex;

public class TpsMonitorTask implements Runnable {

    private final Galnerex plugin;
    private transient long lastPoll = System.nanoTime();
    private final LinkedList<Double> history = new LinkedList<Double>();
    private final long maxTime = 10000000L;
    private final long tickInterval = 50L;

    public TpsMonitorTask(Galnerex plugin)
    {
        this.plugin = plugin;
        history.add(20.0);
    }

    public Galnerex getPlugin()
    {
        return plugin;
    }

    @Override
    public void run() {
        long startTime = System.nanoTime();
        long timeSpent = (startTime - lastPoll) / 1000;

        // Avoids dividing by zero when two runs fall within the same microsecond.
        if(timeSpent == 0) timeSpent = 1;

        //Drop the oldest entry once more than 10 are kept
        if(history.size() > 10){
            // Removal happens before the new reading is added, so the history never holds more
            // than 11 entries and never fewer than 10 once full.
            history.remove();
        }

        double tps = 5E7 / timeSpent;
        if(tps <= 21) history.add(tps); //Readings above 21 TPS are discarded
        // lastPoll moves forward even when the reading was discarded, so the next gap is measured
        // from this run.
        lastPoll = startTime;
    }

    public double getTPS()
    {
        double total = 0.0d;

        for(Double reading : history){
            if(reading == null) continue;

            total += reading;
        }

        // The history is never empty, because removal only happens when more than 10 entries are
        // held and the constructor adds one entry.
        double average = total / history.size();

        return average > 0 ? average : 0;
    }
}
