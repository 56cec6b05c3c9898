package app.util;

import java.util.Comparator;

/**
 * Comparators over AppList.InstalledApp. Each descending variant swaps the operands of its
 * ascending twin instead of negating the result.
 */
public class SortComparators {
	public static final Comparator<AppList.InstalledApp> byNameAscending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			// Uses String.compareTo, which is case-sensitive, so uppercase labels sort before
			// lowercase ones. A null label throws.
			return o1.getLabel().compareTo(o2.getLabel());
		}
	};

	public static final Comparator<AppList.InstalledApp> byNameDescending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			return o2.getLabel().compareTo(o1.getLabel());
		}
	};

	public static final Comparator<AppList.InstalledApp> bySizeAscending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			// Boxing and calling compareTo avoids the overflow that subtracting two longs and
			// casting the difference to int could cause.
			return Long.valueOf(o1.getSize()).compareTo(o2.getSize());
		}
	};

	public static final Comparator<AppList.InstalledApp> bySizeDescending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			return Long.valueOf(o2.getSize()).compareTo(o1.getSize());
		}
	};

	public static final Comparator<AppList.InstalledApp> byTimeAscending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			// PackageInfo.lastUpdateTime is in epoch milliseconds, so this orders apps by their
			// last install or update.
			return Long.valueOf(o1.packageInfo.lastUpdateTime).compareTo(o2.packageInfo.lastUpdateTime);
		}
	};

	public static final Comparator<AppList.InstalledApp> byTimeDescending = new Comparator<AppList.InstalledApp>() {
		@Override
		public int compare(AppList.InstalledApp o1, AppList.InstalledApp o2) {
			return Long.valueOf(o2.packageInfo.lastUpdateTime).compareTo(o1.packageInfo.lastUpdateTime);
		}
	};
}
