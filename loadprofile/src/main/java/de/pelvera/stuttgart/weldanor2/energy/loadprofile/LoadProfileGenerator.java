/*
 * Generates electricity load profiles in 15-minute steps for every zone of a building model over
 * the inclusive date range from..to, then writes them as CSV and stores a model-wide load duration
 * curve. process first reads a per-occupant demand table and builds parallel start and end time
 * lists. It then hands each included zone to one of two paths. The residential path sums one
 * histogram curve per household, drawn with a seed taken from the building part id. The
 * non-residential path scales seasonal standard load curves by area and per-m² demand. Results are
 * kept as the zone's LOAD_PROFILE attribute, which the exports and the load duration curve read
 * back, plus an optional map of per-household curves.
 */
package de.pelvera.stuttgart.weldanor2.energy.loadprofile;

import de.pelvera.stuttgart.weldanor2.datastructure.ExclusionReason;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.HeatedAreaPerHouseholdDistribution;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.EnergyItem;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.LoadDurationCurve;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.LoadProfile;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZone;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZones;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.ElectricalLoadProfiles;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.Profile;
import de.pelvera.stuttgart.weldanor2.workflow.FunctionalWorkflowStep;
import de.pelvera.stuttgart.weldanor2.workflow.Requirements;
import de.pelvera.stuttgart.weldanor2.workflow.WorkflowStepException;
import de.hftstuttgart.loadprofiles.HistogramDataConfig;
import de.hftstuttgart.loadprofiles.HistogramDataStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor fixes the range, resolution and output folder; process fills personElectricity
 * and sqmElectricity before any household consumption is estimated, and the private helpers depend
 * on that having happened.
 */
public class LoadProfileGenerator extends FunctionalWorkflowStep<WeldaNorModel> {

    /**
     * Row positions in the info header array from createInfoJoiner: building id 0, parent 1, year
     * 2, footprint 3, household count 4, occupants 5, heated area 6, occupants per household 7,
     * area per household 8.
     */
    private static final int BUILDING_ID_INDEX = 0;
    private static final int PARENT_ID_INDEX = BUILDING_ID_INDEX + 1;
    private static final int YOC_INDEX = PARENT_ID_INDEX + 1;
    private static final int FOOTPRINT_INDEX = YOC_INDEX + 1;
    private static final int HOUSEHOLD_COUNT_INDEX = FOOTPRINT_INDEX + 1;
    private static final int OCCUPANTS_INDEX = HOUSEHOLD_COUNT_INDEX + 1;
    private static final int HEATED_AREA_INDEX = OCCUPANTS_INDEX + 1;
    private static final int OCCU_PER_HH_INDEX = HEATED_AREA_INDEX + 1;
    private static final int AREA_PER_HH_INDEX = OCCU_PER_HH_INDEX + 1;
    /**
     * Skipping one position leaves index 9 for the blank spacing row, so the household index, area
     * and occupant rows sit at 10, 11 and 12; these rows exist only in the 13-row array built when
     * writeProfilePerHousehold is set.
     */
    private static final int HOUSEHOLD_INDEX = AREA_PER_HH_INDEX + 2;
    private static final int HOUSEHOLD_AREA_INDEX = HOUSEHOLD_INDEX + 1;
    private static final int HOUSEHOLD_OCCUPANTS_INDEX = HOUSEHOLD_AREA_INDEX + 1;

    private static final String NUMBER_OF_HOUSEHOLDS = "Number of Households";
    private static final String WRITE_ERROR_MSG = "Could not write CSV output file.";
    private static final String DATE_PATTERN = "dd.MM.yyyy HH:mm";
    private static final String FOOTPRINT = "Footprint";
    private static final String YEAR_OF_CONSTRUCTION = "Year of Construction";
    private static final String RESIDENTIAL = "residential";

    /**
     * The JVM default locale decides the decimal mark in every String.format call below, so the
     * CSV numbers carry a comma or a point depending on where the program runs.
     */
    private static final Locale CSV_LOCALE = Locale.getDefault();
    private static final String CSV_SEPARATOR = ";";
    private static final Logger logger = LoggerFactory.getLogger(LoadProfileGenerator.class);
    /**
     * 24 × 4 quarter hours; every day in the range gets exactly this many steps because the time
     * lists are built on LocalDateTime, which has no daylight saving shifts.
     */
    public static final int TIMESTEPS_PER_DAY = 96;

    /**
     * Length of the year of the start date, 365 or 366; it sizes the load duration curve and the
     * yearly export block whatever years the range covers.
     */
    private final int daysPerYear;
    private final int hoursPerYear;
    /**
     * Second-precision timestamps, used only for the rows of the 5-second based exports; the other
     * exports use DATE_PATTERN.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Shared by all instances; the static block limits it to two fraction digits for the
     * per-household heated area list in the header, e.g. 85.333 becomes 85.33.
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat();
    private LocalDate from;
    private LocalDate to;
    private LoadProfileCsvResolution csvResolution;
    private Path outputFolder;

    /**
     * Per-person and per-m² yearly demand, one entry per household size from 1 to 10 occupants;
     * null until process loads the demand table.
     */
    private double[] personElectricity;
    private double[] sqmElectricity;
    /**
     * When set, 15-minute and coarser exports write one column per household instead of one per
     * zone, and the 5-second based exports refuse to run.
     */
    private boolean writeProfilePerHousehold;
    private final static String BUILDING = "Building";

    /**
     * toString returns the visual label, which also ends up in the output file name, e.g.
     * <city>_load_profile_Hourly.csv, while getUnit fills the unit row of the CSV header.
     * NO_EXPORT has no unit, and exportProfiles writes nothing for it.
     */
    public enum LoadProfileCsvResolution {
        NO_EXPORT("No export", null), SECOND_5("5 Seconds", "kWh/(5s)"), SECOND_10("10 Seconds", "kWh/(10s)"), SECOND_15(
                "15 Seconds",
                "kWh/(15s)"), SECOND_30("30 Seconds", "kWh/(30s)"), MINUTE_1("1 Minutes", "kWh/min"), MINUTE_5(
                        "5 Minutes",
                        "kWh/min"), MINUTE_15("15 Minutes", "kWh/(15 min)"), HOURLY("Hourly",
                                "kWh/h"), DAILY("Daily", "kWh/d"), WEEKLY("Weekly", "kWh/week"), YEARLY("Yearly", "kWh/a");

        private String visual;
        private String unit;

        private LoadProfileCsvResolution(String visual, String unit) {
            this.visual = visual;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return visual;
        }

        public String getUnit() {
            return unit;
        }
    }

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * from and to are both included; the year length, and with it the hour count of the load
     * duration curve, comes from the year of from only, e.g. a start in 2024 gives 366 days and
     * 8784 hours.
     */
    public LoadProfileGenerator(LocalDate from, LocalDate to, LoadProfileCsvResolution csvResolution, Path outputFolder,
            boolean writeProfilePerHousehold) {
        super();
        this.from = from;
        this.to = to;
        this.csvResolution = csvResolution;
        this.outputFolder = outputFolder;
        this.daysPerYear = from.lengthOfYear();
        this.hoursPerYear = daysPerYear * 24;
        this.writeProfilePerHousehold = writeProfilePerHousehold;
    }

    /**
     * Defaults to one output column per zone.
     */
    public LoadProfileGenerator(LocalDate from, LocalDate to, LoadProfileCsvResolution csvResolution, Path outputFolder) {
        this(from, to, csvResolution, outputFolder, false);
    }

