/*
 * Gathers licensing server statistics at three levels and serves them as CSV downloads. Rules
 * chained into the server's rule slots turn license request, lock and release results into
 * StatisticsEntry objects, which are written as CSV lines through a named logger. Entries read
 * back from the CSV file at fileName feed the per-user, per-license and per-day reports. Per-day
 * request counters live in fRequestStatisticsMap, and per-license utilization, usage, CPU and
 * memory gauges live in four maps. Each group has its own lock and its own file, written by a
 * timer a minute after the first change. Session manager and license storage callbacks keep the
 * gauges current once init has wired everything in a fixed order.
 */
package com.jp.protection.priv.pro.lserver;

import au.com.bytecode.opencsv.CSVReader;

import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics$LicenseStatisticsType;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatisticsImpl;
import com.jp.protection.priv.pro.lserver.mx.Statistics;
import com.jp.protection.priv.pro.lserver.mx.Statistics$DownloadableStatisticsDescriptorImpl;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean$DownloadableStatisticsDescriptor;
import com.jp.protection.pub.License;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;
import com.jp.protection.pub.pro.ls.LicenseStorageListener;
import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.sun.management.OperatingSystemMXBean;

import dev.lang.BitTools;
import dev.util.CalendarUtil;
import dev.util.StringUtils;
import dev.util.VersionSupport;
import dev.util.rule.BasicRule;
import dev.util.rule.Rule;
import dev.util.rule.RuleQueue;
import dev.util.rule.RuleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Registers itself in init as both a session manager listener and a license storage listener, so
 * session and license entry events reach the gauge maps below.
 */
