/*
 * Weekdays with display labels and their Calendar day constants, in Monday-first order. getNumber
 * returns the Calendar value, e.g. sunday gives Calendar.SUNDAY, which is 1, even though it comes
 * last in this enum.
 */
package ch.cec.ircontrol.macro;

import java.util.Calendar;

public enum Weekday {
		monday("Monday", Calendar.MONDAY), thuesday("Tuesday", Calendar.TUESDAY), wednesday("Wednesday", Calendar.WEDNESDAY),
		thursday("Thursday", Calendar.THURSDAY), friday("Friday", Calendar.FRIDAY), saturday("Saturday", Calendar.SATURDAY),
		sunday("Sunday", Calendar.SUNDAY);
		
		private String label;
		private int number;
		
		private Weekday(String label, int number){
			this.label = label;
			this.number = number;
		}
		
		public int getNumber(){
			return number;
		}
		
		public String getLabel(){
			return label;
		}
		
		public String toString(){
			return label;
		}
		
	}