    /**
     * The steps run in a fixed order. The demand table must be loaded before createLoadProfiles
     * estimates household consumption, and both the export and the load duration curve read the
     * LOAD_PROFILE attributes that createLoadProfiles sets.
     */
    @Override
    protected void process(WeldaNorModel model) throws WorkflowStepException {
        HistogramDataConfig config = new HistogramDataConfig();
        // 15-minute profiles are drawn from the 50 W class bucket files; the finer exports build
        // their own store from the 5 s files instead.
        use50wClassSize(config);

        try {
            readElectricityDemandTable("Electricity_Demand_Table.txt");

            HistogramDataStore store = HistogramDataStore.createHistogramDataStore(config);
            // Adding one day makes to inclusive, e.g. 1 January to 31 December of a 365-day year
            // gives 365 days and 35040 quarter-hour steps.
            int days = (int) ChronoUnit.DAYS.between(from, to.plusDays(1));
            List<LocalDateTime> fromTimes = new ArrayList<>(days * TIMESTEPS_PER_DAY);
            List<LocalDateTime> toTimes = new ArrayList<>(days * TIMESTEPS_PER_DAY);
            LocalDateTime startDateTime = LocalDateTime.of(from.getYear(), from.getMonthValue(), from.getDayOfMonth(), 0, 0);
            // Builds two parallel lists in which toTimes[i] equals fromTimes[i + 1], so each
            // EnergyItem gets a closed 15-minute interval; both profile builders index these lists
            // by step number.
            for (int i = 0; i < days * TIMESTEPS_PER_DAY; i++) {
                fromTimes.add(startDateTime);
                startDateTime = startDateTime.plusMinutes(15);

                toTimes.add(startDateTime);
            }

            // Receives per-household curves only when writeProfilePerHousehold is set; otherwise
            // it stays empty and the exports fall back to the zone profiles.
            Map<Zone, List<List<Double>>> householdProfilesPerZone = new HashMap<>();
            createLoadProfiles(model, store, fromTimes, toTimes, householdProfilesPerZone);
            long calculatedProfiles = countNumberOfCalculatedProfiles(model);

            logger.info("{} profiles have been generated.", calculatedProfiles);

            exportProfiles(model, householdProfilesPerZone);

            // Runs after the export, so if the export throws, no load duration curve is stored on
            // the model.
            createLoadDurationCurve(model);

        } catch (IOException | ParseException | UncheckedIOException ex) {
            // Unchecked IO errors from the lambdas and from writeFile are caught as well, so a
            // failed read or write ends the step as a WorkflowStepException. Other runtime
            // exceptions, such as a NumberFormatException from the demand table or the
            // IllegalStateException from the one-zone check, pass through unwrapped.
            throw new WorkflowStepException(ex);
        }

    }

