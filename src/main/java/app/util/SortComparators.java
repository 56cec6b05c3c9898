/*
 * Orders installed apps for display by label, by size or by last update time, each in ascending
 * and descending form. Each comparator is a stateless shared instance that can be handed straight
 * to a sort.
 */
package app.util;

import java.util.Comparator;

/**
 * Comparators over PackageUtils.InstalledApp. Each descending variant swaps the operands of its
 * ascending twin instead of negating the result.
 */
public class SortComparators {
	public static final Comparator<PackageUtils.InstalledApp> byNameAscending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			// String.compareTo is case sensitive and puts uppercase letters before lowercase ones,
			// e.g. "Zoo" comes before "apple".
			return o1.getLabel().compareTo(o2.getLabel());
		}
	};

	public static final Comparator<PackageUtils.InstalledApp> byNameDescending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			return o2.getLabel().compareTo(o1.getLabel());
		}
	};

	public static final Comparator<PackageUtils.InstalledApp> bySizeAscending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			// Long.compareTo gives the sign without subtracting, so large sizes can't overflow
			// into a wrong order.
			return Long.valueOf(o1.getSize()).compareTo(o2.getSize());
		}
	};

	public static final Comparator<PackageUtils.InstalledApp> bySizeDescending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			return Long.valueOf(o2.getSize()).compareTo(o1.getSize());
		}
	};

	public static final Comparator<PackageUtils.InstalledApp> byTimeAscending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			// Compares packageInfo.lastUpdateTime, so the oldest update comes first here.
			return Long.valueOf(o1.packageInfo.lastUpdateTime).compareTo(o2.packageInfo.lastUpdateTime);
		}
	};

	public static final Comparator<PackageUtils.InstalledApp> byTimeDescending = new Comparator<PackageUtils.InstalledApp>() {
		@Override
		public int compare(PackageUtils.InstalledApp o1, PackageUtils.InstalledApp o2) {
			return Long.valueOf(o2.packageInfo.lastUpdateTime).compareTo(o1.packageInfo.lastUpdateTime);
		}
	};
}
