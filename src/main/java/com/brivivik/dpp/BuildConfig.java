package com.brivivik.dpp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivivik.dpp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 151;
  public static final String VERSION_NAME = "1.0.51";
  public static final boolean ALLOW_SERIAL_INJECT = false;
  public static final String DEFAULT_HEARTBEAT_URL = "https://admin.backend-prod.example/adminbackend/api/dpp/device/heartbeat";
  public static final String DEFAULT_MQTT_HOST = "broker.mqtt-service.example";
  public static final String DEFAULT_MQTT_PASSWORD = "MQTT_PASSWORD_PLACEHOLDER";
  public static final int DEFAULT_MQTT_PORT = 8883;
  public static final String DEFAULT_MQTT_USERNAME = "MQTT_USERNAME_PLACEHOLDER";
  public static final String HEARTBEAT_URL_APP_TEST = "https://app.backend-test.example/adminbackend/api/dpp/device/heartbeat";
  public static final String HEARTBEAT_URL_PRODUCTION = "https://admin.backend-prod.example/adminbackend/api/dpp/device/heartbeat";
  public static final String HEARTBEAT_URL_UAT = "https://uat.backend-staging.example/adminbackend/api/dpp/device/heartbeat";
}
