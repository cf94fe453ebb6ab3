/*
 * Records one received alarm as its message, its source type and the time it was created. Equality
 * and hashing use only the message text, so two alarms with equal text compare equal whatever
 * their type or timestamp, and this is how hash-based collections will treat them.
 */
package org.lorrefen.apager.android2.model;

public class LastAlarm {


   public enum AlarmType {SMS, PUSH}

   public String message;
   public AlarmType alarmType;
   /**
    * A boxed Long set from System.currentTimeMillis in the constructor, so it records creation
    * time, not a time supplied by the caller.
    */
   public Long timestampReception;

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Only message feeds the hash, which keeps hashCode consistent with equals. A null message
      // gives 31 * 1 + 0 = 31.
      result = prime * result + ((message == null) ? 0 : message.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      LastAlarm other = (LastAlarm) obj;
      // Two null messages count as equal; a null and a non-null message do not.
      if (message == null) {
         if (other.message != null) {
            return false;
         }
      } else if (!message.equals(other.message)) {
         return false;
      }
      return true;
   }

   public LastAlarm(String message, AlarmType alarmType) {
      this.message = message;
      this.alarmType = alarmType;
      this.timestampReception = System.currentTimeMillis();
   }

   @Override
   public String toString() {
      return "LastAlarm [message=" + message + ", timestampReception="
            + timestampReception + ", alarmType=" + alarmType + "]";
   }

}
