/*
 * Holds one interval's bounds and an energy amount that addTokWh adds to, so several sources can
 * be summed into one item.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.energy;

import java.time.LocalDateTime;

/**
 * The energy in kWh of one time interval.
 */
public class EnergyItem {
	private final LocalDateTime from;
	private final LocalDateTime to;
	private double kWh;

	public EnergyItem(LocalDateTime from, LocalDateTime to, double kWh) {
		this.from = from;
		this.to = to;
		this.kWh = kWh;
	}

	public double getkWh() {
		return kWh;
	}

	public void addTokWh(double kWh) {
		this.kWh += kWh;
	}
}
