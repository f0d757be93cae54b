// Stand-in for the openeet-lite library's EET request (openeet.lite.EetRegisterRequest), which no
// registry serves; written from its only caller, Base.obtainOfflineEETData, with only the members
// Base calls. It does the offline work for real on the JDK's java.security: PKP is the RSA-SHA256
// signature (key from the PKCS12 certificate) of "dic_popl|id_provoz|id_pokl|porad_cis|dat_trzby|
// celk_trzba", in base64; BKP is the SHA-1 of the PKP bytes, in hex, in 5 dash-separated groups of 8.
package openeet.lite;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EetRegisterRequest {

    private final byte[] pkp;

    private EetRegisterRequest(byte[] pkp) {
        this.pkp = pkp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static byte[] loadStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public String formatPkp() {
        return Base64.encodeToString(pkp, Base64.NO_WRAP);
    }

    public String formatBkp() throws Exception {
        StringBuilder bkp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkp)) bkp.append(String.format("%02X", b));
        for (int i = 32; i > 0; i -= 8) bkp.insert(i, '-');
        return bkp.toString();
    }

    public static class Builder {
        private final Map<String, Object> fields = new HashMap<>();
        private byte[] pkcs12;
        private String password;

        private Builder set(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        public Builder dic_popl(String v) { return set("dic_popl", v); }
        public Builder id_provoz(String v) { return set("id_provoz", v); }
        public Builder id_pokl(String v) { return set("id_pokl", v); }
        public Builder porad_cis(String v) { return set("porad_cis", v); }
        public Builder dat_trzby(String v) { return set("dat_trzby", v); }
        public Builder celk_trzba(double v) { return set("celk_trzba", v); }
        /**
         * The mode, the dan, zakl_dan and pouzit_zboz amounts, and overeni only go into the map.
         * build reads just the six signed fields and makes no request message, whereas the library
         * writes these values into the SOAP request it builds for the EET service.
         */
        public Builder rezim(int v) { return set("rezim", v); }
        public Builder dan1(double v) { return set("dan1", v); }
        public Builder dan2(double v) { return set("dan2", v); }
        public Builder dan3(double v) { return set("dan3", v); }
        public Builder zakl_dan1(double v) { return set("zakl_dan1", v); }
        public Builder zakl_dan2(double v) { return set("zakl_dan2", v); }
        public Builder zakl_dan3(double v) { return set("zakl_dan3", v); }
        public Builder zakl_nepodl_dph(double v) { return set("zakl_nepodl_dph", v); }
        public Builder pouzit_zboz1(double v) { return set("pouzit_zboz1", v); }
        public Builder pouzit_zboz2(double v) { return set("pouzit_zboz2", v); }
        public Builder pouzit_zboz3(double v) { return set("pouzit_zboz3", v); }
        public Builder overeni(boolean v) { return set("overeni", v); }

        public Builder pkcs12(byte[] v) {
            pkcs12 = v;
            return this;
        }

        public Builder pkcs12password(String v) {
            password = v;
            return this;
        }

        /** Signs the request; a wrong password or certificate throws. */
        public EetRegisterRequest build() throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
            String alias = ks.aliases().nextElement();
            String plain = fields.get("dic_popl") + "|" + fields.get("id_provoz") + "|" + fields.get("id_pokl") + "|"
                    + fields.get("porad_cis") + "|" + fields.get("dat_trzby") + "|"
                    + String.format(Locale.ROOT, "%.2f", (Double) fields.get("celk_trzba"));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) ks.getKey(alias, password.toCharArray()));
            signature.update(plain.getBytes(StandardCharsets.UTF_8));
            return new EetRegisterRequest(signature.sign());
        }
    }
}
