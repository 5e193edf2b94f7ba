/*
 * Simulates zones one after another. executeFor picks the zones, simulate writes the input built
 * by idf, runs the external program in the zone's folder and waits for it, and read parses the
 * hourly CSV into HOURLY_SPACE_HEATING and HOURLY_SPACE_COOLING. The static helpers total those
 * arrays per zone or hour by hour. The physics step must run first, because only zones with
 * U-values are taken. A failing zone stops the whole run with an unchecked exception, and the
 * zones done before it keep their results.
 */
package de.pelvera.stuttgart.weldanor2.energyplus;

import static de.pelvera.stuttgart.weldanor2.datastructure.attributes.ZoneAttribute.*;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.ZoneAttribute;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Simulates the heating and cooling demand of every zone that is not excluded and has U-values,
 * one EnergyPlus run per zone in the folder EnergyPlus/&lt;zone id&gt; of the location. The
 * EnergyPlus command is the system property energyplus.command, by default energyplus on the PATH.
 */
public class EnergyPlusProcessor {
	public static final String COMMAND = "energyplus.command";
	private static final int HOURS = 8760;
	/**
	 * Converts joules to kWh: 7.2e6 J becomes 2 kWh.
	 */
	private static final double JOULE_PER_KWH = 3.6e6;
	private static final double HEATING_SETPOINT = 20;
	private static final double COOLING_SETPOINT = 26;
	private final Path location;
	private final DoubleConsumer progress;
	private final boolean windDependentConvection;
	private final boolean keepRunFolders;

	public EnergyPlusProcessor(Path location, DoubleConsumer progress, boolean windDependentConvection, boolean keepRunFolders) {
		this.location = location;
		this.progress = progress;
		this.windDependentConvection = windDependentConvection;
		this.keepRunFolders = keepRunFolders;
	}

	/** Progress goes from 0 to 1 as the share of zones done. */
	public void executeFor(WeldaNorModel model) {
		// Excluded zones and zones with no surface carrying a U-value are skipped, because idf
		// would have no surface to describe.
		List<Zone> zones = model.getWeldaNorBuildings().stream().flatMap(b -> b.getWeldaNorBuildingParts().stream())
				.flatMap(p -> p.getZones().stream()).filter(z -> !z.isExcluded() && z.getMeanUValue() != null)
				.collect(Collectors.toList());
		progress.accept(0);
		for (int i = 0; i < zones.size(); i++) {
			simulate(zones.get(i));
			// With four zones, progress reports 0, 0.25, 0.5, 0.75 and 1; with no zones, only 0 is
			// reported.
			progress.accept((i + 1.0) / zones.size());
		}
	}

