/*
 * Callback delivering a genre string for a given package name.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IGenreLoadedListener {
    void genreLoaded(String packageName, String genre);
}
