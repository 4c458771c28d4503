/*
 * Loads localized messages and builds strings, dates and decimal numbers from them. loadLocale
 * must run first: it reads the locale definition resource to pick a locale code, then loads that
 * locale's message resource into the shared messages table that the lookup and format methods
 * read. Dates follow a pattern of d, m and y runs split by up to two separator characters; the
 * parsed positions and widths are cached in static fields and reparsed only when the pattern
 * changes.
 */
package com.cyvalor.mobiletv.midp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class Localizer 
{
	private static final Hashtable messages= new Hashtable(0); 	  
	private static String locale = "fi_FI"; 
	private static String localeDefinitionPath = "/Locale_defination.txt"; 
	private static String messageFileSuffix = "_messages.txt"; 
	private static String localeKey = "LOCALE";
	/**
	 * Last pattern parsed; formatDateWithPattern compares against it to skip reparsing.
	 */
	private static String datePattern = "";
	/**
	 * '#' means no separator has been found yet.
	 */
	private static char firstSeparator = '#';
	private static char secondSeparator = '#';
  /**
   * Position 0 to 2 of each date field within the pattern, or -1 when absent; the widths hold the
   * letter count of that field's run.
   */
  private static int dayIndex = -1;
  private static int monthIndex = -1;
  private static int yearIndex = -1;
  private static int dayWidth = -1;
  private static int monthWidth = -1;
  private static int yearWidth = -1;  
  private static boolean utf8Encoded = false;
	
	/**
	 * Reads the whole resource byte by byte and keeps the first 10 bytes to look for a "#UTF8"
	 * marker, decoding as UTF-8 when it is found and with the platform default encoding otherwise.
	 * A missing resource gives a null stream, so read throws and null is returned.
	 */
	private static String readResource(final String path) 
	{
		final byte[] bytes = new byte[10];
		final ByteArrayOutputStream messageFile = new ByteArrayOutputStream();		
		InputStream is = null;		
		String s = null; 
		int b;
				
	  try 
		{	 	  	
	  	is = Class.class.getResourceAsStream(path); 
	  	
	  	int i = 0;
	  	while((b = is.read()) != -1) 
	  	{
				messageFile.write(b);
				if(i < bytes.length)
					bytes[i++] = (byte)b;
			}

	  	// The 5-character marker must begin within the first 10 bytes, that is at byte 5 or
	  	// earlier.
	  	utf8Encoded = new String(bytes).indexOf("#UTF8") >= 0;
	  	s = utf8Encoded  ? new String(messageFile.toByteArray(), "UTF-8") :
	  											new String(messageFile.toByteArray());
			return s;
 	}
	catch (Exception e) 
	{return null;}  
	finally 
	{
		// The NullPointerException from closing a null stream is swallowed here.
		try { is.close(); } 
		catch (Exception ignored) {}			
	}
	}
	
	protected static String getString(final String id) {
		return getStringOrNull(id, false);
	}
	
	/**
	 * A missing id gives null only when nullIfUnlocalized is true; otherwise it gives a notice
	 * naming the id and locale, so gaps show up on screen.
	 */
	protected static String getStringOrNull(final String id, boolean nullIfUnlocalized) 
	{	
		if(id == null)
			return "ID was null!";
				
	  final String s = (String)messages.get(id);
	  
	  if(s == null)
	  {
	  	if(nullIfUnlocalized)
	  		return null;	  	  		
	  	else  		
	  		return "ID='" + id + "' not localized! in '" + locale + "'";
	  }
	  	 
	  // A CURRENCY_SYMBOL value of EUR, in any letter case, is shown as the euro sign.
	  if(id.equalsIgnoreCase("CURRENCY_SYMBOL") && s.equalsIgnoreCase("EUR"))
	  	return "\u20AC";
	  return s;
	}
		
	/**
	 * Replaces the first occurrence of each placeholder {0}, {1} and so on with the matching
	 * replacement; "Loading {0}/{1}" with {"1","1"} gives "Loading 1/1". If a placeholder is
	 * absent, indexOf gives -1 and substring throws, so the partly replaced text is returned with
	 * " error" appended.
	 */
	protected static String formatString(final String id, String[] replacements) {
	  String s = getString(id);

	  try 
	  {      	        	
		  if(replacements != null && replacements.length > 0) 
		  { 			  
			  for(int i = 0; i < replacements.length; i++)  
			  {
				  String k = "{" + i + "}";
				  int pos = s.indexOf(k);				  
				  s = s.substring(0, pos) + replacements[i] + s.substring(pos + k.length());					
			  }                  
		  }
		  
		  return s;
	  }
	  catch(final Exception ex) 
	  {return s + " error";}
	}
			
	/**
	 * Walks the text one newline at a time, skipping lines that start with '#' and lines without
	 * '='; any text after the last newline is never read. Returns false if anything throws,
	 * keeping the entries already stored.
	 */
	private static boolean parseMessages(final String messageContent, final boolean parseTranslatedMessages) 
	{
		try 
		{			  
			String s = messageContent;
			int k;
			while((k = s.indexOf("\n")) != -1 && s.length() >= 1) //loop until end of localization file
			{                  
				final String line = s.substring(0,k);
				if(!line.startsWith("#"))
				{
					int j = line.indexOf("=");
					if(j >= 0)
					{
						String key = line.substring(0,j);
						j++; 
						// Drops the last character of the line, so with \r\n line ends
						// "TITLE=TV\r" stores "TV".
						String value = line.substring(j, line.length() - 1);							
						
						if(parseTranslatedMessages) //for message files, store name=value
							messages.put(key, value);
						else //for the locale definition file
						{
							// In definition mode only the first key starting with LOCALE is used,
							// and parsing stops there.
							if(key.startsWith(localeKey)) //if correct key, store locale value
							{
								locale = value;
								break;                      
							}
							
						}               
					}
				}
				k++; //skip endline char
				s = s.substring(k,s.length());
			}
			
			return true;
		}
		catch (Exception e) 
		{System.out.println(e.toString());	return false;}
	}
	
	/**
	 * Returns false as soon as a resource is missing or fails to parse. The message resource name
	 * comes from the chosen locale, so fi_FI gives /fi_FI_messages.txt, and fi_FI stays in use
	 * when no LOCALE key is found.
	 */
	protected static boolean loadLocale() 
	{
		try 
		{
			String s = readResource(localeDefinitionPath);
			if(s == null)
				return false;

			if(!parseMessages(s, false))
				return false;

			s = readResource("/" + locale.concat(messageFileSuffix));						
				
			if(s == null)
				return false;  		

			if(parseMessages(s, true))                            
				return true;

			return false;
		} 
		catch (Exception exee)
		{			
			return false;
		}		
	}
	
	/**
	 * Splits the pattern at its non-d/m/y characters and gives each field the next position and
	 * its run length; "dd.mm.yy" gives day 0, month 1, year 2, each of width 2. Only the first and
	 * last separator characters are kept, and a pattern without a separator makes indexOf return
	 * -1, so substring throws.
	 */
	private static void parseDatePattern(String format) {
		//Reset the values
		firstSeparator = '#';
		secondSeparator = '#';
    dayIndex = -1;
    monthIndex = -1;
    yearIndex = -1;
    dayWidth = -1;
    monthWidth = -1;
    int index = 0;    		
		
		//Get separators used in the pattern (anything other than d, m, y)
		for(int i = 0; i < format.length(); i++) {			
			if(!format.substring(i,i+1).equals("d") &&
				 !format.substring(i,i+1).equals("m") &&
         !format.substring(i,i+1).equals("y")) 
			{
        if(firstSeparator == '#')
					firstSeparator = format.substring(i,i+1).charAt(0);				
        else
					secondSeparator = format.substring(i,i+1).charAt(0);
      }        
		}	    
		
		//Get day, month and year indexes and width		
    String part= format.substring(0,format.indexOf(firstSeparator));		
    if(part.substring(0,1).equals("d")) 
		{
			dayIndex = index;
      dayWidth = part.length();
		} 
		else if(part.substring(0,1).equals("m")) 
		{
			monthIndex = index;
      monthWidth = part.length();
		} 
		else if(part.substring(0,1).equals("y")) 
		{
			yearIndex = index;
      yearWidth = part.length();
		}
		
    // The next position advances only if the first part was assigned.
    if(dayIndex == index || monthIndex == index || yearIndex == index)
      index++;		

		int endIndex = format.length();
		
		if(secondSeparator != '#')
			endIndex = format.lastIndexOf(secondSeparator);
		
		part = format.substring(format.indexOf(firstSeparator) + 1, endIndex);
    if(part.substring(0,1).equals("d")) 
		{
			dayIndex = index;
      dayWidth = part.length();
		} 
		else if(part.substring(0,1).equals("m")) 
		{
			monthIndex = index;
      monthWidth = part.length();
		} 
		else if(part.substring(0,1).equals("y")) 
		{
			yearIndex = index;
      yearWidth = part.length();
		}

    // Tests slot 1 directly, so the third part gets position 2 only when both earlier parts were
    // assigned.
    if(dayIndex == 1||monthIndex == 1 || yearIndex == 1)
      index++;
		
		if(secondSeparator != '#') {
      part = format.substring(format.lastIndexOf(secondSeparator) + 1, format.length());

      if(part.substring(0,1).equals("d")) {
		  dayIndex = index;
        dayWidth = part.length();
		  } else if(part.substring(0,1).equals("m")) {
		  monthIndex = index;
        monthWidth = part.length();
		  } else if(part.substring(0,1).equals("y")) {
		  yearIndex = index;
        yearWidth = part.length();
	  }
    }
		
		// Stored last so that the cache only matches a pattern that parsed fully.
		datePattern = format;
	}
	
	/*
	* Converts millisecond time to a formatted date with short weekday, pattern dd.mm
	*/
	public static String formatDate(final long time) {
		// For a Tuesday, 5 March gives the WEEKDAYS_SHORT3 text, a space, then "05.03".
		return formatDateWithPattern(time, "dd.mm", true);
	}
	
	/*
	* Converts millisecond time to a date string using the given pattern
	*/	
  public static synchronized String formatDateWithPattern(final long time, final String format, final boolean showDay) 
	{    		  			
		// The pattern cache lives in shared static fields, which is why this method is
		// synchronized.
		if(!format.equals(datePattern))		
			parseDatePattern(format);
		
    int weekday;

    String s = "";

		final Calendar cal = Calendar.getInstance();
	  cal.setTime(new Date(time));
    
    //Get day of week
    if(showDay) {
		  // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the keys WEEKDAYS_SHORT1 to
		  // WEEKDAYS_SHORT7 are needed.
		  weekday = cal.get(Calendar.DAY_OF_WEEK);
      s += getString("WEEKDAYS_SHORT" + weekday) + " ";		
    }
    
    int day = cal.get(Calendar.DAY_OF_MONTH);
    // Calendar months count from 0, hence the +1.
    int month = cal.get(Calendar.MONTH) + 1;
    int year = cal.get(Calendar.YEAR);
    
    //Append first part
    if(dayIndex == 0) {
      if(dayWidth == 1)
        s += day;
      else if(day < 10)				
        s += "0" + day;				
      else				
        s += day;
    } else if(monthIndex == 0) {
      if(monthWidth == 1)
        s += month;
      else if(month < 10)
        s += "0" + month;
      else				
        s += month;
    } else if(yearIndex == 0) {
      // Width 2 keeps characters 2 and 3, the last two digits of a four-digit year.
      if(yearWidth == 2){
				String yearString = "" + year;
				s += yearString.substring(2,4);
			} 
      else 
        s += year;				
    }
    
    // The first separator is written only if a field sits at position 0.
    if(dayIndex == 0 || monthIndex == 0 || yearIndex == 0)
      s += firstSeparator;
  
    //Append second part
    if(dayIndex == 1) {
      if(dayWidth == 1)
        s += day;      
      else if(day < 10)				
        s += "0" + day;				
      else				
        s += day;
    } else if(monthIndex == 1) {
      if(monthWidth == 1)
        s += month;      
      else if(month < 10)
        s += "0" + month;
      else				
        s += month;
    } else if(yearIndex == 1) {
      if(yearWidth == 2){
				String yearString = "" + year;
				s += yearString.substring(2,4);
			} 
      else 
				s += year;
    }
    
    //Append last part
    if(secondSeparator != '#') {
      // The second separator is written only if a field filled position 1.
      if(dayIndex == 1 || monthIndex == 1 || yearIndex == 1)
        s += secondSeparator;
      
      if(dayIndex == 2) {
        if(dayWidth == 1)
          s += day;      
        else if(day < 10)				
          s += "0" + day;				
        else				
          s += day;
      } 
			else if(monthIndex == 2) {
        if(monthWidth == 1)
          s += month;      
        else if(month < 10)
          s += "0" + month;
        else				
          s += month;
      } 
			else if(yearIndex == 2) {
        if(yearWidth == 2){
					String yearString = "" + year;
					s += yearString.substring(2,4);
				} 
        else 
					s += year;
      }
    }
    
		return s;
	}
	
	/*
	* Formats the number using given separator and decimal count
	*/
	private static String formatNumber(final double number, final String separator, final int decimals)
	{		
		// The cast truncates toward zero, so -2.7 gives -2. The fraction is the digits after '.'
		// in the double's string form; decimals only pads it with zeros, up to 9 places, and never
		// shortens it.
		int whole = (int)number;
		String s = "" + number;
		int i = s.indexOf(".") + 1; 
		String fract = s.substring(i,s.length());
		
		//Pad the fraction with trailing zeros up to the requested decimal count
		if(fract.length() < decimals && decimals < 10)
			fract += "0000000000".substring(0, decimals - fract.length());		
		
		// Uses only the first character of the separator. A missing DECIMAL_SEPARATOR entry
		// inserts the whole not-localized notice. A whole part of 0 carries no sign, so the minus
		// of a number between -1 and 0 is added before it.
		return ((number < 0 && whole == 0 ? "-" : "") + whole + separator + fract).replace('.',separator.charAt(0));
	}

	/**
	 * With a DECIMAL_SEPARATOR of ",", 3.5 with 2 decimals gives "3" + "," + "50" = "3,50".
	 */
	public static String formatDecimal(final double number, final int decimals)
	{
		return formatNumber(number, getString("DECIMAL_SEPARATOR"), decimals);
	}
}
