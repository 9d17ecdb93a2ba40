package api;

/**
 * The API server's base address, set from the host config.
 */
public class ApiConfig {

    public static String baseUrl;
}
