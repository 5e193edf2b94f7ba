/*
 * Stand-in for the EnergyPlus program, not a rebuild of it. It reads the zone, its surfaces and
 * windows, set points and outside convection algorithm from in.idf and writes eplusout.csv with
 * the ideal loads' hourly heating and cooling energy in J, computed as a steady state balance of
 * each hour over a synthetic year of outdoor temperature, wind and sun of its own.
 */
package energyplus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnergyPlus {
	public static void main(String[] args) throws IOException {
		Path out = Path.of(".");
		// Only -d and the last argument, the input file, are read; any other option, such as a
		// weather file given with -w, is ignored, whereas EnergyPlus would use it.
		for (int i = 0; i < args.length - 1; i++)
			if (args[i].equals("-d"))
				out = Path.of(args[i + 1]);
		String zone = "";
		String convection = "SimpleCombined";
		double floorArea = 0, heating = 20, cooling = 26;
		List<double[]> outside = new ArrayList<>(); // area, U, g of walls, roofs and windows
		double groundConductance = 0;
		for (String object : Files.readString(Path.of(args[args.length - 1])).replaceAll("!.*", "").split(";")) {
			String[] f = object.trim().split("\\s*,\\s*");
			switch (f[0]) {
			case "SurfaceConvectionAlgorithm:Outside" -> convection = f[1];
			case "Zone" -> {
				zone = f[1];
				floorArea = Double.parseDouble(f[10]);
			}
			case "HVACTemplate:Thermostat" -> {
				heating = Double.parseDouble(f[3]);
				cooling = Double.parseDouble(f[5]);
			}
			case "Surface" -> {
				if (f[2].equals("GROUND"))
					groundConductance += Double.parseDouble(f[4]) * Double.parseDouble(f[5]);
				else
					outside.add(new double[] { Double.parseDouble(f[4]), Double.parseDouble(f[5]), 0 });
			}
			case "Window" -> outside.add(new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]) });
			default -> {
			}
			}
		}
		String system = zone.toUpperCase() + " IDEAL LOADS AIR SYSTEM:Zone Ideal Loads Supply Air Total ";
		StringBuilder csv = new StringBuilder("Date/Time," + system + "Heating Energy [J](Hourly)," + system
				+ "Cooling Energy [J](Hourly)\n");
		// 0.5 air changes per hour of 2.5 m storeys, and 3 W/m² of internal gains
		double ventilation = 0.5 * floorArea * 2.5 * 0.34;
		LocalDateTime start = LocalDateTime.of(2023, 1, 1, 0, 0);
		for (int hour = 0; hour < 8760; hour++) {
			double day = hour / 24, time = hour % 24;
			double temperature = 10.5 - 10 * Math.cos(2 * Math.PI * (day - 15) / 365) + 5 * Math.sin(2 * Math.PI * (time - 9) / 24);
			double wind = 3.5 + 2 * Math.sin(2 * Math.PI * day / 5.3) + Math.cos(2 * Math.PI * time / 24);
			double sun = Math.max(0, Math.sin(Math.PI * (time - 6) / 12)) * (150 + 100 * Math.cos(2 * Math.PI * (day - 172) / 365));
			// The outside film coefficient: fixed for SimpleCombined, rising with the wind for DOE-2
			double film = convection.equals("DOE-2") ? 2.5 + 4 * wind : 25;
			double conductance = ventilation, gains = 3 * floorArea;
			for (double[] s : outside) {
				conductance += s[0] / (1 / s[1] - 1 / 25.0 + 1 / film);
				gains += s[0] * s[2] * sun;
			}
			double heatingW = conductance * (heating - temperature) + groundConductance * (heating - 10) - gains;
			double coolingW = gains - conductance * (cooling - temperature) - groundConductance * (cooling - 10);
			LocalDateTime t = start.plusHours(hour);
			csv.append(String.format(Locale.ROOT, " %02d/%02d  %02d:00:00,%.1f,%.1f%n", t.getMonthValue(), t.getDayOfMonth(), (int) time + 1,
					Math.max(0, heatingW) * 3600, Math.max(0, coolingW) * 3600));
		}
		Files.createDirectories(out);
		Files.writeString(out.resolve("eplusout.csv"), csv);
	}
}
