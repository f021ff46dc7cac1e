/*
 * Turns numbers into display text: a pattern-bound DecimalFormat for one stored value, plus static
 * helpers for kilobyte sizes, zero padding, durations and substring replacement. The instance
 * format methods need one of the pattern constructors, since the no-argument one leaves format
 * unset.
 */
package unlimited.util;

import java.text.DecimalFormat;

public class TextFormat{
  private String pattern;
  private double doubleValue;
  private long longValue;
  private DecimalFormat format; 

  public TextFormat(){
  }

  public TextFormat(String pattern, double value){
    format = new DecimalFormat();
    this.pattern = pattern;
    doubleValue = value;
    format.applyPattern(pattern);
  }

  public TextFormat(String pattern, long value){
    format = new DecimalFormat();
    this.pattern = pattern;
    longValue = value;
    format.applyPattern(pattern);   
  }

  public String formatDouble(){
    return format.format(doubleValue);    
  }

  public String formatLong(){
    return format.format(longValue);
  }

  public static String formatSizeString(String text){
    String label = "";
    try{
      // Text that does not parse as a long yields an empty string.
      label = formatKilobytes(Long.parseLong(text));
    }catch(Exception e){
      
    }
    return label;
  }

  public static String formatKilobytes(long size){
    // Integer division rounds down and anything under 1024 bytes shows as 1; 5000 bytes gives "4
    // KB", with digit grouping from the default locale.
    long kb = size / 1024;
    if(kb == 0)kb = 1;
    return (new DecimalFormat()).format(kb) + " KB";
  }

  public static String padLeft(int val, int len){
    String text = "" + val;
    while(text.length() < len){
      text = "0" + text;
    }
    return text;
  }

  /**
   * Takes a count of seconds: 125 gives "2:05" and 3725 gives "1:02:05".
   */
  public static String formatDuration(int time){
    String label = "";
    int seconds = time % 60;
    time = time / 60;
    int minutes = time % 60;
    time = time / 60;
    int hours = time;
    if(hours == 0){
      label = minutes + ":" + padLeft(seconds, 2);
    }   
    if(hours > 0){
      label = hours + ":" + padLeft(minutes, 2) + ":" + padLeft(seconds, 2);
    }
    return label; 
  }

  public static String replaceAll(String text, String oldString, String newString){
    int from = 0;
    // Since from = after - diff equals pos plus the replacement length, inserted text is never
    // rescanned; "abab" with "ab" replaced by "x" ends as "xx".
    int diff = oldString.length() - newString.length();
    int pos;
    while((pos = text.indexOf(oldString, from)) != -1){
      String head = text.substring(0, pos);
      String replaced = head + newString;
      int after = pos + oldString.length();
      text = replaced + text.substring(after, text.length());
      // continue searching right after the inserted replacement
      from = after - diff;
    }
    return text;
  }
}
