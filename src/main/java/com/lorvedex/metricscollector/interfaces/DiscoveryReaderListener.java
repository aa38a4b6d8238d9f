/*
 * Callback handing over one Discovery object once it has been read.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.Discovery;

public interface DiscoveryReaderListener {

    void discoveryLoaded(Discovery discovery);

}
