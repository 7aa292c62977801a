/*
 * Renders per-queue message counts as a time-series line chart and returns it as JPEG bytes.
 * createTimeSeries builds one series per destination from the same record shape that the bar chart
 * reads. toChart then restyles the factory-made chart with white backgrounds, no gridlines and a
 * borderless legend before encoding it. Dates are parsed through the shared static formatter under
 * a lock.
 */
package com.valrino.mule.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class QueueDepthActivityChart {
	/**
	 * This formatter is shared across threads and is not thread-safe, which is why
	 * createTimeSeries synchronizes on it around each parse.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

	static {
		formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}

	public static byte[] toChart(List<Map<String, ?>> queueStatsByQueue, String title, int width, int height) {
		TimeSeriesCollection timeSeriesCollection = createTimeSeries(queueStatsByQueue);
		// The flags request a legend and tooltips but no URLs, and the legend request is what lets
		// getLegend below return a legend to restyle.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(title, "Date", "Messages", timeSeriesCollection, true, true, false);

		// Text
		chart.setTitle(new TextTitle(title, new Font("Serif", java.awt.Font.BOLD, 18)));

		// No colors
		chart.setBackgroundPaint(Color.white);
		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.setBorderVisible(false);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setBackgroundPaint(Color.white);
		xyplot.setDomainCrosshairVisible(false);
		xyplot.setRangeCrosshairVisible(false);
		xyplot.setRangeGridlinesVisible(false);
		xyplot.setDomainGridlinesVisible(false);
		XYItemRenderer r = xyplot.getRenderer();
		// Only the first series gets the 2-pixel line; later destinations keep the renderer's
		// default stroke.
		if (r instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
			renderer.setSeriesStroke(0, new BasicStroke(2.0f));
		}

		// Draw
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ChartUtils.writeChartAsJPEG(out, chart, width, height, new ChartRenderingInfo(new StandardEntityCollection()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Each record becomes its own TimeSeries, named by the record's destination and added in input
	 * order.
	 */
	private static TimeSeriesCollection createTimeSeries(List<Map<String, ?>> queueStatsByQueue) {
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

		for (Map<String, ?> statRecord : queueStatsByQueue) {
			String destination = (String) statRecord.get("destination");
			TimeSeries timeSeries = new TimeSeries(destination);
			List<Map<String, ?>> messages = (List<Map<String, ?>>) statRecord.get("messages");
			for (Map<String, ?> message : messages) {
				String dateStr = (String) message.get("date");
				Integer valueInt = (Integer) message.get("value");
				// A missing value counts as 1, so a message without a value plots a point at
				// height 1.
				if (valueInt == null) {
					valueInt = 1;
				}
				Double value = valueInt.doubleValue();

				try {
					Date date;
					synchronized (formatter) {
						date = formatter.parse(dateStr);
					}
					// addOrUpdate replaces any value already at the same millisecond, so among
					// duplicate timestamps the last message wins.
					timeSeries.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(date), value));
				} catch (ParseException e) {
					// An unparseable date skips only that point, and the series is still added.
					e.printStackTrace();
				}
			}
			// The series is added even if it ended up empty, so its destination still appears in
			// the legend.
			timeSeriesCollection.addSeries(timeSeries);
		}

		return timeSeriesCollection;
	}

}
