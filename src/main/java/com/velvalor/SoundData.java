/*
 * Describes one sound entry by name, path, id and the alert role it plays, and converts sound
 * types to and from the integer codes 0 to 5.
 */
package com.velvalor;

public class SoundData 
{
	/**
	 * Undefined and ALL are left out of VALID_SOUNDTYPES and have no integer code.
	 */
	public enum SoundTypes 
	{
		Undefined, Start_Stop_Alert, Warning_Alert, End_Alert, Three_Second_Alert, Theme_Song, Count_Sound, ALL
	}
	public static final SoundTypes[] VALID_SOUNDTYPES = new SoundTypes[]{
		SoundTypes.Start_Stop_Alert, SoundTypes.Warning_Alert, SoundTypes.End_Alert, SoundTypes.Three_Second_Alert, SoundTypes.Theme_Song,SoundTypes.Count_Sound

	};
	
	public boolean isDirectory = false;
	public boolean isDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public long id=-1;
	public String name="";
	public String path="";
	public SoundTypes type=SoundTypes.Undefined;

	public SoundData(){}

	public SoundData(String n,String p,SoundTypes t)
	{
		name=n;
		path=p;
		type =t;
	}
	
	/**
	 * The codes do not follow declaration order, since Theme_Song is 3 and Three_Second_Alert is
	 * 4, so ordinal() cannot stand in for this. Undefined and ALL give -1, and a null type throws
	 * NullPointerException from the switch.
	 */
	public static int toInt(SoundTypes s)
	{
		int t=-1;
		switch(s)
		{
		case Start_Stop_Alert: 	t=0; break;
		case Warning_Alert: 	t=1; break;
		case End_Alert: 		t=2; break;
		case Theme_Song: 		t=3; break;
		case Three_Second_Alert:t=4; break;
		case Count_Sound:		t=5; break;
		}

		return t;
	}

	/**
	 * Inverse of toInt for 0 to 5; any other value, including -1, gives Undefined.
	 */
	public static SoundTypes toSoundTypes(int t) 
	{
		SoundTypes s = SoundTypes.Undefined;

		switch(t)
		{
		case 0:s=SoundTypes.Start_Stop_Alert; break;
		case 1:s=SoundTypes.Warning_Alert; break;
		case 2:s=SoundTypes.End_Alert; break;
		case 3:s=SoundTypes.Theme_Song; break;
		case 4:s=SoundTypes.Three_Second_Alert; break;
		case 5:s=SoundTypes.Count_Sound; break;
		}
		
		return s;
	}
	
	/**
	 * The string form is just the name.
	 */
	@Override
	public String toString()
	{
	     return name;
	}

	
}
