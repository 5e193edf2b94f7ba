/*
 * Stand-in for the outside load profile library's configuration: the names of the nine histogram
 * files, one per season and day type, read as resources beside HistogramDataStore.
 */
package de.hftstuttgart.loadprofiles;

public class HistogramDataConfig {
	String winterWeekDayFile, winterSatFile, winterSunFile;
	String transWeekDayFile, transSatFile, transSunFile;
	String summerWeekDayFile, summerSatFile, summerSunFile;

	public void setWinterWeekDayFile(String file) { winterWeekDayFile = file; }
	public void setWinterSatFile(String file) { winterSatFile = file; }
	public void setWinterSunFile(String file) { winterSunFile = file; }
	public void setTransWeekDayFile(String file) { transWeekDayFile = file; }
	public void setTransSatFile(String file) { transSatFile = file; }
	public void setTransSunFile(String file) { transSunFile = file; }
	public void setSummerWeekDayFile(String file) { summerWeekDayFile = file; }
	public void setSummerSatFile(String file) { summerSatFile = file; }
	public void setSummerSunFile(String file) { summerSunFile = file; }
}
