package unnamed;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.selmemex.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 283;
  public static final String VERSION_NAME = "1.7.34";
  public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhksYkTxcJoasCu2/tvUT5ggplWNkluDekMjrlymvRTqnTn8nWXy55j5fyGIOf6xoRnQ1sckqzDQUi6YChdIO39gSJg8LcSpTrBBRxeTgzWgQvrcGJ5poCIeGkbLKiQSWmhBxqxZtWBPXwWQ7zlIIsAbAKAQVurfiKQKsSZJkE6dQ5SV1noPIVKGYCKYeYmJ/Ne6d++9crw+EVPHh2VSalOqV+OFlLfMEBwJjoePYihvGHdgIlBmPzHjyfYIFyT2kddPN4AW9FX4TdbVi2RKcdFek4reCzDMZY4kJ4Uus1vf+JLnlSnc3tcC40u/4ui2hgT/QjeXwLBL5N10FrN9nXQIDAQAB";
  public static final String SITE_URL = "https://service.example";
}
