/*
 * Holds nine day curves, one for each season and day kind. Each season is set as a weekday,
 * Saturday and Sunday triple, and a getter returns null until its season is set.
 */
package de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb;

/**
 * The standard load curves of a usage for winter, transition and summer, each for weekdays,
 * Saturdays and Sundays.
 */
public class ElectricalLoadProfiles {
	private Profile winterWeekday, winterSaturday, winterSunday;
	private Profile transitionWeekday, transitionSaturday, transitionSunday;
	private Profile summerWeekday, summerSaturday, summerSunday;

	public Profile getWinterWeekday() { return winterWeekday; }
	public Profile getWinterSaturday() { return winterSaturday; }
	public Profile getWinterSunday() { return winterSunday; }
	public Profile getTransitionWeekday() { return transitionWeekday; }
	public Profile getTransitionSaturday() { return transitionSaturday; }
	public Profile getTransitionSunday() { return transitionSunday; }
	public Profile getSummerWeekday() { return summerWeekday; }
	public Profile getSummerSaturday() { return summerSaturday; }
	public Profile getSummerSunday() { return summerSunday; }

	/**
	 * The argument order is weekday, Saturday, Sunday in all three setters. Swapping arguments
	 * files curves under the wrong day kind without any error.
	 */
	public void setWinter(Profile weekday, Profile saturday, Profile sunday) {
		winterWeekday = weekday;
		winterSaturday = saturday;
		winterSunday = sunday;
	}

	public void setTransition(Profile weekday, Profile saturday, Profile sunday) {
		transitionWeekday = weekday;
		transitionSaturday = saturday;
		transitionSunday = sunday;
	}

	public void setSummer(Profile weekday, Profile saturday, Profile sunday) {
		summerWeekday = weekday;
		summerSaturday = saturday;
		summerSunday = sunday;
	}
}
