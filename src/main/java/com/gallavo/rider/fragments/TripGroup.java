/*
 * Keeps a list of trips with no duplicates, along with a count per transport mode, and can sort
 * that list in place. addTrips updates the list and the mode map together, and clear empties both.
 * Only non-generic trips raise their mode's count, but a generic trip still adds its mode with a
 * count of zero. sort orders by cost, arrival or departure time; with NONE it puts transit trips
 * first and orders the rest by arrival. The open flag is kept separately and has no effect on the
 * trips.
 */
package com.gallavo.rider.fragments;

import com.gallavo.rider.adapters.RideListAdapter;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TripGroup
{
	private List<GallaVoTrip> mTrips;
	private boolean mIsOpen;
	private HashMap<TransportMode, Integer> mModeCounts;

	public TripGroup()
	{
		mTrips = new ArrayList<GallaVoTrip>();
		mIsOpen = false;
		mModeCounts = new HashMap<TransportMode, Integer>();
	}

	public void sort(final RideListAdapter.SortType sort)
	{
		Collections.sort(mTrips, new Comparator<GallaVoTrip>()
		{
			@Override
			public int compare(GallaVoTrip lhs, GallaVoTrip rhs)
			{
				int ret = 0;

				// if not sorted, we put transit at the top of the list
				if (sort == RideListAdapter.SortType.NONE)
				{
					if (lhs.isTransit() && !rhs.isTransit())
					{
						return -1;
					}
					else if (!lhs.isTransit() && rhs.isTransit())
					{
						return 1;
					}
				}

				switch (sort)
				{
					case COST:
						// try to parse the double, or just take the string compare
						try
						{
							double d1 = Double.parseDouble(rhs.getCost().substring(rhs.getCost().indexOf('$') + 1));
							double d0 = Double.parseDouble(lhs.getCost().substring(lhs.getCost().indexOf('$') + 1));

							// Reads the text after the first '$' (or the whole string if there is
							// none) and puts the cheaper trip first: "$4.50" against "$12" gives
							// d0 = 4.5 and d1 = 12, so -1, and the $4.50 trip comes first.
							ret = d1 > d0 ? -1 : (d1 < d0 ? 1 : 0);
						}
						catch (NumberFormatException | StringIndexOutOfBoundsException nfe)
						{
							// Compares rhs to lhs, so unparsable costs end up in reverse string
							// order.
							ret = rhs.getCost().compareTo(lhs.getCost());
						}
						break;
					case ARRIVAL:
					case NONE:
						// For NONE this is reached only when both trips are transit or both are
						// not, so each part is ordered by arrival.
						ret = Long.compare(time(lhs.getArrival()), time(rhs.getArrival()));
						break;
					case DEPARTURE:
						ret = Long.compare(time(lhs.getDeparture()), time(rhs.getDeparture()));
						break;
				}

				return ret;
			}
		});
	}

	/** A shown clock time ("9:50 AM") as a time of day; text that is no time comes first. */
	private static long time(String text)
	{
		try
		{
			// Uses the default locale's short time pattern; a parsed time falls on the epoch day,
			// so results compare as times of day only.
			return DateFormat.getTimeInstance(DateFormat.SHORT).parse(text.trim()).getTime();
		}
		catch (ParseException e)
		{
			return Long.MIN_VALUE;
		}
	}

	public int getCount()
	{
		return mTrips == null ? 0 : mTrips.size();
	}

	public int getModeCount(TransportMode mode)
	{
		return (mModeCounts != null) && mModeCounts.containsKey(mode) ? mModeCounts.get(mode) : 0;
	}

	public List<GallaVoTrip> getTrips()
	{
		return mTrips;
	}

	public HashMap<TransportMode, Integer> getTransportModeCounts()
	{
		return mModeCounts;
	}

	public void addTrips(GallaVoTrip trip)
	{
		// Uses equals, so a duplicate trip is ignored and the counts stay unchanged.
		if (!mTrips.contains(trip))
		{
			mTrips.add(trip);

			TransportMode mode = trip.getMode();
			// A generic trip adds 0 yet still creates its key: adding only generic bus trips gives
			// getModeCount 0, but the mode still appears in getTransportModeCounts.
			int adder = trip.isGeneric() ? 0 : 1;

			if (!mModeCounts.containsKey(mode))
			{
				mModeCounts.put(mode, adder);
			}
			else
			{
				mModeCounts.put(mode, mModeCounts.get(mode) + adder);
			}
		}
	}

	public boolean isOpen()
	{
		return mIsOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.mIsOpen = isOpen;
	}

	public void clear()
	{
		// Empties both together so the counts keep matching the list.
		mTrips.clear();
		mModeCounts.clear();
	}
}
