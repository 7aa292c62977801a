/*
 * Turns per-queue message counts into a stacked time-bar chart and returns it as JPEG bytes.
 * toChart first has createTimeTableXYDataset convert the input records, then sets up the axes,
 * renderer, plot, title and a bottom legend, and finally encodes the image. Each input map needs a
 * "destination" name and a "messages" list, whose entries carry a "date" string and an optional
 * Integer "value". Every date is parsed through the one shared static formatter.
 */
package com.valrino.mule.charts;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeTableXYDataset;

public class QueueDepthActivityBarChart {
	/**
	 * SimpleDateFormat is not thread-safe, so each parse locks on this shared instance. The XXX
	 * pattern accepts an explicit offset such as -05:00 or Z, and a string without one fails to
	 * parse.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

	static {
		formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}

	public static byte[] toChart(List<Map<String, ?>> queueStatsByQueue, String title, int width, int height) {

		TimeTableXYDataset timeTableXYDataset = createTimeTableXYDataset(queueStatsByQueue);

		// Axis
		DateAxis dateAxis = new DateAxis("Date");
		// Each tick sits at the middle of its period, which lines it up with the centre of the
		// bars.
		dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		dateAxis.setLowerMargin(.01d);
		dateAxis.setUpperMargin(.01d);
		NumberAxis numberAxis = new NumberAxis("Messages");
		// Integer tick units keep fractional ticks off the axis, since the values are message
		// counts.
		numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// The 10% headroom above the tallest stack leaves room for the item labels drawn above the
		// bars.
		numberAxis.setUpperMargin(.1d);

		// Renderer
		StackedXYBarRenderer stackedXYBarRenderer = new StackedXYBarRenderer(.15d);
		stackedXYBarRenderer.setDrawBarOutline(false);
		stackedXYBarRenderer
				.setDefaultItemLabelGenerator(new StandardXYItemLabelGenerator());
		stackedXYBarRenderer.setDefaultItemLabelsVisible(true);
		// The labels are anchored above each positive bar segment, with their bottom centre at
		// that point.
		stackedXYBarRenderer
				.setDefaultPositiveItemLabelPosition(new ItemLabelPosition(
						ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
		// {0} is the series (destination), {1} is the x value shown as a date, and {2} is the
		// count with no decimals. This date format uses the JVM default time zone, not the
		// parser's New York zone.
		stackedXYBarRenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("{0} : {1} = {2}",
				new SimpleDateFormat("MM-dd-yyyy HH:mm"), new DecimalFormat(
						"0")));

		// Plot
		XYPlot xyplot = new XYPlot(timeTableXYDataset, dateAxis, numberAxis,
				stackedXYBarRenderer);
		xyplot.setBackgroundPaint(Color.white);
		xyplot.setDomainCrosshairVisible(false);
		xyplot.setRangeCrosshairVisible(false);
		xyplot.setRangeGridlinesVisible(false);
		xyplot.setDomainGridlinesVisible(false);

		// Chart - without Legend, add it later manually
		JFreeChart chart = new JFreeChart(xyplot);
		chart.setTitle(new TextTitle(title, new Font("Serif", Font.BOLD, 18)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		// The built-in legend is removed and replaced below by one with a white background, a
		// border and a bottom position.
		chart.removeLegend();

		// Anti-alias
		chart.setTextAntiAlias(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

		// Chart - legend
		LegendTitle legendTitle = new LegendTitle(xyplot);
		legendTitle.setBackgroundPaint(Color.white);
		legendTitle.setFrame(new BlockBorder());
		legendTitle.setPosition(RectangleEdge.BOTTOM);
		chart.addSubtitle(legendTitle);

		// Draw
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// If encoding throws IOException, the stack trace is printed and whatever bytes were
			// written are returned, possibly an empty array.
			ChartUtils.writeChartAsJPEG(out, chart, width, height, new ChartRenderingInfo(new StandardEntityCollection()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Each message becomes one cell, keyed by its parsed instant and by its destination as the
	 * series key. Bars of different destinations at the same instant therefore stack. A missing
	 * "messages" list or a non-Integer "value" throws instead of being skipped.
	 */
	private static TimeTableXYDataset createTimeTableXYDataset(List<Map<String, ?>> queueStatsByQueue) {
		TimeTableXYDataset timeTableXYDataset = new TimeTableXYDataset();

		for (Map<String, ?> statRecord : queueStatsByQueue) {
			String destination = (String) statRecord.get("destination");
			List<Map<String, ?>> messages = (List<Map<String, ?>>) statRecord.get("messages");
			for (Map<String, ?> message : messages) {
				String dateStr = (String) message.get("date");
				Integer valueInt = (Integer) message.get("value");
				if (valueInt == null) {
					// A message without a value counts as 1, so three value-less messages at
					// distinct times give three bars of height 1.
					valueInt = 1;
				}
				Double value = valueInt.doubleValue();

				try {
					Date date;
					synchronized (formatter) {
						date = formatter.parse(dateStr);
					}
					// FixedMillisecond makes each exact timestamp its own period, so no bucketing
					// into hours or days takes place.
					timeTableXYDataset.add(new FixedMillisecond(date), value, destination);
				} catch (ParseException e) {
					// An unparseable date drops only that message; the loop continues with the
					// rest.
					e.printStackTrace();
				}
			}
		}

		return timeTableXYDataset;
	}

}