	private void simulate(Zone zone) {
		// Each gml id names its own run folder, so zone ids must be unique for the runs to stay
		// apart.
		Path run = location.resolve("EnergyPlus").resolve(zone.getGmlId());
		try {
			Files.createDirectories(run);
			Files.writeString(run.resolve("in.idf"), idf(zone));
			// Runs in the zone folder with stderr merged into stdout.log. A failed run leaves its
			// input and log behind, because the folder is deleted only after a successful read.
			Process process = new ProcessBuilder(System.getProperty(COMMAND, "energyplus"), "-r", "-d", run.toAbsolutePath().toString(), "in.idf")
					.directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve("stdout.log").toFile()).start();
			int exit = process.waitFor();
			if (exit != 0)
				throw new IllegalStateException("EnergyPlus failed for zone " + zone.getGmlId() + " with exit code " + exit);
			read(zone, run.resolve("eplusout.csv"));
			if (!keepRunFolders)
				try (Stream<Path> files = Files.walk(run)) {
					// Reverse path order lists files before the directories that hold them, so
					// each directory is empty when its turn comes. Failed deletions are ignored.
					files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
				}
		} catch (IOException e) {
			throw new UncheckedIOException("EnergyPlus failed for zone " + zone.getGmlId(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before rethrowing, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("EnergyPlus interrupted at zone " + zone.getGmlId(), e);
		}
	}

	/** The zone with its heated floor area, net surfaces and windows, set points and hourly output. */
	private String idf(Zone zone) {
		String id = zone.getGmlId();
		StringBuilder idf = new StringBuilder("Version,23.2;\n");
		idf.append("SurfaceConvectionAlgorithm:Outside,").append(windDependentConvection ? "DOE-2" : "SimpleCombined").append(";\n");
		// Locale.ROOT keeps a decimal point in every number; decimal commas would split values at
		// the field separators.
		idf.append(String.format(Locale.ROOT, "Zone,%s,0,0,0,0,1,1,autocalculate,autocalculate,%.2f;%n", id, zone.getHeatedArea()));
		idf.append(String.format(Locale.ROOT, "HVACTemplate:Thermostat,%s Thermostat,,%.1f,,%.1f;%n", id, HEATING_SETPOINT,
				COOLING_SETPOINT));
		idf.append("HVACTemplate:Zone:IdealLoadsAirSystem,").append(id).append(',').append(id).append(" Thermostat;\n");
		int n = 0;
		for (Surface s : zone.getSurfaces()) {
			if (s.getUValue() == null)
				continue;
			// Only surfaces with a U-value are numbered, so the names run 1, 2, 3 without gaps.
			String name = id + " Surface " + ++n;
			// A surface without a window U-value gets no window, and its full area stays opaque,
			// the same split as getMeanUValue. A 100 m² surface at ratio 0.3 writes a 70 m²
			// surface and a 30 m² window.
			double window = s.getWindowUValue() == null ? 0 : s.getSunWindExposedArea() * s.getWindowRatio();
			idf.append(String.format(Locale.ROOT, "Surface,%s,%s,%s,%.2f,%.3f;%n", name, s.getType(), id,
					s.getSunWindExposedArea() - window, s.getUValue()));
			if (window > 0)
				idf.append(String.format(Locale.ROOT, "Window,%s Window,%s,%.2f,%.3f,%.3f;%n", name, name, window,
						s.getWindowUValue(), s.getWindowGValue()));
		}
		idf.append("Output:Variable,*,Zone Ideal Loads Supply Air Total Heating Energy,Hourly;\n");
		idf.append("Output:Variable,*,Zone Ideal Loads Supply Air Total Cooling Energy,Hourly;\n");
		return idf.toString();
	}

	private static void read(Zone zone, Path csv) throws IOException {
		List<String> lines = Files.readAllLines(csv);
		String[] header = lines.get(0).split(",");
		// Columns are found by substring, and the first header cell containing the text wins. A
		// missing column raises an IOException, which simulate wraps as unchecked.
		int heating = column(header, "Heating Energy [J]", csv), cooling = column(header, "Cooling Energy [J]", csv);
		// There is one array entry per row after the header, and every comma splits cells.
		double[] heatingKWh = new double[lines.size() - 1], coolingKWh = new double[lines.size() - 1];
		for (int i = 1; i < lines.size(); i++) {
			String[] cells = lines.get(i).split(",");
			heatingKWh[i - 1] = Double.parseDouble(cells[heating]) / JOULE_PER_KWH;
			coolingKWh[i - 1] = Double.parseDouble(cells[cooling]) / JOULE_PER_KWH;
		}
		zone.setAttribute(HOURLY_SPACE_HEATING, heatingKWh);
		zone.setAttribute(HOURLY_SPACE_COOLING, coolingKWh);
	}

	private static int column(String[] header, String name, Path csv) throws IOException {
		return IntStream.range(0, header.length).filter(i -> header[i].contains(name)).findFirst()
				.orElseThrow(() -> new IOException("No column " + name + " in " + csv));
	}

	public static double heatedArea(Zone zone) {
		return zone.getHeatedArea();
	}

	/** The yearly heating demand in kWh, null without a result. */
	public static Double yearlyHeating(Zone zone) {
		return yearly(zone, HOURLY_SPACE_HEATING);
	}

	/** The yearly cooling demand in kWh, null without a result. */
	public static Double yearlyCooling(Zone zone) {
		return yearly(zone, HOURLY_SPACE_COOLING);
	}

	private static Double yearly(Zone zone, ZoneAttribute attribute) {
		double[] hourly = zone.getAttribute(attribute);
		// Null when the zone was never simulated, unlike 0 for a simulated zone with no demand.
		return hourly == null ? null : DoubleStream.of(hourly).sum();
	}

	/** The zones' hourly values of the attribute, summed hour by hour. */
	public static double[] hourlySum(List<Zone> zones, ZoneAttribute attribute) {
		// Zones without the attribute add nothing. Each array fills from hour 0 and may hold at
		// most HOURS values.
		double[] sum = new double[HOURS];
		for (Zone zone : zones) {
			double[] hourly = zone.getAttribute(attribute);
			for (int i = 0; hourly != null && i < hourly.length; i++)
				sum[i] += hourly[i];
		}
		return sum;
	}
}
