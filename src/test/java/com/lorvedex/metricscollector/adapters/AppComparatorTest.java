package com.lorvedex.metricscollector.adapters;

import static org.junit.Assert.assertEquals;

import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.Score;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The dashboard's two sort orders: best score first, apps without a score last. */
public class AppComparatorTest {

    private static App app(String pkg, Score score) {
        App app = new App();
        app.setPackageName(pkg);
        app.setScore(score);
        return app;
    }

    private static List<String> sorted(java.util.Comparator<App> comparator, App... apps) {
        List<App> list = new ArrayList<>(Arrays.asList(apps));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (App app : list) names.add(app.getPackageName());
        return names;
    }

    @Test
    public void performanceOrderFollowsPerfScoreAndPutsUnscoredLast() {
        App none = app("none", null), low = app("low", new Score(1.5f, 90)), high = app("high", new Score(4.5f, 10));
        assertEquals(Arrays.asList("high", "low", "none"), sorted(new AppComparatorPerf(), none, low, high));
    }

    @Test
    public void batteryOrderFollowsBatScoreAndPutsUnscoredLast() {
        App none = app("none", null), low = app("low", new Score(1.5f, 90)), high = app("high", new Score(4.5f, 10));
        assertEquals(Arrays.asList("low", "high", "none"), sorted(new AppComparatorBat(), high, none, low));
    }
}