    /**
     * Counts every zone in every building part, included or not, that carries a LOAD_PROFILE
     * attribute; zones left without a profile, excluded or skipped, are not counted.
     */
    private long countNumberOfCalculatedProfiles(WeldaNorModel model) {
        long calculatedProfiles = 0;
        for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
            for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
                for (Zone zone : part.getZones()) {
                    if (zone.getAttribute(LoadProfile.LOAD_PROFILE) != null) {
                        calculatedProfiles++;
                    }
                }
            }
        }
        return calculatedProfiles;
    }

    /**
     * Only included building parts are visited. Inside them, excluded zones and zones whose usage
     * zones all have zero area are skipped without a profile. The residential choice depends on
     * the largest usage zone alone.
     */
    private void createLoadProfiles(WeldaNorModel model, HistogramDataStore store, List<LocalDateTime> fromTimes,
            List<LocalDateTime> toTimes, Map<Zone, List<List<Double>>> householdProfilesPerZone) throws IOException {
        model.getWeldaNorBuildings().stream().forEach(building -> {
            building.includedBuildingParts().forEach(part -> {

                for (Zone zone : part.getZones()) {
                    if (zone.isExcluded()) {
                        continue;
                    }

                    UsageZone primaryUsage = getPrimaryUsage(zone);

                    if (primaryUsage == null) {
                        continue;
                    }

                    if (primaryUsage.isUsageType(RESIDENTIAL)) {
                        try {
                            handleResidentialBuilding(store, fromTimes, toTimes, zone, householdProfilesPerZone);
                        } catch (IOException ex) {
                            // The forEach lambda cannot throw the checked IOException, so it is
                            // wrapped here and turned into a WorkflowStepException by process.
                            throw new UncheckedIOException(ex);
                        }
                    } else {
                        handleNonResidentialBuilding(fromTimes, toTimes, zone);
                    }

                }
            });
        });
    }

    /**
     * Sets LOAD_PROFILE from standard load curves, or excludes the zone with a reason when a
     * single usage zone lacks a demand value or a curve; the zone must carry the USAGE_ZONES
     * attribute.
     */
    public static void handleNonResidentialBuilding(List<LocalDateTime> fromTimes, List<LocalDateTime> toTimes, Zone zone) {

        // Footprint times storeys above ground; e.g. a 120 m² footprint with 3 storeys gives 360
        // m².
        double area = zone.getFootprintArea() * zone.getStoreysAboveGround();

        UsageZones usageZones = zone.getAttribute(UsageZone.USAGE_ZONES);
        // The branches take usage zones by list position, not by area as getPrimaryUsage does, so
        // index 0 is the one given 80 % in the two-zone case.
        if (usageZones.size() == 1) {
            // only use the first one
            UsageZone usageZone = usageZones.get(0);

            Double elecAppliancesConsumptionPerSqmAndYear = usageZone.getElecAppliancesConsumptionPerSqmAndYear();

            // Only the single-zone case excludes on a missing per-m² value; the two-zone case
            // treats a missing value as zero.
            if (elecAppliancesConsumptionPerSqmAndYear == null) {
                zone.exclude(new ExclusionReason(
                        "Usagezone: " + usageZone.getUsageType().getName() + " has no electrical appliances consumption value"));
                return;
            }

            // E.g. 30 per m² and year on 360 m² gives a yearly demand of 10800.
            double yearlyDemand = elecAppliancesConsumptionPerSqmAndYear * area;

            LoadProfile profile = createLoadProfileFromStandardLoadCurve(yearlyDemand, usageZone.getProfiles(), fromTimes,
                    toTimes);
            // Null comes back both when the demand is zero and when any day in the range has no
            // matching curve.
            if (profile == null) {
                // no standard load profile available, so the zone is excluded
                zone.exclude(
                        new ExclusionReason("Usagezone: " + usageZone.getUsageType().getName() + " has no standard load profile"));
            } else {
                zone.setAttribute(LoadProfile.LOAD_PROFILE, profile);
            }

        } else if (usageZones.size() == 2) {
            // primary usage gets 80 %, secondary usage 20 % of the area
            UsageZone primaryZone = usageZones.get(0);
            UsageZone secondaryZone = usageZones.get(1);

            Double primaryElecConsumption = primaryZone.getElecAppliancesConsumptionPerSqmAndYear();
            if (primaryElecConsumption == null) {
                // A missing value counts as 0. A zero demand makes
                // createLoadProfileFromStandardLoadCurve return null, so that usage then
                // contributes no curve.
                primaryElecConsumption = 0.0;
            }

            // E.g. 360 m² × 0.8 = 288 m² for the primary usage, leaving 72 m² for the secondary
            // usage.
            double primaryYearlyDemand = primaryElecConsumption * area * 0.8;

            Double secondaryElecConsumption = secondaryZone.getElecAppliancesConsumptionPerSqmAndYear();

            if (secondaryElecConsumption == null) {
                secondaryElecConsumption = 0.0;
            }

            double secondaryYearlyDemand = secondaryElecConsumption * area * 0.2;

            LoadProfile primaryProfile = createLoadProfileFromStandardLoadCurve(primaryYearlyDemand, primaryZone.getProfiles(),
                    fromTimes, toTimes);
            LoadProfile secondaryProfile = createLoadProfileFromStandardLoadCurve(secondaryYearlyDemand,
                    secondaryZone.getProfiles(), fromTimes, toTimes);

            // If only one side has a curve, that curve alone becomes the zone profile at its share
            // of the demand; the zone is excluded only when neither has one, and the reason then
            // names the primary usage.
            if (primaryProfile == null) {
                if (secondaryProfile == null) {
                    // both are empty
                    zone.exclude(new ExclusionReason(
                            "Usagezone: " + primaryZone.getUsageType().getName() + " has no standard load profile"));
                    logger.debug("Building {} does not have any electrical consumption. No load profile generated", zone.getGmlId());
                } else {
                    zone.setAttribute(LoadProfile.LOAD_PROFILE, secondaryProfile);
                }
            } else {
                // primary has a profile
                if (secondaryProfile != null) {
                    // merge with secondary
                    mergeProfiles(primaryProfile, secondaryProfile);
                }
                // When both curves exist, mergeProfiles has already added the secondary values
                // into these items in place, so the stored profile holds the sum of both shares.
                zone.setAttribute(LoadProfile.LOAD_PROFILE, primaryProfile);
            }

        } else {
            // Zero or more than two usage zones leave the zone without a profile and without an
            // exclusion reason; only a debug log records it.
            logger.debug("Building {} does not have usage zones. No load profile generated", zone.getGmlId());
        }

    }

    /**
     * Both profiles come from the same time lists, so they hold the same number of items; each
     * primary item gets the secondary value of the same step added to it.
     */
    private static void mergeProfiles(LoadProfile primaryProfile, LoadProfile secondaryProfile) {
        for (int i = 0; i < primaryProfile.getData().size(); i++) {
            primaryProfile.getData().get(i).addTokWh(secondaryProfile.getData().get(i).getkWh());
        }
    }

    /**
     * Returns null when the demand is zero or when any step's day has no curve, discarding the
     * items built so far. Otherwise every step takes the curve value for its quarter hour of the
     * day, multiplied by factor.
     */
    public static LoadProfile createLoadProfileFromStandardLoadCurve(double yearlyDemand, ElectricalLoadProfiles profiles,
            List<LocalDateTime> fromTimes, List<LocalDateTime> toTimes) {
        if (yearlyDemand == 0) {
            return null;
        }
        // E.g. a yearly demand of 10800 gives 10800 / 1000 / 4 / 1000 = 0.0027, so a curve value
        // of 100 becomes 0.27 in the item.
        double factor = (yearlyDemand / 1000) / 4 / 1000;

        List<EnergyItem> energy = new ArrayList<>();
        LoadProfile loadProfile = new LoadProfile(energy);

        for (int i = 0; i < fromTimes.size(); i++) {
            LocalDateTime fromTime = fromTimes.get(i);
            LocalDateTime toTime = toTimes.get(i);

            // E.g. 13:45 is minute 825 of the day and quarter-hour index 55. Indices run from 0 to
            // 95, so each day curve must hold at least 96 values.
            int minuteOfDay = fromTime.getMinute() + (fromTime.getHour() * 60);

            int minuteIndex = minuteOfDay / 15;
            // Chosen per step, so a range that crosses a season boundary or a weekend switches
            // curve at midnight.
            Profile profile = getProfileForDay(profiles, fromTime);

            if (profile == null) {
                return null;
            }

            EnergyItem item = new EnergyItem(fromTime, toTime, profile.getValues().get(minuteIndex) * factor);
            energy.add(item);

        }

        return loadProfile;
    }

    /**
     * Maps a date to one of nine curves by season and day type; a null profiles object yields
     * null, which makes the caller drop the whole profile.
     */
    private static Profile getProfileForDay(ElectricalLoadProfiles profiles, LocalDateTime dateTime) {
        if (profiles == null) {
            return null;
        }

        int month = dateTime.getMonthValue();
        int day = dateTime.getDayOfMonth();
        // Encodes month and day as one number, e.g. 15 May becomes 515 and 31 October becomes
        // 1031.
        int dayMonth = month * 100 + day;

        DayOfWeek dayOfWeek = dateTime.getDayOfWeek();

        // Dates from 321 to 1100 are transition or summer, and everything else is winter. Winter
        // runs from 1 November to 20 March. Transition runs from 21 March to 14 May and from 15
        // September to 31 October. Summer runs from 15 May to 14 September.
        if (dayMonth <= 1100 && dayMonth > 320) {
            if ((dayMonth >= 321 && dayMonth <= 514) || (dayMonth >= 915 && dayMonth <= 1031)) {
                // TRANSITION
                if (dayOfWeek == DayOfWeek.SATURDAY) {
                    return profiles.getTransitionSaturday();
                }
                if (dayOfWeek == DayOfWeek.SUNDAY) {
                    return profiles.getTransitionSunday();
                }
                return profiles.getTransitionWeekday();
            }
            if (dayMonth >= 515 && dayMonth <= 914) {
                // SUMMER
                if (dayOfWeek == DayOfWeek.SATURDAY) {
                    return profiles.getSummerSaturday();
                }
                if (dayOfWeek == DayOfWeek.SUNDAY) {
                    return profiles.getSummerSunday();
                }
                return profiles.getSummerWeekday();
            }
            // Every real date in the outer range falls into one of the two branches above, because
            // no date encodes to 1032 through 1100.
            throw new IllegalStateException("Could not find profile for date: " + dateTime);
        }

        // WINTER
        if (dayOfWeek == DayOfWeek.SATURDAY) {
            return profiles.getWinterSaturday();
        }
        if (dayOfWeek == DayOfWeek.SUNDAY) {
            return profiles.getWinterSunday();
        }
        // Any day other than Saturday and Sunday, public holidays included, takes the weekday
        // curve in every season.
        return profiles.getWinterWeekday();
    }

    /**
     * Returns the usage zone with the largest non-zero area, or null when none has area. The
     * exports call it again for each zone, so the header uses the same residential test as profile
     * creation.
     */
    private UsageZone getPrimaryUsage(Zone zone) {
        Comparator<UsageZone> largestZoneFirst = Comparator.comparing(UsageZone::getZoneArea).reversed();

        UsageZones usageZones = zone.getAttribute(UsageZone.USAGE_ZONES);
        List<UsageZone> usageZoneList = usageZones.stream().filter(usage -> usage.getZoneArea() != 0).sorted(largestZoneFirst)
                .collect(Collectors.toList());
        if (usageZoneList.isEmpty()) {
            // A null result makes createLoadProfiles and create5sLoadProfiles skip the zone and
            // makes addInfoToJoiners write it as non-residential.
            return null;
        }
        return usageZoneList.get(0);
    }

    /**
     * Mixes the characters into a 64-bit value, with overflow wrapping silently. The same id
     * therefore always gives the same Random seed and the same household curves on every run.
     */
    private long hash(String string) {
        long h = 1125899906842597L;
        int len = string.length();

        for (int i = 0; i < len; i++) {
            h = 31 * h + string.charAt(i);
        }
        return h;
    }

    /**
     * Sums all zone profiles into hourly totals, then sorts them from highest to lowest, so index
     * 0 is the peak hour of the whole model.
     */
    private void createLoadDurationCurve(WeldaNorModel model) {
        // Starts from hoursPerYear zeros, e.g. 8760 for a 365-day year; hours not covered by any
        // profile stay zero and end up at the tail after sorting.
        LoadDurationCurve loadDurationCurveValues = new LoadDurationCurve(Collections.nCopies(hoursPerYear, 0.0));
        loadDurationCurveValues.setDaysPerYear(daysPerYear);
        loadDurationCurveValues.setHoursPerYear(hoursPerYear);

        for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
            for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
                for (Zone zone : part.getZones()) {
                    LoadProfile loadProfile = zone.getAttribute(LoadProfile.LOAD_PROFILE);
                    if (loadProfile == null) {
                        continue;
                    }
                    // Reads up to hoursPerYear * 4 quarter-hour items from every profile, e.g.
                    // 35040 for a 365-day year; hours past a shorter profile stay 0. Four
                    // consecutive items add up to one hour.
                    for (int i = 0; i < hoursPerYear * 4 && i < loadProfile.getData().size(); i++) {
                        loadDurationCurveValues.set(i / 4,
                                loadDurationCurveValues.get(i / 4) + loadProfile.getData().get(i).getkWh());
                    }
                }
            }
        }
        // Sorting discards which hour each value belongs to; only the ranked values are stored on
        // the model.
        Collections.sort(loadDurationCurveValues, Collections.reverseOrder());
        model.setAttribute(LoadDurationCurve.LOAD_DURATION_CURVE, loadDurationCurveValues);
    }

    /**
     * Merge two list element wise. Requires that both list have the same size.
     *
     * @param values the list to set the merged data into.
     * @param otherValues the list to merge into the first one.
     */
    private void merge(List<Double> values, List<Double> otherValues) {
        if (values.size() != otherValues.size()) {
            throw new IllegalArgumentException("Can only merge list the same size");
        }

        for (int i = 0; i < values.size(); i++) {
            // Writes into values in place, so the caller's list becomes the running sum;
            // handleResidentialBuilding keeps a copy of the first curve so its per-household entry
            // is not turned into that sum.
            values.set(i, values.get(i) + otherValues.get(i));
        }

    }

    /**
     * Yearly demand of one household is occupants × per-person value plus area × per-m² value,
     * both taken from the row for that household size. Households above 10 use row 10 but still
     * multiply by their real count, e.g. 12 occupants give 12 × personElectricity[9]. Zero
     * occupants index row -1 and throw ArrayIndexOutOfBoundsException.
     */
    private double getEstimatedYearlyConsumption(double heatedAPerHH, int numberOfOccupants) {
        int occuIndex = numberOfOccupants;
        if (occuIndex > 10) {
            occuIndex = 10;
        }

        double goalConsumption = numberOfOccupants * personElectricity[occuIndex - 1];
        goalConsumption += heatedAPerHH * sqmElectricity[occuIndex - 1];
        return goalConsumption;

    }

    /**
     *
     * @param path resource name of the Electricity_Demand_Table.txt file.
     * @throws IOException if file loading has an error.
     */
    private void readElectricityDemandTable(String path) throws IOException {
        int counter = 0;

        // The resource is resolved relative to HistogramDataStore's package, not this class's.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(HistogramDataStore.class.getResourceAsStream(path)))) {
            // Fresh arrays on each call, so a second run of process does not mix values from two
            // tables.
            personElectricity = new double[10];
            sqmElectricity = new double[10];

            String line;
            // Reads at most ten lines into rows 0 to 9, and a shorter file leaves the remaining
            // rows at 0. Column 0 is ignored, column 1 is the per-person value and column 2 the
            // per-m² value. A line without two numbers there stops process with an unchecked
            // exception.
            while ((line = reader.readLine()) != null && counter < 10) {
                String[] split = line.split(",");
                personElectricity[counter] = Double.parseDouble(split[1]);
                sqmElectricity[counter] = Double.parseDouble(split[2]);
                counter++;
            }
        }
    }

    /**
     * Builds the zone profile from one histogram curve per household and, when requested, keeps
     * each household's own curve for the export.
     */
    private void handleResidentialBuilding(HistogramDataStore store, List<LocalDateTime> fromTimes, List<LocalDateTime> toTimes,
            Zone zone, Map<Zone, List<List<Double>>> householdProfilesPerZone) throws IOException {
        String id = zone.getPartOf().getGmlId();
        // The seed comes from the building part id, so all zones of one part start from the same
        // random sequence.
        Random rand = new Random(hash(id));

        int nrOfHouseholds = zone.getNumberOfHouseholds();
        List<Integer> numberOfOccupantsPerHousehold = zone.getOccupantsDistribution();

        List<Double> heatedAreaPerHouseholdDistribution = zone.getHeatedAreaPerHouseholdDistribution();

        // Without an occupant count for every household, the zone is skipped with neither a
        // profile nor an exclusion reason. The heated area list gets no such check and must be at
        // least as long.
        if (numberOfOccupantsPerHousehold == null || numberOfOccupantsPerHousehold.isEmpty()
                || numberOfOccupantsPerHousehold.size() != nrOfHouseholds) {
            return;
        }

        int numberOfOccupants = numberOfOccupantsPerHousehold.get(0);
        double householdHeatedArea = heatedAreaPerHouseholdDistribution.get(0);

        double goalConsumption = getEstimatedYearlyConsumption(householdHeatedArea, numberOfOccupants);
        // The store draws a curve for from..to from rand and goalConsumption; rand is shared
        // across households, so household order changes every curve after the first.
        List<Double> values = store.createCurveForDateInterval(from, to, rand, goalConsumption);
        List<List<Double>> householdProfiles = null;
        if (writeProfilePerHousehold) {
            householdProfiles = new ArrayList<>();

            // A copy, because merge below adds every later household into values in place.
            householdProfiles.add(new ArrayList<>(values));
        }

        for (int i = 1; i < nrOfHouseholds; i++) {
            numberOfOccupants = numberOfOccupantsPerHousehold.get(i);
            householdHeatedArea = heatedAreaPerHouseholdDistribution.get(i);
            goalConsumption = getEstimatedYearlyConsumption(householdHeatedArea, numberOfOccupants);

            List<Double> householdProfile = store.createCurveForDateInterval(from, to, rand, goalConsumption);
            merge(values, householdProfile);
            if (writeProfilePerHousehold) {
                householdProfiles.add(householdProfile);
            }
        }

        if (writeProfilePerHousehold) {
            householdProfilesPerZone.put(zone, householdProfiles);
        }

        // Each curve position i becomes the item for fromTimes[i]..toTimes[i], so the summed curve
        // must not be longer than the time lists.
        List<EnergyItem> data = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            LocalDateTime fromTime = fromTimes.get(i);
            LocalDateTime toTime = toTimes.get(i);
            // The item holds a quarter of the summed curve value, e.g. 2.0 becomes 0.5;
            // fillHouseholdsOutputData multiplies by 4 again where it needs the raw scale.
            EnergyItem item = new EnergyItem(fromTime, toTime, values.get(i) / 4);
            data.add(item);

        }

        LoadProfile profile = new LoadProfile(data);

        zone.setAttribute(LoadProfile.LOAD_PROFILE, profile);

    }

    /**
     * Points the store at the 50 W class bucket files, one for each season (winter, transition,
     * summer) and day type (weekday, Saturday, Sunday).
     */
    public static void use50wClassSize(HistogramDataConfig config) {
        config.setWinterWeekDayFile("bucketBounds50WinterMONDAY.csv");
        config.setWinterSatFile("bucketBounds50WinterSATURDAY.csv");
        config.setWinterSunFile("bucketBounds50WinterSUNDAY.csv");
        config.setTransWeekDayFile("bucketBounds50TransitionMONDAY.csv");
        config.setTransSatFile("bucketBounds50TransitionSATURDAY.csv");
        config.setTransSunFile("bucketBounds50TransitionSUNDAY.csv");
        config.setSummerWeekDayFile("bucketBounds50SummerMONDAY.csv");
        config.setSummerSatFile("bucketBounds50SummerSATURDAY.csv");
        config.setSummerSunFile("bucketBounds50SummerSUNDAY.csv");
    }

    /**
     * Same nine files from the 5s subfolder; the sub-15-minute exports use this set.
     */
    public static void use5s50wClassSize(HistogramDataConfig config) {
        config.setWinterWeekDayFile("5s/bucketBounds50WinterMONDAY.csv");
        config.setWinterSatFile("5s/bucketBounds50WinterSATURDAY.csv");
        config.setWinterSunFile("5s/bucketBounds50WinterSUNDAY.csv");
        config.setTransWeekDayFile("5s/bucketBounds50TransitionMONDAY.csv");
        config.setTransSatFile("5s/bucketBounds50TransitionSATURDAY.csv");
        config.setTransSunFile("5s/bucketBounds50TransitionSUNDAY.csv");
        config.setSummerWeekDayFile("5s/bucketBounds50SummerMONDAY.csv");
        config.setSummerSatFile("5s/bucketBounds50SummerSATURDAY.csv");
        config.setSummerSunFile("5s/bucketBounds50SummerSUNDAY.csv");
    }

    /**
     * Same nine season and day-type files, without the 50 infix.
     */
    public static void use100wClassSize(HistogramDataConfig config) {
        config.setWinterWeekDayFile("bucketBoundsWinterMONDAY.csv");
        config.setWinterSatFile("bucketBoundsWinterSATURDAY.csv");
        config.setWinterSunFile("bucketBoundsWinterSUNDAY.csv");
        config.setTransWeekDayFile("bucketBoundsTransitionMONDAY.csv");
        config.setTransSatFile("bucketBoundsTransitionSATURDAY.csv");
        config.setTransSunFile("bucketBoundsTransitionSUNDAY.csv");
        config.setSummerWeekDayFile("bucketBoundsSummerMONDAY.csv");
        config.setSummerSatFile("bucketBoundsSummerSATURDAY.csv");
        config.setSummerSunFile("bucketBoundsSummerSUNDAY.csv");
    }

    /**
     * Resolutions below 15 minutes rebuild residential curves from the 5 s data and write straight
     * to the output folder. 15 minutes and coarser sum the stored profiles, using the stride
     * passed to writeOutputData. NO_EXPORT reaches default and writes nothing.
     */
    private void exportProfiles(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone)
            throws WorkflowStepException {
        try {
            switch (csvResolution) {
            case SECOND_5:
                export5SecCsv(model, outputFolder);
                break;
            case SECOND_10:
                export10SecCsv(model, outputFolder);
                break;
            case SECOND_15:
                export15SecCsv(model, outputFolder);
                break;
            case SECOND_30:
                export30SecCsv(model, outputFolder);
                break;
            case MINUTE_1:
                export1MinCsv(model, outputFolder);
                break;
            case MINUTE_5:
                export5MinCsv(model, outputFolder);
                break;
            case MINUTE_15:
                export15MinCsv(model, householdProfilesPerZone);
                break;
            case HOURLY:
                export1HourCsv(model, householdProfilesPerZone);
                break;
            case DAILY:
                exportDailyCsv(model, householdProfilesPerZone);
                break;
            case WEEKLY:
                exportWeeklyCsv(model, householdProfilesPerZone);
                break;
            case YEARLY:
                exportYearlyCsv(model, householdProfilesPerZone);
                break;
            default:
                break;
            }
        } catch (IOException e) {
            // An IOException leaves unchecked and becomes a WorkflowStepException in process,
            // while a ParseException is only logged and the step carries on.
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            logger.error("", e);
        }
    }

    /**
     * One row per calendar year of the range, each summing TIMESTEPS_PER_DAY × daysPerYear items,
     * e.g. 35040 for a 365-day year. A range inside one year gives YEARS.between of 0 and
     * therefore one row.
     */
    private void exportYearlyCsv(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone) {
        long years = Math.abs(ChronoUnit.YEARS.between(from, to)) + 1;
        List<StringJoiner> joiners = createYearDataJoiners(years);

        writeOutputData(model, joiners, TIMESTEPS_PER_DAY * daysPerYear, householdProfilesPerZone);
    }

    private List<StringJoiner> createYearDataJoiners(long years) {
        List<StringJoiner> joiners = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
        LocalDateTime startDateTime = LocalDateTime.of(from.getYear(), from.getMonthValue(), from.getDayOfMonth(), 0, 0);
        for (int i = 0; i < years; i++) {
            StringJoiner timeJoiner = new StringJoiner(CSV_SEPARATOR);
            String date = formatter.format(startDateTime);
            timeJoiner.add(date);
            // Rows advance by a calendar year from the start date and carry only its date; the
            // sums are appended later, column by column.
            startDateTime = startDateTime.plusYears(1);
            joiners.add(timeJoiner);
        }
        return joiners;
    }

    /**
     * Unlike writeOutputData, this also skips excluded zones; it then appends one weekly sum per
     * zone or per household to each row.
     */
    private void exportWeeklyCsv(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone) {
        String basename = model.getCityName();

        StringJoiner[] additionalInfoJoiner = createInfoJoiner();

        // Inclusive day count, e.g. 365 days make 52 weekly rows, and the last day is dropped.
        long days = Math.abs(ChronoUnit.DAYS.between(from, to)) + 1;

        List<StringJoiner> joiners = createWeeklyDataJoiners(days);

        for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
            for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
                for (Zone zone : part.getZones()) {
                    if (zone.isExcluded()) {
                        continue;
                    }

                    fillJoinersWithWeeklyCsvData(additionalInfoJoiner, days, joiners, zone, householdProfilesPerZone);

                }
            }
        }

        writeFile(basename, additionalInfoJoiner, joiners);
    }

    private void fillJoinersWithWeeklyCsvData(StringJoiner[] additionalInfoJoiner, long days, List<StringJoiner> joiners,
            Zone zone, Map<Zone, List<List<Double>>> householdProfilesPerZone) {

        LoadProfile loadProfile = zone.getAttribute(LoadProfile.LOAD_PROFILE);
        if (loadProfile == null) {
            return;
        }
        addInfoToJoiners(additionalInfoJoiner, zone);

        // Household curves hold raw values, so the week's sum is divided by 4 to match the zone
        // items; zones without a household entry fall through to their items.
        if (writeProfilePerHousehold && householdProfilesPerZone.get(zone) != null) {
            for (List<Double> householdProfile : householdProfilesPerZone.get(zone)) {
                for (int i = 0; i < days / 7; i++) {
                    double sum = 0;
                    // Week i covers items i × 672 to i × 672 + 671, which is 7 × 96 quarter hours.
                    for (int j = 0; j < TIMESTEPS_PER_DAY * 7 && j < householdProfile.size(); j++) {
                        double item = householdProfile.get((i * TIMESTEPS_PER_DAY * 7) + j);
                        sum += item;
                    }
                    joiners.get(i).add(String.format(CSV_LOCALE, "%.3f", sum / 4));
                }
            }

        } else {

            List<EnergyItem> itemData = loadProfile.getData();
            for (int i = 0; i < days / 7; i++) {
                double sum = 0;
                for (int j = 0; j < TIMESTEPS_PER_DAY * 7 && j < itemData.size(); j++) {
                    EnergyItem item = itemData.get((i * TIMESTEPS_PER_DAY * 7) + j);

                    sum += item.getkWh();
                }
                joiners.get(i).add(String.format(CSV_LOCALE, "%.3f", sum));
            }
        }

    }

    private void exportDailyCsv(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone) {
        List<StringJoiner> joiners = createDailyDataJoiners();

        // A jumpSize of 96 sums one day of quarter hours into each row.
        writeOutputData(model, joiners, TIMESTEPS_PER_DAY, householdProfilesPerZone);

    }

    private List<StringJoiner> createDailyDataJoiners() {
        // One row per day, each row's timestamp stepping 96 × 15 minutes.
        return createDataJoinersFromDays(1, TIMESTEPS_PER_DAY);
    }

    private void export15MinCsv(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone) {
        List<StringJoiner> joiners = create15MinDataJoiner();

        // A jumpSize of 1 copies each quarter-hour item into its own row.
        writeOutputData(model, joiners, 1, householdProfilesPerZone);
    }

    private List<StringJoiner> create15MinDataJoiner() {

        return createDataJoinersFromDays(TIMESTEPS_PER_DAY, 1);

    }

    private void export1HourCsv(WeldaNorModel model, Map<Zone, List<List<Double>>> householdProfilesPerZone) {
        List<StringJoiner> joiners = create1HourDataJoiners();

        writeOutputData(model, joiners, 4, householdProfilesPerZone);
    }

    private List<StringJoiner> create1HourDataJoiners() {
        // 24 rows per day, each covering four quarter hours and stepping 60 minutes.
        return createDataJoinersFromDays(24, 4);
    }

    /**
     * dayFactor is rows per day and minuteFactor is quarter hours per row, so days × dayFactor
     * rows are labelled starting at midnight of from, e.g. 365 × 24 = 8760 hourly rows.
     */
    private List<StringJoiner> createDataJoinersFromDays(int dayFactor, long minuteFactor) {
        long days = Math.abs(ChronoUnit.DAYS.between(from, to)) + 1;
        List<StringJoiner> joiners = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
        LocalDateTime startDateTime = LocalDateTime.of(from.getYear(), from.getMonthValue(), from.getDayOfMonth(), 0, 0);
        for (int i = 0; i < days * dayFactor; i++) {
            StringJoiner timeJoiner = new StringJoiner(CSV_SEPARATOR);
            timeJoiner.add(formatter.format(startDateTime));
            startDateTime = startDateTime.plusMinutes(15 * minuteFactor);
            joiners.add(timeJoiner);
        }
        return joiners;
    }

    private List<StringJoiner> createWeeklyDataJoiners(long days) {
        List<StringJoiner> joiners = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
        LocalDateTime startDateTime = LocalDateTime.of(from.getYear(), from.getMonthValue(), from.getDayOfMonth(), 0, 0);
        // Only whole weeks are exported; a remainder of 1 to 6 days is logged and dropped.
        if (days % 7 != 0) {
            logger.warn("Days between chosen dates is not dividable by 7, last week is ignored.");
        }
        for (int i = 0; i < days / 7; i++) {
            StringJoiner timeJoiner = new StringJoiner(CSV_SEPARATOR);
            timeJoiner.add(formatter.format(startDateTime));
            startDateTime = startDateTime.plusDays(7);
            joiners.add(timeJoiner);
        }
        return joiners;
    }

    /**
     * Walks every zone with a profile and appends its info cells and data cells together, so
     * header columns and data columns stay aligned; jumpSize is the number of quarter-hour items
     * per row.
     */
    private void writeOutputData(WeldaNorModel model, List<StringJoiner> joiners, int jumpSize,
            Map<Zone, List<List<Double>>> householdProfilesPerZone) {

        StringJoiner[] additionalInfoJoiner = createInfoJoiner();

        String basename = model.getCityName();

        for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
            for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
                for (Zone zone : part.getZones()) {

                    LoadProfile loadProfile = zone.getAttribute(LoadProfile.LOAD_PROFILE);
                    if (loadProfile == null) {
                        continue;
                    }

                    addInfoToJoiners(additionalInfoJoiner, zone);

                    List<EnergyItem> itemData = loadProfile.getData();

                    // In per-household mode, a zone without an entry in the map, such as a
                    // non-residential one, still gets one column built from its items.
                    if (writeProfilePerHousehold) {
                        List<List<Double>> householdProfiles = householdProfilesPerZone.get(zone);
                        fillHouseholdsOutputData(joiners, jumpSize, householdProfiles, itemData);

                    } else {

                        fillZoneOutputData(joiners, jumpSize, itemData);
                    }

                }
            }

        }

        writeFile(basename, additionalInfoJoiner, joiners);

    }

    private void fillHouseholdsOutputData(List<StringJoiner> joiners, int jumpSize, List<List<Double>> householdProfiles,
            List<EnergyItem> itemData) {

        // Rebuilds a single raw curve by multiplying the items by 4, undoing the division in
        // handleResidentialBuilding, so the shared division below yields the item sum. E.g. four
        // items of 0.5 become 2.0 each, sum to 8.0, and are written as 2.000.
        if (householdProfiles == null) {
            householdProfiles = new ArrayList<>();
            List<Double> profile = new ArrayList<>();
            for (EnergyItem ei : itemData) {
                profile.add(ei.getkWh() * 4);
            }
            householdProfiles.add(profile);
        }

        for (List<Double> householdProfile : householdProfiles) {
            // Each household adds one column: row i / jumpSize gets the sum of jumpSize raw values
            // divided by 4, e.g. hourly rows take values 0 to 3, then 4 to 7, and so on.
            for (int i = 0; i < householdProfile.size(); i += jumpSize) {
                double sum = 0;
                for (int j = 0; j < jumpSize && j < householdProfile.size(); j++) {
                    double item = householdProfile.get(i + j);

                    sum += item;
                }

                joiners.get(i / jumpSize).add(String.format(CSV_LOCALE, "%.3f", sum / 4));
            }

        }

    }

    private void fillZoneOutputData(List<StringJoiner> joiners, int jumpSize, List<EnergyItem> itemData) {

        // Row i / jumpSize gets the sum of items i to i + jumpSize - 1, formatted with three
        // decimals, e.g. with jumpSize 4, items 0 to 3 form the first hourly row.
        for (int i = 0; i < itemData.size(); i += jumpSize) {
            double sum = 0;
            for (int j = 0; j < jumpSize && j < itemData.size(); j++) {
                EnergyItem item = itemData.get(i + j);

                sum += item.getkWh();
            }
            joiners.get(i / jumpSize).add(String.format(CSV_LOCALE, "%.3f", sum));
        }

    }

    /**
     * Each info row becomes a line starting with '# ', followed by a blank line and two lines
     * naming the time and energy columns and the unit of the chosen resolution.
     */
    private void writeHeader(StringJoiner[] infoJoiner, BufferedWriter bw) throws IOException {
        for (StringJoiner joiner : infoJoiner) {
            bw.write("# ");
            bw.write(joiner.toString());
            bw.write("\n");
        }
        bw.write("\n");
        bw.write("# Date Time" + CSV_SEPARATOR + "Energy / timestep\n");
        bw.write("# [DD.MM.YYYY HH:MM]" + CSV_SEPARATOR + "[" + csvResolution.getUnit() + "]\n");

    }

    /**
     * Builds the label cell of each header row in the order the index constants expect;
     * per-household mode adds a blank spacer row and three household rows, 13 rows in all instead
     * of 9.
     */
    private StringJoiner[] createInfoJoiner() {
        StringJoiner buildingIds = new StringJoiner(CSV_SEPARATOR);
        buildingIds.add(BUILDING);
        StringJoiner parentBuildingIds = new StringJoiner(CSV_SEPARATOR);
        parentBuildingIds.add("Parent Building");
        StringJoiner yearOfConstructions = new StringJoiner(CSV_SEPARATOR);
        yearOfConstructions.add(YEAR_OF_CONSTRUCTION);
        StringJoiner footprint = new StringJoiner(CSV_SEPARATOR);
        footprint.add(FOOTPRINT);
        StringJoiner nrOfHouseholds = new StringJoiner(CSV_SEPARATOR);
        nrOfHouseholds.add(NUMBER_OF_HOUSEHOLDS);
        StringJoiner nrOfOccupants = new StringJoiner(CSV_SEPARATOR);
        nrOfOccupants.add("Number of Occupants");
        StringJoiner heatedAreas = new StringJoiner(CSV_SEPARATOR);
        heatedAreas.add("Heated Area");
        StringJoiner nrOccupantsPerHH = new StringJoiner(CSV_SEPARATOR);
        nrOccupantsPerHH.add("Number of Occupants per Household");
        StringJoiner heatedAreaPerHH = new StringJoiner(CSV_SEPARATOR);
        heatedAreaPerHH.add("Heated Area per Household");

        if (this.writeProfilePerHousehold) {
            StringJoiner spacingJoiner = new StringJoiner(CSV_SEPARATOR);
            spacingJoiner.add("");

            StringJoiner householdIndexJoiner = new StringJoiner(CSV_SEPARATOR);
            householdIndexJoiner.add("Household [-]");
            StringJoiner householdAreaJoiner = new StringJoiner(CSV_SEPARATOR);
            householdAreaJoiner.add("Household Area [m\u00b2]");
            StringJoiner householdOccupantsJoiner = new StringJoiner(CSV_SEPARATOR);
            householdOccupantsJoiner.add("Household Occupants [-]");

            return new StringJoiner[] { buildingIds, parentBuildingIds, yearOfConstructions, footprint, nrOfHouseholds,
                    nrOfOccupants, heatedAreas, nrOccupantsPerHH, heatedAreaPerHH, spacingJoiner, householdIndexJoiner,
                    householdAreaJoiner, householdOccupantsJoiner };
        }
        return new StringJoiner[] { buildingIds, parentBuildingIds, yearOfConstructions, footprint, nrOfHouseholds, nrOfOccupants,
                heatedAreas, nrOccupantsPerHH, heatedAreaPerHH };
    }

    /**
     * Per-household output gets _households_ in its name, and the name ends with the resolution
     * label, e.g. _load_profile_Daily.csv. Files.newBufferedWriter creates the file or truncates
     * an existing one.
     */
    private void writeFile(String basename, StringJoiner[] additionalInfoJoiner, List<StringJoiner> joiners) {
        Path csvPath = null;
        if (writeProfilePerHousehold) {
            csvPath = outputFolder.resolve(basename + "_load_profile_households_" + csvResolution + ".csv");
        } else {
            csvPath = outputFolder.resolve(basename + "_load_profile_" + csvResolution + ".csv");
        }

        // A failed write is rethrown unchecked, and process turns it into a WorkflowStepException.
        try (BufferedWriter bw = Files.newBufferedWriter(csvPath)) {

            writeHeader(additionalInfoJoiner, bw);
            for (StringJoiner joiner : joiners) {
                bw.write(joiner.toString());
                bw.write("\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(WRITE_ERROR_MSG, e);
        }
        logger.info("{} has been written.", csvPath);
    }

    /**
     * Appends exactly one cell per zone to every info row, or one per household for residential
     * zones in per-household mode, matching the data columns the fill methods add for the same
     * zone. The building id column holds the zone's building part, and the parent column holds
     * that part's building.
     */
    private void addInfoToJoiners(StringJoiner[] infoJoiner, Zone zone) {
        // building id
        infoJoiner[BUILDING_ID_INDEX].add(zone.getPartOf().getGmlId());
        // parent id
        infoJoiner[PARENT_ID_INDEX].add(zone.getPartOf().getPartOf().getGmlId());

        // year of construction
        infoJoiner[YOC_INDEX].add(zone.getPartOf().getAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION).toString());
        // footprint
        Double footprint = zone.getFootprintArea();
        infoJoiner[FOOTPRINT_INDEX].add(String.format(CSV_LOCALE, "%.2f", footprint));

        UsageZone primaryUsage = getPrimaryUsage(zone);

        Integer households = zone.getNumberOfHouseholds();
        List<Integer> occupantsDistribution = zone.getOccupantsDistribution();
        HeatedAreaPerHouseholdDistribution heatedAreaPerHouseholdDistribution = zone.getHeatedAreaPerHouseholdDistribution();
        // Same residential test as createLoadProfiles, so a zone given a household profile also
        // gets household details here.
        if (primaryUsage != null && primaryUsage.isUsageType(RESIDENTIAL)) {
            // number of households
            infoJoiner[HOUSEHOLD_COUNT_INDEX].add("" + households);

            // number of occupants
            infoJoiner[OCCUPANTS_INDEX].add("" + zone.getNumberOfOccupants());

            // heated area
            infoJoiner[HEATED_AREA_INDEX].add(String.format(CSV_LOCALE, "%.2f", zone.getHeatedArea()));

            // Lists one value per household, e.g. 2 | 3 | 1.
            StringJoiner occuPerHH = new StringJoiner(" | ");
            for (Integer occ : occupantsDistribution) {
                occuPerHH.add(occ.toString());
            }
            // nr of occu to HH mapping
            infoJoiner[OCCU_PER_HH_INDEX].add(occuPerHH.toString());

            StringJoiner heatedAreaDis = new StringJoiner(" | ");
            for (Double d : heatedAreaPerHouseholdDistribution) {
                heatedAreaDis.add(NUMBER_FORMAT.format(d));
            }
            // heated area to HH mapping
            infoJoiner[AREA_PER_HH_INDEX].add(heatedAreaDis.toString());

            // add household specific info
            if (this.writeProfilePerHousehold) {
                // index, area and occupants of every household
                for (int i = 0; i < households; i++) {
                    // Each household gets its own cell in the three household rows, e.g. 1, 2 and
                    // 3 for three households.
                    infoJoiner[HOUSEHOLD_INDEX].add("" + (i + 1));
                    infoJoiner[HOUSEHOLD_AREA_INDEX]
                            .add(String.format(CSV_LOCALE, "%.2f", heatedAreaPerHouseholdDistribution.get(i)));
                    infoJoiner[HOUSEHOLD_OCCUPANTS_INDEX].add("" + occupantsDistribution.get(i));
                }
                // and then for each other household
                for (int i = 1; i < households; i++) {
                    // The other rows already received one cell above, so households - 1 more cells
                    // are added; the ids are repeated and the rest left blank, keeping every row
                    // as wide as the household columns.
                    infoJoiner[BUILDING_ID_INDEX].add(zone.getPartOf().getGmlId());
                    infoJoiner[PARENT_ID_INDEX].add(zone.getPartOf().getPartOf().getGmlId());
                    infoJoiner[YOC_INDEX].add("");
                    infoJoiner[FOOTPRINT_INDEX].add("");
                    infoJoiner[HOUSEHOLD_COUNT_INDEX].add("");
                    infoJoiner[OCCUPANTS_INDEX].add("");
                    infoJoiner[HEATED_AREA_INDEX].add("");
                    infoJoiner[OCCU_PER_HH_INDEX].add("");
                    infoJoiner[AREA_PER_HH_INDEX].add("");

                }
            }

        } else {
            // number of households
            infoJoiner[HOUSEHOLD_COUNT_INDEX].add("");
            // number of occupants
            infoJoiner[OCCUPANTS_INDEX].add("");
            // heated area
            infoJoiner[HEATED_AREA_INDEX].add("");
            // nr of occu to HH mapping
            infoJoiner[OCCU_PER_HH_INDEX].add("");
            // heated area to HH mapping
            infoJoiner[AREA_PER_HH_INDEX].add("");

            // A non-residential zone in per-household mode writes one data column, so it gets one
            // blank cell in each household row.
            if (writeProfilePerHousehold) {
                infoJoiner[HOUSEHOLD_INDEX].add("");
                infoJoiner[HOUSEHOLD_AREA_INDEX].add("");
                infoJoiner[HOUSEHOLD_OCCUPANTS_INDEX].add("");
            }
        }
    }

    /**
     * Returns the list itself for factor 1; otherwise it returns the mean of each block of factor
     * values, e.g. a factor of 12 turns 17280 five-second values per day into 1440 one-minute
     * values. The size must be a multiple of factor, or the last block reads past the end.
     */
    private List<Double> averageValues(List<Double> values, int factor) {
        if (factor == 1) {
            return values;
        }
        List<Double> averages = new ArrayList<>();

        for (int i = 0; i < values.size(); i += factor) {
            double sum = 0;
            for (int j = i; j < i + factor; j++) {
                sum += values.get(j);
            }
            sum = sum / factor;
            averages.add(sum);

        }

        return averages;
    }

    /**
     * Each factor is the number of 5-second values averaged per row: 60 for 5 minutes, 12 for 1
     * minute, 6 for 30 s, 3 for 15 s, 2 for 10 s and 1 for 5 s.
     */
    private void export5MinCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 60, location);
    }

    private void export1MinCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 12, location);
    }

    private void export30SecCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 6, location);
    }

    private void export15SecCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 3, location);
    }

    private void export10SecCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 2, location);
    }

    private void export5SecCsv(WeldaNorModel model, Path location) throws IOException, ParseException, WorkflowStepException {
        export5SecWithFactorCsv(model, 1, location);
    }

    /**
     * Draws fresh residential curves at 5-second resolution into one temporary file per building
     * part. It then reads all files in step and writes a comma-separated CSV with one column per
     * part.
     */
    private void export5SecWithFactorCsv(WeldaNorModel model, int factor, Path location)
            throws IOException, ParseException, WorkflowStepException {
        if (writeProfilePerHousehold) {
            throw new WorkflowStepException("Cannot export less then 15 minute profiles for each household");
        }
        HistogramDataConfig config = new HistogramDataConfig();
        use5s50wClassSize(config);

        HistogramDataStore store = HistogramDataStore.createHistogramDataStore(config);

        // A one-element array lets the lambda in create5sLoadProfiles report the row count back.
        int[] nrOfDataPoints = new int[] { -1 };
        List<Path> tempFiles = create5sLoadProfiles(model, factor, location, store, nrOfDataPoints);

        // Without any residential part there are no columns, and no file is written.
        if (tempFiles.isEmpty()) {
            return;
        }

        List<DataInputStream> readers = new ArrayList<>();
        try {
            for (Path file : tempFiles) {
                readers.add(new DataInputStream(new BufferedInputStream(new FileInputStream(file.toFile()))));
            }

            Path csvPath = location.resolve(model.getCityName() + "_load_profile_" + csvResolution + ".csv");
            try (BufferedWriter writer = Files.newBufferedWriter(csvPath)) {

                StringJoiner headerJoiner = new StringJoiner(",");
                headerJoiner.add("Time");
                for (DataInputStream in : readers) {
                    // The first entry of each temp file is the part id, which becomes that file's
                    // column title in file order.
                    String id = in.readUTF();
                    headerJoiner.add(id);
                }
                writer.write(headerJoiner.toString());
                writer.write('\n');
                LocalDateTime date = from.atStartOfDay();
                // The row count comes from the last part written. Each row reads one double from
                // every file and advances the timestamp by 5 × factor seconds, e.g. 60 s for
                // factor 12.
                for (int i = 0; i < nrOfDataPoints[0]; i++) {
                    StringJoiner dataJoiner = new StringJoiner(",");
                    dataJoiner.add(FORMATTER.format(date));
                    for (DataInputStream in : readers) {
                        dataJoiner.add(Double.toString(in.readDouble()));
                    }

                    date = date.plusSeconds(5 * factor);
                    writer.write(dataJoiner.toString());
                    writer.write('\n');
                }
            }
        } finally {
            // Streams are closed and temp files deleted even when writing fails; a failed delete
            // is ignored.
            for (DataInputStream dis : readers) {
                dis.close();
            }
            for (Path path : tempFiles) {
                try {
                    Files.delete(path);
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Covers every building part of every building, included or not, and requires exactly one zone
     * per part, throwing IllegalStateException otherwise. Non-residential zones and zones with
     * mismatched occupant lists are skipped.
     */
    private List<Path> create5sLoadProfiles(WeldaNorModel model, int factor, Path location, HistogramDataStore store,
            int[] nrOfDataPoints) {
        List<Path> tempFiles = new ArrayList<>();
        AtomicInteger counter = new AtomicInteger();
        model.getWeldaNorBuildings().stream().forEach(b -> {
            for (WeldaNorBuildingPart part : b.getWeldaNorBuildingParts()) {
                if (part.getZones().size() != 1) {
                    throw new IllegalStateException("Can only handle one Zone models");
                }
                Zone zone = part.getZones().get(0);
                UsageZone primaryUsage = getPrimaryUsage(zone);
                if (primaryUsage == null || !primaryUsage.isUsageType(RESIDENTIAL)) {
                    continue;
                }

                String id = zone.getPartOf().getGmlId();
                Random rand = new Random(hash(id));

                int nrOfHouseholds = zone.getNumberOfHouseholds();
                List<Integer> numberOfOccupantsPerHousehold = zone.getOccupantsDistribution();

                // Unlike the 15-minute path, every household gets an even share of the heated
                // area, e.g. 240 m² over 3 households gives 80 m² each.
                double heatedAPerHH = zone.getHeatedArea() / nrOfHouseholds;
                if (numberOfOccupantsPerHousehold == null || numberOfOccupantsPerHousehold.isEmpty()
                        || numberOfOccupantsPerHousehold.size() != nrOfHouseholds) {
                    continue;
                }

                int numberOfOccupants = numberOfOccupantsPerHousehold.get(0);
                double goalConsumption = getEstimatedYearlyConsumption(heatedAPerHH, numberOfOccupants);
                List<Double> values = store.createCurveForDateInterval(from, to, rand, goalConsumption);

                for (int i = 1; i < nrOfHouseholds; i++) {
                    numberOfOccupants = numberOfOccupantsPerHousehold.get(i);
                    goalConsumption = getEstimatedYearlyConsumption(heatedAPerHH, numberOfOccupants);
                    merge(values, store.createCurveForDateInterval(from, to, rand, goalConsumption));
                }
                values = averageValues(values, factor);
                // Each part overwrites the count, so the last written part sets how many rows are
                // read from every file.
                nrOfDataPoints[0] = values.size();

                // Temp files are named 1, 2, 3 and so on inside the output folder, in the order
                // the parts are visited, which is also the column order of the CSV.
                Path p = location.resolve("" + counter.incrementAndGet());
                synchronized (tempFiles) {
                    tempFiles.add(p);
                }
                try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(p.toFile())));) {
                    // The file holds the part id as modified UTF-8, followed by the averaged
                    // values as doubles; export5SecWithFactorCsv reads them back in that order.
                    dos.writeUTF(part.getGmlId());
                    for (Double d : values) {
                        dos.writeDouble(d);
                    }
                    dos.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        return tempFiles;
    }

    /**
     * Writes one value per line with a time of day that starts at 00:00:00 and advances 15 minutes
     * per line, using ';' as separator. After 96 values, LocalTime wraps back to 00:00:00.
     */
    public static void writeFile(List<Double> values, String fileName) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));) {
            String header = "Time" + CSV_SEPARATOR + "kW" + '\n';
            bw.write(header);

            DateTimeFormatter dtw = DateTimeFormatter.ofPattern("HH:mm:ss");

            LocalTime lt = LocalTime.of(0, 0);
            for (int i = 0; i < values.size(); i++) {
                bw.write(dtw.format(lt));
                bw.write(CSV_SEPARATOR.charAt(0));
                bw.write(String.valueOf(values.get(i)));
                bw.write('\n');
                lt = lt.plusMinutes(15);
            }
        }
    }

    /**
     * Declares no requirements on the model before this step runs.
     */
    @Override
    public Requirements getRequirementsFor(WeldaNorModel entity) {
        return Requirements.none();
    }

}
