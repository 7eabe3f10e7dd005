package com.elrario.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.log.StatsCollector;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkSettingsTest {

    @Test
    public void customParamsAreSentAsGiven() {
        SdkSettings settings = SdkSettings.INSTANCE;
        settings.getParams().clear();
        settings.getParams().put("channel", "5");
        assertArrayEquals(new String[]{"channel"}, settings.getParams().keys());
        assertEquals("5", settings.getParams().get("channel"));
        assertEquals("", settings.getParams().get("missing"));
    }

    @Test
    public void averageSkipsSmallSamplesAndKeepsTheLatest() {
        MovingAverage average = new MovingAverage();
        assertEquals(0, average.computeAverage());
        average.addSample(5);
        average.addSample(Double.NaN);
        for (int i = 0; i < 12; i++) average.addSample(i == 0 ? 1000 : 10);
        assertEquals(10, average.computeAverage());
    }

    @Test
    public void loggedExceptionsAreCountedForTheStatsUpload() throws Exception {
        int before = StatsCollector.INSTANCE.getCounts().getOrDefault(IOException.class.getName(), 0);
        Logger2.logException("test", new IOException());
        Logger2.logExceptionWithMessage("test", "again", new IOException());
        assertEquals(before + 2, (int) StatsCollector.INSTANCE.getCounts().get(IOException.class.getName()));
        assertEquals(0, StatsCollector.INSTANCE.getInfo().length());
    }
}
