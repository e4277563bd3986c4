/*
 * Gson models for a meetup as returned by the server: the creator, the list of participants, the
 * meetup details with start and end coordinates, and an id. Every value is copied straight from
 * JSON; nothing is derived.
 */
package com.gallavo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Classes to model a Meetup
 */
public class Meetup {
    @SerializedName("creator")
    public Participant creator;
    @SerializedName("participants")
    public ArrayList<Participant> participants;
    /**
     * The JSON key "meetup" maps to details, and "provider_id" maps to id.
     */
    @SerializedName("meetup")
    public MeetupDetails details;
    @SerializedName("provider_id")
    public String id;

    /**
     * One person in a meetup. Declined, opened, departed and accepted arrive as strings rather
     * than booleans, so callers must interpret them.
     */
    public static class Participant {
        @SerializedName("declined")
        public String declined;
        @SerializedName("name")
        public String name;
        @SerializedName("opened")
        public String opened;
        @SerializedName("state")
        public String state;
        @SerializedName("participant_num")
        public int participant_num;
        @SerializedName("departed")
        public String departed;
        @SerializedName("user_id")
        public int user_id;
        @SerializedName("accepted")
        public String accepted;
        @SerializedName("icon")
        public String icon;
        @SerializedName("phone")
        public String phone;
    }

    public static class MeetupDetails {
        @SerializedName("coordinates")
        public Coordinates coordinates;
        @SerializedName("meetup_date")
        public String meetup_date;
        @SerializedName("date_created")
        public String date_created;
        @SerializedName("description")
        public String description;
    }

    public static class Coordinates {
        @SerializedName("start")
        public Location start;
        @SerializedName("end")
        public Location end;
    }

    /**
     * One end of a meetup trip, with coordinates and an optional readable address.
     */
    public static class Location {
        @SerializedName("lat")
        public double lat;
        @SerializedName("lng")
        public double lng;
        @SerializedName("address")
        public String address;

    }
}
