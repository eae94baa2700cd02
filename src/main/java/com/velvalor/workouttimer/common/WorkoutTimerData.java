/*
 * Holds one workout timer's settings: round count, round, rest, warning and prep durations in
 * seconds, a name, an ordering value, and six sound selections. Callers read and write the sounds
 * by SoundData.SoundTypes through getSound and setSound, which both treat an empty name as "None".
 */
package com.velvalor.workouttimer.common;

import com.velvalor.SoundData;

public class WorkoutTimerData {
	public long id;

	public int order;

	public int rounds;

	public int round_time_sec;

	public int rest_time_sec;

	public int warning_time_sec;

	public String name;

	public int prep_time_sec;

	public String theme_sound;

	public String alert_sound;

	public String warning_sound;

	public String end_sound;

	public String three_second_sound;

	public String count_sound;

	public WorkoutTimerData() {
		id = 0;
		order = 0;
		rounds = 0;
		round_time_sec = 0;
		rest_time_sec = 0;
		warning_time_sec = 0;
		name = "";
		prep_time_sec = 0;
		theme_sound = "";
		alert_sound = "";
		warning_sound = "";
		end_sound = "";
		three_second_sound = "";
		count_sound = "";
	}

	/**
	 * Copies every field except id, which keeps the 0 set by this(), so a copy starts with id 0
	 * whatever the source's id is.
	 */
	public WorkoutTimerData(WorkoutTimerData b_data) {
		this();
		name = b_data.name;
		rounds = b_data.rounds;
		round_time_sec = b_data.round_time_sec;
		rest_time_sec = b_data.rest_time_sec;
		warning_time_sec = b_data.warning_time_sec;
		prep_time_sec = b_data.prep_time_sec;
		theme_sound = b_data.theme_sound;
		alert_sound = b_data.alert_sound;
		warning_sound = b_data.warning_sound;
		end_sound = b_data.end_sound;
		three_second_sound = b_data.three_second_sound;
		count_sound = b_data.count_sound;
		order = b_data.order;
	}

	/**
	 * Leaves id and order at 0 and every sound at an empty string, which getSound reports as
	 * "None".
	 */
	public WorkoutTimerData(String title, int number_of_rounds,
			int round_time_sec, int rest_time_sec, int warning_sec,
			int prep_time_sec) {
		this();
		name = title;
		rounds = number_of_rounds;
		this.round_time_sec = round_time_sec;
		this.rest_time_sec = rest_time_sec;
		this.warning_time_sec = warning_sec;
		this.prep_time_sec = prep_time_sec;
	}

	/**
	 * An empty stored name, including the constructor default, comes back as "None"; a type
	 * matched by no case also leaves sound empty and yields "None".
	 */
	public String getSound(SoundData.SoundTypes s_type) {
		String sound = "";
		switch (s_type) {
		case Start_Stop_Alert:
			sound = alert_sound;
			break;
		case Warning_Alert:
			sound = warning_sound;
			break;
		case End_Alert:
			sound = end_sound;
			break;
		case Three_Second_Alert:
			sound = three_second_sound;
			break;
		case Theme_Song:
			sound = theme_sound;
			break;
		case Count_Sound:
			sound = count_sound;
			break;
		}

		if (sound.length() == 0)
			sound = "None";
		return sound;
	}

	public void setSound(SoundData.SoundTypes s_type, String selectedSong) {
		// An empty selection is stored as "None", the same value getSound returns for an unset
		// sound.
		if (selectedSong.length() == 0)
			selectedSong = "None";
		switch (s_type) {
		case Start_Stop_Alert:
			alert_sound = selectedSong;
			break;
		case Warning_Alert:
			warning_sound = selectedSong;
			break;
		case End_Alert:
			end_sound = selectedSong;
			break;
		case Three_Second_Alert:
			three_second_sound = selectedSong;
			break;
		case Theme_Song:
			theme_sound = selectedSong;
			break;
		case Count_Sound:
			count_sound = selectedSong;
			break;
		}
	}
}
