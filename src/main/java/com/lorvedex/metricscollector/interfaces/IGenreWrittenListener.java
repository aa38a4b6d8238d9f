/*
 * Callback reporting the genre string that was written.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IGenreWrittenListener {
    void genreWritten(String genre);
}
