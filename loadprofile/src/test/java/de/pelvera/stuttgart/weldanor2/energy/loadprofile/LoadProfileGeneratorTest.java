/*
 * Tests LoadProfileGenerator over all of 2023 on models built by TestModels. The tests cover
 * yearly zone totals and the load duration curve, CSV exports at each resolution with and without
 * household columns, and the household checks. They also cover the usage branches of
 * non-residential zones, the choice of standard curve by season and day type, and the histogram
 * configuration helpers with writeFile. Every run writes into the per-test dir, and the helpers
 * read the results back: total from a zone's LOAD_PROFILE attribute, rows from a written CSV.
 */
package de.pelvera.stuttgart.weldanor2.energy.loadprofile;

import static de.pelvera.stuttgart.weldanor2.TestModels.*;
import static org.junit.jupiter.api.Assertions.*;

import de.hftstuttgart.loadprofiles.HistogramDataConfig;
import de.hftstuttgart.loadprofiles.HistogramDataStore;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.EnergyItem;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.LoadDurationCurve;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.LoadProfile;
import de.pelvera.stuttgart.weldanor2.energy.loadprofile.LoadProfileGenerator.LoadProfileCsvResolution;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageType;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZone;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZones;
import de.pelvera.stuttgart.weldanor2.workflow.WorkflowStepException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class LoadProfileGeneratorTest {
	/**
	 * 2023 is not a leap year, so the full range has 365 days: 35040 quarter hours and 8760 hours,
	 * the counts asserted below.
	 */
	static final LocalDate FROM = LocalDate.of(2023, 1, 1), TO = LocalDate.of(2023, 12, 31);
	/**
	 * JUnit gives each test a new empty folder, so the Files.list(dir).count() checks only see
	 * files written by that test.
	 */
	@TempDir
	Path dir;

	/**
	 * Uses the constructor that takes perHousehold and returns the same model it filled, so a call
	 * can be nested inside an assertion.
	 */
	WeldaNorModel run(WeldaNorModel model, LoadProfileCsvResolution resolution, boolean perHousehold) throws Exception {
		new LoadProfileGenerator(FROM, TO, resolution, dir, perHousehold).execute(model);
		return model;
	}

	/**
	 * Throws a NullPointerException when the zone got no profile, so tests that expect no profile
	 * read the attribute with assertNull instead.
	 */
	static double total(Zone zone) {
		LoadProfile profile = zone.getAttribute(LoadProfile.LOAD_PROFILE);
		return profile.getData().stream().mapToDouble(EnergyItem::getkWh).sum();
	}

	static Zone zoneOf(WeldaNorModel model, int building) {
		return model.getWeldaNorBuildings().get(building).getWeldaNorBuildingParts().get(0).getZones().get(0);
	}

	/** The data rows of a written CSV, split into cells. */
	List<String[]> rows(String name) throws Exception {
		// Drops blank lines and every '#' metadata line, including the unit line. A header without
		// '#', such as "Time;P1" in the 5-minute file, survives as row 0. Cells are split on ';'
		// when the line has one, otherwise on ','.
		return Files.readAllLines(dir.resolve(name)).stream().filter(l -> !l.isEmpty() && !l.startsWith("#"))
				.map(l -> l.split(l.contains(";") ? ";" : ",")).collect(Collectors.toList());
	}

	static double cell(String[] row, int column) {
		// Turns a decimal comma into a point, so "1,25" parses as 1.25.
		return Double.parseDouble(row[column].replace(',', '.'));
	}

	static double columnSum(List<String[]> rows, int column) {
		return rows.stream().mapToDouble(r -> cell(r, column)).sum();
	}

	@Test
	void profilesReachTheYearlyGoalsAndMakeTheLoadDurationCurve() throws Exception {
		WeldaNorModel model = run(model(), LoadProfileCsvResolution.NO_EXPORT, false);
		// The expression sums to 5470, the figure reused for the curve total below.
		assertEquals(2 * 800 + 70 * 12 + 3 * 680 + 90 * 11, total(zoneOf(model, 0)), 1e-6);
		assertEquals(6000, total(zoneOf(model, 1)), 1e-6);
		// One item per quarter hour: 365 × 96 = 35040.
		assertEquals(35040, ((LoadProfile) zoneOf(model, 0).getAttribute(LoadProfile.LOAD_PROFILE)).getData().size());
		LoadDurationCurve curve = model.getAttribute(LoadDurationCurve.LOAD_DURATION_CURVE);
		assertEquals(8760, curve.size());
		// The curve sums both zones hour by hour, so its total is 5470 + 6000 = 11470 kWh.
		assertEquals(5470 + 6000, curve.stream().mapToDouble(Double::doubleValue).sum(), 1e-6);
		// The values must never rise from one hour to the next, so the curve is sorted from the
		// largest load down.
		for (int i = 1; i < curve.size(); i++)
			assertTrue(curve.get(i - 1) >= curve.get(i));
		assertEquals(0, Files.list(dir).count());
		// A second run on a fresh model must give exactly the same total, so the generated profile
		// is repeatable.
		assertEquals(total(zoneOf(run(model(), LoadProfileCsvResolution.NO_EXPORT, false), 0)), total(zoneOf(model, 0)));
		// a month: the curve keeps the year's hours, those past the month at 0
		new LoadProfileGenerator(FROM, LocalDate.of(2023, 1, 31), LoadProfileCsvResolution.NO_EXPORT, dir).execute(model = model());
		curve = model.getAttribute(LoadDurationCurve.LOAD_DURATION_CURVE);
		assertEquals(8760, curve.size());
		// The curve's sum equals the two zone totals over January alone, so the hours after
		// January add nothing.
		assertEquals(total(zoneOf(model, 0)) + total(zoneOf(model, 1)), curve.stream().mapToDouble(Double::doubleValue).sum(), 1e-6);
	}

	@ParameterizedTest
	@EnumSource(names = { "MINUTE_15", "HOURLY", "DAILY", "WEEKLY", "YEARLY" })
	void exportsZonesAndHouseholds(LoadProfileCsvResolution resolution) throws Exception {
		// Rows per file are the quarter hours divided by the quarter hours per row: 35040, 8760,
		// 365 and 1. WEEKLY gives 52 whole weeks, which is 364 days, so 31 December is left out.
		int rows = resolution == LoadProfileCsvResolution.WEEKLY ? 52 : 35040 / switch (resolution) {
		case MINUTE_15 -> 1;
		case HOURLY -> 4;
		case DAILY -> 96;
		default -> 35040;
		};
		// Scales P2's expected column sum to the days written. For WEEKLY that is 6000 × 364 / 365
		// ≈ 5983.6.
		double days = resolution == LoadProfileCsvResolution.WEEKLY ? 364 : 365;
		// P3's occupant list is shorter than its households: no profile, and no column
		WeldaNorModel model = model();
		home(model, "P3", List.of(2), List.of(60.0)).setHouseholds(2, List.of(2), List.of(60.0, 60.0));
		run(model, resolution, false);
		List<String[]> zones = rows("Testcity_load_profile_" + resolution + ".csv");
		assertEquals(rows, zones.size());
		assertEquals("01.01.2023 00:00", zones.get(0)[0]);
		// The time cell plus one column each for P1 and P2.
		assertEquals(3, zones.get(0).length);
		assertEquals("# Building;P1;P2", Files.readAllLines(dir.resolve("Testcity_load_profile_" + resolution + ".csv")).get(0));
		// The tolerance grows by 0.05 per row, to allow for the rounding of each written value.
		assertEquals(6000 * days / 365, columnSum(zones, 2), 0.05 * rows);
		// Reruns the same model with perHousehold set, which writes a separate households file.
		run(model, resolution, true);
		List<String[]> households = rows("Testcity_load_profile_households_" + resolution + ".csv");
		assertEquals(rows, households.size());
		assertEquals(4, households.get(0).length);
		assertEquals("# Building;P1;P1;P2", Files.readAllLines(dir.resolve("Testcity_load_profile_households_" + resolution + ".csv")).get(0));
		for (int i = 0; i < rows; i++) {
			// At every row, P1's two household columns add up to its zone column, and P2's single
			// household equals its zone column.
			assertEquals(cell(zones.get(i), 1), cell(households.get(i), 1) + cell(households.get(i), 2), 0.002);
			assertEquals(cell(zones.get(i), 2), cell(households.get(i), 3), 0.001);
		}
	}

	@Test
	void exportsBelowFifteenMinutesThroughTheFiveSecondStore() throws Exception {
		// P3's only usage has no area: no primary usage, so no column
		WeldaNorModel model = model();
		home(model, "P3", List.of(1), List.of(40.0)).setAttribute(UsageZone.USAGE_ZONES,
				new UsageZones(new UsageZone(new UsageType("residential"), 0.0, null, null)));
		run(model, LoadProfileCsvResolution.MINUTE_5, false);
		List<String[]> rows = rows("Testcity_load_profile_5 Minutes.csv");
		// This header carries no '#', so it is row 0 and the data start at row 1.
		assertArrayEquals(new String[] { "Time", "P1" }, rows.get(0));
		// 86400 / 300 = 288 five-minute steps a day, over 365 days.
		assertEquals(365 * 288, rows.size() - 1);
		// The second data row; timestamps here include seconds, unlike the quarter-hour files.
		assertEquals("01.01.2023 00:05:00", rows.get(2)[0]);
		// kW averaged over 5 minutes; here each household gets half of the 128 m² heated area
		assertEquals(2 * 800 + 64 * 12 + 3 * 680 + 64 * 11, columnSum(rows.subList(1, rows.size()), 1) / 12, 1);
		// Only the zone file is written for MINUTE_5.
		assertEquals(1, Files.list(dir).count());
		// SECOND_5 together with household output is refused with a WorkflowStepException.
		WorkflowStepException e = assertThrows(WorkflowStepException.class,
				() -> run(model(), LoadProfileCsvResolution.SECOND_5, true));
		assertTrue(e.getMessage().contains("each household"));
	}

	@Test
	void householdRowsHeadTheirColumns() throws Exception {
		run(model(), LoadProfileCsvResolution.DAILY, true);
		List<String> header = Files.readAllLines(dir.resolve("Testcity_load_profile_households_Daily.csv")).subList(0, 16);
		assertEquals("# Building;P1;P1;P2", header.get(0));
		assertEquals("# Parent Building;BP1;BP1;BP2", header.get(1));
		// Building-level cells are filled only in a building's first column and left blank for its
		// further household columns.
		assertEquals("# Number of Households;2;;", header.get(4));
		assertEquals("# Household [-];1;2;", header.get(10));
		assertEquals("# Household Occupants [-];2;3;", header.get(12));
		assertEquals("# [DD.MM.YYYY HH:MM];[kWh/d]", header.get(15));
		List<String[]> daily = rows("Testcity_load_profile_households_Daily.csv");
		run(model(), LoadProfileCsvResolution.WEEKLY, true);
		List<String[]> weekly = rows("Testcity_load_profile_households_Weekly.csv");
		// Weekly row 1 is the second week, 8 to 14 January, which is daily rows 7 to 13. Each
		// weekly value must equal the sum of those seven days within 0.01.
		for (int column = 1; column <= 3; column++)
			assertEquals(columnSum(daily.subList(7, 14), column), cell(weekly.get(1), column), 0.01);
	}

	@Test
	void householdChecksDecideTheResidentialProfile() throws Exception {
		WeldaNorModel model = new WeldaNorModel("Checks");
		Zone large = home(model, "large", List.of(12), List.of(200.0));
		Zone mismatch = home(model, "mismatch", List.of(2), List.of(60.0));
		mismatch.setHouseholds(2, List.of(2), List.of(60.0, 60.0));
		Zone noUsage = home(model, "noUsage", List.of(1), List.of(40.0));
		noUsage.setAttribute(UsageZone.USAGE_ZONES, new UsageZones(new UsageZone(new UsageType("residential"), 0.0, null, null)));
		run(model, LoadProfileCsvResolution.NO_EXPORT, false);
		// 12 × 470 + 200 × 8 = 7240 kWh.
		assertEquals(12 * 470 + 200 * 8, total(large), 1e-6);
		assertNull(mismatch.getAttribute(LoadProfile.LOAD_PROFILE));
		// Having no profile does not exclude the zone.
		assertFalse(mismatch.isExcluded());
		assertNull(noUsage.getAttribute(LoadProfile.LOAD_PROFILE));
	}

	/**
	 * A single quarter-hour slot, 13:45 to 14:00 on Thursday 1 June 2023, given as the start and
	 * end lists.
	 */
	static final List<LocalDateTime> SLOT = List.of(LocalDateTime.of(2023, 6, 1, 13, 45));
	static final List<LocalDateTime> SLOT_END = List.of(LocalDateTime.of(2023, 6, 1, 14, 0));

	/**
	 * Gives a zone the given usages and runs handleNonResidentialBuilding for the one slot only,
	 * so total is that slot's kWh.
	 */
	static Zone usages(UsageZone... usages) {
		Zone zone = zone(new WeldaNorModel("Usages"), "P", "31001_2020", 1990, 100, 3);
		zone.setAttribute(UsageZone.USAGE_ZONES, new UsageZones(usages));
		LoadProfileGenerator.handleNonResidentialBuilding(SLOT, SLOT_END, zone);
		return zone;
	}

	static UsageZone usage(String name, Double kWhPerSqm, double watt) {
		// Every usage covers 100 m². A watt of 0 leaves the usage without curves, which exercises
		// the missing standard load profile case.
		return new UsageZone(new UsageType(name), 100.0, kWhPerSqm, watt == 0 ? null : curves(watt));
	}

	@Test
	void usageBranchesOfNonResidentialZones() {
		// 300 m²: 80 % at 20 kWh/m² on 100 W and 20 % at 10 kWh/m² on 200 W per 1,000 kWh
		assertEquals(100 * 4.8 / 4000 + 200 * 0.6 / 4000, total(usages(usage("office", 20.0, 100), usage("shop", 10.0, 200))), 1e-12);
		// The office without a kWh value drops out, leaving only the shop's 0.03 kWh.
		assertEquals(200 * 0.6 / 4000, total(usages(usage("office", null, 100), usage("shop", 10.0, 200))), 1e-12);
		assertEquals(100 * 6.0 / 4000, total(usages(usage("office", 20.0, 100))), 1e-12);
		Zone noValue = usages(usage("office", null, 100));
		// When a zone's only usage lacks a value, the zone is excluded and the reason names that
		// usage.
		assertTrue(noValue.getExclusionReason().reason().contains("office has no electrical appliances consumption value"));
		assertTrue(usages(usage("office", 20.0, 0)).getExclusionReason().reason().contains("office has no standard load profile"));
		assertTrue(usages(usage("office", null, 100), usage("shop", null, 100)).isExcluded());
		// Three usages give neither a profile nor an exclusion.
		Zone three = usages(usage("a", 1.0, 1), usage("b", 1.0, 1), usage("c", 1.0, 1));
		assertFalse(three.isExcluded());
		assertNull(three.getAttribute(LoadProfile.LOAD_PROFILE));
	}

	@Test
	void standardCurvesFollowSeasonAndDayType() {
		// Nine curves with a distinct watt value each, so the slot's kWh shows which curve was
		// picked.
		double[] watts = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		Consumer<Object[]> check = c -> {
			LocalDateTime t = LocalDate.parse((String) c[0]).atTime(10, 0);
			// A yearly value of 4e6 makes the slot's kWh equal the picked curve's watt value.
			LoadProfile p = LoadProfileGenerator.createLoadProfileFromStandardLoadCurve(4e6, curves(watts), List.of(t),
					List.of(t.plusMinutes(15)));
			assertEquals((double) c[1], p.getData().get(0).getkWh(), 1e-12, (String) c[0]);
		};
		// Winter, transition and summer give 1 to 3, 4 to 6 and 7 to 9, each as weekday, Saturday,
		// Sunday. Winter runs to 20 March and from 1 November, and summer from 15 May to 14
		// September. So 2023-05-13, a Saturday, gives 5, and Friday 2023-09-15 gives 4.
		for (Object[] c : new Object[][] { { "2023-03-20", 1.0 }, { "2023-03-18", 2.0 }, { "2023-03-19", 3.0 },
				{ "2023-03-21", 4.0 }, { "2023-05-13", 5.0 }, { "2023-05-14", 6.0 }, { "2023-05-15", 7.0 },
				{ "2023-09-09", 8.0 }, { "2023-09-10", 9.0 }, { "2023-09-14", 7.0 }, { "2023-09-15", 4.0 },
				{ "2023-10-31", 4.0 }, { "2023-11-01", 1.0 }, { "2023-12-31", 3.0 } })
			check.accept(c);
		// A yearly value of zero, or no curves, gives null instead of a profile.
		assertNull(LoadProfileGenerator.createLoadProfileFromStandardLoadCurve(0, curves(watts), SLOT, SLOT_END));
		assertNull(LoadProfileGenerator.createLoadProfileFromStandardLoadCurve(1, null, SLOT, SLOT_END));
	}

	@Test
	void histogramConfigsAndWriteFile() throws Exception {
		// Steps per day: 96 quarter hours, or 86400 / 5 = 17280 five-second steps.
		int[] steps = { 96, 17280, 96 };
		List<Consumer<HistogramDataConfig>> configs = List.of(LoadProfileGenerator::use50wClassSize,
				LoadProfileGenerator::use5s50wClassSize, LoadProfileGenerator::use100wClassSize);
		for (int i = 0; i < 3; i++) {
			HistogramDataConfig config = new HistogramDataConfig();
			configs.get(i).accept(config);
			List<Double> day = HistogramDataStore.createHistogramDataStore(config)
					.createCurveForDateInterval(FROM, FROM.plusDays(1), new Random(1), 8760);
			assertEquals(2 * steps[i], day.size());
			assertEquals(1, day.stream().mapToDouble(Double::doubleValue).average().orElseThrow(), 1e-9);
		}
		Path file = dir.resolve("day.csv");
		LoadProfileGenerator.writeFile(List.of(1.5, 2.0, 0.5), file.toString());
		// A "Time;kW" header, then one row per value, stamped 15 minutes apart from midnight.
		assertEquals(List.of("Time;kW", "00:00:00;1.5", "00:15:00;2.0", "00:30:00;0.5"), Files.readAllLines(file));
	}
}
