/*
 * Holds four string settings for one live image source: health check, name, RTSP and MQTT. There
 * are getters and setters but no constructor arguments and no toString, so every field starts
 * null.
 */
package org.lorrefen.apager.android2.model;

public class LiveImageData {

   /**
    * Holds the class name as a string constant.
    */
   private static final String TAG = LiveImageData.class.getName();

   private String healthCheck;
   private String name;
   private String rtsp;
   private String mqtt;

   public String getHealthCheck() {
      return healthCheck;
   }

   public String getRtsp() {
      return rtsp;
   }

   public String getName() {
      return name;
   }

   public String getMqtt() {
      return mqtt;
   }

   public void setHealthCheck(String healthCheck) {
      this.healthCheck = healthCheck;
   }

   public void setRtsp(String rtsp) {
      this.rtsp = rtsp;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setMqtt(String mqtt) {
      this.mqtt = mqtt;
   }
}
