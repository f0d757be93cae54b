package cz.welrario.pos.api.teya;

/**
 * Prostředí Teya — produkce a sandbox, každé s vlastními URL a klientskými údaji.
 */
public enum TeyaEnvironment {

    /**
     * verificationUrl hosts the OAuth endpoints and apiUrl hosts POS Link. Client id and secret
     * are sent as Basic auth when refreshing.
     */
    PRODUCTION(
            "https://id.belrono.com",
            "https://api.belrono.com",
            "YOUR_PRODUCTION_CLIENT_ID",
            "YOUR_PRODUCTION_CLIENT_SECRET"
    ),
    /**
     * Sandbox has its own hosts and client credentials, kept separate from production.
     */
    SANDBOX(
            "https://id.teya.xyz",
            "https://api.teya.xyz",
            "YOUR_SANDBOX_CLIENT_ID",
            "YOUR_SANDBOX_CLIENT_SECRET"
    );

    /**
     * A run or a test points both hosts at a stand-in of the cloud API with this system property,
     * read on every call.
     */
    public static final String URL_PROPERTY = "welrario.teya.url";

    public final String verificationUrl;
    public final String apiUrl;
    public final String clientId;
    public final String clientSecret;

    TeyaEnvironment(String verificationUrl, String apiUrl, String clientId, String clientSecret) {
        this.verificationUrl = verificationUrl;
        this.apiUrl = apiUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String verificationUrl() {
        return System.getProperty(URL_PROPERTY, verificationUrl);
    }

    public String apiUrl() {
        return System.getProperty(URL_PROPERTY, apiUrl);
    }
}