public class LicensingStatisticsModule
	extends BasicLicensingServerModule
	implements SessionManagerListener, LicenseStorageListener
{
    /**
     * Key under which the server holds this module; getLicensingStatisticsModule casts whatever
     * module the server returns for it.
     */
    public final static String ID;

	/**
	 * Table of restored texts read by fixed index everywhere below: compared with entry names and
	 * report ids, used as column titles, log prefixes, a logger name and two format patterns.
	 */
	private static final String[] STRINGS;

	// Texts are kept masked and restored once at class initialization.
	static
	{
		// Sized to hold index 91, the highest index read anywhere, which is the request statistics
		// date pattern; adding a text means enlarging this array.
		String[] strings = new String[92];

		// ID is a static final field, so it must be assigned exactly once inside this initializer.
		ID = unmask(toChars(""));

		strings[0] = unmask(toChars(""));
		strings[1] = unmask(toChars(""));
		strings[2] = unmask(toChars(""));
		strings[3] = unmask(toChars(""));
		strings[4] = unmask(toChars(""));
		strings[5] = unmask(toChars(""));
		strings[6] = unmask(toChars(""));
		strings[7] = unmask(toChars(""));
		strings[8] = unmask(toChars(""));
		strings[9] = unmask(toChars(""));
		strings[10] = unmask(toChars(""));
		strings[11] = unmask(toChars(""));
		strings[12] = unmask(toChars(""));
		strings[13] = unmask(toChars(""));
		strings[14] = unmask(toChars(""));
		strings[15] = unmask(toChars(""));
		strings[16] = unmask(toChars(""));
		strings[17] = unmask(toChars(""));
		strings[18] = unmask(toChars(""));
		strings[19] = unmask(toChars(""));
		strings[20] = unmask(toChars(""));
		strings[21] = unmask(toChars(""));
		strings[22] = unmask(toChars(""));
		strings[23] = unmask(toChars(""));
		strings[24] = unmask(toChars(""));
		strings[25] = unmask(toChars(""));
		strings[26] = unmask(toChars(""));
		strings[27] = unmask(toChars(""));
		strings[28] = unmask(toChars(""));
		strings[29] = unmask(toChars(""));
		strings[30] = unmask(toChars(""));
		strings[31] = unmask(toChars(""));
		strings[32] = unmask(toChars(""));
		strings[33] = unmask(toChars(""));
		strings[34] = unmask(toChars(""));
		strings[35] = unmask(toChars(""));
		strings[36] = unmask(toChars(""));
		strings[37] = unmask(toChars(""));
		strings[38] = unmask(toChars(""));
		strings[39] = unmask(toChars(""));
		strings[40] = unmask(toChars(""));
		strings[41] = unmask(toChars(""));
		strings[42] = unmask(toChars(""));
		strings[43] = unmask(toChars(""));
		strings[44] = unmask(toChars(""));
		strings[45] = unmask(toChars(""));
		strings[46] = unmask(toChars(""));
		strings[47] = unmask(toChars(""));
		strings[48] = unmask(toChars(""));
		strings[49] = unmask(toChars(""));
		strings[50] = unmask(toChars(""));
		strings[51] = unmask(toChars(""));
		strings[52] = unmask(toChars(""));
		strings[53] = unmask(toChars(""));
		strings[54] = unmask(toChars(""));
		strings[55] = unmask(toChars(""));
		strings[56] = unmask(toChars(""));
		strings[57] = unmask(toChars(""));
		strings[58] = unmask(toChars(""));
		strings[59] = unmask(toChars(""));
		strings[60] = unmask(toChars(""));
		strings[61] = unmask(toChars(""));
		strings[62] = unmask(toChars(""));
		strings[63] = unmask(toChars(""));
		strings[64] = unmask(toChars(""));
		strings[65] = unmask(toChars(""));
		strings[66] = unmask(toChars(""));
		strings[67] = unmask(toChars(""));
		strings[68] = unmask(toChars(""));
		strings[69] = unmask(toChars(""));
		strings[70] = unmask(toChars(""));
		strings[71] = unmask(toChars(""));
		strings[72] = unmask(toChars(""));
		strings[73] = unmask(toChars(""));
		strings[74] = unmask(toChars(""));
		strings[75] = unmask(toChars(""));
		strings[76] = unmask(toChars(""));
		strings[77] = unmask(toChars(""));
		strings[78] = unmask(toChars(""));
		strings[79] = unmask(toChars(""));
		strings[80] = unmask(toChars(""));
		strings[81] = unmask(toChars(""));
		strings[82] = unmask(toChars(""));
		strings[83] = unmask(toChars(""));
		strings[84] = unmask(toChars(""));
		strings[85] = unmask(toChars(""));
		strings[86] = unmask(toChars(""));
		strings[87] = unmask(toChars(""));
		strings[88] = unmask(toChars(""));
		strings[89] = unmask(toChars(""));
		strings[90] = unmask(toChars(""));
		strings[91] = unmask(toChars(""));

		// Static initializers run in text order, so the date format field declared further down,
		// which reads STRINGS[91], sees the filled table only because this block comes first.
		STRINGS = strings;
	}

	/**
	 * Day scopes are offsets of zero or less counted back from today: 0 means today only, and -6
	 * covers the last seven days including today.
	 */
	public static final int SCOPE_TODAY = 0;
	/**
	 * Marks the all-time scope; getStartDate turns it into the epoch and the count getters sum
	 * every stored day instead of walking back day by day.
	 */
	public static final int SCOPE_OVERALL = Integer.MAX_VALUE;

    /**
     * CSV file of per-call statistics entries read by loadStatisticsEntries; if it is null,
     * building the File throws and the outer catch logs it and returns an empty list.
     */
    protected String fileName;

    /**
     * CSV file of per-license gauges, read once by loadLicenseStatistics and rewritten in full by
     * saveLicenseStatistics.
     */
    protected String licenseStatisticsFileName;

	/**
	 * Filled by setupRules during init, so it is null until init succeeds.
	 */
	protected StatisticsMBean$DownloadableStatisticsDescriptor[] fDownloadableStatisticsDescriptors;

	/**
	 * Begins as construction time and is moved back to the oldest date found in the loaded
	 * statistics entries or request statistics rows.
	 */
	protected Date fStartTime = new Date();

    public String getLicenseStatisticsFileName() {
        return licenseStatisticsFileName;
    }
    public void setLicenseStatisticsFileName(String licenseStatisticsFileName) {
        this.licenseStatisticsFileName = licenseStatisticsFileName;
    }

    public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Does nothing beyond the base init when that fails. Otherwise it chains the rules first, then
	 * restores the request counters from their own file, falling back to rebuilding them from the
	 * entries file. After that it loads the license gauges, and it registers the listeners last.
	 * Everything after super.init uses fLicensingServer rather than the parameter.
	 */
	public boolean init(LicensingServer licensingServer, Map parameters)
	{
		boolean res = super.init(licensingServer, parameters);

		if (res)
		{
			setupRules(licensingServer);

			// It is possible that the file with Request Statistics (licensing server statistics) is not available.
			// If so, it would be built from Call Statictics (aka Statistics Entries)

			loadRequestStatistics();

			// The rebuild runs only when no request statistics file was read, so loaded counters
			// are not counted a second time.
			if (!fRequestStatisticsLoaded)
			{
				// Each increment marks request statistics as needing a save, so the rebuilt
				// counters are written to the request statistics file about a minute later.
				updateRequestCount(loadStatisticsEntries());

				// Also calculating recent past max sessions count...

				calculateMaxLicenseSessionCounts();
			}

			loadLicenseStatistics();

			// Sessions that already exist before this registration are not seen by sessionAdded;
			// the gauge maps seed persistent sessions themselves when they are first created.
			fLicensingServer.getLicenseSessionManager().addSessionManagerListener(this);
			fLicensingServer.getLicenseStorageModule().getLicenseStorage().addLicenseStorageListener(this);
		}

		return res;
	}

	/**
	 * Wraps four existing pre- and post-process rules in a RuleQueue whose first item is the rule
	 * that was already there, so this module's rule runs after it and the rule already in place
	 * keeps working.
	 */
	private void setupRules(LicensingServer licensingServer)
	{
		// Post-process slot 2 gains GetLicenseRule after its current rule.
		licensingServer.getLicenseServerRules().setPostProcessRule(2,
			new RuleQueue(Arrays.asList(new Rule[] {
				licensingServer.getLicenseServerRules().getPostProcessRule(2),
				new GetLicenseRule()
			})));

		// Pre-process slot 5 gains LicenseLockReleasedRule after its current rule.
		licensingServer.getLicenseServerRules().setPreProcessRule(5,
			new RuleQueue(Arrays.asList(new Rule[] {
				licensingServer.getLicenseServerRules().getPreProcessRule(5),
				new LicenseLockReleasedRule()
			})));

		// Pre-process slot 1 gains ServiceReleasedRule after its current rule.
		licensingServer.getLicenseServerRules().setPreProcessRule(1,
			new RuleQueue(Arrays.asList(new Rule[] {
				licensingServer.getLicenseServerRules().getPreProcessRule(1),
				new ServiceReleasedRule()
			})));

		// Post-process slot 3 gains LicenselockObtainedRule after its current rule.
		licensingServer.getLicenseServerRules().setPostProcessRule(3,
			new RuleQueue(Arrays.asList(new Rule[] {
				licensingServer.getLicenseServerRules().getPostProcessRule(3),
				new LicenselockObtainedRule()
			})));

		// Eight report descriptors. The first argument of each is the id that
		// downloadStatistics(int, String) matches, so the ids here and the branches there must
		// stay in step.
		fDownloadableStatisticsDescriptors = new StatisticsMBean$DownloadableStatisticsDescriptor[]
			{
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[6],
						STRINGS[71],
						STRINGS[79],
						STRINGS[69]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[10],
						STRINGS[80],
						STRINGS[77],
						STRINGS[68]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[4],
						STRINGS[78],
						STRINGS[63],
						STRINGS[61]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[9],
						STRINGS[81],
						STRINGS[74],
						STRINGS[70]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[3],
						STRINGS[65],
						STRINGS[66],
						STRINGS[62]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[8],
						STRINGS[76],
						STRINGS[75],
						STRINGS[64]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[7],
						STRINGS[59],
						STRINGS[60],
						STRINGS[73]
					),
				new Statistics$DownloadableStatisticsDescriptorImpl
					(
						STRINGS[5],
						STRINGS[82],
						STRINGS[72],
						STRINGS[67]
					)
			};
	}

    /**
     * Writes the license gauges only if a save is pending (forced is false), and does so before
     * the base release runs.
     */
    public void preRelease()
    {
		saveLicenseStatistics(false);

		super.preRelease();
    }

    public void release()
    {
        super.release();
    }

	/**
	 * Sends one CSV line to the logger named by STRINGS[8], the same text that serves as the id of
	 * the full statistics download.
	 */
	public void log(String action)
	{
		fLicensingServer.getLogger(STRINGS[8]).info(action);
	}

	/**
	 * Returns the server's module registered under ID cast to this class; any other module type
	 * under that key causes a ClassCastException.
	 */
	public static LicensingStatisticsModule getLicensingStatisticsModule(LicensingServer licensingServer)
	{
		return (LicensingStatisticsModule)licensingServer.getModule(ID);
	}

	public Date getStartTime()
	{
		return fStartTime;
	}

    // STATISTICS
    // ---------------------------------------------------------------

	protected List<StatisticsEntry> loadStatisticsEntries()
	{
		// Returns a synchronized list that is empty when the file cannot be read and also after
		// any failure. One bad row clears every row read before it, so callers see either the
		// whole file or nothing.
		List<StatisticsEntry> res = Collections.synchronizedList(new ArrayList<StatisticsEntry>());

		try
		{
			File file = new File(fileName);

			// A missing or unreadable file is not an error; the method simply returns the empty
			// list.
			if (file.canRead())
			{
				try
				{
					CSVReader reader = new CSVReader(new FileReader(fileName));

					try
					{
						String [] nextLine;

						while ((nextLine = reader.readNext()) != null)
						{
							StatisticsEntry entry = new StatisticsEntry();

							// fromValues never returns false; malformed numbers or short rows
							// throw instead and land in the inner catch.
							if (entry.fromValues(nextLine))
							{
								res.add(entry);

								// Keeps fStartTime at the earliest entry date seen, so
								// getStartTime reports how far back the statistics reach.
								if (fStartTime.after(entry.date))
	                            {
									fStartTime = entry.date;
	                            }
							}
						}
					}
					finally
					{
						// Closing in finally releases the file even when parsing throws midway.
						reader.close();
					}
				}
				catch (Exception e)
				{
					res.clear();
					fLicensingServer.getLogger().error(e);
				}
			}
		}
		catch (Exception e)
		{
			res.clear();
			fLicensingServer.getLogger().error(e);
		}

		return res;
	}

	/**
	 * Feeds every entry to the single-entry overload, which itself ignores everything once the
	 * request statistics file has been loaded.
	 */
	protected void updateRequestCount(List<StatisticsEntry> entries)
	{
		for (StatisticsEntry entry : entries)
		{
			updateRequestCount(entry);
		}
	}

	/**
	 * Counts only entries named by STRINGS[1] or STRINGS[2] into the day of the entry's date.
	 * Results other than succeeded, failed and error, such as all-licenses-released or
	 * payment-required, fall through the switch unchanged.
	 */
	protected void updateRequestCount(StatisticsEntry entry)
	{
		if (fRequestStatisticsLoaded)
        {
			return;
        }

		// Calculating request count...
		if (entry.name.equals(STRINGS[1]) ||
			entry.name.equals(STRINGS[2]))
		{
			switch (entry.licensingServiceResult)
			{
				case LicensingServiceResult.RESULT_SUCCEEDED :

					incRequestsSucceededCount(entry.date);
					break;

				case LicensingServiceResult.RESULT_FAILED :

					incRequestsFailedCount(entry.date);
					break;

				case LicensingServiceResult.RESULT_ERROR :

					incErrorsCount(entry.date);
					break;
			}
		}
	}

	/**
	 * Rebuilds each day's peak session count from the entries file. It collects the distinct
	 * calendar days, gathers each day's entries, and keeps only the maximum from
	 * calculatePeakLicenseSessionCounts, with tickets not considered. The daily value only grows,
	 * because updateMaxLicenseSessionCount keeps the larger count.
	 */
	protected void calculateMaxLicenseSessionCounts()
	{
		Set<Calendar> uniqueDates = new HashSet<Calendar>();

		// Reads the entries file again rather than reusing the list that init has just read.
		List<StatisticsEntry> entries = loadStatisticsEntries();

		for (StatisticsEntry entry : entries)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(entry.date);

			// A GregorianCalendar built from year, month and day has its time at midnight, so
			// entries at 09:00 and 17:00 on the same day produce equal calendars and one set
			// member.
			uniqueDates.add(new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
		}

		for (Calendar date : uniqueDates)
		{
			List<StatisticsEntry> entriesOfTheDay = new ArrayList<StatisticsEntry>();

			for (StatisticsEntry entry : entries)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(entry.date);

				if (date.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
					date.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
					date.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))
                {
					entriesOfTheDay.add(entry);
                }
			}

			// Only index 0, the maximum, is used here; the average and median are computed and
			// dropped.
			int[] maxSessionCounts = calculatePeakLicenseSessionCounts(entriesOfTheDay, false);

			updateMaxLicenseSessionCount(maxSessionCounts[0], date);
		}
	}

	/**
	 * For each release entry (name STRINGS[0], succeeded or all released), counts itself plus
	 * every other such entry whose interval overlaps it, then records that count on the entry's
	 * day. With A 10:00–11:00, B 10:30–12:00 and C 11:30–12:30, A and C each get 2 and B gets 3,
	 * even though A and C never overlap.
	 */
	protected void calculateMaxLicenseSessionCounts(List<StatisticsEntry> entries)
	{
		for (int index = 0; index < entries.size(); index++)
		{
			StatisticsEntry statisticsEntry = entries.get(index);

            if ((statisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED ||
				statisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED) &&
				statisticsEntry.name.equals(STRINGS[0]))
			{
				int sessionCountDuring = 1;

				for (StatisticsEntry entry : entries)
				{
					if (entry == statisticsEntry)
                    {
						continue;
                    }

					if ((
							entry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED ||
							entry.licensingServiceResult == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED
						) &&
						entry.name.equals(STRINGS[0]) &&
						instersectsDates(statisticsEntry, entry))
					{
						sessionCountDuring++;
					}
				}

				Calendar cal = Calendar.getInstance();
				cal.setTime(statisticsEntry.date);

				updateMaxLicenseSessionCount(sessionCountDuring, cal);
			}
		}
	}

    /**
     * Returns {max, average, median} of concurrent session counts, sampled at every start and end
     * instant of the day's release intervals. With A over [10,20] and B over [15,30], the samples
     * at 10, 15, 20 and 30 give 1, 2, 2, 1. That yields max 2, average 6/4 = 1 and median (1+2)/2
     * = 1. The passed list is modified.
     */
    protected int[] calculatePeakLicenseSessionCounts(List<StatisticsEntry> entriesOfTheDay, boolean considerTickets)
	{
        int [] result = new int [] {0,0,0};

		// Simulating license locks release...

		addMissingUnlockStatisticsEntries(entriesOfTheDay);

        List<StatisticsEntry> normalizedEntriesOfTheDay = new ArrayList<StatisticsEntry>();
		Set<Date> timestamps = new HashSet<Date>();

		for (StatisticsEntry statisticsEntry : entriesOfTheDay)
		{
			// Only successful or all-released release entries carry an end date and duration, so
			// they alone define intervals.
			if ((statisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED ||
				statisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED) &&
				statisticsEntry.name.equals(STRINGS[0]))
            {
				normalizedEntriesOfTheDay.add(statisticsEntry);

				timestamps.add(statisticsEntry.date);
				// Both ends of every interval become sample points; the set merges sessions that
				// start or end at the same instant.
				timestamps.add(statisticsEntry.startDate());
            }
		}

		List<Date> sortedTimestamps = new ArrayList<Date>(timestamps);

		Collections.sort(sortedTimestamps);

		List<Integer> concurrentUserCounts = new ArrayList<Integer>();

		int ticketCount = 0;

		for (Date timestamp : sortedTimestamps)
		{
			Set<String> sessions = new HashSet<String>();

			for (StatisticsEntry statisticsEntry : normalizedEntriesOfTheDay)
			{
				// Both bounds are inclusive, so a session ending at the very instant another
				// starts counts together with it at that sample.
				if (statisticsEntry.startDate().getTime() <= timestamp.getTime() &&
					timestamp.getTime() <= statisticsEntry.date.getTime())
				{
					String ticket = statisticsEntry.ticket;

					if (StringUtils.noValue(ticket))
					{
						// Without a ticket the session key is user name, host name and IP address
						// joined, so one user on one machine counts once per sample.
						ticket = statisticsEntry.userName + statisticsEntry.hostName + statisticsEntry.ipAddress;

						if (considerTickets)
						{
							// ticketCount keeps rising across all samples and entries, so every
							// ticketless interval gets a key of its own and counts separately,
							// even when the user, host and address match.
							ticketCount++;
							ticket += ticketCount;
						}
					}

					// The set merges entries that share a key, so the sample counts distinct keys
					// rather than entries.
					sessions.add(ticket);
				}
			}

			concurrentUserCounts.add(sessions.size());
		}

		// Sorting is what makes the middle elements below the median.
		Collections.sort(concurrentUserCounts);

		int maxConcurrentUserCount = 0;
		int sumConcurrentUserCount = 0;

		for (int concurrentUserCount : concurrentUserCounts)
		{
			maxConcurrentUserCount = Math.max(maxConcurrentUserCount, concurrentUserCount);

			sumConcurrentUserCount += concurrentUserCount;
		}

		int averageConcurrentUserCount = 0;

		int medianConcurrentUserCount = 0;

		if (!concurrentUserCounts.isEmpty())
        {
			// Integer division truncates: samples summing to 7 over 3 points give an average of 2.
			averageConcurrentUserCount = sumConcurrentUserCount / concurrentUserCounts.size();

			int middle = concurrentUserCounts.size() / 2;

			if (concurrentUserCounts.size() % 2 == 0)
			{
				// For an even count the median is the truncated mean of the two middle values, so
				// 1 and 2 give 1.
				medianConcurrentUserCount = (concurrentUserCounts.get(middle - 1) + concurrentUserCounts.get(middle)) / 2;
            }
            else
            {
				medianConcurrentUserCount = concurrentUserCounts.get(middle);
            }
        }

		result[0] = maxConcurrentUserCount;
		result[1] = averageConcurrentUserCount;
		result[2] = medianConcurrentUserCount;

		return result;
	}

	/**
	 * For each successful request entry named STRINGS[1] with no matching release later in the
	 * list, appends a synthetic release built from a clone of it. A match needs name STRINGS[0],
	 * the same ticket and a succeeded or all-released result. The search only looks forward, so a
	 * release must come after its request in the list as given.
	 */
	protected void addMissingUnlockStatisticsEntries(List<StatisticsEntry> entries)
	{
		for (int index = 0; index < entries.size(); index++)
		{
			StatisticsEntry requestStatisticsEntry = entries.get(index);

			if (requestStatisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED &&
				requestStatisticsEntry.name.equals(STRINGS[1]))
			{
				boolean found = false;

				// The bound re-reads size, so appended clones are visited as well; they carry the
				// release name and are only ever matched as releases.
				for (int index1 = index + 1; index1 < entries.size(); index1++)
				{
					StatisticsEntry unlockStatisticsEntry = entries.get(index1);

                    if (unlockStatisticsEntry.name.equals(STRINGS[0]) &&
                        StringUtils.equals(requestStatisticsEntry.ticket, unlockStatisticsEntry.ticket) &&
                        (unlockStatisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED ||
                            unlockStatisticsEntry.licensingServiceResult == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED))
                    {
                        found = true;

                        break;
                    }
				}

				if (!found)
				{
					try
					{
						// clone builds a new StatisticsEntry field by field and never throws, so
						// the empty catch is never reached.
						StatisticsEntry entry = (StatisticsEntry)requestStatisticsEntry.clone();

						entry.name = STRINGS[0];

						// A request from before the server started is closed 1 ms before the
						// start: requested at 08:00 with a 09:00 start gives duration 3,599,999 ms
						// and an end of 08:59:59.999. A request made after the start stays open
						// until fFakeUnlockDate.
						entry.duration = entry.date.getTime() < getLicensingServer().getStartTime().getTime() ?
							getLicensingServer().getStartTime().getTime() - (entry.date.getTime()) - 1 : fFakeUnlockDate.getTimeInMillis() - entry.date.getTime();
						// date becomes the end of the interval, which is how release entries store
						// it; startDate() recovers the request time.
						entry.date = new Date(entry.date.getTime() + entry.duration);

						entries.add(entry);
					}
					catch (CloneNotSupportedException e)
					{
					}
				}
			}
		}

		// Sorts by date through compareTo, so the appended clones take their place among the other
		// entries.
		Collections.sort(entries);
	}

    /**
     * Treats two entries as different licenses when their license numbers are not equal according
     * to StringUtils.equals.
     */
    protected boolean isDifferentLicenses(StatisticsEntry entry1, StatisticsEntry entry2)
    {
        return !StringUtils.equals(entry1.licenseNumber, entry2.licenseNumber);
    }

    /**
     * Treats two entries as different users when any of user name, host name or IP address
     * differs.
     */
    protected boolean isDifferentUsers(StatisticsEntry entry1, StatisticsEntry entry2)
    {
        return !StringUtils.equals(entry1.userName, entry2.userName) ||
            !StringUtils.equals(entry1.hostName, entry2.hostName) ||
            !StringUtils.equals(entry1.ipAddress, entry2.ipAddress);
    }

    /**
     * Each entry spans the closed interval [date - duration, date]. Two intervals meet when either
     * contains an endpoint of the other, so [10,20] and [20,30] intersect at 20, while [10,20] and
     * [21,30] do not.
     */
    protected boolean instersectsDates
		(
			StatisticsEntry entry1,
			StatisticsEntry entry2
		)
	{
		long s1 = entry1.date.getTime() - entry1.duration;
		long e1 = entry1.date.getTime();

		long s2 = entry2.date.getTime() - entry2.duration;
		long e2 = entry2.date.getTime();

        return
            between(s1, e1, s2) ||
            between(s1, e1, e2) ||
            between(s2, e2, s1) ||
            between(s2, e2, e1);
	}

    private boolean between(long s1, long e1, long t)
    {
        return s1 <= t && t <= e1;
    }

	/**
	 * Builds an entry from the license data and request attributes, takes the ticket from the
	 * result, and logs the entry with its session id. The ticket is not among the CSV columns, so
	 * entries read back from the file have a null ticket. Failed results also update the matching
	 * gauge of the license.
	 */
	protected void logStatisticsEntry
		(
			String service,
			LicenseData license,
			Map attributes,
			LicensingServiceResult result,
			String description
		)
	{
		StatisticsEntry entry = new StatisticsEntry(service, license, attributes, result.getResult(), description);

		entry.ticket = result.getTicket();

		log(entry.toCSVString(true));

	// Updating license statistics...

		if (result.getResult() == LicensingServiceResult.RESULT_FAILED)
        {
			String licenseNumber = license.getLicenseNumber();

			// Each case raises overflow just past the gauge's range end, pins max at the range end
			// and stamps the date. With 5 licensed copies, a refused copy gives overflow 6 and max
			// 5, then schedules a save and notifies listeners.
			switch (result.getErrorCode())
			{
				case NUMBER_OF_COPIES_EXCEEDED  :
					LicenseStatisticsImpl utilizationStats = getLicenseUtilizationStatistics(licenseNumber);
					utilizationStats.setOverflow(utilizationStats.getRangeEnd() + 1);
					utilizationStats.setMax(utilizationStats.getRangeEnd());
                    utilizationStats.setDate(new Date());

					setNeedSaveLicenseStatistics(true);

					fireLicenseStatisticsChanged(licenseNumber);
					break;
				case USAGE_LIMIT_EXCEEDED :
					LicenseStatisticsImpl usageStats = getLicenseUsageStatistics(licenseNumber);
					usageStats.setOverflow(usageStats.getRangeEnd() + 1);
					usageStats.setMax(usageStats.getRangeEnd());
                    usageStats.setDate(new Date());

					setNeedSaveLicenseStatistics(true);

					fireLicenseStatisticsChanged(licenseNumber);
					break;
				case CPU_LIMIT_EXCEEDED :
					LicenseStatisticsImpl cpuStats = getLicenseCPUStatistics(licenseNumber);

					// The CPU overflow adds the requested amount from the attributes, or 1 when it
					// is missing or empty; rangeEnd 4 with "2" gives overflow 6. A non-numeric
					// value throws NumberFormatException out of this method.
					String cpuInc = (String)attributes.get(STRINGS[83]);

					cpuStats.setOverflow(cpuStats.getRangeEnd() + (cpuInc == null || cpuInc.equals("") ? 1 : Integer.parseInt(cpuInc)));
					cpuStats.setMax(cpuStats.getRangeEnd());
                    cpuStats.setDate(new Date());

					setNeedSaveLicenseStatistics(true);

					fireLicenseStatisticsChanged(licenseNumber);
					break;
				case MEMORY_LIMIT_EXCEEDED :
					LicenseStatisticsImpl memoryStats = getLicenseMemoryStatistics(licenseNumber);

					String memoryInc = (String)attributes.get(STRINGS[84]);

					// Same rule as CPU but parsed as a long, since memory amounts can exceed int
					// range.
					memoryStats.setOverflow(memoryStats.getRangeEnd() + (memoryInc == null || memoryInc.equals("") ? 1 : Long.parseLong(memoryInc)));
					memoryStats.setMax(memoryStats.getRangeEnd());
                    memoryStats.setDate(new Date());

					setNeedSaveLicenseStatistics(true);

					fireLicenseStatisticsChanged(licenseNumber);
					break;
			}
        }
	}

	/**
	 * Maps a result code to its display name through the table below; codes outside it get
	 * STRINGS[57].
	 */
	public static String getLicensingServiceResultName(int result)
	{
		String res = fLicensingServiceResultNames.get(result);

		return res != null ? res : STRINGS[57];
	}

    /**
     * Filled once at class load for codes 1 to 5 and -1.
     */
    final static HashMap<Integer, String> fLicensingServiceResultNames = new HashMap<Integer, String>();

    static
    {
		fLicensingServiceResultNames.put(1, unmask(toChars("")));
		fLicensingServiceResultNames.put(2, unmask(toChars("")));
		fLicensingServiceResultNames.put(3, unmask(toChars("")));
		fLicensingServiceResultNames.put(4, unmask(toChars("")));
		fLicensingServiceResultNames.put(5, unmask(toChars("")));
		fLicensingServiceResultNames.put(-1, unmask(toChars("")));
    }

	public StatisticsMBean$DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors()
	{
		return fDownloadableStatisticsDescriptors;
	}

	/**
	 * Routes a report id from the descriptors to its builder and returns null for an unknown id.
	 * The days scope is ignored by the license, request and server summary reports, and a null id
	 * throws NullPointerException.
	 */
	public byte[] downloadStatistics(int days, String id)
	{
		byte [] res = null;

		if (id.equals(STRINGS[6]))
		{
			res = downloadUsagePerUserStatistics(days);
		}
		else if (id.equals(STRINGS[10]))
		{
			// The same per-day user count serves two reports, one over successful requests and one
			// over failed ones.
			res = downloadTotalNumberUsersStatistics(days, LicensingServiceResult.RESULT_SUCCEEDED);
		}
		else if (id.equals(STRINGS[4]))
		{
			res = downloadTotalNumberUsersStatistics(days, LicensingServiceResult.RESULT_FAILED);
		}
		else if (id.equals(STRINGS[8]))
		{
			res = downloadStatistics(days);
		}
		else if (id.equals(STRINGS[9]))
		{
			res = downloadLicenseStatistics();
		}
		else if (id.equals(STRINGS[7]))
		{
			res = downloadRequestsStatistics();
		}
		else if (id.equals(STRINGS[3]))
		{
			res = downloadUsagePerLicenseStatistics(days);
		}
		else if (id.equals(STRINGS[5]))
		{
			res = downloadServerSummary();
		}

		return res;
	}

	/**
	 * Returns today shifted by days at 00:00:01, with the milliseconds of the current time left
	 * unchanged. getStatisticsEntries keeps only entries strictly after it. With days = -1,
	 * yesterday 00:00:00.500 is dropped, and so is anything up to 00:00:01 plus those
	 * milliseconds.
	 */
	protected Date getStartDate(int days)
	{
		Date startDate = null;

		if (days == SCOPE_OVERALL)
        {
			startDate = new Date(0);
        }
		else
		{
			Calendar startDateCalendar = Calendar.getInstance();

			startDateCalendar.add(Calendar.DATE, days);
			startDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startDateCalendar.set(Calendar.MINUTE, 0);
			startDateCalendar.set(Calendar.SECOND, 1);

			startDate = startDateCalendar.getTime();
		}

		return startDate;
	}

	/**
	 * Returns null when the range holds no entries at all. Otherwise it returns a header without
	 * session id followed by release rows only, so a range holding nothing but requests yields
	 * just the header.
	 */
	private byte[] downloadUsagePerUserStatistics(int days)
	{
		byte[] res = null;

		List<StatisticsEntry> entries = getStatisticsEntries(days, loadStatisticsEntries());

		if (entries.size() > 0)
        {
			StringBuilder sb = new StringBuilder();

			sb.append(StatisticsEntry.getCSVHeader(false));
			sb.append("\n");

			for (StatisticsEntry entry : entries)
			{
				if (
						(entry.licensingServiceResult == LicensingServiceResult.RESULT_SUCCEEDED ||
						entry.licensingServiceResult == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED) &&
						entry.name.equals(STRINGS[0])
					)
				{
					sb.append(entry.toCSVString(false));
					sb.append("\n");
				}
			}

			res = sb.toString().getBytes();
        }

		return res;
	}

    /**
     * Ratio is a percentage of licensed copies. Above 90 with any overflow gives Certainly, above
     * 90 without overflow HighlyLikely, above 75 Likely, above 50 Even, and anything else
     * Unlikely; the comparisons are strict, so exactly 90 is Likely.
     */
    private Statistics.LicenseUpgradeNeed calculateLicenseUpgradeNeed(long overflow, int ratio)
    {
		Statistics.LicenseUpgradeNeed res;

		if (overflow > 0 && ratio > 90)
        {
			res = Statistics.LicenseUpgradeNeed.Certainly;
        }
        else if (ratio > 90)
        {
			res = Statistics.LicenseUpgradeNeed.HighlyLikely;
        }
        else if (ratio > 75)
        {
			res = Statistics.LicenseUpgradeNeed.Likely;
        }
        else if (ratio > 50)
        {
			res = Statistics.LicenseUpgradeNeed.Even;
        }
        else
        {
			res = Statistics.LicenseUpgradeNeed.Unlikely;
        }

		return res;
    }

	/**
	 * Over all stored entries, with synthetic releases added, rates each license still found in
	 * storage. The ratio is its median peak sessions divided by total copies times 100, truncated,
	 * together with the overflow of its utilization gauge. A median of 9 against 10 copies gives
	 * 90, which rates Likely.
	 */
	public Map<String, Statistics.LicenseUpgradeNeed> getLicensesUpgradeNeed()
	{
        Map<String, Statistics.LicenseUpgradeNeed> res = new HashMap();

		List<StatisticsEntry> entries = getStatisticsEntries(SCOPE_OVERALL, loadStatisticsEntries());

		addMissingUnlockStatisticsEntries(entries);

        List<String> licenseNumbers = getLicenseNumbers(entries);

        if (!licenseNumbers.isEmpty())
        {
            for (String licenseNumber : licenseNumbers)
            {
                List<StatisticsEntry> licenseEntries = filterStatisticsEntries(entries, licenseNumber);

                LicenseStorageModule licenseStorageModule = getLicensingServer().getLicenseStorageModule();

                LicenseStorage$LicenseEntry licenseEntry = licenseStorageModule.getLicenseEntry(licenseNumber);

                if (licenseEntry != null)
                {
                    License license = licenseStorageModule.getLicense(licenseEntry);

                    int totalNumberOfCopies = licenseStorageModule.getTotalNumberOfCopies(licenseNumber);

                    int[] peakConcurrentUserCounts = calculatePeakLicenseSessionCounts
                        (
                            licenseEntries,
                            license != null && BitTools.checkBit(license.getLicenseOptions(), 16)
                        );

                    int peakMedianConcurrentUserCount = peakConcurrentUserCounts[2];

                    // Float division by zero copies gives Infinity, which the int cast turns into
                    // Integer.MAX_VALUE; 0/0 gives NaN, which casts to 0.
                    int ratio = (int)(peakMedianConcurrentUserCount / (float)totalNumberOfCopies * 100);

                    res.put
                        (
                            licenseNumber,
                            calculateLicenseUpgradeNeed
                            (
                                getLicenseStatisticsUtilizationMap().get(licenseNumber).getOverflow(),
                                ratio
                            )
                        );
                }
            }
        }

		return res;
	}

	/**
	 * Keeps licenses whose rating sits at or after HighlyLikely in the declaration order of
	 * LicenseUpgradeNeed.
	 */
	public String[] getLicenseNumbersSuggestedForUpgrade()
	{
		List<String> licenseNumbers = new ArrayList<String>();

		Map<String, Statistics.LicenseUpgradeNeed> licenseUpgradeNeeds = getLicensesUpgradeNeed();

		for (String licenseNumber : licenseUpgradeNeeds.keySet())
		{
			Statistics.LicenseUpgradeNeed licenseUpgradeNeed = licenseUpgradeNeeds.get(licenseNumber);

			if (licenseUpgradeNeed.ordinal() >= Statistics.LicenseUpgradeNeed.HighlyLikely.ordinal())
            {
				licenseNumbers.add(licenseNumber);
            }
		}

		return licenseNumbers.toArray(new String[] {});
	}

    /**
     * Prefers the short product name from the launcher configuration when one exists for the
     * entry, and otherwise uses the entry's stored product.
     */
    private String getProductName(LicenseStorage$LicenseEntry licenseEntry)
    {
        String res = licenseEntry.getProduct();

        ProtectionLauncherConfig launcherConfig = getLicensingServer().getLauncherStorageModule().getLauncherConfig(licenseEntry, false);

        if (launcherConfig != null)
        {
            res = launcherConfig.getProductInfo().getShortName();
        }

        return res;
    }

    /**
     * Only an entry with an edition is looked up; the launcher configuration then maps that
     * edition to its display name.
     */
    private String getProductEditionName(LicenseStorage$LicenseEntry licenseEntry)
    {
        String res = licenseEntry.getProductEdition();

        if (licenseEntry.getProductEdition() != null)
        {
            ProtectionLauncherConfig launcherConfig = getLicensingServer().getLauncherStorageModule().getLauncherConfig(licenseEntry, false);

            if (launcherConfig != null)
            {
                res = launcherConfig.getProductInfo().getProductEditionName(res);
            }
        }

        return res;
    }

    /**
     * A null entry yields STRINGS[38], the same marker used for unavailable percentages. Otherwise
     * the pattern in STRINGS[90] receives the name, with any edition appended after a space, and
     * the major and minor versions.
     */
    private String getProductFullName(LicenseStorage$LicenseEntry licenseEntry)
    {
        String res = STRINGS[38];

        if (licenseEntry != null)
        {
            String productName = getProductName(licenseEntry);
            String productEditionName = getProductEditionName(licenseEntry);

            res = productName;

            if (productEditionName != null)
            {
                res += (" " + productEditionName);
            }

            res = MessageFormat.format(STRINGS[90], res,
                licenseEntry.getMajorVersion(), licenseEntry.getMinorVersion());
        }

        return res;
    }

    /**
     * Builds a two-row CSV of a header and one value row. The values are JVM uptime, a load figure
     * in percent, thread counts, heap used and maximum, and total and free physical memory. The
     * cast assumes the platform bean implements the com.sun.management interface.
     */
    private byte[] downloadServerSummary()
    {
		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

		OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

		// Threads

		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

		// Memory

		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();

        // output

        StringBuilder sb = new StringBuilder();

        sb.append(StringUtils.quote(STRINGS[21])).append("").
            append(StringUtils.quote(STRINGS[26])).append("").
            append(StringUtils.quote(STRINGS[18])).append("").
            append(StringUtils.quote(STRINGS[19])).append("").
            append(StringUtils.quote(STRINGS[24])).append("").
            append(StringUtils.quote(STRINGS[25])).append("").
            append(StringUtils.quote(STRINGS[20])).append("").
            append(StringUtils.quote(STRINGS[28])).append("").
            append(StringUtils.quote(STRINGS[23])).append("").
            append(StringUtils.quote(STRINGS[27])).append("\n");

        sb.append(runtimeBean.getUptime()).append("");

        // The system CPU load is only available from Java 7 on, so it is looked up reflectively.
        if (VersionSupport.getJavaVersion() >= 7)
        {
            try
            {
                // The method named by STRINGS[22] is called reflectively; its Number result is
                // multiplied by 100 and truncated, so 0.237 becomes 23.
                Number systemCpuLoadNumber = (Number)OperatingSystemMXBean.class.getMethod(STRINGS[22]).invoke(osBean);

                sb.append((int)(systemCpuLoadNumber.doubleValue() * 100)).append("");
            }
            catch (Exception e)
            {
                // Any failure of the reflective call is swallowed so the rest of the row is still
                // produced.
                sb.append("").append("");
            }
        }
        else
        {
			sb.append("").append("");
        }

        sb.append(threadBean.getThreadCount()).append("").
            append(threadBean.getDaemonThreadCount()).append("").
            append(threadBean.getPeakThreadCount()).append("").
            append(threadBean.getTotalStartedThreadCount()).append("").
            append(heapMemoryUsage.getUsed()).append("").
            append(heapMemoryUsage.getMax()).append("").
            append(osBean.getTotalPhysicalMemorySize()).append("").
            append(osBean.getFreePhysicalMemorySize());

        return sb.toString().getBytes();
    }

	/**
	 * One row per license in range. The columns are its number and full product name, distinct
	 * users, peak max, average and median sessions, and each figure as a percentage of copies. The
	 * all-time scope adds an upgrade rating, and the method returns null when no license numbers
	 * are found.
	 */
	private byte[] downloadUsagePerLicenseStatistics(int days)
	{
		byte[] res = null;

		List<StatisticsEntry> entries = getStatisticsEntries(days, loadStatisticsEntries());

		addMissingUnlockStatisticsEntries(entries);

        List<String> licenseNumbers = getLicenseNumbers(entries);

        if (!licenseNumbers.isEmpty())
        {
			StringBuilder sb = new StringBuilder();

			sb.append(StringUtils.quote(STRINGS[33])).append("").
				append(StringUtils.quote(STRINGS[34])).append("").
				append(StringUtils.quote(STRINGS[30])).append("").
                append(StringUtils.quote(STRINGS[29])).append("").
				append(StringUtils.quote(STRINGS[40])).append("").
                append(StringUtils.quote(STRINGS[32])).append("").
				append(StringUtils.quote(STRINGS[37])).append("").
                append(StringUtils.quote(STRINGS[31])).append("").
				append(StringUtils.quote(STRINGS[39])).append("").
                append(StringUtils.quote(STRINGS[35]));

                // Integer.MAX_VALUE is SCOPE_OVERALL, the only scope for which the upgrade column
                // exists; the header and the rows test it the same way.
                if(days==Integer.MAX_VALUE)
                {
                    sb.append("").append(StringUtils.quote(STRINGS[36]));
                    sb.append("\n");
                }else {
                    sb.append("\n");
                }

            String notAvailable = STRINGS[38];

			for (String licenseNumber : licenseNumbers)
            {
				List<StatisticsEntry> licenseEntries = filterStatisticsEntries(entries, licenseNumber);

				LicenseStorageModule licenseStorageModule = getLicensingServer().getLicenseStorageModule();

				// Counts distinct user names across the license's entries, synthetic releases
				// included; all entries without a user name count as one.
				int userTotalCount = getTotalUsers(licenseEntries);

				LicenseStorage$LicenseEntry licenseEntry = licenseStorageModule.getLicenseEntry(licenseNumber);

				License license = licenseEntry != null ? licenseStorageModule.getLicense(licenseEntry) : null;

				// The copy count comes from the license itself, falling back to the storage entry
				// when that is 0; with neither available, the percentage columns show the
				// not-available marker.
				int totalNumberOfCopies = license != null ? license.getNumberCopies() : 0;

				if (totalNumberOfCopies == 0)
                {
					totalNumberOfCopies = licenseEntry != null ? licenseEntry.getNumberCopies() : 0;
                }

				int[] peakConcurrentUserCounts = calculatePeakLicenseSessionCounts
					(
						licenseEntries,
						license != null && BitTools.checkBit(license.getLicenseOptions(), 16)
					);

                int peakMaxConcurrentUserCount = peakConcurrentUserCounts[0];
                int peakAverageConcurrentUserCount = peakConcurrentUserCounts[1];
                int peakMedianConcurrentUserCount = peakConcurrentUserCounts[2];

				sb.append(StringUtils.quote(licenseNumber)).append("").
					append(StringUtils.quote(getProductFullName(licenseEntry))).append("").
					append(userTotalCount).append("").
                    append(totalNumberOfCopies > 0 ? (int)(userTotalCount / (float)totalNumberOfCopies * 100) : notAvailable).append("").
					append(peakMaxConcurrentUserCount).append("").
                    append(totalNumberOfCopies > 0 ? (int)(peakMaxConcurrentUserCount / (float)totalNumberOfCopies * 100) : notAvailable).append("").
					append(peakAverageConcurrentUserCount).append("").
                    append(totalNumberOfCopies > 0 ? (int)(peakAverageConcurrentUserCount / (float)totalNumberOfCopies * 100) : notAvailable).append("").
					append(peakMedianConcurrentUserCount).append("").
                    append(totalNumberOfCopies > 0 ? (int)(peakMedianConcurrentUserCount / (float)totalNumberOfCopies * 100) : notAvailable);

                     if(days==Integer.MAX_VALUE)
                     {
                         // This ratio is computed from copies even when the count is 0, so the
                         // float division gives Infinity (cast to Integer.MAX_VALUE, rating at
                         // least HighlyLikely) or NaN (cast to 0).
                         sb.append("").append(StringUtils.quote(
                             calculateLicenseUpgradeNeed
							(
								getLicenseStatisticsUtilizationMap().get(licenseNumber).getOverflow(),
								(int)(peakMedianConcurrentUserCount / (float)totalNumberOfCopies * 100)
                             ).toString()));

                         sb.append("\n");
                     }else{
                           sb.append("\n");
                     }
            }

            res = sb.toString().getBytes();
        }

		return res;
	}

	/**
	 * Full dump of the entries in range with the session id column; null when the range is empty.
	 */
	private byte[] downloadStatistics(int days)
	{
		byte[] res = null;

		List<StatisticsEntry> entries = getStatisticsEntries(days, loadStatisticsEntries());

		if (entries.size() > 0)
        {
			StringBuffer sb = new StringBuffer();

			sb.append(StatisticsEntry.getCSVHeader(true));
			sb.append("\n");

			for (StatisticsEntry entry : entries)
            {
				sb.append(entry.toCSVString(true));
				sb.append("\n");

				res = sb.toString().getBytes();
            }
        }

		return res;
	}

	/**
	 * The downloaded form includes the current-value columns, which the saved file leaves out.
	 */
	private byte[] downloadLicenseStatistics()
	{
		return getLicenseStatisticsAsCSVString(true, true).getBytes();
	}

	/**
	 * Serializing under the request lock keeps the map from changing while its rows are written.
	 */
	private byte[] downloadRequestsStatistics()
	{
		synchronized (fRequestStatisticsLock)
		{
			return getRequestStatisticsAsCSVString(true).getBytes();
		}
	}

	/**
	 * Copies the list before iterating, then keeps entries dated strictly after the scope's start
	 * date in their original order.
	 */
	private List<StatisticsEntry> getStatisticsEntries(int days, List<StatisticsEntry> entries)
	{
		Date startDate = getStartDate(days);

		List<StatisticsEntry> entries2 = new ArrayList<StatisticsEntry>(entries);
		List<StatisticsEntry> entries3 = new ArrayList<StatisticsEntry>();

		for (StatisticsEntry entry : entries2)
		{
			if (entry.date.after(startDate))
            {
				entries3.add(entry);
            }
		}

		return entries3;
	}

	/**
	 * Distinct non-empty license numbers, sorted, so report rows come out in a stable order.
	 */
	private List<String> getLicenseNumbers(List<StatisticsEntry> entries)
	{
		Set<String> licenseNumbers = new HashSet<String>();

		for (StatisticsEntry entry : entries)
		{
			if (StringUtils.hasValue(entry.licenseNumber))
            {
				licenseNumbers.add(entry.licenseNumber);
            }
		}

		List<String> licenseNumbers2 = new ArrayList<String>(licenseNumbers);

		Collections.sort(licenseNumbers2);

		return licenseNumbers2;
	}

	private List<StatisticsEntry> filterStatisticsEntries(List<StatisticsEntry> entries, String licenseNumber)
	{
		List<StatisticsEntry> entries2 = new ArrayList<StatisticsEntry>();

		for (StatisticsEntry entry : entries)
		{
			if (StringUtils.equals(entry.licenseNumber, licenseNumber))
            {
				entries2.add(entry);
            }
		}

		return entries2;
	}

	/**
	 * Counts distinct user names only; the same name on different hosts counts once.
	 */
	private int getTotalUsers(List<StatisticsEntry> entries)
	{
		Set<String> userNames = new HashSet<String>();

		for (StatisticsEntry entry : entries)
            {
			userNames.add(entry.userName);
            }

		return userNames.size();
	}

	private Set<Long> getUserHashCodes(List<StatisticsEntry> entries)
	{
		Set<Long> result = new HashSet<Long>();

		for (StatisticsEntry entry : entries)
		{
			result.add(entry.getUserHashCode());
		}

		return result;
	}

	/**
	 * Calendars are cleared before year, month and day are set, so all entries of one day give
	 * equal calendars with no time part; the result is sorted ascending.
	 */
	private List<Calendar> getDates(List<StatisticsEntry> entries)
	{
		Set<Calendar> dates = new HashSet<Calendar>();

		for (StatisticsEntry entry : entries)
		{
			Calendar statisticsCalendar = Calendar.getInstance();

			statisticsCalendar.clear();

			Calendar entryCalendar = Calendar.getInstance();

			entryCalendar.setTime(entry.date);

			statisticsCalendar.set(Calendar.DAY_OF_MONTH, entryCalendar.get(Calendar.DAY_OF_MONTH));
			statisticsCalendar.set(Calendar.MONTH, entryCalendar.get(Calendar.MONTH));
			statisticsCalendar.set(Calendar.YEAR, entryCalendar.get(Calendar.YEAR));

			dates.add(statisticsCalendar);
		}

		List<Calendar> dates2 = new ArrayList<Calendar>(dates);

		Collections.sort(dates2);

		return dates2;
	}

	/**
	 * For each day, license and user hash, counts the user once if any request entry (STRINGS[1])
	 * with the given result matches. A user with three successful requests on one day and license
	 * adds 1. Rows are written only where the count is positive, and null comes back when no row
	 * was written.
	 */
	private byte[] downloadTotalNumberUsersStatistics(int days, int result)
	{
		StringBuffer sb = new StringBuffer();
		boolean found = false;

		sb.append(getTotalNumberUsersStatisticsHeader());
		sb.append("\n");

		List<StatisticsEntry> entries = getStatisticsEntries(days, loadStatisticsEntries());

		for (Calendar date : getDates(entries))
		{
			// For every license

			for (String licenseNumber : getLicenseNumbers(entries))
			{
				// Filter for date
				// Filter for license
				// Filter for result
				// Aggregate to unique users

				int aggregatedNumberOfUsersObtained = 0;

				StatisticsEntry foundLicenseEntry = null;

				for (long userHashCode : getUserHashCodes(entries))
				{
					for (StatisticsEntry entry : entries)
					{
						if (entry.name.equals(STRINGS[1]) &&
							entry.licensingServiceResult == result &&
							entry.licenseNumber.equals(licenseNumber) &&
							CalendarUtil.getDaysDifferenceInt(entry.date, date.getTime()) == 0 &&
							entry.getUserHashCode() == userHashCode)
						{
							foundLicenseEntry = entry;

							aggregatedNumberOfUsersObtained++;

							break;
						}
					}
				}

				if (aggregatedNumberOfUsersObtained > 0)
				{
					found = true;

					// The row's date and product columns come from the last matching entry found
					// for that day and license.
					sb.append(totalNumberUsersStatisticsToCSV(foundLicenseEntry, aggregatedNumberOfUsersObtained));
					sb.append("\n");
				}
			}
		}

		return found ? sb.toString().getBytes() : null;
	}

	/**
	 * Six header columns matching the cells written by totalNumberUsersStatisticsToCSV.
	 */
	private String getTotalNumberUsersStatisticsHeader()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(StringUtils.quote(STRINGS[16]));
		sb.append("");
		sb.append(StringUtils.quote(STRINGS[33]));
		sb.append("");
		sb.append(StringUtils.quote(STRINGS[34]));
		sb.append("");
		sb.append(StringUtils.quote(STRINGS[87]));
		sb.append("");
		sb.append(StringUtils.quote(STRINGS[89]));
		sb.append("");
		sb.append(StringUtils.quote(STRINGS[88]));

		return sb.toString();
	}

	/**
	 * The major and minor versions are joined into a single quoted cell.
	 */
	private String totalNumberUsersStatisticsToCSV(StatisticsEntry entry, int aggregatedNumberOfUsersObtained)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(CalendarUtil.formatDate(entry.date));
		sb.append("");

		sb.append(StringUtils.quote(entry.licenseNumber));
		sb.append("");
		sb.append(StringUtils.quote(entry.product));
		sb.append("");
		sb.append(StringUtils.quote(entry.productEdition != null ? entry.productEdition : ""));
		sb.append("");
		sb.append(StringUtils.quote(entry.productMajorVersion + "" + entry.productMinorVersion));
		sb.append("");
		sb.append(aggregatedNumberOfUsersObtained);

		return sb.toString();
	}

    // REQUEST STATISTICS
    // ---------------------------------------------------------------

	private static final DateFormat fRequestStaticticsDateFormat = new SimpleDateFormat(STRINGS[91]);

	/**
	 * Turns a date into the day key of fRequestStatisticsMap through the shared format built from
	 * STRINGS[91]; all times on one day map to the same key.
	 */
	protected static String getRequestStatisticsKey(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return getRequestStatisticsKey(cal);
	}

	protected static String getRequestStatisticsKey(Calendar calendar)
	{
		return fRequestStaticticsDateFormat.format(calendar.getTime());
	}

	/**
	 * Parses a day key back into a date moved to 12:00; a key that fails to parse gives null.
	 */
	protected static Date getRequestStatisticsDate(String key)
	{
		Date res = null;

		try
		{
			res = fRequestStaticticsDateFormat.parse(key);
			res.setHours(12);
		}
		catch (ParseException e) {}

		return res;
	}

	/**
	 * Get-or-create under the request lock, so merely reading a day adds an all-zero entry for it
	 * that is later saved with the others.
	 */
	protected RequestStatistics getRequestStatistics(Calendar calendar)
	{
		RequestStatistics serverStatistics = null;

		synchronized (fRequestStatisticsLock)
		{
			String key = getRequestStatisticsKey(calendar);

			serverStatistics = fRequestStatisticsMap.get(key);

			if (serverStatistics == null)
			{
				serverStatistics = new RequestStatistics();

				fRequestStatisticsMap.put(key, serverStatistics);
			}
		}

		return serverStatistics;
	}

	/**
	 * One RequestStatistics per day key; it is read and changed under fRequestStatisticsLock.
	 */
	protected HashMap<String, RequestStatistics> fRequestStatisticsMap = new HashMap<String, RequestStatistics>();

	protected Timer fNeedSaveRequestStatisticsTimer;
	/**
	 * Set when counters change and cleared when a save starts; reads of it outside the lock may
	 * see a value that is already stale.
	 */
	protected boolean fNeedSaveRequestStatistics = false;

	protected final Object fRequestStatisticsLock = new Object();

	public boolean isNeedSaveRequestStatistics()
	{
		return fNeedSaveRequestStatistics;
	}

	/**
	 * Acts only on a change of state. Setting true starts a new Timer that saves once 60 seconds
	 * later, and further true calls leave it alone, so the save follows the first change by a
	 * minute. Setting false cancels the pending timer. A save triggered by the timer clears the
	 * flag from inside its own task, which cancels that timer after the run finishes.
	 */
	public void setNeedSaveRequestStatistics(boolean need)
    {
		synchronized (fRequestStatisticsLock)
		{
			if (fNeedSaveRequestStatistics != need)
			{
				fNeedSaveRequestStatistics = need;

				debug(STRINGS[41] + need);

				if (fNeedSaveRequestStatisticsTimer != null)
				{
					fNeedSaveRequestStatisticsTimer.cancel();
					fNeedSaveRequestStatisticsTimer = null;
				}

				if (fNeedSaveRequestStatistics)
				{
					fNeedSaveRequestStatisticsTimer = new Timer();

					fNeedSaveRequestStatisticsTimer.schedule(new TimerTask()
						{
							public void run()
							{
								saveRequestStatistics(false);
							}
						},
						1000 * 60);
				}
			}
		}
    }

	protected String fRequestStatisticsFileName;

	public String getRequestStatisticsFileName()
	{
		return fRequestStatisticsFileName;
	}

	public void setRequestStatisticsFileName(String requestStatisticsFileName)
	{
		fRequestStatisticsFileName = requestStatisticsFileName;
	}

	/**
	 * Becomes true only after the whole file has been read, even if it held no data rows; init and
	 * updateRequestCount both test it.
	 */
	protected boolean fRequestStatisticsLoaded = false;

	/**
	 * Skips the header row and reads the date, succeeded, failed, error and maximum session counts
	 * from each row, storing them under the day key of the parsed date. Dates use the default
	 * locale's SHORT format, the same one getRequestStatisticsAsCSVString writes, so the file
	 * reads back only under the same locale. A failure leaves earlier rows in the map but the flag
	 * false.
	 */
	protected boolean loadRequestStatistics()
	{
		boolean res = false;

		DateFormat dateFomat = DateFormat.getDateInstance(DateFormat.SHORT);

		try
		{
			File file = new File(fRequestStatisticsFileName);

			if (file.canRead())
			{
				try
				{
					CSVReader reader = new CSVReader(new FileReader(file));

					try
					{
						String [] nextLine;

						int rowCount = 0;

						// The lock is held for the whole read so no counter update lands between
						// rows.
						synchronized (fRequestStatisticsLock)
						{
							while ((nextLine = reader.readNext()) != null)
							{
								if (rowCount > 0)
								{
									Date date = dateFomat.parse(nextLine[0]);

									RequestStatistics requestStatistics = new RequestStatistics();
									requestStatistics.succeededCount = Integer.parseInt(nextLine[1]);
									requestStatistics.failedCount = Integer.parseInt(nextLine[2]);
									requestStatistics.errorCount = Integer.parseInt(nextLine[3]);
									requestStatistics.maxLicenseSessionCount = Integer.parseInt(nextLine[4]);

									fRequestStatisticsMap.put(getRequestStatisticsKey(date), requestStatistics);

									if (fStartTime.after(date))
	                                {
										fStartTime = date;
	                                }
								}

								rowCount++;
							}
						}
					}
					finally
					{
						reader.close();
					}

					fRequestStatisticsLoaded = res = true;
				}
				catch (Exception e)
				{
					error(e);
				}
			}
		}
		catch (Exception e)
		{
			error(e);
		}

		return res;
	}

	/**
	 * Returns at once unless a save is pending or forced. The flag is cleared before writing, so
	 * any change made during the write schedules a fresh save. The whole map then overwrites the
	 * file under the request lock.
	 */
	protected void saveRequestStatistics(boolean forced)
	{
		debug(STRINGS[86] + fNeedSaveRequestStatistics);

		if ((!fNeedSaveRequestStatistics) && (!forced))
        {
			return;
        }

		setNeedSaveRequestStatistics(false);

		synchronized (fRequestStatisticsLock)
		{
			String requestStatisticsAsCSVString = getRequestStatisticsAsCSVString(true);

			try
			{
				File file = new File(getRequestStatisticsFileName());

				try
				{
					OutputStream outputStream = new FileOutputStream(file);

					try
					{
						outputStream.write(requestStatisticsAsCSVString.getBytes());
					}
					finally
					{
						outputStream.close();
					}

					debug(STRINGS[85]);
				}
				catch (Exception e)
				{
					fLicensingServer.getLogger().error(e);
				}
			}
			catch (Exception e)
			{
				fLicensingServer.getLogger().error(e);
			}
		}
	}

	/**
	 * Header of five columns, then one row per day in key text order, with each date rebuilt by
	 * parsing its key and formatting it in the SHORT style. Callers hold the request lock, since
	 * the map is read here without one.
	 */
	protected String getRequestStatisticsAsCSVString(boolean withHeader)
	{
		DateFormat dateFomat = DateFormat.getDateInstance(DateFormat.SHORT);

		StringBuffer sb = new StringBuffer();

		if (withHeader)
		{
			sb.append(StringUtils.quote(STRINGS[16])).
				append("").
				append(StringUtils.quote(STRINGS[14])).
				append("").
				append(StringUtils.quote(STRINGS[13])).
				append("").
				append(StringUtils.quote(STRINGS[17])).
				append("").
				append(StringUtils.quote(STRINGS[15])).
				append("\n");
		}

		ArrayList<String> keys = new ArrayList<String>(fRequestStatisticsMap.keySet());

		Collections.sort(keys);

		for (String key : keys)
		{
			RequestStatistics serverStatistics = fRequestStatisticsMap.get(key);

			sb.append(dateFomat.format(getRequestStatisticsDate(key))).
				append("").
				append(serverStatistics.succeededCount).
				append("").
				append(serverStatistics.failedCount).
				append("").
				append(serverStatistics.errorCount).
				append("").
				append(serverStatistics.maxLicenseSessionCount).
				append("\n");
		}

		return sb.toString();
	}

	/**
	 * The all-time scope sums every stored day. Otherwise it walks from days up to 0, so -6 adds
	 * seven days, and a positive value skips the loop and returns 0. Days never seen are created
	 * as zero entries along the way.
	 */
	public int getRequestsSucceededCount(int days)
	{
		int count = 0;

		if (days == SCOPE_OVERALL)
		{
			for (RequestStatistics serverStatistics : fRequestStatisticsMap.values())
			{
				count += serverStatistics.succeededCount;
			}
        }
        else
		for (int day = days; day <= 0; day++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, day);
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			count += serverStatistics.succeededCount;
		}

		return count;
	}

	/**
	 * Increments the counter of the given day under the lock, then schedules a save;
	 * setNeedSaveRequestStatistics takes the same lock again.
	 */
	public void incRequestsSucceededCount(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		synchronized (fRequestStatisticsLock)
		{
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			serverStatistics.succeededCount++;
		}

		setNeedSaveRequestStatistics(true);
	}

	public void incRequestsSucceededCount()
	{
		incRequestsSucceededCount(new Date());
	}

	/**
	 * Same scheme as getRequestsSucceededCount, applied to failed counts.
	 */
	public int getRequestsFailedCount(int days)
	{
		int count = 0;

		if (days == SCOPE_OVERALL)
		{
			for (RequestStatistics serverStatistics : fRequestStatisticsMap.values())
			{
				count += serverStatistics.failedCount;
			}
		}
		else
		for (int day = days; day <= 0; day++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, day);
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			count += serverStatistics.failedCount;
		}

		return count;
	}

	public void incRequestsFailedCount(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		synchronized (fRequestStatisticsLock)
		{
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			serverStatistics.failedCount++;
		}

		setNeedSaveRequestStatistics(true);
	}

	public void incRequestsFailedCount()
	{
		incRequestsFailedCount(new Date());
	}

	/**
	 * Same scheme as getRequestsSucceededCount, applied to error counts.
	 */
	public int getErrorsCount(int days)
	{
		int count = 0;

		if (days == SCOPE_OVERALL)
		{
			for (RequestStatistics serverStatistics : fRequestStatisticsMap.values())
			{
				count += serverStatistics.errorCount;
			}
		}
		else
		for (int day = days; day <= 0; day++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, day);
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			count += serverStatistics.errorCount;
		}

		return count;
	}

	public void incErrorsCount(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		synchronized (fRequestStatisticsLock)
		{
			RequestStatistics serverStatistics = getRequestStatistics(cal);
			serverStatistics.errorCount++;
		}

		setNeedSaveRequestStatistics(true);
	}

	public void incErrorsCount()
	{
		incErrorsCount(new Date());
	}

	/**
	 * Adds one to the day's maximum rather than comparing with a new count as
	 * updateMaxLicenseSessionCount does.
	 */
	public void incMaxLicenseSessionCount(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		synchronized (fRequestStatisticsLock)
		{
			RequestStatistics serverStatistics = getRequestStatistics(cal);
			serverStatistics.maxLicenseSessionCount++;
		}

		setNeedSaveRequestStatistics(true);
	}

	public void incMaxLicenseSessionCount()
	{
		incMaxLicenseSessionCount(new Date());
	}

	/**
	 * Takes the largest daily maximum over the scope; the all-time scope scans every stored day.
	 */
	public int getMaxLicenseSessionCount(int days)
	{
		int maxLicenseSessionCount = 0;

		if (days == SCOPE_OVERALL)
		{
			for (RequestStatistics serverStatistics : fRequestStatisticsMap.values())
			{
				maxLicenseSessionCount = Math.max(maxLicenseSessionCount, serverStatistics.maxLicenseSessionCount);
			}
		}
		else
		for (int day = days; day <= 0; day++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, day);
			RequestStatistics serverStatistics = getRequestStatistics(calendar);
			maxLicenseSessionCount = Math.max(maxLicenseSessionCount, serverStatistics.maxLicenseSessionCount);
		}

		return maxLicenseSessionCount;
	}

	public void updateMaxLicenseSessionCount(int sessionCount)
	{
		updateMaxLicenseSessionCount(sessionCount, Calendar.getInstance());
	}

	/**
	 * Keeps the larger of the stored and given counts for that day, and schedules a save even when
	 * nothing changed.
	 */
	public void updateMaxLicenseSessionCount(int sessionCount, Calendar date)
	{
		synchronized (fRequestStatisticsLock)
		{
			RequestStatistics serverStatistics = getRequestStatistics(date);
			serverStatistics.maxLicenseSessionCount = Math.max(serverStatistics.maxLicenseSessionCount, sessionCount);
		}

		setNeedSaveRequestStatistics(true);
	}

	public int getActiveLicenseSessionCount()
	{
		return fLicensingServer.getLicenseSessionManager().getActiveSessionCount();
	}

	// LicensingStatistics
	//-------------------------------------------------------

	protected Map<String, LicenseStatisticsImpl> fLicenseStatisticsUtilizationMap;
	/**
	 * Per-license usage gauges; current mirrors the session manager's usage count and range end is
	 * the total usage limit.
	 */
	protected Map<String, LicenseStatisticsImpl> fLicenseStatisticsUsageMap;
	/**
	 * Per-license CPU gauges; current is the sum of CPU amounts carried by sessions and range end
	 * is the total CPU limit.
	 */
	protected Map<String, LicenseStatisticsImpl> fLicenseStatisticsCPUMap;
	/**
	 * Per-license memory gauges, kept like the CPU ones but from memory amounts.
	 */
	protected Map<String, LicenseStatisticsImpl> fLicenseStatisticsMemoryMap;

	protected boolean fNeedSaveLicenseStatistics = false;
	protected Timer fNeedSaveLicenseStatisticsTimer;

	/**
	 * Guards all four gauge maps and the license save flag; listeners are called while it is held.
	 */
	private final Object fLicenseStatisticsLock = new Object();

	/**
	 * Created lazily under the lock. Each license with at least one persistent session gets
	 * current set to 1. The loop calls getLicenseUtilizationStatistics, which calls back into this
	 * method; that works because the field is assigned before the loop and the monitor is
	 * reentrant.
	 */
	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsUtilizationMap()
	{
		synchronized (fLicenseStatisticsLock)
		{
			if (fLicenseStatisticsUtilizationMap == null)
			{
				fLicenseStatisticsUtilizationMap = new HashMap();

				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				for (Object session : fLicensingServer.getLicenseSessionManager().getSessions())
				{
					if (((LicenseSessionManager$LicenseSession)session).isPersistent())
					{
						String licenseNumber = ((LicenseSessionManager$LicenseSession)session).getLicenseData().getLicenseNumber();

						LicenseStatisticsImpl statistics = getLicenseUtilizationStatistics(licenseNumber);

						statistics.setCurrent(1);
					}
				}
			}
		}

		return fLicenseStatisticsUtilizationMap;
	}

	/**
	 * Returns null while no server is set. A license seen for the first time gets a zeroed gauge
	 * whose range end is its total copies from license storage, so gauges exist even for numbers
	 * storage does not know.
	 */
	public LicenseStatisticsImpl getLicenseUtilizationStatistics(String licenseNumber)
	{
		LicenseStatisticsImpl licenseStatistics = null;

		if (fLicensingServer == null) return licenseStatistics;

		synchronized (fLicenseStatisticsLock)
		{
			licenseStatistics = getLicenseStatisticsUtilizationMap().get(licenseNumber);

			if (licenseStatistics == null)
			{
				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				licenseStatistics = new LicenseStatisticsImpl(0, 0, 0, 0, 0);

				getLicenseStatisticsUtilizationMap().put(licenseNumber, licenseStatistics);

				licenseStatistics.setRangeEnd(licenseStorageModule.getTotalNumberOfCopies(licenseNumber));
			}
		}

		return licenseStatistics;
	}

	/**
	 * Lazily created like the utilization map; persistent sessions seed current with the session
	 * manager's usage count for their license.
	 */
	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsUsageMap()
	{
		synchronized (fLicenseStatisticsLock)
		{
			if (fLicenseStatisticsUsageMap == null)
			{
				fLicenseStatisticsUsageMap = new HashMap();

				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				for (Object session : fLicensingServer.getLicenseSessionManager().getSessions())
				{
					if (((LicenseSessionManager$LicenseSession)session).isPersistent())
					{
						String licenseNumber = ((LicenseSessionManager$LicenseSession)session).getLicenseData().getLicenseNumber();

						LicenseStatisticsImpl statistics = getLicenseUsageStatistics(licenseNumber);

						statistics.setCurrent(fLicensingServer.getLicenseSessionManager().getUsageCount(licenseNumber));
					}
				}
			}
		}

		return fLicenseStatisticsUsageMap;
	}

	/**
	 * A new gauge takes current from the session manager's usage count and range end from the
	 * total usage limit in storage.
	 */
	public LicenseStatisticsImpl getLicenseUsageStatistics(String licenseNumber)
	{
		LicenseStatisticsImpl licenseStatistics = null;

		if (fLicensingServer == null) return licenseStatistics;

		synchronized (fLicenseStatisticsLock)
		{
			licenseStatistics = getLicenseStatisticsUsageMap().get(licenseNumber);

			if (licenseStatistics == null)
			{
				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				licenseStatistics = new LicenseStatisticsImpl(0, 0, 0, 0, 0);

				getLicenseStatisticsUsageMap().put(licenseNumber, licenseStatistics);

				licenseStatistics.setCurrent(fLicensingServer.getLicenseSessionManager().getUsageCount(licenseNumber));

				licenseStatistics.setRangeEnd(fLicensingServer.getLicenseStorageModule().getTotalUsageLimit(licenseNumber));
			}
		}

		return licenseStatistics;
	}

	/**
	 * Plain lazy creation with no seeding from sessions.
	 */
	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsMemoryMap()
	{
		synchronized (fLicenseStatisticsLock)
		{
			if (fLicenseStatisticsMemoryMap == null)
				fLicenseStatisticsMemoryMap = new HashMap();
		}

		return fLicenseStatisticsMemoryMap;
	}

	/**
	 * A new gauge starts at zero with range end set to the total memory limit from storage.
	 */
	public LicenseStatisticsImpl getLicenseMemoryStatistics(String licenseNumber)
	{
		LicenseStatisticsImpl licenseStatistics = null;

		if (fLicensingServer == null) return licenseStatistics;

		synchronized (fLicenseStatisticsLock)
		{
			licenseStatistics = getLicenseStatisticsMemoryMap().get(licenseNumber);

			if (licenseStatistics == null)
			{
				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				licenseStatistics = new LicenseStatisticsImpl(0, 0, 0, 0, 0);

				getLicenseStatisticsMemoryMap().put(licenseNumber, licenseStatistics);

				licenseStatistics.setRangeEnd(fLicensingServer.getLicenseStorageModule().getTotalMemoryLimit(licenseNumber));
			}
		}

		return licenseStatistics;
	}

	/**
	 * Plain lazy creation with no seeding from sessions.
	 */
	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsCPUMap()
	{
		synchronized (fLicenseStatisticsLock)
		{
			if (fLicenseStatisticsCPUMap == null)
				fLicenseStatisticsCPUMap = new HashMap();
		}

		return fLicenseStatisticsCPUMap;
	}

	/**
	 * A new gauge starts at zero with range end set to the total CPU limit from storage.
	 */
	public LicenseStatisticsImpl getLicenseCPUStatistics(String licenseNumber)
	{
		LicenseStatisticsImpl licenseStatistics = null;

		if (fLicensingServer == null) return licenseStatistics;

		synchronized (fLicenseStatisticsLock)
		{
			licenseStatistics = getLicenseStatisticsCPUMap().get(licenseNumber);

			if (licenseStatistics == null)
			{
				LicenseStorageModule licenseStorageModule = fLicensingServer.getLicenseStorageModule();

				licenseStatistics = new LicenseStatisticsImpl(0, 0, 0, 0, 0);

				getLicenseStatisticsCPUMap().put(licenseNumber, licenseStatistics);

				licenseStatistics.setRangeEnd(fLicensingServer.getLicenseStorageModule().getTotalCPULimit(licenseNumber));
			}
		}

		return licenseStatistics;
	}

	/**
	 * Creates gauges for every license in storage, then reads the saved file, skipping its header
	 * row. Only the saved utilization date, max and overflow and the CPU and memory max and
	 * overflow are restored; range ends and currents come from storage and sessions. A saved 0
	 * date reads back as the epoch rather than null.
	 */
	protected void loadLicenseStatistics()
	{
	// Init first!
	//
		Collection<LicenseStorage$LicenseEntry> entries = fLicensingServer.getLicenseStorageModule().getLicenseStorage().getLicenseEntries("", true);

		for (LicenseStorage$LicenseEntry entry : entries)
		{
			getLicenseUtilizationStatistics(entry.getLicenseNumber());
			getLicenseUsageStatistics(entry.getLicenseNumber());
			getLicenseMemoryStatistics(entry.getLicenseNumber());
			getLicenseCPUStatistics(entry.getLicenseNumber());
		}

		try
		{
			File file = new File(licenseStatisticsFileName);

			if (file.canRead())
			{
				try
				{
					CSVReader reader = new CSVReader(new FileReader(licenseStatisticsFileName));

					try
					{
						String [] nextLine;

						int rowCount = 0;

						while ((nextLine = reader.readNext()) != null)
						{
							if (rowCount > 0)
							{
								String licenseNumber = nextLine[0];

							// Utilization

								LicenseStatisticsImpl utilizationStatistics = getLicenseUtilizationStatistics(licenseNumber);
								// Column indexes follow the layout written with withCurrent false:
								// 1 raw date, 4 and 5 utilization max and overflow, 9 and 10 CPU,
								// 12 and 13 memory. The layout here and in
								// getLicenseStatisticsAsCSVString must change together.
								utilizationStatistics.setDate(!"".equals(nextLine[1]) ? new Date(Long.parseLong(nextLine[1])) : null);
								utilizationStatistics.setMax(Long.parseLong(nextLine[4]));
								utilizationStatistics.setOverflow(Long.parseLong(nextLine[5]));

							// CPU

								LicenseStatisticsImpl cpuStatistics = getLicenseCPUStatistics(licenseNumber);
								cpuStatistics.setMax(Long.parseLong(nextLine[9]));
								cpuStatistics.setOverflow(Long.parseLong(nextLine[10]));

							// Memory

								LicenseStatisticsImpl memoryStatistics = getLicenseMemoryStatistics(licenseNumber);
								memoryStatistics.setMax(Long.parseLong(nextLine[12]));
								memoryStatistics.setOverflow(Long.parseLong(nextLine[13]));
							}

							rowCount++;
						}
					}
					finally
					{
						reader.close();
					}
				}
				catch (Exception e)
				{
					fLicensingServer.getLogger().error(e);
				}
			}
		}
		catch (Exception e)
		{
			fLicensingServer.getLogger().error(e);
		}
	}

	/**
	 * Same deferred scheme as saveRequestStatistics, applied to the gauges under the license lock.
	 */
	protected void saveLicenseStatistics(boolean forced)
	{
		debug(STRINGS[11] + fNeedSaveLicenseStatistics);

		if ((!fNeedSaveLicenseStatistics) && (!forced))
        {
			return;
        }

		setNeedSaveLicenseStatistics(false);

		synchronized (fLicenseStatisticsLock)
		{
			// Written without current columns, which is the layout loadLicenseStatistics reads
			// back by fixed index.
			String statisticsAsCSVString = getLicenseStatisticsAsCSVString(true, false);

			try
			{
				File file = new File(licenseStatisticsFileName);

				try
				{
					OutputStream outputStream = new FileOutputStream(file);

					try
					{
						outputStream.write(statisticsAsCSVString.getBytes());
					}
					finally
					{
						outputStream.close();
					}

					debug(STRINGS[12]);
				}
				catch (Exception e)
				{
					fLicensingServer.getLogger().error(e);
				}
			}
			catch (Exception e)
			{
				fLicensingServer.getLogger().error(e);
			}
		}
	}

	/**
	 * Every optional header cell has a matching optional row cell, so the header and the rows stay
	 * aligned for both settings. Rows follow the key order of the utilization map, which is not
	 * sorted. The usage current is written whether or not withCurrent is set.
	 */
	protected String getLicenseStatisticsAsCSVString(boolean withHeader, boolean withCurrent)
	{
		DateFormat dateFomat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		StringBuffer sb = new StringBuffer();

		if (withHeader)
		{
			sb.append(StringUtils.quote(STRINGS[33])).
				append("").
				append(StringUtils.quote(STRINGS[56])).
				append("").
				append(StringUtils.quote(STRINGS[16])).
				append("");

			if (withCurrent)
            {
				sb.append(StringUtils.quote(STRINGS[52])).
					append("");
            }

			sb.append(StringUtils.quote(STRINGS[51])).
				append("").
				append(StringUtils.quote(STRINGS[48])).
				append("").
				append(StringUtils.quote(STRINGS[50])).
				append("").
				append(StringUtils.quote(STRINGS[43])).
				append("").
				append(StringUtils.quote(STRINGS[49])).
				append("");

			if (withCurrent)
            {
				sb.append(StringUtils.quote(STRINGS[47])).
					append("");
            }

			sb.append(StringUtils.quote(STRINGS[54])).
				append("").
				append(StringUtils.quote(STRINGS[45])).
				append("").
				append(StringUtils.quote(STRINGS[46])).
				append("");

			if (withCurrent)
            {
				sb.append(StringUtils.quote(STRINGS[53])).
					append("");
            }

			sb.append(StringUtils.quote(STRINGS[55])).
				append("").
				append(StringUtils.quote(STRINGS[44])).
				append("").
				append(StringUtils.quote(STRINGS[42])).
				append("\n");
		}

		ArrayList<String> keys = new ArrayList<String>(getLicenseStatisticsUtilizationMap().keySet());

		for (String key : keys)
		{
			sb.append(StringUtils.quote(key));

			LicenseStatisticsImpl utilizationStatistics = getLicenseUtilizationStatistics(key);

			sb.append("").
				append(utilizationStatistics.getDate() != null ? utilizationStatistics.getDate().getTime() : 0).
				append("").
				append(StringUtils.quote(utilizationStatistics.getDate() != null ? dateFomat.format(utilizationStatistics.getDate()) : "")).
				append("");

			if (withCurrent)
            {
				sb.append(utilizationStatistics.getCurrent()).
					append("");
            }

			sb.append(utilizationStatistics.getRangeEnd()).
				append("").
				append(utilizationStatistics.getMax()).
				append("").
				append(utilizationStatistics.getOverflow());

			LicenseStatisticsImpl usageStatistics = getLicenseUsageStatistics(key);

			sb.append("").
				append(usageStatistics.getCurrent()).
				append("").
				append(usageStatistics.getRangeEnd());

			LicenseStatisticsImpl cpuStatistics = getLicenseCPUStatistics(key);

			sb.append("");

			if (withCurrent)
            {
				sb.append(cpuStatistics.getCurrent()).
					append("");
            }

			sb.append(cpuStatistics.getRangeEnd()).
				append("").
				append(cpuStatistics.getMax()).
				append("").
				append(cpuStatistics.getOverflow());

			LicenseStatisticsImpl memoryStatistics = getLicenseMemoryStatistics(key);

			sb.append("");

			if (withCurrent)
            {
				sb.append(memoryStatistics.getCurrent()).
					append("");
            }

			sb.append(memoryStatistics.getRangeEnd()).
				append("").
				append(memoryStatistics.getMax()).
				append("").
				append(memoryStatistics.getOverflow()).
				append("\n");
		}

		return sb.toString();
	}

	/**
	 * Dispatches to the gauge of the requested kind, creating it if needed. A kind not listed in
	 * the switch returns null, and a null kind throws NullPointerException.
	 */
	public LicenseStatistics getLicenseStatistics(LicenseStatistics$LicenseStatisticsType which, String licenseNumber)
	{
		LicenseStatistics licenseStatistics = null;

		synchronized (fLicenseStatisticsLock)
		{
			switch (which)
			{
				case UTILIZATION :

					licenseStatistics = getLicenseUtilizationStatistics(licenseNumber);
					break;

				case USAGE :

					licenseStatistics = getLicenseUsageStatistics(licenseNumber);
					break;

				case MEMORY :

					licenseStatistics = getLicenseMemoryStatistics(licenseNumber);
					break;

				case CPU :

					licenseStatistics = getLicenseCPUStatistics(licenseNumber);
					break;
			}
		}

		return licenseStatistics;
	}

	// SessionManagerListener implementation
	//-------------------------------------------------------

	public void sessionAdded(SessionManager sessionManager, SessionManager$Session session)
	{
		// Utilization current rises by one and gets a fresh date. Usage current is set to the
		// manager's usage count plus one rather than incremented. Memory and CPU add the session's
		// amounts, and a missing or non-numeric amount counts as 0.
		synchronized (fLicenseStatisticsLock)
		{
			String licenseNumber = ((LicenseSessionManager$LicenseSession)session).getLicenseData().getLicenseNumber();

			{
				LicenseStatisticsImpl statistics = getLicenseUtilizationStatistics(licenseNumber);

				statistics.setCurrent(statistics.getCurrent() + 1);
                statistics.setDate(new Date());

				statistics = getLicenseUsageStatistics(licenseNumber);

				statistics.setCurrent(fLicensingServer.getLicenseSessionManager().getUsageCount(licenseNumber) + 1);

				statistics = getLicenseMemoryStatistics(licenseNumber);

				long memoryValue = 0;

				try
				{
					memoryValue = Long.parseLong((String)session.getAttributes().get(STRINGS[84]));
				}
				catch (Exception e) {}

				statistics.setCurrent(statistics.getCurrent() + memoryValue);

				statistics = getLicenseCPUStatistics(licenseNumber);

				long cpuValue = 0;

				try
				{
					cpuValue = Long.parseLong((String)session.getAttributes().get(STRINGS[83]));
				}
				catch (Exception e) {}

				statistics.setCurrent(statistics.getCurrent() + cpuValue);
			}

			setNeedSaveLicenseStatistics(true);

			fireLicenseStatisticsChanged(licenseNumber);
		}
	}

	public void sessionRemoved(SessionManager sessionManager, SessionManager$Session session)
	{
		// Returns when no server is set; getters would return null without it.
		if (fLicensingServer == null) return;

		// Undoes the utilization, memory and CPU parts of sessionAdded. The usage gauge is not
		// touched on removal.
		synchronized (fLicenseStatisticsLock)
		{
			String licenseNumber = ((LicenseSessionManager$LicenseSession)session).getLicenseData().getLicenseNumber();

			{
				LicenseStatisticsImpl statistics = getLicenseUtilizationStatistics(licenseNumber);

				statistics.setCurrent(statistics.getCurrent() - 1);
                statistics.setDate(new Date());

				statistics = getLicenseMemoryStatistics(licenseNumber);

				long memoryValue = 0;

				try
				{
					memoryValue = Long.parseLong((String)session.getAttributes().get(STRINGS[84]));
				}
				catch (Exception e) {}

				statistics.setCurrent(statistics.getCurrent() - memoryValue);

				statistics = getLicenseCPUStatistics(licenseNumber);

				long cpuValue = 0;

				try
				{
					cpuValue = Long.parseLong((String)session.getAttributes().get(STRINGS[83]));
				}
				catch (Exception e) {}

				statistics.setCurrent(statistics.getCurrent() - cpuValue);
			}

			setNeedSaveLicenseStatistics(true);

			fireLicenseStatisticsChanged(licenseNumber);
		}
	}

	public void sessionUpdated(SessionManager sessionManager, SessionManager$Session session, int what)
	{
	}

	public void sessionExpired(SessionManager sessionManager, SessionManager$Session session)
	{
	}

	// LicenseStorageListener implementation
	//-------------------------------------------------------

	public void beforeLicenseStorageLoad (LicenseStorage licenseStorage)
	{
	}
	public void licenseStorageLoaded (LicenseStorage licenseStorage, boolean succeeded)
	{
	}
	public void beforeLicenseStorageSave (LicenseStorage licenseStorage)
	{
	}
	public void licenseStorageSaved (LicenseStorage licenseStorage, boolean succeeded)
	{
	}

	/**
	 * Refreshes the range ends of all four gauges for the entry and, when the entry is
	 * supplemental for its main license, for the main license too. The update calls sit on the
	 * left of || so all four run. A save is always scheduled, while listeners hear only when some
	 * gauge changed.
	 */
	public void licenseEntryAdded (LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		boolean needToSave = false;

		needToSave = updateRangeEndForUtilizationLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForUsageLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForMemoryLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForCPULicenseStatistics(licenseStorage, changedEntry) || needToSave;

		setNeedSaveLicenseStatistics(true);

		if (needToSave)
        {
			fireLicenseStatisticsChanged(changedEntry.getLicenseNumber());
        }
	}

	/**
	 * Same refresh as licenseEntryAdded.
	 */
	public void licenseEntryUpdated (LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		boolean needToSave = false;

		needToSave = updateRangeEndForUtilizationLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForUsageLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForMemoryLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForCPULicenseStatistics(licenseStorage, changedEntry) || needToSave;

		setNeedSaveLicenseStatistics(true);

		if (needToSave)
        {
			fireLicenseStatisticsChanged(changedEntry.getLicenseNumber());
        }
	}

	/**
	 * Same refresh; only license numbers still found in storage are touched.
	 */
	public void licenseEntryRemoved (LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		boolean needToSave = false;

		needToSave = updateRangeEndForUtilizationLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForUsageLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForMemoryLicenseStatistics(licenseStorage, changedEntry) || needToSave;
		needToSave = updateRangeEndForCPULicenseStatistics(licenseStorage, changedEntry) || needToSave;

		setNeedSaveLicenseStatistics(true);

		if (needToSave)
        {
			fireLicenseStatisticsChanged(changedEntry.getLicenseNumber());
        }
	}

	private boolean updateRangeEndForUtilizationLicenseStatistics(LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		synchronized (fLicenseStatisticsLock)
		{
			boolean res;

			res = updateRangeEndForUtilizationLicenseStatistics(licenseStorage, changedEntry.getLicenseNumber());

			// The main license is refreshed as well only when the entry reports itself
			// supplemental for the main entry found in storage.
			if (changedEntry.isSupplementalFor(licenseStorage.getLicenseEntryForLicenseNumber(changedEntry.getMainLicenseNumber())))
				res = updateRangeEndForUtilizationLicenseStatistics(licenseStorage, changedEntry.getMainLicenseNumber()) || res;

			return res;
		}
	}

	/**
	 * Sets range end to the storage total of copies and clears overflow once it no longer exceeds
	 * the new range end. Overflow 6 with copies raised to 10 is cleared; with 5 copies it stays.
	 * Clearing also counts as a change, even when overflow was already 0.
	 */
	private boolean updateRangeEndForUtilizationLicenseStatistics(LicenseStorage licenseStorage, String licenseNumber)
	{
		boolean res = false;

		if (licenseStorage.getLicenseEntryForLicenseNumber(licenseNumber) != null)
		{
			LicenseStatisticsImpl statistics = getLicenseUtilizationStatistics(licenseNumber);

			int totalNumberOfCopies = fLicensingServer.getLicenseStorageModule().getTotalNumberOfCopies(licenseNumber);

			res = totalNumberOfCopies != statistics.getRangeEnd();

			statistics.setRangeEnd(totalNumberOfCopies);

			if (statistics.getOverflow() <= statistics.getRangeEnd())
			{
				statistics.setOverflow(0);
				res = true;
			}
		}

		return res;
	}

	private boolean updateRangeEndForUsageLicenseStatistics(LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		synchronized (fLicenseStatisticsLock)
		{
			boolean res;

			res = updateRangeEndForUsageLicenseStatistics(licenseStorage, changedEntry.getLicenseNumber());

			if (changedEntry.isSupplementalFor(licenseStorage.getLicenseEntryForLicenseNumber(changedEntry.getMainLicenseNumber())))
				res = updateRangeEndForUsageLicenseStatistics(licenseStorage, changedEntry.getMainLicenseNumber()) || res;

			return res;
		}
	}

	/**
	 * Same rule against the total usage limit.
	 */
	private boolean updateRangeEndForUsageLicenseStatistics(LicenseStorage licenseStorage, String licenseNumber)
	{
		boolean res = false;

		if (licenseStorage.getLicenseEntryForLicenseNumber(licenseNumber) != null)
		{
			LicenseStatisticsImpl statistics = getLicenseUsageStatistics(licenseNumber);

			int totalUsageLimit = fLicensingServer.getLicenseStorageModule().getTotalUsageLimit(licenseNumber);

			res = totalUsageLimit != statistics.getRangeEnd();
			statistics.setRangeEnd(totalUsageLimit);

			if (statistics.getOverflow() <= statistics.getRangeEnd())
			{
				statistics.setOverflow(0);
				res = true;
			}
		}

		return res;
	}

	private boolean updateRangeEndForMemoryLicenseStatistics(LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		synchronized (fLicenseStatisticsLock)
		{
			boolean res;

			res = updateRangeEndForMemoryLicenseStatistics(licenseStorage, changedEntry.getLicenseNumber());

			if (changedEntry.isSupplementalFor(licenseStorage.getLicenseEntryForLicenseNumber(changedEntry.getMainLicenseNumber())))
				res = updateRangeEndForMemoryLicenseStatistics(licenseStorage, changedEntry.getMainLicenseNumber()) || res;

			return res;
		}
	}

	/**
	 * Same rule against the total memory limit, held as a long.
	 */
	private boolean updateRangeEndForMemoryLicenseStatistics(LicenseStorage licenseStorage, String licenseNumber)
	{
		boolean res = false;

		if (licenseStorage.getLicenseEntryForLicenseNumber(licenseNumber) != null)
		{
			LicenseStatisticsImpl statistics = getLicenseMemoryStatistics(licenseNumber);

			long totalMemoryLimit = fLicensingServer.getLicenseStorageModule().getTotalMemoryLimit(licenseNumber);

			res = totalMemoryLimit != statistics.getRangeEnd();
			statistics.setRangeEnd(totalMemoryLimit);

			if (statistics.getOverflow() <= statistics.getRangeEnd())
			{
				statistics.setOverflow(0);
				res = true;
			}
		}

		return res;
	}

	private boolean updateRangeEndForCPULicenseStatistics(LicenseStorage licenseStorage, LicenseStorage$LicenseEntry changedEntry)
	{
		synchronized (fLicenseStatisticsLock)
		{
			boolean res;

			res = updateRangeEndForCPULicenseStatistics(licenseStorage, changedEntry.getLicenseNumber());

			if (changedEntry.isSupplementalFor(licenseStorage.getLicenseEntryForLicenseNumber(changedEntry.getMainLicenseNumber())))
				res = updateRangeEndForCPULicenseStatistics(licenseStorage, changedEntry.getMainLicenseNumber()) || res;

			return res;
		}
	}

	/**
	 * Same rule against the total CPU limit.
	 */
	private boolean updateRangeEndForCPULicenseStatistics(LicenseStorage licenseStorage, String licenseNumber)
	{
		boolean res = false;

		if (licenseStorage.getLicenseEntryForLicenseNumber(licenseNumber) != null)
		{
			LicenseStatisticsImpl statistics = getLicenseCPUStatistics(licenseNumber);

			int cpuTotalLimit = fLicensingServer.getLicenseStorageModule().getTotalCPULimit(licenseNumber);

			res = cpuTotalLimit != statistics.getRangeEnd();
			statistics.setRangeEnd(cpuTotalLimit);

			if (statistics.getOverflow() <= statistics.getRangeEnd())
			{
				statistics.setOverflow(0);
				res = true;
			}
		}

		return res;
	}

	public boolean isNeedSaveLicenseStatistics()
	{
		return fNeedSaveLicenseStatistics;
	}

	/**
	 * Same timer scheme as setNeedSaveRequestStatistics under the license lock, except that every
	 * call is logged, including those that change nothing.
	 */
	public void setNeedSaveLicenseStatistics(boolean need)
    {
		synchronized (fLicenseStatisticsLock)
		{
			debug(STRINGS[58] + need);

			if (fNeedSaveLicenseStatistics != need)
			{
				fNeedSaveLicenseStatistics = need;

				if (fNeedSaveLicenseStatisticsTimer != null)
				{
					fNeedSaveLicenseStatisticsTimer.cancel();
					fNeedSaveLicenseStatisticsTimer = null;
				}

				if (fNeedSaveLicenseStatistics)
				{
					fNeedSaveLicenseStatisticsTimer = new Timer();

					fNeedSaveLicenseStatisticsTimer.schedule(new TimerTask()
						{
							public void run()
							{
								saveLicenseStatistics(false);
							}
						},
						1000 * 60);
				}
			}
		}
    }

	/**
	 * Copy-on-write list: add and remove publish a new Vector, so fireLicenseStatisticsChanged can
	 * iterate its snapshot without locking.
	 */
	protected transient Vector<LicensingStatisticsListener> fLicensingStatisticsListeners;

	/**
	 * Synchronized on the module instance, not on either statistics lock; a listener already
	 * present is not added twice.
	 */
	public synchronized void addLicensingStatisticsListener(LicensingStatisticsListener listener)
	{
		Vector<LicensingStatisticsListener> targets = fLicensingStatisticsListeners == null ? new Vector<LicensingStatisticsListener>(2) :
			(Vector<LicensingStatisticsListener>)fLicensingStatisticsListeners.clone();

		if (!targets.contains(listener))
		{
			targets.addElement(listener);

			fLicensingStatisticsListeners = targets;
		}
	}

	public synchronized void removeLicensingStatisticsListener(LicensingStatisticsListener listener)
	{
		if (fLicensingStatisticsListeners != null && fLicensingStatisticsListeners.contains(listener))
		{
			Vector<LicensingStatisticsListener> targets = (Vector<LicensingStatisticsListener>)fLicensingStatisticsListeners.clone();

			targets.removeElement(listener);

			fLicensingStatisticsListeners = targets;
		}
	}

	/**
	 * Reads the field once so a concurrent add or remove, which swaps in a new Vector, cannot
	 * disturb this loop. Listeners run on the caller's thread, often while fLicenseStatisticsLock
	 * is held.
	 */
	protected void fireLicenseStatisticsChanged(String licenseNumber)
	{
		if (fLicensingStatisticsListeners != null)
		{
			Vector<LicensingStatisticsListener> listeners = fLicensingStatisticsListeners;

			int count = listeners.size();

			for (int i = 0; i < count; i++)
			{
				listeners.elementAt(i).licenseStatisticsChanged(this, licenseNumber);
			}
		}
	}

	/**
	 * One day's request counters, stored under the day key in fRequestStatisticsMap.
	 */
	protected static class RequestStatistics
	{
		public int succeededCount;
		public int failedCount;
		public int errorCount;
		public int maxLicenseSessionCount;
	}

	/**
	 * One logged service call. date is when the call ended and duration in milliseconds reaches
	 * back to its start; ordering is by date.
	 */
	public static class StatisticsEntry implements Cloneable, Comparable
	{
	    public String name;
		public String sessionID;
		public Date date;
		public String product;
		public String productEdition;
		public int productMajorVersion;
		public int productMinorVersion;
		public String userName;
		public String hostName;
		public String ipAddress;
		public String licenseNumber;
		public int licensingServiceResult;
		public String description;
		public String ticket;
		public long duration;
		public long userHashCode;

		public StatisticsEntry() {}

		/**
		 * Stamps the current time. With attributes present, a missing duration or version throws
		 * NumberFormatException, and a missing user hash stays 0.
		 */
		public StatisticsEntry(String name, LicenseData licenseData, Map attributes, int licensingServiceResult, String description)
	    {
	        super();

	        this.name = name;
			this.date = new Date();
			this.userName = licenseData.getUserName();
			this.hostName = licenseData.getHostName();
			this.ipAddress = licenseData.getIpAddress();
			this.licenseNumber = licenseData.getLicenseNumber();
			this.licensingServiceResult = licensingServiceResult;
	    	this.description = description;

			if (attributes != null)
			{
				sessionID = (String)attributes.get(LicensingServerSupport.SESSION_ID_ATTRIBUTE_NAME);
				duration = Long.parseLong((String)attributes.get(LicensingServerSupport.SESSION_DURATION_ATTRIBUTE_NAME));

				product = (String)attributes.get(LicensingServerSupport.SESSION_PRODUCT_ATTRIBUTE_NAME);
				productEdition = (String)attributes.get(LicensingServerSupport.SESSION_PRODUCTEDITION_ATTRIBUTE_NAME);

				productMajorVersion = Integer.parseInt((String)attributes.get(LicensingServerSupport.SESSION_PRODUCTMAJORVERSION_ATTRIBUTE_NAME));
				productMinorVersion = Integer.parseInt((String)attributes.get(LicensingServerSupport.SESSION_PRODUCTMINORVERSION_ATTRIBUTE_NAME));

				String userHashCode2 = (String)attributes.get(LicensingServerSupport.SESSION_USER_HASHCODE_ATTRIBUTE_NAME);
				userHashCode = userHashCode2 != null ? Long.parseLong(userHashCode2) : 0;
			}
	    }

	    public Date startDate()
	    {
			return new Date(date.getTime() - duration);
	    }

	    /**
	     * A stored hash of 0 means none was given, so one is computed from user name, host name
	     * and IP address.
	     */
	    public long getUserHashCode()
	    {
			return userHashCode != 0 ? userHashCode : StringUtils.combinedHashCode(new String[] { userName, hostName, ipAddress });
	    }

	    /**
	     * Column order must match toCSVString and fromValues.
	     */
	    public static String getCSVHeader(boolean withSessionID)
	    {
			StringBuilder header = new StringBuilder();

			if (withSessionID)
            {
				header.append(StringUtils.quote(TextConstants.getText("csv_column_sessionid"))).
					append(BuildConstants.COLSEP);
            }

			header.append(StringUtils.quote(TextConstants.getText("csv_column_result"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_datetime_raw"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_datetime"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_duration"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_name"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_product"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_productedition"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_majorversion"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_minorversion"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_username"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_hostname"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_ipaddress"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_userhashcode"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_licensenumber"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_result_code"))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(TextConstants.getText("csv_column_description")));

			return header.toString();
	    }

		/**
		 * Writes 17 columns with the session id, or 16 without it. The result appears twice, as a
		 * display name and as a code, and the date appears twice, as raw milliseconds and
		 * formatted. The ticket is not written.
		 */
		public String toCSVString(boolean withSessionID)
		{
			StringBuilder sb = new StringBuilder();

			if (withSessionID)
            {
				sb.append(sessionID).
					append(BuildConstants.COLSEP);
            }

			sb.append(getLicensingServiceResultName(licensingServiceResult)).
				append(BuildConstants.COLSEP).
				append(date.getTime()).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(CalendarUtil.formatDate(date))).
				append(BuildConstants.COLSEP).
				append(Click64TextUtils.getTimeString(duration, false)).
				append(BuildConstants.COLSEP).
				append(name).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(product)).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(productEdition)).
				append(BuildConstants.COLSEP).
				append(productMajorVersion).
				append(BuildConstants.COLSEP).
				append(productMinorVersion).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(userName)).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(hostName)).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(ipAddress)).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(StringUtils.longToHexString(getUserHashCode(), 16))).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(licenseNumber)).
				append(BuildConstants.COLSEP).
				append(licensingServiceResult).
				append(BuildConstants.COLSEP).
				append(StringUtils.quote(description));

			return sb.toString();
		}

		/**
		 * Expects the session id layout of toCSVString. The result name and formatted date are
		 * skipped, and the raw milliseconds are used instead. Rows with fewer than 17 values are
		 * read as having no user hash column. It always returns true, and short or malformed rows
		 * throw.
		 */
		public boolean fromValues(String[] values)
		{
			int index = 0;

			sessionID = values[index++];
			index++;

			date = new Date(Long.parseLong(values[index++]));
			index++;
			duration = Click64TextUtils.getTimeMilliSeconds(values[index++]);
			name = values[index++];

			product = values[index++];
			productEdition = values[index++];

			productMajorVersion = Integer.parseInt(values[index++]);
			productMinorVersion = Integer.parseInt(values[index++]);

			userName = values[index++];
			hostName = values[index++];
			ipAddress = values[index++];

			if (values.length >= 17)
			{
				userHashCode = StringUtils.parseHexFormatedLong(values[index++]);
			}

			licenseNumber = values[index++];

			licensingServiceResult = Integer.parseInt(values[index++]);
			description = values[index++];

			return true;
		}

		/**
		 * Copies field by field with a new Date, so shifting the clone's date leaves the original
		 * untouched. The ticket is not copied.
		 */
		public Object clone() throws CloneNotSupportedException
		{
			StatisticsEntry entry = new StatisticsEntry();

			entry.sessionID = sessionID;
			entry.date = new Date(date.getTime());

			entry.product = product;
			entry.productEdition = productEdition;

			entry.productMajorVersion = productMajorVersion;
			entry.productMinorVersion = productMinorVersion;

			entry.userName = userName;
			entry.hostName = hostName;
			entry.ipAddress = ipAddress;
			entry.userHashCode = userHashCode;

			entry.licenseNumber = licenseNumber;
			entry.name = name;
			entry.duration = duration;
			entry.licensingServiceResult = licensingServiceResult;
			entry.description = description;

			return entry;
		}

		/**
		 * Orders by date; comparing with any other type throws ClassCastException.
		 */
		public int compareTo(Object o)
		{
			return date.compareTo(((StatisticsEntry)o).date);
		}
	}

	/**
	 * Called with the license number whose gauges changed, after the change has been made.
	 */
	public interface LicensingStatisticsListener
	{
		public void licenseStatisticsChanged(LicensingStatisticsModule licensingStatisticsModule, String licenseNumber);
	}

	/**
	 * Far-future end time given to requests that were never released after the server started,
	 * making them look open through every later sample. It is computed once at class load, so its
	 * other fields come from that moment.
	 */
	static Calendar fFakeUnlockDate;

	static
	{
		fFakeUnlockDate = GregorianCalendar.getInstance();

		fFakeUnlockDate.set(Calendar.YEAR, 2100);
	}

	/**
	 * Logs get-license results that succeeded, failed or required payment, always with the
	 * "succeeded_nc" text, and returns an empty RuleResult.
	 */
	private class GetLicenseRule extends BasicRule
	{

		public RuleResult process(Object parameter, Map arguments)
	    {
			LicensingServiceResult licensingServiceResult = (LicensingServiceResult)parameter;

			if (licensingServiceResult.getResult() == LicensingServiceResult.RESULT_SUCCEEDED ||
				licensingServiceResult.getResult() == LicensingServiceResult.RESULT_FAILED ||
				licensingServiceResult.getResult() == LicensingServiceResult.RESULT_PAYMENT_REQUIRED)
			{
				logStatisticsEntry
					(
						LicenseServerConstants.SERVICE_ID_GET_LICENSE,
						licensingServiceResult.getLicenseData(),
						(Map)arguments.get(LicensingRuleEngineCreator.ARGUMENT_ATTRIBUTES),
						licensingServiceResult,
						TextConstants.getText("succeeded_nc")
					);
			}

			return new RuleResult(null);
	    }

	}

	/**
	 * Logs only successful license lock releases.
	 */
	private class LicenseLockReleasedRule extends BasicRule
	{

		public RuleResult process(Object parameter, Map arguments)
	    {
			LicensingServiceResult licensingServiceResult = (LicensingServiceResult)parameter;

			if (licensingServiceResult.getResult() == LicensingServiceResult.RESULT_SUCCEEDED)
			{
				logStatisticsEntry
					(
						LicenseServerConstants.SERVICE_ID_RELEASE_LICENSELOCK,
						licensingServiceResult.getLicenseData(),
						(Map)arguments.get(LicensingRuleEngineCreator.ARGUMENT_ATTRIBUTES),
						licensingServiceResult,
						"License lock released"
					);
			}

			return new RuleResult(null);
	    }

	}

	/**
	 * Logs only results where all licenses were released.
	 */
	private class ServiceReleasedRule extends BasicRule
	{

		public RuleResult process(Object parameter, Map arguments)
	    {
			LicensingServiceResult licensingServiceResult = (LicensingServiceResult)parameter;

			if (licensingServiceResult.getResult() == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED)
			{
				logStatisticsEntry
					(
						LicenseServerConstants.SERVICE_ID_RELEASE_SERVICE,
						licensingServiceResult.getLicenseData(),
						(Map)arguments.get(LicensingRuleEngineCreator.ARGUMENT_ATTRIBUTES),
						licensingServiceResult,
						"Service released"
					);
			}

			return new RuleResult(null);
	    }

	}

	/**
	 * Logs only failed or payment-required lock requests, always with the "Payment required" text.
	 */
	private class LicenselockObtainedRule extends BasicRule
	{

		public RuleResult process(Object parameter, Map arguments)
	    {
			LicensingServiceResult licensingServiceResult = (LicensingServiceResult)parameter;

			if (licensingServiceResult.getResult() == LicensingServiceResult.RESULT_FAILED ||
				licensingServiceResult.getResult() == LicensingServiceResult.RESULT_PAYMENT_REQUIRED)
			{
				logStatisticsEntry
					(
						LicenseServerConstants.SERVICE_ID_OBTAIN_LICENSELOCK,
						licensingServiceResult.getLicenseData(),
						(Map)arguments.get(LicensingRuleEngineCreator.ARGUMENT_ATTRIBUTES),
						licensingServiceResult,
						"Payment required"
					);
			}

			return new RuleResult(null);
	    }

	}

	// First step of restoring a masked text: a single character gets an extra mask.
	private static char[] toChars(String s)
	{
		char[] cs = s.toCharArray();

		// Only single-character texts get this extra step; all other lengths pass through
		// unchanged.
		if (cs.length == 1)
		{
			cs[0] ^= 0x3e;
		}

		return cs;
	}

	// Second step of restoring a masked text: every character is unmasked by its position.
	private static String unmask(char[] cs)
	{
		// Each character is combined by XOR with one of five fixed values chosen by its position
		// modulo 5. The result is interned, so equal texts share one instance.
		for (int i = 0; i < cs.length; i++)
		{
			int mask;

			switch (i % 5)
			{
				case 0 :
					mask = 44;
					break;
				case 1 :
					mask = 95;
					break;
				case 2 :
					mask = 120;
					break;
				case 3 :
					mask = 78;
					break;
				default :
					mask = 62;
					break;
			}

			cs[i] = (char)(cs[i] ^ mask);
		}

		return new String(cs).intern();
	}
}
