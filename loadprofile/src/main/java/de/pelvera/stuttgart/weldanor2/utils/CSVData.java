/*
 * Pairs a column header with a function that is evaluated on each call, for example a heated area
 * column from EnergyPlusProcessor::heatedArea on zones.
 */
package de.pelvera.stuttgart.weldanor2.utils;

import java.util.function.Function;

/**
 * One column of a results table: its header and the value of each row's item.
 */
public class CSVData<T> {
	private final String header;
	private final Function<T, ?> value;

	public CSVData(String header, Function<T, ?> value) {
		this.header = header;
		this.value = value;
	}

	public String getHeader() {
		return header;
	}

	public Object getValue(T item) {
		return value.apply(item);
	}
}
