/*
 * Supplies named timers; the enum overload looks up the constant's name, so HTTP_PROCESS fetches
 * "HTTP_PROCESS".
 */
package com.renreria.splac;

import com.codahale.metrics.Timer;

public interface MetricsFactory {

    Timer getTimer(String metricName);

    default Timer getTimer(Enum type) {
        return getTimer(type.name());
    }
}
