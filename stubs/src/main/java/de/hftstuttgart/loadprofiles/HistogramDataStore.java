/*
 * Stand-in for the outside load profile library's histogram store. Each data file holds the time
 * step in seconds on its first line, then one line per equal period of the day with ascending
 * power bounds in W that cut that period's values into equally likely buckets.
 */
package de.hftstuttgart.loadprofiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HistogramDataStore {
	/** Bounds per season (winter, transition, summer) and day type (weekday, Saturday, Sunday). */
	private final double[][][][] bounds = new double[3][3][][];
	private int stepSeconds;

	public static HistogramDataStore createHistogramDataStore(HistogramDataConfig c) throws IOException, ParseException {
		HistogramDataStore store = new HistogramDataStore();
		String[][] files = { { c.winterWeekDayFile, c.winterSatFile, c.winterSunFile },
				{ c.transWeekDayFile, c.transSatFile, c.transSunFile },
				{ c.summerWeekDayFile, c.summerSatFile, c.summerSunFile } };
		for (int season = 0; season < 3; season++)
			for (int day = 0; day < 3; day++)
				store.bounds[season][day] = store.read(files[season][day]);
		return store;
	}

	private double[][] read(String file) throws IOException, ParseException {
		InputStream in = HistogramDataStore.class.getResourceAsStream(file);
		if (in == null)
			throw new IOException("Histogram file not found: " + file);
		List<double[]> periods = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			stepSeconds = (int) parse(reader.readLine());
			for (String line; (line = reader.readLine()) != null && !line.isBlank();) {
				String[] cells = line.split(",");
				double[] period = new double[cells.length];
				for (int i = 0; i < cells.length; i++)
					period[i] = parse(cells[i]);
				periods.add(period);
			}
		}
		return periods.toArray(new double[0][]);
	}

	private static double parse(String s) throws ParseException {
		try {
			return Double.parseDouble(s.trim());
		} catch (NullPointerException | NumberFormatException e) {
			throw new ParseException("Not a number: " + s, 0);
		}
	}

	/**
	 * One value in kW per time step for every day from from to to inclusive, scaled so that the
	 * mean power times the hours of from's year equals goalKWhPerYear.
	 */
	public List<Double> createCurveForDateInterval(LocalDate from, LocalDate to, Random random, double goalKWhPerYear) {
		int stepsPerDay = 86400 / stepSeconds;
		List<Double> curve = new ArrayList<>();
		double sum = 0;
		for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
			double[][] periods = bounds[season(day)][dayType(day)];
			for (int step = 0; step < stepsPerDay; step++) {
				double[] b = periods[step * periods.length / stepsPerDay];
				int bucket = random.nextInt(b.length - 1);
				double watt = b[bucket] + random.nextDouble() * (b[bucket + 1] - b[bucket]);
				curve.add(watt / 1000);
				sum += watt / 1000;
			}
		}
		double factor = sum == 0 ? 0 : goalKWhPerYear / (sum / curve.size() * from.lengthOfYear() * 24);
		curve.replaceAll(v -> v * factor);
		return curve;
	}

	private static int season(LocalDate day) {
		int monthDay = day.getMonthValue() * 100 + day.getDayOfMonth();
		if (monthDay >= 1101 || monthDay <= 320)
			return 0;
		return monthDay >= 515 && monthDay <= 914 ? 2 : 1;
	}

	private static int dayType(LocalDate day) {
		return day.getDayOfWeek() == DayOfWeek.SATURDAY ? 1 : day.getDayOfWeek() == DayOfWeek.SUNDAY ? 2 : 0;
	}
}
