/*
 * Holds one MQTT image source's name, broker, topic, credentials and an end value. The class has
 * getters only, with no setters or constructor arguments, so the fields read null unless the
 * private fields are written some other way.
 */
package org.lorrefen.apager.android2.model;

public class MQTTImageData {

   private String name;
   private String brokerTopic;
   private String broker;
   private String brokerUsername;
   private String brokerPassword;
   private String password;
   /**
    * end is returned as a raw string; nothing here parses or checks it.
    */
   private String end;

   public String getName() {
      return name;
   }

   public String getBrokerTopic() {
      return brokerTopic;
   }

   public String getBroker() {
      return broker;
   }

   public String getBrokerUsername() {
      return brokerUsername;
   }

   public String getBrokerPassword() {
      return brokerPassword;
   }

   public String getPassword() {
      return password;
   }

   public String getEnd() {
      return end;
   }

   @Override
   public String toString() {
      // Prints every field as stored, including the values of brokerPassword and password.
      return "MQTTImageData{" +
            "name='" + name + '\'' +
            ", brokerTopic='" + brokerTopic + '\'' +
            ", broker='" + broker + '\'' +
            ", brokerUsername='" + brokerUsername + '\'' +
            ", brokerPassword='" + brokerPassword + '\'' +
            ", password='" + password + '\'' +
            ", end='" + end + '\'' +
            '}';
   }
}
