/*
 * Gson model of a fare rule tying a fare id to an origin, a destination, a contains id and a
 * route. Equality and order go by id only, as in Agency. The nested Attributes holds the priced
 * side of a fare, linked back by fareId.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class Fare implements Comparable<Fare>
{
	@SerializedName( "fare_id" )
	public String id;

	@SerializedName( "origin_id" )
	public String originId;

	@SerializedName( "destination_id" )
	public String destinationId;

	@SerializedName( "contains_id" )
	public String containsId;

	@SerializedName( "route_id" )
	public String routeId;

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == null || !( obj instanceof Fare ) )
		{
			return false;
		}
		return id.equals( ( ( Fare ) obj ).id );
	}

	@Override
	public int hashCode()
	{
		// Fares equal by id hash alike.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public int compareTo( Fare other )
	{
		if ( other == null )
			return 1;
		return id.compareTo( other.id );
	}

	public static class Attributes
	{
		@SerializedName( "fare_id" )
		public String fareId;

		/**
		 * Read as a double; Transit.getRouteCost returns this value for its first route.
		 */
		@SerializedName( "price" )
		public double price;

		@SerializedName( "currency_type" )
		public String currencyType;

		@SerializedName( "payment_method" )
		public String paymentMethod;

		@SerializedName( "transfers" )
		public String transfers;

		@SerializedName( "transfer_duration" )
		public String transferDuration;
	}
}
