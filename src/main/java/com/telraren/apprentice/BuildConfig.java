package com.telraren.apprentice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telraren.apprentice";
  public static final String BUILD_TYPE = "staging";
  public static final String FLAVOR = "technician";
  public static final int VERSION_CODE = 175;
  public static final String VERSION_NAME = "6.0.5";
  public static final String external_dir = "GetSignature";
  public static final String env = "QA";
  public static final String base_url = "https://vef.service.example/ws/";
  public static final String wsdl_file = "MobileKDTSrvc.asmx?WSDL";
  public static final String version_file = "Apprentice.xml";
  public static final String target_namespace = "http://vendor.example/kdt/";
  public static final String target_company = "Acme";
  public static final boolean call_via_telephony_app = false;
  public static final boolean debug = true;
  public static final boolean extern_service = false;
  public static final boolean native_print = true;
  public static final boolean secure_bt_print = false;
}
